/*
 * Reads the stations of a coordinate box (degrees) and date range from the station and sample
 * tables (src/main/resources/schema.sql) and returns them in the reply layout the handlers share:
 * station header, station lines in ddmm, end marker, data header, one line per sample, end marker.
 */
package portal.smhi2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import portal.Util;

public class SharkDataHandler
{
	// Stations inside the box and date range whose days since dateBegin, modulo 365, are at most
	// the time window, as VeslaDataHandler keeps them; coastal ones only when asked for.
	private final static String stationFilter = " where latitude between ? and ? and longitude between ? and ?"
			+ " and obsdate >= cast(? as date) and obsdate < cast(? as date) + 1"
			+ " and (cast(obsdate as date) - cast(? as date)) % 365 <= ? and (? or not coastal)";

	public List<String> requestData(Connection con, double latBegin, double latEnd, double lonBegin, double lonEnd, String dateBegin, String dateEnd, int gap, boolean includeCoastal) throws SQLException
	{
		Object[] values = {latBegin, latEnd, lonBegin, lonEnd, dateBegin, dateEnd, dateBegin, gap, includeCoastal};
		List<String> res = new ArrayList<String>();

		res.add(header(Util.stationColName));
		res.add(header(Util.stationColType));
		ResultSet rs = query(con, "select id, latitude, longitude, cast(obsdate as date) as obsday, obstime, ship from station"
				+ stationFilter + " order by id", values);
		while(rs.next())
		{
			res.add(String.format("%d,%s,%s,'%s','%s','%s'", rs.getInt("id"),
					Util.degreeToDDMM(rs.getString("latitude")), Util.degreeToDDMM(rs.getString("longitude")),
					rs.getString("obsday"), Util.obsTime(rs.getString("obstime")), rs.getString("ship")));
		}
		res.add(Util.endMarker);

		res.add(header(Util.hydrochemColName));
		res.add(header(Util.hydrochemColUnit));
		rs = query(con, "select sample.* from sample join station on station.id = sample.station_id"
				+ stationFilter + " order by station_id, depth", values);
		while(rs.next())
		{
			StringBuffer line = new StringBuffer(rs.getInt("station_id") + Util.valueSeparator + rs.getDouble("depth"));
			for(int i = 3; i < Util.hydrochemColName.length; i++)
			{
				String column = Util.hydrochemColName[i].toLowerCase();
				double value = rs.getDouble(column);
				line.append(Util.valueSeparator);
				line.append(rs.wasNull() ? Util.strNull + Util.valueSeparator + Util.qc_missedData : value + Util.valueSeparator + rs.getInt(column + "_qc"));
			}
			res.add(line.toString());
		}
		res.add(Util.endMarker);

		return res;
	}

	private static ResultSet query(Connection con, String sql, Object[] values) throws SQLException
	{
		PreparedStatement stmt = con.prepareStatement(sql);
		for(int i = 0; i < values.length; i++)
			stmt.setObject(i+1, values[i]);
		return stmt.executeQuery();
	}

	// the column names or types without server_id
	private static String header(String[] columns)
	{
		return String.join(Util.valueSeparator, Arrays.asList(columns).subList(1, columns.length));
	}
}
