/*
 * Checks adding and reading a user task through two instances of UserTasksServiceUtility, with the
 * TRAN_ID drawn from USER_TASKS_SEQ and ten characters long. It also checks that a token that
 * fails to read makes getUserTasksService throw ITMException, even on an instance that earlier
 * succeeded with a valid token.
 */
package ibase.webitm.utility;

import static org.junit.jupiter.api.Assertions.*;

import ibase.test.TestDB;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class UserTasksServiceUtilityTest
{
	@Test
	void addsAndReadsUserTasks() throws Exception
	{
		TestDB.exec("DELETE FROM USER_TASKS WHERE REF_SER = 'R013'", "INSERT INTO USER_TASKS (TRAN_ID, REF_SER, REF_ID) VALUES ('T013X', 'R013', 'OTHER')");
		String token = TestDB.token("U013", "E013", 300);
		UserTasksServiceUtility util = new UserTasksServiceUtility();
		// "[]" shows that the seeded row with REF_ID OTHER does not match ID013.
		assertEquals("[]", util.getUserTasksService("R013", "ID013", token));
		// The probes taken before and after the add bracket the value taken from USER_TASKS_SEQ.
		long before = Long.parseLong(TestDB.value("SELECT NEXTVAL(USER_TASKS_SEQ)"));
		// a fresh instance adds for the token's user
		assertEquals("Success", new UserTasksServiceUtility().addUserTask("ID013", "R013", "Task 013", "A013", token));
		long after = Long.parseLong(TestDB.value("SELECT NEXTVAL(USER_TASKS_SEQ)"));

		JSONArray rows = new JSONArray(util.getUserTasksService("R013", "ID013", token));
		assertEquals(1, rows.length());
		JSONObject row = rows.getJSONObject(0);
		assertEquals("U013", row.get("USER_ID"));
		assertEquals("Task 013", row.get("TASK_DESCR"));
		String tranId = row.getString("TRAN_ID");
		// The id must be ten characters long.
		assertEquals(10, tranId.length());
		// The id must fall strictly between the two probes.
		assertTrue(before < Long.parseLong(tranId) && Long.parseLong(tranId) < after);
		// each call reads its own token
		assertThrows(ITMException.class, () -> util.getUserTasksService("R013", "ID013", "forged"));
	}
}
