/*
 * Checks that UserTasksServiceUtility returns an empty array when no task matches, and that a task
 * added through a second instance is found by the first. The stored task must belong to the
 * token's user and have no EXP_COMPL_DATE key. Its TRAN_ID must be fifteen characters long and
 * come from USER_TASK_SEQ, bracketed by two probes.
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
		TestDB.exec("DELETE FROM USER_TASKS WHERE REF_SER = 'R011'", "INSERT INTO USER_TASKS (TRAN_ID, REF_SER, REF_ID) VALUES ('T011X', 'R011', 'OTHER')");
		String token = TestDB.token("U011", "E011", 300);
		UserTasksServiceUtility util = new UserTasksServiceUtility();
		// "[]" here shows that the seeded row with REF_ID OTHER is not matched.
		assertEquals("[]", util.getUserTasksService("R011", "ID011", token));
		// The probes taken before and after the add bracket the value taken from USER_TASK_SEQ.
		long before = Long.parseLong(TestDB.value("SELECT NEXTVAL(USER_TASK_SEQ)"));
		// a fresh instance adds for the token's user
		assertEquals("Insert into USER_TASKS Is Successfull", new UserTasksServiceUtility().addUserTask("ID011", "R011", "Task 011", "A011", token));
		long after = Long.parseLong(TestDB.value("SELECT NEXTVAL(USER_TASK_SEQ)"));

		// the same instance queries again
		JSONArray rows = new JSONArray(util.getUserTasksService("R011", "ID011", token));
		assertEquals(1, rows.length());
		JSONObject row = rows.getJSONObject(0);
		assertEquals("U011", row.get("USER_ID"));
		assertEquals("Task 011", row.get("TASK_DESCR"));
		// The returned row must have no EXP_COMPL_DATE key at all.
		assertFalse(row.has("EXP_COMPL_DATE"));
		String tranId = row.getString("TRAN_ID");
		// The id must be fifteen characters long and fall strictly between the two probes.
		assertEquals(15, tranId.length());
		assertTrue(before < Long.parseLong(tranId) && Long.parseLong(tranId) < after);
	}
}
