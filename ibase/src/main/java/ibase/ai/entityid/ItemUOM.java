package ibase.ai.entityid;

import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.webitm.utility.ITMException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Unit conversion of an item's quantities to its stock unit (ITEM.UNIT) through UOMCONV.
 */
public class ItemUOM {

	/**
	 * The factor from unitFrom to the item's unit: 1 when they are the same, else UOMCONV.FACT of
	 * that item and pair of units; 0 when there is none.
	 */
	public double getUOMCONVFactor(String itemCode, String unitFrom, Connection conn) throws ITMException {
		try {
			String unit = value(conn, "SELECT UNIT FROM ITEM WHERE ITEM_CODE=?", itemCode);
			if (unit.length() > 0 && unit.equalsIgnoreCase(E12GenericUtility.checkNull(unitFrom))) {
				return 1;
			}
			String fact = value(conn, "SELECT FACT FROM UOMCONV WHERE ITEM_CODE=? AND UNIT__FR=? AND UNIT__TO=?", itemCode, unitFrom, unit);
			return fact.length() > 0 ? Double.parseDouble(fact) : 0;
		} catch (Exception e) {
			BaseLogger.log("0", null, null, "ItemUOM getUOMCONVFactor : " + E12GenericUtility.getStackTrace(e));
			throw new ITMException(e);
		}
	}

	/**
	 * The quantity in the item's unit; 0 when the quantity is no number.
	 */
	public double getStandardQuantity(String quantity, String itemCode, String unitFrom, Connection conn) throws ITMException {
		double qty;
		try {
			qty = Double.parseDouble(E12GenericUtility.checkNull(quantity));
		} catch (NumberFormatException e) {
			return 0;
		}
		return qty * getUOMCONVFactor(itemCode, unitFrom, conn);
	}

	private String value(Connection conn, String sql, String... params) throws Exception {
		try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				pstmt.setString(i + 1, params[i]);
			}
			try (ResultSet rs = pstmt.executeQuery()) {
				return rs.next() ? E12GenericUtility.checkNull(rs.getString(1)) : "";
			}
		}
	}
}
