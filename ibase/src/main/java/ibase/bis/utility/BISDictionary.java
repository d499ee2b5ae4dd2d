package ibase.bis.utility;

import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONObject;

/**
 * Aliases of the phrases found in extracted documents.
 */
public class BISDictionary {

	/**
	 * The PROD_IDENT_ALIAS rows of the user's transaction database as one object: each ALIAS_VALUE
	 * keyed by PHRASE, BIS_ENTITY_ID and APPL_SCOPE joined with "_", blank parts left out
	 * (phrase_entity_scope, phrase_entity, phrase_scope or phrase).
	 */
	public JSONObject getProductIdentificationAlias(UserInfoBean userInfo) throws ITMException {
		JSONObject aliasObj = new JSONObject();
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = new ConnDriver().getConnectDB(userInfo);
			pstmt = conn.prepareStatement("SELECT PHRASE, BIS_ENTITY_ID, APPL_SCOPE, ALIAS_VALUE FROM PROD_IDENT_ALIAS");
			try (ResultSet rs = pstmt.executeQuery()) {
				while (rs.next()) {
					StringBuilder key = new StringBuilder(E12GenericUtility.checkNull(rs.getString("PHRASE")));
					for (String part : new String[] { rs.getString("BIS_ENTITY_ID"), rs.getString("APPL_SCOPE") }) {
						if (E12GenericUtility.checkNull(part).length() > 0) {
							key.append("_").append(part.trim());
						}
					}
					aliasObj.put(key.toString(), E12GenericUtility.checkNull(rs.getString("ALIAS_VALUE")));
				}
			}
		} catch (Exception e) {
			BaseLogger.log("0", userInfo, null, "BISDictionary getProductIdentificationAlias : " + E12GenericUtility.getStackTrace(e));
			throw new ITMException(e);
		} finally {
			E12GenericUtility.close(pstmt, conn);
		}
		return aliasObj;
	}
}
