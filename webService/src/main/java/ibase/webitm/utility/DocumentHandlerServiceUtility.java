/*
 * Serves attachment configuration and stored documents as JSON, and registers uploaded files, all
 * in the database of the user named by the JWT token. query is the common reader: it parses the
 * token, opens a connection for that user and turns each row into a JSON object keyed by column
 * label, keeping DOC_CONTENT as bytes. uploadDocument writes one DOC_CONTENTS row for a file
 * already in the dump folder under JBOSSHOME, storing either its bytes or its absolute path.
 * getDocumentData reverses this by base64-encoding the stored bytes or, when there are none, the
 * file at DOC_PATH. Each query opens and closes its own connection, so getAttachConfigData uses
 * two.
 */
package ibase.webitm.utility;

import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.CommonConstants;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Attachment configuration (ATTACH_CONFIG) and documents (DOC_CONTENTS) in the token user's
 * transaction database.
 */
public class DocumentHandlerServiceUtility
{
	private static final String CONFIG_SQL = "SELECT OBJ_NAME, DOC_TYPE, DESCR, FILE_TYPE, MAX_SIZE_MB FROM ATTACH_CONFIG WHERE OBJ_NAME = ? ORDER BY DOC_TYPE";
	/**
	 * DOC_CONTENT is left out of this list, so the listing queries carry no file bytes;
	 * getDocumentData adds it when it needs them.
	 */
	private static final String DOC_COLUMNS = "DOC_ID, OBJ_NAME, REF_SER, REF_ID, DOC_TYPE, FILE_NAME, FILE_TYPE, DOC_LINK_OPT, DOC_PATH, FILE_METADATA, DOC_META_DATA, REF_DESCR, EXP_DATE, CACHE_OPT, CAPTURE_IMAGE, ADD_USER, ADD_DATE";

	/** The object's ATTACH_CONFIG rows as a JSON array. */
	public String getFileConfigurationData(String objName, HttpServletRequest request, String token) throws ITMException
	{
		// When the object has no configuration rows the result is "[]".
		return query(token, CONFIG_SQL, objName).toString();
	}

	/** config: the rows of CHECK_OBJ_NAME when given, else of OBJ_NAME; documents: those of REF_SER + REF_ID. */
	public byte[] getAttachConfigData(String objName, String refSer, String refId, String checkObjName, HttpServletRequest request, String token) throws ITMException
	{
		// An empty checkObjName uses objName's configuration instead.
		String configObj = E12GenericUtility.checkNull(checkObjName).length() > 0 ? checkObjName : objName;
		JSONObject result = new JSONObject();
		result.put("config", query(token, CONFIG_SQL, configObj));
		// A second, separate query with its own connection; documents are matched by REF_SER and
		// REF_ID only, not by object.
		result.put("documents", query(token, "SELECT " + DOC_COLUMNS + " FROM DOC_CONTENTS WHERE REF_SER = ? AND REF_ID = ? ORDER BY DOC_ID", refSer, refId));
		// The UTF-8 bytes of {"config":[...],"documents":[...]}.
		return result.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Registers the file that the service saved in the dump folder: its bytes go in DOC_CONTENT
	 * when DOC_LINK_OPT is DOC_CONTENT, else its path in DOC_PATH.
	 */
	public String uploadDocument(String captureImage, String imgExist, String fileName, String refSer, String refId, String objName, String documentType,
			String fileType, String docLinkOpt, String fileMetadata, String docMetaData, String refDescr, String expDate, String cacheOpt,
			HttpServletRequest request, String token) throws ITMException
	{
		UserInfoBean userInfo = new APIUtility().createUserInfoFromJWTToken(token);
		JSONObject result = new JSONObject();
		// Only the last name part of fileName is kept, so "a/b/x.pdf" looks for x.pdf directly in
		// the dump folder under JBOSSHOME.
		File file = fileName == null ? null : new File(CommonConstants.JBOSSHOME + File.separator + "dump", new File(fileName).getName());
		if (file == null || !file.isFile())
		{
			// A missing file returns an ERROR result instead of throwing.
			return result.put("STATUS", "ERROR").put("MESSAGE", "File not found: " + fileName).toString();
		}
		// Compared without regard to case, so "doc_content" also stores the bytes.
		boolean inContent = "DOC_CONTENT".equalsIgnoreCase(docLinkOpt);
		Connection conn = null;
		PreparedStatement pstmt = null;
		try
		{
			conn = new ConnDriver().getConnectDB(userInfo);
			pstmt = conn.prepareStatement("INSERT INTO DOC_CONTENTS (OBJ_NAME, REF_SER, REF_ID, DOC_TYPE, FILE_NAME, FILE_TYPE, DOC_LINK_OPT, DOC_CONTENT, DOC_PATH, FILE_METADATA, DOC_META_DATA, REF_DESCR, EXP_DATE, CACHE_OPT, CAPTURE_IMAGE, ADD_USER, ADD_DATE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					Statement.RETURN_GENERATED_KEYS);
			// These fill parameters 1 to 7 in the column order of the INSERT.
			String[] values = { objName, refSer, refId, documentType, file.getName(), fileType, docLinkOpt };
			for (int i = 0; i < values.length; i++)
			{
				pstmt.setString(i + 1, values[i]);
			}
			// Exactly one of DOC_CONTENT and DOC_PATH is set: the bytes in content mode, otherwise
			// the absolute path.
			pstmt.setBytes(8, inContent ? Files.readAllBytes(file.toPath()) : null);
			pstmt.setString(9, inContent ? null : file.getAbsolutePath());
			pstmt.setString(10, fileMetadata);
			pstmt.setString(11, docMetaData);
			pstmt.setString(12, refDescr);
			// An empty expiry date is stored as NULL; any other value is passed as text for the
			// database to convert.
			pstmt.setString(13, E12GenericUtility.checkNull(expDate).length() == 0 ? null : expDate);
			pstmt.setString(14, cacheOpt);
			pstmt.setString(15, captureImage);
			pstmt.setString(16, userInfo.getLoginCode());
			pstmt.setTimestamp(17, new Timestamp(System.currentTimeMillis()));
			pstmt.executeUpdate();
			String docId = "";
			// DOC_ID stays "" if the driver returns no generated key.
			try (ResultSet keys = pstmt.getGeneratedKeys())
			{
				if (keys.next())
				{
					docId = keys.getString(1);
				}
			}
			// Committed only after the key is read; when an exception is thrown this line is
			// skipped, so the insert is never committed.
			conn.commit();
			BaseLogger.log("3", userInfo, null, "uploadDocument: DOC_ID [" + docId + "] for [" + file + "]");
			// For example, {"STATUS":"SUCCESS","DOC_ID":"42"}.
			return result.put("STATUS", "SUCCESS").put("DOC_ID", docId).toString();
		}
		catch (Exception e)
		{
			BaseLogger.log("0", userInfo, null, "uploadDocument: " + E12GenericUtility.getStackTrace(e));
			throw new ITMException(e);
		}
		finally
		{
			E12GenericUtility.close(pstmt, conn);
		}
	}

	/**
	 * The object's documents whose REF_ID (REF_SER when refCol is REF_SER) equals refId, with
	 * their content base64-encoded (read from DOC_PATH when it is not stored in the row).
	 */
	public String getDocumentData(String objName, String refId, String token, String refCol) throws ITMException
	{
		// Any refCol other than REF_SER, in any case and including null, uses REF_ID. The column
		// is one of two literals, never the caller's text, before it goes into the SQL.
		String column = "REF_SER".equalsIgnoreCase(E12GenericUtility.checkNull(refCol)) ? "REF_SER" : "REF_ID";
		JSONArray documents = query(token, "SELECT " + DOC_COLUMNS + ", DOC_CONTENT FROM DOC_CONTENTS WHERE OBJ_NAME = ? AND " + column + " = ? ORDER BY DOC_ID", objName, refId);
		try
		{
			for (int i = 0; i < documents.length(); i++)
			{
				JSONObject document = documents.getJSONObject(i);
				// query gives DOC_CONTENT as a byte[] or as JSONObject.NULL, and the instanceof
				// test treats NULL as having no content.
				byte[] content = document.opt("DOC_CONTENT") instanceof byte[] ? (byte[]) document.get("DOC_CONTENT") : null;
				// When no bytes are stored, the file at DOC_PATH is read if it exists; a missing
				// file leaves the content null.
				if (content == null && document.optString("DOC_PATH").length() > 0 && new File(document.getString("DOC_PATH")).isFile())
				{
					content = Files.readAllBytes(new File(document.getString("DOC_PATH")).toPath());
				}
				// For example, the bytes of "hi" become "aGk="; with no content at all the key
				// stays, set to null.
				document.put("DOC_CONTENT", content == null ? JSONObject.NULL : Base64.getEncoder().encodeToString(content));
			}
		}
		catch (Exception e)
		{
			throw new ITMException(e);
		}
		return documents.toString();
	}

	/** Runs sql with the values in the token user's database; each row an object by column label (binary columns as bytes). */
	private JSONArray query(String token, String sql, String... values) throws ITMException
	{
		// The token is parsed again on every query.
		UserInfoBean userInfo = new APIUtility().createUserInfoFromJWTToken(token);
		JSONArray rows = new JSONArray();
		Connection conn = null;
		PreparedStatement pstmt = null;
		try
		{
			conn = new ConnDriver().getConnectDB(userInfo);
			pstmt = conn.prepareStatement(sql);
			for (int i = 0; i < values.length; i++)
			{
				pstmt.setString(i + 1, values[i]);
			}
			try (ResultSet rs = pstmt.executeQuery())
			{
				ResultSetMetaData meta = rs.getMetaData();
				while (rs.next())
				{
					JSONObject row = new JSONObject();
					for (int col = 1; col <= meta.getColumnCount(); col++)
					{
						// Only the column labelled exactly DOC_CONTENT is read as bytes; every
						// other column is read as a string.
						Object value = "DOC_CONTENT".equals(meta.getColumnLabel(col)) ? rs.getBytes(col) : rs.getString(col);
						// JSONObject.NULL keeps the key present, since org.json's put with a Java
						// null would remove it.
						row.put(meta.getColumnLabel(col), value == null ? JSONObject.NULL : value);
					}
					rows.put(row);
				}
			}
			return rows;
		}
		catch (Exception e)
		{
			BaseLogger.log("0", userInfo, null, "DocumentHandlerServiceUtility: " + E12GenericUtility.getStackTrace(e));
			throw new ITMException(e);
		}
		finally
		{
			E12GenericUtility.close(pstmt, conn);
		}
	}
}
