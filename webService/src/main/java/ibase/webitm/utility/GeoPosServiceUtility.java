/*
 * Parses a JSON position report and inserts it as one GEO_POS row through the "Driver" connection,
 * with the server's current time as ADD_DATE. It then commits and answers a JSON status object.
 * Any failure is logged and returned as an ERROR object, not thrown.
 */
package ibase.webitm.utility;

import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

import org.json.JSONObject;

/**
 * Stores a reported position: one GEO_POS row in "Driver".
 */
public class GeoPosServiceUtility
{
	/** The JSON object's USER_ID, LATITUDE, LONGITUDE and POS_DATE; answers a success or an error object. */
	public String insertGeoPosition(String json)
	{
		JSONObject result = new JSONObject();
		Connection conn = null;
		PreparedStatement pstmt = null;
		try
		{
			JSONObject position = new JSONObject(json);
			conn = new ConnDriver().getConnectDB("Driver");
			pstmt = conn.prepareStatement("INSERT INTO GEO_POS (USER_ID, LATITUDE, LONGITUDE, POS_DATE, ADD_DATE) VALUES (?, ?, ?, ?, ?)");
			String[] fields = { "USER_ID", "LATITUDE", "LONGITUDE", "POS_DATE" };
			for (int i = 0; i < fields.length; i++)
			{
				// optString gives "" for a missing key, so a missing or blank field binds as SQL
				// NULL; for example, a LATITUDE of "  " is stored as NULL.
				String value = position.optString(fields[i]).trim();
				pstmt.setString(i + 1, value.length() == 0 ? null : value);
			}
			pstmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
			pstmt.executeUpdate();
			conn.commit();
			result.put("STATUS", "SUCCESS").put("MESSAGE", "Position saved");
		}
		catch (Exception e)
		{
			BaseLogger.log("0", null, null, "GeoPosServiceUtility.insertGeoPosition() : " + E12GenericUtility.getStackTrace(e));
			// String.valueOf keeps a null exception message from failing the put; such a message
			// arrives as the text "null".
			result.put("STATUS", "ERROR").put("MESSAGE", String.valueOf(e.getMessage()));
		}
		finally
		{
			E12GenericUtility.close(pstmt, conn);
		}
		return result.toString();
	}
}
