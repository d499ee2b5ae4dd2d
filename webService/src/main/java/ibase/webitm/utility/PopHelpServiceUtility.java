/*
 * Looks up the stored query text for a field and module in POPHELP, then runs that text on the
 * token user's connection. Each result row becomes a JSON object keyed by column label, and the
 * rows are returned as a JSON array string. The token is turned into user info before any database
 * work; failures are logged and rethrown as ITMException.
 */
package ibase.webitm.utility;

import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pop-help lists: the query stored in POPHELP.SQL_INPUT for a field of a module, run as stored
 * in the token user's transaction database.
 */
public class PopHelpServiceUtility
{
	/** The query's rows as a JSON array of objects keyed by column label; "[]" when none. */
	public String getPophelpData(String fieldName, String modName, String token) throws ITMException
	{
		UserInfoBean userInfo = new APIUtility().createUserInfoFromJWTToken(token);
		JSONArray rows = new JSONArray();
		Connection conn = null;
		PreparedStatement pstmt = null;
		try
		{
			conn = new ConnDriver().getConnectDB(userInfo);
			pstmt = conn.prepareStatement("SELECT SQL_INPUT FROM POPHELP WHERE FIELD_NAME = ? AND MOD_NAME = ?");
			pstmt.setString(1, fieldName);
			pstmt.setString(2, modName);
			String sqlInput = "";
			try (ResultSet rs = pstmt.executeQuery())
			{
				// Only the first matching POPHELP row is read; any further rows for the same field
				// and module are ignored.
				if (rs.next())
				{
					sqlInput = E12GenericUtility.checkNull(rs.getString(1));
				}
			}
			// The lookup statement is closed here because pstmt is reassigned below, and only the
			// last statement assigned reaches the finally block.
			pstmt.close();
			BaseLogger.log("3", userInfo, null, "getPophelpData [" + fieldName + "][" + modName + "] : " + sqlInput);
			// With no stored query, no second statement runs and the answer is "[]".
			if (sqlInput.length() > 0)
			{
				pstmt = conn.prepareStatement(sqlInput);
				try (ResultSet rs = pstmt.executeQuery())
				{
					ResultSetMetaData meta = rs.getMetaData();
					while (rs.next())
					{
						JSONObject row = new JSONObject();
						for (int col = 1; col <= meta.getColumnCount(); col++)
						{
							String value = rs.getString(col);
							// SQL NULL becomes JSONObject.NULL, so the key stays in the row as a
							// JSON null instead of being dropped.
							row.put(meta.getColumnLabel(col), value == null ? JSONObject.NULL : value);
						}
						rows.put(row);
					}
				}
			}
			return rows.toString();
		}
		catch (Exception e)
		{
			BaseLogger.log("0", userInfo, null, "PopHelpServiceUtility.getPophelpData() : " + E12GenericUtility.getStackTrace(e));
			throw new ITMException(e);
		}
		finally
		{
			E12GenericUtility.close(pstmt, conn);
		}
	}
}
