/*
 * Reads and writes rows of the USER_TASKS table for one REF_SER and REF_ID pair, resolving the
 * caller's user and database from a JWT token through APIUtility. The reading method turns each
 * matching row into a JSON object keyed by column label and returns the whole array as text. The
 * short addUserTask fills blank defaults, draws a transaction id from the USER_TASK_SEQ sequence,
 * and hands everything to the full overload, which binds twenty parameters into one INSERT and
 * commits. Each method opens its own connection and closes it in a finally block.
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
	 * The user of the last getUserTasksService call, taken from its token.
	 */
	private UserInfoBean userInfo = null;

	/**
	 * Returns a JSON array string; with no matching rows the result is an empty array "[]".
	 */
	public String getUserTasksService(String refser, String refId, String tokenIDfromHeader) throws Exception {
		BaseLogger.log("3", null, null, "Inside the getUserTasksService():");
		PreparedStatement pstmt = null;
		ResultSet resultSet = null;
		Connection connection = null;
		JSONArray jsonArray = new JSONArray();

		// Every call reads its own token and runs the query.
		{
			APIUtility apiUtility = new APIUtility();
			userInfo = apiUtility.createUserInfoFromJWTToken(tokenIDfromHeader);
			String transDB = userInfo.getTransDB();
			String tableName = "USER_TASKS";
			BaseLogger.log("3", null, null,
					"USER_INFO created from TOKEN: [" + userInfo + "]");
			String query = "SELECT * FROM " + tableName + " WHERE REF_SER = ? AND REF_ID = ?";
			try {
				ConnDriver connDriver = new ConnDriver();
				// Connects by the transaction database name taken from the token, whereas the
				// insert path connects with the user bean itself.
				connection = connDriver.getConnectDB(transDB);
				pstmt = connection.prepareStatement(query);
				pstmt.setString(1, refser);
				pstmt.setString(2, refId);
				resultSet = pstmt.executeQuery();

				ResultSetMetaData metaData = resultSet.getMetaData();
				int columnCount = metaData.getColumnCount();

				// Iterate over the result set
				while (resultSet.next()) {
					JSONObject jsonObject = new JSONObject();

					// Add column names and values to JSON object
					for (int i = 1; i <= columnCount; i++) {
						String columnName = metaData.getColumnLabel(i);
						// Values are read as strings by label; a SQL NULL gives null, and
						// org.json's put removes the key, so such columns are absent from that
						// object. For example a row with REF_SER 'A' and a null REF_ID becomes
						// {"REF_SER":"A"} with no REF_ID key.
						jsonObject.put(columnName, resultSet.getString(columnName));
					}

					// Add JSON object to JSON array
					jsonArray.put(jsonObject);
				}
			} catch (SQLException e) {
				// SQL errors are logged and, like other exceptions, propagate after the finally
				// block closes resources.
				BaseLogger.log("3", null, null,
						"Error occurred while retrieving user tasks: " + e.getMessage());
				e.printStackTrace();
				throw e;
			} finally {
				// Each close has its own guard, so a failure closing one resource does not skip
				// closing the others.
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
		}
		BaseLogger.log("3", null, null,
				"jsonArray: [" + jsonArray.toString() + "]");
		return jsonArray.toString();
	}

	public String addUserTask(String refId, String refser, String taskDesc, String userIdAssigned,
			String tokenIDfromHeader) throws ITMException {
		BaseLogger.log("3", null, null, "addUserTask() is  Called");
		// Every date here comes from the current clock, so the transaction, expected completion,
		// status and add dates all carry the same day.
		LocalDate tranDate = LocalDate.now();
		CommonDBAccessEJB commonDBAccessEJB = new CommonDBAccessEJB();
		String tranID = commonDBAccessEJB.generateSeq("USER_TASK_SEQ", 15, new APIUtility().createUserInfoFromJWTToken(tokenIDfromHeader).getTransDB());
		// Unset text columns default to a single space, so the insert binds a space rather than
		// null.
		String taskDescr = " ";
		String taskType = " ";
		String taskDomain = " ";
		String taskCode = " ";
		LocalDate expComplDate = LocalDate.now();
		String currStatus = " ";
		LocalDate statusDate = LocalDate.now();
		String complRemarks = " ";
		LocalDate addDate = LocalDate.now();
		String addUser = " ";
		String addTerm = " ";
		String chgTerm = " ";
		String chgUser = " ";
		// Any ITMException from the insert propagates, so "Success" is returned only after the
		// insert call has completed.
		addUserTask(tranID, tranDate, refId, refser, taskDesc, userIdAssigned, tokenIDfromHeader, taskDescr, taskType,
				taskDomain, taskCode, expComplDate, currStatus, statusDate, complRemarks, addDate, addUser, addTerm,
				chgTerm, chgUser);

		return "Success";
	}


public String addUserTask( String tranID,LocalDate tranDate, String refId, String refser,String taskDesc,String userIdAssigned,
		String tokenIDfromHeader,String taskDescr,String taskType,String taskDomain,String taskCode,LocalDate expComplDate, 
		String currStatus, LocalDate statusDate,String complRemarks,LocalDate addDate,String addUser, String addTerm,
		String chgTerm,String chgUser) throws ITMException  {
	
	Connection conn = null;
	 PreparedStatement pstmt = null;
	 ResultSet rs = null;
	 BaseLogger.log("3", null, null, "addUserTask Called ::");
	 ConnDriver connDriver = new ConnDriver();
	 String userCode = "";
	 try {
		
		 UserInfoBean userInfo = null;
			// This local shadows the field and starts null, so the token is always parsed here,
			// regardless of any cached user.
			if (userInfo == null) 
			{
			          APIUtility apiUtility = new APIUtility();
				userInfo=apiUtility.createUserInfoFromJWTToken(tokenIDfromHeader);
				BaseLogger.log("3", null, null, "USER_INFO created from TOKEN: [" + userInfo + "]");
			}
			userCode = userInfo.getLoginCode();
			BaseLogger.log("3", null, null, "APIUtility.writeApiCallLog() userCode : [" + userCode + "]");
		 
	     String sqlQuery = "INSERT INTO USER_TASKS (TRAN_ID, TRAN_DATE, USER_ID, " +
	                       "TASK_DESCR, TASK_TYPE, TASK_DOMAIN, TASK_CODE, USER_ID__ASSIGNED, EXP_COMPL_DATE, CURR_STATUS, " +
	                       "STATUS_DATE, COMPL_REMARKS, ADD_DATE, ADD_USER, ADD_TERM, CHG_DATE, CHG_USER, CHG_TERM, REF_SER, REF_ID) " +
	                       "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		
		
		 // Here the connection is obtained from the user bean rather than from a database name.
		 conn = connDriver.getConnectDB(userInfo);
		 pstmt = conn.prepareStatement(sqlQuery);
	     pstmt.setString(1, tranID);
	     pstmt.setTimestamp(2, tranDate != null ? Timestamp.valueOf(tranDate.atStartOfDay()) : null);
	     pstmt.setString(3, userCode);
	     pstmt.setString(4, taskDesc);
	     pstmt.setString(5, taskType);
	     pstmt.setString(6, taskDomain);
	     pstmt.setString(7, taskCode);
	     pstmt.setString(8, userIdAssigned);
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
	      // A single-row insert reports 1; the commit runs only when a row was written, and the
	      // connection is closed in finally either way.
	      if (insCnt > 0)
	      {
	      
	    	  conn.commit();
	      }
	 }catch (Exception e) {
			// Any failure, including connection or token errors, is logged at level 0 with its
			// full stack trace and rethrown wrapped in ITMException.
			BaseLogger.log("0", null, null, "user_task.writeApiCallLog() Exception message.........:" + E12GenericUtility.getStackTrace(e));
			throw new ITMException(e);
		}
	 finally {
			try {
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
					// Errors while closing are only logged, so they never replace the method's
					// return value or its ITMException.
					BaseLogger.log("3", null, null, "UserTask finally Exception message.........:" + E12GenericUtility.getStackTrace(e));
				}
	 }
	 return "Insert into USER_TASKS Is Successfull";

	}

}
