/*
 * Exposes REST endpoints under /telegrambot that link Telegram chats to people held in the
 * database, store and check one-time codes, and hand webhook traffic to TelegramBotUtility. The
 * lookup endpoints probe several tables in a fixed order and stop at the first that returns a
 * non-empty email or code; the private helpers pad empty results so callers can index them without
 * bounds checks. Each request opens its own connection through ConnDriver, either the "Driver" one
 * or one named by the SCHEMA_NAME that the ENTERPRISE table gives for the request's enterprise.
 * Most endpoints swallow errors and still answer 200 with JSON, so callers must read the status
 * fields. verifyOtp reads the USER_ACC_CHANNEL_REG rows that addUserOtp writes.
 */
package ibase.webService;

import ibase.communication.telegram.TelegramBotUtility;
import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.webitm.ejb.DBAccessEJB;
import ibase.webitm.utility.ITMException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

/**
 * Holds no fields, so every method works only from its arguments and the connections it opens
 * itself.
 */
@Path("/telegrambot")
public class TelegramBotService {

	/**
	 * Finds the person whose code or phone equals userId by probing Users, SUPPLIER, CUSTOMER,
	 * SALES_PERS, TRANSPORTER and EMPLOYEE in that order, moving on while the email found so far
	 * is null or empty. userType is the letter of the last table probed, so when no table has an
	 * email the reply is email "not found", userType "E" and an empty userCode.
	 */
	@GET
	@Path("/getUsersDetails")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getUsersDetails(@QueryParam("userId") String userId) {
		BaseLogger.log("3", null, null,
				"[TelegarmBotService] : getUserEmail :userId: " + userId);
		String email = null;
		String userCode = null;
		String userType = null;
		ArrayList<String> usersDetails = new ArrayList<String>();
		JSONObject resultJson = new JSONObject();
		try {
			// Trimming first makes an all-blank id take the else branch instead of querying every
			// table.
			if (userId != null) userId = userId.trim();
			if (userId != null && userId.length() != 0) {
				usersDetails = getUsersDetails("Users", "email_id", "CODE",
						"MOBILE_NO", userId);
				// The helper always returns at least two items, so these get calls cannot go out
				// of bounds; when several rows match, only the first row's email and code are
				// read.
				email = usersDetails.get(0);
				userCode = usersDetails.get(1);
				userType = "U";
				BaseLogger.log("3", null, null,
						"[TelegarmBotService] : getUserEmail :-- called from users table");
				if (email == null || email.equals("") || email.length() == 0) {
					usersDetails = getUsersDetails("SUPPLIER", "EMAIL_ADDR",
							"SUPP_CODE", "TELE1,TELE2,TELE3", userId);
					email = usersDetails.get(0);
					userCode = usersDetails.get(1);
					userType = "S";
					BaseLogger
							.log("3",
									null,
									null,
									"[TelegarmBotService] : getUserEmail :-- alled from SUPPLIER table");
				}
				if (email == null || email.equals("") || email.length() == 0) {
					usersDetails = getUsersDetails("CUSTOMER", "EMAIL_ADDR",
							"CUST_CODE", "TELE1,TELE2,TELE3", userId);
					email = usersDetails.get(0);
					userCode = usersDetails.get(1);
					userType = "C";
					BaseLogger
							.log("3",
									null,
									null,
									"[TelegarmBotService] : getUserEmail :-- called from CUSTOMER table");
				}
				if (email == null || email.equals("") || email.length() == 0) {
					usersDetails = getUsersDetails("SALES_PERS", "EMAIL_ADDR",
							"SALES_PERS", "TELE1,TELE2,TELE3", userId);
					email = usersDetails.get(0);
					userCode = usersDetails.get(1);
					userType = "P";
					BaseLogger
							.log("3",
									null,
									null,
									"[TelegarmBotService] : getUserEmail :-- called from SALES_PERS table");
				}
				if (email == null || email.equals("") || email.length() == 0) {
					usersDetails = getUsersDetails("TRANSPORTER",
							"EMAIL_ADDR", "TRAN_CODE", "TELE1,TELE2,TELE3",
							userId);
					email = usersDetails.get(0);
					userCode = usersDetails.get(1);
					userType = "T";
					BaseLogger
							.log("3",
									null,
									null,
									"[TelegarmBotService] : getUserEmail :-- called from TRANSPORTER table");
				}
				if (email == null || email.equals("") || email.length() == 0) {
					usersDetails = getUsersDetails("EMPLOYEE", "EMAIL_ID_OFF",
							"EMP_CODE", "CUR_TELE1,CUR_TELE2,CUR_TELE3", userId);
					email = usersDetails.get(0);
					userCode = usersDetails.get(1);
					userType = "E";
					BaseLogger
							.log("3",
									null,
									null,
									"[TelegarmBotService] : getUserEmail :-- called from EMPLOYEE table");
				}
				BaseLogger
						.log("3", null, null, "[TelegarmBotService] : getUserEmail :-email- "
								+ email);
				BaseLogger.log("3",
						null,
						null,
						"[TelegarmBotService] : getUserEmail :-userType- "
								+ userCode);
				BaseLogger.log("3",
						null,
						null,
						"[TelegarmBotService] : getUserEmail :-userType- "
								+ userType);
			} else
				email = null;
			// email is null here only when userId was blank; userCode and userType are then null
			// too, and org.json's put drops a key whose value is null, so the reply is just
			// {"email":"not found"}.
			email = (email != null) ? email : "not found";
			resultJson.put("email", email);
			resultJson.put("userCode", userCode);
			resultJson.put("userType", userType);
		} catch (Exception ex) {
			BaseLogger.log("3", null, null,
					"[TelegarmBotService] : getUserEmail :Exception:" + ex);
		}
		return Response.status(Response.Status.OK).entity(resultJson.toString()).build();
	}

	/**
	 * Resolves an email address, or a phone number in the same parameter, to an entity by probing
	 * USERS, CUSTOMER, SUPPLIER, SALES_PERS, STRG_CUSTOMER and TRANSPORTER in that order, tagging
	 * the hit U, C, S, P, G or T. The enterprise picks the schema for every table except USERS.
	 * When nothing matches, isError is "Y" and message is "Not Found"; on a hit isError is "N".
	 */
	@GET
	@Path("/getUsersDetailsByEmail")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getUsersDetailsByEmail(
			@QueryParam("emailId") String email,
			@QueryParam("enterprise") String enterprise) {
		BaseLogger.log("3", null, null,
				"[TelegarmBotService] : getUsersDetailsByEmail :email: "
						+ email);
		String userType = "";
		String userName = "";
		String message = "";
		String emailId = "";
		String userCode = "";
		String entity_type = "";
		String entity_code = "";
		String isError = "";
		List<String> userDetail = new ArrayList<>();
		JSONObject resultJson = new JSONObject();
		try {
			email = email.trim();
			if (email != null && email.length() != 0) {
				BaseLogger.log("3", null, null,
						"[TelegarmBotService] : Find email in USERS");
				userDetail = getUserDetailsByMail("USERS", "CODE",
						"USER_TYPE", "NAME", "EMAIL_ID", "MOBILE_NO", email,
						enterprise);
				// An empty code is the no-match signal, because the helper pads a miss with three
				// empty strings.
				entity_code = userDetail.get(0);
				if (!entity_code.equals("")) {
					userType = userDetail.get(1);
					userName = userDetail.get(2);
					message = "";
					emailId = email;
					userCode = userDetail.get(0);
					entity_type = "U";
					entity_code = userDetail.get(0);
					isError = "N";
				}
				// Each later probe runs only while entity_code is still empty, so the first table
				// with a match wins.
				if (entity_code.equals("")) {
					BaseLogger.log("3", null, null,
							"[TelegarmBotService] : Find email in CUSTOMER");
					userDetail = getUserDetailsByMail("CUSTOMER", "CUST_CODE",
							"CUST_TYPE", "CUST_NAME", "EMAIL_ADDR",
							"TELE1,TELE2,TELE3", email, enterprise);
					entity_code = userDetail.get(0);
					if (!entity_code.equals("")) {
						userType = userDetail.get(1);
						userName = userDetail.get(2);
						message = "";
						emailId = email;
						userCode = userDetail.get(0);
						entity_type = "C";
						entity_code = userDetail.get(0);
						isError = "N";
					}
				}
				if (entity_code.equals("")) {
					BaseLogger.log("3", null, null,
							"[TelegarmBotService] : Find email in SUPPLIER");
					userDetail = getUserDetailsByMail("SUPPLIER", "SUPP_CODE",
							"SUPP_TYPE", "SUPP_NAME", "EMAIL_ADDR",
							"TELE1,TELE2,TELE3", email, enterprise);
					entity_code = userDetail.get(0);
					if (!entity_code.equals("")) {
						userType = userDetail.get(1);
						userName = userDetail.get(2);
						message = "";
						emailId = email;
						userCode = userDetail.get(0);
						entity_type = "S";
						entity_code = userDetail.get(0);
						isError = "N";
					}
				}
				if (entity_code.equals("")) {
					BaseLogger.log("3", null, null,
							"[TelegarmBotService] : Find email in SALES_PER");
					userDetail = getUserDetailsByMail("SALES_PERS",
							"SALES_PERS", "SP_TYPE", "SP_NAME", "EMAIL_ADDR",
							"TELE1,TELE2,TELE3", email, enterprise);
					entity_code = userDetail.get(0);
					if (!entity_code.equals("")) {
						userType = userDetail.get(1);
						userName = userDetail.get(2);
						message = "";
						emailId = email;
						userCode = userDetail.get(0);
						entity_type = "P";
						entity_code = userDetail.get(0);
						isError = "N";
					}
					// These two probes sit inside the SALES_PERS block, which itself runs only
					// after every earlier probe missed, so the effective order is still linear.
					if (entity_code.equals("")) {
						BaseLogger
								.log("3",
										null,
										null,
										"[TelegarmBotService] : Find email in STRG_CUSTOMER");
						userDetail = getUserDetailsByMail("STRG_CUSTOMER",
								"SC_CODE", "CUST_TYPE", "FIRST_NAME",
								"EMAIL_ADDR", "MOBILE_NO", email, enterprise);
						entity_code = userDetail.get(0);
						if (!entity_code.equals("")) {
							userType = userDetail.get(1);
							userName = userDetail.get(2);
							message = "";
							emailId = email;
							userCode = userDetail.get(0);
							entity_type = "G";
							entity_code = userDetail.get(0);
							isError = "N";
						}
					}
					if (entity_code.equals("")) {
						BaseLogger.log("3", null, null,
								"[TelegarmBotService] : Find email in TRANSPORTER");
						// No phone column is passed, so the helper builds "or null=?", which under
						// SQL comparison rules is never true and leaves only the email match.
						userDetail = getUserDetailsByMail("TRANSPORTER",
								"TRAN_CODE", "TRANSPORTER_TYPE", "TRAN_NAME",
								"EMAIL_ADDR", null, email, enterprise);
						entity_code = userDetail.get(0);
						if (!entity_code.equals("")) {
							userType = userDetail.get(1);
							userName = userDetail.get(2);
							message = "";
							emailId = email;
							userCode = userDetail.get(0);
							entity_type = "T";
							entity_code = userDetail.get(0);
							isError = "N";
						}
					}
				}
				// Clears every field so the reply carries no leftovers from a partial probe.
				if (entity_code.equals("")) {
					userType = "";
					userName = "";
					message = "Not Found";
					emailId = "";
					userCode = "";
					entity_type = "";
					entity_code = "";
					isError = "Y";
				}
			}
			BaseLogger.log("3", null, null,
					"[TelegarmBotService] : getUserEmail :-entity_code- "
							+ entity_code);
			BaseLogger.log("3", null, null,
					"[TelegarmBotService] : getUserEmail :-entity_type- "
							+ entity_type);
			BaseLogger.log("3", null, null,
					"[TelegarmBotService] : getUserEmail :-userType- "
							+ userType);
			BaseLogger.log("3", null, null,
					"[TelegarmBotService] : getUserEmail :-emailId- " + emailId);
			BaseLogger.log("3", null, null,
					"[TelegarmBotService] : getUserEmail :-isError- " + isError);
			BaseLogger
					.log("3", null, null,
							"[TelegarmBotService] : getUserEmail :-message- "
									+ message);
			BaseLogger.log("3", null, null,
					"[TelegarmBotService] : getUserEmail :-userName- "
							+ userName);
			BaseLogger.log("3", null, null,
					"[TelegarmBotService] : getUserEmail :-userCode- "
							+ userCode);
			BaseLogger.log("3", null, null,
					"[TelegarmBotService] : getUserEmail :-userCode- "
							+ userCode);
			resultJson.put("userType", userType);
			resultJson.put("message", message);
			// The trimmed request value is echoed here, not emailId, so the reply carries the
			// searched address even when nothing was found.
			resultJson.put("email", email);
			resultJson.put("userCode", userCode);
			resultJson.put("entity_type", entity_type);
			resultJson.put("entity_code", entity_code);
			resultJson.put("isError", isError);
			resultJson.put("userName", userName);
		} catch (Exception e) {
			BaseLogger
					.log("3",
							null,
							null,
							"[TelegarmBotService] : getUsersDetailsByEmail :Exception:"
									+ e);
		}
		return Response.status(Response.Status.OK).entity(resultJson.toString()).build();
	}

	/**
	 * Replies with the bare enterprise code as the body, or an empty body when no bot row matches
	 * or the query fails.
	 */
	@GET
	@Path("/getEnterprise")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getEnterprise(@QueryParam("botToken") String botToken) {
		BaseLogger.log("3", null, null, " Inisde getEnterprise service");
		String enterprise = getEnterpriseByBot(botToken);
		BaseLogger.log("3", null, null, "enterprise gsb[" + enterprise + "]");
		return Response.status(Response.Status.OK).entity(enterprise)
				.build();
	}

	/**
	 * Looks up the ENTERPRISE whose BOT_ID equals the token on the "Driver" connection. If several
	 * rows match, the last one read wins; an empty string comes back on no match or on any error.
	 */
	public String getEnterpriseByBot(String botToken) {
		BaseLogger.log("3", null, null, " getEnterpriseByBot gsb called. ");
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String enterprise = "";
		try {
			ConnDriver connDriver = new ConnDriver();
			conn = connDriver.getConnectDB("Driver");
			String sql = "SELECT ENTERPRISE FROM ENTERPRISE WHERE BOT_ID=?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, botToken);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				enterprise = rs.getString("ENTERPRISE");
			}
			// Resources are closed on the success path and set to null, so the finally call gets
			// null for those already closed and closes only what an exception left open.
			if (pstmt != null) {
				pstmt.close();
				pstmt = null;
			}
			if (conn != null) {
				conn.close();
				conn = null;
			}
			connDriver = null;
		} catch (Exception e) {
			BaseLogger.log("0", null, null, "Exception in getEnterpriseByBot [" + E12GenericUtility.getStackTrace(e) + "]");
		} finally {
			E12GenericUtility.close(pstmt, conn);
		}
		return enterprise;
	}

	/**
	 * Registers or refreshes the row in USER_ACC_CHANNEL keyed by the chat id (CHANNEL_UUID),
	 * storing user, enterprise, email, token and entity fields. It refuses when the user already
	 * has a Telegram row for a different chat. The status text says whether a row changed; commit
	 * runs only after a change.
	 */
	@POST
	@Path("/addUsersChatid")
	@Produces(MediaType.APPLICATION_JSON)
	public Response addUsersChatid(@FormParam("userEmail") String userEmail,
			@FormParam("chatId") String chatId,
			@FormParam("userId") String userId,
			@FormParam("userType") String userType,
			@FormParam("botToken") String botToken,
			@FormParam("enterprise") String enterprise,
			@FormParam("entityType") String entityType,
			@FormParam("entityCode") String entityCode,
			@FormParam("userName") String userName) {

		// This value must match the APP_ID literal in isTelegramUserExists, or the duplicate-user
		// check and the stored rows would disagree.
		String appId = "TLG_APPVIS";

		String sql = "";
		String[] params;
		boolean recordExist = false;
		int rSet = 0;
		JSONObject resultJson = new JSONObject();
		Connection conn = null;
		PreparedStatement pstmt = null;

		try {
			BaseLogger.log("3", null, null,
					"[TelegarmBotService] :addUsersChatid: userEmail"
							+ userEmail);
			BaseLogger
					.log("3", null, null,
							"[TelegarmBotService] :addUsersChatid: chatId"
									+ chatId);
			BaseLogger
					.log("3", null, null,
							"[TelegarmBotService] :addUsersChatid: userId"
									+ userId);
			BaseLogger
					.log("3", null, null,
							"[TelegarmBotService] :addUsersChatid: userType"
									+ userType);
			BaseLogger.log("3", null, null,
					"[TelegarmBotService] :addUsersChatid: botToken****");

			ConnDriver connDriver = new ConnDriver();
			conn = connDriver.getConnectDB("Driver");

			// This existence check ignores APP_ID, but the UPDATE below also filters on APP_ID, so
			// it changes a row only when the chat id is stored under TLG_APPVIS; otherwise no row
			// changes and the status is "Chat id not Stored".
			recordExist = isRecordExists("USER_ACC_CHANNEL", "CHANNEL_UUID", chatId, conn);
			BaseLogger.log("3", null, null, "[TelegarmBotService] recordExist: "
					+ recordExist);
			if (recordExist) {
				sql = "UPDATE USER_ACC_CHANNEL SET user_id=?, "
						+ "ENTERPRISE=?, "
						+ "CHANNEL_EMAIL_ID=?, " + "TOKEN_ID=?, "
						+ "USER_TYPE=?, "
						+ "ENTERPRISE_ID=?, " + "USERNAME=?, "
						+ "ENTITY_TYPE=?, " + "ENTITY_CODE=? "
						+ "WHERE CHANNEL_UUID=? " + "AND APP_ID=?";
				// Order must follow the placeholders above; enterprise is bound twice, once for
				// ENTERPRISE and once for ENTERPRISE_ID, and chatId and appId fill the WHERE
				// clause.
				params = new String[] { userId, enterprise, userEmail, botToken,
						userType, enterprise, userName, entityType, entityCode,
						chatId, appId };

				BaseLogger.log("3", null, null,
						"[TelegarmBotService] :addUsersChatid: sql" + sql);

			} else {
				// CHANNEL_ID is written as the literal 'T', leaving eleven placeholders for the
				// eleven values in params.
				sql = "INSERT INTO USER_ACC_CHANNEL(CHANNEL_ID,CHANNEL_UUID,USER_ID,ENTERPRISE,CHANNEL_EMAIL_ID,TOKEN_ID,USER_TYPE,APP_ID,ENTERPRISE_ID,USERNAME,ENTITY_TYPE,ENTITY_CODE) VALUES('"
						+ "T" + "',?,?,?,?,?,?,?,?,?,?,?)";
				params = new String[] { chatId, userId, enterprise, userEmail,
						botToken, userType, appId, enterprise, userName,
						entityType, entityCode };
				BaseLogger.log("3", null, null,
						"[TelegarmBotService] :addUsersChatid: sql" + sql);
			}

			// Example: user U1 already has chat 100. A request pairing U1 with chat 200 finds U1
			// present but no (200, U1) row and is refused, while a repeat request with chat 100
			// finds the pair and goes on to write.
			boolean userExist = isTelegramUserExists("USER_ACC_CHANNEL",
					"USER_ID", userId, conn);
			if (userExist && !checkUserChatId(userId, chatId, conn)) {
				resultJson.put("status", "Chat id exist with other User");
			} else {
				pstmt = conn.prepareStatement(sql);
				for (int i = 0; i < params.length; i++) {
					pstmt.setString(i + 1, params[i]);
				}
				// executeUpdate returns the number of rows changed, which decides the status text
				// and whether to commit.
				rSet = pstmt.executeUpdate();

				if (rSet > 0) {
					resultJson.put("status", "Chat id Stored");
					BaseLogger.log("3", null, null,
							"[TelegarmBotService] :addUsersChatid: Chat id Stored");
					conn.commit();
				} else {
					resultJson.put("status", "Chat id not Stored");
					BaseLogger.log("3", null, null,
							"[TelegarmBotService] :addUsersChatid: Chat id not Stored");
				}

				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
				if (conn != null) {
					conn.close();
					conn = null;
				}
			}
		} catch (Exception ex) {
			BaseLogger.log("3", null, null,
					"[TelegarmBotService] :addUsersChatid: Exception: " + ex);
		} finally {

			// The refusal branch and any exception skip the closes inside try, so this block
			// releases whatever is still open.
			try {
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
				if (conn != null) {
					conn.close();
					conn = null;
				}
			} catch (Exception ex) {
				BaseLogger
						.log("3", null, null,
								"[TelegarmBotService] :addUsersChatid:-- Finaly Block --: Exception: "
										+ ex);
			}
		}

		return Response.status(Response.Status.OK).entity(resultJson.toString()).build();
	}

	/**
	 * Stores a one-time code for a chat in the enterprise's schema, inserting a
	 * USER_ACC_CHANNEL_REG row for a new chat and otherwise overwriting only OTP, so the email and
	 * bot token from the first insert stay. Unlike the other endpoints, a failed schema lookup is
	 * rethrown as ITMException instead of being turned into a status.
	 */
	@POST
	@Path("/addUserOtp")
	@Produces(MediaType.APPLICATION_JSON)
	public Response addUserOtp(
			@FormParam("chatId") String chatId,
			@FormParam("otp") String otp,
			@FormParam("emailID") String emailID,
			@FormParam("enterprise") String enterprise,
			@FormParam("botToken") String botToken) throws ITMException {

		String sql = null;
		String[] params;
		boolean recordExist = false;
		int count = 0;
		JSONObject resultJson = new JSONObject();
		DBAccessEJB dbAccess = new DBAccessEJB();
		String tblName = "ENTERPRISE";
		String colName = "SCHEMA_NAME";
		String schemaName = "";
		
		try {
			// Single quotes are doubled to keep the value inside the SQL literal, e.g. O'Neil
			// becomes O''Neil; String.valueOf turns a missing enterprise into the text "null",
			// which is then searched for.
			schemaName = dbAccess.getDBColumnValue(tblName, colName, " ENTERPRISE = '" + String.valueOf(enterprise).replace("'", "''") + "'" ,"Driver");

		} catch (Exception e) {
			BaseLogger.log("3", null, null, "Exception in addUserOtp ["
					+ E12GenericUtility.getStackTrace(e) + "]");
			throw new ITMException(e);
		}
		
		System.out.println("addUserOtp schemaName[" + schemaName + "]");

		BaseLogger.log("3", null, null,
				"[TelegarmBotService] :addUsersChatid: chatId" + chatId);
		BaseLogger.log("3", null, null,
				"[TelegarmBotService] :addUsersChatid: OTP****");
		BaseLogger.log("3", null, null,
				"[TelegarmBotService] :addUsersChatid: emailID[" + emailID + "]");
		BaseLogger.log("3", null, null,
				"[TelegarmBotService] :addUsersChatid: enterprise[" + enterprise + "]");
		BaseLogger.log("3", null, null,
				"[TelegarmBotService] :addUsersChatid: botToken[****]");
		
		Connection conn = null;
		PreparedStatement pstmt = null;

		try {
			ConnDriver connDriver = new ConnDriver();
			conn = connDriver.getConnectDB(schemaName);
			recordExist = isRecordExists("USER_ACC_CHANNEL_REG", "USER_ACC_ID", chatId, conn);
			BaseLogger.log("3", null, null, "[TelegarmBotService] recordExist addUserOtp(): " + recordExist);
			if (recordExist) {
				sql = "UPDATE USER_ACC_CHANNEL_REG SET OTP=? WHERE USER_ACC_ID=?";
				params = new String[] { otp, chatId };

			} else {
				// Here the bot token goes into CHANNEL_ID and the literal 'T' into
				// USER_ACC_CHANNEL, the reverse of how USER_ACC_CHANNEL stores 'T' in its own
				// CHANNEL_ID.
				sql = "INSERT INTO USER_ACC_CHANNEL_REG(USER_ACC_ID, OTP, EMAIL_ID, USER_ACC_CHANNEL, CHANNEL_ID)"
						+ "VALUES(?,?, ?, '" + "T" + "', ? )";
				params = new String[] { chatId, otp, emailID, botToken };

			}

			pstmt = conn.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				pstmt.setString(i + 1, params[i]);
			}
			count = pstmt.executeUpdate();
			if (count > 0) {
				resultJson.put("status", "OTP Stored");
				conn.commit();
			} else {
				resultJson.put("status", "OTP Not Stored");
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
			e.printStackTrace();
			resultJson.put("status", "OTP Not Stored");
		} finally {
			E12GenericUtility.close(pstmt, conn);
		}

		return Response.status(Response.Status.OK).entity(resultJson.toString()).build();
	}

	/**
	 * Checks whether the chat has a stored row with exactly this OTP in the enterprise's schema
	 * and, if so, returns that row's EMAIL_ID. The verified row is left in place.
	 */
	@GET
	@Path("/verifyOtp")
	@Produces(MediaType.APPLICATION_JSON)
	public Response verifyOTP(@QueryParam("chatId") String chatId,
			@QueryParam("otp") String otp,
			@QueryParam("enterprise") String enterprise) {
		String sql = null;
		ResultSet rs = null;
		int count = 0;
		JSONObject resultJson = new JSONObject();
		PreparedStatement pstmt = null;
		ConnDriver connDriver = new ConnDriver();
		Connection conn = null;

		try {
			DBAccessEJB dbAccess = new DBAccessEJB();
			String tblName = "ENTERPRISE";
			String colName = "SCHEMA_NAME";
			String schemaName = "";
			
			try {
				schemaName = dbAccess.getDBColumnValue(tblName, colName, " ENTERPRISE = '" + String.valueOf(enterprise).replace("'", "''") + "'" ,"Driver");

			} catch (Exception e) {
				BaseLogger.log("3", null, null, "Exception in addUserOtp ["
						+ E12GenericUtility.getStackTrace(e) + "]");
				// This ITMException is caught by the outer catch, so a failed lookup yields "OTP
				// Not Verified" instead of propagating as it does in addUserOtp.
				throw new ITMException(e);
			}
			
			System.out.println("verifyOTP schemaName[" + schemaName + "]");
			
			conn = connDriver.getConnectDB(schemaName);
			sql = "select * from USER_ACC_CHANNEL_REG where USER_ACC_ID=? AND OTP=?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, chatId);
			pstmt.setString(2, otp);
			rs = pstmt.executeQuery();
			String emailId = "";
			// Rows are counted rather than read once; with several matches the email of the last
			// row read is returned.
			while (rs.next()) {
				count++;
				emailId = rs.getString("EMAIL_ID");
			}
			if (count > 0) {
				resultJson.put("status", "OTP Verified");
				resultJson.put("emailId", emailId);
			} else {
				resultJson.put("status", "OTP Not Verified");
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
			e.printStackTrace();
			resultJson.put("status", "OTP Not Verified");
		} finally {
			E12GenericUtility.close(pstmt, conn);
		}

		return Response.status(Response.Status.OK).entity(resultJson.toString()).build();
	}

	/**
	 * Returns a flat list of email and code pairs from one table, matching the upper-cased value
	 * against the code column or any of the listed phone columns, all on the "Driver" connection.
	 * An empty or failed query gives ["", ""], so callers can always read indexes 0 and 1.
	 */
	private ArrayList<String> getUsersDetails(String tableName,
			String emailFieldName, String userIdField,
			String mobileNoFieldName, String fieldValue) {
		ArrayList<String> userEmailCode = new ArrayList<String>();
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rSet = null;

		// Sits outside the try, so it relies on the caller passing a non-null value; upper-casing
		// leaves phone digits unchanged and affects only code matching.
		fieldValue = fieldValue.toUpperCase();
		try {
			// A comma list such as "TELE1,TELE2,TELE3" becomes "TELE1=? or TELE2=? or TELE3", and
			// the "=?" appended below closes the last column; a single column like "MOBILE_NO" is
			// left as is.
			if (!"".equals(mobileNoFieldName) && mobileNoFieldName != null
					&& mobileNoFieldName.contains(","))
				mobileNoFieldName = mobileNoFieldName.replace(",", "=? or ");
			String sql = "select " + emailFieldName + ", " + userIdField
					+ " from " + tableName + " where " + userIdField + "=?"
					+ " or " + mobileNoFieldName + "=?";
			BaseLogger.log("3", null, null,
					"[TelegarmBotService] :getEmailIdFromTable:: sql: " + sql);
			ConnDriver connDriver = new ConnDriver();
			conn = connDriver.getConnectDB("Driver");
			pstmt = conn.prepareStatement(sql);
			// every placeholder is matched against the same searched value
			int paramCount = sql.length() - sql.replace("?", "").length();
			for (int i = 1; i <= paramCount; i++) {
				pstmt.setString(i, fieldValue);
			}
			rSet = pstmt.executeQuery();
			while (rSet.next()) {
				// Columns are read back by the names passed in, so the caller's field names must
				// be valid result labels.
				userEmailCode.add(rSet.getString(emailFieldName));
				userEmailCode.add(rSet.getString(userIdField));
			}
			if (rSet != null) {
				rSet.close();
				rSet = null;
			}
			if (pstmt != null) {
				pstmt.close();
				pstmt = null;
			}
			if (conn != null) {
				conn.close();
				conn = null;
			}
		} catch (Exception ex) {
			BaseLogger.log("3", null, null,
					"[TelegarmBotService] :getEmailIdFromTable:: Exception: "
							+ ex);
		} finally {
			try {
				if (rSet != null) {
					rSet.close();
					rSet = null;
				}
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
				if (conn != null) {
					conn.close();
					conn = null;
				}
			} catch (Exception ex) {
				BaseLogger
						.log("3", null, null,
								"[TelegarmBotService] :getEmailIdFromTable:: Finally block: "
										+ ex);
			}
		}

		// Padding only when nothing was added means a hit returns the real pair, not a pair behind
		// two blanks.
		if (userEmailCode.size() == 0) {
			userEmailCode.add("");
			userEmailCode.add("");
		}

		return userEmailCode;
	}

	/**
	 * Returns code, type and name triples from one table for rows whose email column, or one of
	 * the phone columns, equals the given value. USERS is read through the "Driver" connection and
	 * every other table through the schema that ENTERPRISE gives for the enterprise. A miss or an
	 * error yields ["", "", ""].
	 */
	private List<String> getUserDetailsByMail(String tableName,
			String codeFieldName, String typeField, String nameField,
			String emailIdField, String mobileNoFieldName,
			String emailFieldValue, String enterprise) {
		BaseLogger.log("3", null, null,
				"[TelegarmBotService] :getEmailIdFromTable:: tableName: "
						+ tableName + "]");

		List<String> userDetails = new ArrayList<>();
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rSet = null;

		try {
			// Same comma-to-OR rewrite as in getUsersDetails; a null column name skips it and is
			// concatenated as the word null.
			if (!"".equals(mobileNoFieldName) && mobileNoFieldName != null
					&& mobileNoFieldName.contains(","))
				mobileNoFieldName = mobileNoFieldName.replace(",", "=? or ");
			String sql = "select " + codeFieldName + ", " + typeField + ", "
					+ nameField + " from " + tableName + " where "
					+ emailIdField + "=?" + " or "
					+ mobileNoFieldName + "=?";
			BaseLogger.log("3", null, null,
					"[TelegarmBotService] :getUsersDetailsByMail:: sql: " + sql);
			DBAccessEJB dbAccess = new DBAccessEJB();
			String tblName = "ENTERPRISE";
			String colName = "SCHEMA_NAME";
			// The schema is looked up on every call, even for USERS where it goes unused, so one
			// email search can run up to six lookups.
			String schemaName = dbAccess.getDBColumnValue(tblName, colName, " ENTERPRISE = '" + String.valueOf(enterprise).replace("'", "''") + "'" ,"Driver");
			System.out.println("getUserDetailsByMail schemaName["
					+ schemaName + "]");
			ConnDriver connDriver = new ConnDriver();

			if (tableName.equalsIgnoreCase("USERS")) {
				conn = connDriver.getConnectDB("Driver");
			} else {
				conn = connDriver.getConnectDB(schemaName);
			}
			BaseLogger.log("3", null, null,
					"[TelegarmBotService] :getEmailIdFromTable:: conn.toString(): " + conn.getSchema()
							+ "]");
			pstmt = conn.prepareStatement(sql);
			// every placeholder is matched against the same searched value
			int paramCount = sql.length() - sql.replace("?", "").length();
			for (int i = 1; i <= paramCount; i++) {
				pstmt.setString(i, emailFieldValue);
			}
			rSet = pstmt.executeQuery();
			while (rSet.next()) {
				userDetails.add(rSet.getString(codeFieldName));
				userDetails.add(rSet.getString(typeField));
				userDetails.add(rSet.getString(nameField));
			}

		} catch (Exception ex) {
			BaseLogger.log("3", null, null,
					"[TelegarmBotService] :getUsersDetailsByMail:: Exception: "
							+ ex);
		} finally {
			try {
				if (rSet != null) {
					rSet.close();
					rSet = null;
				}
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
				if (conn != null) {
					conn.close();
					conn = null;
				}
			} catch (Exception ex) {
				BaseLogger
						.log("3", null, null,
								"[TelegarmBotService] :getUsersDetailsByMail:: Finally block: "
										+ ex);
			}
		}

		// Padding guarantees the caller's get(0) to get(2) succeed even after an exception.
		if (userDetails.size() == 0) {
			userDetails.add(0, "");
			userDetails.add(1, "");
			userDetails.add(2, "");
		}
		BaseLogger.log("3", null, null,
				"[TelegarmBotService] :getUsersDetailsByMail:: userDetails: "
						+ userDetails);
		return userDetails;
	}

	/**
	 * Returns true when at least one row in the table has the column equal to the value, using the
	 * caller's connection, which it leaves open for the caller to reuse and close. Any error gives
	 * false.
	 */
	private boolean isRecordExists(String tableName, String columnName,
			String columnValue, Connection conn) {
		boolean isExist = false;
		PreparedStatement pstmt = null;
		ResultSet rSet = null;
		try {
			// The column name is quoted as a string literal, so count counts every matching row
			// rather than only non-null column values.
			String sql = "select count('" + columnName + "') as count "
					+ "from " + tableName + " where " + columnName + "=?";
			BaseLogger.log("3", null, null,
					" [TelegarmBotService] : isRecordExists : SQL " + sql);
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, columnValue);
			rSet = pstmt.executeQuery();
			if (rSet.next()) {
				int count = rSet.getInt("count");
				BaseLogger
						.log("3", null, null,
								" [TelegarmBotService] : isRecordExists : count "
										+ count);
				if (count != 0) {
					isExist = true;
				}
			}

			if (rSet != null) {
				rSet.close();
				rSet = null;
			}
			if (pstmt != null) {
				pstmt.close();
				pstmt = null;
			}
		} catch (Exception ex) {
			BaseLogger.log("3", null, null,
					"[TelegarmBotService] : isRecordExists : Exception: " + ex);
		} finally {
			try {
				if (rSet != null) {
					rSet.close();
					rSet = null;
				}
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
			} catch (Exception ex) {
				BaseLogger
						.log("3",
								null,
								null,
								"[TelegarmBotService] : isRecordExists : finally block: exception: "
										+ ex);
			}
		}
		BaseLogger
				.log("3", null, null,
						"[TelegarmBotService] : isRecordExists : isExist : "
								+ isExist);
		return isExist;
	}

	/**
	 * Same count check as isRecordExists but limited to rows with APP_ID TLG_APPVIS; its log lines
	 * reuse the isRecordExists tag. Errors give false.
	 */
	private boolean isTelegramUserExists(String tableName,
			String columnName, String columnValue, Connection conn) {
		boolean isExist = false;
		PreparedStatement pstmt = null;
		ResultSet rSet = null;
		try {
			String sql = "select count('" + columnName + "') as count "
					+ "from " + tableName + " where " + columnName + "=?"
					+ " AND APP_ID = 'TLG_APPVIS'";
			BaseLogger.log("3", null, null,
					" [TelegarmBotService] : isRecordExists : SQL " + sql);
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, columnValue);
			rSet = pstmt.executeQuery();
			if (rSet.next()) {
				int count = rSet.getInt("count");
				BaseLogger
						.log("3", null, null,
								" [TelegarmBotService] : isRecordExists : count "
										+ count);
				if (count != 0) {
					isExist = true;
				}
			}

			if (rSet != null) {
				rSet.close();
				rSet = null;
			}
			if (pstmt != null) {
				pstmt.close();
				pstmt = null;
			}
		} catch (Exception ex) {
			BaseLogger.log("3", null, null,
					"[TelegarmBotService] : isRecordExists : Exception: " + ex);
		} finally {
			try {
				if (rSet != null) {
					rSet.close();
					rSet = null;
				}
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
			} catch (Exception ex) {
				BaseLogger
						.log("3",
								null,
								null,
								"[TelegarmBotService] : isRecordExists : finally block: exception: "
										+ ex);
			}
		}
		BaseLogger
				.log("3", null, null,
						"[TelegarmBotService] : isRecordExists : isExist : "
								+ isExist);
		return isExist;
	}

	/**
	 * Returns true when a USER_ACC_CHANNEL row already pairs this chat id with this user, with no
	 * APP_ID filter; addUsersChatid uses it to let an existing pair be rewritten. The connection
	 * stays open for the caller.
	 */
	boolean checkUserChatId(String user, String chatid, Connection conn) {
		boolean isExist = false;
		PreparedStatement pstmt = null;
		ResultSet rSet = null;
		try {
			String sql = "select count(*"
					+ ") as count from USER_ACC_CHANNEL where CHANNEL_UUID=?"
					+ " and USER_ID=?";
			BaseLogger.log("3", null, null,
					" [TelegarmBotService] : checkUserChatId : SQL " + sql);
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, chatid);
			pstmt.setString(2, user);
			rSet = pstmt.executeQuery();
			if (rSet.next()) {

				int count = rSet.getInt("count");
				BaseLogger
						.log("3", null, null,
								" [TelegarmBotService] : checkUserChatId : count "
										+ count);
				if (count != 0) {
					isExist = true;
				}
			}

			if (rSet != null) {
				rSet.close();
				rSet = null;
			}
			if (pstmt != null) {
				pstmt.close();
				pstmt = null;
			}
		} catch (Exception ex) {
			BaseLogger.log("3", null, null,
					"[TelegarmBotService] : checkUserChatId : Exception: " + ex);
		} finally {
			try {
				if (rSet != null) {
					rSet.close();
					rSet = null;
				}
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
			} catch (Exception ex) {
				BaseLogger
						.log("3",
								null,
								null,
								"[TelegarmBotService] : checkUserChatId : finally block: exception: "
										+ ex);
			}
		}
		return isExist;
	}

	// ---------------------------- Telegram Service ------------------------//

	@POST
	@Path("/setWebHook/{botUserName}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response setTelegramWebhook(
			@PathParam("botUserName") String botUserName,
			@Context HttpServletRequest request) {
		// botUserName is only logged; the whole servlet request goes to
		// TelegramBotUtility.setTelegramWebHook, and the reply is an empty 200.
		BaseLogger.log("3", null, null,
				"[TelegarmBotService] : setTelegramWebhook botUserName["
						+ botUserName + "]");
		TelegramBotUtility telegramBotUtility = new TelegramBotUtility();
		telegramBotUtility.setTelegramWebHook(request);
		return Response.ok().build();
	}

	@POST
	@Path("/handleTelegramRequest/{enterprise}")
	@Consumes({javax.ws.rs.core.MediaType.APPLICATION_JSON})
	@Produces({javax.ws.rs.core.MediaType.APPLICATION_JSON})
	public Response handleTelegramRequest(
			@Context HttpServletRequest request,
			String requestBody,
			@PathParam("enterprise") String enterprise) {

		// Passes the raw JSON body and the enterprise path segment to TelegramBotUtility and
		// always answers 200, with message "OK" on success or "error" after a failure.
		try {

			System.out.println("Inside Telegram BOT : ["+ enterprise +"]");
			BaseLogger.log("3", null, null,
					"[TelegarmBotService] : Incoming request body[" + requestBody
					+ "]");
			TelegramBotUtility telegramBotUtility = new TelegramBotUtility();
			telegramBotUtility.handleTelegramRequest(request, requestBody, enterprise);
		} catch (Exception e) {
			JSONObject jsonResponse = new JSONObject();
			jsonResponse.put("message", "error");
			
			BaseLogger
					.log("3",
							null,
							null,
							"[TelegarmBotService] : catch[" + e.getMessage() + e.toString()
									+ "]");
			
        	// The full stack trace is rendered into a string so it can be written to the level "0"
        	// log in one entry.
        	StringWriter sw = new StringWriter();
        	PrintWriter pw = new PrintWriter(sw);
        	e.printStackTrace(pw);
        	String exceptionDetails = sw.toString();
        	BaseLogger.log("0", null, null, "Exception in TelegramBotService.handleTelegramRequest .........[" + e.getMessage() + "]\n" + exceptionDetails);
			
			return Response.ok(jsonResponse.toString()).build();
		}

		JSONObject jsonResponse = new JSONObject();
		jsonResponse.put("message", "OK");
		return Response.ok(jsonResponse.toString()).build();
	}

}
