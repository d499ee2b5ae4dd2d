/*
 * Builds and sends e-mail through JavaMail from an XML description parsed by MailInfo, or by
 * ITMMailInfo when the info type is "ITM". It also reads unread POP3S messages and saves their
 * attachments into one folder per sender domain. The overloads without a UserInfoBean always send
 * through the server set in CommonConstants. The UserInfoBean overload first picks a channel from
 * MAIL_FORMAT.MSG_TYPE and, for e-mail, chooses between the enterprise's own SMTP server and the
 * CommonConstants server. Sessions are cached in the static CommonConstants.smtpSessions map
 * across calls and instances, while each send overwrites this instance's address, subject and body
 * fields.
 */
package ibase.utility;

import ibase.communication.WhatsAppComm;
import ibase.ejb.E12SMSComp;
import ibase.system.config.AppConnectParm;
import ibase.system.config.ConnDriver;
import ibase.webitm.ejb.DBAccessEJB;
import ibase.webitm.notification.ejb.PublishPushNotificationEJB;
import ibase.webitm.utility.ITMException;
import ibase.webitm.utility.ITMMailInfo;
import ibase.wrkflw.WorkflowProcessInstanceMonitorEJB;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Part;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.search.FlagTerm;
import javax.mail.util.ByteArrayDataSource;
import javax.naming.InitialContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Per-send values live in instance fields that every send method reassigns at its start, and the
 * logging, notification and failover steps that run later read those same fields.
 * readEmailcontents and the two base64 helpers are static and use none of them.
 */
public class EMail {

	/**
	 * Each send method reassigns these fields from the parsed MailInfo before it reads them. A
	 * value set through a setter beforehand is therefore replaced by whatever the XML supplies,
	 * null included.
	 */
	String emailType = null;
	String xmlDataFilePath = null;
	String toAddr = null;
	String ccAddr = null;
	String bccAddr = null;
	String subject = null;
	/**
	 * Starts as an empty string rather than null, so the catch blocks of sendMailUsingIBASE and
	 * sendMailUsingSMTP can take its length and truncate it even when a failure comes before the
	 * send reassigns it.
	 */
	String message = "";
	String messageType = null;
	/**
	 * Maps a Content-ID key to a file path. Each entry becomes a body part with header "<key>", so
	 * HTML in the body can point at it as "cid:key". For example, the key "logo" is referenced as
	 * src="cid:logo".
	 */
	HashMap<String,String> inlineImages = null;
	/**
	 * Comma-separated list that only the Connection overload of sendMail fills, and only when the
	 * MailInfo is an ITMMailInfo. The six-argument sendMail reads it right after that overload
	 * returns, to decide whether to publish a push notification.
	 */
	private String entityCodes;
	/**
	 * Created on first use by getDBAccess and then reused for every later lookup on this instance.
	 */
	private DBAccessEJB dbAccess =  null;
	
	/**
	 * Sender override. When it is null or blank, the send methods fall back to
	 * CommonConstants.MAILFROM, and sendMailUsingSMTP gives userInfo.getSmtpMailFrom() precedence
	 * over both.
	 */
	String mailFrom=null;

	public String getMailFrom() {
		return mailFrom;
	}

	public void setMailFrom(String mailFrom) {
		this.mailFrom = mailFrom;
	}

	/**
	 * The send methods overwrite emailType and xmlDataFilePath from the parsed XML before use, so
	 * these setters only matter to code that reads the fields without sending.
	 */
	public void setEmailType(String emailType) {
		this.emailType = emailType;
	}

	public void setXMLDataFilePath(String xmlDataFilePath) {
		this.xmlDataFilePath = xmlDataFilePath;
	}

	/**
	 * Records which credentials the most recent session lookup used. The Authenticator attached to
	 * a cached session keeps its own copy, so changing these fields does not change what a cached
	 * session sends.
	 */
	private String username = "";
	private String password = "";

	/**
	 * Entry point with no database connection. It passes a null connection down the chain, so the
	 * final workflow update takes the updateActivityStatus overload that has no connection
	 * argument.
	 */
	public String sendMail(String mailXMLStr, String infoType, String processInstanceId) throws Exception {
		String returnVal = "";
		Connection conn = null;
		try {
			returnVal = sendMail(mailXMLStr, infoType, processInstanceId, conn);
		}catch(Exception e) {
			throw e;
		}
		return returnVal;
	}
	/**
	 * Defaults sendNotification to "false" and userInfo to null, so this path marks the workflow
	 * activity but never publishes a push notification.
	 */
	public String sendMail(String mailXMLStr, String infoType, String processInstanceId, Connection conn) throws Exception {
		return sendMail(mailXMLStr, infoType, processInstanceId, "false", null, conn);
	}
	/**
	 * Sends through the Connection overload, then, only on "S" with a non-null processInstanceId,
	 * may publish a push notification and marks the workflow activity with status "2". A send
	 * exception propagates before the activity is marked. A notification failure is logged and
	 * swallowed so that the activity is still marked.
	 */
	public String sendMail(String mailXMLStr, String infoType, String processInstanceId, String sendNotification, String userInfo, Connection conn) throws Exception {
		String returnVal = "";
		
		try {
			// Besides sending, this call sets entityCodes when the info type is "ITM". That is why
			// the entityCodes check below must run after it.
			returnVal = sendMail(mailXMLStr, infoType, conn);
			BaseLogger.log("3",null,null, "returnVal [sendMail] =[" + returnVal + "]");
			if ("S".equals(returnVal) && processInstanceId != null) {
				BaseLogger.log("3",null,null, "EMail :: sendMail() : Sending Notification : Send Notification [" + sendNotification + "]");
				// Needs "true" in any case and at least one non-blank character in entityCodes.
				// The string "false", null, or an empty code list all skip the notification.
				if ("true".equalsIgnoreCase(sendNotification) && entityCodes != null && !"".equals(entityCodes.trim())) {
					BaseLogger.log("3",null,null, "EMail :: sendMail() : Sending Notification : Entity Codes [" + entityCodes + "]");
					try {
						UserInfoBean userInfoBean = new UserInfoBean(userInfo);
						// The codes are split on commas without trimming, so "E01, E02" yields
						// "E01" and " E02", with the leading space kept.
						String[] entityCodeArray = entityCodes.split(",");
						List list = Arrays.asList(entityCodeArray);
						// Copied into a new ArrayList because sendNotification takes an ArrayList,
						// while Arrays.asList returns a fixed-size List view of the array.
						ArrayList<String> entityCodesList = new ArrayList(list);
						sendNotification(mailXMLStr, entityCodesList,userInfoBean);
						
					} catch (Exception ex) {
						BaseLogger.log("0",null,null, "Exception in EMail :: sendMail() : Sending Notification " + ex);
					}
				}
				BaseLogger.log("3",null,null,"Marking Activity Done.");
		        AppConnectParm appConnect = new AppConnectParm();
		        Properties p = appConnect.getProperty();
		        new InitialContext(p);
				WorkflowProcessInstanceMonitorEJB workflowProcessInstanceMonitor = new WorkflowProcessInstanceMonitorEJB();
				BaseLogger.log("3",null,null,"Calling workflowProcessInstanceMonitor.updateActivityStatus with '2' from sendMail" );   
				// Fixed result document passed to the workflow monitor, carrying STATUS 1 and
				// RESULT S in CDATA, whatever the mail content was.
				String resultXmlStr = "<ROOT><STATUS><![CDATA[1]]></STATUS><RESULT><![CDATA[S]]></RESULT></ROOT>";
				// With a caller-supplied connection the status update uses it, leaving commit and
				// close to the caller. Without one, the monitor's other overload is used.
				if (conn != null) {
					workflowProcessInstanceMonitor.updateActivityStatus(processInstanceId, "2", "", "", "", "", "", resultXmlStr, conn);
				} else {
					workflowProcessInstanceMonitor.updateActivityStatus(processInstanceId, "2", "", "", "", "", "", resultXmlStr);
				}
				workflowProcessInstanceMonitor = null;
			}
			
		} catch (Exception e) {
			throw e;
		}
		return returnVal;
	}
	
	/**
	 * Parses the mail XML again to pull OBJ_NAME, REF_SER, REF_ID and LINE_NO plus an optional
	 * NOTIFICATION_LABEL. It wraps them with the login code, TOMCAT_HOME and site code into a ROOT
	 * payload, then hands that to PublishPushNotificationEJB for the given entity codes. Every
	 * exception is logged here and never reaches the caller.
	 */
	private void sendNotification(String mailXMLString, ArrayList<String> userIdList, UserInfoBean userInfoBean) {
		
		try {
			E12GenericUtility e12GenericUtility = new E12GenericUtility();
			Document mailXMLDocument = e12GenericUtility.parseString(mailXMLString);
			Map<String, String> infoMap = createMap(mailXMLDocument);
			String notificationLabel = "Notification";
			// item(0) is null when the tag is absent, which leaves the default label
			// "Notification". A present but whitespace-only tag yields an empty label after
			// trimming.
			Node notificationLabelNode = mailXMLDocument.getElementsByTagName("NOTIFICATION_LABEL").item(0);
			if (notificationLabelNode != null) {
				notificationLabel = notificationLabelNode.getTextContent();
				if (notificationLabel != null)
					notificationLabel = notificationLabel.trim();
			}
			
			String objName = infoMap.get("OBJ_NAME");
			String refSer = infoMap.get("REF_SER");
			String refId = infoMap.get("REF_ID");
			String lineNo = infoMap.get("LINE_NO");
			String userCode = userInfoBean.getLoginCode();
			
			StringBuilder xmlDataBuilder = new StringBuilder();
			// createXMLTag appends values with StringBuilder.append, so a missing key becomes the
			// text "null" inside its CDATA. For example, with no REF_SER the payload carries
			// <REF_SER><![CDATA[null]]></REF_SER>.
			xmlDataBuilder.append("<ROOT>").
			append(createXMLTag("OBJ_NAME", objName)).
			append(createXMLTag("REF_SER", refSer)).
			append(createXMLTag("REF_ID", refId)).
			append(createXMLTag("LINE_NO", lineNo)).
			append(createXMLTag("USER_ID", userCode)).
			append(createXMLTag("SERVER_URL", CommonConstants.TOMCAT_HOME)).
			append(createXMLTag("SITE_CODE", userInfoBean.getSiteCode())).
			append("</ROOT>");
			
			// The line number falls back to 1 whenever LINE_NO is missing or not an integer. For
			// example, "3" gives 3, while null or "3a" throws NumberFormatException and gives 1,
			// so the initial 0 is never passed on.
			int lineNumber = 0;
			try {
				lineNumber = Integer.parseInt(lineNo);
			} catch (Exception ex) {
				lineNumber = 1;
			}
			
			publishPushNotificationEJB().invockPushNotification(notificationLabel, userCode, "S", refId, userIdList, xmlDataBuilder.toString(), refId, refSer, userCode, lineNumber, "S", userInfoBean);
		} catch (Exception ex) {
			BaseLogger.log("0",null,null, "Exception in EMail :: sendNotification() : " + ex);
		}
	}
	
	
	/**
	 * Reads the four values from the first element named exactly "Root". DOM tag matching is
	 * case-sensitive, so a document whose top element is "ROOT" yields an empty map. The map is
	 * also empty when the document is null, and callers then get null from every key.
	 */
	private Map<String, String> createMap(Document mailXMLDocument) throws ITMException {
		Map<String, String> resultMap = new HashMap<String, String>();
		E12GenericUtility genericUtility  = new E12GenericUtility();
		if (mailXMLDocument != null) {
			NodeList detail1List = mailXMLDocument.getElementsByTagName("Root");
			if (detail1List != null && detail1List.getLength() > 0) {
				Node detail1Node = detail1List.item(0);
				String objName = genericUtility.getColumnValueFromNode("OBJ_NAME", detail1Node);
				String refSer = genericUtility.getColumnValueFromNode("REF_SER", detail1Node);
				String refId = genericUtility.getColumnValueFromNode("REF_ID", detail1Node);
				String lineNo = genericUtility.getColumnValueFromNode("LINE_NO", detail1Node);
				
				resultMap.put("OBJ_NAME", objName);
				resultMap.put("REF_SER", refSer);
				resultMap.put("REF_ID", refId);
				resultMap.put("LINE_NO", lineNo);
			}
		}	 
		return resultMap;
	}
	
	/**
	 * Wraps a value in CDATA so that characters such as "&" and "<" need no escaping. For example,
	 * ("SUBJECT", "A & B") gives <SUBJECT><![CDATA[A & B]]></SUBJECT>. It is also used to build
	 * the mail XML in sendEmailAndSms and sendEmailAndSmsNdWhtsApp.
	 */
	String createXMLTag(String tagName, String value) {
		StringBuilder xmlTagBuilder = new StringBuilder();
		xmlTagBuilder.append("<").append(tagName).append("><![CDATA[").append(value).append("]]></").append(tagName).append(">");
		return xmlTagBuilder.toString();
	}
	
	/**
	 * Builds a new PublishPushNotificationEJB on every call. A BaseException is rethrown
	 * unchanged, and any other exception is logged and wrapped in a new BaseException.
	 */
	private PublishPushNotificationEJB publishPushNotificationEJB() throws BaseException {
		PublishPushNotificationEJB publishPushNotificationEJB = null;
		
		try {
			AppConnectParm appConnect = new AppConnectParm();
			Properties p = appConnect.getProperty();
			new InitialContext(p);
			publishPushNotificationEJB = new PublishPushNotificationEJB();
			return publishPushNotificationEJB;
		} catch (BaseException be) {
			BaseLogger.log("0",null,null,"Exception: publishPushNotificationEJB:==>\n"+be); 
			throw be;
		} catch (Exception e) {
			BaseLogger.log("0",null,null,"Exception: publishPushNotificationEJB:==>\n"+e); 
			throw new BaseException(e) ;
		}
	}
	
	/**
	 * Sends through the CommonConstants server with no UserInfoBean and no connection. Unlike
	 * sendMailUsingIBASE, it writes no communication log, does not rewrite base64 images and does
	 * not update the transaction's mail status. It returns "S" or throws.
	 */
	public String sendMail(String mailXMLStr, String infoType) throws Exception {

		boolean debug = false;
		File createdFileObj = null;
		BodyPart msgBodyForPage = null;
		BodyPart msgBodyForLink = null;
		ArrayList<File> attachmentList = new ArrayList();

		BaseLogger.log("3",null,null, "mailXMLStr : [" + mailXMLStr + "]");

		try {

			MailInfo mailInfo = null;

			// For "ITM" the ITMMailInfo class is loaded reflectively and cast to MailInfo, which
			// requires it to extend MailInfo and have a public no-argument constructor. Any other
			// value, including null, uses a plain MailInfo.
			if ("ITM".equalsIgnoreCase(infoType)) {
				Class mailInfoClass = Class.forName("ibase.webitm.utility.ITMMailInfo");
				mailInfo = (MailInfo) mailInfoClass.newInstance();
			} else {
				mailInfo = new MailInfo();
			}
			// Parsing must come before the getter calls below, which read only what this call
			// stored.
			mailInfo.setMailProp(mailXMLStr);

			StringTokenizer st_to = null;
			StringTokenizer st_cc = null;
			StringTokenizer st_bcc = null;

			// Overwrites the instance fields, including any value set earlier through setMailFrom,
			// setEmailType or setXMLDataFilePath.
			toAddr = mailInfo.getToAddr();
			ccAddr = mailInfo.getCcAddr();
			bccAddr = mailInfo.getBccAddr();
			subject = mailInfo.getSubject();
			message = mailInfo.getMessage();
			emailType = mailInfo.getEmailType();
			messageType=mailInfo.getMessageType();
			inlineImages=mailInfo.getInlineImages();
			mailFrom = mailInfo.getMailFrom();
			xmlDataFilePath = mailInfo.getXmlDataFilePath();
			
			InternetAddress[] toaddress = null;
			InternetAddress[] ccaddress = null;
			InternetAddress[] bccaddress = null;
			InternetAddress from = null;

			// Lets CommonConstants load its settings when they have not been loaded yet, detected
			// by a blank TOMCAT_HOME. This must happen before the SMTP host, credentials and
			// MAILFROM are read below.
			if (CommonConstants.TOMCAT_HOME == null || CommonConstants.TOMCAT_HOME.trim().length() == 0) {
				CommonConstants.setIBASEHOME();
			}

			Session session = null;
			// Sessions for the CommonConstants server are cached under CommonConstants.USERNAME.
			// The first session built for a username is reused by every later send, in this and
			// every other instance, so properties changed afterwards are not picked up. A null
			// USERNAME is a valid HashMap key and is cached the same way.
			if (CommonConstants.smtpSessions != null && CommonConstants.smtpSessions.get(CommonConstants.USERNAME) != null) {
				BaseLogger.log("3",null,null, "set session from existing smtpSessions");
				username = CommonConstants.USERNAME;
				password = CommonConstants.PASSWORD;
				session = (Session) CommonConstants.smtpSessions.get(CommonConstants.USERNAME);
				BaseLogger.log("3",null,null, "username : [" + username + "], password : [******]");

			} else {
				Properties props = createIbaseMailServerProperties();

				Authenticator auth = null;
				// SMTP authentication is switched on only when both USERNAME and PASSWORD are
				// non-null. Otherwise the session gets no Authenticator, and mail.smtp.auth stays
				// unset.
				if (CommonConstants.USERNAME != null && CommonConstants.PASSWORD != null) {
					props.put("mail.smtp.auth", "true");
					auth = new SMTPAuthenticator(CommonConstants.USERNAME, CommonConstants.PASSWORD);
					username = CommonConstants.USERNAME;
					password = CommonConstants.PASSWORD;
					BaseLogger.log("3",null,null, "username : [" + username + "], password : [******]");
				}
				BaseLogger.log("3",null,null, "props : [" + props + "]");
				// Session.getInstance builds a new, unshared session. Sharing comes only from the
				// smtpSessions map below.
				session = Session.getInstance(props, auth);

				// The map is created on first use and stays in CommonConstants, so later calls
				// find the session through the check above.
				if (CommonConstants.smtpSessions == null) {
					CommonConstants.smtpSessions = new HashMap();
				}
				CommonConstants.smtpSessions.put(CommonConstants.USERNAME, session);
			}

			session.setDebug(debug);
			MimeMessage msg = new MimeMessage(session);

			// A blank or whitespace-only mailFrom counts as absent. A malformed address throws
			// AddressException and aborts the whole send.
			if(this.mailFrom!=null && this.mailFrom.trim().length() >0)
			{
				 from = new InternetAddress(this.mailFrom);
			}
			else
			{
				from = new InternetAddress(CommonConstants.MAILFROM);
			}
			
			msg.setFrom(from);

			if (toAddr != null && !toAddr.trim().equals("") && !toAddr.equalsIgnoreCase("null")) {
				st_to = new StringTokenizer(toAddr, ",");
				toaddress = new InternetAddress[st_to.countTokens()];
				int ctr = 0;
				while (st_to.hasMoreTokens()) {
					InternetAddress address = new InternetAddress(st_to.nextToken());
					toaddress[ctr] = address;
					ctr++;
				}
				BaseLogger.log("0",null,null, "[EMail]Setting to Recipients .........");
				msg.setRecipients(Message.RecipientType.TO, toaddress);
			}

			// One counter serves the CC and BCC loops and is reset before each, so each array is
			// filled from index 0.
			int ctr = 0;
			if (ccAddr != null && !ccAddr.trim().equals("") && !ccAddr.equalsIgnoreCase("null")) {
				st_cc = new StringTokenizer(ccAddr, ",");
				ctr = 0;
				ccaddress = new InternetAddress[st_cc.countTokens()];
				while (st_cc.hasMoreTokens()) {
					InternetAddress address = new InternetAddress(st_cc.nextToken());
					ccaddress[ctr] = address;
					ctr++;
				}
				BaseLogger.log("3",null,null, "[EMail]Setting cc Recipients .........");
				msg.setRecipients(Message.RecipientType.CC, ccaddress);
			}

			if (bccAddr != null && !bccAddr.trim().equals("") && !bccAddr.equalsIgnoreCase("null")) {
				st_bcc = new StringTokenizer(bccAddr, ",");
				ctr = 0;
				bccaddress = new InternetAddress[st_bcc.countTokens()];
				while (st_bcc.hasMoreTokens()) {
					InternetAddress address = new InternetAddress(st_bcc.nextToken());
					bccaddress[ctr] = address;
					ctr++;
				}
				BaseLogger.log("3",null,null, "[EMail]Setting bcc Recipients .........");
				msg.setRecipients(Message.RecipientType.BCC, bccaddress);
			} else {
				BaseLogger.log("3",null,null, "Warning: bccAddress :" + bccAddr);
			}


			// Only null or the word "null" skips the subject. A blank subject is still set as an
			// empty header.
			if (subject != null && !subject.trim().equalsIgnoreCase("null")) {
				msg.setSubject(subject);
			} else {
				BaseLogger.log("3",null,null, "Warning: Subject Not Defined !!!");

			}
			msg.setSentDate(new Date());

			MimeBodyPart messageBody = new MimeBodyPart();


			// Parts are added in a fixed order: inline images first, then "page" attachments or
			// the "link" file, then the text body. A MimeMultipart built this way has the default
			// "mixed" subtype.
			Multipart multipart = new MimeMultipart();
			// Every inline image is added whatever emailType is, before the type-specific parts.
			if(inlineImages!=null) {
			for(String key: inlineImages.keySet()){
				MimeBodyPart messageBodyPart1 = new MimeBodyPart();
				DataSource fds = new FileDataSource(inlineImages.get(key));
				messageBodyPart1.setDataHandler(new DataHandler(fds));
				messageBodyPart1.setHeader("Content-ID","<" +key+">");
				multipart.addBodyPart(messageBodyPart1);
				BaseLogger.log("3",null,null,"inline path:"+inlineImages.get(key));
			     }
			}
			
			// A null, blank or "null" emailType leads to the else branch, which guesses HTML from
			// the text. The "page" and "link" checks below compare case-sensitively and without
			// trimming. Any other value, such as "Page", adds neither attachments nor the text
			// body.
			if (emailType != null && emailType.trim().length() > 0 && !emailType.trim().equalsIgnoreCase("null")) {
				if (emailType.equals("page")) {
					if (xmlDataFilePath != null) {
						// Several paths are separated by ";". For example, "/tmp/a.pdf;/tmp/b.pdf"
						// attaches two files, and a path without ";" attaches one.
						if(xmlDataFilePath.indexOf(";")!=-1)
						{
							BaseLogger.log("3",null,null,"xmlDataFilePath"+xmlDataFilePath);
							String[] dataFilePathArry = xmlDataFilePath.split(";");
					    	BaseLogger.log("3",null,null,"dataFilePathArry length [ "+dataFilePathArry.length+ " ]");
					    	for(int i = 0;i<dataFilePathArry.length;i++)
					    	{
								createdFileObj = new File(dataFilePathArry[i]);
								msgBodyForPage = new MimeBodyPart();
								DataSource source = new FileDataSource(createdFileObj);
								msgBodyForPage.setDataHandler(new DataHandler(source));
								BaseLogger.log("3",null,null,createdFileObj);
								// The file name shown to recipients is the text after the last
								// platform separator, or else after the last backslash. With "/"
								// as separator, "/tmp/r.pdf" and "C:\tmp\r.pdf" both give "r.pdf".
								// A name with neither gives lastIndexOf -1 plus 1 = 0, so the
								// whole string is used.
								if(createdFileObj.toString().lastIndexOf(File.separator)!=-1)
									msgBodyForPage.setFileName(createdFileObj.toString().substring(createdFileObj.toString().lastIndexOf(File.separator) +1, createdFileObj.toString().length()));
								else
									msgBodyForPage.setFileName(createdFileObj.toString().substring(createdFileObj.toString().lastIndexOf("\\") +1, createdFileObj.toString().length()));
								BaseLogger.log("3",null,null, "File name :"+msgBodyForPage.getFileName()+ ":");
								multipart.addBodyPart(msgBodyForPage);
								// Every attached file is recorded so it can be deleted after
								// sending. The deletion happens only on the success path, so files
								// stay on disk when an exception is thrown.
								attachmentList.add(createdFileObj);
					    	}
						}
						else {
							createdFileObj = new File(xmlDataFilePath);
							msgBodyForPage = new MimeBodyPart();
							DataSource source = new FileDataSource(createdFileObj);
							msgBodyForPage.setDataHandler(new DataHandler(source));
							BaseLogger.log("3",null,null,createdFileObj);
							if(createdFileObj.toString().lastIndexOf(File.separator)!=-1)
								msgBodyForPage.setFileName(createdFileObj.toString().substring(createdFileObj.toString().lastIndexOf(File.separator) +1, createdFileObj.toString().length()));
							else
								msgBodyForPage.setFileName(createdFileObj.toString().substring(createdFileObj.toString().lastIndexOf("\\") +1, createdFileObj.toString().length()));
							BaseLogger.log("3",null,null, "File name :"+msgBodyForPage.getFileName()+ ":");
							multipart.addBodyPart(msgBodyForPage);
							attachmentList.add(createdFileObj);
						}
							

					} else {
						BaseLogger.log("3",null,null, "Warning: xmlDataFilePath :" + xmlDataFilePath);
					}
					// In the "page" branch an explicit messageType, for example "text/html;
					// charset=utf-8", sets the content type. Without one the body is sent as plain
					// text, with no HTML detection. A null or "null" message becomes an empty text
					// part.
					if (message != null && !message.trim().equalsIgnoreCase("null")) {
						BaseLogger.log("3",null,null,"line no:441...this.messageType:"+messageType);
						if(messageType!=null && messageType.trim().length() >0 && !messageType.trim().equalsIgnoreCase("null"))
						messageBody.setContent(message,messageType);
						else
						messageBody.setText(message);
					} else {
						BaseLogger.log("3",null,null, "Warning: Message Not Defined !!!");
						messageBody.setText("");
					}
					multipart.addBodyPart(messageBody);
				}

				// For "link" the file made by getLinkFileObj from the message text is the only
				// part added after the inline images. The message text itself is not added as a
				// separate body part in this branch.
				if (emailType.equals("link")) {
					createdFileObj = mailInfo.getLinkFileObj(message);
					msgBodyForLink = new MimeBodyPart();
					DataSource source = new FileDataSource(createdFileObj);
					msgBodyForLink.setDataHandler(new DataHandler(source));
					BaseLogger.log("3",null,null,"FileObjCreated ..." + createdFileObj);
					multipart.addBodyPart(msgBodyForLink);
					attachmentList.add(createdFileObj);
				}
			} else {
				BaseLogger.log("3",null,null,"Warning: emailType not found !!!");
				
					// Without an explicit messageType, HTML is recognised only by the exact
					// lower-cased substring "<html>". "<HTML><body>" becomes text/html;
					// charset=utf-8, while "<html lang='en'>" does not match and goes out as plain
					// text.
					if (message != null && !message.trim().equalsIgnoreCase("null")) {
						BaseLogger.log("3",null,null,"this.messageType:"+this.messageType);
						if(messageType!=null && messageType.trim().length() >0 && !messageType.trim().equalsIgnoreCase("null"))
						messageBody.setContent(message,messageType);
						else if ((message.toLowerCase()).indexOf("<html>") != -1)
						messageBody.setContent(message,"text/html; charset=utf-8");
						else
						messageBody.setText(message);
					} else {
						BaseLogger.log("3",null,null, "Warning: Message Not Defined !!!");
						messageBody.setText("");
					}
				
				
				multipart.addBodyPart(messageBody);
			}

			msg.setContent(multipart);

			BaseLogger.log("3",null,null,"[EMail]Sending Mail..............................");
			// Transport.send runs only when at least one of TO, CC or BCC was set. With no
			// recipients nothing goes out, yet the attachments are still deleted and "S" is still
			// returned.
			if (msg.getRecipients(Message.RecipientType.TO) != null || msg.getRecipients(Message.RecipientType.CC) != null || msg.getRecipients(Message.RecipientType.BCC) != null) {
				Transport.send(msg);
			}
			BaseLogger.log("3",null,null,"[EMail]Message Sent ...");
			
			if(attachmentList.size()>0)
			{
			
				for(int i =0; i<attachmentList.size(); i++)
				{
					File attachmentFileObj = attachmentList.get(i);
					attachmentFileObj.delete();
				}
				return "S";
			}
			return "S";

		} catch (Exception e) {
			// Only the message is logged before rethrowing, and this overload writes no
			// communication log for the failure.
			BaseLogger.log("0",null,null, "Exception :EMail :sendMail :==>\n" + e.getMessage());
			e.printStackTrace();
			throw e;
		}
		
	}
	
	/**
	 * Inner class attached to a Session. JavaMail calls getPasswordAuthentication when the server
	 * asks for credentials, and the returned pair comes from this object, not from the EMail
	 * fields.
	 */
	private class SMTPAuthenticator extends javax.mail.Authenticator 
	{	
		// the credentials of the session it was made for, whatever this EMail sends later
		private final String username, password;

		SMTPAuthenticator(String username, String password)
		{
			this.username = username;
			this.password = password;
		}

		/**
		 * Logs the username only. A null return, as from the catch block, means no credentials are
		 * offered and server authentication fails.
		 */
		public PasswordAuthentication getPasswordAuthentication() 
		{
			try
			{
				BaseLogger.log("2",null,null,"In SMTPAuthenticator getPasswordAuthentication :: username : [" + username + "], password : [******]");
				return new PasswordAuthentication(username, password);
			}	
			catch (Exception e) 
			{
				BaseLogger.log("0",null,null, "Exception :EMail :SMTPAuthenticator :==>\n" + e.getMessage());
				return null;
			}
		}
		
	}
	
	/**
	 * Routes one request by MAIL_FORMAT.MSG_TYPE, looked up with the TEMPLATE_CODE element: "W"
	 * sends a WhatsApp message only, "B" goes to sendEmailAndSms, and "A" goes to
	 * sendEmailAndSmsNdWhtsApp. Any other value, null included, sends e-mail. userInfo must not be
	 * null, because getTransDB() is called for that lookup before the later null checks.
	 */
	public String sendMail(String mailXMLStr, String infoType, UserInfoBean userInfo) throws Exception {
		BaseLogger.log("3",userInfo,null,"Method  Called sendMail 16-May ===>");
		E12GenericUtility e12GenericUtility = new E12GenericUtility();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		// Parsed with a plain DocumentBuilder. Malformed XML throws a parser exception to the
		// caller before any lookup.
		Document doc = builder.parse(new InputSource(new StringReader(mailXMLStr)));
		String templateCode=null,toAddress=null;
		// Only the first TEMPLATE_CODE element is used, trimmed. When it is absent, templateCode
		// stays null and null becomes the FORMAT_CODE bind value.
		NodeList templateNodes=doc.getElementsByTagName("TEMPLATE_CODE");
		if(templateNodes != null && templateNodes.getLength() > 0)
		{
			templateCode=templateNodes.item(0).getTextContent().trim();
			
		}
		BaseLogger.log("3",userInfo,null," TEMPLATE_CODE: ===>"+templateCode);
		
		 // TO_ADD is read here only for the WhatsApp branch's communication log. The e-mail paths
		 // parse recipients again through MailInfo.
		 NodeList toNodes = doc.getElementsByTagName("TO_ADD");
	        if (toNodes != null && toNodes.getLength() > 0) {
	            toAddress = toNodes.item(0).getTextContent().trim();

	        }
        
	     BaseLogger.log("3",userInfo,null," toAddress : ===>"+toAddress);

		String msgType = getDBAccess()
				.getDBColumnValue("MAIL_FORMAT", "MSG_TYPE", " FORMAT_CODE = ? ",
						userInfo.getTransDB(), templateCode);
		BaseLogger.log("3",null,null, "MsgType::: [" + msgType + "]");

		// "W" is compared without regard to case, as are "B" and "A". The WhatsApp call receives
		// the template code and the enterprise's WHATSAPP_SETTING.
		if("W".equalsIgnoreCase(msgType)) {
		
		String whatsappConfig = getDBAccess().getDBColumnValue("ENTERPRISE", " WHATSAPP_SETTING",
				"ENTERPRISE  = ?", userInfo.getTransDB(), userInfo.getEnterprise());

		BaseLogger.log("3",null,null, "WhatsApp Config::: [" + whatsappConfig + "]");
		
		WhatsAppComm whatsAppComm = new WhatsAppComm();
		whatsAppComm.sendWhatsApp(templateCode, whatsappConfig, userInfo);
		// The log takes ccAddr, bccAddr and subject from the instance fields, which hold whatever
		// an earlier send on this instance left, or null on a fresh instance. The template code
		// goes in the message position.
		e12GenericUtility.writeCommunicationLog(userInfo, false, "W", "S", "WhatsApp sent successfully", toAddress, ccAddr, bccAddr, subject, templateCode, 0, null);
		return "S";
	}else if("B".equalsIgnoreCase(msgType)) {
		BaseLogger.log("3",null,null, "Inside the B block ");
		sendEmailAndSms(templateCode,mailXMLStr,userInfo);
		return "S";
	}else if("A".equalsIgnoreCase(msgType)) {
		BaseLogger.log("3",null,null, "Inside the A block - sending Email, SMS, and WhatsApp");
		
		sendEmailAndSmsNdWhtsApp(templateCode,mailXMLStr,userInfo);
		
		BaseLogger.log("3",null,null, "Method called============>>");
		return "S";
	}
				
		// Both ENTERPRISE settings stay empty strings when userInfo is null, although userInfo has
		// already been dereferenced above.
		try {
			String smtpServerStatus ="";
			String smtpFallback ="";
			if(userInfo!=null ){
				DBAccessEJB dbAccessEJB = new DBAccessEJB();
				smtpServerStatus = dbAccessEJB.getDBColumnValue("ENTERPRISE", " SMTP_SERVER_STATUS", "ENTERPRISE  = ?", userInfo.getTransDB(), userInfo.getEnterprise());
				smtpFallback = dbAccessEJB.getDBColumnValue("ENTERPRISE", " SMTP_FALLBACK", "ENTERPRISE  = ?", userInfo.getTransDB(), userInfo.getEnterprise());
			}
			BaseLogger.log("3",userInfo,null,"EMail.sendMail() smtpServerStatus:[" + smtpServerStatus + "]");
			// The enterprise SMTP server is used when a host is configured and SMTP_SERVER_STATUS
			// is not INVALID_STATE. For example, host set with status INVALID_STATE and
			// SMTP_FALLBACK "Y" goes to sendMailUsingIBASE. The same host and status with fallback
			// "N" logs a failure and returns the text below.
			if (userInfo != null && E12GenericUtility.checkNull(userInfo.getSmtpHost()).length() > 0 && !"INVALID_STATE".equalsIgnoreCase(E12GenericUtility.checkNull(smtpServerStatus))) {
				return sendMailUsingSMTP(mailXMLStr, infoType, userInfo);
			} else {
				if (smtpFallback.equalsIgnoreCase("Y")) {
					return sendMailUsingIBASE(mailXMLStr, infoType, userInfo);
				} else {
					// A fresh MailInfo parses the XML only to fill the failure log with the
					// intended recipients, subject and body.
					MailInfo mailInfo = new MailInfo();
					mailInfo.setMailProp(mailXMLStr, userInfo);
					e12GenericUtility.writeCommunicationLog(userInfo, false, "E", "F", "Your SMTP configuration seems to be in invalid state and you have not configured SMTP Fallback with us!", mailInfo.getToAddr(), mailInfo.getCcAddr(), mailInfo.getBccAddr(), mailInfo.getSubject(), mailInfo.getMessage(), 0, null);
					// This path reports failure through its return value, not an exception, so
					// callers must compare the result with "S".
					return "Value of SMTP_FALLBACK is not Y.";
				}
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Lazy, per-instance creation. If the constructor throws, the stack trace is printed and null
	 * is returned, which makes the caller's next call fail.
	 */
	private DBAccessEJB getDBAccess() {
		try {
			if (dbAccess == null) {
				dbAccess = new DBAccessEJB();
			}
		} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return dbAccess;
    }
	
	/**
	 * Sends through the CommonConstants server for a known user. Compared with the two-argument
	 * sendMail, it parses with the user context, turns data-URI images into cid parts, writes a
	 * communication log on success and on failure, and marks the source transaction's
	 * EMAIL_SENT_STAT. It is the router's fallback and sendMailUsingSMTP's failover target.
	 */
	public String sendMailUsingIBASE(String mailXMLStr, String infoType, UserInfoBean userInfo) throws Exception {
		BaseLogger.log("3",userInfo,null,"UserInfo in Email sendMail sendMailUsingIBASE :[" + userInfo + "]");
		BaseLogger.log("3",userInfo,null,"mailXMLStr in Email sendMail sendMailUsingIBASE :[" + mailXMLStr + "]");
		BaseLogger.log("3",userInfo,null,"infoType in Email sendMail sendMailUsingIBASE :[" + infoType + "]");
		E12GenericUtility e12GenericUtility = new E12GenericUtility();
		boolean debug = false;
		File createdFileObj = null;
		BodyPart msgBodyForPage = null;
		BodyPart msgBodyForLink = null;
		ArrayList<File> attachmentList = new ArrayList();

		try {
			MailInfo mailInfo = null;
			if ("ITM".equalsIgnoreCase(infoType)) {
				Class mailInfoClass = Class.forName("ibase.webitm.utility.ITMMailInfo");
				mailInfo = (MailInfo) mailInfoClass.newInstance();
			} else {
				mailInfo = new MailInfo();
			}
			// The two-argument setMailProp lets MailInfo use the user's context while parsing,
			// unlike the one-argument form used by sendMail.
			mailInfo.setMailProp(mailXMLStr, userInfo);
			StringTokenizer st_to = null;
			StringTokenizer st_cc = null;
			StringTokenizer st_bcc = null;

			toAddr = mailInfo.getToAddr();
			ccAddr = mailInfo.getCcAddr();
			bccAddr = mailInfo.getBccAddr();
			subject = mailInfo.getSubject();
			message = mailInfo.getMessage();
			emailType = mailInfo.getEmailType();
			messageType = mailInfo.getMessageType();
			inlineImages = mailInfo.getInlineImages();
			mailFrom = mailInfo.getMailFrom();
			xmlDataFilePath = mailInfo.getXmlDataFilePath();

			InternetAddress[] toaddress = null;
			InternetAddress[] ccaddress = null;
			InternetAddress[] bccaddress = null;
			InternetAddress from = null;
			if (CommonConstants.TOMCAT_HOME == null || CommonConstants.TOMCAT_HOME.trim().length() == 0) {
				CommonConstants.setIBASEHOME();
			}
			Session session = null;
			// Uses the same USERNAME-keyed cache entry as the other CommonConstants paths, so a
			// session built here is reused by them and the reverse.
			if (CommonConstants.smtpSessions != null && CommonConstants.smtpSessions.get(CommonConstants.USERNAME) != null) {
				BaseLogger.log("3",null,null,"set session from existing smtpSessions");
				username = CommonConstants.USERNAME;
				password = CommonConstants.PASSWORD;
				session = (Session) CommonConstants.smtpSessions.get(CommonConstants.USERNAME);
				BaseLogger.log("3",null,null,"username : [" + username + "], password : [******]");

			} else {
				Properties props = createIbaseMailServerProperties();
				Authenticator auth = null;
				if (CommonConstants.USERNAME != null && CommonConstants.PASSWORD != null) {
					props.put("mail.smtp.auth", "true");
					auth = new SMTPAuthenticator(CommonConstants.USERNAME, CommonConstants.PASSWORD);
					username = CommonConstants.USERNAME;
					password = CommonConstants.PASSWORD;
					BaseLogger.log("3",null,null,"username : [" + username + "], password : [******]");
				}
				BaseLogger.log("3",null,null,"props : [" + props + "]");
				session = Session.getInstance(props, auth);

				if (CommonConstants.smtpSessions == null) {
					CommonConstants.smtpSessions = new HashMap();
				}
				CommonConstants.smtpSessions.put(CommonConstants.USERNAME, session);
			}

			session.setDebug(debug);
			MimeMessage msg = new MimeMessage(session);

			BaseLogger.log("3",null,null,"this.mailFrom sendMailUsingIBASE : [" + mailFrom + "]");
			if (mailFrom != null && mailFrom.trim().length() > 0) {
				BaseLogger.log("3",null,null,"this.mailFrom sendMailUsingIBASE : [" + mailFrom + "]");
				from = new InternetAddress(mailFrom);
			} else {
				from = new InternetAddress(CommonConstants.MAILFROM);
			}

			msg.setFrom(from);

			if (toAddr != null && !toAddr.trim().equals("") && !toAddr.equalsIgnoreCase("null")) {
				st_to = new StringTokenizer(toAddr, ",");
				toaddress = new InternetAddress[st_to.countTokens()];
				int ctr = 0;
				while (st_to.hasMoreTokens()) {
					InternetAddress address = new InternetAddress(st_to.nextToken());
					toaddress[ctr] = address;
					ctr++;
				}
				BaseLogger.log("3",null,null,"[EMail]Setting to Recipients .........");
				msg.setRecipients(Message.RecipientType.TO, toaddress);
			}

			int ctr = 0;
			if (ccAddr != null && !ccAddr.trim().equals("") && !ccAddr.equalsIgnoreCase("null")) {
				st_cc = new StringTokenizer(ccAddr, ",");
				ctr = 0;
				ccaddress = new InternetAddress[st_cc.countTokens()];
				while (st_cc.hasMoreTokens()) {
					InternetAddress address = new InternetAddress(st_cc.nextToken());
					ccaddress[ctr] = address;
					ctr++;
				}
				BaseLogger.log("3",null,null,"[EMail]Setting cc Recipients .........");
				msg.setRecipients(Message.RecipientType.CC, ccaddress);
			}

			if (bccAddr != null && !bccAddr.trim().equals("") && !bccAddr.equalsIgnoreCase("null")) {
				st_bcc = new StringTokenizer(bccAddr, ",");
				ctr = 0;
				bccaddress = new InternetAddress[st_bcc.countTokens()];
				while (st_bcc.hasMoreTokens()) {
					InternetAddress address = new InternetAddress(st_bcc.nextToken());
					bccaddress[ctr] = address;
					ctr++;
				}
				BaseLogger.log("3",null,null,"[EMail]Setting bcc Recipients .........");
				msg.setRecipients(Message.RecipientType.BCC, bccaddress);
			} else {
				BaseLogger.log("3",null,null,"Warning: bccAddress :" + bccAddr);
			}

			if (subject != null && !subject.trim().equalsIgnoreCase("null")) {
				msg.setSubject(subject);
			} else {
				BaseLogger.log("3",null,null,"Warning: Subject Not Defined !!!");

			}

			msg.setSentDate(new Date());

			MimeBodyPart messageBody = new MimeBodyPart();

			Multipart multipart = new MimeMultipart();
			// embedded base64 images become inline parts referenced by cid
			List<String> base64ImageDataList = extractBase64ImageDataList(message);
			BaseLogger.log("3",null,null,"base64ImageDataList ["+base64ImageDataList+"]");
			// Content IDs are numbered from 1 in the order the images appear, for example
			// base64Image1 and base64Image2 for two images. Their list order must match the
			// matching order in replaceBase64WithCid.
			List<String> cids = new ArrayList<>();
	        int imageCounter = 1;

	        if (base64ImageDataList != null || !base64ImageDataList.isEmpty()) {
	            for (String base64ImageData : base64ImageDataList) {
	            	BaseLogger.log("3",null,null,"Inisde base64ImageData ["+base64ImageData+"]");
	                String cid = "base64Image" + imageCounter++;
	                cids.add(cid);

	                // Decoded with the basic Base64 decoder, which throws IllegalArgumentException
	                // on characters outside its alphabet, such as line breaks. That failure ends
	                // in this method's catch block.
	                byte[] imageBytes = Base64.getDecoder().decode(base64ImageData);
	                
	                MimeBodyPart base64ImagePart = new MimeBodyPart();
	                // Every embedded image is labelled image/png, whatever subtype the data URI
	                // named.
	                DataSource imageDataSource = new ByteArrayDataSource(new ByteArrayInputStream(imageBytes), "image/png");
	                base64ImagePart.setDataHandler(new DataHandler(imageDataSource));
	                base64ImagePart.setHeader("Content-ID", "<" + cid + ">");
	                base64ImagePart.setDisposition("inline");
	                multipart.addBodyPart(base64ImagePart);
	            }
	        }
	        
	        // The rewrite must happen before the body text is set below, so the sent HTML refers
	        // to the cid parts instead of carrying the base64 data a second time.
	        if (cids != null || !cids.isEmpty()) {
	            message = replaceBase64WithCid(message, cids);
	        }
			
			if (inlineImages != null) {
				for (String key : inlineImages.keySet()) {
					MimeBodyPart messageBodyPart1 = new MimeBodyPart();
					DataSource fds = new FileDataSource(inlineImages.get(key));
					messageBodyPart1.setDataHandler(new DataHandler(fds));
					messageBodyPart1.setHeader("Content-ID", "<" + key + ">");
					multipart.addBodyPart(messageBodyPart1);
					BaseLogger.log("3",null,null,"inline path:" + inlineImages.get(key));
				}
			}
			

			if (emailType != null && emailType.trim().length() > 0 && !emailType.trim().equalsIgnoreCase("null")) {
				if (emailType.equals("page")) {
					if (xmlDataFilePath != null) {
						if (xmlDataFilePath.indexOf(";") != -1) {
							BaseLogger.log("3",null,null,"xmlDataFilePath" + xmlDataFilePath);
							String[] dataFilePathArry = xmlDataFilePath.split(";");
							BaseLogger.log("3",null,null,"dataFilePathArry length [ " + dataFilePathArry.length + " ]");
							for (int i = 0; i < dataFilePathArry.length; i++) {
								createdFileObj = new File(dataFilePathArry[i]);
								msgBodyForPage = new MimeBodyPart();
								DataSource source = new FileDataSource(createdFileObj);
								msgBodyForPage.setDataHandler(new DataHandler(source));
								BaseLogger.log("3",null,null,createdFileObj);
								if (createdFileObj.toString().lastIndexOf(File.separator) != -1)
									msgBodyForPage.setFileName(createdFileObj.toString().substring(createdFileObj.toString().lastIndexOf(File.separator) + 1, createdFileObj.toString().length()));
								else
									msgBodyForPage.setFileName(createdFileObj.toString().substring(createdFileObj.toString().lastIndexOf("\\") + 1, createdFileObj.toString().length()));
								BaseLogger.log("3",null,null,"File name :" + msgBodyForPage.getFileName() + ":");
								multipart.addBodyPart(msgBodyForPage);
								attachmentList.add(createdFileObj);
							}
						} else {
							createdFileObj = new File(xmlDataFilePath);
							msgBodyForPage = new MimeBodyPart();
							DataSource source = new FileDataSource(createdFileObj);
							msgBodyForPage.setDataHandler(new DataHandler(source));
							BaseLogger.log("3",null,null,createdFileObj);
							if (createdFileObj.toString().lastIndexOf(File.separator) != -1)
								msgBodyForPage.setFileName(createdFileObj.toString().substring(createdFileObj.toString().lastIndexOf(File.separator) + 1, createdFileObj.toString().length()));
							else
								msgBodyForPage.setFileName(createdFileObj.toString().substring(createdFileObj.toString().lastIndexOf("\\") + 1, createdFileObj.toString().length()));
							BaseLogger.log("3",null,null,"File name :" + msgBodyForPage.getFileName() + ":");
							multipart.addBodyPart(msgBodyForPage);
							attachmentList.add(createdFileObj);
						}

					} else {
						BaseLogger.log("3",null,null,"Warning: xmlDataFilePath :" + xmlDataFilePath);
					}
					if (message != null && !message.trim().equalsIgnoreCase("null")) {
						BaseLogger.log("3",null,null,"line no:441...this.messageType:" + messageType);
						if (messageType != null && messageType.trim().length() > 0 && !messageType.trim().equalsIgnoreCase("null"))
							messageBody.setContent(message, messageType);
						else
							messageBody.setText(message);
					} else {
						BaseLogger.log("3",null,null,"Warning: Message Not Defined !!!");
						messageBody.setText("");
					}
					multipart.addBodyPart(messageBody);
				}

				if (emailType.equals("link")) {
					createdFileObj = mailInfo.getLinkFileObj(message);
					msgBodyForLink = new MimeBodyPart();
					DataSource source = new FileDataSource(createdFileObj);
					msgBodyForLink.setDataHandler(new DataHandler(source));
					BaseLogger.log("3",null,null,"FileObjCreated ..." + createdFileObj);
					multipart.addBodyPart(msgBodyForLink);
					attachmentList.add(createdFileObj);
				}
			} else {
				BaseLogger.log("3",null,null,"Warning: emailType not found !!!");

				if (message != null && !message.trim().equalsIgnoreCase("null")) {
					BaseLogger.log("3",null,null,"this.messageType:" + messageType);
					if (messageType != null && messageType.trim().length() > 0 && !messageType.trim().equalsIgnoreCase("null"))
						messageBody.setContent(message, messageType);
					else if ((message.toLowerCase()).indexOf("<html>") != -1)
						messageBody.setContent(message, "text/html; charset=utf-8");
					else
						messageBody.setText(message);
				} else {
					BaseLogger.log("3",null,null,"Warning: Message Not Defined !!!");
					messageBody.setText("");
				}

				multipart.addBodyPart(messageBody);
			}

			msg.setContent(multipart);

			BaseLogger.log("3",null,null,"[EMail]Sending Mail..............................");
			if (msg.getRecipients(Message.RecipientType.TO) != null || msg.getRecipients(Message.RecipientType.CC) != null || msg.getRecipients(Message.RecipientType.BCC) != null) {
				Transport.send(msg);
				// Only the logged copy is shortened, after sending. For example, a 2,000-character
				// body is logged as its first 1,500 characters.
				if (message.length() > 1500)
					message = message.substring(0, 1500);
				// The log receives the attachment list while the files still exist, because they
				// are deleted only further down.
				e12GenericUtility.writeCommunicationLog(userInfo, false, "E", "S", "Mail send successfully", toAddr, ccAddr, bccAddr, subject, message, attachmentList.size(), attachmentList);
				
				BaseLogger.log("3",null,null,"EMail.sendMailUsingIBASE() objName : [" + mailInfo.getObjName() + "]");
				BaseLogger.log("3",null,null,"EMail.sendMailUsingIBASE() refId   : [" + mailInfo.getRefID() + "]");
				// The mail-status update runs only when the XML supplied both an object name and a
				// reference ID. Its own failures are logged inside updateTransactionMailStatus and
				// do not affect the "S" result.
				if (userInfo != null && mailInfo.getObjName() != null && mailInfo.getRefID() != null){
					updateTransactionMailStatus(mailInfo.getObjName(), mailInfo.getRefID(), userInfo);
				}
			}
			BaseLogger.log("3",null,null,"[EMail]Message Sent ...");

			if (attachmentList.size() > 0) {

				for (int i = 0; i < attachmentList.size(); i++) {
					File attachmentFileObj = attachmentList.get(i);
					attachmentFileObj.delete();
				}
				return "S";
			}
			return "S";

		} catch (Exception e) {
			BaseLogger.log("0",null,null,"Exception :EMail :sendMail :==>\n["+E12GenericUtility.getStackTrace(e)+"]");
			e.printStackTrace();
			// The full stack trace is the log text. A trace containing "In Mail sending TO_ADD is
			// null" is replaced by a short message, and any other trace longer than 4,000
			// characters is cut to its first 4,000.
			String errStr = E12GenericUtility.getStackTrace(e);
			int errStrLen = errStr.length();
			if(errStr.contains("In Mail sending TO_ADD is null")){
				errStr= "To Address is not specified";
			}else if(errStrLen > 4000)
				errStr = errStr.substring(0,4000);
			
			if (message.length() > 1500)
				message = message.substring(0, 1500);
			// The failure is logged with the error flag set, then the original exception is
			// rethrown. Attachment files are not deleted on this path.
			e12GenericUtility.writeCommunicationLog(userInfo, true, "E", "F", errStr, toAddr, ccAddr, bccAddr, subject, message, attachmentList.size(), attachmentList);
			throw e;
		}
	}

	
	
	/**
	 * Sends through the enterprise SMTP settings carried in userInfo, which must not be null. On
	 * any failure it logs the error, sets the enterprise's SMTP_SERVER_STATUS to INVALID_STATE,
	 * e-mails the admin addresses through the CommonConstants server, and then either resends
	 * through sendMailUsingIBASE when SMTP_FAILOVER is "Y" or rethrows. It returns "S" after a
	 * successful send or a successful failover.
	 */
	public String sendMailUsingSMTP(String mailXMLStr, String infoType, UserInfoBean userInfo) throws Exception {

		BaseLogger.log("3",userInfo,null,"UserInfo in sendMailUsingSMTP :: Email sendMail : [" + userInfo + "]");
		E12GenericUtility e12GenericUtility = new E12GenericUtility();
		boolean debug = false;
		File createdFileObj = null;
		BodyPart msgBodyForPage = null;
		BodyPart msgBodyForLink = null;
		ArrayList<File> attachmentList = new ArrayList();

		try {

			MailInfo mailInfo = null;

			if ("ITM".equalsIgnoreCase(infoType)) {
				Class mailInfoClass = Class.forName("ibase.webitm.utility.ITMMailInfo");
				mailInfo = (MailInfo) mailInfoClass.newInstance();
			} else {
				mailInfo = new MailInfo();
			}
			mailInfo.setMailProp(mailXMLStr,userInfo);

			StringTokenizer st_to = null;
			StringTokenizer st_cc = null;
			StringTokenizer st_bcc = null;

			toAddr = mailInfo.getToAddr();
			ccAddr = mailInfo.getCcAddr();
			bccAddr = mailInfo.getBccAddr();
			subject = mailInfo.getSubject();
			message = mailInfo.getMessage();
			emailType = mailInfo.getEmailType();
			messageType=mailInfo.getMessageType();
			inlineImages=mailInfo.getInlineImages();
			mailFrom = mailInfo.getMailFrom();
			xmlDataFilePath = mailInfo.getXmlDataFilePath();
			
			InternetAddress[] toaddress = null;
			InternetAddress[] ccaddress = null;
			InternetAddress[] bccaddress = null;
			InternetAddress from = null;

			if (CommonConstants.TOMCAT_HOME == null || CommonConstants.TOMCAT_HOME.trim().length() == 0) {
				CommonConstants.setIBASEHOME();
			}

			Session session = null;
			// The cache key is host, port and user joined by colons, for example
			// "mail.local:587:ops". The password is not part of it, so after a password change the
			// cached session keeps authenticating with the old one until the map entry is
			// replaced.
			String sessionKey = userInfo.getSmtpHost() + ":" + userInfo.getSmtpPort() + ":" + userInfo.getSmtpUser();
			if (CommonConstants.smtpSessions != null && CommonConstants.smtpSessions.get(sessionKey) != null) {
				BaseLogger.log("3",null,null, "set session from existing smtpSessions");
				username = userInfo.getSmtpUser();
				password = userInfo.getSmtpPassWD();
				session = (Session) CommonConstants.smtpSessions.get(sessionKey);
				BaseLogger.log("3",null,null, "username : [" + username + "], password : [******]");

			} else {
				// Built by createSMTPServerProperties, so port, SSL and STARTTLS follow the user's
				// enterprise settings instead of CommonConstants.
				Properties props = createSMTPServerProperties(userInfo);

				Authenticator auth = null;
				if (userInfo.getSmtpUser() != null && userInfo.getSmtpPassWD() != null) {
					props.put("mail.smtp.auth", "true");
					auth = new SMTPAuthenticator(userInfo.getSmtpUser(), userInfo.getSmtpPassWD());
					username = userInfo.getSmtpUser();
					password = userInfo.getSmtpPassWD();
					BaseLogger.log("3",null,null, "username : [" + username + "], password : [******]");
				}
				BaseLogger.log("3",null,null, "props : [" + props + "]");
				session = Session.getInstance(props, auth);

				if (CommonConstants.smtpSessions == null) {
					CommonConstants.smtpSessions = new HashMap();
				}
				CommonConstants.smtpSessions.put(sessionKey, session);
			}

			session.setDebug(debug);
			MimeMessage msg = new MimeMessage(session);

			// The sender comes from the enterprise's SMTP mail-from when both host and mail-from
			// are set. Otherwise the XML's mailFrom is used, and then CommonConstants.MAILFROM.
			if(userInfo!=null && E12GenericUtility.checkNull(userInfo.getSmtpHost()).length() > 0 && E12GenericUtility.checkNull(userInfo.getSmtpMailFrom()).length() > 0){
				from = new InternetAddress(userInfo.getSmtpMailFrom());	
			} else if(mailFrom!=null && mailFrom.trim().length() >0)
			{
				 from = new InternetAddress(mailFrom);
			}
			else
			{
				from = new InternetAddress(CommonConstants.MAILFROM);
			}
			msg.setFrom(from);

			if (toAddr != null && !toAddr.trim().equals("") && !toAddr.equalsIgnoreCase("null")) {
				st_to = new StringTokenizer(toAddr, ",");
				toaddress = new InternetAddress[st_to.countTokens()];
				int ctr = 0;
				while (st_to.hasMoreTokens()) {
					InternetAddress address = new InternetAddress(st_to.nextToken());
					toaddress[ctr] = address;
					ctr++;
				}
				BaseLogger.log("3",null,null, "[EMail]Setting to Recipients .........");
				msg.setRecipients(Message.RecipientType.TO, toaddress);
			}

			int ctr = 0;
			if (ccAddr != null && !ccAddr.trim().equals("") && !ccAddr.equalsIgnoreCase("null")) {
				st_cc = new StringTokenizer(ccAddr, ",");
				ctr = 0;
				ccaddress = new InternetAddress[st_cc.countTokens()];
				while (st_cc.hasMoreTokens()) {
					InternetAddress address = new InternetAddress(st_cc.nextToken());
					ccaddress[ctr] = address;
					ctr++;
				}
				BaseLogger.log("3",null,null, "[EMail]Setting cc Recipients .........");
				msg.setRecipients(Message.RecipientType.CC, ccaddress);
			}

			if (bccAddr != null && !bccAddr.trim().equals("") && !bccAddr.equalsIgnoreCase("null")) {
				st_bcc = new StringTokenizer(bccAddr, ",");
				ctr = 0;
				bccaddress = new InternetAddress[st_bcc.countTokens()];
				while (st_bcc.hasMoreTokens()) {
					InternetAddress address = new InternetAddress(st_bcc.nextToken());
					bccaddress[ctr] = address;
					ctr++;
				}
				BaseLogger.log("3",null,null, "[EMail]Setting bcc Recipients .........");
				msg.setRecipients(Message.RecipientType.BCC, bccaddress);
			} else {
				BaseLogger.log("3",null,null, "Warning: bccAddress :" + bccAddr);
			}


			if (subject != null && !subject.trim().equalsIgnoreCase("null")) {
				msg.setSubject(subject);
			} else {
				BaseLogger.log("3",null,null, "Warning: Subject Not Defined !!!");

			}
			msg.setSentDate(new Date());

			MimeBodyPart messageBody = new MimeBodyPart();

			Multipart multipart = new MimeMultipart();
			
			// embedded base64 images become inline parts referenced by cid
			List<String> base64ImageDataList = extractBase64ImageDataList(message);
			BaseLogger.log("3",null,null,"base64ImageDataList ["+base64ImageDataList+"]");
			List<String> cids = new ArrayList<>();
	        int imageCounter = 1;

	        if (base64ImageDataList != null || !base64ImageDataList.isEmpty()) {
	            for (String base64ImageData : base64ImageDataList) {
	            	BaseLogger.log("3",null,null,"Inisde base64ImageData ["+base64ImageData+"]");
	                String cid = "base64Image" + imageCounter++;
	                cids.add(cid);

	                byte[] imageBytes = Base64.getDecoder().decode(base64ImageData);
	                
	                MimeBodyPart base64ImagePart = new MimeBodyPart();
	                DataSource imageDataSource = new ByteArrayDataSource(new ByteArrayInputStream(imageBytes), "image/png");
	                base64ImagePart.setDataHandler(new DataHandler(imageDataSource));
	                base64ImagePart.setHeader("Content-ID", "<" + cid + ">");
	                base64ImagePart.setDisposition("inline");
	                multipart.addBodyPart(base64ImagePart);
	            }
	        }
	        
	        if (cids != null || !cids.isEmpty()) {
	            message = replaceBase64WithCid(message, cids);
	        }
			if(inlineImages!=null) {
				for(String key: inlineImages.keySet()){
					MimeBodyPart messageBodyPart1 = new MimeBodyPart();
					DataSource fds = new FileDataSource(inlineImages.get(key));
					messageBodyPart1.setDataHandler(new DataHandler(fds));
					messageBodyPart1.setHeader("Content-ID","<" +key+">");
					multipart.addBodyPart(messageBodyPart1);
					BaseLogger.log("3",null,null,"inline path:"+inlineImages.get(key));
				     }
			}
			
			
			if (emailType != null && emailType.trim().length() > 0 && !emailType.trim().equalsIgnoreCase("null")) {
				if (emailType.equals("page")) {
					if (xmlDataFilePath != null) {
						if(xmlDataFilePath.indexOf(";")!=-1)
						{
							BaseLogger.log("3",null,null,"xmlDataFilePath"+xmlDataFilePath);
							String[] dataFilePathArry = xmlDataFilePath.split(";");
					    	BaseLogger.log("3",null,null,"dataFilePathArry length [ "+dataFilePathArry.length+ " ]");
					    	for(int i = 0;i<dataFilePathArry.length;i++)
					    	{
								createdFileObj = new File(dataFilePathArry[i]);
								msgBodyForPage = new MimeBodyPart();
								DataSource source = new FileDataSource(createdFileObj);
								msgBodyForPage.setDataHandler(new DataHandler(source));
								BaseLogger.log("3",null,null,createdFileObj);
								if(createdFileObj.toString().lastIndexOf(File.separator)!=-1)
									msgBodyForPage.setFileName(createdFileObj.toString().substring(createdFileObj.toString().lastIndexOf(File.separator) +1, createdFileObj.toString().length()));
								else
									msgBodyForPage.setFileName(createdFileObj.toString().substring(createdFileObj.toString().lastIndexOf("\\") +1, createdFileObj.toString().length()));
								BaseLogger.log("3",null,null, "File name :"+msgBodyForPage.getFileName()+ ":");
								multipart.addBodyPart(msgBodyForPage);
								attachmentList.add(createdFileObj);
					    	}
						}
						else {
							createdFileObj = new File(xmlDataFilePath);
							msgBodyForPage = new MimeBodyPart();
							DataSource source = new FileDataSource(createdFileObj);
							msgBodyForPage.setDataHandler(new DataHandler(source));
							BaseLogger.log("3",null,null,createdFileObj);
							if(createdFileObj.toString().lastIndexOf(File.separator)!=-1)
								msgBodyForPage.setFileName(createdFileObj.toString().substring(createdFileObj.toString().lastIndexOf(File.separator) +1, createdFileObj.toString().length()));
							else
								msgBodyForPage.setFileName(createdFileObj.toString().substring(createdFileObj.toString().lastIndexOf("\\") +1, createdFileObj.toString().length()));
							BaseLogger.log("3",null,null, "File name :"+msgBodyForPage.getFileName()+ ":");
							multipart.addBodyPart(msgBodyForPage);
							attachmentList.add(createdFileObj);
						}
							

					} else {
						BaseLogger.log("3",null,null, "Warning: xmlDataFilePath :" + xmlDataFilePath);
					}
					
					if (message != null && !message.trim().equalsIgnoreCase("null")) {
						BaseLogger.log("3",null,null,"line no:441...this.messageType:"+messageType);
						if(messageType!=null && messageType.trim().length() >0 && !messageType.trim().equalsIgnoreCase("null"))
						messageBody.setContent(message,messageType);
						else
						messageBody.setText(message);
					} else {
						BaseLogger.log("3",null,null, "Warning: Message Not Defined !!!");
						messageBody.setText("");
					}
					multipart.addBodyPart(messageBody);
				}

				if (emailType.equals("link")) {
					createdFileObj = mailInfo.getLinkFileObj(message);
					msgBodyForLink = new MimeBodyPart();
					DataSource source = new FileDataSource(createdFileObj);
					msgBodyForLink.setDataHandler(new DataHandler(source));
					BaseLogger.log("3",null,null,"FileObjCreated ..." + createdFileObj);
					multipart.addBodyPart(msgBodyForLink);
					attachmentList.add(createdFileObj);
				}
			} else {
				BaseLogger.log("3",null,null,"Warning: emailType not found !!!");
				
				if (message != null && !message.trim().equalsIgnoreCase("null")) {
					BaseLogger.log("3",null,null,"this.messageType:"+messageType);
					if(messageType!=null && messageType.trim().length() >0 && !messageType.trim().equalsIgnoreCase("null"))
					messageBody.setContent(message,messageType);
					else if ((message.toLowerCase()).indexOf("<html>") != -1)
					messageBody.setContent(message,"text/html; charset=utf-8");
					else
					messageBody.setText(message);
				} else {
					BaseLogger.log("3",null,null, "Warning: Message Not Defined !!!");
					messageBody.setText("");
				}
				multipart.addBodyPart(messageBody);
			}

			msg.setContent(multipart);

			BaseLogger.log("3",null,null,"[EMail]Sending Mail..............................");
			if (msg.getRecipients(Message.RecipientType.TO) != null || msg.getRecipients(Message.RecipientType.CC) != null || msg.getRecipients(Message.RecipientType.BCC) != null) {
				Transport.send(msg);
				// As in sendMailUsingIBASE, the text is truncated after sending and only for the
				// log.
				if (message.length() > 1500)
					message = message.substring(0, 1500);
				e12GenericUtility.writeCommunicationLog(userInfo, false, "E", "S", "Mail send successfully", toAddr, ccAddr, bccAddr, subject, message, attachmentList.size(), attachmentList);
				
				BaseLogger.log("3",null,null,"EMail.sendMailUsingSMTP() objName : [" + mailInfo.getObjName() + "]");
				BaseLogger.log("3",null,null,"EMail.sendMailUsingSMTP() refId   : [" + mailInfo.getRefID() + "]");
				if (userInfo != null && mailInfo.getObjName() != null && mailInfo.getRefID() != null){
					updateTransactionMailStatus(mailInfo.getObjName(), mailInfo.getRefID(), userInfo);
				}
			}
			BaseLogger.log("3",null,null,"[EMail]Message Sent ...");
			
			// With no attachments this block is skipped and the method reaches the final return
			// "S" after the try statement.
			if(attachmentList.size()>0)
			{
			
				for(int i =0; i<attachmentList.size(); i++)
				{
					File attachmentFileObj = attachmentList.get(i);
					attachmentFileObj.delete();
				}
				return "S";
			}

		} catch (Exception e) {
			// mark the enterprise SMTP as invalid, notify the admin and optionally fail over to the iBASE mail server
			BaseLogger.log("0",userInfo,null,"Exception in EMail sendMail if block:[" + E12GenericUtility.getStackTrace(e) + "]");
			Connection conn = null;
			PreparedStatement psmt = null;
			try {
				// The log text is built the same way as in sendMailUsingIBASE: the TO_ADD message
				// is replaced, and other traces are capped at 4,000 characters.
				String errStr = E12GenericUtility.getStackTrace(e);
				int errStrLen = errStr.length();
				if(errStr.contains("In Mail sending TO_ADD is null")){
					errStr= "To Address is not specified";
				}else if(errStrLen > 4000)
					errStr = errStr.substring(0,4000);

				if (message.length() > 1500)
					message = message.substring(0, 1500);
				e12GenericUtility.writeCommunicationLog(userInfo, true, "E", "F", errStr, toAddr, ccAddr, bccAddr, subject, message, attachmentList.size(), attachmentList);

				// Setting INVALID_STATE makes the router skip this method on later calls until the
				// column is changed again. The commit happens in the finally block below.
				ConnDriver connDriver = new ConnDriver();
				conn = connDriver.getConnectDB(userInfo.getTransDB());
				String sql = "UPDATE ENTERPRISE SET SMTP_SERVER_STATUS = 'INVALID_STATE' WHERE ENTERPRISE = ?";
				psmt = conn.prepareStatement(sql);
				psmt.setString(1, userInfo.getEnterprise());
				int updateCount = psmt.executeUpdate();
				BaseLogger.log("2",userInfo,null,"Update Count :[" + updateCount + "]");
				psmt.close();
				psmt = null;
				
				// The admin notice always goes through the CommonConstants server and its
				// USERNAME-keyed session, never through the server that just failed.
				Session session = null;
				if (CommonConstants.smtpSessions != null && CommonConstants.smtpSessions.get(CommonConstants.USERNAME) != null) {
					BaseLogger.log("3",null,null,"set session from existing smtpSessions");
					username = CommonConstants.USERNAME;
					password = CommonConstants.PASSWORD;
					session = (Session) CommonConstants.smtpSessions.get(CommonConstants.USERNAME);
					BaseLogger.log("3",null,null,"username : [" + username + "], password : [******]");

				} else {
					Properties props = createIbaseMailServerProperties();

					Authenticator auth = null;
					if (CommonConstants.USERNAME != null && CommonConstants.PASSWORD != null) {
						props.put("mail.smtp.auth", "true");
						auth = new SMTPAuthenticator(CommonConstants.USERNAME, CommonConstants.PASSWORD);
						username = CommonConstants.USERNAME;
						password = CommonConstants.PASSWORD;
						BaseLogger.log("3",null,null,"username : [" + username + "], password : [******]");
					}
					BaseLogger.log("3",null,null,"props : [" + props + "]");
					session = Session.getInstance(props, auth);

					if (CommonConstants.smtpSessions == null) {
						CommonConstants.smtpSessions = new HashMap();
					}
					CommonConstants.smtpSessions.put(CommonConstants.USERNAME, session);
				}

				session.setDebug(debug);
				MimeMessage msg = new MimeMessage(session);

				InternetAddress from = new InternetAddress(CommonConstants.MAILFROM);
				
				msg.setFrom(from);
				
				InternetAddress[] adminAddress = null;
				// Admin addresses come from userInfo as a comma-separated list. When there are
				// none, no TO recipients are set and the recipient check below skips sending the
				// notice.
				if (userInfo != null && userInfo.getAdminEmailId() != null && !userInfo.getAdminEmailId().trim().equals("") && !userInfo.getAdminEmailId().equalsIgnoreCase("null")) {
					BaseLogger.log("3",userInfo,null,"EMail.sendMailUsingSMTP() admin emisl id:[" + userInfo.getAdminEmailId() + "]");
					StringTokenizer st_to = new StringTokenizer(userInfo.getAdminEmailId(), ",");
					adminAddress = new InternetAddress[st_to.countTokens()];
					int ctr = 0;
					while (st_to.hasMoreTokens()) {
						InternetAddress address = new InternetAddress(st_to.nextToken());
						adminAddress[ctr] = address;
						ctr++;
					}
					msg.setRecipients(Message.RecipientType.TO, adminAddress);
				}

				// The subject and body texts are fixed. Only the recipients vary.
				String mailSubject = "Failed to connect SMTP mail server configured against ENTERPRISE";
				String mailBody = "Dear Sir/Madam, \n\n\t Failed to connect SMTP mail server configured against ENTERPRISE. So please rectify your SMTP mail server issue and update the status in \"SMTP SERVER STATUS\" column against ENTERPRISE in ENTERPRISE table after SMTP mail server started properly. \n\n\n Regards \n\n Acme Support";
				String toADDR = InternetAddress.toString(adminAddress);
				
				msg.setSubject(mailSubject);
				msg.setSentDate(new Date());
				MimeBodyPart messageBody = new MimeBodyPart();
				Multipart multipart = new MimeMultipart();
				messageBody.setText(mailBody);
				multipart.addBodyPart(messageBody);
				msg.setContent(multipart);
				BaseLogger.log("3",null,null,"[EMail]Sending Mail To Admin..............................");

				if (msg.getRecipients(Message.RecipientType.TO) != null || msg.getRecipients(Message.RecipientType.CC) != null || msg.getRecipients(Message.RecipientType.BCC) != null) {
					Transport.send(msg);
					if (message.length() > 1500)
						message = message.substring(0, 1500);
					e12GenericUtility.writeCommunicationLog(userInfo, true, "E", "S", "Mail send successfully", toADDR, "", "", mailSubject, mailBody, 0, null);
				}
				BaseLogger.log("3",null,null,"[EMail]Message Sent To Admin..............................");

				// SMTP_FAILOVER, read here, is a different column from the SMTP_FALLBACK the
				// router reads. Only "Y", in any case, triggers the resend.
				String smtpFailover = "";
				if(userInfo !=null){
					DBAccessEJB dbAccessEJB = new DBAccessEJB();
					smtpFailover = dbAccessEJB.getDBColumnValue("ENTERPRISE", "SMTP_FAILOVER", "ENTERPRISE  = ?", userInfo.getTransDB(), userInfo.getEnterprise());
				}
				// A failover send writes its own success or failure log. An exception from it, or
				// the rethrown original, passes through the catch below, where it is logged and
				// rethrown.
				if(smtpFailover!=null && "Y".equalsIgnoreCase(smtpFailover)){
					sendMailUsingIBASE(mailXMLStr, infoType, userInfo);
					BaseLogger.log("3",null,null,"[EMail]Message Sent using IBASE.....................");
				} else {
					throw e;
				}

			} catch (Exception e2) {
				BaseLogger.log("0",userInfo,null,"Exception in catch block of sending admin mail:[" + E12GenericUtility.getStackTrace(e2) + "]");
				throw e2;
			} finally {
				// The commit makes the INVALID_STATE update permanent even when the method ends by
				// rethrowing. Errors while committing or closing are only logged.
				try {
					conn.commit();
					if (psmt != null) {
						psmt.close();
						psmt = null;
					}
					if (conn != null) {
						conn.close();
						conn = null;
					}
				} catch (Exception e3) {
					BaseLogger.log("3",userInfo,null,"EMail.sendMailUsingSMTP() Exception in finally :[" + E12GenericUtility.getStackTrace(e3) + "]");
				}
			}
		}
		// Reached after a successful send without attachments, and after a successful failover.
		return "S";
		
	}
	
	/**
	 * Like the two-argument sendMail, but it passes the caller's connection to setMailProp and
	 * captures entity codes for the workflow notification step. It writes no communication log,
	 * does not rewrite base64 images and does not update the mail status.
	 */
	public String sendMail(String mailXMLStr, String infoType, Connection connection) throws Exception {

		boolean debug = false;
		File createdFileObj = null;
		BodyPart msgBodyForPage = null;
		BodyPart msgBodyForLink = null;
		ArrayList<File> attachmentList = new ArrayList();

		try {

			MailInfo mailInfo = null;

			if ("ITM".equalsIgnoreCase(infoType)) {
				Class mailInfoClass = Class.forName("ibase.webitm.utility.ITMMailInfo");
				mailInfo = (MailInfo) mailInfoClass.newInstance();
			} else {
				mailInfo = new MailInfo();
			}
			mailInfo.setMailProp(mailXMLStr, connection);
			// This holds only when infoType was "ITM". In any other case entityCodes keeps
			// whatever an earlier call on this instance stored.
			if (mailInfo instanceof ITMMailInfo) {
				entityCodes = ((ITMMailInfo) mailInfo).getEntityCode();
			}
			StringTokenizer st_to = null;
			StringTokenizer st_cc = null;
			StringTokenizer st_bcc = null;

			toAddr = mailInfo.getToAddr();
			ccAddr = mailInfo.getCcAddr();
			bccAddr = mailInfo.getBccAddr();
			subject = mailInfo.getSubject();
			message = mailInfo.getMessage();
			emailType = mailInfo.getEmailType();
			messageType=mailInfo.getMessageType();
			inlineImages=mailInfo.getInlineImages();
			mailFrom = mailInfo.getMailFrom();
			xmlDataFilePath = mailInfo.getXmlDataFilePath();
			
			InternetAddress[] toaddress = null;
			InternetAddress[] ccaddress = null;
			InternetAddress[] bccaddress = null;
			InternetAddress from = null;

			if (CommonConstants.TOMCAT_HOME == null || CommonConstants.TOMCAT_HOME.trim().length() == 0) {
				CommonConstants.setIBASEHOME();
			}

			Session session = null;
			if (CommonConstants.smtpSessions != null && CommonConstants.smtpSessions.get(CommonConstants.USERNAME) != null) {
				BaseLogger.log("3",null,null, "set session from existing smtpSessions");
				username = CommonConstants.USERNAME;
				password = CommonConstants.PASSWORD;
				session = (Session) CommonConstants.smtpSessions.get(CommonConstants.USERNAME);
				BaseLogger.log("3",null,null, "username : [" + username + "], password : [******]");

			} else {
				Properties props = createIbaseMailServerProperties();

				Authenticator auth = null;
				if (CommonConstants.USERNAME != null && CommonConstants.PASSWORD != null) {
					props.put("mail.smtp.auth", "true");
					auth = new SMTPAuthenticator(CommonConstants.USERNAME, CommonConstants.PASSWORD);
					username = CommonConstants.USERNAME;
					password = CommonConstants.PASSWORD;
					BaseLogger.log("3",null,null, "username : [" + username + "], password : [******]");
				}
				BaseLogger.log("3",null,null, "props : [" + props + "]");
				session = Session.getInstance(props, auth);

				if (CommonConstants.smtpSessions == null) {
					CommonConstants.smtpSessions = new HashMap();
				}
				CommonConstants.smtpSessions.put(CommonConstants.USERNAME, session);
			}

			session.setDebug(debug);
			MimeMessage msg = new MimeMessage(session);

			if(this.mailFrom!=null && this.mailFrom.trim().length() >0)
			{
				 from = new InternetAddress(this.mailFrom);
			}
			else
			{
				from = new InternetAddress(CommonConstants.MAILFROM);
			}

			msg.setFrom(from);

			if (toAddr != null && !toAddr.trim().equals("") && !toAddr.equalsIgnoreCase("null")) {
				st_to = new StringTokenizer(toAddr, ",");
				toaddress = new InternetAddress[st_to.countTokens()];
				int ctr = 0;
				while (st_to.hasMoreTokens()) {
					InternetAddress address = new InternetAddress(st_to.nextToken());
					toaddress[ctr] = address;
					ctr++;
				}
				BaseLogger.log("3",null,null, "[EMail]Setting to Recipients .........");
				msg.setRecipients(Message.RecipientType.TO, toaddress);
			}

			int ctr = 0;
			if (ccAddr != null && !ccAddr.trim().equals("") && !ccAddr.equalsIgnoreCase("null")) {
				st_cc = new StringTokenizer(ccAddr, ",");
				ctr = 0;
				ccaddress = new InternetAddress[st_cc.countTokens()];
				while (st_cc.hasMoreTokens()) {
					InternetAddress address = new InternetAddress(st_cc.nextToken());
					ccaddress[ctr] = address;
					ctr++;
				}
				BaseLogger.log("3",null,null, "[EMail]Setting cc Recipients .........");
				msg.setRecipients(Message.RecipientType.CC, ccaddress);
			}

			if (bccAddr != null && !bccAddr.trim().equals("") && !bccAddr.equalsIgnoreCase("null")) {
				st_bcc = new StringTokenizer(bccAddr, ",");
				ctr = 0;
				bccaddress = new InternetAddress[st_bcc.countTokens()];
				while (st_bcc.hasMoreTokens()) {
					InternetAddress address = new InternetAddress(st_bcc.nextToken());
					bccaddress[ctr] = address;
					ctr++;
				}
				BaseLogger.log("3",null,null, "[EMail]Setting bcc Recipients .........");
				msg.setRecipients(Message.RecipientType.BCC, bccaddress);
			} else {
				BaseLogger.log("3",null,null, "Warning: bccAddress :" + bccAddr);
			}


			if (subject != null && !subject.trim().equalsIgnoreCase("null")) {
				msg.setSubject(subject);
			} else {
				BaseLogger.log("3",null,null, "Warning: Subject Not Defined !!!");

			}
			msg.setSentDate(new Date());

			MimeBodyPart messageBody = new MimeBodyPart();

			Multipart multipart = new MimeMultipart();
			
			if(inlineImages!=null) {
			for(String key: inlineImages.keySet()){
				MimeBodyPart messageBodyPart1 = new MimeBodyPart();
				DataSource fds = new FileDataSource(inlineImages.get(key));
				messageBodyPart1.setDataHandler(new DataHandler(fds));
				messageBodyPart1.setHeader("Content-ID","<" +key+">");
				multipart.addBodyPart(messageBodyPart1);
				BaseLogger.log("3",null,null,"inline path:"+inlineImages.get(key));
			     }
			}
			
			if (emailType != null && emailType.trim().length() > 0 && !emailType.trim().equalsIgnoreCase("null")) {
				if (emailType.equals("page")) {
					if (xmlDataFilePath != null) {
						if(xmlDataFilePath.indexOf(";")!=-1)
						{
							BaseLogger.log("3",null,null,"xmlDataFilePath"+xmlDataFilePath);
							String[] dataFilePathArry = xmlDataFilePath.split(";");
					    	BaseLogger.log("3",null,null,"dataFilePathArry length [ "+dataFilePathArry.length+ " ]");
					    	for(int i = 0;i<dataFilePathArry.length;i++)
					    	{
								createdFileObj = new File(dataFilePathArry[i]);
								msgBodyForPage = new MimeBodyPart();
								DataSource source = new FileDataSource(createdFileObj);
								msgBodyForPage.setDataHandler(new DataHandler(source));
								BaseLogger.log("3",null,null,createdFileObj);
								if(createdFileObj.toString().lastIndexOf( File.separator)!=-1)
									msgBodyForPage.setFileName(createdFileObj.toString().substring(createdFileObj.toString().lastIndexOf( File.separator ) +1, createdFileObj.toString().length()));
								else
									msgBodyForPage.setFileName(createdFileObj.toString().substring(createdFileObj.toString().lastIndexOf("\\") +1, createdFileObj.toString().length()));
								BaseLogger.log("3",null,null, "File name :"+msgBodyForPage.getFileName()+ ":");
								multipart.addBodyPart(msgBodyForPage);
								attachmentList.add(createdFileObj);
					    	}
						}
						else {
							createdFileObj = new File(xmlDataFilePath);
							msgBodyForPage = new MimeBodyPart();
							DataSource source = new FileDataSource(createdFileObj);
							msgBodyForPage.setDataHandler(new DataHandler(source));
							BaseLogger.log("3",null,null,createdFileObj);
							if(createdFileObj.toString().lastIndexOf(File.separator)!=-1)
								msgBodyForPage.setFileName(createdFileObj.toString().substring(createdFileObj.toString().lastIndexOf(File.separator) +1, createdFileObj.toString().length()));
							else
								msgBodyForPage.setFileName(createdFileObj.toString().substring(createdFileObj.toString().lastIndexOf("\\") +1, createdFileObj.toString().length()));
							BaseLogger.log("3",null,null, "File name :"+msgBodyForPage.getFileName()+ ":");
							multipart.addBodyPart(msgBodyForPage);
							attachmentList.add(createdFileObj);
						}
							

					} else {
						BaseLogger.log("3",null,null, "Warning: xmlDataFilePath :" + xmlDataFilePath);
					}
					if (message != null && !message.trim().equalsIgnoreCase("null")) {
						BaseLogger.log("3",null,null,"line no:441...this.messageType:"+messageType);
						if(messageType!=null && messageType.trim().length() >0 && !messageType.trim().equalsIgnoreCase("null"))
						messageBody.setContent(message,messageType);
						else
						messageBody.setText(message);
					} else {
						BaseLogger.log("3",null,null, "Warning: Message Not Defined !!!");
						messageBody.setText("");
					}
					multipart.addBodyPart(messageBody);
				}

				if (emailType.equals("link")) {
					createdFileObj = mailInfo.getLinkFileObj(message);
					msgBodyForLink = new MimeBodyPart();
					DataSource source = new FileDataSource(createdFileObj);
					msgBodyForLink.setDataHandler(new DataHandler(source));
					BaseLogger.log("3",null,null,"FileObjCreated ..." + createdFileObj);
					multipart.addBodyPart(msgBodyForLink);
					attachmentList.add(createdFileObj);
				}
			} else {
				BaseLogger.log("3",null,null,"Warning: emailType not found !!!");
				
				if (message != null && !message.trim().equalsIgnoreCase("null")) {
					BaseLogger.log("3",null,null,"this.messageType:"+messageType);
					if(messageType!=null && messageType.trim().length() >0 && !messageType.trim().equalsIgnoreCase("null"))
					messageBody.setContent(message,messageType);
					else if ((message.toLowerCase()).indexOf("<html>") != -1)
					messageBody.setContent(message,"text/html; charset=utf-8");
					else
					messageBody.setText(message);
				} else {
					BaseLogger.log("3",null,null, "Warning: Message Not Defined !!!");
					messageBody.setText("");
				}
				
				
				multipart.addBodyPart(messageBody);
			}

			msg.setContent(multipart);

			BaseLogger.log("3",null,null,"[EMail]Sending Mail..............................");
			if (msg.getRecipients(Message.RecipientType.TO) != null || msg.getRecipients(Message.RecipientType.CC) != null || msg.getRecipients(Message.RecipientType.BCC) != null) {
				Transport.send(msg);
			}
			BaseLogger.log("3",null,null,"[EMail]Message Sent ...");
			
			if(attachmentList.size()>0)
			{
			
				for(int i =0; i<attachmentList.size(); i++)
				{
					File attachmentFileObj = attachmentList.get(i);
					attachmentFileObj.delete();
				}
				return "S";
			}
			return "S";

		} catch (Exception e) {
			BaseLogger.log("0",null,null, "Exception :EMail :sendMail :==>\n" + e.getMessage());
			e.printStackTrace();
			throw e;
		}
		
	}
	
	/**
	 * Connects to a POP3S store with the CommonConstants host and mailbox credentials and opens
	 * Inbox read-only. It takes the unread messages newest first and saves every attachment into a
	 * folder named after the sender's domain, prefixing each file with the save time. Message text
	 * is read only for logging. It returns one of three status sentences and wraps every exception
	 * in ITMException.
	 */
	public static String readEmailcontents(UserInfoBean userInfo) throws ITMException {
		String responseStr = "";
		Store store = null;
		Folder emailFolder = null;
		try {
			
	    	BaseLogger.log("3",null,null,"EMail.readEmailcontents() SMTPHOST:["+CommonConstants.SMTPHOST+"]");
	    	BaseLogger.log("3",null,null,"EMail.readEmailcontents() SMTPPORT:["+CommonConstants.SMTPPORT+"]");
	    	BaseLogger.log("3",null,null,"EMail.readEmailcontents() EMAIL_ID:["+CommonConstants.EMAIL_ID+"]");
	    	BaseLogger.log("3",null,null,"EMail.readEmailcontents() EMAIL_PASSWORD:[******]");
			
			Properties properties = new Properties();

			properties.put("mail.pop3.host", CommonConstants.SMTPHOST);
			properties.put("mail.pop3.port", CommonConstants.SMTPPORT);
			properties.put("mail.pop3.starttls.enable", "true");
			BaseLogger.log("3",null,null, "props : [" + properties + "]");
			
			
			// getDefaultInstance returns the JVM-wide default session. The properties of the first
			// call that creates it are kept for every later call that gets it, so changes to these
			// settings after that first call have no effect.
			Session emailSession = Session.getDefaultInstance(properties);

			store = emailSession.getStore("pop3s");
			store.connect(CommonConstants.SMTPHOST, CommonConstants.EMAIL_ID, CommonConstants.EMAIL_PASSWORD);

			emailFolder = store.getFolder("Inbox");
			emailFolder.open(Folder.READ_ONLY);
			
			// Flags.Flag.SEEN with false selects unread messages. The folder is opened read-only,
			// so they stay unread after this method.
			Message[] messages = emailFolder.search(new FlagTerm(new Flags(Flags.Flag.SEEN), false));
			
			// newest first
			Arrays.sort(messages, (m1, m2) -> {
	            try {
	                // The most recent sent date comes first, and messages without a sent date go
	                // last. A MessagingException is wrapped in a RuntimeException, which the
	                // generic catch turns into an ITMException.
	                return Comparator.nullsLast(Comparator.<Date>reverseOrder()).compare(m1.getSentDate(), m2.getSentDate());
	            } catch (MessagingException e) {
	                throw new RuntimeException(e);
	            }
	        });

			BaseLogger.log("3", null, null,"EMail.readEmailcontents() messages.length :[" + messages.length+"]");
			boolean isAttachment = false;
			// isAttachment is shared across all messages, so the final response reports success
			// when any one message had a saved attachment.
			for (int i = 0, n = messages.length; i < n; i++) {
				Message message = messages[i];
				
				BaseLogger.log("3", null, null,"---------------------------------");
				BaseLogger.log("3",null,null,"Email Number :["+ (i + 1)+"]");
				BaseLogger.log("3",null,null,"Subject :["+message.getSubject()+"]");
				BaseLogger.log("3",null,null,"From :["+message.getFrom()[0]+"]");
				BaseLogger.log("3",null,null,"To :["+Arrays.toString(message.getAllRecipients())+"]");
				BaseLogger.log("3",null,null,"Received Date :["+ message.getReceivedDate()+"]");
				
				// the sender's domain (up to the first dot) names the customer folder
				String customerName = String.valueOf(message.getFrom()[0]);
				customerName = customerName.substring(customerName.indexOf("@")+1);
				customerName = customerName.substring(0,customerName.indexOf(".") > -1 ? customerName.indexOf(".") : customerName.length());
				BaseLogger.log("3",null,null,"Customer Name:["+customerName+"]");
				BaseLogger.log("3", null, null,"---------------------------------");
	            
				String contentType = message.getContentType();
				BaseLogger.log("3",null,null,"EMail.readEmailcontents() contentType:["+ contentType+"]");
				String messageContent = "";
				String attachFiles = "";

				// Each part of a multipart message is cast to MimeBodyPart. Parts whose
				// disposition is "attachment", in any case, are saved. Every other part, inline
				// ones included, replaces messageContent, so the last such part wins.
				if (contentType.contains("multipart")) {
					Multipart multiPart = (Multipart) message.getContent();
					int numberOfParts = multiPart.getCount();
					BaseLogger.log("3",null,null,"EMail.readEmailcontents() numberOfParts:["+ numberOfParts+"]");
					for (int partCount = 0; partCount < numberOfParts; partCount++) {
						MimeBodyPart part = (MimeBodyPart) multiPart.getBodyPart(partCount);
						if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
							// Directory parts are stripped from the sender-supplied name first. A
							// missing name comes back as null and is then concatenated into the
							// path as the text "null".
							String fileName = attachmentBaseName(part.getFileName());
							BaseLogger.log("3",null,null,"EMail.readEmailcontents() fileName:["+ fileName+"]");
            	
							String folderPath = CommonConstants.JBOSSHOME + File.separator + "server" + File.separator + "default" + File.separator +"deploy" + File.separator + "ibase.ear" + File.separator + "ibase.war" + File.separator + "email_attachments" + File.separator + customerName;
							File file = new File(folderPath);
							// Resolving the canonical path and requiring it to start with the
							// folder plus a separator keeps every saved file inside the customer
							// folder. A name such as ".." resolves to the parent folder, fails the
							// check and is skipped.
							String targetPath = new File(folderPath + File.separator + fileName).getCanonicalPath();
							if (!targetPath.startsWith(file.getCanonicalPath() + File.separator)) {
								BaseLogger.log("0",null,null,"EMail.readEmailcontents() attachment skipped, invalid file name:["+ fileName+"]");
								continue;
							}
							// Names are collected with a trailing ", " that is removed after the
							// loop.
							attachFiles += fileName + ", ";
							
							// mkdirs creates any missing folders in the chain, so a new sender
							// domain gets its own folder on first use.
							if(!file.exists()) {
								file.mkdirs();
							}
						    // The file is saved under its plain name and only then renamed. An
						    // existing file with the same plain name is overwritten before the
						    // rename.
						    part.saveFile(folderPath + File.separator + fileName);
						    
							// The prefix uses the pattern day-month-year hour-minute-second with
							// hyphens, so two attachments with the same name saved within the same
							// second get the same target name.
							SimpleDateFormat formatter = new SimpleDateFormat( "dd-MM-yyyy HH-mm-ss" );
							Date date = new Date();
							String currentDate = formatter.format(date) ;
							BaseLogger.log("3",null,null,"EMail.readEmailcontents() CurrentDate:["+ currentDate+"]");
							
							String newFileName = currentDate + "_" + fileName;
							BaseLogger.log("3",null,null,"EMail.readEmailcontents() newFileName :["+ newFileName+"]");
							File oldFile = new File(folderPath +File.separator + fileName);
							oldFile.renameTo(new File(folderPath +File.separator + newFileName));
							
							isAttachment = true;
            	      
						} else {
							messageContent = part.getContent().toString();
							BaseLogger.log("3",null,null,"EMail.readEmailcontents() messageContent:["+ messageContent+"]");
						}
					}

					// Removes the trailing separator. For example, "a.pdf, b.pdf, " becomes
					// "a.pdf, b.pdf".
					if (attachFiles.length() > 1) {
						attachFiles = attachFiles.substring(0, attachFiles.length() - 2);
						BaseLogger.log("3",null,null,"EMail.readEmailcontents() Attachments:["+ attachFiles+"]");
					}
            
				} else if (contentType.contains("text/plain") || contentType.contains("text/html")) {
					// Single-part text or HTML messages contribute only their text, which is not
					// used beyond this point.
					Object content = message.getContent();
					if (content != null) {
						messageContent = content.toString();
					}
				}
			}
			
			// Zero unread messages takes priority. Otherwise the result depends on whether any
			// attachment was saved across all messages.
			if(messages.length == 0){
	    		responseStr = "There is no unread emails.";
	    	} else if(isAttachment) {
	    		responseStr = "Email attcahments downloaded successfully on location "+CommonConstants.JBOSSHOME+File.separator+"email_attachments with customer wise.";
	    	}else {
	    		responseStr = "There is no such attcahments in email.";
	    	}
			
			
			// Closing here on success means the finally block finds the folder closed. On failure
			// the finally block does the closing instead.
			emailFolder.close(false);
			store.close();
		} catch (NoSuchProviderException e) {
			BaseLogger.log("0",null,null,"EMail.readEmailcontents() NoSuchProviderException["+ E12GenericUtility.getStackTrace(e)+"]");
			throw new ITMException(e);
		} catch (MessagingException e) {
			BaseLogger.log("0",null,null,"EMail.readEmailcontents() MessagingException["+ E12GenericUtility.getStackTrace(e)+"]");
			throw new ITMException(e);
		} catch (Exception e) {
			BaseLogger.log("0",null,null,"EMail.readEmailcontents() Exception["+ E12GenericUtility.getStackTrace(e)+"]");
			throw new ITMException(e);
		} finally {
			try {
				if (emailFolder != null && emailFolder.isOpen()) {
					emailFolder.close(false);
				}
				if (store != null) {
					store.close();
				}
			} catch (MessagingException e) {
				BaseLogger.log("0",null,null,"EMail.readEmailcontents() close MessagingException["+ E12GenericUtility.getStackTrace(e)+"]");
			}
		}
		return responseStr;
	}
	
	/**
	 * Keeps the text after the last slash or backslash, whichever comes later. For example,
	 * "x/y\\r.pdf" gives "r.pdf", while "r.pdf" gives lastIndexOf -1 plus 1 = 0, the whole name.
	 */
	private static String attachmentBaseName(String fileName) {
		if (fileName == null) {
			return null;
		}
		int lastSeparator = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		return fileName.substring(lastSeparator + 1);
	}
	
	/**
	 * Maps the user's enterprise SMTP settings onto JavaMail properties. The port is set only when
	 * non-blank, so JavaMail's default applies otherwise. "SSL" in any case installs the SSL
	 * socket factory, "TLS" turns on STARTTLS, and any other value sets neither.
	 */
	private Properties createSMTPServerProperties(UserInfoBean userInfo){
		Properties props = new Properties();
		props.put("mail.smtp.host", userInfo.getSmtpHost());

		if(userInfo.getSmtpPort() != null && userInfo.getSmtpPort().trim().length() > 0){
			props.put("mail.smtp.port", userInfo.getSmtpPort());
		}
		
		if(userInfo.getSmtpProtocolType() != null && "SSL".equalsIgnoreCase(userInfo.getSmtpProtocolType())){
			props.put("mail.smtp.socketFactory.class","javax.net.ssl.SSLSocketFactory");
		}else if(userInfo.getSmtpProtocolType() != null && "TLS".equalsIgnoreCase(userInfo.getSmtpProtocolType())){
			props.put("mail.smtp.starttls.enable", "true");
		}
		return props;
	}
	
	/**
	 * Same mapping as createSMTPServerProperties, but from the CommonConstants server settings
	 * used by every non-enterprise path.
	 */
	private Properties createIbaseMailServerProperties(){
		Properties props = new Properties();
		props.put("mail.smtp.host", CommonConstants.SMTPHOST);

		if(CommonConstants.SMTPPORT != null && CommonConstants.SMTPPORT.trim().length() > 0){
			props.put("mail.smtp.port", CommonConstants.SMTPPORT);
		}
		
		if(CommonConstants.PROTOCOL_TYPE != null && "SSL".equalsIgnoreCase(CommonConstants.PROTOCOL_TYPE)){
			props.put("mail.smtp.socketFactory.class","javax.net.ssl.SSLSocketFactory");
		}else if(CommonConstants.PROTOCOL_TYPE != null && "TLS".equalsIgnoreCase(CommonConstants.PROTOCOL_TYPE)){
			props.put("mail.smtp.starttls.enable", "true");
		}
		return props;
	}
	
    /**
     * Collects the payload of each data URI image in the order found. For example,
     * src="data:image/gif;base64,XXXX" yields "XXXX". The payload runs up to the next double
     * quote, so in a single-quoted attribute the match continues past the closing quote.
     */
    private static List<String> extractBase64ImageDataList(String htmlContent) {
        List<String> base64Images = new ArrayList<>();
        String base64ImagePattern = "data:image/[^;]+;base64,([^\\\"]+)";
        Pattern pattern = Pattern.compile(base64ImagePattern);
        Matcher matcher = pattern.matcher(htmlContent);

        while (matcher.find()) {
            String base64ImageData = matcher.group(1);
            base64Images.add(base64ImageData);
        }

        return base64Images;
    }

    /**
     * Replaces data URIs with "cid:" references in the order found, pairing the n-th match with
     * the n-th content ID. For example, the second image's URI becomes cid:base64Image2. Once the
     * IDs run out, any remaining URIs are left unchanged, and appendTail copies the rest of the
     * text.
     */
    private static String replaceBase64WithCid(String htmlContent, List<String> cids) {
        String base64ImagePattern = "data:image/[^;]+;base64,[^\\\"]+";
        Pattern pattern = Pattern.compile(base64ImagePattern);
        Matcher matcher = pattern.matcher(htmlContent);

        StringBuffer updatedHtmlContent = new StringBuffer();
        int i = 0;

        // The cid values contain no "$" or backslash, so appendReplacement inserts them literally.
        while (matcher.find() && i < cids.size()) {
            matcher.appendReplacement(updatedHtmlContent, "cid:" + cids.get(i));
            i++;
        }
        matcher.appendTail(updatedHtmlContent);

        return updatedHtmlContent.toString();
    }
    
    /**
     * Marks the transaction behind a sent mail. It finds the table and ID column in TRANSETUP,
     * checks through the catalog that the table has an EMAIL_SENT_STAT column, then sets that
     * column to 'Y' for the reference ID and commits. Every exception is logged and swallowed, so
     * a failed update never fails the send.
     */
    private void updateTransactionMailStatus(String objName, String refID, UserInfoBean userInfo) {
		Connection connection = null;
		PreparedStatement pstmt = null;
		ResultSet resultSet = null;
		PreparedStatement preparedStatement = null;
		ResultSet rs = null;
		try {
			BaseLogger.log("3",null,null,"EMail.updateTransactionMailStatus() objName : [" + objName + "]");
			BaseLogger.log("3",null,null,"EMail.updateTransactionMailStatus() refID   : [" + refID + "]");
			ConnDriver connDriver = new ConnDriver();
			connection = connDriver.getConnectDB(userInfo.getTransDB());
			String sql = "SELECT TRAN_ID_COL, TABLE_NAME FROM TRANSETUP WHERE TRAN_WINDOW = ?";
			pstmt = connection.prepareStatement(sql);
			// The window name is "w_" plus the lower-cased object name. For example, "SalesOrder"
			// looks up "w_salesorder".
			pstmt.setString(1, "w_"+objName.toLowerCase());
			resultSet = pstmt.executeQuery();
			if (resultSet.next()) {
				String tableName = resultSet.getString("TABLE_NAME");
				String tranIdCol = resultSet.getString("TRAN_ID_COL");
				BaseLogger.log("3",null,null,"EMail.updateTransactionMailStatus() Transaction tableName : [" + tableName + "]");
				BaseLogger.log("3",null,null,"EMail.updateTransactionMailStatus() Transaction tranId    : [" + tranIdCol + "]");
				
				if(tableName != null && tranIdCol != null){
					String database = connDriver.getDBName();
					String sqlString = "";
					
				    // The catalog query depends on the driver's database name. For a name that is
				    // neither "oracle" nor one of the four listed, sqlString stays empty,
				    // preparing it fails, and the catch block logs the error.
				    if ("oracle".equalsIgnoreCase(database)) {
				        sqlString = "SELECT COUNT(*) AS COUNT FROM ALL_TAB_COLUMNS WHERE TABLE_NAME = ? AND COLUMN_NAME = ?";
				    } else if ("mysql".equalsIgnoreCase(database) || "mssql".equalsIgnoreCase(database) || "db2".equalsIgnoreCase(database) || "pgsql".equalsIgnoreCase(database)) {
				        sqlString = "SELECT COUNT(*) AS COUNT FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = ? AND COLUMN_NAME = ?";
				    }
				    preparedStatement = connection.prepareStatement(sqlString);
			        
			        preparedStatement.setString(1, tableName);
					preparedStatement.setString(2, "EMAIL_SENT_STAT");
					
					rs = preparedStatement.executeQuery();
					int count = 0;
					if (rs.next()) {
						count = rs.getInt("COUNT");
					}
					BaseLogger.log("3",null,null,"EMail.updateTransactionMailStatus() column count : [" + count + "]");
					
					preparedStatement.close();
					preparedStatement = null;
					rs.close();
					rs = null;
					
					// A count of 0 means the table has no EMAIL_SENT_STAT column, and nothing is
					// updated.
					if (count > 0) {
					
						// The table and column names come from the TRANSETUP row, and only the
						// reference ID is bound as a parameter.
						String updateSql = "UPDATE " + tableName + " SET EMAIL_SENT_STAT = 'Y' WHERE " + tranIdCol + " = ?";
						preparedStatement = connection.prepareStatement(updateSql);
						preparedStatement.setString(1, refID);
						
						int updateCount = preparedStatement.executeUpdate();
						BaseLogger.log("3",null,null,"EMail.updateTransactionMailStatus() email status updateCount : [" + updateCount + "]");
						
						connection.commit();
						
						preparedStatement.close();
						preparedStatement = null;
					}
				}
			}
			// Resources are closed and set to null on the normal path, so the finally block skips
			// them. After an exception, the finally block closes whatever is still open.
			if (pstmt != null) {
				pstmt.close();
				pstmt = null;
			}
			if (resultSet != null) {
				resultSet.close();
				resultSet = null;
			}
			if (connection != null) {
				connection.close();
				connection = null;
			}
		} catch (Exception e) {
			BaseLogger.log("0",null,null,"EMail.updateTransactionMailStatus() Exception : [" + E12GenericUtility.getStackTrace(e) + "]");
		} finally {
			try {
				if (preparedStatement != null) {
					preparedStatement.close();
					preparedStatement = null;
				}
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
				if (resultSet != null) {
					resultSet.close();
					resultSet = null;
				}
				if (rs != null) {
					rs.close();
					rs = null;
				}
				if (connection != null) {
					connection.close();
					connection = null;
				}
			} catch (Exception ex) {
				BaseLogger.log("0",null,null,"EMail.updateTransactionMailStatus() finally Exception : [" + E12GenericUtility.getStackTrace(ex) + "]");
			}
		}
	}
    
    /**
     * Reads the MAIL_FORMAT row for formatCode and splits SEND_TO into one mobile number and one
     * e-mail address. It sends an SMS to the number through E12SMSComp and an e-mail to the
     * address by building a new mail XML and passing it to the router sendMail with info type
     * "ITM". The mailXMLStr parameter is only logged.
     */
    public String sendEmailAndSms(String formatCode,String mailXMLStr,UserInfoBean userInfo) throws Exception {
    	BaseLogger.log("3",null,null,"sendEmailAndSms Method Called ==>");
    	BaseLogger.log("3",null,null,"userInfo:: ==>" +userInfo);
    	BaseLogger.log("3",null,null,"mailXMLStr:: ==>" +mailXMLStr);
    	Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        ConnDriver connDriver = new ConnDriver();
        String sql = "SELECT SEND_TO, COPY_TO, BLIND_COPY, SUBJECT, BODY_TEXT FROM MAIL_FORMAT WHERE FORMAT_CODE = ?";
        String mailTo = "";
        String mailCc = "";
        String mailBcc = "";
        String mailSubject = "";
        String mailBody = "";
        String emailSend="";
        String smsSend="";
        try {
            conn = connDriver.getConnectDB(userInfo.getTransDB());
            pstmt =conn.prepareStatement(sql);
            pstmt.setString(1, formatCode);
            rs = pstmt.executeQuery();			
            // When no row matches, every field stays an empty string, so no recipient is found and
            // nothing is sent.
            if (rs.next()) {
                mailTo = checkNull(rs.getString("SEND_TO"));
                mailCc = checkNull(rs.getString("COPY_TO"));
                mailBcc = checkNull(rs.getString("BLIND_COPY"));
                mailSubject = checkNull(rs.getString("SUBJECT"));
                mailBody = checkNull(rs.getString("BODY_TEXT"));
            }
            BaseLogger.log("3",null,null,"Mail To: "+ mailTo);
            BaseLogger.log("3",null,null,"Mail CC: "+ mailCc);
            BaseLogger.log("3",null,null,"Mail Subject: "+ mailSubject);
			  String[] recipients = mailTo.split(",");
			  String emailRecipient = "";
			  String smsRecipient = "";

			  // ten digits are a mobile number, anything with '@' an e-mail address; the last of each wins
			  for (String recipient : recipients) {
			      recipient = recipient.trim();

			      if (recipient.matches("\\d{10}")) {
			    	  BaseLogger.log("3",null,null,"Inside the If block For Mobile No");
			          smsRecipient = recipient;
			          BaseLogger.log("3",null,null,"SmSRecipient: "+ smsRecipient);
			      } else if (recipient.contains("@")) {
			    	  BaseLogger.log("3",null,null,"Inside the If block For Email");
			          emailRecipient = recipient;
			      }
			  }

			  if (!smsRecipient.isEmpty()) {
				  System.out.println("smsRecipient Mob No==>"+smsRecipient);
					String userId = userInfo.getLoginCode();

					BaseLogger.log("3",null,null,"userId--> "+userId);
					
					E12SMSComp e12SMSComp = new E12SMSComp();
					e12SMSComp.sendSms(smsRecipient,formatCode,userInfo);
			  }

			  if (!emailRecipient.isEmpty()) {
				  System.out.println(" Inside the Email blovk ==>");
				  // Subject and body go through createXMLTag's CDATA, while the TO and CC
				  // addresses are inserted as plain text. The XML has no TEMPLATE_CODE element, so
				  // the router's MSG_TYPE lookup runs with a null template code.
				  String mailToClient = "<ROOT><MAIL>"
							+ "<EMAIL_TYPE>page</EMAIL_TYPE>"
							+ "<ENTITY_CODE>BASE</ENTITY_CODE>"
							+ "<ENTITY_TYPE>E</ENTITY_TYPE>"
							+ createXMLTag("SUBJECT", mailSubject)
							+ createXMLTag("BODY_TEXT", mailBody)
							+ "<TO_ADD>" +emailRecipient.trim()+ "</TO_ADD>"
							+ "<CC_ADD>"+ mailCc+"</CC_ADD>"
							+ "<ATTACHMENT><BODY></BODY><LOCATION></LOCATION></ATTACHMENT>"
							+ "</MAIL></ROOT>" ;
				  System.out.println("mailToClient::==>"+mailToClient);

				  // The database connection opened above stays open during this nested send and is
				  // closed only in the finally block.
				  emailSend = sendMail(mailToClient, "ITM",userInfo);
				  BaseLogger.log("3",null,null,"EmailSend: "+ emailSend);
				  
			  }
            
            
        }catch(Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
            try { if (rs != null) rs.close(); } catch (Exception e) { e.printStackTrace(); }
            try { if (pstmt != null) pstmt.close(); } catch (Exception e) { e.printStackTrace(); }
            try { if (conn != null) conn.close(); } catch (Exception e) { e.printStackTrace(); }
        }
    	return "Email: "+emailSend+", SMS: "+smsSend;
    }
    
/**
 * Same flow as sendEmailAndSms, with a WhatsApp message added through WhatsAppComm. The WhatsApp
 * message is sent only when a ten-digit mobile number was found, right after the SMS. The
 * TEMPLATE_NAME column is read but not passed on.
 */
public String sendEmailAndSmsNdWhtsApp(String formatCode,String mailXMLStr,UserInfoBean userInfo) throws Exception {
    	
    	BaseLogger.log("3",null,null,"sendEmailAndSms Method Called ==>");
    	BaseLogger.log("3",null,null,"userInfo:: ==>" +userInfo);
    	BaseLogger.log("3",null,null,"mailXMLStr:: ==>" +mailXMLStr);
    	Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        ConnDriver connDriver = new ConnDriver();
        String sql = "SELECT SEND_TO, COPY_TO, BLIND_COPY, SUBJECT, BODY_TEXT,TEMPLATE_NAME FROM MAIL_FORMAT WHERE FORMAT_CODE = ?";
        String mailTo = "";
        String mailCc = "";
        String mailBcc = "";
        String mailSubject = "";
        String mailBody = "";
        String emailSend="";
        String smsSend="";
        String mailTemplate= "";
        
        try {
            conn = connDriver.getConnectDB(userInfo.getTransDB());
            pstmt =conn.prepareStatement(sql);
            pstmt.setString(1, formatCode);
            rs = pstmt.executeQuery();			
            if (rs.next()) {
                mailTo = checkNull(rs.getString("SEND_TO"));
                mailCc = checkNull(rs.getString("COPY_TO"));
                mailBcc = checkNull(rs.getString("BLIND_COPY"));
                mailSubject = checkNull(rs.getString("SUBJECT"));
                mailBody = checkNull(rs.getString("BODY_TEXT"));
                mailTemplate = checkNull(rs.getString("TEMPLATE_NAME"));
                
            }
            
            BaseLogger.log("3",null,null,"Mail To: "+ mailTo);
            BaseLogger.log("3",null,null,"Mail CC: "+ mailCc);
            BaseLogger.log("3",null,null,"Mail Subject: "+ mailSubject);
			  String[] recipients = mailTo.split(",");
			  String emailRecipient = "";
			  String smsRecipient = "";

			  // ten digits are a mobile number, anything with '@' an e-mail address; the last of each wins
			  for (String recipient : recipients) {
			      recipient = recipient.trim();

			      if (recipient.matches("\\d{10}")) {
			    	  BaseLogger.log("3",null,null,"Inside the If block For Mobile No");
			          smsRecipient = recipient;
			          BaseLogger.log("3",null,null,"SmSRecipient: "+ smsRecipient);
			      } else if (recipient.contains("@")) {
			    	  BaseLogger.log("3",null,null,"Inside the If block For Email");
			          emailRecipient = recipient;
			      }
			  }

			  if (!smsRecipient.isEmpty()) {
				  System.out.println("smsRecipient Mob No==>"+smsRecipient);
					String userId = userInfo.getLoginCode();

					BaseLogger.log("3",null,null,"userId--> "+userId);
					
					E12SMSComp e12SMSComp = new E12SMSComp();
					
					e12SMSComp.sendSms(smsRecipient,formatCode,userInfo);
					
					E12GenericUtility e12GenericUtility = new E12GenericUtility();
					
					// WHATSAPP_SETTING is read from ENTERPRISE for the user's enterprise through
					// the lazily created DBAccessEJB.
					String whatsappConfig = getDBAccess()
							.getDBColumnValue("ENTERPRISE", "WHATSAPP_SETTING",
									"ENTERPRISE = ?", userInfo.getTransDB(), userInfo.getEnterprise());

					BaseLogger.log("3",null,null, "WhatsApp Config::: [" + whatsappConfig + "]");
					
					WhatsAppComm whatsAppComm = new WhatsAppComm();
					
					whatsAppComm.sendWhatsApp(formatCode, whatsappConfig, userInfo);
					// The WhatsApp log uses the mobile number as the address and the format code
					// as the message. The CC, BCC and subject values come from instance fields
					// that an earlier send may have set.
					e12GenericUtility.writeCommunicationLog(userInfo, false, "W", "S", "WhatsApp sent successfully", smsRecipient, ccAddr, bccAddr, subject, formatCode, 0, null);
					
			  }

			  if (!emailRecipient.isEmpty()) {
				  System.out.println(" Inside the Email blovk ==>");
				  String mailToClient = "<ROOT><MAIL>"
							+ "<EMAIL_TYPE>page</EMAIL_TYPE>"
							+ "<ENTITY_CODE>BASE</ENTITY_CODE>"
							+ "<ENTITY_TYPE>E</ENTITY_TYPE>"
							+ createXMLTag("SUBJECT", mailSubject)
							+ createXMLTag("BODY_TEXT", mailBody)
							+ "<TO_ADD>" +emailRecipient.trim()+ "</TO_ADD>"
							+ "<CC_ADD>"+ mailCc+"</CC_ADD>"
							+ "<ATTACHMENT><BODY></BODY><LOCATION></LOCATION></ATTACHMENT>"
							+ "</MAIL></ROOT>" ;
				  System.out.println("mailToClient::==>"+mailToClient);

				  emailSend = sendMail(mailToClient, "ITM",userInfo);
				  BaseLogger.log("3",null,null,"EmailSend: "+ emailSend);
				  
			  }
            
            
        }catch(Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
            try { if (rs != null) rs.close(); } catch (Exception e) { e.printStackTrace(); }
            try { if (pstmt != null) pstmt.close(); } catch (Exception e) { e.printStackTrace(); }
            try { if (conn != null) conn.close(); } catch (Exception e) { e.printStackTrace(); }
        }
    	return "Email: "+emailSend+", SMS: "+smsSend;
    }
    
   
    /**
     * Turns a null column value into an empty string, so the split and isEmpty calls above never
     * see null.
     */
    private String checkNull(String input) {
        return input == null ? "" : input;
    }
    
}
