/*
 * Sends one text message to a JMS queue and records each attempt through E12GenericUtility.jmsLog.
 * The constructor runs init, which opens a connection, a non-transacted session with individual
 * acknowledgement and a sender for the default queue. If the enterprise row holds a
 * MESSAGE_SERVICE_NAME, that queue replaces the default; otherwise a second sender for the
 * workflow queue is built. send reads the JMS type already set on the shared message, picks a
 * sender, logs, sends and then closes everything. A private helper counts the messages on both
 * queues by browsing them.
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
	public static final String JMS_CONNECTION_FACTORY  = CommonConstants.JMS_CONNECTION_FACTORY;
	public static final String JMS_QUEUE = CommonConstants.JMS_QUEUE;
	public static final String JMS_QUEUE_WRKFLW = CommonConstants.JMS_QUEUE_WRKFLW;

	/**
	 * init may replace queue and qsender with the enterprise's own queue; queueWrkflw and
	 * qsenderWrkflw are set only when the enterprise has no MESSAGE_SERVICE_NAME.
	 */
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
	 * Starts empty and is filled by init from the ENTERPRISE table. send overwrites it with the
	 * workflow or default queue name while it is still empty, and because it is a field that value
	 * persists.
	 */
	private String msgServName = "";

	/**
	 * Exceptions from init are logged and not rethrown, so the caller gets an instance even when
	 * setup failed; any connection that was opened is closed.
	 */
	public JMSSender(UserInfoBean userInfo)
	{
		try 
		{
			this.userInfo = userInfo;
			init();
			
			JMSLogger.log("0", userInfo , null ,"JMS Ready To Send Messages");
		}
		catch (Exception e)
		{
			JMSLogger.log("0", userInfo , null ,"In JMSSender Exception:[ "+ E12GenericUtility.getStackTrace(e) +"]");
			try{
				if(qcon!=null)
					qcon.close();
			}
			catch(JMSException ex){
				JMSLogger.log("0", userInfo , null ,"In JMSSender close Exception:[ "+ E12GenericUtility.getStackTrace(ex) +"]");
			}
		}
	}
	
	/**
	 * The connection is started only after the senders and the message exist. The message comes
	 * from this session, so it belongs to this connection.
	 */
	public void init() throws NamingException,JMSException, ITMException
	{
		JMSLogger.log("0", userInfo , null ,"JMSSender.init()");
		InitialContext ctx = new InitialContext();
		
		qconFactory = (QueueConnectionFactory )ctx.lookup(JMS_CONNECTION_FACTORY);
	
		qcon = qconFactory.createQueueConnection(JMS_USERNAME,JMS_PASSWORD);
		
		qsession = qcon.createQueueSession(false, ActiveMQJMSConstants.INDIVIDUAL_ACKNOWLEDGE);

		queue = (Queue) ctx.lookup(JMS_QUEUE);
	
		qsender = qsession.createSender(queue);

		CommonDBAccessEJB commonDBAccessEJB = new CommonDBAccessEJB();
		msgServName = E12GenericUtility.checkNull(commonDBAccessEJB.getDBColumnValue("ENTERPRISE", "MESSAGE_SERVICE_NAME"," WHERE ENTERPRISE = ?" ,"Driver", userInfo.getEnterprise()));	
		JMSLogger.log("0", userInfo , null ,"JMSSender.init() enterprise  : ["+ userInfo.getEnterprise() +"]");
		JMSLogger.log("0", userInfo , null ,"JMSSender.init() msgServName : ["+ msgServName +"]");

		// For example, a MESSAGE_SERVICE_NAME of "X" makes the lookup of "X" replace the default
		// queue and sender, and no workflow sender is created; an empty value keeps the default
		// queue and adds the workflow sender.
		if(msgServName!=null && msgServName.length()>0){
			queue = (Queue) ctx.lookup(msgServName);
			qsender = qsession.createSender(queue);
		}
		if(msgServName.length()==0)
		{
			queueWrkflw = (Queue) ctx.lookup(JMS_QUEUE_WRKFLW);
			qsenderWrkflw = qsession.createSender(queueWrkflw);
		}
		
		message = qsession.createTextMessage();
		qcon.start();
	}
	
	/**
	 * Logging happens in two phases. A first jmsLog call with status "S" returns a log transaction
	 * id; a failure there is only logged, and the send goes ahead with an empty id.
	 */
	public void send(String jmsData) throws JMSException
	{
		String sendStatus = "S";
		String jmsTranId = "";
		int wqMsgCnt=0;
		String qMsgStr=" ";
		String jmsLogTranId = "";
		E12GenericUtility genericUtility = new E12GenericUtility();
		String msgType = message.getJMSType(); 
		JMSLogger.log("0", userInfo , null ,"In JMSSender.send() >>>> msgType : ["+ msgType +"] >>> calling jmsLog()..");
		
		try
		{
			// For example, with no enterprise name and a JMS type of "WORKFLOW" the name becomes
			// JMS_QUEUE_WRKFLW; with any other type it becomes JMS_QUEUE. This choice is made
			// before logging, so the log row names the target queue.
			if(msgServName.length()==0 && "WORKFLOW".equals(message.getJMSType()))
				msgServName = JMS_QUEUE_WRKFLW;
			else if(msgServName.length()==0)
				msgServName = JMS_QUEUE;
			
			jmsLogTranId = genericUtility.jmsLog(jmsData, sendStatus, jmsTranId, msgType,wqMsgCnt,qMsgStr,msgServName,"");
			JMSLogger.log("0", userInfo , null ,"JMSSender.send() jmsLogTranId : ["+ jmsLogTranId +"]");
			
		} catch(Exception e)
		{
			JMSLogger.log("0", userInfo , null ,"In JMSSender.send() => Exception in genericUtility.jmsLog :[ "+ E12GenericUtility.getStackTrace(e) +"]");
		}
		
		try
		{
 			JMSLogger.log("0", userInfo , null ,"JMSSender.send() jmsData:["+ jmsData+"]");
			message.setText(jmsData);
			// These properties carry the target queue name and the log transaction id, so a
			// receiver can match the message to its log row.
			message.setStringProperty("MESSAGE_SERVICE_NAME",msgServName);
			message.setStringProperty("JMS_LOG_TRANID",jmsLogTranId);
			JMSLogger.log("0", userInfo , null ,"JMSSender.send() msgServName : ["+ msgServName +"]");
 			// Only a WORKFLOW message routed to the workflow queue name uses qsenderWrkflw; that
 			// sender exists only when the enterprise has no MESSAGE_SERVICE_NAME, which is also
 			// the only case where the start of send assigns that name.
 			if(msgServName!=null && msgServName.equals(JMS_QUEUE_WRKFLW) && "WORKFLOW".equals(message.getJMSType())){
 				JMSLogger.log("0", userInfo , null ,"JMSSender.send() QUEUE >> qsenderWrkflw..");
				qsenderWrkflw.send(message);
			}else{
				JMSLogger.log("0", userInfo , null ,"JMSSender.send() QUEUE >> qsender..");
				qsender.send(message);
			}
			JMSLogger.log("0", userInfo , null ,"JMSSender.send() after send msgServName : ["+ msgServName +"]");
			// The send closes the session and connection, whether it succeeds or fails, so each
			// JMSSender sends one message.
			close();
		} catch(Exception e)
		{
			// On any failure, a second jmsLog call with status "E" passes the id from the first
			// call as its last argument, with a count of 0.
			sendStatus = "E";
			try{
				genericUtility.jmsLog(jmsData, sendStatus, jmsTranId, msgType,0," ",msgServName,jmsLogTranId);
			}
			catch(Exception ex){
				JMSLogger.log("0", userInfo , null ,"In JMSSender.send() => Exception in genericUtility.jmsLog :[ "+ E12GenericUtility.getStackTrace(ex) +"]");
			}
			JMSLogger.log("0", userInfo , null ,"In JMSSender.send() Exception:[ "+ E12GenericUtility.getStackTrace(e) +"]");
			// Closing is tried here as well, and its own failure is only logged, so send does not
			// rethrow anything that happens after the first logging call.
			try{
				close();
			}
			catch(Exception ex){
				JMSLogger.log("0", userInfo , null ,"In JMSSender.send() => Exception in close :[ "+ E12GenericUtility.getStackTrace(ex) +"]");
			}
		}
	}
	
	/**
	 * The default sender is closed in every case and the workflow sender only when init created
	 * it. Senders close first, then the session, then the connection.
	 */
	public void close() throws JMSException
	{
		JMSLogger.log("0", userInfo , null ,"JMSSender.close()");
		qsender.close();
		if(qsenderWrkflw!=null)
			qsenderWrkflw.close();
		qsession.close();
		qcon.close();
	}
	
	/**
	 * send reads its JMS type from this message and fills its text; setMessage replaces the
	 * instance that send will use.
	 */
	public TextMessage getMessage() {
		return message;
	}

	public void setMessage(TextMessage message) {
		this.message = message;
	}
	public QueueConnection getConnection() {
		return qcon;
	}
	
	/**
	 * Browsing reads the queues without consuming them. The result holds the workflow count
	 * followed by a summary string, or it stays empty if an error occurs before they are added.
	 */
	private ArrayList countQueueMessages(){
		JMSLogger.log("0", userInfo , null ,"countQueueMessages() at JMSSender...");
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
			// A failing element still ends its iteration; only the last error is kept and logged
			// once. The default-queue loop below logs each error instead.
			while (we.hasMoreElements()) {
				try {
					we.nextElement();
					wqMsgs++;
				} catch (Exception e) { browseError = e;	}
			}
			if(browseError != null){
				JMSLogger.log("0", null , null ,"JMSSender >> queueBrowserW >> error::: "+browseError.getMessage());
			}
			JMSLogger.log("0", userInfo , null ,queueWrkflw + " has " + wqMsgs + " messages");
			
			queueBrowser = qsession.createBrowser(queue);
			Enumeration e = queueBrowser.getEnumeration();
			while (e.hasMoreElements()) {
				try {
					e.nextElement();
					qMsgs++;
				} catch (Exception ex) {
					JMSLogger.log("0", userInfo , null ,"JMSSender >> queueBrowser >> error::: "+ex.getMessage());
				}
			}
			JMSLogger.log("0", userInfo , null ,queue + " has " + qMsgs + " messages");
			// For example, 3 workflow and 5 default messages give index 0 = 3 and a summary ending
			// in ": 3 ," then ": 5]".
			qMsgsStr = "JMS Sender:["+queueWrkflw+" : "+wqMsgs+" ,"+queue+" : "+qMsgs+"]";
				qMsgList.add(wqMsgs);
				qMsgList.add(qMsgsStr);			
		} catch (Exception e) {
			JMSLogger.log("0", userInfo , null ,"countQueueMessages >> error::: "+e.getMessage());
			e.printStackTrace();
		} finally {
		// Only browsers that were actually created are closed; an error while closing is logged,
		// and the list is returned anyway.
		try {
			if (queueBrowserW != null) {
				queueBrowserW.close();
			}
			if (queueBrowser != null) {
				queueBrowser.close();
			}
		} catch (JMSException ex) {
			JMSLogger.log("0", userInfo , null ,"Error closing QueueBrowser: " + ex.getMessage());
			ex.printStackTrace();
			}
		}
		JMSLogger.log("0", null , null ,"JMSSender >> qMsgList :: ["+qMsgList+"]");
		return qMsgList;
	}
}
