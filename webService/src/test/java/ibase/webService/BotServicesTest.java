/*
 * Drives the Telegram and WhatsApp bot endpoints end to end through an in-process RestServer.
 * T003-prefixed rows are seeded once for all tests. Outgoing API calls land on a local HttpServer,
 * whose handler records the path, Authorization header and body in a shared list and answers with
 * a status the tests can switch. E-mails land in GreenMail. Tests read the newest recorded request
 * through lastReceived, so each assertion depends on the call just made being the last one to
 * reach the peer.
 */
package ibase.webService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ibase.test.RestServer;
import ibase.test.TestDB;

import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

/**
 * The Telegram and WhatsApp bot services served by Jersey, with the Bot API and the WhatsApp API
 * played by an HttpServer (port 19202) and the SMTP server by GreenMail (19201), as the test
 * ibase.properties says.
 */
class BotServicesTest
{
	static RestServer server;
	static HttpServer peer;
	static GreenMail mail;
	/** Requests the peer got: path, Authorization header, body. */
	static final List<String[]> received = new CopyOnWriteArrayList<>();
	/**
	 * Status the peer answers with. It is volatile because the HttpServer handler thread reads it
	 * while a test thread changes it; a test that changes it must restore 200.
	 */
	static volatile int peerStatus = 200;

	@BeforeAll
	static void start() throws Exception
	{
		// The deletes come first so a rerun after an aborted run can insert the same fixed keys
		// again. Each decoy value sits in a table searched after the one that should match, so a
		// wrong lookup order returns the decoy.
		TestDB.exec("DELETE FROM ENTERPRISE WHERE ENTERPRISE = 'T003E'", "DELETE FROM USERS WHERE CODE LIKE 'T003%'",
				"DELETE FROM SUPPLIER WHERE SUPP_CODE LIKE 'T003%'", "DELETE FROM CUSTOMER WHERE CUST_CODE LIKE 'T003%'",
				"DELETE FROM SALES_PERS WHERE SALES_PERS LIKE 'T003%'", "DELETE FROM STRG_CUSTOMER WHERE SC_CODE LIKE 'T003%'",
				"DELETE FROM TRANSPORTER WHERE TRAN_CODE LIKE 'T003%'", "DELETE FROM EMPLOYEE WHERE EMP_CODE LIKE 'T003%'",
				"DELETE FROM USER_ACC_CHANNEL WHERE USER_ID LIKE 'T003%'", "DELETE FROM USER_ACC_CHANNEL_REG WHERE EMAIL_ID LIKE 't003%'",
				"INSERT INTO ENTERPRISE (ENTERPRISE, SCHEMA_NAME, BOT_ID) VALUES ('T003E', 'T003DB', 'T003BOT')",
				// each row also holds a phone (TELE1/2) or an e-mail (TELE3, MOBILE_NO) of the next table in the lookup order
				"INSERT INTO USERS (CODE, USER_TYPE, NAME, EMAIL_ID, MOBILE_NO) VALUES ('T003U1', 'UT', 'T003 User', 't003u@localhost', 'T003P1')",
				"INSERT INTO SUPPLIER (SUPP_CODE, SUPP_TYPE, SUPP_NAME, EMAIL_ADDR, TELE1, TELE2, TELE3) "
						+ "VALUES ('T003S1', 'ST', 'T003 Supplier', 't003s@localhost', 'T003P1', 'T003P2', 't003c@localhost')",
				"INSERT INTO CUSTOMER (CUST_CODE, CUST_TYPE, CUST_NAME, EMAIL_ADDR, TELE1, TELE2, TELE3) "
						+ "VALUES ('T003C1', 'CT', 'T003 Customer', 't003c@localhost', 'T003P2', 'T003P3', 't003u@localhost')",
				"INSERT INTO SALES_PERS (SALES_PERS, SP_TYPE, SP_NAME, EMAIL_ADDR, TELE1, TELE2, TELE3) "
						+ "VALUES ('T003P1', 'PT', 'T003 Sales', 't003p@localhost', 'T003P3', 'T003P4', 't003s@localhost')",
				"INSERT INTO STRG_CUSTOMER (SC_CODE, CUST_TYPE, FIRST_NAME, EMAIL_ADDR, MOBILE_NO) VALUES ('T003G1', 'GT', 'T003 Strg', 't003g@localhost', 't003p@localhost')",
				"INSERT INTO TRANSPORTER (TRAN_CODE, TRANSPORTER_TYPE, TRAN_NAME, EMAIL_ADDR) VALUES ('T003T0', 'TT', 'T003 Tran0', 't003g@localhost')",
				"INSERT INTO TRANSPORTER (TRAN_CODE, TRANSPORTER_TYPE, TRAN_NAME, EMAIL_ADDR, TELE1, TELE2) VALUES ('T003T1', 'TT', 'T003 Tran', 't003t@localhost', 'T003P4', 'T003P5')",
				"INSERT INTO EMPLOYEE (EMP_CODE, EMAIL_ID_OFF, CUR_TELE1) VALUES ('T003E1', 't003e@localhost', 'T003P5')");
		// Backlog 0 lets the system pick its default queue length for the listening socket.
		peer = HttpServer.create(new InetSocketAddress("127.0.0.1", 19202), 0);
		peer.createContext("/", exchange -> {
			// The request is recorded before the response is sent, so once the service's call
			// returns, its entry is already in the list.
			received.add(new String[] { exchange.getRequestURI().getPath(), exchange.getRequestHeaders().getFirst("Authorization"),
					new String(exchange.getRequestBody().readAllBytes(), "UTF-8") });
			byte[] answer = "{\"ok\":true}".getBytes();
			exchange.sendResponseHeaders(peerStatus, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		peer.start();
		// Only SMTP is started, so the tests can read sent mail but not fetch it by any mail
		// protocol.
		mail = new GreenMail(new ServerSetup(19201, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		// The REST server is created last, so both fake peers are listening before any endpoint
		// can call them.
		server = new RestServer(TelegramBotService.class, WhatsAppBotService.class);
	}

	@AfterAll
	static void stop() throws Exception
	{
		// Shuts down in the reverse order of start.
		server.close();
		mail.stop();
		peer.stop(0);
	}

	static HttpResponse<String> send(String method, String path, String contentType, String body) throws Exception
	{
		return server.send(method, path, null, contentType, body == null ? null : body.getBytes("UTF-8"));
	}

	static JSONObject get(String path) throws Exception
	{
		return new JSONObject(send("GET", path, null, null).body());
	}

	static JSONObject form(String path, String form) throws Exception
	{
		return new JSONObject(send("POST", path, "application/x-www-form-urlencoded", form).body());
	}

	static String[] lastReceived()
	{
		// Throws if the peer has received nothing yet. It returns the newest entry, whichever test
		// caused it.
		return received.get(received.size() - 1);
	}

	@Test
	void getUsersDetailsLooksInUsersSupplierCustomerSalesPersTransporterEmployee() throws Exception
	{
		// Each case is: value looked up, expected type letter, code and e-mail. T003P1 is both the
		// USERS mobile and supplier TELE1, and USERS must win; T003P2 is supplier TELE2 and
		// customer TELE1, and SUPPLIER must win. T003P5 belongs to both the transporter and the
		// employee, and the transporter wins. The last case passes the employee code in lower case
		// instead of a phone number.
		String[][] cases = { { "T003P1", "U", "T003U1", "t003u@localhost" }, { "T003P2", "S", "T003S1", "t003s@localhost" },
				{ "T003P3", "C", "T003C1", "t003c@localhost" }, { "T003P4", "P", "T003P1", "t003p@localhost" },
				{ "T003P5", "T", "T003T1", "t003t@localhost" }, { "t003e1", "E", "T003E1", "t003e@localhost" } };
		for (String[] c : cases)
		{
			JSONObject user = get("/telegrambot/getUsersDetails?userId=" + c[0]);
			// The third argument names the failing case in the assertion message.
			assertEquals(c[1] + c[2] + c[3], user.getString("userType") + user.getString("userCode") + user.getString("email"), c[0]);
		}
	}

	@Test
	void getUsersDetailsByEmailLooksInUsersCustomerSupplierSalesPersStrgCustomerTransporter() throws Exception
	{
		String[][] cases = { { "t003u", "U", "T003U1", "UT", "T003 User" }, { "t003c", "C", "T003C1", "CT", "T003 Customer" },
				{ "t003s", "S", "T003S1", "ST", "T003 Supplier" }, { "t003p", "P", "T003P1", "PT", "T003 Sales" },
				{ "t003g", "G", "T003G1", "GT", "T003 Strg" }, { "t003t", "T", "T003T1", "TT", "T003 Tran" } };
		for (String[] c : cases)
		{
			JSONObject user = get("/telegrambot/getUsersDetailsByEmail?enterprise=T003E&emailId=" + c[0] + "@localhost");
			// c[2] appears twice because userCode is expected to equal entity_code; isError "N"
			// marks a match.
			assertEquals(c[1] + c[2] + c[2] + c[3] + c[4] + "N", user.getString("entity_type") + user.getString("entity_code")
					+ user.getString("userCode") + user.getString("userType") + user.getString("userName") + user.getString("isError"), c[0]);
		}
		JSONObject none = get("/telegrambot/getUsersDetailsByEmail?enterprise=T003E&emailId=nobody.t003@localhost");
		assertEquals("Y Not Found", none.getString("isError") + " " + none.getString("message"));
	}

	@Test
	void getEnterpriseFindsTheEnterpriseOfTheBot() throws Exception
	{
		// The answer is the bare enterprise code as text, not JSON.
		assertEquals("T003E", send("GET", "/telegrambot/getEnterprise?botToken=T003BOT", null, null).body());
	}

	@Test
	void addUsersChatidStoresTheChatAndRefusesAnotherChatOfTheSameUser() throws Exception
	{
		String user = "userEmail=t003u@localhost&userId=T003U1&userType=UT&botToken=T003BOT&enterprise=T003E&entityType=U&entityCode=T003U1&userName=T003";
		assertEquals("Chat id Stored", form("/telegrambot/addUsersChatid", user + "&chatId=T003CH1").getString("status"));
		// The stored row carries app TLG_APPVIS, channel T and the user's e-mail.
		assertEquals("T003U1 TLG_APPVIS T t003u@localhost", TestDB.value(
				"SELECT CONCAT_WS(' ', USER_ID, APP_ID, CHANNEL_ID, CHANNEL_EMAIL_ID) FROM USER_ACC_CHANNEL WHERE CHANNEL_UUID = 'T003CH1'"));
		assertEquals("Chat id exist with other User", form("/telegrambot/addUsersChatid", user + "&chatId=T003CH2").getString("status"));
		// The refused chat leaves no row behind.
		assertEquals("0", TestDB.value("SELECT COUNT(*) FROM USER_ACC_CHANNEL WHERE CHANNEL_UUID = 'T003CH2'"));
	}

	@Test
	void addUserOtpThenVerifyOtpAcceptsOnlyTheStoredOtp() throws Exception
	{
		String otp = "/telegrambot/addUserOtp", chat = "chatId=T003CH3&emailID=t003c@localhost&enterprise=T003E&botToken=T003BOT&otp=";
		assertEquals("OTP Stored", form(otp, chat + "111111").getString("status"));
		// After a second OTP is stored for the same chat, only the later one is accepted: 111111
		// fails below and 222222 verifies.
		assertEquals("OTP Stored", form(otp, chat + "222222").getString("status"));
		assertEquals("OTP Not Verified", get("/telegrambot/verifyOtp?chatId=T003CH3&enterprise=T003E&otp=111111").getString("status"));
		JSONObject verified = get("/telegrambot/verifyOtp?chatId=T003CH3&enterprise=T003E&otp=222222");
		assertEquals("OTP Verified t003c@localhost", verified.getString("status") + " " + verified.getString("emailId"));
	}

	@Test
	void setWebHookRegistersThisServersHandlerWithTheBotApi() throws Exception
	{
		assertEquals(200, send("POST", "/telegrambot/setWebHook/t003bot?botToken=T003BOT&enterprise=T003E", null, null)
				.statusCode());
		// The bot token from the query string becomes part of the Bot API path.
		assertEquals("/telegram/botT003BOT/setWebhook", lastReceived()[0]);
		// The webhook URL handed over points at port 19200 and ends with the enterprise code.
		assertEquals("http://127.0.0.1:19200/telegrambot/handleTelegramRequest/T003E", new JSONObject(lastReceived()[2]).getString("url"));
	}

	/** Sends one update of chat 9003009 to the bot and gives the text it answered through sendMessage. */
	static String telegram(String text) throws Exception
	{
		// A minimal Bot API update: only the chat id and text are set.
		JSONObject update = new JSONObject().put("update_id", 1).put("message",
				new JSONObject().put("chat", new JSONObject().put("id", 9003009L)).put("text", text));
		// The endpoint answers "OK" itself; the bot's actual reply reaches the peer as a separate
		// sendMessage call.
		assertEquals("OK", new JSONObject(send("POST", "/telegrambot/handleTelegramRequest/T003E", "application/json", update.toString()).body())
				.getString("message"));
		JSONObject reply = new JSONObject(lastReceived()[2]);
		assertEquals("/telegram/botT003BOT/sendMessage 9003009", lastReceived()[0] + " " + reply.get("chat_id"));
		return reply.getString("text");
	}

	@Test
	void handleTelegramRequestRegistersTheChatThroughEmailAndOtp() throws Exception
	{
		String askEmail = "Please enter your registered e-mail id.";
		// Any text before an e-mail id, /start included, gets the same prompt.
		assertEquals(askEmail, telegram("/start"));
		assertEquals(askEmail, telegram("hello"));
		assertEquals("No user is registered with the e-mail id nobody.t003@localhost.", telegram("nobody.t003@localhost"));
		assertEquals("An OTP has been sent to t003s@localhost. Please enter it here.", telegram("t003s@localhost"));
		MimeMessage otpMail = mail.getReceivedMessages()[mail.getReceivedMessages().length - 1];
		assertEquals("t003s@localhost", otpMail.getAllRecipients()[0].toString());
		// Takes the six digits that follow "is " in the mail body.
		Matcher otp = Pattern.compile("is (\\d{6})").matcher(GreenMailUtil.getBody(otpMail));
		assertTrue(otp.find());
		// Adds one modulo 1000000 and pads to six digits, so the result always differs from the
		// real OTP: 999999 becomes 000000 and 012345 becomes 012346.
		String wrong = String.format("%06d", (Integer.parseInt(otp.group(1)) + 1) % 1000000);
		assertEquals("The OTP is wrong. Please try again.", telegram(wrong));
		assertEquals("Chat id Stored", telegram(otp.group(1)));
		// Completing the OTP stores the chat under the supplier whose e-mail was given.
		assertEquals("T003S1 S T003S1 ST t003s@localhost", TestDB.value("SELECT CONCAT_WS(' ', USER_ID, ENTITY_TYPE, ENTITY_CODE, USER_TYPE, "
				+ "CHANNEL_EMAIL_ID) FROM USER_ACC_CHANNEL WHERE CHANNEL_UUID = '9003009' AND APP_ID = 'TLG_APPVIS'"));
	}

	@Test
	void verifyWebhookEchoesTheChallengeOnlyForSubscribeWithTheToken() throws Exception
	{
		String path = "/whatsappBot/verifyWebhook?hub.challenge=t003&hub.verify_token=";
		HttpResponse<String> ok = send("GET", path + "YOUR_VERIFY_TOKEN&hub.mode=subscribe", null, null);
		// The challenge is echoed only when both the token and mode subscribe match; either
		// mismatch below gives 403.
		assertEquals("200 t003", ok.statusCode() + " " + ok.body());
		assertEquals(403, send("GET", path + "WRONG&hub.mode=subscribe", null, null).statusCode());
		assertEquals(403, send("GET", path + "YOUR_VERIFY_TOKEN&hub.mode=unsubscribe", null, null).statusCode());
	}

	@Test
	void handleWhatsAppRequestAnswersWithoutContent() throws Exception
	{
		assertEquals(204, send("POST", "/whatsappBot/handleWhatsAppRequest", "application/json", "{\"entry\":[]}").statusCode());
	}

	@Test
	void sendWhatsAppMessagePostsTheTextToTheWhatsAppApi() throws Exception
	{
		String body = new JSONObject().put("mobNo", "9003").put("message", "T003 hello").toString();
		HttpResponse<String> sent = send("POST", "/whatsappBot/sendWhatsAppMessage", "application/json", body);
		assertEquals("200 Message sent", sent.statusCode() + " " + new JSONObject(sent.body()).getString("status"));
		// Checks both the API path and the bearer token the service sent.
		assertEquals("/whatsapp/messages Bearer whatsapp-token", lastReceived()[0] + " " + lastReceived()[1]);
		JSONObject message = new JSONObject(lastReceived()[2]);
		assertEquals("9003 T003 hello", message.getString("to") + " " + message.getJSONObject("text").getString("body"));
		// A 500 from the WhatsApp API is passed through as the endpoint's status. The finally
		// block restores 200 because the field is static and shared by later tests.
		peerStatus = 500;
		try
		{
			assertEquals(500, send("POST", "/whatsappBot/sendWhatsAppMessage", "application/json", body).statusCode());
		}
		finally
		{
			peerStatus = 200;
		}
	}
}
