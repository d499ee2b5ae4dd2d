/*
 * Shared helpers: stack trace text, null-safe trimming, XML parsing and lookup, closing JDBC
 * resources, and two log writers. Each log writer opens its own connection, inserts one row and
 * commits. writeCommunicationLog only logs its own failures, so a sender's result is kept. jmsLog
 * throws ITMException and returns the generated TRAN_ID, which a later error row can pass back as
 * refLogTranId.
 */
package ibase.utility;

import ibase.system.config.ConnDriver;
import ibase.webitm.utility.ITMException;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class E12GenericUtility
{
	public static String getStackTrace(Throwable t)
	{
		StringWriter writer = new StringWriter();
		// A PrintWriter over a StringWriter captures the full trace, including causes, as text.
		t.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	public static String checkNull(String input)
	{
		// Also trims, so " a " gives "a" and null gives "".
		return input == null ? "" : input.trim();
	}

	public Document parseString(String xmlString) throws ITMException
	{
		try
		{
			// Parser setup, SAX and IO errors all come out as ITMException.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xmlString)));
		}
		catch (Exception e)
		{
			throw new ITMException(e);
		}
	}

	/**
	 * The text of the first element named tag under the node, "" when there is none.
	 */
	public String getColumnValueFromNode(String tag, Node node)
	{
		if (node instanceof Element)
		{
			// getElementsByTagName searches all descendants in document order, not only direct
			// children, so a nested match counts.
			NodeList list = ((Element) node).getElementsByTagName(tag);
			if (list.getLength() > 0)
			{
				// getTextContent joins the text of every descendant of the match.
				return list.item(0).getTextContent();
			}
		}
		return "";
	}

	/**
	 * One COMMUNICATION_LOG row in the user's transaction database; a failure to log is only
	 * logged.
	 */
	public void writeCommunicationLog(UserInfoBean userInfo, boolean isError, String commType, String status, String remarks, String to, String cc,
			String bcc, String subject, String message, int attachCount, ArrayList<File> attachments)
	{
		String sql = "INSERT INTO COMMUNICATION_LOG (ENTERPRISE, USER_ID, COMM_TYPE, STATUS, ERROR_FLAG, REMARKS, TO_ADDR, CC_ADDR, BCC_ADDR, SUBJECT, MESSAGE, ATTACH_COUNT, ATTACH_FILES, ADD_DATE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		Connection conn = null;
		PreparedStatement pstmt = null;
		try
		{
			// A null userInfo falls back to the "Driver" database, and the enterprise and user
			// columns are then null.
			conn = new ConnDriver().getConnectDB(userInfo != null ? userInfo.getTransDB() : "Driver");
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, userInfo != null ? userInfo.getEnterprise() : null);
			pstmt.setString(2, userInfo != null ? userInfo.getLoginCode() : null);
			pstmt.setString(3, commType);
			pstmt.setString(4, status);
			pstmt.setString(5, isError ? "Y" : "N");
			pstmt.setString(6, remarks);
			pstmt.setString(7, to);
			pstmt.setString(8, cc);
			pstmt.setString(9, bcc);
			pstmt.setString(10, subject);
			pstmt.setString(11, message);
			pstmt.setInt(12, attachCount);
			// The list is stored as its toString, one bracketed, comma-separated text.
			pstmt.setString(13, attachments == null ? null : attachments.toString());
			// ADD_DATE comes from the application's clock, not the database's.
			pstmt.setTimestamp(14, new Timestamp(System.currentTimeMillis()));
			pstmt.executeUpdate();
			// The commit is needed because ConnDriver turns auto-commit off.
			conn.commit();
		}
		catch (Exception e)
		{
			// A failure is only logged, so a missing log row does not change the caller's outcome.
			BaseLogger.log("0", userInfo, null, "E12GenericUtility.writeCommunicationLog() : " + getStackTrace(e));
		}
		finally
		{
			close(pstmt, conn);
		}
	}

	public void jmsLog(String jmsData, String sendStatus, String jmsTranId, String msgType, int wqMsgCnt, String qMsgStr) throws ITMException
	{
		// Writes the row with no service name and no reference row.
		jmsLog(jmsData, sendStatus, jmsTranId, msgType, wqMsgCnt, qMsgStr, null, null);
	}

	/**
	 * One JMS_LOG row; returns its TRAN_ID. refLogTranId names the row an error entry belongs to.
	 */
	public String jmsLog(String jmsData, String sendStatus, String jmsTranId, String msgType, int wqMsgCnt, String qMsgStr, String msgServName,
			String refLogTranId) throws ITMException
	{
		String sql = "INSERT INTO JMS_LOG (JMS_DATA, SEND_STATUS, JMS_TRAN_ID, MSG_TYPE, WQ_MSG_CNT, QUEUE_MSGS, MSG_SERV_NAME, REF_TRAN_ID, ADD_DATE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
		Connection conn = null;
		PreparedStatement pstmt = null;
		try
		{
			// Always writes to the "Driver" database, whoever the user is.
			conn = new ConnDriver().getConnectDB("Driver");
			// RETURN_GENERATED_KEYS lets the key the database assigned to the row be read back as
			// TRAN_ID.
			pstmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			pstmt.setString(1, jmsData);
			pstmt.setString(2, sendStatus);
			pstmt.setString(3, jmsTranId);
			pstmt.setString(4, msgType);
			pstmt.setInt(5, wqMsgCnt);
			pstmt.setString(6, qMsgStr);
			pstmt.setString(7, msgServName);
			// An empty reference is stored as NULL, the same as a null one.
			pstmt.setString(8, refLogTranId == null || refLogTranId.length() == 0 ? null : refLogTranId);
			pstmt.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
			pstmt.executeUpdate();
			// Stays "" when the driver returns no key.
			String tranId = "";
			try (ResultSet keys = pstmt.getGeneratedKeys())
			{
				if (keys.next())
				{
					tranId = keys.getString(1);
				}
			}
			conn.commit();
			return tranId;
		}
		catch (Exception e)
		{
			throw new ITMException(e);
		}
		finally
		{
			close(pstmt, conn);
		}
	}

	public static void close(Statement stmt, Connection conn)
	{
		try
		{
			if (stmt != null)
			{
				stmt.close();
			}
			if (conn != null)
			{
				conn.close();
			}
		}
		catch (Exception e)
		{
			// Close errors are only logged, so callers in finally blocks never throw from here.
			BaseLogger.log("0", null, null, "Close failed: " + e.getMessage());
		}
	}
}
