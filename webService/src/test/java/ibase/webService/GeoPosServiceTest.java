/*
 * Posts location JSON to the GeoPosService update endpoint through a test REST server, then checks
 * the STATUS it answers and the GEO_POS rows left behind. One good post must store a row, and each
 * of three bad posts must answer ERROR without storing one.
 */
package ibase.webService;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ibase.test.RestServer;
import ibase.test.TestDB;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class GeoPosServiceTest
{
	/**
	 * Success and error are both expected as HTTP 200, so only the body's STATUS tells them apart.
	 */
	static String post(RestServer server, String json) throws Exception
	{
		var response = server.send("POST", "/GeoPosService/updateGeoPos", null, "application/json", json.getBytes());
		assertEquals(200, response.statusCode());
		return new JSONObject(response.body()).getString("STATUS");
	}

	@Test
	void positionIsStoredAndBadInputAnswersAnErrorObject() throws Exception
	{
		TestDB.exec("DELETE FROM GEO_POS WHERE USER_ID LIKE 'T006%'");
		try (RestServer server = new RestServer(GeoPosService.class))
		{
			assertEquals("SUCCESS", post(server, "{\"USER_ID\":\"T006U\",\"LATITUDE\":19.0760512,\"LONGITUDE\":\"72.8777\",\"POS_DATE\":\"2024-05-01 10:15:00\"}"));
			// The longitude sent as the string "72.8777" must be stored as the number 72.8777000,
			// and the service must fill ADD_DATE.
			assertEquals("19.0760512|72.8777000|2024-05-01 10:15:00",
					TestDB.value("SELECT CONCAT(LATITUDE, '|', LONGITUDE, '|', POS_DATE) FROM GEO_POS WHERE USER_ID = 'T006U' AND ADD_DATE IS NOT NULL"));

			assertEquals("ERROR", post(server, "not json"));
			assertEquals("ERROR", post(server, "{\"USER_ID\":\"T006V\",\"LONGITUDE\":1}"));
			assertEquals("ERROR", post(server, "{\"USER_ID\":\"T006W\",\"LATITUDE\":\"north\",\"LONGITUDE\":1}"));
			// Only the first row may exist, so none of the three ERROR posts may have stored
			// anything.
			assertEquals("1", TestDB.value("SELECT COUNT(*) FROM GEO_POS WHERE USER_ID LIKE 'T006%'"));
		}
	}
}
