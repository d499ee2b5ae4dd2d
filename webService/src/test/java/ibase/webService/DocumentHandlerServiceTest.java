/*
 * Exercises the document upload and lookup endpoints through an in-process RestServer, using one
 * token for user T004U of enterprise T004E. Three ATTACH_CONFIG rows are seeded. DOC_CONTENTS rows
 * for T004 objects are deleted only at start, so uploads from earlier tests in the same run
 * accumulate. Each test therefore picks its own documents by position at the end of a list.
 */
package ibase.webService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ibase.test.RestServer;
import ibase.test.TestDB;
import ibase.utility.CommonConstants;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DocumentHandlerServiceTest
{
	static RestServer server;
	static String token = TestDB.token("T004U", "T004E", 600);

	@BeforeAll
	static void start() throws Exception
	{
		server = new RestServer(DocumentHandlerService.class);
		TestDB.exec("DELETE FROM ATTACH_CONFIG WHERE OBJ_NAME LIKE 'T004%'", "DELETE FROM DOC_CONTENTS WHERE OBJ_NAME LIKE 'T004%'",
				"INSERT INTO ATTACH_CONFIG (OBJ_NAME, DOC_TYPE, DESCR, FILE_TYPE, MAX_SIZE_MB) VALUES ('T004_inv', 'Bill', 'Bill copy', 'pdf', 2), ('T004_inv', 'Photo', 'Photo', 'jpg', 1), ('T004_chk', 'Proof', 'Proof', 'pdf', 5)");
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.close();
	}

	static JSONObject upload(String linkOpt, String fileName, String body) throws Exception
	{
		// Builds a multipart body by hand with boundary T004b; each part's headers end with a
		// blank CRLF line before the value.
		String b = "T004b", part = "--" + b + "\r\nContent-Disposition: form-data; name=\"";
		String form = part + "OBJ_NAME\"\r\n\r\nT004_inv\r\n" + part + "REF_SER\"\r\n\r\nT004S\r\n" + part + "REF_ID\"\r\n\r\nT004R1\r\n" + part + "DOC_LINK_OPT\"\r\n\r\n"
				+ linkOpt + "\r\n" + (fileName == null ? "" : part + "file\"; filename=\"" + fileName + "\"\r\nContent-Type: text/plain\r\n\r\n" + body + "\r\n") + "--" + b + "--\r\n";
		var response = server.send("POST", "/DocumentHandlerService/uploadDocument", token, "multipart/form-data; boundary=" + b, form.getBytes(StandardCharsets.UTF_8));
		// Even a failed upload is expected to answer 200, with the failure reported in STATUS.
		assertEquals(200, response.statusCode());
		return new JSONObject(response.body());
	}

	@Test
	void fileConfigurationListsTheObjectsRows() throws Exception
	{
		var response = server.send("GET", "/DocumentHandlerService/getFileConfigurationData?OBJ_NAME=T004_inv", token, null, null);
		JSONArray rows = new JSONArray(response.body());
		// Expects the two T004_inv rows in insertion order, Bill before Photo.
		assertEquals(2, rows.length());
		assertEquals("Bill", rows.getJSONObject(0).getString("DOC_TYPE"));
		assertEquals("jpg", rows.getJSONObject(1).getString("FILE_TYPE"));
	}

	@Test
	void attachConfigGivesConfigOfCheckObjectAndDocumentsWithoutContent() throws Exception
	{
		String id = upload("DOC_CONTENT", "a.txt", "secret").getString("DOC_ID");
		JSONObject plain = new JSONObject(server.send("GET", "/DocumentHandlerService/getAttachConfigData?OBJ_NAME=T004_inv&REF_SER=T004S&REF_ID=T004R1", token, null, null).body());
		assertEquals(2, plain.getJSONArray("config").length());
		JSONObject doc = plain.getJSONArray("documents").getJSONObject(plain.getJSONArray("documents").length() - 1);
		assertEquals(id, doc.getString("DOC_ID"));
		// The documents list leaves the stored content out.
		assertFalse(doc.has("DOC_CONTENT"));
		JSONObject checked = new JSONObject(server.send("GET", "/DocumentHandlerService/getAttachConfigData?OBJ_NAME=T004_inv&REF_SER=T004S&REF_ID=T004R1&CHECK_OBJ_NAME=T004_chk", token, null, null).body());
		// CHECK_OBJ_NAME switches the config list to that object's rows, here the single T004_chk
		// row.
		assertEquals("Proof", checked.getJSONArray("config").getJSONObject(0).getString("DOC_TYPE"));
	}

	@Test
	void uploadSavesTheFileInDumpAndRegistersItsContent() throws Exception
	{
		String id = upload("DOC_CONTENT", "T004 up.txt", "hello").getString("DOC_ID");
		// The file is written under JBOSSHOME/dump with its uploaded name, space included.
		assertEquals("hello", Files.readString(new File(CommonConstants.JBOSSHOME + "/dump/T004 up.txt").toPath()));
		// In DOC_CONTENT mode the text is kept in the row and DOC_PATH stays NULL.
		assertEquals("hello", TestDB.value("SELECT DOC_CONTENT FROM DOC_CONTENTS WHERE DOC_ID = ? AND ADD_USER = 'T004U' AND DOC_PATH IS NULL", id));

		// a part too large to be kept in memory leaves no temporary file behind
		long start = System.currentTimeMillis() - 100;
		upload("DOC_PATH", "T004 big.txt", "x".repeat(20000));
		// Counts upload_ files in the temp directory touched since start; any left over fails the
		// test.
		assertEquals(0, new File(System.getProperty("java.io.tmpdir")).listFiles((dir, name) -> name.startsWith("upload_") && new File(dir, name).lastModified() >= start).length);
	}

	@Test
	void documentDataGivesContentBase64ByRefIdOrRefSer() throws Exception
	{
		upload("DOC_CONTENT", "T004c.txt", "in row");
		upload("DOC_PATH", "T004p.txt", "on disk");
		JSONArray byId = new JSONArray(server.send("GET", "/DocumentHandlerService/getDocumentData?OBJ_NAME=T004_inv&REF_ID=T004R1", token, null, null).body());
		// REF_COL=REF_SER matches the REF_ID value against the REF_SER column, and the same
		// documents come back.
		JSONArray bySer = new JSONArray(server.send("GET", "/DocumentHandlerService/getDocumentData?OBJ_NAME=T004_inv&REF_ID=T004S&REF_COL=REF_SER", token, null, null).body());
		assertEquals(byId.length(), bySer.length());
		// The last two entries are the two uploads just made, in upload order.
		JSONObject path = byId.getJSONObject(byId.length() - 1), row = byId.getJSONObject(byId.length() - 2);
		assertEquals("in row", new String(Base64.getDecoder().decode(row.getString("DOC_CONTENT"))));
		// Content stored on disk is read back and Base64-encoded just like content kept in the
		// row.
		assertEquals("on disk", new String(Base64.getDecoder().decode(path.getString("DOC_CONTENT"))));
		assertTrue(path.getString("DOC_PATH").endsWith("T004p.txt"));
	}

	@Test
	void uploadRefusesNonMultipartAndAnswersErrorWithoutFileOrToken() throws Exception
	{
		// A body without a multipart content type is refused with 400.
		assertEquals(400, server.send("POST", "/DocumentHandlerService/uploadDocument", token, null, "x".getBytes()).statusCode());
		assertEquals("ERROR", upload("DOC_CONTENT", null, null).getString("STATUS"));
		// A forged token fails with 500.
		assertEquals(500, server.send("GET", "/DocumentHandlerService/getFileConfigurationData?OBJ_NAME=T004_inv", "forged", null, null).statusCode());
	}
}
