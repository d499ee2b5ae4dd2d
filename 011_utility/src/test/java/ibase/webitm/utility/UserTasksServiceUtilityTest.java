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
		// the short addUserTask needs the user that getUserTasksService sets
		assertThrows(NullPointerException.class, () -> new UserTasksServiceUtility().addUserTask("ID011", "R011", "Task 011", "A011", token));
		UserTasksServiceUtility util = new UserTasksServiceUtility();
		assertEquals("[]", util.getUserTasksService("R011", "ID011", token));
		long before = Long.parseLong(TestDB.value("SELECT NEXTVAL(USER_TASK_SEQ)"));
		assertEquals("Insert into USER_TASKS Is Successfull", util.addUserTask("ID011", "R011", "Task 011", "A011", token));
		long after = Long.parseLong(TestDB.value("SELECT NEXTVAL(USER_TASK_SEQ)"));
		// the same instance no longer queries
		assertEquals("[]", util.getUserTasksService("R011", "ID011", token));

		JSONArray rows = new JSONArray(new UserTasksServiceUtility().getUserTasksService("R011", "ID011", token));
		assertEquals(1, rows.length());
		JSONObject row = rows.getJSONObject(0);
		assertEquals("U011", row.get("USER_ID"));
		assertEquals(" ", row.get("TASK_DESCR"));
		assertFalse(row.has("EXP_COMPL_DATE"));
		String tranId = row.getString("TRAN_ID");
		assertEquals(15, tranId.length());
		assertTrue(before < Long.parseLong(tranId) && Long.parseLong(tranId) < after);
	}
}
