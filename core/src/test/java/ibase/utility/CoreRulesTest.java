/*
 * Tests core rules on the Driver database. Tokens signed with the configured secret yield their
 * user, while forged, expired or null tokens fail with ITMException. A column look-up yields ""
 * for no row or a null value, and sequence numbers come zero-padded and consecutive.
 */
package ibase.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ibase.ejb.CommonDBAccessEJB;
import ibase.test.TestDB;
import ibase.webitm.ejb.DBAccessEJB;
import ibase.webitm.utility.APIUtility;
import ibase.webitm.utility.ITMException;

import org.junit.jupiter.api.Test;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

class CoreRulesTest
{
	@Test
	void tokenGivesItsUserAndForgedOrExpiredTokensAreRefused() throws Exception
	{
		APIUtility api = new APIUtility();
		// TestDB.token always sets transDB to Driver, which is where the third value asserted
		// comes from; 60 means valid for a minute.
		UserInfoBean user = api.createUserInfoFromJWTToken(TestDB.token("U1", "E1", 60));
		assertEquals("U1", user.getLoginCode());
		assertEquals("E1", user.getEnterprise());
		assertEquals("Driver", user.getTransDB());

		// Signed with a different secret, so HMAC256 verification against jwt.secret fails.
		String forged = JWT.create().withSubject("U1").sign(Algorithm.HMAC256("another-secret"));
		assertThrows(ITMException.class, () -> api.createUserInfoFromJWTToken(forged));
		// A negative validity puts the expiry a minute in the past.
		assertThrows(ITMException.class, () -> api.createUserInfoFromJWTToken(TestDB.token("U1", "E1", -60)));
		assertThrows(ITMException.class, () -> api.createUserInfoFromJWTToken(null));
	}

	@Test
	void columnValueIsEmptyWhenNoRowMatches() throws Exception
	{
		TestDB.exec("DELETE FROM ENTERPRISE WHERE ENTERPRISE IN ('CR1', 'CR2')", "INSERT INTO ENTERPRISE (ENTERPRISE, MESSAGE_SERVICE_NAME) VALUES ('CR1', 'queue/x')",
				"INSERT INTO ENTERPRISE (ENTERPRISE) VALUES ('CR2')");
		// CommonDBAccessEJB is handed the condition with its own leading WHERE, while DBAccessEJB
		// below prepends WHERE itself.
		assertEquals("queue/x", new CommonDBAccessEJB().getDBColumnValue("ENTERPRISE", "MESSAGE_SERVICE_NAME", " WHERE ENTERPRISE = 'CR1'", "Driver"));
		assertEquals("", new CommonDBAccessEJB().getDBColumnValue("ENTERPRISE", "MESSAGE_SERVICE_NAME", " WHERE ENTERPRISE = 'NONE'", "Driver"));
		// CR2's MESSAGE_SERVICE_NAME is null, so the empty string comes from checkNull rather than
		// from a missing row.
		assertEquals("", new DBAccessEJB().getDBColumnValue("ENTERPRISE", "MESSAGE_SERVICE_NAME", "ENTERPRISE = 'CR2'", "Driver"));
	}

	@Test
	void sequenceIsPaddedToTheLengthAsked() throws Exception
	{
		String first = new CommonDBAccessEJB().generateSeq("USER_TASK_SEQ", 10, "Driver");
		String next = new CommonDBAccessEJB().generateSeq("USER_TASK_SEQ", 10, "Driver");
		assertEquals(10, first.length());
		// At least one leading zero and then a nonzero digit, e.g. 0000000042 followed by
		// 0000000043.
		assertTrue(first.matches("0+[1-9][0-9]*"));
		assertEquals(Long.parseLong(first) + 1, Long.parseLong(next));
	}
}
