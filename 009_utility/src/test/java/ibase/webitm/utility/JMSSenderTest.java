/*
 * Checks, against an in-VM Artemis broker and the test database, how JMSSender picks a queue from
 * the message type or the enterprise's MESSAGE_SERVICE_NAME. It also checks that the message
 * carries MESSAGE_SERVICE_NAME and JMS_LOG_TRANID properties matching its success row in JMS_LOG.
 * A refused second send must add an error row whose REF_TRAN_ID points at that success row. A last
 * part sends for an enterprise code containing a quote, mapped to a queue capped at one message.
 */
package ibase.webitm.utility;

import static org.junit.jupiter.api.Assertions.*;

import ibase.test.TestDB;
import ibase.utility.UserInfoBean;

import javax.jms.Connection;
import javax.jms.TextMessage;

import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.apache.activemq.artemis.core.settings.impl.AddressFullMessagePolicy;
import org.apache.activemq.artemis.core.settings.impl.AddressSettings;
import org.apache.activemq.artemis.jms.client.ActiveMQConnectionFactory;
import org.apache.activemq.artemis.jms.client.ActiveMQQueue;
import org.junit.jupiter.api.Test;

class JMSSenderTest
{
	@Test
	void sendsToTheQueueTheTypeOrEnterprisePicksAndLogs() throws Exception
	{
		// The doubled quote inside the SQL literal stores the code E009'F with a single quote.
		// Both rows are deleted first, so reruns succeed.
		TestDB.exec("DELETE FROM ENTERPRISE WHERE ENTERPRISE IN ('E009Q', 'E009''F')",
				"INSERT INTO ENTERPRISE (ENTERPRISE, MESSAGE_SERVICE_NAME) VALUES ('E009Q', 'queue/e009'), ('E009''F', 'queue/full')");
		// With persistence off the broker lives only in memory. The "full" address takes at most
		// one byte and fails any send beyond it.
		EmbeddedActiveMQ broker = new EmbeddedActiveMQ().setConfiguration(new ConfigurationImpl().setPersistenceEnabled(false).setPagingDirectory("target/paging")
				.setSecurityEnabled(false).addAcceptorConfiguration("in-vm", "vm://0")
				.addAddressSetting("full", new AddressSettings().setMaxSizeBytes(1L).setAddressFullMessagePolicy(AddressFullMessagePolicy.FAIL)));
		broker.start();
		try
		{
			String data = "009 " + System.nanoTime();
			// enterprise, type, queue, MESSAGE_SERVICE_NAME
			String[][] cases = { { "E009", "WORKFLOW", "workflow", "queue/workflow" }, { "E009", "ORDER", "ibase", "queue/ibase" },
					{ "E009Q", "WORKFLOW", "e009", "queue/e009" } };
			// Each case lists enterprise, type, expected queue and expected service name. For
			// E009, which this test does not seed, WORKFLOW goes to workflow and ORDER to ibase.
			// E009Q's queue/e009 sends even a WORKFLOW message to e009, so the enterprise setting
			// takes precedence over the type.
			for (String[] c : cases)
			{
				UserInfoBean user = new UserInfoBean();
				user.setEnterprise(c[0]);
				JMSSender sender = new JMSSender(user);
				sender.getMessage().setJMSType(c[1]);
				sender.send(data + c[0] + c[1]);
				TextMessage msg = receive(c[2]);
				assertEquals(data + c[0] + c[1], msg.getText());
				// Each expected service name is the queue name with a queue/ prefix.
				assertEquals(c[3], msg.getStringProperty("MESSAGE_SERVICE_NAME"));
				// The message's JMS_LOG_TRANID property must equal the TRAN_ID of the success row
				// holding the same data, type and service name.
				assertEquals(TestDB.value("SELECT TRAN_ID FROM JMS_LOG WHERE JMS_DATA = ? AND SEND_STATUS = 'S' AND MSG_TYPE = ? AND MSG_SERV_NAME = ?",
						msg.getText(), c[1], c[3]), msg.getStringProperty("JMS_LOG_TRANID"));
				// a sender delivers one message: a second send fails and adds an error row referring to its own log row
				sender.send(data);
				// The self-join counts error rows whose REF_TRAN_ID names a success row with the
				// same bare data and this case's service name. Exactly one must exist per case.
				assertEquals("1", TestDB.value("SELECT COUNT(*) FROM JMS_LOG e JOIN JMS_LOG s ON e.REF_TRAN_ID = s.TRAN_ID"
						+ " WHERE e.SEND_STATUS = 'E' AND s.SEND_STATUS = 'S' AND e.JMS_DATA = ? AND s.JMS_DATA = ? AND s.MSG_SERV_NAME = ?", data, data, c[3]));
			}

			// an enterprise with a quote in its code; its queue is full after one message, and the refused send closes too
			UserInfoBean user = new UserInfoBean();
			// The quoted code has to be looked up intact for the sends to go to queue/full.
			user.setEnterprise("E009'F");
			for (String text : new String[] { "fills", "refused" })
			{
				new JMSSender(user).send(data + text);
			}
			// All three rows carry queue/full, with statuses S, S, E in TRAN_ID order.
			assertEquals("queue/fullS,queue/fullS,queue/fullE", TestDB.value("SELECT GROUP_CONCAT(CONCAT(MSG_SERV_NAME, SEND_STATUS) ORDER BY TRAN_ID)"
					+ " FROM JMS_LOG WHERE JMS_DATA IN (?, ?)", data + "fills", data + "refused"));
			// Zero broker sessions show that the refused send closed its session too.
			assertEquals(0, broker.getActiveMQServer().getSessions().size());
		}
		finally
		{
			broker.stop();
		}
	}

	/**
	 * Opens a new connection for each read and waits up to 5000 ms. A timeout returns null.
	 */
	private static TextMessage receive(String queue) throws Exception
	{
		try (Connection conn = new ActiveMQConnectionFactory("vm://0").createConnection())
		{
			conn.start();
			// The connection must be started before the consumer can receive. Closing the
			// connection also closes its session and consumer.
			return (TextMessage) conn.createSession().createConsumer(new ActiveMQQueue(queue)).receive(5000);
		}
	}
}
