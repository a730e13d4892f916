/*
 * Servlet at /getDKdata that forwards area, date range and gap parameters to
 * DKDataHandler.getStations. It writes each line of the result as plain text.
 */
package portal.dk;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

/**
 * Servlet implementation class GetDKdata
 */
@WebServlet("/getDKdata")
public class GetDKdata extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	/**
	 * Overriding service means every HTTP method, not only GET, reaches this code.
	 */
	public void service(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		PrintWriter out = res.getWriter();
        try
        {
        	String latBegin = req.getParameter("latBegin");
            String latEnd = req.getParameter("latEnd");
            String lonBegin = req.getParameter("lonBegin");
            String lonEnd = req.getParameter("lonEnd");
            String dateBegin =  req.getParameter("dateBegin");
            String dateEnd = req.getParameter("dateEnd");
            String gap = req.getParameter("gapDay");
            		
            DKDataHandler handler = new DKDataHandler();
            
            List<String> stations = handler.getStations(latBegin, latEnd, lonBegin, lonEnd, dateBegin, dateEnd, gap);
            for(String str : stations)
                out.println(str);
            
            // Flushing sends the buffered lines before close; on an exception the close below is
            // skipped.
            out.flush();
        }
        catch(Exception e)
        {
        	e.printStackTrace();
            // Failures are printed and rethrown as an IOException with a fixed message for the
            // container to handle.
            throw new IOException("portal.dk.getStations: error");
        }
        out.close();
	}
}
