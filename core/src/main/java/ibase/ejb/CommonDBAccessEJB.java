/*
 * Two database helpers. One strips a leading WHERE from a clause and hands the rest to
 * DBAccessEJB.getDBColumnValue. The other reads a sequence's next value on its own connection,
 * commits, and left-pads the value with zeros.
 */
package ibase.ejb;

import ibase.system.config.ConnDriver;
import ibase.utility.E12GenericUtility;
import ibase.webitm.ejb.DBAccessEJB;
import ibase.webitm.utility.ITMException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class CommonDBAccessEJB
{
	/**
	 * As DBAccessEJB.getDBColumnValue, with a clause that starts with WHERE.
	 */
	public String getDBColumnValue(String table, String column, String whereClause, String dbName, Object... params) throws ITMException
	{
		// The input is trimmed, then a case-insensitive regex drops a leading WHERE and the
		// whitespace after it. For example, " where A = ? " becomes "A = ?", and a clause without
		// WHERE passes through trimmed.
		return new DBAccessEJB().getDBColumnValue(table, column, whereClause.trim().replaceFirst("(?i)^WHERE\\s+", ""), dbName, params);
	}

	/**
	 * The sequence's next value, zero-padded to length.
	 */
	public String generateSeq(String sequence, int length, String dbName) throws ITMException
	{
		Connection conn = null;
		PreparedStatement pstmt = null;
		try
		{
			conn = new ConnDriver().getConnectDB(dbName);
			pstmt = conn.prepareStatement("SELECT NEXTVAL(" + sequence + ")");
			try (ResultSet rs = pstmt.executeQuery())
			{
				rs.next();
				String value = rs.getString(1);
				// The commit is needed because ConnDriver turns auto-commit off.
				conn.commit();
				// For example, "42" with length 5 gives "00042". A value as long as the length or
				// longer is returned whole, not cut.
				return value.length() >= length ? value : "0".repeat(length - value.length()) + value;
			}
		}
		catch (Exception e)
		{
			throw new ITMException(e);
		}
		finally
		{
			// Closes the statement and the connection on success and on failure alike.
			E12GenericUtility.close(pstmt, conn);
		}
	}
}
