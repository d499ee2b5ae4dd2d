/*
 * Sends WhatsApp text messages and provides postJson, the JSON POST helper that TelegramBotUtility
 * also uses. sendWhatsAppMessage builds a text message and posts it with the whatsapp.api.token
 * bearer token. postJson turns any reply outside 2xx, and any transport error, into an
 * ITMException.
 */
package ibase.communication.telegram;

import ibase.utility.BaseLogger;
import ibase.utility.CommonConstants;
import ibase.webitm.utility.ITMException;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONObject;

/**
 * Sends text messages through the WhatsApp API of the settings (whatsapp.api.url, whatsapp.api.token).
 */
public class WhatsAppBotUtility
{
	public static void sendWhatsAppMessage(String recipient, String text) throws ITMException
	{
		// For example:
		// {"messaging_product":"whatsapp","to":"9198...","type":"text","text":{"body":"Hi"}}.
		JSONObject message = new JSONObject().put("messaging_product", "whatsapp").put("to", recipient).put("type", "text")
				.put("text", new JSONObject().put("body", text));
		postJson(CommonConstants.getSetting("whatsapp.api.url", null), message, CommonConstants.getSetting("whatsapp.api.token", null));
		BaseLogger.log("3", null, null, "[WhatsAppBotUtility] message sent to [" + recipient + "]");
	}

	/** Posts the JSON (with a Bearer token when given); a reply that is not 2xx throws. */
	static String postJson(String url, JSONObject body, String bearerToken) throws ITMException
	{
		try
		{
			HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString(body.toString()));
			// A null token sends no Authorization header; the Telegram calls pass null.
			if (bearerToken != null)
			{
				request.header("Authorization", "Bearer " + bearerToken);
			}
			// A new client is built for each call, forced to HTTP/1.1.
			HttpResponse<String> response = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()
					.send(request.build(), HttpResponse.BodyHandlers.ofString());
			// Integer division by 100 keeps the class of the status: 204 gives 2 and passes, while
			// 302 or 404 gives 3 or 4 and throws with the reply body.
			if (response.statusCode() / 100 != 2)
			{
				throw new ITMException("HTTP " + response.statusCode() + ": " + response.body());
			}
			return response.body();
		}
		catch (ITMException e)
		{
			// Rethrown as it is, so the HTTP error is not wrapped a second time below.
			throw e;
		}
		catch (Exception e)
		{
			throw new ITMException(e);
		}
	}
}
