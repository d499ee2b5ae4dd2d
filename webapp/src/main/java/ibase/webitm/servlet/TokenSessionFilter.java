package ibase.webitm.servlet;

import ibase.utility.BaseLogger;
import ibase.webitm.utility.APIUtility;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Sets the session's USER_INFO (read by AssetDataServlet) from each request's TOKEN_ID header
 * that verifies. A token that does not verify leaves the session as it is.
 */
public class TokenSessionFilter implements Filter
{
	// Jetty 9.4 serves Servlet 3.1, whose Filter has no default init/destroy
	public void init(FilterConfig config)
	{
	}

	public void destroy()
	{
	}

	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException
	{
		HttpServletRequest request = (HttpServletRequest) req;
		String token = request.getHeader("TOKEN_ID");
		HttpSession session = request.getSession();
		if (token != null)
		{
			try
			{
				session.setAttribute("USER_INFO", new APIUtility().createUserInfoFromJWTToken(token));
			}
			catch (Exception e)
			{
				BaseLogger.log("0", null, null, "TokenSessionFilter: TOKEN_ID not accepted: " + e.getMessage());
			}
		}
		chain.doFilter(req, resp);
	}
}
