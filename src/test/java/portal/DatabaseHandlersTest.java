/*
 * Integration tests that run SharkDataHandler, DatabaseHandler, SykeDataHandler and the
 * getDasStations servlet against the smhi_shark, bed and syke databases. Before any test,
 * loadStations loads one script into all three databases, so each test reads the same station and
 * sample rows. Replies are checked either whole or as slices taken through Util.getMetaData and
 * Util.getData. One test also counts server sessions to check that the servlet closes its
 * connections, and the last checks which bad inputs throw.
 */
package portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import portal.bed.DatabaseHandler;
import portal.smhi2.SharkDataHandler;
import portal.smhi2.getDasStations;
import portal.syke.SykeDataHandler;

// Needs the local PostgreSQL that run.sh starts.
class DatabaseHandlersTest
{
	/**
	 * These are the ten sample columns TOTOXY to CHL, which are empty in the test rows; each empty
	 * column appears in the reply as null followed by qc 0.
	 */
	static final String nulls = ",null,0".repeat(10);

	@BeforeAll
	static void loadStations() throws Exception
	{
		// The path is relative, so the tests must run from the project root.
		String sql = Files.readString(Path.of("src/test/resources/stations.sql"));
		// The same rows go into each database, so a station id such as 9002 stands for the same
		// row in every test.
		for(String db : List.of("smhi_shark", "bed", "syke"))
			try(Connection con = connect(db))
			{
				con.createStatement().execute(sql);
			}
	}

	static Connection connect(String db) throws Exception
	{
		return DriverManager.getConnection("jdbc:postgresql://localhost:5432/" + db, "DB_USERNAME", "DB_PASSWORD");
	}

	@Test
	void sharkLeavesOutCoastalStationsAndThoseOutsideBoxOrWindow() throws Exception
	{
		try(Connection con = connect("smhi_shark"))
		{
			// The box is given here in degrees because requestData takes degrees, unlike
			// DatabaseHandler. Station 9004 (2021-08-10) is 374 days after 2020-08-01, and 374 %
			// 365 = 9 ≤ 30, so it is kept. Station 9002 (2020-08-20, 19 days) is in the box and
			// the window, so the coastal filter alone drops it; bedStationsIncludeCoastalOnes
			// shows it with coastal stations included.
			List<String> reply = new SharkDataHandler().requestData(con, 57, 58, 11, 12, "2020-08-01", "2021-08-31", 30, false);
			// The headers lose their first column. The unit line starts empty because id has no
			// unit. Latitude 57.5 comes back as 5730.000 in ddmm. Sample rows are sorted by
			// station and then depth, and the null TEMP at 10 m gets qc 0.
			assertEquals(List.of("id,latitude,longitude,obsDate,obsTime,ship", "integer,float,float,timestamp,varchar(8),varchar(25)",
					"9001,5730.000,1130.000,'2020-08-05','09:30','Argos'", "9004,5736.000,1124.000,'2021-08-10','06:15','Argos'",
					Util.endMarker,
					"id,OBSDEP,TEMP,SALIN,TOTOXY,PO4P,TOTP,SIO4,NO3N,NO2N,NO23N,NH4N,TOTN,CHL",
					",m,°C,PSU,ml/l,µmol/l,µmol/l,µmol/l,µmol/l,µmol/l,µmol/l,µmol/l,µmol/l,µg/l",
					"9001,0.0,17.5,1,24.1,1" + nulls, "9001,10.0,null,0,30.2,1" + nulls, "9004,0.0,16.5,1,24.8,1" + nulls,
					Util.endMarker), reply);
		}
	}

	@Test
	void smhiServletClosesItsOwnConnectionUnderConcurrentAndFailingRequests() throws Exception
	{
		// One servlet instance serves every thread, so any state it holds across requests is
		// shared.
		getDasStations servlet = new getDasStations();
		try(Connection con = connect("smhi_shark"))
		{
			// The count includes con itself, which is why the test compares with this value and
			// not with zero.
			int before = connections(con);
			ExecutorService pool = Executors.newFixedThreadPool(8);
			List<Future<String>> replies = new ArrayList<Future<String>>();
			// 40 requests on 8 threads make requests overlap.
			for(int i = 0; i < 40; i++)
				replies.add(pool.submit(() -> get(servlet, "2020-08-01")));
			for(Future<String> reply : replies)
				assertEquals(true, reply.get().contains("9001,5730.000,1130.000,'2020-08-05','09:30','Argos'"));
			pool.shutdown();
			// Month 13 is not a valid date, and the servlet is expected to report this as an
			// IOException.
			assertThrows(IOException.class, () -> get(servlet, "2020-13-01"));
			// Gives the server up to 50 × 100 ms = 5 s to drop closed sessions before the count is
			// compared.
			for(int i = 0; i < 50 && connections(con) > before; i++)
				Thread.sleep(100);
			assertEquals(before, connections(con));
		}
	}

	static int connections(Connection con) throws Exception
	{
		// The count covers every session on smhi_shark, from any client.
		ResultSet rs = con.createStatement().executeQuery("select count(*) from pg_stat_activity where datname = 'smhi_shark'");
		rs.next();
		return rs.getInt(1);
	}

	static String get(HttpServlet servlet, String dateBegin) throws Exception
	{
		// The box is in ddmm, so 5700 to 5800 means 57° to 58°.
		Map<String, String> params = Map.of("latBegin", "5700", "latEnd", "5800", "lonBegin", "1100", "lonEnd", "1200",
				"dateBegin", dateBegin, "dateEnd", "2020-08-31", "gapDay", "30");
		StringWriter body = new StringWriter();
		PrintWriter out = new PrintWriter(body);
		ClassLoader loader = servlet.getClass().getClassLoader();
		// The request proxy answers getMethod with GET, so service dispatches to doGet. It treats
		// every other call as a parameter lookup by its first argument. The response proxy returns
		// the same PrintWriter for every call, so whatever getWriter writes ends up in body.
		servlet.service((ServletRequest) Proxy.newProxyInstance(loader, new Class<?>[] {HttpServletRequest.class},
				(p, m, a) -> m.getName().equals("getMethod") ? "GET" : params.get(a[0])),
				(ServletResponse) Proxy.newProxyInstance(loader, new Class<?>[] {HttpServletResponse.class}, (p, m, a) -> out));
		return body.toString();
	}

	@Test
	void bedStationsIncludeCoastalOnes() throws Exception
	{
		DatabaseHandler handler = new DatabaseHandler();
		handler.setAccount("DB_USERNAME", "DB_PASSWORD");
		// DatabaseHandler converts the ddmm strings and always passes includeCoastal true, so
		// coastal 9002 appears.
		List<String> reply = handler.getDasStations("bed", "5700", "5800", "1100", "1200", "2020-08-01", "2020-08-31", "30");
		// subList(2, 4) skips the two header lines and the metadata rows are ordered by id, so
		// this checks exactly the first two stations.
		assertEquals(List.of("9001,5730.000,1130.000,'2020-08-05','09:30','Argos'", "9002,5715.000,1145.000,'2020-08-20','14:05','Argos'"),
				Util.getMetaData(reply).subList(2, 4));
		// Minus the two header lines, this leaves three sample rows: 9001's two and one for 9002.
		assertEquals(3, Util.getData(reply).size() - 2);
	}

	@Test
	void sykeUsesTheServletAccount() throws Exception
	{
		// The constructor has already set the account. Only 9004 falls in August 2021.
		List<String> reply = new SykeDataHandler().getDasStations("syke", "5700", "5800", "1100", "1200", "2021-08-01", "2021-08-31", "30");
		assertEquals(List.of("9004,5736.000,1124.000,'2021-08-10','06:15','Argos'"), Util.getMetaData(reply).subList(2, 3));
	}

	@Test
	void badAccountDatabaseOrParametersThrow()
	{
		DatabaseHandler wrongPassword = new DatabaseHandler();
		wrongPassword.setAccount("DB_USERNAME", "wrong");
		// The wrong password fails when getConnection is called.
		assertThrows(Exception.class, () -> wrongPassword.getDasStations("bed", "5700", "5800", "1100", "1200", "2020-08-01", "2020-08-31", "30"));
		SykeDataHandler handler = new SykeDataHandler();
		assertThrows(Exception.class, () -> handler.getDasStations("no_such_db", "5700", "5800", "1100", "1200", "2020-08-01", "2020-08-31", "30"));
		// Integer.valueOf rejects "abc".
		assertThrows(Exception.class, () -> handler.getDasStations("syke", "5700", "5800", "1100", "1200", "2020-08-01", "2020-08-31", "abc"));
		// Double.valueOf(null) throws a NullPointerException before any connection is made.
		assertThrows(Exception.class, () -> handler.getDasStations("syke", null, "5800", "1100", "1200", "2020-08-01", "2020-08-31", "30"));
		// The database rejects 2020-13-01 when the query casts it to a date.
		assertThrows(Exception.class, () -> handler.getDasStations("syke", "5700", "5800", "1100", "1200", "2020-13-01", "2020-08-31", "30"));
	}
}
