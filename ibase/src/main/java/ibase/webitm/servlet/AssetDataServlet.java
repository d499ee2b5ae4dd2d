/*
 * Answers a GET for one asset with an HTML fragment. It reads the assetCode parameter and takes
 * the user bean stored under USER_INFO in the session to find the transaction database. It passes
 * both to AssetDataUtility and writes the returned markup with status 200. Any exception on the
 * way is logged and answered with status 500 and a short error div.
 */
package ibase.webitm.servlet;

import ibase.utility.BaseLogger;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.AssetDataUtility;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet implementation class AssetDataServlet
 */
@WebServlet("/AssetDataServlet")
public class AssetDataServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	
  
    /**
     * @see HttpServlet#HttpServlet()
     */
    public AssetDataServlet() {
        super();
    }

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		  // Content type and encoding are set before the writer is first fetched, so the text
		  // written below goes out as UTF-8 HTML.
		  response.setContentType("text/html");
	        response.setCharacterEncoding("UTF-8");
	        
	        HttpSession sess = null;
	        try {
	            
	        	UserInfoBean userInfo = null;
	        	// A missing parameter arrives here as an empty string, so the asset lookup runs
	        	// with an empty key rather than failing on null.
	        	String assetCode=checkNull(request.getParameter("assetCode"));
	        
	        	BaseLogger.log("3", null, null,"AssetDataServlet Called:: assetCode[" + assetCode + "]");
	        	sess = request.getSession();
	        	BaseLogger.log("3", null, null,"\nsess.getId()............... :" + sess.getId());
	        	
	        	userInfo = (UserInfoBean) sess
						.getAttribute("USER_INFO");

	        	BaseLogger.log("3", null, null,"AssetDataServlet Called:: assetCode[" + assetCode + "][userInfo: " + userInfo + "]");
	        	// A session without a USER_INFO attribute makes this call throw, which lands in
	        	// the catch below and produces the 500 reply.
	        	String transDB = userInfo.getTransDB();
	        	BaseLogger.log("3", null, null,"AssetDataServlet Called:: assetCode[" + assetCode + "][userInfo: " + userInfo + "]");
	        	
	            AssetDataUtility assetDataUtility=new AssetDataUtility();
	            // getAssetData reports its own failures as an error div inside the returned
	            // markup, so such failures still reach the client with status 200.
	            String assetHtmlData=assetDataUtility.getAssetData(assetCode,transDB,userInfo);
				 response.setStatus(HttpServletResponse.SC_OK); 
			     response.getWriter().write(assetHtmlData);
	            
	        	
	        }catch (Exception e) {
	        	BaseLogger.log("3", null, null,"Exception in AssetDataServlet: " + e.getMessage());
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR); 

	            response.getWriter().write("<div class='error'>Internal Server Error</div>");

	        }
	}
	/**
	 * Maps null and the literal text "null" in any case to an empty string and trims everything
	 * else.
	 */
	private String checkNull(String input) {
        if (input == null || "null".equalsIgnoreCase(input)) {
            input = "";
        }
        return input.trim();
    }
}
