/*
 * Checks that UserTasksServiceUtility stores a task for the user in the token and returns matching
 * tasks as a JSON array. The seeded row with REF_ID OTHER shares the REF_SER, so the one-row
 * result shows that REF_ID filters too. The new TRAN_ID must be ten characters long and lie
 * between two probes of USER_TASKS_SEQ.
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
		TestDB.exec("DELETE FROM USER_TASKS WHERE REF_SER = 'R010'", "INSERT INTO USER_TASKS (TRAN_ID, REF_SER, REF_ID) VALUES ('T010X', 'R010', 'OTHER')");
		String token = TestDB.token("U010", "E010", 300);
		UserTasksServiceUtility util = new UserTasksServiceUtility();
		// The probes taken before and after the call bracket the sequence value that addUserTask
		// draws.
		long before = Long.parseLong(TestDB.value("SELECT NEXTVAL(USER_TASKS_SEQ)"));
		assertEquals("Success", util.addUserTask("ID010", "R010", "Task 010", "A010", token));
		long after = Long.parseLong(TestDB.value("SELECT NEXTVAL(USER_TASKS_SEQ)"));

		JSONArray rows = new JSONArray(util.getUserTasksService("R010", "ID010", token));
		assertEquals(1, rows.length());
		JSONObject row = rows.getJSONObject(0);
		assertEquals("U010", row.get("USER_ID"));
		assertEquals("Task 010", row.get("TASK_DESCR"));
		String tranId = row.getString("TRAN_ID");
		// The id must be exactly ten characters and fall strictly between the two probes.
		assertEquals(10, tranId.length());
		assertTrue(before < Long.parseLong(tranId) && Long.parseLong(tranId) < after);
		// every call queries
		assertEquals(rows.toString(), util.getUserTasksService("R010", "ID010", token));
	}
}
