/*
 * Inserts one PUSH_NOTIFICATION row per recipient with a single prepared statement on a connection
 * taken from the user info. It then commits once and closes the statement and the connection.
 */
package ibase.webitm.notification.ejb;

import ibase.system.config.ConnDriver;
import ibase.utility.BaseException;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * Publishes a push notification: one PUSH_NOTIFICATION row per recipient in the user's
 * transaction database, for the device push service (outside this program) to deliver.
 */
public class PublishPushNotificationEJB {

	/** Declares BaseException because EMail's factory method catches it. */
	public PublishPushNotificationEJB() throws BaseException {
	}

	public void invockPushNotification(String title, String fromUser, String msgType, String msgId, ArrayList<String> toUsers, String xmlData,
			String refId, String refSer, String userCode, int lineNo, String status, UserInfoBean userInfo) throws ITMException {
		String sql = "INSERT INTO PUSH_NOTIFICATION (TITLE, FROM_USER, MSG_TYPE, MSG_ID, TO_USER, XML_DATA, REF_ID, REF_SER, USER_CODE, LINE_NO, STATUS, ADD_DATE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = new ConnDriver().getConnectDB(userInfo);
			pstmt = conn.prepareStatement(sql);
			// Every parameter is rebound on each pass, so the rows share every value except
			// TO_USER and ADD_DATE. An empty list inserts nothing but still commits.
			for (String toUser : toUsers) {
				pstmt.setString(1, title);
				pstmt.setString(2, fromUser);
				pstmt.setString(3, msgType);
				pstmt.setString(4, msgId);
				// Recipients are trimmed. A null entry throws, which ends the call before the
				// commit.
				pstmt.setString(5, toUser.trim());
				pstmt.setString(6, xmlData);
				pstmt.setString(7, refId);
				pstmt.setString(8, refSer);
				pstmt.setString(9, userCode);
				pstmt.setInt(10, lineNo);
				pstmt.setString(11, status);
				pstmt.setTimestamp(12, new Timestamp(System.currentTimeMillis()));
				pstmt.executeUpdate();
			}
			// There is one commit, after the loop, so a failure on any recipient leaves the
			// earlier inserts uncommitted by this method.
			conn.commit();
		} catch (Exception e) {
			throw new ITMException(e);
		} finally {
			E12GenericUtility.close(pstmt, conn);
		}
	}
}
