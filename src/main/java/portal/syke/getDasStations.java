/*
 * Returns station data for a coordinate box and date range as plain text, one line per entry.
 * service handles every HTTP method and reads the alias, coordinate, date and gapDay parameters as
 * raw strings. It passes them unchanged to SykeDataHandler.getDasStations and prints each returned
 * line in order. Any exception is logged and replaced by an IOException with a fixed message.
 */
package portal.syke;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

@WebServlet(urlPatterns = { "/getSykeDataForDas" })
public class getDasStations extends HttpServlet
{
  private static final long serialVersionUID = 1L;
  

  public void service(HttpServletRequest req, HttpServletResponse res) throws IOException
  {
    PrintWriter out = res.getWriter();
       
		try 
		{
		  String dbAlias = req.getParameter("alias");
		  String latBegin = req.getParameter("latBegin");
		  String latEnd = req.getParameter("latEnd");
		  String lonBegin = req.getParameter("lonBegin");
	    String lonEnd = req.getParameter("lonEnd");
	    String dateBegin = req.getParameter("dateBegin");
	    String dateEnd = req.getParameter("dateEnd");
	    String gap = req.getParameter("gapDay");
	 
			SykeDataHandler handler = new SykeDataHandler();
      // No parsing or conversion happens here, so a missing parameter reaches the handler as null.
      List<String> stations = handler.getDasStations(dbAlias, latBegin, latEnd, lonBegin, lonEnd, dateBegin, dateEnd, gap);

      Iterator<String> it = stations.iterator();  
      while (it.hasNext()) 
      {
        String str = it.next();
        out.println(str);
      }
		}
		catch(Exception e)
		{
		  e.printStackTrace();
	    throw new IOException("portal.syke.getDasStations: error");
		}

		out.close();
  }

}
