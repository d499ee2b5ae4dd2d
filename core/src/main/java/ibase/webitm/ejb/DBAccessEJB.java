package ibase.webitm.ejb;

import ibase.system.config.ConnDriver;
import ibase.utility.E12GenericUtility;
import ibase.webitm.utility.ITMException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class DBAccessEJB
{
	/**
	 * The column's value in the first row matching the condition (given without WHERE, its values
	 * bound to the condition's ? in order); "" when no row matches or the value is null.
	 */
	public String getDBColumnValue(String table, String column, String condition, String dbName, Object... params) throws ITMException
	{
		Connection conn = null;
		PreparedStatement pstmt = null;
		try
		{
			conn = new ConnDriver().getConnectDB(dbName);
			pstmt = conn.prepareStatement("SELECT " + column + " FROM " + table + " WHERE " + condition);
			for (int i = 0; i < params.length; i++)
			{
				pstmt.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = pstmt.executeQuery())
			{
				return rs.next() ? E12GenericUtility.checkNull(rs.getString(1)) : "";
			}
		}
		catch (Exception e)
		{
			throw new ITMException(e);
		}
		finally
		{
			E12GenericUtility.close(pstmt, conn);
		}
	}
}
