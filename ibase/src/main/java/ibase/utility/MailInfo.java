/*
 * Parses a mail XML into fields read through getters. Every setMailProp form runs the same read
 * and differs only in the database name and connection it passes for finding a missing TO_ADD.
 * read fills all the fields first and then calls findToAddr, which subclasses override and which
 * reads entityType and entityCode, so those must already be set. A later setMailProp call
 * overwrites every field, so an instance holds only the last mail parsed.
 */
package ibase.utility;

import ibase.webitm.utility.ITMException;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.sql.Connection;
import java.util.HashMap;

import org.w3c.dom.Element;

/**
 * The mail described by the XML that EMail takes: ROOT/MAIL with EMAIL_TYPE, ENTITY_CODE,
 * ENTITY_TYPE, SUBJECT, BODY_TEXT, TO_ADD, CC_ADD, BCC_ADD, ATTACHMENT/LOCATION (paths joined by
 * ";"), MAIL_FROM, MESSAGE_TYPE, OBJ_NAME and REF_ID.
 */
public class MailInfo {

	/**
	 * Protected so ITMMailInfo can read entityCode and entityType; text fields hold "" for a
	 * missing tag, while xmlDataFilePath, objName and refID may be null.
	 */
	protected String toAddr, ccAddr, bccAddr, subject, message, emailType, messageType, mailFrom, xmlDataFilePath, objName, refID, entityCode, entityType;

	public void setMailProp(String mailXml) throws ITMException {
		read(mailXml, "Driver", null);
	}

	public void setMailProp(String mailXml, UserInfoBean userInfo) throws ITMException {
		// A null userInfo gives a null database name, which skips the TO_ADD look-up in read.
		read(mailXml, userInfo == null ? null : userInfo.getTransDB(), null);
	}

	/** conn may be null: a look-up then uses the "Driver" database. */
	public void setMailProp(String mailXml, Connection conn) throws ITMException {
		read(mailXml, "Driver", conn);
	}

	private void read(String mailXml, String dbName, Connection conn) throws ITMException {
		E12GenericUtility utility = new E12GenericUtility();
		Element root = utility.parseString(mailXml).getDocumentElement();
		toAddr = E12GenericUtility.checkNull(utility.getColumnValueFromNode("TO_ADD", root));
		ccAddr = E12GenericUtility.checkNull(utility.getColumnValueFromNode("CC_ADD", root));
		bccAddr = E12GenericUtility.checkNull(utility.getColumnValueFromNode("BCC_ADD", root));
		subject = E12GenericUtility.checkNull(utility.getColumnValueFromNode("SUBJECT", root));
		message = E12GenericUtility.checkNull(utility.getColumnValueFromNode("BODY_TEXT", root));
		emailType = E12GenericUtility.checkNull(utility.getColumnValueFromNode("EMAIL_TYPE", root));
		messageType = E12GenericUtility.checkNull(utility.getColumnValueFromNode("MESSAGE_TYPE", root));
		mailFrom = E12GenericUtility.checkNull(utility.getColumnValueFromNode("MAIL_FROM", root));
		entityCode = E12GenericUtility.checkNull(utility.getColumnValueFromNode("ENTITY_CODE", root));
		entityType = E12GenericUtility.checkNull(utility.getColumnValueFromNode("ENTITY_TYPE", root));
		xmlDataFilePath = E12GenericUtility.checkNull(utility.getColumnValueFromNode("LOCATION", root));
		// An empty LOCATION becomes null, so callers test for null, not empty; several paths stay
		// one ";"-joined string.
		xmlDataFilePath = xmlDataFilePath.length() == 0 ? null : xmlDataFilePath;
		// An absent OBJ_NAME tag gives null while a present but empty one gives "", so callers can
		// tell them apart; REF_ID below works the same way.
		objName = root.getElementsByTagName("OBJ_NAME").getLength() == 0 ? null : E12GenericUtility.checkNull(utility.getColumnValueFromNode("OBJ_NAME", root));
		refID = root.getElementsByTagName("REF_ID").getLength() == 0 ? null : E12GenericUtility.checkNull(utility.getColumnValueFromNode("REF_ID", root));
		if (toAddr.length() == 0 && dbName != null) {
			toAddr = findToAddr(dbName, conn);
		}
		// The mail fails only when all three address lists are empty, so a mail with just CC or
		// BCC is accepted.
		if (toAddr.length() == 0 && ccAddr.length() == 0 && bccAddr.length() == 0) {
			throw new ITMException("In Mail sending TO_ADD is null");
		}
	}

	/** The address of the mail's entity when TO_ADD is empty; "" here, ITMMailInfo looks it up. */
	protected String findToAddr(String dbName, Connection conn) throws ITMException {
		return "";
	}

	/** A file holding the message, to attach (the "link" form). */
	public File getLinkFileObj(String message) throws Exception {
		// Created in the default temporary directory and not deleted here; the caller owns the
		// returned file.
		File file = File.createTempFile("mail_link", ".html");
		try (Writer writer = new FileWriter(file)) {
			writer.write(message == null ? "" : message);
		}
		return file;
	}

	public String getToAddr() { return toAddr; }
	public String getCcAddr() { return ccAddr; }
	public String getBccAddr() { return bccAddr; }
	public String getSubject() { return subject; }
	public String getMessage() { return message; }
	public String getEmailType() { return emailType; }
	public String getMessageType() { return messageType; }
	/**
	 * Always null in this class.
	 */
	public HashMap<String, String> getInlineImages() { return null; }
	public String getMailFrom() { return mailFrom; }
	public String getXmlDataFilePath() { return xmlDataFilePath; }
	public String getObjName() { return objName; }
	public String getRefID() { return refID; }
}
