/*
 * Overrides the TO_ADD look-up of MailInfo. It picks a query by entity type, runs it once for each
 * comma-separated entity code and joins the addresses it finds with commas.
 */
package ibase.webitm.utility;

import ibase.system.config.ConnDriver;
import ibase.utility.E12GenericUtility;
import ibase.utility.MailInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * MailInfo that finds the address of ENTITY_CODE (codes joined by ",") by ENTITY_TYPE when TO_ADD
 * is empty: E employee, C customer, S supplier, U user.
 */
public class ITMMailInfo extends MailInfo {

	public String getEntityCode() {
		return entityCode;
	}

	@Override
	protected String findToAddr(String dbName, Connection conn) throws ITMException {
		String sql = "E".equalsIgnoreCase(entityType) ? "SELECT EMAIL_ID_OFF FROM EMPLOYEE WHERE EMP_CODE = ?"
				: "C".equalsIgnoreCase(entityType) ? "SELECT EMAIL_ADDR FROM CUSTOMER WHERE CUST_CODE = ?"
				: "S".equalsIgnoreCase(entityType) ? "SELECT EMAIL_ADDR FROM SUPPLIER WHERE SUPP_CODE = ?"
				: "U".equalsIgnoreCase(entityType) ? "SELECT EMAIL_ID FROM USERS WHERE CODE = ?" : null;
		// Unknown types and an empty code yield "", which leaves MailInfo to require CC or BCC.
		if (sql == null || entityCode.length() == 0) {
			return "";
		}
		Connection own = null;
		PreparedStatement pstmt = null;
		StringBuilder addresses = new StringBuilder();
		try {
			// A connection is opened here only when the caller gave none, and only that one is
			// closed in finally; the caller's connection stays open.
			if (conn == null) {
				own = new ConnDriver().getConnectDB(dbName);
			}
			pstmt = (conn != null ? conn : own).prepareStatement(sql);
			// Codes are trimmed, and a code without a row or an address is skipped. So "E1, E2",
			// where only E2 has an address, gives just that address, with no leading comma.
			for (String code : entityCode.split(",")) {
				pstmt.setString(1, code.trim());
				try (ResultSet rs = pstmt.executeQuery()) {
					String address = rs.next() ? E12GenericUtility.checkNull(rs.getString(1)) : "";
					if (address.length() > 0) {
						addresses.append(addresses.length() > 0 ? "," : "").append(address);
					}
				}
			}
			return addresses.toString();
		} catch (Exception e) {
			throw new ITMException(e);
		} finally {
			E12GenericUtility.close(pstmt, own);
		}
	}
}
