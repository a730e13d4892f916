package portal.bed;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import portal.Util;
import portal.smhi2.SharkDataHandler;

/**
 * Answers a box (ddmm) and date range from the station database named by alias on the local
 * PostgreSQL server; the query and the reply layout are SharkDataHandler's.
 */
public class DatabaseHandler
{
	private String userName;
	private String password;

	public void setAccount(String userName, String password)
	{
		this.userName = userName;
		this.password = password;
	}

	public List<String> getDasStations(String alias, String latBegin, String latEnd, String lonBegin, String lonEnd, String dateBegin, String dateEnd, String gapDay) throws Exception
	{
		Class.forName("org.postgresql.Driver");
		try(Connection con = DriverManager.getConnection("jdbc:postgresql://localhost:5432/" + alias, userName, password))
		{
			return new SharkDataHandler().requestData(con, Util.ddmmToDegree(Double.valueOf(latBegin)), Util.ddmmToDegree(Double.valueOf(latEnd)),
					Util.ddmmToDegree(Double.valueOf(lonBegin)), Util.ddmmToDegree(Double.valueOf(lonEnd)), dateBegin, dateEnd, Integer.valueOf(gapDay), true);
		}
	}
}
