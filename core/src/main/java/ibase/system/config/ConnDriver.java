package ibase.system.config;

import ibase.utility.CommonConstants;
import ibase.utility.UserInfoBean;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Opens JDBC connections for a logical database name: db.url.&lt;name&gt; when set, else db.url.
 * Connections come with auto-commit off.
 */
public class ConnDriver
{
	public Connection getConnectDB(String name) throws SQLException
	{
		String url = CommonConstants.getSetting("db.url." + name, CommonConstants.getSetting("db.url", null));
		Connection conn = DriverManager.getConnection(url, CommonConstants.getSetting("db.user", null), CommonConstants.getSetting("db.password", null));
		conn.setAutoCommit(false);
		return conn;
	}

	public Connection getConnectDB(UserInfoBean userInfo) throws SQLException
	{
		return getConnectDB(userInfo.getTransDB());
	}

	public String getDBName()
	{
		return CommonConstants.getSetting("db.type", "mysql");
	}
}
