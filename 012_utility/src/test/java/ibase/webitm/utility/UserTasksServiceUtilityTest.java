/*
 * Checks that UserTasksServiceUtility returns an empty array when nothing matches, that an add
 * through a second instance answers "Success", and that the first instance then finds the task.
 * The row must belong to the token's user. Its TRAN_ID must be fifteen characters and come from
 * USER_TASK_SEQ, between two probes.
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
		TestDB.exec("DELETE FROM USER_TASKS WHERE REF_SER = 'R012'", "INSERT INTO USER_TASKS (TRAN_ID, REF_SER, REF_ID) VALUES ('T012X', 'R012', 'OTHER')");
		String token = TestDB.token("U012", "E012", 300);
		UserTasksServiceUtility util = new UserTasksServiceUtility();
		// "[]" shows that the seeded row with REF_ID OTHER does not match ID012.
		assertEquals("[]", util.getUserTasksService("R012", "ID012", token));
		// The probes taken before and after the add bracket the value taken from USER_TASK_SEQ.
		long before = Long.parseLong(TestDB.value("SELECT NEXTVAL(USER_TASK_SEQ)"));
		// a fresh instance adds for the token's user
		assertEquals("Success", new UserTasksServiceUtility().addUserTask("ID012", "R012", "Task 012", "A012", token));
		long after = Long.parseLong(TestDB.value("SELECT NEXTVAL(USER_TASK_SEQ)"));

		// the same instance queries again
		JSONArray rows = new JSONArray(util.getUserTasksService("R012", "ID012", token));
		assertEquals(1, rows.length());
		JSONObject row = rows.getJSONObject(0);
		assertEquals("U012", row.get("USER_ID"));
		assertEquals("Task 012", row.get("TASK_DESCR"));
		String tranId = row.getString("TRAN_ID");
		// The id must be fifteen characters long and fall strictly between the two probes.
		assertEquals(15, tranId.length());
		assertTrue(before < Long.parseLong(tranId) && Long.parseLong(tranId) < after);
	}
}
