/*
 * Reads and inserts rows of the USER_TASKS table for a caller identified by a JWT token. Each
 * public method builds a UserInfoBean from the token through APIUtility and uses it to open a
 * connection to the transaction database. The read method selects rows by REF_SER and REF_ID and
 * returns them as a JSON array string. The short addUserTask generates a TRAN_ID from the
 * USER_TASKS_SEQ sequence, fills default values and passes everything to the long addUserTask,
 * which binds all twenty columns and commits once a row is inserted.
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
	 * Set again from the token on every call to getUserTasksService; both addUserTask methods
	 * declare a local userInfo that shadows this field.
	 */
	private UserInfoBean userInfo = null;

		// receive USER_TASK data based on REF_SER and REF_ID 
		public String getUserTasksService(String refser, String refId, String tokenIDfromHeader) throws Exception {

			 BaseLogger.log("3", null, null, "Inside the getUserTasksService():"); 
				
			 PreparedStatement pstmt = null;
				ResultSet resultSet = null;
				Connection connection = null;
				JSONArray jsonArray = new JSONArray();
			
				// Create UserInfo from JWTToken via Util class, on every call
				{
					APIUtility apiUtility = new APIUtility();
					userInfo = apiUtility.createUserInfoFromJWTToken(tokenIDfromHeader);
		
					String transDB = userInfo.getTransDB();
					String tableName = "USER_TASKS";

					BaseLogger.log("3", null, null, "USER_INFO created from TOKEN: [" + userInfo + "]");
		
					// Only the table name is joined into the SQL text; the two key values are
					// bound as parameters.
					String query = "SELECT * FROM " + tableName + " WHERE REF_SER = ? AND REF_ID = ?";
					try {
						ConnDriver connDriver = new ConnDriver();
						connection = connDriver.getConnectDB(transDB);
						pstmt = connection.prepareStatement(query);
						pstmt.setString(1, refser);
						pstmt.setString(2, refId);
						resultSet = pstmt.executeQuery();
		
						ResultSetMetaData metaData = resultSet.getMetaData();
						int columnCount = metaData.getColumnCount();
		
						// Each row becomes one JSONObject keyed by column label, read with
						// getString, so every column, dates included, comes back as text; a SQL
						// NULL leaves its key out, since org.json's put drops a key whose value is
						// null, and no matching rows give "[]".
						while (resultSet.next()) {
							JSONObject jsonObject = new JSONObject();
							for (int i = 1; i <= columnCount; i++) {
								String columnName = metaData.getColumnLabel(i);
								jsonObject.put(columnName, resultSet.getString(columnName));
		
							}
		
							jsonArray.put(jsonObject);
						}
					} catch (SQLException e) {
						BaseLogger.log("3", null, null, "Error occurred while retrieving user tasks: " + e.getMessage());
						e.printStackTrace();
						throw e;
					}finally {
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
				BaseLogger.log("3", null, null, "jsonArray: [" + jsonArray.toString() + "]");
				return jsonArray.toString();
			}
		
		// adds a user task, filling the remaining columns with default values
		public String addUserTask( String refId,String refser,
				String taskDesc,String userIdAssigned,String tokenIDfromHeader) throws ITMException {
		
			BaseLogger.log("3", null, null,"addUserTask() method is Called ...");

				String userCode = ""; 
				CommonDBAccessEJB commonDBAccessEJB = new CommonDBAccessEJB();
				UserInfoBean userInfo = null;
				// The local was just set to null, so this branch runs every time and the token is
				// parsed on each call.
				if (userInfo == null) {
					APIUtility apiUtility = new APIUtility();
					userInfo = apiUtility.createUserInfoFromJWTToken(tokenIDfromHeader);
		
					BaseLogger.log("3", null, null, "USER_INFO created from TOKEN: [" + userInfo + "]");
				
				}
		
			// The new TRAN_ID comes from the USER_TASKS_SEQ sequence in the transaction database
			// named by the token, and must exist before the insert because the long addUserTask
			// binds it as the first column.
			String tranID  = commonDBAccessEJB.generateSeq("USER_TASKS_SEQ",10, userInfo.getTransDB());

			BaseLogger.log("3", null, null," generated tranID :: "+ tranID);

			// TRAN_DATE,
			LocalDate tranDate = LocalDate.now();
			//USER_ID
			userCode = userInfo.getLoginCode();
		
			// Text columns default to empty strings, and the date columns default to today's date.
			String taskType = ""; // TASK_TYPE,
			String taskDomain = ""; // TASK_DOMAIN,
			String taskCode = "";// TASK_CODE,
			LocalDate expComplDate = LocalDate.now() ; //EXP_COMPL_DATE,
			String currStatus = ""; // CURR_STATUS,
			LocalDate statusDate = LocalDate.now(); // STATUS_DATE,
			String complRemarks = "";
			LocalDate addDate =  LocalDate.now(); // ADD_DATE,
			String  addUser = ""; // ADD_USER,
			String  addTerm = ""; // ADD_TERM,
			String  chgTerm = ""; // CHG_TERM,
			String  chgUser = ""; // CHG_USER,
			
			// The message returned by the insert is discarded; any failure reaches the caller as
			// an ITMException, so reaching the next line means the row was written.
			addUserTask(tranID,tranDate,userCode,refId,refser,taskDesc,userIdAssigned,tokenIDfromHeader,taskType,taskDomain,taskCode,expComplDate,currStatus,statusDate,complRemarks,addDate,addUser,addTerm,chgTerm,chgUser);
			return "Success";
		}
	 
	 // Inserts a row into USER_TASKS
	 public String addUserTask(String tranID,LocalDate tranDate,String userCode,String refId,String refser,
			String taskDesc,String userIdAssigned,String tokenIDfromHeader,String taskType,String taskDomain,String taskCode,LocalDate expComplDate,
			String currStatus,LocalDate statusDate,String complRemarks,LocalDate addDate,String  addUser,String  addTerm,String  chgTerm,String  chgUser)throws ITMException {
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		BaseLogger.log("3", null, null, "addUserTask Called ::");

		ConnDriver connDriver = new ConnDriver();
		try {

			UserInfoBean userInfo = null;
			// The token is parsed again here, and this userInfo is used only to choose the
			// connection, which is opened from the whole bean rather than from the transDB string
			// used by getUserTasksService.
			if (userInfo == null) {
				APIUtility apiUtility = new APIUtility();
				userInfo = apiUtility.createUserInfoFromJWTToken(tokenIDfromHeader);
	
				BaseLogger.log("3", null, null, "USER_INFO created from TOKEN: [" + userInfo + "]");
			
			} 
			BaseLogger.log("3", null, null, " userCode : ["+ userCode + "]");

			String sqlQuery = "INSERT INTO USER_TASKS (TRAN_ID, TRAN_DATE, USER_ID, TASK_DESCR, TASK_TYPE, TASK_DOMAIN, TASK_CODE, USER_ID__ASSIGNED, EXP_COMPL_DATE, CURR_STATUS, STATUS_DATE, COMPL_REMARKS, ADD_DATE, ADD_USER, ADD_TERM, CHG_DATE, CHG_USER, CHG_TERM, REF_SER, REF_ID) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

			conn = connDriver.getConnectDB(userInfo);
			pstmt = conn.prepareStatement(sqlQuery);

			pstmt.setString(1, tranID);
			// TRAN_DATE, EXP_COMPL_DATE and STATUS_DATE take the dates passed, at midnight.
			pstmt.setTimestamp(2, tranDate != null ? Timestamp.valueOf(tranDate.atStartOfDay()) : null);// TRAN_DATE,
			pstmt.setString(3, userCode);// USER_ID
			pstmt.setString(4, taskDesc);// TASK_DESCR
			pstmt.setString(5,taskType); // TASK_TYPE
			pstmt.setString(6,taskDomain); // TASK_DOMAIN
			pstmt.setString(7,taskCode); // TASK_CODE
			pstmt.setString(8, userIdAssigned); // USER_ID__ASSIGNED
			// A null date binds SQL NULL instead of failing.
			pstmt.setTimestamp(9, expComplDate != null ? Timestamp.valueOf(expComplDate.atStartOfDay()) : null); //EXP_COMPL_DATE,
			pstmt.setString(10,currStatus); // CURR_STATUS
			pstmt.setTimestamp(11, statusDate != null ? Timestamp.valueOf(statusDate.atStartOfDay()) : null); // STATUS_DATE,
			pstmt.setString(12,complRemarks); // COMPL_REMARKS
			// ADD_DATE and CHG_DATE are stamped with the current date and time at the moment of
			// insert.
			pstmt.setTimestamp(13, Timestamp.valueOf(LocalDateTime.now())); // ADD_DATE,
			pstmt.setString(14, addUser); // ADD_USER,
			pstmt.setString(15, addTerm); // ADD_TERM,
			pstmt.setTimestamp(16, Timestamp.valueOf(LocalDateTime.now())); // CHG_DATE,
			pstmt.setString(17,chgUser); // CHG_USER
			pstmt.setString(18, chgTerm); // CHG_TERM,
			pstmt.setString(19, refser); // REF_SER
			pstmt.setString(20, refId); // REF_ID
			
			
			// A single-row INSERT reports a count of 1, so the commit runs; a count of 0 leaves
			// nothing to commit.
			int insCnt = pstmt.executeUpdate();
			if (insCnt > 0) {
				conn.commit();
			}
		} catch (Exception e) {
			BaseLogger.log("0", null, null,"user_task.writeApiCallLog() Exception message.........:" + E12GenericUtility.getStackTrace(e));
			throw new ITMException(e);
			

		} finally {
			// All closes share one try, and a failure while closing is only logged, so it never
			// replaces the outcome of the insert.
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
				BaseLogger.log("3", null, null,"UserTask finally Exception message.........:" + E12GenericUtility.getStackTrace(e));
			}
		}
		// Returned only when no exception was thrown above.
		return "Insert into USER_TASKS Is Successfull";
	}



	
    
}
