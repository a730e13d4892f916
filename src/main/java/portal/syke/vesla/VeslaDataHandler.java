/*
 * Fetches observation rows as CSV lines from a remote service, loads them into an in-memory H2
 * table, groups them into stations and returns a text report. getVeslaStations drives the flow:
 * requestData fetches the lines, and createDatabase stores those passing the time-window test and
 * assigns station ids. getMetaData, getDataHeader and getData then read the table back. The report
 * holds station lines, an end marker, two header lines, one data line per row and a second end
 * marker.
 */
package portal.syke.vesla;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

import portal.Util;

public class VeslaDataHandler 
{

  public VeslaDataHandler()
  {
    try 
    {
      // The H2 driver must be registered before getVeslaStations opens its connection; a failure
      // is only logged.
      Class.forName("org.h2.Driver");
    } 
    catch (Exception e) 
    {
      e.printStackTrace();
    }
  }
  
  
  
  public List<String> getVeslaStations(String latBegin, String latEnd, String lonBegin, String lonEnd, String dateBegin, String dateEnd, String timeWindow) throws ParseException
  {
    List<String> res = new ArrayList<String>();

    
    List<String> receivedData = requestData(Util.ddmmToDegree(latBegin), Util.ddmmToDegree(latEnd), Util.ddmmToDegree(lonBegin), Util.ddmmToDegree(lonEnd), dateBegin, dateEnd, timeWindow);
    // A null, empty or error-flagged response is returned as it is instead of a report; the check
    // looks for a line exactly equal to "Server error".
    if(receivedData != null && !receivedData.isEmpty() && !receivedData.contains(Util.serverError))
    {
      // Each call gets its own private in-memory database, so rows of concurrent calls do not mix
      // in; it is closed with its statements and result sets when the call ends.
      try (Connection con = DriverManager.getConnection("jdbc:h2:mem:", "sa", ""))
      {
        con.setAutoCommit(true);
      
        // dateBegin must be ISO yyyy-mm-dd for LocalDate.parse and timeWindow an integer; a bad
        // value throws an unchecked exception that this catch does not handle.
        createDatabase(con, receivedData, LocalDate.parse(dateBegin), Integer.valueOf(timeWindow));
      
        
        // retrieve station metadata from database
        res.addAll(getMetaData(con));

        res.add(Util.endMarker);

        // retrieve data from database
        res.addAll(getDataHeader(con));
        res.addAll(getData(con));
        
        res.add(Util.endMarker);
        
      } 
      catch (SQLException | IOException e) 
      {
        // A database error fails the request instead of returning a report cut short.
        throw new IllegalStateException(e);
      }
    }
    else
    {
      res.addAll(receivedData);
    }
    
    return res;
  }



  private void createDatabase(Connection con, List<String> receivedData, LocalDate date_begin, int timeWindow) throws SQLException, IOException
  {
    // create database and table
    if(receivedData != null && !receivedData.isEmpty())
    {
      Statement stmt =  con.createStatement();
      stmt.execute("drop index if exists lat_lon_date;");
      stmt.execute("drop table if exists data;");

      // table allocation
      String sql = "create table data(st_id integer, id integer, lat float, lon float, obsdate varchar, " +
                   " obstime varchar, ship varchar, obsdepth float, obsdatetime timestamp, data varchar);";

      stmt.execute(sql);
  
      // st_id is left null here and filled in by the grouping pass below; the whole raw CSV line
      // goes into the data column for getData.
      sql = "insert into data (id, lat, lon, obsdate, obstime, ship, obsdepth, obsdatetime, data)  values(?, ?, ?, ?, ?, ?, ?, ?, ?);";
    
      PreparedStatement prep_stmt = con.prepareStatement(sql);
    
      String str;
      int count = 0; 
      Iterator<String> it = receivedData.iterator();
      
      while (it.hasNext()) 
      {
        str = it.next();
                          
        // the first line is the header
        if(count > 0)
        {
          // Each line is parsed on its own; columns 0 to 6 must be id, latitude, longitude, ISO
          // date, time, ship and depth, or the conversions below throw.
          CSVParser parser = CSVParser.parse(str, CSVFormat.DEFAULT);
          List<CSVRecord> records = parser.getRecords();
          
          for(CSVRecord rec : records)
          {
            int id = Integer.valueOf(rec.get(0));
            double lat = Double.valueOf(rec.get(1));
            double lon = Double.valueOf(rec.get(2));
            String str_obsdate = rec.get(3);
            String obstime = rec.get(4);
            String ship = rec.get(5);
            double obsdepth = Double.valueOf(rec.get(6));
            
            LocalDate obs_date = LocalDate.parse(str_obsdate);
            LocalDateTime obs_datetime = LocalDateTime.of(obs_date, LocalTime.parse(obstime));
  
            
            // check time window condition
            long duration = ChronoUnit.DAYS.between(date_begin, obs_date);
            // The day count is taken modulo 365, so the test repeats yearly. With date_begin
            // 2019-08-01, an observation on 2020-08-10 is 375 days later, giving remainder 10, and
            // is kept when timeWindow is at least 10. Observations before date_begin give a
            // negative remainder and always pass.
            boolean inTimeWindow = (duration%365) <= timeWindow;
            
            if(inTimeWindow)
            {
              prep_stmt.setInt(1, id);
              prep_stmt.setFloat(2, (float) lat);
              prep_stmt.setFloat(3, (float) lon);
              prep_stmt.setString(4, str_obsdate);
              prep_stmt.setString(5, obstime);
              prep_stmt.setString(6, ship);
              prep_stmt.setFloat(7, (float) obsdepth);
              prep_stmt.setTimestamp(8, Timestamp.valueOf(obs_datetime));
              prep_stmt.setString(9, str);
            
              prep_stmt.execute();
            }
          }
        }
          
        count++;
      }
  
      // create index
      stmt.execute("create index lat_lon_date on data (lat, lon, obsdatetime);");
      
      
      // station counter
      // create stations according to date, position, depth and ship change
      Statement stmt2 = con.createStatement();
      
      // This order puts all depths of one time and position next to each other, shallowest first,
      // which the change test below relies on.
      sql = "select id, lat, lon, obsdatetime, ship, obsdepth, data from data " + " order by obsdatetime, lat, lon, obsdepth";
      ResultSet rs = stmt.executeQuery(sql);
  
      // Tolerance for treating two latitudes as the same position; longitude is allowed twice
      // this.
      double delta = 0.0001/1.1112;
      int station_id = -1;
      double old_lat = -1;
      double old_lon = -1;
      double old_depth = -999;
      String old_date = "";
      String old_ship = "";
      
      while(rs.next()) 
      {
        int id = rs.getInt("id");
        double lat = rs.getDouble("lat");
        double lon = rs.getDouble("lon");
        double depth = rs.getDouble("obsdepth");
        String date = rs.getTimestamp("obsdatetime").toString();
        String ship = rs.getString("ship");
        
        // change date or position -> new profile
        if(station_id < 0 || 
           !date.equals(old_date) || Math.abs(lat - old_lat) > delta || Math.abs(lon - old_lon) > 2*delta || depth < old_depth ||
           !ship.equals(old_ship)) 
        {
          // A new station starts on the first row, or when time, ship or position changes or depth
          // decreases, and it takes the id of its first row. For example, ids 5, 6 and 7 at depths
          // 0, 10 and 5 with the same time and place get st_id 5, 5 and 7.
          station_id = id;
        }
        
        // Updates go through stmt2 because executing on stmt would close the result set being
        // iterated.
        stmt2.executeUpdate(String.format("update data set st_id=%d where id = %d", station_id, id));
        
        old_lat = lat;
        old_lon = lon;
        old_depth = depth;
        old_date = date;
        old_ship = ship;

      }
    }
  }
  
  
  
  private List<String> requestData(String latBegin, String latEnd, String lonBegin, String lonEnd, String dateBegin, String dateEnd, String timeWindow)
  {
    String urlScript = System.getProperty("portal.vesla.url", "https://rajapinnat.ymparisto.fi/api/VeslaBNIRajapinta/1.0/csv");
    
    String stationsScript = String.format("%s?latBegin=%s&latEnd=%s&lonBegin=%s&lonEnd=%s&dateBegin=%s&dateEnd=%s&submit", 
                                          urlScript, latBegin, latEnd, lonBegin, lonEnd, dateBegin, dateEnd);
    
    // timeWindow is not part of the request; it is applied locally in createDatabase.
    return Util.requestData(stationsScript);
  }
  
  
  private List<String> getMetaData(Connection con) throws SQLException
  {
    List<String> res = new ArrayList<String>();
    
    // The header string contains a line break, so it prints as a names line followed by a types
    // line.
    res.add("ID,LAT,LON,OBSDATE,OBSTIME,SHIP \nINTEGER,FLOAT,FLOAT,TIMESTAMP,VARCHAR(5),VARCHAR(25)");
    
    Statement stmt =  con.createStatement();
    // One line per distinct combination, so a station whose rows differ slightly in position
    // yields more than one line.
    ResultSet rs = stmt.executeQuery("select distinct st_id, lat, lon, obsdate, obstime, ship from data order by st_id;");
    
    while(rs.next()) 
    {
      double lat = Util.degreeToDDMM(rs.getFloat("lat"));
      double lon = Util.degreeToDDMM(rs.getFloat("lon"));
      
      res.add(String.format("%d,%f,%f,\"%s\",\"%s\",\"%s\"", 
                            rs.getInt("st_id"), lat, lon, rs.getString("obsdate"), rs.getString("obstime"), rs.getString("ship")));
    }
    
    return res;
  }

  
  
  private List<String> getDataHeader(Connection con)
  {
    List<String> res = new ArrayList<String>();
    // Two fixed lines fill the header slot between the first end marker and the data lines.
    res.add("first dummy header");
    res.add("second dummy header");
    
    return res;
  }

  
  
  private List<String> getData(Connection con) throws SQLException, IOException
  {
    List<String> res = new ArrayList<String>();

    // data
    Statement stmt =  con.createStatement();
    ResultSet rs = stmt.executeQuery("select st_id, data from data order by st_id, obsdepth;");
    
    while(rs.next()) 
    {
      String str = rs.getString("data");
      // remove the first fields: "ID, LAT, LON, OBSDATE, OBSTIME, SHIP"
      for(int i=0; i != 6; ++i)
      {
        // Each pass cuts through the next comma, so six passes keep depth and the rest. For
        // example, "12,59.5,24.1,2019-08-02,10:00,X,5.0,7.1" becomes "5.0,7.1", which is printed
        // as "12,5.0,7.1" for station 12.
        str = str.substring(str.indexOf(',')+1);
      }
      
      res.add(String.format("%d,%s", rs.getInt("st_id"), str));
    }   
    
    return res;
  }
  
  
  
  public static void main(String[] args) throws Exception
  {
    VeslaDataHandler handler = new VeslaDataHandler();
    
    // Sample run over a fixed box and an August range with a 366-day window, printing the report
    // to standard output.
    List<String> res = handler.getVeslaStations("5930", "6000", "2400", "2500", "2019-08-01", "2019-08-31", "366");
    
    Iterator<String> it = res.iterator();  
    while (it.hasNext()) 
    {
      String str = it.next();
      System.out.println(str);
    }
  }

}
