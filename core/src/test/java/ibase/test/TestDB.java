package ibase.test;

import ibase.system.config.ConnDriver;
import ibase.utility.CommonConstants;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

/**
 * Test help shared by the modules: tokens signed like the product's, and SQL on the db/start
 * database.
 */
public class TestDB
{
	public static String token(String loginCode, String enterprise, long validSeconds)
	{
		return JWT.create().withSubject(loginCode).withClaim("enterprise", enterprise).withClaim("transDB", "Driver").withClaim("siteCode", "S01")
				.withExpiresAt(new Date(System.currentTimeMillis() + validSeconds * 1000))
				.sign(Algorithm.HMAC256(CommonConstants.getSetting("jwt.secret", null)));
	}

	/** Runs each statement and commits. */
	public static void exec(String... statements) throws Exception
	{
		try (Connection conn = new ConnDriver().getConnectDB("Driver"))
		{
			for (String sql : statements)
			{
				try (PreparedStatement pstmt = conn.prepareStatement(sql))
				{
					pstmt.execute();
				}
			}
			conn.commit();
		}
	}

	/** The first column of the first row, null when there is no row. */
	public static String value(String sql, Object... params) throws Exception
	{
		try (Connection conn = new ConnDriver().getConnectDB("Driver"); PreparedStatement pstmt = conn.prepareStatement(sql))
		{
			for (int i = 0; i < params.length; i++)
			{
				pstmt.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = pstmt.executeQuery())
			{
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}
}
