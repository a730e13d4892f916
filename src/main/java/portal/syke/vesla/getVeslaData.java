/*
 * Returns the grouped observation report for a coordinate box and date range as plain text.
 * service handles every HTTP method and passes the raw parameter strings to
 * VeslaDataHandler.getVeslaStations, with gapDay serving as the time window in days. It then
 * prints each returned line in order. Any exception, including a bad date or window value, is
 * logged and turned into an IOException with a fixed message.
 */
package portal.syke.vesla;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

@WebServlet(urlPatterns = { "/getSykeVeslaData" })
public class getVeslaData extends HttpServlet
{
  private static final long serialVersionUID = 1L;
  

  public void service(HttpServletRequest req, HttpServletResponse res) throws IOException
  {
    PrintWriter out = res.getWriter();
        
		try 
		{
		  String latBegin = req.getParameter("latBegin");
		  String latEnd = req.getParameter("latEnd");
		  String lonBegin = req.getParameter("lonBegin");
	    String lonEnd = req.getParameter("lonEnd");
	    String dateBegin = req.getParameter("dateBegin");
	    String dateEnd = req.getParameter("dateEnd");
	    String gap = req.getParameter("gapDay");
	    
	    VeslaDataHandler handler = new VeslaDataHandler();
	    List<String> stations = handler.getVeslaStations(latBegin, latEnd, lonBegin, lonEnd, dateBegin, dateEnd, gap);
	    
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
	    throw new IOException("portal.syke.vesla.getVeslaData: error");
		}

		out.close();
  }

}
