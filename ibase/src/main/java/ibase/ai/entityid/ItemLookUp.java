/*
 * Resolves each order line extracted from a document to an item master code and fills in its
 * description, unit, attributes, quantities and attribute labels, all in place on the given JSON.
 * itemCodeLookUp opens one connection per call and passes it to every helper. For each line,
 * attribute text is first mapped through the product alias dictionary by getValueForAlias. ITEM is
 * then searched with fewer and fewer attributes until an active row matches. A vector code or a
 * customer item matched by description can override that match, and updateItemParameters follows
 * stopped items to their replacements. ItemUOM then converts quantities, and labels are cached per
 * item type. updateItemCode separately inserts items that ITEM does not yet hold.
 */
package ibase.ai.entityid;

import ibase.bis.utility.BISDictionary;
import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItemLookUp {

	/**
	 * Mutates and returns the same extractedObj, whose "lines" array must be present. procMethods
	 * needs at least two entries, because its last two are read; with fewer, the index error is
	 * rethrown as ITMException. Any failure closes the connection and wraps the cause.
	 */
	public JSONObject itemCodeLookUp(JSONObject extractedObj, 
			String[] procMethods, UserInfoBean userInfo, JSONObject docTypeProcObj) throws ITMException {
		Connection conn = null;
		ConnDriver connDriver = new ConnDriver();
		PreparedStatement pstmtCnt = null, pstmt = null;
		ResultSet rsCnt = null, rs = null;
		HashMap<String, ArrayList<String>> itemTypeHM = new HashMap<>();
		ItemUOM itemUOM = new ItemUOM();
		try {
			BaseLogger.log("3", userInfo, null, "ItemLookUp START [" + System.currentTimeMillis() + "]"); 
			BISDictionary bis = new BISDictionary();
			JSONObject prodIdentificationObj = bis.getProductIdentificationAlias(userInfo);
			BaseLogger.log("3", userInfo, null, "ItemLookUp prodIdentificationObj[" + prodIdentificationObj + "]");
			conn = connDriver.getConnectDB(userInfo.getTransDB());
			// Counted once per call so the per-line customeritem lookup further down runs only
			// when this customer has any rows at all.
			int customerItemCount = 0;
			String customerCode = docTypeProcObj.optString("ent_code");
			String customerItemCountSql = "select count(*) as count from customeritem where cust_code = ?";
			pstmt = conn.prepareStatement(customerItemCountSql);
			pstmt.setString(1, customerCode);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				customerItemCount = rs.getInt("count");
				BaseLogger.log("3", userInfo, null, "ItemLookUp.itemCodeLookUp() customerItemCount : [" + customerItemCount + "]");
			}
			pstmt.close();
			pstmt = null;
			rs.close();
			rs = null;
			JSONArray linesArray = extractedObj.optJSONArray("lines");
			for(int i=0; i < linesArray.length(); i++) {
				int permutationCnt = 0;
				JSONObject lineObj = linesArray.optJSONObject(i);
				if(lineObj != null && lineObj.length() > 0) {
					boolean permutationPending = true;
					String itemType = "ZFPK";
					// Resets the output fields so that a line that matches nothing ends with
					// blanks rather than values carried in from extraction.
					lineObj.put("item_code", "");
					lineObj.put("phy_attrib_1", "");
					lineObj.put("phy_attrib_2", "");
					lineObj.put("phy_attrib_3", "");
					lineObj.put("phy_attrib_4", "");
					lineObj.put("stan_qty", "");
					lineObj.put("unit", "");

					// Attribute 1 is passed as both the phrase and the scope, so an alias keyed on
					// attribute 1 alone can apply. The other attributes below are scoped by
					// attribute 1's extracted text.
					String phyAttr1 = getValueForAlias(prodIdentificationObj, 
							lineObj.optString("extract_phy_attrib_1"), "phy_attrib_1", lineObj.optString("extract_phy_attrib_1"));

					if("".equals(phyAttr1)) {
						phyAttr1 = checkNull(lineObj.optString("extract_phy_attrib_1"));
					}

					// Placeholder values "-", "N/A" and "NA" count as empty so they are never
					// bound into the ITEM query as real values.
					if("-".equalsIgnoreCase(phyAttr1) || "N/A".equalsIgnoreCase(phyAttr1) || "NA".equalsIgnoreCase(phyAttr1)) {
						phyAttr1 = "";
					}

					String phyAttr2 = getValueForAlias(prodIdentificationObj, 
							lineObj.optString("extract_phy_attrib_2"), "phy_attrib_2", lineObj.optString("extract_phy_attrib_1"));

					if("".equals(phyAttr2)) {
						phyAttr2 = checkNull(lineObj.optString("extract_phy_attrib_2"));
					}

					if("-".equalsIgnoreCase(phyAttr2) || "N/A".equalsIgnoreCase(phyAttr2) || "NA".equalsIgnoreCase(phyAttr2)) {
						phyAttr2 = "";
					}

					String phyAttr3 = getValueForAlias(prodIdentificationObj, 
							lineObj.optString("extract_phy_attrib_3"), "phy_attrib_3", lineObj.optString("extract_phy_attrib_1"));

					if("".equals(phyAttr3)) {
						phyAttr3 = checkNull(lineObj.optString("extract_phy_attrib_3"));
					}

					if("-".equalsIgnoreCase(phyAttr3) || "N/A".equalsIgnoreCase(phyAttr3) || "NA".equalsIgnoreCase(phyAttr3)) {
						phyAttr3 = "";
					}
					
					// phyAttr4 comes from extract_phy_attrib_4 when it holds a value, otherwise from packing
					String phyAttr4 = checkNull(lineObj.optString("extract_phy_attrib_4"));
					// An extracted attribute 4 of "", "0", "NA", "N/A" or "-" is treated as
					// absent. In that case the alias-resolved packing is used in its place.
					if(phyAttr4 != null && !"".equals(phyAttr4) && !"0".equalsIgnoreCase(phyAttr4)
							&& !"NA".equalsIgnoreCase(phyAttr4)
							&& !"N/A".equalsIgnoreCase(phyAttr4)
							&& !"-".equalsIgnoreCase(phyAttr4)
							) {

						phyAttr4 = getValueForAlias(prodIdentificationObj, 
								lineObj.optString("extract_phy_attrib_4"), "phy_attrib_4", lineObj.optString("extract_phy_attrib_1"));

						if("".equals(phyAttr4)) {
							phyAttr4 = checkNull(lineObj.optString("extract_phy_attrib_4"));
						}
					} else {
						phyAttr4 = getValueForAlias(prodIdentificationObj, 
								lineObj.optString("packing"), "packing", lineObj.optString("extract_phy_attrib_1"));

						if("".equals(phyAttr4)) {
							phyAttr4 = checkNull(lineObj.optString("packing"));
						}
					}

					if("-".equalsIgnoreCase(phyAttr4) || "N/A".equalsIgnoreCase(phyAttr4) || "NA".equalsIgnoreCase(phyAttr4)) {
						phyAttr4 = "";
					}
					
					// Counts down from 6 to 0, with each value choosing which attributes join
					// PHY_ATTRIB_1 and ACTIVE. The sets are: 6 uses 1,2,3,4; 5 uses 1,2,3; 4 uses
					// 1,2,4; 3 uses 1,2; 2 uses 1,4; 1 uses 1,3; 0 uses 1 alone. So at most seven
					// queries run per line.
					permutationCnt = 6;

					int count = 0;
					// Try attribute combinations from most to least specific until an active item matches
					while(permutationPending) {
						// The flag drops here, at the start of the pass for 0, so the
						// attribute-1-only pass still runs before the loop exits.
						if(permutationCnt == 0) {
							permutationPending = false;
						}
						
						StringBuffer condition = new StringBuffer();
						condition.append("PHY_ATTRIB_1=? ");
						
						if(permutationCnt >= 3) {
							condition.append("AND PHY_ATTRIB_2=? ");
						}
						
						if(permutationCnt == 5 || permutationCnt == 6 || permutationCnt == 1) {
							condition.append("AND PHY_ATTRIB_3=? ");
						}
						
						if(permutationCnt == 6 || permutationCnt == 4 || permutationCnt == 2) {
							condition.append("AND PHY_ATTRIB_4=?");
						}
						
						condition.append("AND ACTIVE=? ");
						String cntSQL = "SELECT COUNT(*) AS COUNT FROM ITEM WHERE " + condition.toString();
						pstmtCnt = conn.prepareStatement(cntSQL);
						int indexCnt = 1;
						// Parameters must be bound in the same order and under the same tests as
						// the clauses were appended above, or values land on the wrong
						// placeholders.
						pstmtCnt.setString(indexCnt, phyAttr1);
	
						if(permutationCnt >= 3) {
							indexCnt++;
							pstmtCnt.setString(indexCnt, phyAttr2);
						}
						
						if(permutationCnt == 5 || permutationCnt == 6 || permutationCnt == 1) {
							indexCnt++;
							pstmtCnt.setString(indexCnt, phyAttr3);
						}
						
						if(permutationCnt == 6 || permutationCnt == 4 || permutationCnt == 2) {
							indexCnt++;
							pstmtCnt.setString(indexCnt, phyAttr4);
						}
	
						indexCnt++;
						pstmtCnt.setString(indexCnt, "Y");
	
						rsCnt = pstmtCnt.executeQuery();
	
						if(rsCnt.next()) {
							count = rsCnt.getInt("COUNT");
	
							BaseLogger.log("3", userInfo, null, "ItemLookUp count ["+count+"] permutationCnt ["+permutationCnt+"]");
							
							// With several candidates the row query keeps only those with
							// PHY_ATTRIB_5 set. If none have it, the query returns nothing and the
							// loop moves to the next, looser combination.
							if(count > 1 && permutationCnt != 0) {
								condition.append("AND PHY_ATTRIB_5 IS NOT NULL ");
							}
							
							if(permutationCnt != 0) {
								condition.append("ORDER BY PHY_ATTRIB_5");
							}

							// Any positive count is accepted while attributes beyond the first are
							// in play. The attribute-1-only pass needs exactly one match, so an
							// ambiguous single-attribute hit leaves the line unmatched.
							if((count >= 1 && permutationCnt > 0) || (count == 1 && permutationCnt == 0)) {
								String sql = "SELECT ITEM_CODE, DESCR, ITEM_TYPE, PHY_ATTRIB_1, PHY_ATTRIB_2, "
										+ "PHY_ATTRIB_3, PHY_ATTRIB_4, UNIT, PHY_ATTRIB_5 FROM ITEM WHERE " + condition.toString();
	
								pstmt = conn.prepareStatement(sql);
								int index = 1;
								pstmt.setString(index, phyAttr1);
	
								if(permutationCnt >= 3) {
									index++;
									pstmt.setString(index, phyAttr2);
								}

								if(permutationCnt == 5 || permutationCnt == 6 || permutationCnt == 1) {
									index++;
									pstmt.setString(index, phyAttr3);
								}
								
								if(permutationCnt == 6 || permutationCnt == 4 || permutationCnt == 2) {
									index++;
									pstmt.setString(index, phyAttr4);
								}
	
								index++;
								pstmt.setString(index, "Y");
	
								rs = pstmt.executeQuery();
	
								// Only the first row is taken, which after the ORDER BY is the one
								// with the lowest PHY_ATTRIB_5. A row here ends the search for
								// this line.
								if(rs.next()) {
									permutationPending = false;
									lineObj.put("system_item_code", 
											checkNull(rs.getString("ITEM_CODE")));	
									lineObj.put("system_item_descr", 
											checkNull(rs.getString("DESCR")));	
									lineObj.put("descr", 
											checkNull(rs.getString("DESCR")));	
									// itemType stays at its initial value when nothing matches,
									// and that value then drives the label lookup below.
									itemType = checkNull(rs.getString("ITEM_TYPE"));
									lineObj.put("phy_attrib_1", 
											checkNull(rs.getString("PHY_ATTRIB_1")));
									lineObj.put("phy_attrib_2", 
											checkNull(rs.getString("PHY_ATTRIB_2")));	
									lineObj.put("phy_attrib_3", 
											checkNull(rs.getString("PHY_ATTRIB_3")));	
									lineObj.put("phy_attrib_4", 
											checkNull(rs.getString("PHY_ATTRIB_4")));
									lineObj.put("unit", 
											checkNull(rs.getString("UNIT")));
								}

								if(pstmt != null) {
									pstmt.close();
									pstmt = null;
								}

								if(rs != null) {
									rs.close();
									rs = null;
								}
							}
						}
						
						if(pstmtCnt != null) {
							pstmtCnt.close();
							pstmtCnt = null;
						}

						if(rsCnt != null) {
							rsCnt.close();
							rsCnt = null;
						}

						permutationCnt--;	
					}

					// A non-blank vector_item_code on the line wins over the code found by
					// attribute search.
					if(!"".equalsIgnoreCase(checkNull(lineObj.optString("vector_item_code")))) {
						lineObj.put("item_code", 
								checkNull(lineObj.optString("vector_item_code")));
						lineObj.put("item_code__ord", 
								checkNull(lineObj.optString("vector_item_code")));
					} else {
						lineObj.put("item_code", 
								checkNull(lineObj.optString("system_item_code")));
						lineObj.put("item_code__ord", 
								checkNull(lineObj.optString("system_item_code")));
					}
					// The customer item, matched on customer code and the trimmed upper-cased
					// extracted description, overrides both of those codes. Its text before the
					// first "__" is kept, so "AB12__X" becomes "AB12".
					if(customerItemCount > 0) {
						String extractedDescr = lineObj.optString("extract_descr");
						if(extractedDescr != null) {
							extractedDescr = extractedDescr.trim().toUpperCase();
						}
						String customerItemSQL = "select item_code from customeritem where cust_code = ? and descr = ?";
						pstmt = conn.prepareStatement(customerItemSQL);
						pstmt.setString(1, customerCode);
						pstmt.setString(2, extractedDescr);
						rs = pstmt.executeQuery();
						if (rs.next()) {
							String customerItemCode = rs.getString("item_code");
							BaseLogger.log("3", userInfo, null, "ItemLookUp.itemCodeLookUp() customerItemCode : [" + customerItemCode + "]");
							if(customerItemCode.indexOf("__") != -1) {
								customerItemCode = customerItemCode.substring(0, customerItemCode.indexOf("__"));
								BaseLogger.log("3", userInfo, null, "ItemLookUp.itemCodeLookUp() after removed __ customerItemCode : [" + customerItemCode + "]");
							}
							lineObj.put("item_code", checkNull(customerItemCode));
							lineObj.put("item_code__ord",checkNull(customerItemCode));
						}
						pstmt.close();
						pstmt = null;
						rs.close();
						rs = null;
					}
					// Runs before the quantity step because it may fill a blank packing from
					// UNIT__SAL, and that packing is the unit converted from. With an empty
					// item_code the query finds no row and the line is left unchanged.
					updateItemParameters(lineObj.optString("item_code"), lineObj, conn);
					double standardQty = 0.0;
					String unitFR = "";
					// A standard quantity is computed only when the line carries a non-blank
					// packing. Otherwise standardQty stays 0.0, which the UC and SUC branches
					// treat as a failed conversion.
					if("UC".equalsIgnoreCase(procMethods[procMethods.length-1]) 
							|| "UC".equalsIgnoreCase(procMethods[procMethods.length-2])
							|| "SUC".equalsIgnoreCase(procMethods[procMethods.length-1]) 
							|| "SUC".equalsIgnoreCase(procMethods[procMethods.length-2]) ) {
						String quantity = lineObj.optString("quantity");
						if(lineObj.has("packing") && !"".equalsIgnoreCase(checkNull(lineObj.optString("packing")))) {
							unitFR = getValueForAlias(prodIdentificationObj, 
									lineObj.optString("packing"), "packing", lineObj.optString("extract_phy_attrib_1"));
							standardQty = itemUOM.getStandardQuantity(quantity, lineObj.optString("item_code"), unitFR, conn);
						}
					}
					if("UC".equalsIgnoreCase(procMethods[procMethods.length-1]) 
							|| "UC".equalsIgnoreCase(procMethods[procMethods.length-2])) {
						BaseLogger.log("3", userInfo, null, "ItemLookUp.itemCodeLookUp() in UC process standardQty : [" + standardQty + "]");
						// After putting a double, optString returns text such as "0.0", so both
						// "0" and "0.0" are tested. With 0.0, stan_qty falls back to the raw
						// quantity and no factor is stored.
						lineObj.put("stan_qty",standardQty);
						if(!"".equalsIgnoreCase(checkNull(lineObj.optString("stan_qty"))) && !"0".equalsIgnoreCase(checkNull(lineObj.optString("stan_qty"))) && !"0.0".equalsIgnoreCase(checkNull(lineObj.optString("stan_qty")))) {
							double factor = itemUOM.getUOMCONVFactor(lineObj.optString("item_code"), unitFR, conn);
							lineObj.put("factor",factor);
						} else {
							lineObj.put("stan_qty", checkNull(lineObj.optString("quantity")));
						}
					}
					if("SUC".equalsIgnoreCase(procMethods[procMethods.length-1]) 
							|| "SUC".equalsIgnoreCase(procMethods[procMethods.length-2]) ) {
						BaseLogger.log("3", userInfo, null, "ItemLookUp.itemCodeLookUp() in SUC process standardQty : [" + standardQty + "]");
						// The extracted quantity is kept as order_quantity before quantity is
						// overwritten with the standard quantity. If the standard quantity comes
						// out zero, quantity is restored from it.
						lineObj.put("order_quantity", checkNull(lineObj.optString("quantity")));
						lineObj.put("quantity", standardQty);
						if(!"".equalsIgnoreCase(checkNull(lineObj.optString("quantity"))) && !"0".equalsIgnoreCase(checkNull(lineObj.optString("quantity"))) && !"0.0".equalsIgnoreCase(checkNull(lineObj.optString("quantity")))) {
							double factor = itemUOM.getUOMCONVFactor(lineObj.optString("item_code"), unitFR, conn);
							lineObj.put("factor",factor);
						} else {
							lineObj.put("quantity", checkNull(lineObj.optString("order_quantity")));
						}
					}

					// itemTypeHM caches labels per item type for the rest of this call, so
					// ITEM_TYPE is queried once per distinct type. An empty type is never looked
					// up.
					if(!"".equalsIgnoreCase(checkNull(itemType)) && !itemTypeHM.containsKey(itemType)) {
						ArrayList<String> itemTypeList = setPhyAttributeLbl(itemType, conn);
						itemTypeHM.put(itemType, itemTypeList);
					}

					if(itemTypeHM.containsKey(itemType)) {
						ArrayList<String> itemTypeList = itemTypeHM.get(itemType);
						int lblCnt = 0;
						// Writes labels as phy_attr_lbl_1, phy_attr_lbl_2 and so on, in list
						// order. An item type with no ITEM_TYPE row yields an empty list and adds
						// no labels.
						for(String label : itemTypeList) {
							lineObj.put("phy_attr_lbl_" + (lblCnt+1), itemTypeList.get(lblCnt));
							lblCnt++;
						}
					}

					// The extracted description is used only when neither the attribute match nor
					// updateItemParameters supplied one.
					if("".equalsIgnoreCase(checkNull(lineObj.optString("descr")))) {
						lineObj.put("descr", checkNull(lineObj.optString("extract_descr")));
					}

				}
			}
			BaseLogger.log("3", userInfo, null, "ItemLookUp END [" + System.currentTimeMillis() + "]"); 
			return extractedObj;
		} catch (Exception e) {
			BaseLogger.log("0", userInfo, null, "Exception :ItemLookUp ::itemCodeLookUp:::catch==>" + e);
			throw new ITMException(e);
		} finally {
			try {
				// The connection is closed before the statements and result sets, and any error
				// while closing is only logged.
				if (conn != null) {
					conn.close();
					conn = null;
				}
				if(pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
				if(rs != null) {
					rs.close();
					rs = null;
				}
				if(pstmtCnt != null) {
					pstmtCnt.close();
					pstmtCnt = null;
				}
				if(rsCnt != null) {
					rsCnt.close();
					rsCnt = null;
				}
			} catch (Exception e) {
				BaseLogger.log("0", userInfo, null, "Exception :ItemLookUp ::itemCodeLookUp:::finally==>" + e);
			}
		}
	}

	/**
	 * Returns four labels for each matching ITEM_TYPE row, in attribute order, with nulls turned
	 * into "". No row gives an empty list, and more than one row makes the list longer by four per
	 * row.
	 */
	public ArrayList<String> setPhyAttributeLbl(String itemType, Connection conn) throws ITMException {
		ArrayList<String> itemTypeList = new ArrayList<>();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			String sql = "SELECT PHY_ATTRIB_1,PHY_ATTRIB_2,PHY_ATTRIB_3,PHY_ATTRIB_4 FROM ITEM_TYPE WHERE ITEM_TYPE=?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, itemType);
			rs = pstmt.executeQuery();
			while(rs.next()) {
				itemTypeList.add(checkNull(rs.getString("PHY_ATTRIB_1")));
				itemTypeList.add(checkNull(rs.getString("PHY_ATTRIB_2")));
				itemTypeList.add(checkNull(rs.getString("PHY_ATTRIB_3")));
				itemTypeList.add(checkNull(rs.getString("PHY_ATTRIB_4")));
			}
			if(pstmt != null) {
				pstmt.close();
				pstmt = null;
			}
			if(rs != null) {
				rs.close();
				rs = null;
			}
			return itemTypeList;
		} catch(Exception e) {
			BaseLogger.log("0", null, null,
					"Exception :ItemLookUp ::setPhyAttributes:::==>" + E12GenericUtility.getStackTrace(e));
			throw new ITMException(e);
		} finally {
			try {
				if(pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
				if(rs != null) {
					rs.close();
					rs = null;
				}
			} catch(Exception e) {
				BaseLogger.log("0", null, null,
						"Exception :ItemLookUp ::setPhyAttributes:::finally==>" + e);
			}
		}
	}

	/**
	 * Maps null and the words "null" and "undefined", in any case, to "". Any other input is
	 * trimmed, so " A1 " becomes "A1".
	 */
	public String checkNull(String input) {
		if (input == null || "null".equalsIgnoreCase(input) || "undefined".equalsIgnoreCase(input)) {
			input = "";
		}
		return input.trim();
	}

	/**
	 * Each value of jsonObj must be a JSON object serialised as a string. Its item is inserted
	 * only when ITEM has no row with that code, and existing rows are never changed. The returned
	 * value is the row count of the most recent insert, not a total, and stays 0 if nothing was
	 * inserted.
	 */
	public int updateItemCode(UserInfoBean userInfo, JSONObject jsonObj) throws ITMException {
		PreparedStatement pst = null;
		ResultSet rset = null;
		Connection con=null;
		int insertCount = 0;
		int count = 0;
		String chgUser = "";
		String chgTerm = "";
		String itemUsage = "C";
		String itemSer = "EN";
		ConnDriver connDriver = new ConnDriver();
		chgUser = userInfo.getLoginCode();
		chgTerm = userInfo.getRemoteHostName();

		try{
			// The terminal name is cut to 15 characters, or replaced by the remote host when
			// blank. If it is still blank at insert time, "SYSTEM" is written.
			if (chgTerm != null && chgTerm.length() > 15){
				chgTerm = chgTerm.substring(0, 15);
			} else if (chgTerm == null || chgTerm.length() == 0) {
				chgTerm = userInfo.getRemoteHost();
			}
			con = connDriver.getConnectDB(userInfo.getTransDB());

			Iterator<String> keys = jsonObj.keys();
			String key = null;
			String value = "";
			while(keys.hasNext()) {
				key = keys.next();
				value = jsonObj.getString(key);
				JSONObject object = new JSONObject(value);
				String itemCode = object.optString("item_code");
				String descr = object.optString("descr");
				// The packing field is what gets stored in ITEM_TYPE.
				String itemType = object.optString("packing");
				String phyAttr1 = object.optString("phy_attrib_1");
				String phyAttr2 = object.optString("phy_attrib_2");
				String phyAttr3 = object.optString("phy_attrib_3");
				String phyAttr4 = object.optString("phy_attrib_4");
								
				String sql = "SELECT COUNT(*) AS COUNT FROM ITEM WHERE ITEM_CODE=?";
				pst = con.prepareStatement(sql);
				pst.setString(1, itemCode);
				rset = pst.executeQuery();
				if(rset.next()){
					count = rset.getInt("COUNT");
				}
				rset.close();
				rset = null;
				pst.close();
				pst = null;
				BaseLogger.log("3", userInfo, null, " Inside updateOrInsertUOM....count[" + count + "]");

				if(count <= 0) {
					String insertSql = "Insert into ITEM (ITEM_CODE,DESCR,ITEM_SER,CHG_DATE,CHG_USER,CHG_TERM,ITEM_USAGE,PHY_ATTRIB_1,PHY_ATTRIB_2,PHY_ATTRIB_3,PHY_ATTRIB_4,ITEM_TYPE)"
							+ "values (?,?,?,?,?,?,?,?,?,?,?,?)";
					BaseLogger.log("3", userInfo, null, " Inside updateOrInsertUOM....insertSql[" + insertSql + "]");
					pst = con.prepareStatement(insertSql);
					pst.setString(1, itemCode);
					pst.setString(2, descr);
					pst.setString(3, itemSer);
					pst.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
					pst.setString(5, chgUser);
					pst.setString(6, chgTerm != null && chgTerm.length() > 0 ? chgTerm : "SYSTEM");
					pst.setString(7, itemUsage);
					pst.setString(8, phyAttr1);
					pst.setString(9, phyAttr2);
					pst.setString(10,phyAttr3);
					pst.setString(11, phyAttr4);
					pst.setString(12, itemType);
					insertCount = pst.executeUpdate();
					// Each successful insert is committed on its own, so items inserted before a
					// later failure stay in ITEM.
					if(insertCount >0){
						con.commit();
					}
					if (pst != null) {
						pst.close();
						pst = null;
					}
				}
			}
		} catch (Exception e) {
			BaseLogger.log("2", userInfo, null, 
					"ItemLookUp updateItemCode Exception : [" + E12GenericUtility.getStackTrace(e) + "]");
			throw new ITMException(e);
		} finally {
			try {
				if (con != null) {
					con.close();
					con = null;
				}
				if (pst != null) {
					pst.close();
					pst = null;
				}
				if (rset != null) {
					rset.close();
					rset = null;
				}
			} catch(Exception e) {
				BaseLogger.log("2", userInfo, null, 
						"ItemLookUp updateItemCode finally Exception : [" + E12GenericUtility.getStackTrace(e) + "]");
				throw new ITMException(e);
			}
		}
		return insertCount;
	}

	/**
	 * Looks up alias keys from most to least specific: phrase_entity_scope, then phrase_entity,
	 * then phrase_scope, then phrase. When none exists it returns the phrase itself via checkNull.
	 * For example, phrase "10MG" with entity "phy_attrib_2" and scope "ABC" first tries
	 * "10MG_phy_attrib_2_ABC". It returns "" only when the chosen value or the phrase is blank.
	 */
	public String getValueForAlias(JSONObject prodIdentificationObj, 
			String phrase, String bisEntityID, String applScope) {
		String value = "";
		if(prodIdentificationObj.has(phrase + "_" + bisEntityID + "_" + applScope)) {
			value = checkNull(prodIdentificationObj.optString(phrase + "_" + bisEntityID + "_" + applScope));
		} else if(prodIdentificationObj.has(phrase + "_" + bisEntityID)) {
			value = checkNull(prodIdentificationObj.optString(phrase + "_" + bisEntityID));
		} else if(prodIdentificationObj.has(phrase + "_" + applScope)) {
			value = checkNull(prodIdentificationObj.optString(phrase + "_" + applScope));
		} else if(prodIdentificationObj.has(phrase)) {
			value = checkNull(prodIdentificationObj.optString(phrase));
		} else {
			value = checkNull(phrase);
		}
		return value;
	}

	/**
	 * Overwrites item_code, item_code__ord, descr, unit and stop_business from ITEM. It fills
	 * packing only when packing is blank or a placeholder. An unknown code changes nothing.
	 */
	private void updateItemParameters(String itemCode, JSONObject lineObj, 
			Connection conn) throws ITMException {

		BaseLogger.log("3", null, null, "Inside updateItemParameters itemCode [" + itemCode + "]");

		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {

			String sql = "SELECT ITEM_CODE__NEW, DESCR, UNIT, UNIT__SAL, STOP_BUSINESS FROM ITEM WHERE ITEM_CODE=?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, itemCode);
			rs = pstmt.executeQuery();
			if(rs.next()) {

				// A stopped item with a replacement code is resolved to its replacement
				if("Y".equalsIgnoreCase(checkNull(
						rs.getString("STOP_BUSINESS"))) && !"".equalsIgnoreCase(
								checkNull(rs.getString("ITEM_CODE__NEW")))) {

					// The statement and result set are closed before recursing so each level holds
					// only one open cursor. The recursion repeats until it reaches an item that is
					// not stopped or has no replacement code.
					String itemCodeNew = checkNull(rs.getString("ITEM_CODE__NEW"));

					pstmt.close();
					rs.close();
					updateItemParameters(itemCodeNew, lineObj, conn);

					BaseLogger.log("3", null, null, "Returning from updateItemParameters after recursive calling");
					return;
				} else {
					lineObj.put("item_code", itemCode);
					lineObj.put("item_code__ord", itemCode);

					lineObj.put("descr", checkNull(rs.getString("DESCR")));
					lineObj.put("unit", checkNull(rs.getString("UNIT")));

					if(!lineObj.has("packing") || "".equalsIgnoreCase(checkNull(lineObj.optString("packing")))
							|| "N/A".equalsIgnoreCase(checkNull(lineObj.optString("packing")))
							|| "NA".equalsIgnoreCase(checkNull(lineObj.optString("packing")))
							|| "-".equalsIgnoreCase(checkNull(lineObj.optString("packing")))) {
						lineObj.put("packing", checkNull(rs.getString("UNIT__SAL")));
					}
					lineObj.put("stop_business", checkNull(rs.getString("STOP_BUSINESS")));

					BaseLogger.log("3", null, null, "Updated the lineObj");
				}
			}

			pstmt.close();
			rs.close();

		} catch(Exception e) {
			BaseLogger.log("0", null, null, "ItemLookUp updateItemParameters Exception :CATCH: [" 
					+ e.getMessage() + "]");

			throw new ITMException(e);
		} finally {
			try {
				if(pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
				if(rs != null) {
					rs.close();
					rs = null;
				}
			} catch(Exception e) {
				BaseLogger.log("0", null, null, "ItemLookUp updateItemParameters Exception :FINALLY: [" 
						+ e.getMessage() + "]");
			}
		}
	}

	/**
	 * Returns the item's UNIT through checkNull, or "" when no ITEM row has that code.
	 */
	private String getItemUnit(String itemCode, Connection conn) throws ITMException {

		String unit = "";
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			String sql = "SELECT UNIT FROM ITEM WHERE ITEM_CODE=?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, itemCode);
			rs = pstmt.executeQuery();
			if(rs.next()) {
				unit = checkNull(rs.getString("UNIT"));
			}
			pstmt.close();
			rs.close();
		} catch(Exception e) {
			BaseLogger.log("0", null, null, "ItemLookUp getItemUnit Exception :CATCH: [" 
					+ E12GenericUtility.getStackTrace(e) + "]");

			throw new ITMException(e);
		} finally {
			try {
				if(pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
				if(rs != null) {
					rs.close();
					rs = null;
				}
			} catch(Exception e) {
				BaseLogger.log("0", null, null, "ItemLookUp getItemUnit Exception :FINALLY: [" 
						+ e.getMessage() + "]");
			}
		}

		return unit;
	}

	/**
	 * Returns the item's DESCR through checkNull, or "" when no ITEM row has that code.
	 */
	private String getItemDescr(String itemCode, Connection conn) 
			throws ITMException {

		String descr = "";
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {

			String sql = "SELECT DESCR FROM ITEM WHERE ITEM_CODE=?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, itemCode);
			rs = pstmt.executeQuery();
			if(rs.next()) {
				descr = checkNull(rs.getString("DESCR"));
			}
			pstmt.close();
			rs.close();

		} catch(Exception e) {
			BaseLogger.log("0", null, null, "ItemLookUp getItemDescr Exception :CATCH: [" 
					+ E12GenericUtility.getStackTrace(e) + "]");

			throw new ITMException(e);
		} finally {
			try {
				if(pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
				if(rs != null) {
					rs.close();
					rs = null;
				}
			} catch(Exception e) {
				BaseLogger.log("0", null, null, "ItemLookUp getItemDESCR Exception :FINALLY: [" 
						+ e.getMessage() + "]");
			}
		}

		return descr;
	}

	/**
	 * Returns the item's UNIT__SAL through checkNull, or "" when no ITEM row has that code.
	 */
	private String getPacking(String itemCode, Connection conn) 
			throws ITMException {

		String packing = "";
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {

			String sql = "SELECT UNIT__SAL FROM ITEM WHERE ITEM_CODE=?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, itemCode);
			rs = pstmt.executeQuery();
			if(rs.next()) {
				packing = checkNull(rs.getString("UNIT__SAL"));
			}
			pstmt.close();
			rs.close();

		} catch(Exception e) {
			BaseLogger.log("0", null, null, "ItemLookUp getPacking Exception :CATCH: [" 
					+ E12GenericUtility.getStackTrace(e) + "]");

			throw new ITMException(e);
		} finally {
			try {
				if(pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
				if(rs != null) {
					rs.close();
					rs = null;
				}
			} catch(Exception e) {
				BaseLogger.log("0", null, null, "ItemLookUp getPacking Exception :FINALLY: [" 
						+ e.getMessage() + "]");
			}
		}

		return packing;
	}
}
