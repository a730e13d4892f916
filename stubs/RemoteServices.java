/*
 * Stand-in for the two remote services that the portal calls and that cannot be reached here; not
 * the real services. It answers from the small data files beside it:
 *   /getBEDDKStations/  the Danish station service (portal.dk.DKDataHandler), from dk-stations.txt:
 *                       the stations inside the box (ddmm), date range and time window, and their data lines;
 *   /vesla/csv          the Finnish CSV service (portal.syke.vesla.VeslaDataHandler), from vesla.csv:
 *                       the header and the rows inside the box (degrees) and date range.
 * Run from this folder: java RemoteServices.java [port]   (8089 when left out)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RemoteServices
{
	static final String endMarker = "*** The end ***";

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/getBEDDKStations/", exchange -> reply(exchange, stations(query(exchange))));
		server.createContext("/vesla/csv", exchange -> reply(exchange, rows(query(exchange))));
		server.start();
		System.out.println("RemoteServices stand-in on http://localhost:" + port);
	}

	static List<String> stations(Map<String, String> query) throws IOException
	{
		List<String> lines = Files.readAllLines(Path.of("dk-stations.txt"));
		int firstEnd = lines.indexOf(endMarker);
		LocalDate begin = LocalDate.parse(query.get("dateBegin"));
		int gap = Integer.parseInt(query.get("gapDay"));

		List<String> res = new ArrayList<>(lines.subList(0, 2));
		Set<String> ids = new HashSet<>();
		for(String line : lines.subList(2, firstEnd))
		{
			// id,lat,lon,'yyyy-mm-dd hh:mm:ss','hhmm','ship' in degrees
			String[] token = line.split(",");
			LocalDate date = LocalDate.parse(token[3].substring(1, 11));
			if(inBox(query, true, token[1], token[2]) && inDates(query, date) && ChronoUnit.DAYS.between(begin, date) % 365 <= gap)
			{
				res.add(line);
				ids.add(token[0]);
			}
		}
		res.add(endMarker);
		res.addAll(lines.subList(firstEnd + 1, firstEnd + 3));
		for(String line : lines.subList(firstEnd + 3, lines.lastIndexOf(endMarker)))
			if(ids.contains(line.split(",")[0]))
				res.add(line);
		res.add(endMarker);
		return res;
	}

	static List<String> rows(Map<String, String> query) throws IOException
	{
		List<String> lines = Files.readAllLines(Path.of("vesla.csv"));
		List<String> res = new ArrayList<>(lines.subList(0, 1));
		for(String line : lines.subList(1, lines.size()))
		{
			// id,lat,lon,yyyy-mm-dd,HH:mm,ship,depth,value,qc,...
			String[] token = line.split(",");
			if(inBox(query, false, token[1], token[2]) && inDates(query, LocalDate.parse(token[3])))
				res.add(line);
		}
		return res;
	}

	static boolean inBox(Map<String, String> query, boolean ddmm, String lat, String lon)
	{
		return within(degree(query.get("latBegin"), ddmm), degree(query.get("latEnd"), ddmm), Double.parseDouble(lat))
			&& within(degree(query.get("lonBegin"), ddmm), degree(query.get("lonEnd"), ddmm), Double.parseDouble(lon));
	}

	static double degree(String value, boolean ddmm)
	{
		double v = Double.parseDouble(value);
		return ddmm ? Math.floor(v / 100) + (v % 100) / 60 : v;
	}

	static boolean within(double from, double to, double value)
	{
		return from <= value && value <= to;
	}

	static boolean inDates(Map<String, String> query, LocalDate date)
	{
		return !date.isBefore(LocalDate.parse(query.get("dateBegin"))) && !date.isAfter(LocalDate.parse(query.get("dateEnd")));
	}

	static Map<String, String> query(HttpExchange exchange)
	{
		Map<String, String> res = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for(String pair : String.valueOf(query).split("&"))
		{
			String[] keyValue = pair.split("=", 2);
			res.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
		}
		return res;
	}

	static void reply(HttpExchange exchange, List<String> lines) throws IOException
	{
		byte[] body = (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try(OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
}
