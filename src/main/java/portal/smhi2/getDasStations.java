/*
 * Serves station data for a coordinate box and date range as plain text, one line per entry. The
 * container calls init once to load the PostgreSQL JDBC driver, calls doGet on each request, and
 * calls destroy at shutdown to deregister the driver. doGet parses and converts the parameters,
 * opens a connection, hands it to SharkDataHandler.requestData and prints the returned lines in
 * order. Any failure is logged and rethrown as an IOException with a fixed message.
 */
package portal.smhi2;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import portal.Util;

@WebServlet(urlPatterns = { "/getSMHIDataForDas" })
public class getDasStations extends HttpServlet
{
  private static final long serialVersionUID = 1L;
       
  String pg_driver = "org.postgresql.Driver";
  String pg_url = "jdbc:postgresql://localhost:5432/smhi_shark";
  String pg_username = "DB_USERNAME";
  String pg_password = "DB_PASSWORD";

 
  @Override
  public void init(ServletConfig config) throws ServletException
  {
    super.init(config);
    try 
    {
      // Loading the class registers the driver with DriverManager; a failure is only logged and
      // shows up later when getConnection is called.
      Class.forName(pg_driver);
    } 
    catch (Exception e) 
    {
      e.printStackTrace();
    }
  }


  @Override
  public void destroy()
  {
    try 
    {
      // Removes whichever driver DriverManager resolves for pg_url; an SQLException, such as when
      // no driver matches, is logged and ignored.
      DriverManager.deregisterDriver(DriverManager.getDriver(pg_url));
    } 
    catch (SQLException e) 
    {
      e.printStackTrace();
    }
  }

  /**
   * The doGet method of the servlet. <br>
   * 
   * This method is called when a form has its tag value method equals to get.
   * 
   * @param req
   *            the request send by the client to the server
   * @param res
   *            the response send by the server to the client
   * @throws ServletException
   *             if an error occurred
   * @throws IOException
   *             if an error occurred
   */
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
  {
    PrintWriter out = res.getWriter();
    
		try 
		{
		  SharkDataHandler handler = new SharkDataHandler();
		 
	    // Coordinates arrive in ddmm form and are converted to degrees before the query; a missing
	    // or non-numeric value throws here and ends as the IOException below.
	    double latBegin = Util.ddmmToDegree(Double.valueOf(req.getParameter("latBegin")).doubleValue());
	    double latEnd = Util.ddmmToDegree(Double.valueOf(req.getParameter("latEnd")).doubleValue());
      double lonBegin = Util.ddmmToDegree(Double.valueOf(req.getParameter("lonBegin")).doubleValue());
      double lonEnd = Util.ddmmToDegree(Double.valueOf(req.getParameter("lonEnd")).doubleValue());
      String dateBegin = req.getParameter("dateBegin");
      String dateEnd = req.getParameter("dateEnd");
      String str;
      int gap = Integer.valueOf(req.getParameter("gapDay")).intValue(); 
      // Coastal stations are always excluded by this servlet.
      boolean includeCoastal = false;
  	   
	    List<String> stations;
	    // Each request opens its own connection, closed right after the query, also when it throws,
	    // before any output is written.
		  try (Connection con = DriverManager.getConnection(pg_url, pg_username, pg_password))
		  {
	      stations = handler.requestData(con, latBegin, latEnd, lonBegin, lonEnd, dateBegin, dateEnd, gap, includeCoastal);
		  }
      
      Iterator<String> it = stations.iterator();  
      while (it.hasNext()) 
      {
        str = it.next();
        out.println(str);
      }
		}
		catch(Exception e)
		{
		  e.printStackTrace();
	    throw new IOException("portal.smhi2.getDasStations: error");
		}

		out.close();
  }

}
