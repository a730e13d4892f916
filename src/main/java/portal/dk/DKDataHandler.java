/*
 * Builds a station query URL from the request values and fetches it with Util.requestData. It then
 * rewrites the two marker-terminated sections of the reply. The first two lines of each section
 * are copied unchanged. Station lines get ddmm coordinates, a trimmed date and a colon in the
 * time. Data lines get quality code 0 wherever the value reads as null. The base URL comes from
 * the portal.dk.url system property.
 */
package portal.dk;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import portal.Util;

public class DKDataHandler
{
	public List<String> getStations(String latBegin, String latEnd, String lonBegin, String lonEnd, String dateBegin, String dateEnd, String gap)
	{
		List<String> receivedData = requestData(latBegin, latEnd, lonBegin, lonEnd, dateBegin, dateEnd, gap);
		return receivedData;
	}
		
	private List<String> requestData(String latBegin, String latEnd, String lonBegin, String lonEnd, String dateBegin, String dateEnd, String timeWindow)
	{
		//Get station information
		String urlScript = System.getProperty("portal.dk.url", "https://stations.example/getBEDDKStations/");
		// Every value is URL-encoded, and a bare submit flag with no value is appended.
		String stationsScript = String.format("%s?latBegin=%s&latEnd=%s&lonBegin=%s&lonEnd=%s&dateBegin=%s&dateEnd=%s&gapDay=%s&submit",
						urlScript, encodeParam(latBegin), encodeParam(latEnd), encodeParam(lonBegin), encodeParam(lonEnd),
						encodeParam(dateBegin), encodeParam(dateEnd), encodeParam(timeWindow));
		
		List<String> receivedData = Util.requestData(stationsScript);
		int firstEnd = receivedData.indexOf(Util.endMarker);
		int lastEnd = receivedData.lastIndexOf(Util.endMarker);
		
		List<String> res = new ArrayList<String>();
		// A failed fetch returns an empty list, so lastEnd is -1 and the result stays empty.
		if(lastEnd > 0)
		{
			res.add(receivedData.get(0));
			res.add(receivedData.get(1));
			
			for(String str : receivedData.subList(2, firstEnd))
				res.add(adjustStation(str));
			
			res.add(Util.endMarker);
			
			res.add(receivedData.get(firstEnd+1));
			res.add(receivedData.get(firstEnd+2));
			for(String str : receivedData.subList(firstEnd+3, lastEnd))
				res.add(adjustQcode(str));
			
			res.add(Util.endMarker);
		}
		
		return res;
	}
	
	/**
	 * String.valueOf turns a null parameter into the text "null", so it is sent rather than
	 * omitted.
	 */
	private static String encodeParam(String value)
	{
		return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
	}
	
	/**
	 * For "7,54.5,10.25,'2020-08-01 00:00','1230'", this gives
	 * "7,5430.000,1015.000,'2020-08-01','12:30'". The date keeps its first 11 chars plus a closing
	 * quote.
	 */
	private String adjustStation(String str)
	{
		String[] token = str.split(Util.valueSeparator);
		
		// latitude and longitude: degrees -> ddmm
		token[1] = Util.degreeToDDMM(token[1]);
		token[2] = Util.degreeToDDMM(token[2]);
		
		// keep only the quoted date part
		token[3] = token[3].substring(0,11) + "'";
		
		// hhmm -> hh:mm
		token[4] = token[4].substring(0,3) + ":" + token[4].substring(3);
		
		StringBuffer res = new StringBuffer();
		res.append(token[0]);
		for(int i = 1; i < token.length; i++)
		{
			res.append(Util.valueSeparator);
			res.append(token[i]);
		}
		return res.toString();
	}
	
	/**
	 * The first two tokens are copied; the rest are value/qc pairs. For "1,2,null,1,3.4,1", the
	 * result is "1,2,null,0,3.4,1".
	 */
	private String adjustQcode(String str)
	{
		StringBuffer res = new StringBuffer();
		String[] token = str.split(Util.valueSeparator);
		res.append(token[0]);
		res.append(Util.valueSeparator);
		res.append(token[1]);
		
		for(int i = 2; i < token.length; i+=2)
		{
			if(token[i].equalsIgnoreCase(Util.strNull))
				token[i+1] = String.valueOf(Util.qc_missedData); //qc set to missed data for values with null
			
			res.append(Util.valueSeparator);
			res.append(token[i]);
			res.append(Util.valueSeparator);
			res.append(token[i+1]);
		}
		return res.toString();
	}
	/**
	 * Runs one sample query, printing timestamps before and after; the lines are printed only if
	 * none equals Util.serverError.
	 */
	public static void main(String[] args) throws Exception  
	{
		DKDataHandler handler = new DKDataHandler();
		System.out.println("Hi There!");
		System.out.println(System.currentTimeMillis());
		List<String> receivedData = handler.requestData("5400", "5500", "1000", "1100", "2020-08-01", "2026-08-31", "31");
		System.out.println(receivedData.size());
		System.out.println(System.currentTimeMillis());
		if(!receivedData.contains(Util.serverError))
		{
			for(String str : receivedData)
				System.out.println(str);
		}
	}
}
