/*
 * Checks, against an in-VM Artemis broker and the test database, that JMSSender sends a message to
 * a queue chosen by its JMS type, writes each attempt to JMS_LOG, and refuses a second send from
 * the same instance. The first loop sends a WORKFLOW message and an ORDER message for E008 and
 * reads each one back. The second part points enterprise E008F at a queue that is full after one
 * message, so its second send is refused. Each check reads the JMS_LOG statuses in TRAN_ID order.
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
	void sendsToTheQueueTheTypePicksAndLogs() throws Exception
	{
		// The delete runs before the insert, so a rerun does not fail on an existing E008F row.
		TestDB.exec("DELETE FROM ENTERPRISE WHERE ENTERPRISE = 'E008F'", "INSERT INTO ENTERPRISE (ENTERPRISE, MESSAGE_SERVICE_NAME) VALUES ('E008F', 'queue/full')");
		// With persistence off the broker lives only in memory. The address setting caps "full" at
		// one byte and fails any send beyond that, rather than paging or blocking it.
		EmbeddedActiveMQ broker = new EmbeddedActiveMQ().setConfiguration(new ConfigurationImpl().setPersistenceEnabled(false).setPagingDirectory("target/paging")
				.setSecurityEnabled(false).addAcceptorConfiguration("in-vm", "vm://0")
				.addAddressSetting("full", new AddressSettings().setMaxSizeBytes(1L).setAddressFullMessagePolicy(AddressFullMessagePolicy.FAIL)));
		broker.start();
		try
		{
			// The nanoTime suffix makes JMS_DATA unique to this run, so the log queries see only
			// this run's rows.
			String data = "008 " + System.nanoTime();
			UserInfoBean user = new UserInfoBean();
			user.setEnterprise("E008");
			for (String type : new String[] { "WORKFLOW", "ORDER" })
			{
				JMSSender sender = new JMSSender(user);
				sender.getMessage().setJMSType(type);
				sender.send(data + type);
				// A WORKFLOW message is expected on the workflow queue, and ORDER on ibase.
				TextMessage msg = receive(type.equals("WORKFLOW") ? "workflow" : "ibase");
				assertEquals(data + type, msg.getText());
				assertEquals(type, msg.getJMSType());
				// CONCAT joins status and type, so "SWORKFLOW" means a success row of type
				// WORKFLOW.
				assertEquals("S" + type, TestDB.value("SELECT CONCAT(SEND_STATUS, MSG_TYPE) FROM JMS_LOG WHERE JMS_DATA = ?", data + type));
				// a sender delivers one message: a second send fails and adds an error row
				sender.send(data);
			}
			// Only the second sends carry the bare data. Each of the two leaves an S row followed
			// by an E row, four rows in all.
			assertEquals("S,E,S,E", TestDB.value("SELECT GROUP_CONCAT(SEND_STATUS ORDER BY TRAN_ID) FROM JMS_LOG WHERE JMS_DATA = ?", data));

			// the enterprise's queue is full after one message, and the refused send closes too
			user.setEnterprise("E008F");
			for (String text : new String[] { "fills", "refused" })
			{
				new JMSSender(user).send(data + text);
			}
			// The two texts together leave three rows in TRAN_ID order: two S rows, then one E
			// row.
			assertEquals("S,S,E", TestDB.value("SELECT GROUP_CONCAT(SEND_STATUS ORDER BY TRAN_ID) FROM JMS_LOG WHERE JMS_DATA IN (?, ?)", data + "fills", data + "refused"));
			// A count of zero broker sessions shows that every sender closed its session,
			// including the refused one.
			assertEquals(0, broker.getActiveMQServer().getSessions().size());
		}
		finally
		{
			broker.stop();
		}
	}

	/**
	 * Opens a fresh connection for each read and waits up to 5000 ms. On a timeout it returns
	 * null, and the caller's getText then throws.
	 */
	private static TextMessage receive(String queue) throws Exception
	{
		try (Connection conn = new ActiveMQConnectionFactory("vm://0").createConnection())
		{
			conn.start();
			// The connection must be started before the consumer can receive anything. Closing the
			// connection at the end of the try block also closes the session and consumer made
			// from it.
			return (TextMessage) conn.createSession().createConsumer(new ActiveMQQueue(queue)).receive(5000);
		}
	}
}
