/*
 * Unit tests of Util's ddmm conversions, time parsing, window day count, reply splitting and its
 * answer when a service cannot be reached.
 */
package portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

class UtilTest
{
	@Test
	void ddmmAndDegreesBothWays()
	{
		// 5430 is 54° 30', and 54 + 30/60 = 54.5. The string form has five decimals.
		assertEquals(54.5, Util.ddmmToDegree(5430), 1e-9);
		assertEquals("54.50000", Util.ddmmToDegree("5430"));
		assertEquals(5430, Util.degreeToDDMM(54.5), 1e-9);
		// 10.25° is 10° plus 0.25 × 60 = 15', giving 1015.000.
		assertEquals("1015.000", Util.degreeToDDMM("10.25"));
	}

	@Test
	void obsTimeReadsHhmmAndFallsBackToNoon()
	{
		assertEquals("09:30", Util.obsTime("930"));
		assertEquals("14:05", Util.obsTime("1405"));
		// Times that cannot be read as hhmm give noon: too few digits, hour 25, or letters.
		assertEquals("12:00", Util.obsTime("14"));
		assertEquals("12:00", Util.obsTime("2599"));
		assertEquals("12:00", Util.obsTime("ab30"));
	}

	@Test
	void requestedNumberOfDaysCountsTheWindowOncePerYear()
	{
		assertEquals(10, Util.requestedNumberOfDays(LocalDate.parse("2020-08-01"), LocalDate.parse("2020-08-31"), 10));
		// 25 is 10 days for each of 2020 and 2021 plus 5 for 2022, where the end date cuts the
		// window short.
		assertEquals(25, Util.requestedNumberOfDays(LocalDate.parse("2020-08-01"), LocalDate.parse("2022-08-06"), 10));
	}

	@Test
	void metaDataAndDataSplitAtTheEndMarkers()
	{
		List<String> reply = List.of("h1", "h2", "s1", Util.endMarker, "d1", "d2", "x1", Util.endMarker);
		assertEquals(List.of("h1", "h2", "s1"), Util.getMetaData(reply));
		assertEquals(List.of("d1", "d2", "x1"), Util.getData(reply));
		// Without an end marker, both methods give an empty list.
		assertEquals(List.of(), Util.getMetaData(List.of("h1")));
		assertEquals(List.of(), Util.getData(List.of("h1")));
	}

	@Test
	void unreachableServiceGivesAnEmptyReply()
	{
		// Nothing listens on port 1, and requestData returns an empty list rather than throwing.
		assertTrue(Util.requestData("http://localhost:1/getBEDDKStations/").isEmpty());
	}
}
