/*
 * Servlet at /getBEDStations that passes query parameters to DatabaseHandler: an area, a date
 * range, a gap in days, an alias and account credentials. It writes each returned line to the
 * response as plain text.
 */
package portal.bed;

import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

/**
 * Servlet implementation class getBEDStations
 */
@WebServlet("/getBEDStations")
public class getBEDStations extends HttpServlet
{
	private static final long serialVersionUID = 1L;
    
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException 
	{
		PrintWriter out = res.getWriter();
        try
        {
        	// Parameters are forwarded as raw strings without parsing; any that are missing arrive
        	// as null.
        	String db_name = req.getParameter("alias");
        	String dbUserName = req.getParameter("userName");
        	String dbPassword = req.getParameter("password");
        	
            String latBegin = req.getParameter("latBegin");
            String latEnd = req.getParameter("latEnd");
            String lonBegin = req.getParameter("lonBegin");
            String lonEnd = req.getParameter("lonEnd");
            String dateBegin =  req.getParameter("dateBegin");
            String dateEnd = req.getParameter("dateEnd");
            String gap = req.getParameter("gapDay");
            		
            DatabaseHandler handler = new DatabaseHandler();
            // The account is set on the handler before the station query runs.
            handler.setAccount(dbUserName, dbPassword);
      
            List<String> stations = handler.getDasStations(db_name, latBegin, latEnd, lonBegin, lonEnd, dateBegin, dateEnd, gap);
            for(String str : stations)
                out.println(str);
        }
        catch(Exception e)
        {
        	e.printStackTrace();
            // Any failure is printed and rethrown as an IOException with a fixed message, so the
            // container reports the error; close below runs only on success.
            throw new IOException("bed.server.getDasStations: error");
        }
        out.close();
	}
}
