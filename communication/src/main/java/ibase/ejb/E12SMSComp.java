/*
 * Sends one SMS. It reads a MAIL_FORMAT body by format code, POSTs that body as JSON with the
 * mobile number to the gateway URL from the settings, and writes one COMMUNICATION_LOG row of type
 * S. A 2xx answer gives status S. Any exception from the lookup, the URL, the connection or a
 * non-2xx status is caught and returns "F", with an F row flagged as an error.
 */
package ibase.ejb;

import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.CommonConstants;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONObject;

/**
 * Sends an SMS: the text of a mail format (MAIL_FORMAT.BODY_TEXT) posted as JSON
 * {"mobileNo", "message"} to the SMS gateway of the settings (sms.gateway.url).
 */
public class E12SMSComp {

	/**
	 * "S" when the gateway answered 2xx, else "F"; either way one COMMUNICATION_LOG row (type S).
	 */
	public String sendSms(String mobileNo, String formatCode, UserInfoBean userInfo) {
		E12GenericUtility utility = new E12GenericUtility();
		// Starts as "", so the failure row still has a message when the format lookup itself
		// threw.
		String text = "";
		try {
			text = getFormatText(formatCode, userInfo);
			// When sms.gateway.url is missing or blank, getSetting gives null, new URL throws, and
			// the result is "F".
			HttpURLConnection conn = (HttpURLConnection) new URL(CommonConstants.getSetting("sms.gateway.url", null)).openConnection();
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json");
			// Output must be enabled before getOutputStream, or the stream cannot be opened.
			conn.setDoOutput(true);
			try (OutputStream os = conn.getOutputStream()) {
				os.write(new JSONObject().put("mobileNo", mobileNo).put("message", text).toString().getBytes(StandardCharsets.UTF_8));
			}
			// Reads the status line of the answer to the body just written.
			int responseCode = conn.getResponseCode();
			conn.disconnect();
			// Integer division keeps the hundreds digit. A 204 gives 2 and passes; a 500 gives 5
			// and throws.
			if (responseCode / 100 != 2) {
				throw new ITMException("SMS gateway answered HTTP " + responseCode);
			}
			BaseLogger.log("3", userInfo, null, "E12SMSComp.sendSms() sent to [" + mobileNo + "]");
			utility.writeCommunicationLog(userInfo, false, "S", "S", "SMS sent successfully", mobileNo, "", "", formatCode, text, 0, null);
			return "S";
		} catch (Exception e) {
			BaseLogger.log("0", userInfo, null, "E12SMSComp.sendSms() : " + E12GenericUtility.getStackTrace(e));
			// String.valueOf stores "null" as the remarks when the exception has no message.
			utility.writeCommunicationLog(userInfo, true, "S", "F", String.valueOf(e.getMessage()), mobileNo, "", "", formatCode, text, 0, null);
			return "F";
		}
	}

	/**
	 * Returns the format's BODY_TEXT, trimmed, or "" when the column is null. An unknown code
	 * throws, which sendSms turns into an F result.
	 */
	private String getFormatText(String formatCode, UserInfoBean userInfo) throws Exception {
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = new ConnDriver().getConnectDB(userInfo);
			pstmt = conn.prepareStatement("SELECT BODY_TEXT FROM MAIL_FORMAT WHERE FORMAT_CODE = ?");
			pstmt.setString(1, formatCode);
			try (ResultSet rs = pstmt.executeQuery()) {
				if (!rs.next()) {
					throw new ITMException("No MAIL_FORMAT " + formatCode);
				}
				return E12GenericUtility.checkNull(rs.getString(1));
			}
		} finally {
			// Closes the statement and the connection whether the lookup returned or threw.
			E12GenericUtility.close(pstmt, conn);
		}
	}
}
