/*
 * Helpers shared by the portal servlets and handlers. One method fetches a URL as lines of text.
 * Two others split those lines into a metadata section and a data section around an end-marker
 * line. Others read typed request parameters with fallbacks, and others convert positions, times
 * and day counts. The constant arrays describe station and hydrochemistry columns, with parallel
 * name, type and unit entries.
 */
package portal;

import jakarta.servlet.http.HttpServletRequest;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class Util
{
	public final static String strNull = "null";
	public final static String serverError = "Server error";
	public final static String valueSeparator = ",";
	/**
	 * A line equal to this closes each section of a fetched response; getMetaData, getData and
	 * DKDataHandler all search for it by exact match.
	 */
	public final static String endMarker = "*** The end ***";
	
	/**
	 * Quality codes for measured values; DKDataHandler writes qc_missedData beside any value that
	 * reads as null.
	 */
	public final static int qc_missedData = 0;
	public final static int qc_OK = 1;
	public final static int qc_Calculated = 8;
	public final static int qc_Questionable = 9;
	
	/**
	 * stationColName and stationColType are parallel, 7 entries each, so index i of one describes
	 * the same column as index i of the other.
	 */
	public final static String[] stationColName = new String[] {"server_id", "id", "latitude", "longitude", "obsDate", "obsTime", "ship"};
	public final static String[] stationColType = new String[] {"integer", "integer", "float", "float", "timestamp", "varchar(8)", "varchar(25)"};
	
	/**
	 * The three hydrochem arrays are parallel, 15 entries each; the two id columns have an empty
	 * unit.
	 */
	public final static String[] hydrochemColName = new String[] {"server_id", "id", "OBSDEP", "TEMP", "SALIN", "TOTOXY", "PO4P", "TOTP", "SIO4", "NO3N", "NO2N", "NO23N", "NH4N", "TOTN", "CHL"};
	public final static String[] hydrochemColUnit = new String[] {"", "", "m", "°C", "PSU", "ml/l", "\u00b5mol/l", "\u00b5mol/l", "\u00b5mol/l", "\u00b5mol/l", "\u00b5mol/l", "\u00b5mol/l", "\u00b5mol/l", "\u00b5mol/l", "\u00b5g/l"};
	public final static String[] hydrochemColType = new String[] {"integer", "integer", "float", "float", "float", "float", "float", "float", "float", "float", "float", "float", "float", "float", "float"};
	
	
	/**
	 * Passes -1 for both timeouts, so neither is set and the URLConnection defaults apply.
	 */
	public static List<String> requestData(String urlString)
	{
		return requestData(urlString, -1, -1);
	}
	
	/**
	 * Timeouts are in seconds and are multiplied by 1000 for URLConnection; values of zero or less
	 * leave them unset. Any exception yields an empty list (never null) and prints its message to
	 * stdout.
	 */
	public static List<String> requestData(String urlString, int conTimeout, int readTimeout)
	{
		List<String> res = new ArrayList<String>();
		InputStream stream = null;
		try
		{
			URL url = URI.create(urlString).toURL();
			URLConnection con = url.openConnection();
			
			con.setRequestProperty("Accept-Encoding", "gzip");
			if(conTimeout > 0)
				con.setConnectTimeout(conTimeout*1000);
			if(readTimeout > 0)
				con.setReadTimeout(readTimeout*1000);
			
			stream = con.getInputStream();
			String encoding = con.getContentEncoding();
			InputStreamReader reader = null;
			// Gzip was only requested, so the actual Content-Encoding decides whether the body is
			// unzipped.
			if(encoding != null && encoding.contains("gzip"))
				reader = new InputStreamReader(new GZIPInputStream(stream), "UTF8");
			else
				reader = new InputStreamReader(stream, "UTF8");
	
			BufferedReader in = new BufferedReader(reader);
			String str = "";
			res.clear();
			while((str = in.readLine()) != null)
				res.add(str);
	
			// Closing the reader also closes the stream under it; the catch block closes the
			// stream directly because the reader may never have been built.
			reader.close();
		}
		catch(Exception e)
		{
			// Lines read before the failure are dropped so callers never get a partial response.
			res.clear();
			System.out.println(e.getMessage());
			try { if(stream != null) stream.close(); } catch(Exception ce) {}
		}
		
		return res;
	}

	/**
	 * If the marker is absent, indexOf gives -1 and max turns it into 0, so the result is empty.
	 * The result is a subList view backed by receivedData.
	 */
	public static List<String> getMetaData(List<String> receivedData)
	{
		int from = 0;
		int to = Math.max(from, receivedData.indexOf(endMarker));
		return receivedData.subList(from, to);
	}
	
	/**
	 * For [a, b, END, x, y, END] this gives from 3 and to 5, so [x, y]. With only one marker, to =
	 * max(3, 2) = 3 and the result is empty; with none, it is 0 to 0.
	 */
	public static List<String> getData(List<String> receivedData)
	{
		int from = receivedData.indexOf(endMarker)+1;
		int to = Math.max(from, receivedData.lastIndexOf(endMarker));
		return receivedData.subList(from, to);
	}
	
	/**
	 * Quotes are stripped and the value trimmed before parsing, so "\"5.5\"" gives 5.5. Missing,
	 * empty or unparsable input gives defaultValue.
	 */
	public static double getDoubleValue(HttpServletRequest request, String name, double defaultValue)
	{
		double result = defaultValue;
		String value = request.getParameter(name);
		if(value != null && !value.isEmpty())
		{
			try
			{
				result = Double.valueOf(value.replace("\"", "").trim());
			}
			catch(NumberFormatException e)
			{
				result = defaultValue;
			}
		}
		return result;
	}
	
	/**
	 * Same rules as getDoubleValue, so "3.5" is unparsable here and yields defaultValue.
	 */
	public static int getIntValue(HttpServletRequest request, String name, int defaultValue)
	{
		int result = defaultValue;
		String value = request.getParameter(name);
		if(value != null && !value.isEmpty())
		{
			try
			{
				result = Integer.valueOf(value.replace("\"", "").trim());
			}
			catch(NumberFormatException e)
			{
				result = defaultValue;
			}
		}
		return result;
	}
	
	/**
	 * Both inputs are parsed as ISO dates such as 2020-08-01. An unparsable request value returns
	 * null rather than falling back to the default, and so does an unparsable default.
	 */
	public static LocalDate getDateValue(HttpServletRequest request, String name, String defaultValue)
	{
		String value = request.getParameter(name);
		LocalDate result = null;
		try
		{
			if(value != null && !value.isEmpty())
				result = LocalDate.parse(value.replace("\"", "").trim());
			else
				result = LocalDate.parse(defaultValue);
		}
		catch(DateTimeParseException e)
		{
		}
		
		return result;
	}
	
	/**
	 * Uses the spherical law of cosines and returns the central angle in degrees; for example
	 * (0,0) to (0,90) gives 90.
	 */
	public static double distanceDegree(double latA_d, double lonA_d, double latB_d, double lonB_d)
	{
		double latA = Math.toRadians(latA_d);
		double lonA = Math.toRadians(lonA_d);
		
		double latB = Math.toRadians(latB_d);
		double lonB = Math.toRadians(lonB_d);
		
		double cosAOB = Math.cos(latA) * Math.cos(latB) * Math.cos(lonB - lonA) + Math.sin(latA) * Math.sin(latB);
		double distance =  Math.toDegrees(Math.acos(cosAOB));
		return distance;
	}
	
	/**
	 * Counts whole 365-day years plus a remainder, allowing up to timeWindow days in each. From
	 * 2020-01-01 to 2022-03-01: totalDays 790, nYears 2, remainder 60, so with window 31 the
	 * result is 31*2 + 31 = 93.
	 */
	public static int requestedNumberOfDays(LocalDate dateBegin, LocalDate dateEnd, int timeWindow)
	{
		int totalDays = (int)(dateEnd.toEpochDay() - dateBegin.toEpochDay());
		int nYears = Math.floorDiv(totalDays, 365);
		int res = timeWindow*nYears + Math.min(timeWindow, totalDays - 365*nYears);
		return res;
	}
	
	/**
	 * Turns hmm or hhmm text into hh:mm: "930" gives 09:30 and "1245" gives 12:45. Text of two
	 * chars or fewer, or non-numeric text, gives 12:00. An out-of-range hour becomes 12 and an
	 * out-of-range minute becomes 0.
	 */
	public static String obsTime(String strTime)
	{
		String result = "12:00";
		int hours = 12;
		int minutes = 0;
		
		int length = strTime.length();
		
		try
		{
			if(length > 2)
			{
				minutes = Integer.valueOf(strTime.substring(length-2));
				if(length < 4)
					hours = Integer.valueOf(strTime.substring(0, 1));
				else
					hours = Integer.valueOf(strTime.substring(0, 2));

				if(hours < 0  || hours > 23)
					hours = 12;
				if(minutes < 0  || minutes > 59)
					minutes = 0;

				result = String.format("%02d:%02d", hours, minutes);
			}
		}
		catch(NumberFormatException e)
		{
		}

		return result;
	}
	
	/**
	 * Double.valueOf throws NumberFormatException on bad text; nothing here catches it.
	 */
	public static String ddmmToDegree(String value)
	{
		double ddmm = Double.valueOf(value);
		return String.format("%.5f", ddmmToDegree(ddmm));
	}
	
	/**
	 * 5430.0 splits into dd 54 and mm 30, giving 54.5 degrees.
	 */
	public static double ddmmToDegree(double ddmm)
	{
		double dd = Math.floor(ddmm/100);
		double mm = ddmm - dd*100;
		return dd + mm/60;
	}
	
	public static String degreeToDDMM(String value)
	{
		double degree = Double.valueOf(value);
		return String.format("%.3f", degreeToDDMM(degree));
	}
	
	/**
	 * 54.5 gives dd 54 and mm 30, so 5430. The check carries a minute value that rounds to 60 into
	 * the degrees.
	 */
	public static double degreeToDDMM(double degree)
	{
		double dd = Math.floor(degree);
		double mm = (degree-dd)*60;
		if(mm >= 60)
		{
			dd += 1;
			mm -= 60;
		}
		return dd*100 + mm;
	}
}
