package ibase.communication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ibase.ejb.E12SMSComp;
import ibase.test.TestDB;
import ibase.utility.UserInfoBean;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class MessagingTest
{
	/**
	 * A copy-on-write list is used because the server's handler thread adds entries while the test
	 * thread reads them.
	 */
	static final List<String> requests = new CopyOnWriteArrayList<>();
	static HttpServer peer;
	/**
	 * The handler answers every request with this status. The SMS test raises it to 500 and sets
	 * it back to 200.
	 */
	static int status = 200;
	static UserInfoBean user = new UserInfoBean();

	@BeforeAll
	static void start() throws Exception
	{
		// A backlog of 0 lets the system choose its default queue length.
		peer = HttpServer.create(new InetSocketAddress("127.0.0.1", 18110), 0);
		peer.createContext("/", ex -> {
			requests.add(ex.getRequestURI().getPath() + " " + ex.getRequestHeaders().getFirst("Authorization") + " "
					+ new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// A length of -1 sends the status with no response body.
			ex.sendResponseHeaders(status, -1);
			ex.close();
		});
		peer.start();
		// Log rows go to the transaction database named "Driver", the same one the
		// COMMUNICATION_LOG counts read.
		user.setTransDB("Driver");
		user.setEnterprise("T002S");
		user.setLoginCode("T002U");
		// Clears earlier T002S log rows so the counts below see only this class's sends. The mail
		// format is seeded with the SMS text.
		TestDB.exec("DELETE FROM COMMUNICATION_LOG WHERE ENTERPRISE = 'T002S'", "DELETE FROM MAIL_FORMAT WHERE FORMAT_CODE = 'T002S1'",
				"INSERT INTO MAIL_FORMAT (FORMAT_CODE, MSG_TYPE, BODY_TEXT) VALUES ('T002S1', 'B', 'Your order T002 is ready')");
	}

	@AfterAll
	static void stop()
	{
		peer.stop(0);
	}

	@Test
	void whatsAppPostsTheAppsTemplateToEndpointPlusNumberWithTheChannelToken() throws Exception
	{
		TestDB.exec("DELETE FROM AUTH_APPS_API WHERE APP_ID = 'T002WA1'", "DELETE FROM USER_ACC_CHANNEL WHERE APP_ID = 'T002WA1'",
				"INSERT INTO AUTH_APPS_API (APP_ID, SERVICE_SETTING, ENDPOINT) VALUES ('T002WA1', '{\"whatsappNumber\":\"919800000001\","
						+ "\"template_name\":\"t002_tpl\",\"broadcast_name\":\"t002\",\"parameters\":[{\"name\":\"n\",\"value\":\"v\"}]}', "
						+ "'http://127.0.0.1:18110/wa/')",
				"INSERT INTO USER_ACC_CHANNEL (CHANNEL_UUID, APP_ID, TOKEN_ID) VALUES ('+910000000000', 'T002WA1', 'T002-token')");
		// Clearing the list just before the call makes requests.get(0) this call's request.
		requests.clear();

		// sendWhatsApp must return the configuration string it was given.
		assertEquals("<cfg/>", new WhatsAppComm().sendWhatsApp("T002WA1", "<cfg/>", user));

		assertEquals(1, requests.size());
		String request = requests.get(0);
		// The path is the endpoint's /wa/ plus the app's whatsappNumber. The bearer token is the
		// TOKEN_ID of the app's USER_ACC_CHANNEL row.
		assertTrue(request.startsWith("/wa/919800000001 Bearer T002-token "), request);
		// The JSON starts at the first '{', because the recorded line begins with the path and the
		// header.
		JSONObject body = new JSONObject(request.substring(request.indexOf('{')));
		assertEquals("t002_tpl", body.getString("template_name"));
		assertEquals("v", body.getJSONArray("parameters").getJSONObject(0).getString("value"));
	}

	@Test
	void smsPostsTheFormatTextToTheGatewayAndLogsTheOutcome() throws Exception
	{
		requests.clear();
		status = 200;
		assertEquals("S", new E12SMSComp().sendSms("9800000001", "T002S1", user));
		// The body is read from the one request the gateway received.
		JSONObject body = new JSONObject(requests.get(0).substring(requests.get(0).indexOf('{')));
		assertTrue(requests.get(0).startsWith("/sms "));
		assertEquals("9800000001", body.getString("mobileNo"));
		assertEquals("Your order T002 is ready", body.getString("message"));
		assertEquals("1", TestDB.value("SELECT COUNT(*) FROM COMMUNICATION_LOG WHERE ENTERPRISE = 'T002S' AND COMM_TYPE = 'S' AND STATUS = 'S'"
				+ " AND TO_ADDR = '9800000001' AND MESSAGE = 'Your order T002 is ready'"));

		// With the server answering 500, the first send fails on the status check. The unknown
		// format T002-NONE fails at the lookup, before any request is made.
		status = 500;
		assertEquals("F", new E12SMSComp().sendSms("9800000001", "T002S1", user));
		assertEquals("F", new E12SMSComp().sendSms("9800000001", "T002-NONE", user));
		// Both failures log an F row with ERROR_FLAG Y, giving a count of two.
		assertEquals("2", TestDB.value("SELECT COUNT(*) FROM COMMUNICATION_LOG WHERE ENTERPRISE = 'T002S' AND COMM_TYPE = 'S' AND STATUS = 'F'"
				+ " AND ERROR_FLAG = 'Y'"));
		// Restores the default status for any test that runs after this one.
		status = 200;
	}
}
