/*
 * STAND-INS for the outside hosts the back end talks to, which this machine lacks. Not the program.
 * Addresses come from the settings file (ibase.properties, or the file named by -Dibase.config):
 * - mail server: GreenMail, SMTP on mail.smtp.host:mail.smtp.port and POP3S on mail.smtp.host:995,
 *   with the mailbox user mail.box.user / mail.box.password;
 * - JMS broker: Apache ActiveMQ Artemis on the connectionFactory.ConnectionFactory address, with the
 *   queues of the queue.* lines;
 * - Telegram Bot API, WhatsApp API and SMS gateway: one HTTP server on the host:port of
 *   telegram.api.url that accepts any request, answers {"ok":true} and keeps it in an outbox.
 * GET /outbox on that server lists what was sent: HTTP requests, mails received, queue messages.
 */
package ibase.stubs;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.mail.internet.MimeMessage;

import org.apache.activemq.artemis.api.core.QueueConfiguration;
import org.apache.activemq.artemis.api.core.RoutingType;
import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.apache.activemq.artemis.jms.client.ActiveMQConnectionFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public class StandIns
{
	static final JSONArray outbox = new JSONArray();
	static Properties settings = new Properties();
	static GreenMail mail;
	static String brokerUrl;

	public static void main(String[] args) throws Exception
	{
		try (InputStream in = new FileInputStream(System.getProperty("ibase.config", args[0])))
		{
			settings.load(in);
		}
		String mailHost = settings.getProperty("mail.smtp.host");
		mail = new GreenMail(new ServerSetup[] {
				new ServerSetup(Integer.parseInt(settings.getProperty("mail.smtp.port")), mailHost, ServerSetup.PROTOCOL_SMTP),
				new ServerSetup(995, mailHost, ServerSetup.PROTOCOL_POP3S) });
		mail.start();
		mail.setUser(settings.getProperty("mail.box.user"), settings.getProperty("mail.box.user"), settings.getProperty("mail.box.password"));

		brokerUrl = settings.getProperty("connectionFactory.ConnectionFactory");
		ConfigurationImpl config = new ConfigurationImpl();
		config.setPersistenceEnabled(false);
		config.setSecurityEnabled(false);
		config.addAcceptorConfiguration("tcp", brokerUrl);
		for (String queue : queues())
		{
			config.addQueueConfiguration(new QueueConfiguration(queue).setRoutingType(RoutingType.ANYCAST));
		}
		EmbeddedActiveMQ broker = new EmbeddedActiveMQ();
		broker.setConfiguration(config);
		broker.start();

		URI api = URI.create(settings.getProperty("telegram.api.url"));
		HttpServer http = HttpServer.create(new InetSocketAddress(api.getHost(), api.getPort()), 0);
		http.createContext("/", StandIns::handle);
		http.start();
		System.out.println("Stand-ins up: SMTP " + mailHost + ":" + settings.getProperty("mail.smtp.port") + ", POP3S " + mailHost
				+ ":995, JMS " + brokerUrl + " " + queues() + ", HTTP http://" + api.getHost() + ":" + api.getPort() + " (GET /outbox)");
	}

	static List<String> queues()
	{
		List<String> names = new ArrayList<>();
		for (String key : settings.stringPropertyNames())
		{
			if (key.startsWith("queue."))
			{
				names.add(settings.getProperty(key));
			}
		}
		return names;
	}

	static void handle(HttpExchange exchange) throws java.io.IOException
	{
		String answer;
		try
		{
			if ("GET".equals(exchange.getRequestMethod()) && "/outbox".equals(exchange.getRequestURI().getPath()))
			{
				answer = new JSONObject().put("http", outbox).put("mail", mails()).put("queues", queueMessages()).toString(2);
			}
			else
			{
				synchronized (outbox)
				{
					outbox.put(new JSONObject().put("time", new Date().toString()).put("method", exchange.getRequestMethod())
							.put("uri", exchange.getRequestURI().toString())
							.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
				}
				// Any method and path other than GET /outbox is answered with 200 and {"ok":true},
				// whatever the bot token or method name. The Telegram Bot API instead returns a
				// result object with ok, and answers a wrong token or an unknown method with an
				// error.
				answer = "{\"ok\":true}";
			}
		}
		catch (Exception e)
		{
			answer = new JSONObject().put("error", e.toString()).toString();
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	static JSONArray mails() throws Exception
	{
		JSONArray list = new JSONArray();
		for (MimeMessage message : mail.getReceivedMessages())
		{
			list.put(new JSONObject().put("to", GreenMailUtil.getAddressList(message.getAllRecipients()))
					.put("subject", message.getSubject()).put("body", GreenMailUtil.getBody(message)));
		}
		return list;
	}

	/** The messages waiting on each queue (browsed, not taken). */
	static JSONObject queueMessages() throws Exception
	{
		JSONObject queues = new JSONObject();
		try (Connection connection = new ActiveMQConnectionFactory(brokerUrl).createConnection())
		{
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			connection.start();
			for (String name : queues())
			{
				JSONArray list = new JSONArray();
				QueueBrowser browser = session.createBrowser(session.createQueue(name));
				for (Enumeration<?> e = browser.getEnumeration(); e.hasMoreElements();)
				{
					Message message = (Message) e.nextElement();
					JSONObject entry = new JSONObject().put("JMSType", message.getJMSType());
					for (Enumeration<?> p = message.getPropertyNames(); p.hasMoreElements();)
					{
						String key = (String) p.nextElement();
						entry.put(key, message.getObjectProperty(key));
					}
					list.put(entry.put("text", message instanceof TextMessage ? ((TextMessage) message).getText() : message.toString()));
				}
				queues.put(name, list);
			}
		}
		return queues;
	}
}
