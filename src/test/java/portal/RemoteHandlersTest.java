/*
 * Checks the replies that DKDataHandler and VeslaDataHandler build from the HTTP services'
 * answers, and that parallel Vesla requests each get their own rows.
 */
package portal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

import portal.dk.DKDataHandler;
import portal.syke.vesla.VeslaDataHandler;

// Needs the stand-in stubs/RemoteServices.java, which run.sh starts and points portal.dk.url and portal.vesla.url at.
class RemoteHandlersTest
{
	@Test
	void dkStationsInDdmmWithDateAloneAndMissedQc()
	{
		// The handler takes a ddmm box and window 31. Its station lines come back in ddmm, with
		// the date alone and the time as hh:mm. The missing SALIN value at 15 m for station 101
		// becomes null with qc 0.
		List<String> reply = new DKDataHandler().getStations("5400", "5500", "1000", "1100", "2020-08-01", "2020-08-31", "31");
		assertEquals(List.of("id,latitude,longitude,obsDate,obsTime,ship", "integer,float,float,timestamp,varchar(8),varchar(25)",
				"101,5430.000,1015.000,'2020-08-05','09:30','Dana'", "102,5445.000,1030.000,'2020-08-20','14:05','Dana'",
				Util.endMarker, "id,OBSDEP,TEMP,SALIN", ",m,°C,PSU",
				"101,0,17.4,1,14.2,1", "101,15,12.1,1,null,0", "102,0,18.0,1,13.8,1", Util.endMarker), reply);
	}

	@Test
	void veslaGroupsRowsOfOneTimeAndPlaceInsideTheWindow() throws Exception
	{
		// The first line is not checked. Vesla station lines use six decimals and double quotes,
		// and the two data headers are fixed text. The empty value at 20 m stays empty with qc 0
		// rather than becoming null.
		List<String> reply = new VeslaDataHandler().getVeslaStations("5930", "6000", "2400", "2500", "2019-08-01", "2019-08-31", "10");
		assertEquals(List.of("1,5945.000000,2430.000000,\"2019-08-02\",\"10:00\",\"Aranda\"", Util.endMarker,
				"first dummy header", "second dummy header", "1,0,17.1,1,5.8,1", "1,10,12.3,1,6.1,1", "1,20,,0,6.5,1", Util.endMarker),
				reply.subList(1, reply.size()));
	}

	@Test
	void concurrentVeslaRequestsKeepTheirOwnRows() throws Exception
	{
		// The single-threaded reply is the reference. Each of the 40 parallel requests uses a
		// fresh handler, and each must match it line for line.
		List<String> expected = new VeslaDataHandler().getVeslaStations("5930", "6000", "2400", "2500", "2019-08-01", "2019-08-31", "10");
		ExecutorService pool = Executors.newFixedThreadPool(8);
		List<Future<List<String>>> replies = new ArrayList<Future<List<String>>>();
		for(int i = 0; i < 40; i++)
			replies.add(pool.submit(() -> new VeslaDataHandler().getVeslaStations("5930", "6000", "2400", "2500", "2019-08-01", "2019-08-31", "10")));
		for(Future<List<String>> reply : replies)
			assertEquals(expected, reply.get());
		pool.shutdown();
	}
}
