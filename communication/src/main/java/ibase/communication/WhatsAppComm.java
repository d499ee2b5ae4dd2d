/*
 * Sends a templated WhatsApp message for an app ID. The app's JSON settings and base endpoint come
 * from AUTH_APPS_API, and a bearer token comes from USER_ACC_CHANNEL. sendWhatsApp builds a JSON
 * body from the stored template fields, appends the configured number to the endpoint and POSTs
 * it. Every failure is caught and logged, and the input XML string is returned unchanged either
 * way. getDBAccess lazily creates one DBAccessEJB, which all three lookups share.
 */
package ibase.communication;

import ibase.utility.BaseLogger;
import ibase.utility.UserInfoBean;
import ibase.webitm.ejb.DBAccessEJB;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class WhatsAppComm {

	/**
	 * Null until the first getDBAccess call, then reused for every later lookup on this instance.
	 */
	private DBAccessEJB dbAccess = null;

	/**
	 * actionInfo is used only as the APP_ID key, and WhatsappXMLString is only logged and echoed
	 * back.
	 */
	public String sendWhatsApp(String actionInfo, String WhatsappXMLString, UserInfoBean userInfo) {
	    BaseLogger.log("3", null, null, " sendWhatsApp Testing 06-May-25==> ");
	    BaseLogger.log("3", null, null, "WhatsappXMLString ==> " + WhatsappXMLString);
	    BaseLogger.log("3", null, null, " ActionInfo==> " + actionInfo);

	    try {
	        // Escape quotes so the app id cannot break out of the SQL literal
	        String appIdValue = actionInfo == null ? null : actionInfo.replace("'", "''");

	        // Fetch parameters from AUTH_APPS_API table
	        String serviceSetting = getDBAccess().getDBColumnValue("AUTH_APPS_API", "SERVICE_SETTING", " APP_ID = '" + appIdValue + "' ", userInfo.getTransDB());
	        BaseLogger.log("3", null, null, "jsonObject::: [" + serviceSetting + "]");

	        // serviceSetting must be a JSON object with whatsappNumber, template_name,
	        // broadcast_name and parameters; a missing key or null setting throws here and is
	        // caught below, so nothing is sent.
	        JSONObject jsonObj = new JSONObject(serviceSetting);
	        String phoneNumber = jsonObj.getString("whatsappNumber"); // Dynamic WhatsApp number
	        String template_name = jsonObj.getString("template_name");
	        String broadcast_name = jsonObj.getString("broadcast_name");
	        JSONArray parameters = jsonObj.getJSONArray("parameters");

	        // Construct the JSON payload for WhatsApp API
	        JSONObject jsonBodyObj = new JSONObject();
	        jsonBodyObj.put("template_name", template_name);
	        jsonBodyObj.put("broadcast_name", broadcast_name);
	        jsonBodyObj.put("parameters", parameters);

	        String jsonBody = jsonBodyObj.toString();

	        // Fetch access token from the database
	       String channelId = "+910000000000";
	       String accessToken = getDBAccess().getDBColumnValue("USER_ACC_CHANNEL", "TOKEN_ID", " CHANNEL_UUID = '" + channelId + "' ", userInfo.getTransDB());
	        BaseLogger.log("3", null, null, "accessToken::: [" + (accessToken == null ? "null" : "****") + "]");

	        // Fetch base API endpoint and append the phone number dynamically
	        String apiUrl = getDBAccess().getDBColumnValue("AUTH_APPS_API", "ENDPOINT", " APP_ID = '" + appIdValue + "' ", userInfo.getTransDB());
	        // The stored endpoint omits the number, so a base ending in /send/ with number
	        // 15551234 becomes .../send/15551234.
	        apiUrl = apiUrl + phoneNumber; // Append the phone number dynamically
	        BaseLogger.log("3", null, null, "ENDPOINT::: [" + apiUrl + "]");

	        // Make the HTTP POST request
	        URL url = new URL(apiUrl);
	        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	        conn.setRequestMethod("POST");
	        // A null token still produces a header, with the text "Bearer null".
	        conn.setRequestProperty("Authorization", "Bearer " + accessToken);
	        conn.setRequestProperty("Content-Type", "application/json-patch+json");
	        // Must be set before getOutputStream, or writing the body is refused.
	        conn.setDoOutput(true);

	        try (OutputStream os = conn.getOutputStream()) {
	            byte[] input = jsonBody.getBytes("utf-8");
	            os.write(input, 0, input.length);
	        }

	        // This sends the request; 4xx and 5xx codes return normally rather than throwing.
	        int responseCode = conn.getResponseCode();
	        BaseLogger.log("3", null, null, "WhatsApp API Response Code: " + responseCode);

	        // Only 200 and 201 count as success.
	        if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
	            BaseLogger.log("3", null, null, "Message sent successfully via WhatsApp.");
	        } else {
	            BaseLogger.log("3", null, null, "Failed to send WhatsApp message. HTTP code: " + responseCode);
	        }
	        conn.disconnect();
	    } catch (Exception e) {
	        BaseLogger.log("3", null, null, "Error sending WhatsApp message: " + e.getMessage());
	        e.printStackTrace();
	    }

	    return WhatsappXMLString;
	}


	/**
	 * If construction throws, null is returned and the caller's lookup fails, which sendWhatsApp's
	 * catch handles.
	 */
	private DBAccessEJB getDBAccess() {
		try {
			if (dbAccess == null)
				dbAccess = new DBAccessEJB();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dbAccess;
	}
	

}
