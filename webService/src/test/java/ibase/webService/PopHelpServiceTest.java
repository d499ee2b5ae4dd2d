/*
 * Seeds a POPHELP query for a field and module, then calls the PopHelpService endpoint with a
 * signed token. The test expects that query's result back as a JSON array with one object per row,
 * keyed by column label. An unknown field must give an empty array, and a token that does not
 * verify must give HTTP 500.
 */
package ibase.webService;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ibase.test.RestServer;
import ibase.test.TestDB;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

class PopHelpServiceTest
{
	@Test
	void storedQueryRowsComeAsObjectsByColumnLabel() throws Exception
	{
		// T007B has a NULL DESCR to test null output, and the doubled quotes put a LIKE pattern
		// inside the SQL_INPUT string.
		TestDB.exec("DELETE FROM POPHELP WHERE MOD_NAME LIKE 'T007%'", "DELETE FROM ENTERPRISE WHERE ENTERPRISE LIKE 'T007%'",
				"INSERT INTO ENTERPRISE (ENTERPRISE, DESCR) VALUES ('T007A', 'Alpha'), ('T007B', NULL)",
				"INSERT INTO POPHELP (FIELD_NAME, MOD_NAME, SQL_INPUT) VALUES ('ENTERPRISE', 'T007M', 'SELECT ENTERPRISE AS CODE, DESCR FROM ENTERPRISE WHERE ENTERPRISE LIKE ''T007%'' ORDER BY 1')");
		// The token carries user T007U and enterprise T007A, with a lifetime argument of 600.
		String token = TestDB.token("T007U", "T007A", 600);
		try (RestServer server = new RestServer(PopHelpService.class))
		{
			var response = server.send("GET", "/PopHelpService/getPophelpData?FIELD_NAME=ENTERPRISE&MOD_NAME=T007M", token, null, null);
			assertEquals(200, response.statusCode());
			JSONArray rows = new JSONArray(response.body());
			assertEquals(2, rows.length());
			assertEquals("Alpha", rows.getJSONObject(0).getString("DESCR"));
			// ORDER BY 1 fixes the row order, and the alias CODE becomes the key rather than
			// ENTERPRISE.
			assertEquals("T007B", rows.getJSONObject(1).getString("CODE"));
			// A NULL column must appear as JSON null, not as a missing key.
			assertEquals(true, rows.getJSONObject(1).isNull("DESCR"));

			assertEquals("[]", server.send("GET", "/PopHelpService/getPophelpData?FIELD_NAME=NONE&MOD_NAME=T007M", token, null, null).body());
			assertEquals(500, server.send("GET", "/PopHelpService/getPophelpData?FIELD_NAME=ENTERPRISE&MOD_NAME=T007M", "forged", null, null).statusCode());
		}
	}
}
