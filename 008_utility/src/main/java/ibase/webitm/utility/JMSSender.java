/*
 * Sends text messages through JMS to one of two queues chosen by the message's JMS type, and logs
 * each attempt. The constructor calls init, which looks up the connection factory and queues
 * through JNDI. init then opens one session, and swaps the default queue for a per-enterprise
 * queue when the ENTERPRISE table names one. All senders share that session and a single reusable
 * TextMessage. Callers set the type on getMessage() and then call send, which routes, logs and
 * closes the whole connection.
 */
package ibase.webitm.utility;

import ibase.ejb.CommonDBAccessEJB;
import ibase.utility.CommonConstants;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TextMessage;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.activemq.artemis.api.jms.ActiveMQJMSConstants;

public class JMSSender
{

	public static final String JMS_USERNAME = CommonConstants.JMS_USERNAME;
	public static final String JMS_PASSWORD = CommonConstants.JMS_PASSWORD;
	public static final String JMS_CONNECTION_FACTORY = CommonConstants.JMS_CONNECTION_FACTORY;
	public static final String JMS_QUEUE = CommonConstants.JMS_QUEUE;
	public static final String JMS_QUEUE_WRKFLW = CommonConstants.JMS_QUEUE_WRKFLW;

	private QueueConnectionFactory qconFactory;
	private QueueConnection qcon;
	private QueueSession qsession;
	private QueueSender qsender;
	private Queue queue;
	private QueueSender qsenderWrkflw;
	private Queue queueWrkflw;
	private TextMessage message;
	private UserInfoBean userInfo;

	/**
	 * Any failure in init is logged and the connection is closed if it was opened; the exception
	 * is not rethrown, so construction always returns an instance.
	 */
	public JMSSender(UserInfoBean userInfo)
	{
		try
		{
			this.userInfo = userInfo;
			this.init();
			JMSLogger.log("0", userInfo, null, "JMS Ready To Send Messages");
		}
		catch(Exception e)
		{
			JMSLogger.log("0", userInfo, null, "In JMSSender Exception:[ " + E12GenericUtility.getStackTrace(e)+ "]");            
			try
			{
				if (qcon != null) qcon.close();
			}
			catch(JMSException jmse)
			{
				JMSLogger.log("0", userInfo, null, "In JMSSender close Exception:[ " + E12GenericUtility.getStackTrace(jmse)+ "]");
			}
		} 
	}

	public void init() throws NamingException,JMSException,ITMException
	{
		String msgServName = "";
		CommonDBAccessEJB commonDBAccessEJB = null;

		JMSLogger.log("0", userInfo, null,"JMSSender.init()");                 
		InitialContext ctx = new InitialContext();
		qconFactory = (QueueConnectionFactory) ctx.lookup(JMS_CONNECTION_FACTORY);
		qcon = qconFactory.createQueueConnection(JMS_USERNAME,JMS_PASSWORD);
		// The session is non-transacted, so each send takes effect without a commit; the
		// acknowledge mode is the Artemis-specific individual mode.
		qsession = qcon.createQueueSession(false, ActiveMQJMSConstants.INDIVIDUAL_ACKNOWLEDGE);
		queue = (Queue) ctx.lookup(JMS_QUEUE);
		qsender = qsession.createSender(queue);

		//getting jms topic name for enterprise
		commonDBAccessEJB = new CommonDBAccessEJB();
		// Quotes in the enterprise code are doubled before being placed in the SQL literal, so
		// O'Neil becomes 'O''Neil'.
		msgServName = E12GenericUtility.checkNull(commonDBAccessEJB.getDBColumnValue("ENTERPRISE","MESSAGE_SERVICE_NAME", " WHERE ENTERPRISE = '"+escapeSqlLiteral(userInfo.getEnterprise())+"'","Driver"));
		JMSLogger.log("0", userInfo, null,"JMSSender.init() enterprise  : [" +userInfo.getEnterprise()+"]");
		JMSLogger.log("0", userInfo, null,"JMSSender.init() msgServName : [" +msgServName+"]");   
		// With no configured service name, the sender built on JMS_QUEUE above stays in use.
		if (msgServName != null && msgServName.length() > 0)
		{
			queue = (Queue) ctx.lookup(msgServName);
			qsender = qsession.createSender(queue);
		}           
		// The workflow sender is always built on the fixed workflow queue, regardless of
		// enterprise.
		queueWrkflw = (Queue) ctx.lookup(JMS_QUEUE_WRKFLW);
		qsenderWrkflw = qsession.createSender(queueWrkflw);
		// This one message object is reused by send and exposed through getMessage/setMessage, so
		// its JMS type must be set before send.
		message = qsession.createTextMessage();
		qcon.start();
	}

	public void send(String jmsData) throws JMSException
	{ 
		String sendStatus="S";
		E12GenericUtility genericUtility = new E12GenericUtility();
		int wqMsgCnt = 0;
		String qMsgStr = " ";
		// The type is read before the text is set; it is both logged and used for routing below.
		String msgType = message.getJMSType();

		JMSLogger.log("0", userInfo, null,"In JMSSender.send() >>>> msgType : [" +msgType+"] >>> calling jmsLog()..");   
		//text data, send status, sent message ID, msg type, # in workflow, msgs queued

		try
		{
			// A record with status S is written before the send is attempted; a failure here is
			// only logged and does not stop the send.
			genericUtility.jmsLog(jmsData, sendStatus, "", msgType, wqMsgCnt, qMsgStr);
		}
		catch(Exception jmse)
		{
			JMSLogger.log("0", userInfo, null, "In JMSSender.send() => Exception in genericUtility.jmsLog :[ "+E12GenericUtility.getStackTrace(jmse)+"]");                      
		}
		
		try
		{
			JMSLogger.log("0", userInfo, null,"JMSSender.send() jmsData:[" +jmsData+"]");               
			message.setText(jmsData);
			// Only an exact, case-sensitive "WORKFLOW" type goes to the workflow queue; any other
			// value, including null, goes to the enterprise or default queue.
			if ("WORKFLOW".equals(message.getJMSType()))
			{
				JMSLogger.log("0", userInfo, null,"JMSSender.send() QUEUE >> qsenderWrkflw..");
				qsenderWrkflw.send(message);
			}
			else
			{
				JMSLogger.log("0", userInfo, null,"JMSSender.send() QUEUE >> qsender..");
				qsender.send(message);
			}

			// The send closes everything, whether it succeeds or fails, so an instance can deliver
			// at most one message.
			this.close();
		}
		catch(Exception jmse)
		{
			// A failure from close after a successful send also lands here, so it is recorded with
			// status E as well.
			sendStatus="E";
			try
			{
				genericUtility.jmsLog(jmsData, sendStatus, "", msgType, 0, " ");
			}
			catch(Exception jmse1)
			{
				JMSLogger.log("0", userInfo, null, "In JMSSender.send() => Exception in genericUtility.jmsLog :[ "+E12GenericUtility.getStackTrace(jmse1)+"]");                      
			}            
			JMSLogger.log("0", userInfo, null,"In JMSSender.send() Exception:[ "+ E12GenericUtility.getStackTrace(jmse)+"]");    
			try
			{
				// Close is retried here because the close in the try block may not have run.
				this.close();
			}
			catch(Exception jmse2)
			{
				JMSLogger.log("0", userInfo, null, "In JMSSender.send() => Exception in close :[ "+E12GenericUtility.getStackTrace(jmse2)+"]");
			}
		}
	}

	/**
	 * Resources are closed from senders to session to connection, and every field must have been
	 * set, so this works only after init completed.
	 */
	public void close() throws JMSException
	{
		JMSLogger.log("0", userInfo, null,"JMSSender.close()");               
		qsender.close();
		qsenderWrkflw.close();   
		qsession.close();
		qcon.close();
	}
	public TextMessage getMessage()
	{
		return message;
	}
	public void setMessage(TextMessage message)
	{
		this.message = message;
	}
	public QueueConnection getConnection()
	{
		return qcon;
	}

	/**
	 * Doubles single quotes so the value can sit inside a quoted SQL literal; null passes through
	 * unchanged.
	 */
	private static String escapeSqlLiteral(String value)
	{
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Browses both queues without consuming messages and returns a list of the workflow count
	 * (Integer) followed by a summary string. For 3 and 5 messages, the summary is "JMS
	 * Sender:[<workflow queue> : 3 ,<queue> : 5]". If browsing fails, the list is empty.
	 */
	private ArrayList countQueueMessages()
	{
		JMSLogger.log("0", userInfo, null, "countQueueMessages() at JMSSender...");   
		int wqMsgs = 0;
		int qMsgs = 0;
		String qMsgsStr = "";
		ArrayList qMsgList = new ArrayList();
		QueueBrowser queueBrowserW = null;
		QueueBrowser queueBrowser = null;
		try {
			queueBrowserW = qsession.createBrowser(queueWrkflw);
			Enumeration we = queueBrowserW.getEnumeration();
			Exception browseError = null;
			// only successfully browsed messages are counted; the last error is logged afterwards
			while (we.hasMoreElements()) {
			  try {
			    we.nextElement();
			    wqMsgs++;
			  } catch (Exception ex) {
			    browseError = ex;
			  }
			}
			// Only the last browse error is logged, and it is logged without user info.
			if (browseError != null) JMSLogger.log("0", null, null, "JMSSender >> queueBrowserW >> error::: " + browseError.getMessage());
			
			JMSLogger.log("0", userInfo, null, queueWrkflw + " has " + wqMsgs + " messages");   

			queueBrowser = qsession.createBrowser(queue);
			Enumeration e = queueBrowser.getEnumeration();
			while (e.hasMoreElements()) {
			  try {
			    e.nextElement();
			    qMsgs++;
			  } catch (Exception ex) {
			    // Unlike the workflow loop, each failing element here is logged as it occurs.
			    JMSLogger.log("0", userInfo, null, "JMSSender >> queueBrowser >> error::: " + ex.getMessage());
			  }
			}
			JMSLogger.log("0", userInfo, null, queue + " has " + qMsgs + " messages");   
			qMsgsStr = "JMS Sender:[" + queueWrkflw + " : " + wqMsgs + " ," + queue + " : " + qMsgs + "]";
			qMsgList.add(wqMsgs);
			qMsgList.add(qMsgsStr);
		} 
		catch (Exception e) {
			JMSLogger.log("0", userInfo, null, "countQueueMessages >> error::: " + e.getMessage());    
		  e.printStackTrace();
		} finally {
		  // The browsers are closed in finally, whether counting succeeded or not; a null browser
		  // means it was never created.
		  try {
			if (queueBrowserW != null) queueBrowserW.close();
			if (queueBrowser != null) queueBrowser.close();
		  } catch (JMSException e) {
			JMSLogger.log("0", userInfo, null, "Error closing QueueBrowser: " + e.getMessage());   
		    e.printStackTrace();
		  }
		}
		JMSLogger.log("0", null, null, "JMSSender >> qMsgList :: [" + qMsgList + "]");
		return qMsgList;
	}
}
