/*
 * Runs a Telegram bot's registration dialogue through the Bot API at telegram.api.url.
 * setTelegramWebHook points the bot's webhook at handleTelegramRequest for one enterprise, and
 * each incoming update is answered from its text alone. Text shaped like an e-mail id is checked
 * with TelegramBotService, then a six-digit OTP is stored for the chat and mailed through EMail.
 * Six digits are verified for the same chat and, if right, the chat id is stored against the user.
 * The bot token is read from ENTERPRISE.BOT_ID on each update, and every Bot API call goes through
 * WhatsAppBotUtility.postJson with no bearer token.
 */
package ibase.communication.telegram;

import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.CommonConstants;
import ibase.utility.E12GenericUtility;
import ibase.utility.EMail;
import ibase.webService.TelegramBotService;
import ibase.webitm.utility.ITMException;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

/**
 * The Telegram bot: webhook registration and the registration dialogue (e-mail, OTP, chat id) held
 * through the Bot API of the settings (telegram.api.url).
 */
public class TelegramBotUtility
{
	private static final String ASK_EMAIL = "Please enter your registered e-mail id.";
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Registers this server's handleTelegramRequest/{enterprise} as the webhook of the bot: botToken and
	 * enterprise are query parameters (Jersey has taken a form body before this runs).
	 */
	public void setTelegramWebHook(HttpServletRequest request)
	{
		// The URL is built from server.base.url (default empty), the context path, the servlet
		// path and the enterprise. For example, context /ibase, servlet /rest and enterprise E1
		// give the path /ibase/rest/telegrambot/handleTelegramRequest/E1.
		String hookUrl = CommonConstants.getSetting("server.base.url", "") + request.getContextPath() + request.getServletPath()
				+ "/telegrambot/handleTelegramRequest/" + request.getParameter("enterprise");
		try
		{
			callBotApi(request.getParameter("botToken"), "setWebhook", new JSONObject().put("url", hookUrl));
			BaseLogger.log("3", null, null, "[TelegramBotUtility] webhook set to [" + hookUrl + "]");
		}
		catch (Exception e)
		{
			// Failures are only logged; the caller gets no exception.
			BaseLogger.log("0", null, null, "[TelegramBotUtility] setTelegramWebHook failed: " + e.getMessage());
		}
	}

	/** One update of the enterprise's bot: answers it with the next step of the registration. */
	public void handleTelegramRequest(HttpServletRequest request, String requestBody, String enterprise) throws ITMException
	{
		// Updates with no "message" object are ignored without any reply.
		JSONObject message = new JSONObject(requestBody).optJSONObject("message");
		if (message == null)
		{
			return;
		}
		String chatId = String.valueOf(message.getJSONObject("chat").get("id"));
		// optString gives "" when there is no text, e.g. a photo, and that falls through to
		// ASK_EMAIL.
		String text = message.optString("text").trim();
		String botToken = getBotToken(enterprise);
		TelegramBotService service = new TelegramBotService();
		String reply = ASK_EMAIL;
		// Word characters, dots, '+' and '-', then '@' and a host, e.g. a.b+c@host. A six-digit
		// OTP has no '@', so it can only match the second branch.
		if (text.matches("[\\w.+-]+@[\\w.-]+"))
		{
			JSONObject user = entity(service.getUsersDetailsByEmail(text, enterprise));
			// Only an isError of exactly "N" counts as found; a missing key gives "" and so reads
			// as not registered.
			if (!"N".equals(user.optString("isError")))
			{
				reply = "No user is registered with the e-mail id " + text + ".";
			}
			else
			{
				// Zero-padded from the range 0 to 999999, e.g. 4217 becomes "004217", so every OTP
				// matches \d{6}.
				String otp = String.format("%06d", RANDOM.nextInt(1000000));
				if ("OTP Stored".equals(entity(service.addUserOtp(chatId, otp, text, enterprise, botToken)).optString("status")))
				{
					// The OTP is mailed only after it is stored. A mail failure throws
					// ITMException, so that chat gets no reply.
					mailOtp(text, otp);
					reply = "An OTP has been sent to " + text + ". Please enter it here.";
				}
				else
				{
					reply = "The OTP could not be stored. Please try again.";
				}
			}
		}
		else if (text.matches("\\d{6}"))
		{
			// The OTP is checked against this chat id, so it must come from the chat that sent the
			// e-mail id.
			JSONObject verified = entity(service.verifyOTP(chatId, text, enterprise));
			if ("OTP Verified".equals(verified.optString("status")))
			{
				String email = verified.getString("emailId");
				JSONObject user = entity(service.getUsersDetailsByEmail(email, enterprise));
				// The reply is addUsersChatid's status text, or "Chat id not Stored" when it has
				// none. A user object missing any of these fields throws JSONException before a
				// reply is sent.
				reply = entity(service.addUsersChatid(email, chatId, user.getString("userCode"), user.getString("userType"), botToken, enterprise,
						user.getString("entity_type"), user.getString("entity_code"), user.getString("userName"))).optString("status", "Chat id not Stored");
			}
			else
			{
				reply = "The OTP is wrong. Please try again.";
			}
		}
		// Reached once for each message that raised no exception, so such a message gets exactly
		// one reply.
		callBotApi(botToken, "sendMessage", new JSONObject().put("chat_id", chatId).put("text", reply));
	}

	private static JSONObject entity(Response response)
	{
		// Expects the Response entity to be a JSON string.
		return new JSONObject((String) response.getEntity());
	}

	private static void mailOtp(String email, String otp) throws ITMException
	{
		// A single-part page mail with an empty attachment element; the OTP goes only in the body
		// text.
		String mailXml = "<ROOT><MAIL><EMAIL_TYPE>page</EMAIL_TYPE><SUBJECT>Telegram registration OTP</SUBJECT>"
				+ "<BODY_TEXT>Your OTP for the Telegram registration is " + otp + "</BODY_TEXT><TO_ADD>" + email + "</TO_ADD>"
				+ "<ATTACHMENT><BODY></BODY><LOCATION></LOCATION></ATTACHMENT></MAIL></ROOT>";
		try
		{
			new EMail().sendMail(mailXml, "");
		}
		catch (Exception e)
		{
			throw new ITMException(e);
		}
	}

	/** ENTERPRISE.BOT_ID of the enterprise: its bot's token. */
	private static String getBotToken(String enterprise) throws ITMException
	{
		Connection conn = null;
		PreparedStatement pstmt = null;
		try
		{
			conn = new ConnDriver().getConnectDB("Driver");
			pstmt = conn.prepareStatement("SELECT BOT_ID FROM ENTERPRISE WHERE ENTERPRISE = ?");
			pstmt.setString(1, enterprise);
			try (ResultSet rs = pstmt.executeQuery())
			{
				// With no ENTERPRISE row the token is empty.
				return rs.next() ? E12GenericUtility.checkNull(rs.getString(1)) : "";
			}
		}
		catch (Exception e)
		{
			throw new ITMException(e);
		}
		finally
		{
			E12GenericUtility.close(pstmt, conn);
		}
	}

	private static void callBotApi(String botToken, String method, JSONObject body) throws ITMException
	{
		// For example, token 123:abc and method sendMessage give
		// <telegram.api.url>/bot123:abc/sendMessage.
		WhatsAppBotUtility.postJson(CommonConstants.getSetting("telegram.api.url", null) + "/bot" + botToken + "/" + method, body, null);
	}
}
