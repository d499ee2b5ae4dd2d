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
	void sendsToTheQueueTheTypePicksAndLogs() throws Exception
	{
		EmbeddedActiveMQ broker = new EmbeddedActiveMQ().setConfiguration(new ConfigurationImpl().setPersistenceEnabled(false)
				.setSecurityEnabled(false).addAcceptorConfiguration("in-vm", "vm://0"));
		broker.start();
		try
		{
			String data = "008 " + System.nanoTime();
			UserInfoBean user = new UserInfoBean();
			user.setEnterprise("E008");
			for (String type : new String[] { "WORKFLOW", "ORDER" })
			{
				JMSSender sender = new JMSSender(user);
				sender.getMessage().setJMSType(type);
				sender.send(data + type);
				TextMessage msg = receive(type.equals("WORKFLOW") ? "workflow" : "ibase");
				assertEquals(data + type, msg.getText());
				assertEquals(type, msg.getJMSType());
				assertEquals("S" + type, TestDB.value("SELECT CONCAT(SEND_STATUS, MSG_TYPE) FROM JMS_LOG WHERE JMS_DATA = ?", data + type));
				// a sender delivers one message: a second send fails and adds an error row
				sender.send(data);
			}
			assertEquals("S,E,S,E", TestDB.value("SELECT GROUP_CONCAT(SEND_STATUS ORDER BY TRAN_ID) FROM JMS_LOG WHERE JMS_DATA = ?", data));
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
