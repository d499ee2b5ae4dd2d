/*
 * Reads and writes rows of the USER_TASKS table for a caller identified by a JWT token.
 * getUserTasksService builds user info from the token into the userInfo field on every call, connects
 * to that user's transaction database, selects rows by reference series and id, and returns them as
 * a JSON array string. The short addUserTask overload draws a new transaction id from a sequence in
 * the database of the token's user, fills the optional columns with blanks or nulls, and hands off
 * to the full overload. The full overload rebuilds user info from the token and inserts one row.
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
	 * The user of the last getUserTasksService call; the addUserTask overloads read the token
	 * instead.
	 */
	private UserInfoBean userInfo = null;

	public String getUserTasksService(String refser, String refId, String tokenIDfromHeader) throws Exception {
		
		BaseLogger.log("3",null,null,"Inside the getUserTasksService():");
		
		PreparedStatement pstmt = null;
		ResultSet resultSet = null;
		Connection connection=null;
		
		JSONArray jsonArray = new JSONArray();
		
		// Every call reads its own token and runs the query.
		{
			APIUtility apiUtility = new APIUtility();
			userInfo = apiUtility.createUserInfoFromJWTToken(tokenIDfromHeader);
			String transDB = userInfo.getTransDB();
			String tableName = "USER_TASKS";
	
			BaseLogger.log("3",null,null,"USER_INFO created from TOKEN: [" + userInfo + "]");
	
			// The table name is fixed; only the two reference values are bound as parameters.
			String query = "SELECT * FROM " + tableName + " WHERE REF_SER = ? AND REF_ID = ?";
			try {
				ConnDriver connDriver=new ConnDriver();
				connection=connDriver.getConnectDB(transDB);
				
				pstmt = connection.prepareStatement(query);
				pstmt.setString(1, refser);
				pstmt.setString(2, refId);
				
				resultSet = pstmt.executeQuery();
				ResultSetMetaData metaData = resultSet.getMetaData();
				int columnCount = metaData.getColumnCount();
	
				// Each row becomes one JSON object keyed by column label; org.json's put removes a
				// key whose value is null, so a NULL column leaves that key out of the row's
				// object.
				while (resultSet.next()) {
					JSONObject jsonObject = new JSONObject();
					for (int i = 1; i <= columnCount; i++) {
						String columnName = metaData.getColumnLabel(i);
						jsonObject.put(columnName, resultSet.getString(columnName));
					}
					jsonArray.put(jsonObject);
				}
	
			} catch (SQLException e) {
				// SQL errors are logged and passed on to the caller.
				BaseLogger.log("3",null,null,"Error occurred while retrieving user tasks: " + e.getMessage());
				e.printStackTrace();
				throw e;
			} finally {
				// Close resources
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
		BaseLogger.log("3",null,null,"jsonArray: [" + jsonArray.toString() + "]");
		return jsonArray.toString();
	}

	/**
	 * The sequence is drawn in the transaction database of the token's user.
	 */
	public String addUserTask(String refId, String refser, String taskDesc, String userIdAssigned,String tokenIDfromHeader)throws ITMException{
		BaseLogger.log("3",null,null,"addUserTask() is  Called");
		
		LocalDate tranDate = LocalDate.now();

		CommonDBAccessEJB commonDBAccessEJB = new CommonDBAccessEJB();
		
		// TRAN_ID comes from the USER_TASK_SEQ sequence in the transaction database.
		String tranID = commonDBAccessEJB.generateSeq("USER_TASK_SEQ", 15, new APIUtility().createUserInfoFromJWTToken(tokenIDfromHeader).getTransDB());
		// The optional columns get a single space, or null for dates, and are passed unchanged to
		// the full overload.
		String taskDescr=" ";
		String taskType=" ";
		String taskDomain = " ";
		String taskCode=" ";
		LocalDate expComplDate=null;
		String currStatus=" ";
		LocalDate statusDate = null;
		String complRemarks = " ";
		LocalDate addDate = null;
		String addUser = " ";
		String addTerm = " ";
		String chgTerm = " ";
		String chgUser = " ";
		return addUserTask(tranID, tranDate, refId, refser, taskDesc, userIdAssigned, tokenIDfromHeader,taskDescr, taskType, taskDomain, taskCode, expComplDate, currStatus, statusDate, complRemarks, addDate, addUser, addTerm, chgTerm, chgUser);
		
	}
	
	public String addUserTask(String tranID, LocalDate tranDate, String refId, String refser, String taskDesc, String userIdAssigned,String tokenIDfromHeader,String taskDescr, String taskType, String taskDomain, String taskCode, LocalDate expComplDate, String currStatus, LocalDate statusDate, String complRemarks, LocalDate addDate, String addUser, String addTerm, String chgTerm, String chgUser) throws ITMException {
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		BaseLogger.log("3",null,null,"addUserTask Called ::");

		ConnDriver connDriver = new ConnDriver();

		String userCode = "";
		
		
		 try {
	            // This local shadows the field and starts null, so user info is always rebuilt
	            // from the token here.
	            UserInfoBean userInfo =null ;
				if (userInfo == null) {
					APIUtility apiUtility=new APIUtility();
					userInfo = apiUtility.createUserInfoFromJWTToken(tokenIDfromHeader);
					BaseLogger.log("3",null,null,"USER_INFO created from TOKEN: ["+userInfo+"]");
				}
						
				userCode=userInfo.getLoginCode();
				BaseLogger.log("3",null,null,"APIUtility.writeApiCallLog() userCode : ["+userCode+"]");
	            
	            String sqlQuery = "INSERT INTO USER_TASKS (TRAN_ID, TRAN_DATE, USER_ID, TASK_DESCR, TASK_TYPE, TASK_DOMAIN, TASK_CODE, USER_ID__ASSIGNED, EXP_COMPL_DATE, CURR_STATUS, STATUS_DATE, COMPL_REMARKS, ADD_DATE, ADD_USER, ADD_TERM, CHG_DATE, CHG_USER, CHG_TERM, REF_SER, REF_ID) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	            
	             conn = connDriver.getConnectDB(userInfo);
	            
	             pstmt = conn.prepareStatement(sqlQuery);

	            // Set values for the parameters
	             pstmt.setString(1, tranID);
	             // TRAN_DATE takes the date passed, at midnight.
	             pstmt.setTimestamp(2, tranDate != null ? Timestamp.valueOf(tranDate.atStartOfDay()) : null);
	             pstmt.setString(3, userCode);
	             pstmt.setString(4, taskDesc);
	             pstmt.setString(5, taskType);
	             pstmt.setString(6, taskDomain);
	             pstmt.setString(7, taskCode);
	             pstmt.setString(8, userIdAssigned);
	             // A null date is bound as SQL NULL; any other date is stored as a timestamp at
	             // midnight of that day.
	             pstmt.setTimestamp(9, expComplDate != null ? Timestamp.valueOf(expComplDate.atStartOfDay()) : null); // Convert to Timestamp
	             pstmt.setString(10, currStatus);
	             pstmt.setTimestamp(11, statusDate != null ? Timestamp.valueOf(statusDate.atStartOfDay()) : null); // Convert to Timestamp
	             pstmt.setString(12, complRemarks);
	             // ADD_DATE and CHG_DATE both take the insert time, each read separately from the
	             // clock.
	             pstmt.setTimestamp(13, Timestamp.valueOf(LocalDateTime.now()));
	             pstmt.setString(14, addUser);
	             pstmt.setString(15, addTerm);
	             pstmt.setTimestamp(16, Timestamp.valueOf(LocalDateTime.now()));
	             pstmt.setString(17, chgUser);
	             pstmt.setString(18, chgTerm);
	             pstmt.setString(19, refser);
	             pstmt.setString(20, refId);

	            int insCnt = pstmt.executeUpdate();
	            
	            // The commit runs only when at least one row was inserted.
	            if (insCnt > 0)
	            	conn.commit();
	        }
		 
		 
		 catch(Exception e)
		{
			 // Any failure, including token parsing and connection errors, is logged and rethrown
			 // wrapped in ITMException, so the message below is returned only after executeUpdate
			 // has finished.
			 BaseLogger.log("0",null,null,"user_task.writeApiCallLog() Exception message.........:"+E12GenericUtility.getStackTrace(e));
             throw new ITMException(e);
		}
	 finally {
		 
		 // Close errors are only logged, so they never replace the result or an exception from the
		 // try block.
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
	        	BaseLogger.log("3",null,null,"UserTask finally Exception message.........:"+E12GenericUtility.getStackTrace(e));
	        }
	 }
	// The fixed message is returned even when the update count was zero.
	return "Insert into USER_TASKS Is Successfull";
}
	}
