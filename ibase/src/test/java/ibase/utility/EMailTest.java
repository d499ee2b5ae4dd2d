package ibase.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ibase.system.config.ConnDriver;
import ibase.test.TestDB;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Security;
import java.sql.Connection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.DummySSLSocketFactory;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

class EMailTest
{
	@RegisterExtension
	static GreenMailExtension mail = new GreenMailExtension(new ServerSetup[] { new ServerSetup(3125, "127.0.0.2", ServerSetup.PROTOCOL_SMTP),
			new ServerSetup(995, "127.0.0.2", ServerSetup.PROTOCOL_POP3S) })
			.withConfiguration(GreenMailConfiguration.aConfig().withUser("box@t002.test", "box@t002.test", "t002box"));

	/**
	 * Each entry is "path body" from one request, e.g. "/wa/911 {...}". The list is copy-on-write
	 * because the server's own thread adds entries while the test thread reads them.
	 */
	static final List<String> requests = new CopyOnWriteArrayList<>();
	static HttpServer peer;

	@BeforeAll
	static void start() throws Exception
	{
		// GreenMail's POP3S certificate is self-signed: trusted in this test JVM only
		Security.setProperty("ssl.SocketFactory.provider", DummySSLSocketFactory.class.getName());
		// The host and port are the ones named in the AUTH_APPS_API ENDPOINT rows that start
		// inserts; a backlog of 0 asks for the system default.
		peer = HttpServer.create(new InetSocketAddress("127.0.0.1", 18120), 0);
		peer.createContext("/", ex -> {
			// The request is recorded before the reply is sent, so by the time sendMail returns,
			// the test can already count it.
			requests.add(ex.getRequestURI().getPath() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// A length of -1 sends status 200 with no response body.
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		peer.start();
		// Enterprise flags: T002M1, T002M4 and T002M5 have SMTP_FALLBACK Y; only T002M3 has
		// SMTP_FAILOVER Y; T002M2 and T002M6 have neither. The doubled quote in 'T002M''B' stores
		// the format code T002M'B. COMMUNICATION_LOG is cleared only here, so log counts for one
		// enterprise add up over every test that uses it.
		TestDB.exec("DELETE FROM COMMUNICATION_LOG WHERE ENTERPRISE LIKE 'T002M%'", "DELETE FROM ENTERPRISE WHERE ENTERPRISE LIKE 'T002M%'",
				"INSERT INTO ENTERPRISE (ENTERPRISE, SMTP_FALLBACK, SMTP_FAILOVER) VALUES ('T002M1', 'Y', 'N'), ('T002M2', 'N', 'N'), ('T002M3', 'N', 'Y'), ('T002M4', 'Y', 'N'), ('T002M5', 'Y', 'N'), ('T002M6', 'N', 'N')",
				"DELETE FROM MAIL_FORMAT WHERE FORMAT_CODE LIKE 'T002M%'", "DELETE FROM AUTH_APPS_API WHERE APP_ID LIKE 'T002M%'",
				"DELETE FROM USER_ACC_CHANNEL WHERE APP_ID = 'T002M'",
				"INSERT INTO USER_ACC_CHANNEL (CHANNEL_UUID, APP_ID, TOKEN_ID) VALUES ('+910000000000', 'T002M', 'T002-token')",
				"INSERT INTO MAIL_FORMAT (FORMAT_CODE, MSG_TYPE, SEND_TO, COPY_TO, SUBJECT, BODY_TEXT) VALUES "
						+ "('T002MW', 'W', '', '', '', ''), ('T002MB', 'B', '9800000001, first@t002.test,second@t002.test, 12345', 'cc@t002.test', 'B mail', 'B text'),"
						+ "('T002MA', 'A', '9800000002', '', 'A mail', 'A text'), ('T002M''B', 'B', 'markup@t002.test', '', 'Markup', '<b>Hi</b> & welcome'),"
						+ "('T002MB6', 'B', 'b6@t002.test', '', 'B6', 'x')",
				"INSERT INTO AUTH_APPS_API (APP_ID, SERVICE_SETTING, ENDPOINT) VALUES "
						+ "('T002MW', '{\"whatsappNumber\":\"911\",\"template_name\":\"w\",\"broadcast_name\":\"b\",\"parameters\":[]}', 'http://127.0.0.1:18120/wa/'),"
						+ "('T002MA', '{\"whatsappNumber\":\"922\",\"template_name\":\"a\",\"broadcast_name\":\"b\",\"parameters\":[]}', 'http://127.0.0.1:18120/wa/')");
	}

	@AfterAll
	static void stop()
	{
		// A delay of 0 stops the server at once.
		peer.stop(0);
	}

	static UserInfoBean user(String enterprise, String smtpPort, String smtpUser)
	{
		UserInfoBean user = new UserInfoBean();
		user.setTransDB("Driver");
		user.setEnterprise(enterprise);
		user.setLoginCode("T002U");
		if (smtpPort != null)
		{
			user.setSmtpHost("127.0.0.2");
			user.setSmtpPort(smtpPort);
			user.setSmtpUser(smtpUser);
			user.setSmtpMailFrom("office@t002user.test");
			user.setAdminEmailId("admin@t002.test");
		}
		return user;
	}

	/**
	 * For example, xml("<SUBJECT>x</SUBJECT>") gives
	 * "<ROOT><MAIL><SUBJECT>x</SUBJECT></MAIL></ROOT>".
	 */
	static String xml(String inner)
	{
		return "<ROOT><MAIL>" + inner + "</MAIL></ROOT>";
	}

	/**
	 * Returns the count as text, since TestDB.value gives a String; this is why the tests compare
	 * it with "1" or "2".
	 */
	static String log(String enterprise, String type, String status) throws Exception
	{
		return TestDB.value("SELECT COUNT(*) FROM COMMUNICATION_LOG WHERE ENTERPRISE = ? AND COMM_TYPE = ? AND STATUS = ?", enterprise, type, status);
	}

	/** The mails in the address's own mailbox. */
	static MimeMessage[] to(String address) throws Exception
	{
		// An address that has no GreenMail user gives an empty array, so a length of 0 means
		// nothing was delivered there.
		GreenMailUser box = mail.getUserManager().getUserByEmail(address);
		return box == null ? new MimeMessage[0]
				: mail.getManagers().getImapHostManager().getInbox(box).getMessages().stream().map(StoredMessage::getMimeMessage).toArray(MimeMessage[]::new);
	}

	@Test
	void plainAndConnectionFormsSendAttachmentsAndTheLink() throws Exception
	{
		// These are temporary files because the test expects sendMail to delete its attachments
		// after sending.
		File a = File.createTempFile("t002a", ".txt"), b = File.createTempFile("t002b", ".txt");
		Files.writeString(a.toPath(), "first file");
		Files.writeString(b.toPath(), "second file");
		// The two-argument form: LOCATION lists the attachment paths separated by ';', and BODY is
		// left empty.
		assertEquals("S", new EMail().sendMail(xml("<EMAIL_TYPE>page</EMAIL_TYPE><SUBJECT>Page</SUBJECT><BODY_TEXT>See files</BODY_TEXT>"
				+ "<TO_ADD>page@t002.test</TO_ADD><ATTACHMENT><BODY/><LOCATION>" + a + ";" + b + "</LOCATION></ATTACHMENT>"), "ITM"));
		MimeMessage page = to("page@t002.test")[0];
		assertEquals("Page", page.getSubject());
		assertEquals("ibase@t002.test", page.getFrom()[0].toString());
		Multipart parts = (Multipart) page.getContent();
		// The attachments are expected first, in LOCATION order, and the body text last: two files
		// plus one body gives 3 parts.
		assertEquals(3, parts.getCount());
		assertEquals(a.getName(), parts.getBodyPart(0).getFileName());
		assertEquals("second file", GreenMailUtil.getBody(parts.getBodyPart(1)));
		assertEquals("See files", parts.getBodyPart(2).getContent());
		// Both files are expected to be gone once the mail is sent.
		assertFalse(a.exists() || b.exists());

		// This row gives the address that the connection form should resolve from ENTITY_TYPE E
		// and ENTITY_CODE T002E1.
		TestDB.exec("DELETE FROM EMPLOYEE WHERE EMP_CODE = 'T002E1'", "INSERT INTO EMPLOYEE (EMP_CODE, EMAIL_ID_OFF) VALUES ('T002E1', 'emp@t002.test')");
		// The caller's own connection, closed by try-with-resources after the call.
		try (Connection conn = new ConnDriver().getConnectDB("Driver"))
		{
			// TO_ADD is empty, so the recipient must come from the entity.
			assertEquals("S", new EMail().sendMail(xml("<EMAIL_TYPE>link</EMAIL_TYPE><ENTITY_CODE>T002E1</ENTITY_CODE><ENTITY_TYPE>E</ENTITY_TYPE>"
					+ "<SUBJECT>Link</SUBJECT><BODY_TEXT>http://t002.test/doc</BODY_TEXT><TO_ADD></TO_ADD>"), "ITM", conn));
		}
		Multipart link = (Multipart) to("emp@t002.test")[0].getContent();
		// With no ATTACHMENT element there is a single part: the body carrying the link.
		assertEquals(1, link.getCount());
		assertEquals("http://t002.test/doc", GreenMailUtil.getBody(link.getBodyPart(0)));
	}

	@Test
	void recipientListsAndMissingAddress() throws Exception
	{
		// These USERS rows supply the addresses for ENTITY_TYPE U.
		TestDB.exec("DELETE FROM USERS WHERE CODE LIKE 'T002U%'",
				"INSERT INTO USERS (CODE, EMAIL_ID) VALUES ('T002U1', 'u1@t002.test'), ('T002U2', 'u2@t002.test')");
		// ENTITY_CODE and CC_ADD are comma-separated lists. The cast picks the overload that takes
		// a Connection, and the result is not checked here.
		new EMail().sendMail(xml("<ENTITY_CODE>T002U1,T002U2</ENTITY_CODE><ENTITY_TYPE>U</ENTITY_TYPE><SUBJECT>List</SUBJECT>"
				+ "<BODY_TEXT>x</BODY_TEXT><CC_ADD>c1@t002.test,c2@t002.test</CC_ADD><BCC_ADD>b1@t002.test</BCC_ADD>"), "ITM", (Connection) null);
		// Each To, Cc and Bcc address is expected to get exactly one copy.
		for (String address : new String[] { "u1@t002.test", "u2@t002.test", "c1@t002.test", "c2@t002.test", "b1@t002.test" })
		{
			assertEquals(1, to(address).length, address);
		}
		MimeMessage list = to("u1@t002.test")[0];
		// The header is expected to list two To and two Cc recipients; the Bcc header is not
		// checked.
		assertEquals(2, list.getRecipients(Message.RecipientType.TO).length);
		assertEquals(2, list.getRecipients(Message.RecipientType.CC).length);

		// A mail with a Cc but no To still returns "S".
		assertEquals("S", new EMail().sendMail(xml("<SUBJECT>Cc only</SUBJECT><BODY_TEXT>x</BODY_TEXT><CC_ADD>c3@t002.test</CC_ADD>"), "ITM"));
		assertEquals(1, to("c3@t002.test").length);

		// CUSTOMER.EMAIL_ADDR supplies the address for ENTITY_TYPE C.
		TestDB.exec("DELETE FROM CUSTOMER WHERE CUST_CODE = 'T002C1'", "INSERT INTO CUSTOMER (CUST_CODE, EMAIL_ADDR) VALUES ('T002C1', 'cust@t002.test')");
		assertEquals("S", new EMail().sendMail(xml("<ENTITY_CODE>T002C1</ENTITY_CODE><ENTITY_TYPE>C</ENTITY_TYPE><SUBJECT>Customer</SUBJECT>"
				+ "<BODY_TEXT>x</BODY_TEXT><TO_ADD></TO_ADD>"), "ITM"));
		assertEquals(1, to("cust@t002.test").length);

		// The user-bean form with no recipient of any kind throws. T002M4 is used only here, so
		// exactly one error row is expected.
		Exception none = assertThrows(Exception.class, () -> new EMail().sendMail(xml("<SUBJECT>Nobody</SUBJECT><BODY_TEXT>x</BODY_TEXT>"), "ITM",
				user("T002M4", null, null)));
		assertTrue(none.getMessage().contains("In Mail sending TO_ADD is null"));
		assertEquals("1", TestDB.value("SELECT COUNT(*) FROM COMMUNICATION_LOG WHERE ENTERPRISE = 'T002M4' AND ERROR_FLAG = 'Y'"
				+ " AND REMARKS = 'To Address is not specified'"));
	}

	@Test
	void userFormGoesByMessageTypeAndSplitsNumbersFromAddresses() throws Exception
	{
		// T002M1 has SMTP_FALLBACK Y and the bean has no SMTP server, so mails go out through the
		// fallback server.
		UserInfoBean user = user("T002M1", null, null);
		requests.clear();
		// MSG_TYPE W posts to the ENDPOINT plus whatsappNumber (/wa/911) with the format's
		// template_name: exactly one HTTP request is expected.
		assertEquals("S", new EMail().sendMail(xml("<TEMPLATE_CODE>T002MW</TEMPLATE_CODE><TO_ADD>9800000009</TO_ADD>"), "ITM", user));
		assertEquals(1, requests.size());
		assertTrue(requests.get(0).startsWith("/wa/911 {") && requests.get(0).contains("\"template_name\":\"w\""), requests.get(0));
		assertEquals("1", log("T002M1", "W", "S"));

		requests.clear();
		// MSG_TYPE B splits SEND_TO into numbers and addresses. It is expected to send one SMS
		// request on /sms for 9800000001 and one mail with the format's subject and cc, and to
		// write one S row and one E row.
		assertEquals("S", new EMail().sendMail(xml("<TEMPLATE_CODE>T002MB</TEMPLATE_CODE>"), "ITM", user));
		assertEquals(1, requests.size());
		assertTrue(requests.get(0).startsWith("/sms {") && requests.get(0).contains("\"mobileNo\":\"9800000001\""), requests.get(0));
		assertEquals(0, to("first@t002.test").length);
		MimeMessage b = to("second@t002.test")[0];
		assertEquals("B mail", b.getSubject());
		assertEquals("cc@t002.test", b.getRecipients(Message.RecipientType.CC)[0].toString());
		assertEquals(1, to("cc@t002.test").length);
		assertEquals("1", log("T002M1", "S", "S"));
		assertEquals("1", log("T002M1", "E", "S"));

		requests.clear();
		// MSG_TYPE A is expected to send the SMS first and the WhatsApp post to /wa/922 second,
		// raising T002M1's W count to 2.
		assertEquals("S", new EMail().sendMail(xml("<TEMPLATE_CODE>T002MA</TEMPLATE_CODE>"), "ITM", user));
		assertEquals(2, requests.size());
		assertTrue(requests.get(0).startsWith("/sms {") && requests.get(0).contains("\"message\":\"A text\""), requests.get(0));
		assertTrue(requests.get(1).startsWith("/wa/922 {") && requests.get(1).contains("\"template_name\":\"a\""), requests.get(1));
		assertEquals("2", log("T002M1", "W", "S"));
		// Only the B mail's copies to second@ and cc@ are received; the W and A sends delivered no
		// mail.
		assertEquals(2, mail.getReceivedMessages().length);

		// a template code with a quote, a body with markup
		assertEquals("S", new EMail().sendMail(xml("<TEMPLATE_CODE>T002M'B</TEMPLATE_CODE>"), "ITM", user));
		// The body is expected to arrive verbatim, with its markup not escaped.
		assertEquals("<b>Hi</b> & welcome", ((Multipart) to("markup@t002.test")[0].getContent()).getBodyPart(0).getContent());
	}

	@Test
	void userFormSendsThroughTheUsersServerOrFallsBack() throws Exception
	{
		// TRANSETUP maps window w_t002doc to table TRAN_DOC, keyed by TRAN_ID; the document starts
		// with EMAIL_SENT_STAT N.
		TestDB.exec("DELETE FROM TRANSETUP WHERE TRAN_WINDOW = 'w_t002doc'", "DELETE FROM TRAN_DOC WHERE TRAN_ID = 'T002D1'",
				"INSERT INTO TRANSETUP (TRAN_WINDOW, TABLE_NAME, TRAN_ID_COL) VALUES ('w_t002doc', 'TRAN_DOC', 'TRAN_ID')",
				"INSERT INTO TRAN_DOC (TRAN_ID, EMAIL_SENT_STAT) VALUES ('T002D1', 'N')");
		// OBJ_NAME and REF_ID name the document whose EMAIL_SENT_STAT a successful send should
		// set.
		String doc = xml("<SUBJECT>Doc</SUBJECT><BODY_TEXT>x</BODY_TEXT><TO_ADD>doc@t002.test</TO_ADD><OBJ_NAME>T002DOC</OBJ_NAME><REF_ID>T002D1</REF_ID>");
		assertEquals("S", new EMail().sendMail(doc, "ITM", user("T002M2", "3125", "T002S1")));
		assertEquals("office@t002user.test", to("doc@t002.test")[0].getFrom()[0].toString());
		// After the mail goes out, the document's flag is expected to read Y.
		assertEquals("Y", TestDB.value("SELECT EMAIL_SENT_STAT FROM TRAN_DOC WHERE TRAN_ID = 'T002D1'"));
		assertEquals("1", log("T002M2", "E", "S"));

		// T002M5 has no SMTP server in the bean but SMTP_FALLBACK Y, so this second mail is
		// expected to come from the default sender.
		assertEquals("S", new EMail().sendMail(doc, "ITM", user("T002M5", null, null)));
		assertEquals("ibase@t002.test", to("doc@t002.test")[1].getFrom()[0].toString());

		// T002M2 has no server and SMTP_FALLBACK N, so the call returns this text instead of "S",
		// delivers nothing and logs one F row.
		assertEquals("Value of SMTP_FALLBACK is not Y.", new EMail().sendMail(doc, "ITM", user("T002M2", null, null)));
		assertEquals(2, to("doc@t002.test").length);
		assertEquals("1", log("T002M2", "E", "F"));
	}

	@Test
	void smtpFailureMarksTheServerTellsTheAdminAndFailsOver() throws Exception
	{
		UserInfoBean user = user("T002M3", "18199", "T002S2");
		String failing = xml("<SUBJECT>Over</SUBJECT><BODY_TEXT>x</BODY_TEXT><TO_ADD>over@t002.test</TO_ADD>");
		assertEquals("S", new EMail().sendMail(failing, "ITM", user));
		assertEquals("INVALID_STATE", TestDB.value("SELECT SMTP_SERVER_STATUS FROM ENTERPRISE WHERE ENTERPRISE = 'T002M3'"));
		assertTrue(to("admin@t002.test")[0].getSubject().startsWith("Failed to connect SMTP mail server"));
		assertEquals("ibase@t002.test", to("over@t002.test")[0].getFrom()[0].toString());
		assertEquals("1", TestDB.value("SELECT COUNT(*) FROM COMMUNICATION_LOG WHERE ENTERPRISE = 'T002M3' AND STATUS = 'F' AND REMARKS LIKE '%18199%'"));

		// With the enterprise now INVALID_STATE and SMTP_FALLBACK N, the call returns the fallback
		// text. Nothing new arrives, so the total stays at the admin notice plus the failover
		// copy.
		assertEquals("Value of SMTP_FALLBACK is not Y.", new EMail().sendMail(failing, "ITM", user));
		assertEquals(2, mail.getReceivedMessages().length);

		// without failover the caller learns of the failure, here through the B form; a server without a login of its own
		UserInfoBean plain = user("T002M6", "18199", null);
		// T002M6 has neither failover nor fallback, so the call throws; the admin still gets a
		// second notice and b6@ gets nothing.
		assertThrows(Exception.class, () -> new EMail().sendMail(xml("<TEMPLATE_CODE>T002MB6</TEMPLATE_CODE>"), "ITM", plain));
		assertEquals(2, to("admin@t002.test").length);
		assertEquals(0, to("b6@t002.test").length);
	}

	@Test
	void workflowFormsMarkTheActivityAndPublishTheNotification() throws Exception
	{
		// Two workflow activities, both starting at STATUS 1.
		TestDB.exec("DELETE FROM WF_PRC_ACTIVITY WHERE PROCESS_INSTANCE_ID LIKE 'T002P%'", "DELETE FROM PUSH_NOTIFICATION WHERE TO_USER LIKE 'T002N%'",
				"INSERT INTO WF_PRC_ACTIVITY (PROCESS_INSTANCE_ID, STATUS) VALUES ('T002P1', '1'), ('T002P2', '1')");
		// ENTITY_CODE lists the users to notify, and NOTIFICATION_LABEL is expected as the
		// notification title.
		String wf = xml("<ENTITY_CODE>T002N1,T002N2</ENTITY_CODE><ENTITY_TYPE>U</ENTITY_TYPE><NOTIFICATION_LABEL>Approve</NOTIFICATION_LABEL>"
				+ "<SUBJECT>Wf</SUBJECT><BODY_TEXT>x</BODY_TEXT><TO_ADD>wf@t002.test</TO_ADD>");
		// The six-argument form takes the process instance id, "true", the bean's string form and
		// null. It should set STATUS to 2, store S in RESULT_XML, and add one PUSH_NOTIFICATION
		// per entity code from T002U.
		assertEquals("S", new EMail().sendMail(wf, "ITM", "T002P1", "true", user("T002M1", null, null).toString(), null));
		assertEquals("2", TestDB.value("SELECT STATUS FROM WF_PRC_ACTIVITY WHERE PROCESS_INSTANCE_ID = 'T002P1'"));
		assertTrue(TestDB.value("SELECT RESULT_XML FROM WF_PRC_ACTIVITY WHERE PROCESS_INSTANCE_ID = 'T002P1'").contains("<RESULT><![CDATA[S]]>"));
		assertEquals("2", TestDB.value("SELECT COUNT(*) FROM PUSH_NOTIFICATION WHERE TO_USER IN ('T002N1', 'T002N2') AND TITLE = 'Approve'"
				+ " AND FROM_USER = 'T002U' AND XML_DATA LIKE '%<USER_ID><![CDATA[T002U]]>%'"));

		// The three-argument form is expected to mark its activity 2 but add no notification, so
		// the count stays at 2. Both forms still mail wf@.
		new EMail().sendMail(wf, "ITM", "T002P2");
		assertEquals("2", TestDB.value("SELECT STATUS FROM WF_PRC_ACTIVITY WHERE PROCESS_INSTANCE_ID = 'T002P2'"));
		assertEquals("2", TestDB.value("SELECT COUNT(*) FROM PUSH_NOTIFICATION WHERE TO_USER LIKE 'T002N%'"));
		assertEquals(2, to("wf@t002.test").length);
	}

	@Test
	void readEmailcontentsSavesUnreadAttachmentsUnderTheSendersDomain() throws Exception
	{
		assertEquals("There is no unread emails.", EMail.readEmailcontents(null));
		// The temporary file only locates the temp directory; the report gets a fixed name so the
		// saved copy can be found.
		File report = new File(File.createTempFile("t002", "").getParentFile(), "t002report.txt");
		Files.writeString(report.toPath(), "report");
		new EMail().sendMail(xml("<EMAIL_TYPE>page</EMAIL_TYPE><MAIL_FROM>cust@t002acme.test</MAIL_FROM><SUBJECT>In</SUBJECT><BODY_TEXT>x</BODY_TEXT>"
				+ "<TO_ADD>box@t002.test</TO_ADD><ATTACHMENT><BODY/><LOCATION>" + report + "</LOCATION></ATTACHMENT>"), "ITM");

		assertTrue(EMail.readEmailcontents(null).startsWith("Email attcahments downloaded successfully"));
		// The expected folder is named after the sender's domain without ".test"; each saved name
		// ends with "_" plus the original file name.
		File folder = new File("target/t002/jboss/server/default/deploy/ibase.ear/ibase.war/email_attachments/t002acme");
		File[] saved = folder.listFiles((dir, name) -> name.endsWith("_t002report.txt"));
		assertEquals(1, saved.length);
		assertEquals("report", Files.readString(saved[0].toPath()));
		// Deleted so that a rerun again finds exactly one file.
		saved[0].delete();
	}
}
