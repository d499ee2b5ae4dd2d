package ibase.webitm.utility;

import static org.junit.jupiter.api.Assertions.*;

import ibase.test.TestDB;
import ibase.utility.UserInfoBean;

import javax.jms.Connection;
import javax.jms.TextMessage;

import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.apache.activemq.artemis.jms.client.ActiveMQConnectionFactory;
import org.apache.activemq.artemis.jms.client.ActiveMQQueue;
import org.junit.jupiter.api.Test;

class JMSSenderTest
{
	@Test
	void sendsToTheQueueTheTypeOrEnterprisePicksAndLogs() throws Exception
	{
		TestDB.exec("DELETE FROM ENTERPRISE WHERE ENTERPRISE = 'E009Q'", "INSERT INTO ENTERPRISE (ENTERPRISE, MESSAGE_SERVICE_NAME) VALUES ('E009Q', 'queue/e009')");
		EmbeddedActiveMQ broker = new EmbeddedActiveMQ().setConfiguration(new ConfigurationImpl().setPersistenceEnabled(false)
				.setSecurityEnabled(false).addAcceptorConfiguration("in-vm", "vm://0"));
		broker.start();
		try
		{
			String data = "009 " + System.nanoTime();
			// enterprise, type, queue, MESSAGE_SERVICE_NAME
			String[][] cases = { { "E009", "WORKFLOW", "workflow", "queue/workflow" }, { "E009", "ORDER", "ibase", "queue/ibase" },
					{ "E009Q", "WORKFLOW", "e009", "queue/e009" } };
			for (String[] c : cases)
			{
				UserInfoBean user = new UserInfoBean();
				user.setEnterprise(c[0]);
				JMSSender sender = new JMSSender(user);
				sender.getMessage().setJMSType(c[1]);
				sender.send(data + c[0] + c[1]);
				TextMessage msg = receive(c[2]);
				assertEquals(data + c[0] + c[1], msg.getText());
				assertEquals(c[3], msg.getStringProperty("MESSAGE_SERVICE_NAME"));
				assertEquals(TestDB.value("SELECT TRAN_ID FROM JMS_LOG WHERE JMS_DATA = ? AND SEND_STATUS = 'S' AND MSG_TYPE = ? AND MSG_SERV_NAME = ?",
						msg.getText(), c[1], c[3]), msg.getStringProperty("JMS_LOG_TRANID"));
				// a sender delivers one message: a second send fails and adds an error row referring to its own log row
				sender.send(data);
				assertEquals("1", TestDB.value("SELECT COUNT(*) FROM JMS_LOG e JOIN JMS_LOG s ON e.REF_TRAN_ID = s.TRAN_ID"
						+ " WHERE e.SEND_STATUS = 'E' AND s.SEND_STATUS = 'S' AND e.JMS_DATA = ? AND s.JMS_DATA = ? AND s.MSG_SERV_NAME = ?", data, data, c[3]));
			}
		}
		finally
		{
			broker.stop();
		}
	}

	private static TextMessage receive(String queue) throws Exception
	{
		try (Connection conn = new ActiveMQConnectionFactory("vm://0").createConnection())
		{
			conn.start();
			return (TextMessage) conn.createSession().createConsumer(new ActiveMQQueue(queue)).receive(5000);
		}
	}
}
