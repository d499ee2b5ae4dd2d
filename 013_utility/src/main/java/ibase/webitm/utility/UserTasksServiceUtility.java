/*
 * Reads and inserts rows of the USER_TASKS table on behalf of a caller identified by a JWT token.
 * The read method resolves the token to user info and connects to that user's transaction
 * database. It then selects every column of the rows matching a reference series and id and
 * returns them as a JSON array string. The short addUserTask draws a transaction id from the
 * USER_TASKS_SEQ sequence, fills default values and delegates to the long overload, which resolves
 * the token again and inserts one row. Each method opens and closes its own connection.
 */
package ibase.webitm.utility;

import ibase.ejb.CommonDBAccessEJB;
import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserTasksServiceUtility {

	/**
	 * Overwritten by each getUserTasksService call, so all calls on one instance share it; the
	 * insert overload declares a local of the same name and does not read this field.
	 */
	private UserInfoBean	userInfo	= null;

	public String getUserTasksService(String refser, String refId, String tokenIDfromHeader) throws Exception {
		BaseLogger.log("3", null, null, "Inside the getUserTasksService():");

		PreparedStatement pstmt = null;
		ResultSet resultSet = null;
		Connection connection = null;
		JSONArray jsonArray = new JSONArray();

		// Every call takes the user from its own token.
		APIUtility apiUtility = new APIUtility();
		this.userInfo = apiUtility.createUserInfoFromJWTToken(tokenIDfromHeader);
		BaseLogger.log("3", null, null,
				"USER_INFO created from TOKEN: [" + this.userInfo + "]");

		String transDB = this.userInfo.getTransDB();
		String tableName = "USER_TASKS";

		// Only the fixed table name is concatenated; both filter values are bound as parameters
		// below.
		String query = "SELECT * FROM " + tableName + " WHERE REF_SER = ? AND REF_ID = ?";

		try {
			ConnDriver connDriver = new ConnDriver();
			connection = connDriver.getConnectDB(transDB);
			pstmt = connection.prepareStatement(query);

			pstmt.setString(1, refser);
			pstmt.setString(2, refId);

			resultSet = pstmt.executeQuery();

			ResultSetMetaData metaData = resultSet.getMetaData();
			// The column count is read once from the metadata and reused for every row.
			int columnCount = metaData.getColumnCount();

			// When no row matches, the loop never runs and the method returns "[]".
			while (resultSet.next()) {
				JSONObject jsonObject = new JSONObject();
				for (int i = 1; i <= columnCount; i++) {
					String columnName = metaData.getColumnLabel(i);
					// Each object is keyed by the column label, which is the alias when the query
					// gives one. Values are read with getString, so numbers and dates arrive as
					// text. org.json drops a key put with null, so a NULL column is absent from
					// that row's object.
					jsonObject.put(columnName, resultSet.getString(columnName));
				}
				jsonArray.put(jsonObject);
			}

		} catch (SQLException e) {
			BaseLogger.log("3", null, null,
					"Error occurred while retrieving user tasks: " + e.getMessage());
			e.printStackTrace();
			// The exception is rethrown after logging. The finally block still closes the result
			// set, the statement and the connection, each in its own try, so a failed close does
			// not skip the others.
			throw e;
		} finally {
			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}

		BaseLogger.log("3", null, null,
				"jsonArray: [" + jsonArray.toString() + "]");
		return jsonArray.toString();
	}

	public String addUserTask(String refId, String refser, String taskDesc, String userIdAssigned,
			String tokenIDfromHeader) throws ITMException {
		BaseLogger.log("3", null, null, "addUserTask() method is Called ...");

		// Becomes TRAN_DATE at midnight in the long overload.
		LocalDate tranDate = LocalDate.now();

		CommonDBAccessEJB commonDBAccessEJB = new CommonDBAccessEJB();
		// The sequence is drawn in the transaction database of the token's user.
		String tranID = commonDBAccessEJB.generateSeq("USER_TASKS_SEQ", 10, new APIUtility().createUserInfoFromJWTToken(tokenIDfromHeader).getTransDB());

		BaseLogger.log("3", null, null, " generated tranID :: " + tranID);

		// Empty strings and today's dates fill the columns this overload does not take from the
		// caller.
		String taskDescr = "";
		String taskType = "";
		String taskDomain = "";
		String taskCode = "";
		LocalDate expComplDate = LocalDate.now();
		String currStatus = "";
		LocalDate statusDate = LocalDate.now();
		String complRemarks = "";
		LocalDate addDate = LocalDate.now();
		String addUser = "";
		String addTerm = "";
		String chgTerm = "";
		String chgUser = "";

		// The overload's return text is ignored; a failed insert surfaces only as an ITMException.
		addUserTask(tranID, tranDate, refId, refser, taskDesc, userIdAssigned, tokenIDfromHeader, taskDescr, taskType,
				taskDomain, taskCode, expComplDate, currStatus, statusDate, complRemarks, addDate, addUser, addTerm,
				chgTerm, chgUser);

		return "Success";

	}

	public String addUserTask(String tranID, LocalDate tranDate, String refId, String refser, String taskDesc,
			String userIdAssigned, String tokenIDfromHeader, String taskDescr, String taskType, String taskDomain,
			String taskCode, LocalDate expComplDate, String currStatus, LocalDate statusDate, String complRemarks,
			LocalDate addDate, String addUser, String addTerm, String chgTerm, String chgUser) throws ITMException {

		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		BaseLogger.log("3", null, null, "addUserTask Called ::");
		ConnDriver connDriver = new ConnDriver();
		String userCode = "";
		try {
			UserInfoBean userInfo = null;
			// The local was just set to null, so this branch always runs and the token is resolved
			// on every insert; its login code becomes USER_ID.
			if (userInfo == null) {
				APIUtility apiUtility = new APIUtility();
				userInfo = apiUtility.createUserInfoFromJWTToken(tokenIDfromHeader);
				BaseLogger.log("3", null, null,
						"USER_INFO created from TOKEN: [" + userInfo + "]");
			}
			userCode = userInfo.getLoginCode();
			BaseLogger.log("3", null, null,
					" userCode : [" + userCode + "]");

			String sqlQuery = "INSERT INTO USER_TASKS (TRAN_ID, TRAN_DATE, USER_ID, TASK_DESCR, TASK_TYPE, TASK_DOMAIN, TASK_CODE, USER_ID__ASSIGNED, EXP_COMPL_DATE, CURR_STATUS, STATUS_DATE, COMPL_REMARKS, ADD_DATE, ADD_USER, ADD_TERM, CHG_DATE, CHG_USER, CHG_TERM, REF_SER, REF_ID) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

			// Unlike the read method, the connection here is obtained from the user info object
			// rather than from its transaction database name.
			conn = connDriver.getConnectDB(userInfo);
			pstmt = conn.prepareStatement(sqlQuery);
			pstmt.setString(1, tranID);
			// TRAN_DATE, EXP_COMPL_DATE and STATUS_DATE take the dates passed, at midnight;
			// ADD_DATE and CHG_DATE get the current time.
			pstmt.setTimestamp(2, tranDate != null ? Timestamp.valueOf(tranDate.atStartOfDay()) : null);
			pstmt.setString(3, userCode);
			pstmt.setString(4, taskDesc);
			pstmt.setString(5, taskType);
			pstmt.setString(6, taskDomain);
			pstmt.setString(7, taskCode);
			pstmt.setString(8, userIdAssigned); // Set USER_ID__ASSIGNED field
			pstmt.setTimestamp(9, expComplDate != null ? Timestamp.valueOf(expComplDate.atStartOfDay()) : null);
			pstmt.setString(10, currStatus);
			pstmt.setTimestamp(11, statusDate != null ? Timestamp.valueOf(statusDate.atStartOfDay()) : null);
			pstmt.setString(12, complRemarks);
			pstmt.setTimestamp(13, Timestamp.valueOf(LocalDateTime.now()));
			pstmt.setString(14, addUser);
			pstmt.setString(15, addTerm);
			pstmt.setTimestamp(16, Timestamp.valueOf(LocalDateTime.now()));
			pstmt.setString(17, chgUser);
			pstmt.setString(18, chgTerm);
			pstmt.setString(19, refser);
			pstmt.setString(20, refId);

			int insCnt = pstmt.executeUpdate();
			// The commit happens only when executeUpdate reports a written row. With a count of
			// zero nothing is committed, yet the method still returns its success text.
			if (insCnt > 0) {
				conn.commit();
			}

		} catch (Exception e) {
			BaseLogger.log("0", null, null,
					"user_task.writeApiCallLog() Exception message.........:" + E12GenericUtility.getStackTrace(e));
			// Any failure, including token resolution, is wrapped in ITMException; the finally
			// block still closes what was opened.
			throw new ITMException(e);
		} finally {
			try {
				// rs is never assigned in this method, so this check always finds null.
				if (rs != null) {
					rs.close();
					rs = null;
				}
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
				if (conn != null) {
					conn.close();
					conn = null;
				}

			} catch (Exception e) {
				BaseLogger.log("3", null, null, "UserTask finally Exception message.........:" + E12GenericUtility.getStackTrace(e));
			}
		}
		return "Insert into USER_TASKS Is Successfull";

	}

}
