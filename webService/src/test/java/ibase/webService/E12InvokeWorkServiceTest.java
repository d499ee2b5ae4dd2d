/*
 * Starts an embedded Artemis broker and posts a workflow request through the REST endpoint. It
 * checks that a message typed WORKFLOW arrives on queue/workflow with XML-escaped fields and the
 * caller's user info. It also checks that JMS_LOG records the message as sent and that queue/ibase
 * stays empty.
 */
package ibase.webService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ibase.test.RestServer;
import ibase.test.TestDB;
import ibase.utility.UserInfoBean;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.InitialContext;

import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.junit.jupiter.api.Test;

class E12InvokeWorkServiceTest
{
	@Test
	void workflowRequestGoesToTheWorkflowQueueAsWorkflowMessage() throws Exception
	{
		EmbeddedActiveMQ broker = new EmbeddedActiveMQ().setConfiguration(new ConfigurationImpl().setPersistenceEnabled(false).setSecurityEnabled(false)
				.addAcceptorConfiguration("in-vm", "vm://0"));
		broker.start();
		TestDB.exec("DELETE FROM ENTERPRISE WHERE ENTERPRISE = 'T005E'", "INSERT INTO ENTERPRISE (ENTERPRISE) VALUES ('T005E')");
		InitialContext ctx = new InitialContext();
		try (RestServer server = new RestServer(E12InvokeWorkService.class);
				Connection conn = ((ConnectionFactory) ctx.lookup("ConnectionFactory")).createConnection())
		{
			Session session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer workflow = session.createConsumer((Queue) ctx.lookup("queue/workflow"));
			MessageConsumer other = session.createConsumer((Queue) ctx.lookup("queue/ibase"));
			// Consumers receive nothing until the connection is started.
			conn.start();
			var response = server.send("POST", "/E12InvokeWorkService/invokeWorkflowService", TestDB.token("T005U", "T005E", 600),
					"application/x-www-form-urlencoded", "OBJ_NAME=T005_so&REF_ID=R%261&REF_SER=S-ORD".getBytes());
			assertEquals(200, response.statusCode());
			TextMessage message = (TextMessage) workflow.receive(5000);
			assertEquals("WORKFLOW", message.getJMSType());
			assertTrue(message.getText().startsWith("<ROOT><OBJ_NAME>T005_so</OBJ_NAME><REF_ID>R&amp;1</REF_ID><REF_SER>S-ORD</REF_SER><UserInfo>"));
			String xml = message.getText();
			// The user info XML is everything from <UserInfo> up to </ROOT>.
			assertEquals("T005U", new UserInfoBean(xml.substring(xml.indexOf("<UserInfo>"), xml.indexOf("</ROOT>"))).getLoginCode());
			// The JMS_LOG_TRANID property links the message to its JMS_LOG row; S is expected as
			// its SEND_STATUS.
			assertEquals("S", TestDB.value("SELECT SEND_STATUS FROM JMS_LOG WHERE TRAN_ID = ? AND MSG_SERV_NAME = 'queue/workflow'", message.getStringProperty("JMS_LOG_TRANID")));
			// Waits 200 ms to confirm that nothing reached the other queue.
			assertNull(other.receive(200));

			// A forged token fails with 500.
			assertEquals(500, server.send("POST", "/E12InvokeWorkService/invokeWorkflowService", "forged", "application/x-www-form-urlencoded", "OBJ_NAME=x".getBytes()).statusCode());
		}
		finally
		{
			// The broker is stopped even when an assertion fails.
			broker.stop();
		}
	}
}
