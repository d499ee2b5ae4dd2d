/*
 * Builds the HTML fragment that shows one asset, reading a transaction database through
 * connections opened by getConnection. getAssetData runs four lookups in turn: the asset register
 * row, the item description for that row's item code, the first matching retainer (AMC) contract
 * with its supplier, and the asset's attribute rows. Every value goes through escapeHtml into
 * labelled fields grouped in rows. Errors are logged and turned into an error div instead of being
 * thrown, and the finally block releases statements and result sets through closeResources.
 */
package ibase.webitm.utility;

import ibase.system.config.ConnDriver;
import ibase.utility.BaseException;
import ibase.utility.BaseLogger;
import ibase.utility.UserInfoBean;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

public class AssetDataUtility extends RestAPIServiceUtility{

	
	public String getAssetData(String assetCode,String transDB,UserInfoBean userInfo)throws BaseException {
			    
			   
			    StringBuilder htmlResponse = new StringBuilder();
			    
			    BaseLogger.log("2", null, null,"AssetDataUtility :getAssetData :==> assetCode[" + assetCode + "]");
									
				Map<String, String> attribMap = new LinkedHashMap<>();

			    Connection conn = null;
			    PreparedStatement pstmt = null;
			    ResultSet rs = null;
				PreparedStatement itemPstmt = null;
				ResultSet itemRs = null;
				PreparedStatement AMCDataPstmt = null;
				ResultSet AMCDataRs =null;
				PreparedStatement assetPstmt = null;
				ResultSet assetRs =null;
				
				// Every displayed value starts as an empty string, so any lookup that finds no row
				// leaves its fields blank rather than null.
				String itemCode="";
				String assetType="";
				String assetDescription="";
				String assetCodeResult="";
				String contractNo="";
				String effDate="";
				String validUpto="";
				String suppName="";
				String renewDate="";
				String status="";
				String itemDescr="";				
			    try {
					conn = getConnection(transDB,userInfo);
				   
				   String sql = "SELECT ASSET_CODE, descr, asset_type, item_code FROM asset_register WHERE asset_code = ?";

			        pstmt = conn.prepareStatement(sql);
			        pstmt.setString(1, assetCode);
			        rs = pstmt.executeQuery();

			        // Only the first returned row is used; later rows, if any, are ignored.
			        if (rs.next()) {
			        	assetCodeResult = checkNull(rs.getString("ASSET_CODE").trim());
			        	assetDescription = checkNull(rs.getString("descr"));
			            assetType = checkNull(rs.getString("asset_type"));						
			            itemCode = checkNull(rs.getString("item_code"));
			        }

				BaseLogger.log("3", null, null, "AssetDataUtility :getAssetData :==> assetDescription[" + assetDescription + "], assetType" + assetType + " ,itemCode" + itemCode);

				String itemSql = "select descr from item where item_code = ?";
					
				itemPstmt = conn.prepareStatement(itemSql);
		        // itemCode comes from the asset row above; if no asset row matched, it is still
		        // the empty string and this lookup runs with that empty key.
		        itemPstmt.setString(1, itemCode);
		        itemRs = itemPstmt.executeQuery();
				
		        if (itemRs.next()) {             
		            itemDescr = checkNull(itemRs.getString("descr")); 
		        }

				BaseLogger.log("3", null, null, "AssetDataUtility :getAssetData :==> itemDescr[" + itemDescr + "]");


												// Links contracts to the asset through
												// retainer_contract_asset and takes the supplier
												// name with a left join, so a contract whose
												// sundry_code has no supplier row still returns,
												// with supp_name null, which checkNull turns into an
												// empty string.
												String amcSql = "SELECT    rc.contract_id as contract_no,    rc.status as status,    rc.eff_date as eff_date,    rc.valid_upto as valid_upto,     rc.DATE__LAST_PROC as renew_date,    s.supp_name as supp_name FROM retainer_contract rc JOIN retainer_contract_asset rca     ON rc.contract_id = rca.contract_id LEFT JOIN supplier s     ON rc.sundry_code = s.supp_code WHERE rca.asset_code = ?";
												AMCDataPstmt = conn.prepareStatement(amcSql);
												AMCDataPstmt.setString(1, assetCode);
												AMCDataRs = AMCDataPstmt.executeQuery();
												// When the asset is on several contracts, only the
												// first row the database returns is shown; the query
												// has no ORDER BY to fix which one.
												if (AMCDataRs.next()) {
													contractNo = checkNull(AMCDataRs.getString("contract_no"));
													status = checkNull(AMCDataRs.getString("status"));

													String effDateStr = checkNull(AMCDataRs.getString("eff_date"));
													// Keeps the first ten characters of the date text,
													// dropping any time part: a 21-character timestamp
													// string becomes its 10-character date, while
													// shorter or empty text is kept as is.
													effDate = (effDateStr.length() >= 10) ? effDateStr.substring(0, 10) : effDateStr;

													String validUptoStr = checkNull(AMCDataRs.getString("valid_upto"));
													validUpto = (validUptoStr.length() >= 10) ? validUptoStr.substring(0, 10) : validUptoStr;

													suppName = checkNull(AMCDataRs.getString("supp_name"));

													String renewDateStr = checkNull(AMCDataRs.getString("renew_date"));
													renewDate = (renewDateStr.length() >= 10) ? renewDateStr.substring(0, 10) : renewDateStr;
												}
												// Translates status codes for display: A becomes
												// "Under AMC", X becomes "Not Under AMC", and any
												// other code is shown raw. An asset with no contract
												// keeps an empty status.
												status = status.equals("A") ? "Under AMC" : (status.equals("X") ? "Not Under AMC" : status);
				BaseLogger.log("3", null, null, "AssetDataUtility :getAssetData :==> contractNo[" + contractNo + "], status:" + status + " ,effDate:" + effDate + " validUpto:" + validUpto + " suppName:" + suppName + " renewDate:" + renewDate);
				
				int fieldCount = 0;

				String assetSql = "SELECT ATTRIB_HEADING, ATTRIB_VALUE FROM TRANS_ITEM_ATTRIBUTES WHERE ref_id = ?";
				assetPstmt = conn.prepareStatement(assetSql);
		        // Attribute rows are keyed by the asset code followed by a colon, so asset A1 is
		        // looked up with ref_id "A1:".
		        assetPstmt.setString(1, assetCode + ":");
		        assetRs = assetPstmt.executeQuery();
		        while (assetRs.next()) {
					// The LinkedHashMap keeps headings in the order the query returns them; a
					// repeated heading keeps its first position but takes the later value.
					attribMap.put(assetRs.getString("ATTRIB_HEADING"), assetRs.getString("ATTRIB_VALUE"));
		        }
				
				
				
		        // Build HTML response
		        htmlResponse.append("<div class='asset-details'>")
				//first row
		            .append("<div class='row'><div class='field'>Asset No: <span class='value'>")
		            .append(escapeHtml(assetCodeResult))
		            .append("</span></div>")
					.append("<div class='field'>Asset Description: <span class='value'>")
					.append(escapeHtml(assetDescription))
					.append("</span></div>")
					.append("<div class='field'>Asset Type: <span class='value'>")
					.append(escapeHtml(assetType))
					.append("</span></div></div>")
					//second row
					.append("<div class='row'><div class='field'>Item Code: <span class='value'>")
					.append(escapeHtml(itemDescr))
					.append("</span></div>");

				// The second row already holds the Item Code field, and after every third
				// attribute the current row is closed and a new one opened. With five attributes,
				// row two shows Item Code plus attributes one to three, and a third row shows
				// attributes four and five. With exactly three, an empty row is opened and then
				// closed by the line after the loop.
				for (Map.Entry<String, String> entry : attribMap.entrySet()) {
					htmlResponse.append("<div class='field'>")
						.append(escapeHtml(entry.getKey()))
						.append(": <span class='value'>")
						.append(escapeHtml(entry.getValue()))
						.append("</span></div>");
					
					fieldCount++;
					if (fieldCount % 3 == 0) {
						htmlResponse.append("</div><div class='row'>");
					}
				}
				// Closes whichever row is still open; the outer asset-details div stays open and
				// is closed by the last append of the AMC block.
				htmlResponse.append("</div>");

				// The AMC block is two fixed rows of three fields inside a wrapping flex
				// container, placed inside the asset-details div.
				htmlResponse.append("<div style='font-weight: bold; padding: 11px; border-top: #f9f9f9 3px solid;'>AMC Details </div>")
					.append("<div style='display: flex; gap: 0px; flex-wrap: wrap;'>")

					.append("<div class='row'><div class='field'>Contract No: <span class='value'>")
					.append(escapeHtml(contractNo))
					.append("</span></div>")
					.append("<div class='field'>Status: <span class='value'>")
					.append(escapeHtml(status))
					.append("</span></div>")
					.append("<div class='field'>Supplier: <span class='value'>")
					.append(escapeHtml(suppName))
					.append("</span></div></div>")

					.append("<div class='row'><div class='field'>Effective From: <span class='value'>")
					.append(escapeHtml(effDate))
					.append("</span></div>")
					.append("<div class='field'>Valid Upto: <span class='value'>")
					.append(escapeHtml(validUpto))
					.append("</span></div>")
					.append("<div class='field'>Renewal Date: <span class='value'>")
					.append(escapeHtml(renewDate))
					.append("</span></div></div>")

				.append("</div></div>");
			}catch (Exception e) {
		        BaseLogger.log("0", null, null,"Exception :AssetDataUtility :getAssetData::" + e);		    	    	
		        // The failure is reported as markup rather than thrown, so the servlet still
		        // writes a 200 reply containing this div.
		        htmlResponse.append("<div class='error'>Error retrieving asset data</div>");
		    } finally {
		        // Close resources
				closeResources(rs, pstmt, conn);
				// Each call closes its own result set and statement; null arguments are skipped,
				// so resources never opened because an earlier step failed cause no further error
				// here.
				closeResources(AMCDataRs, AMCDataPstmt, conn);
				closeResources(itemRs, itemPstmt, conn);
				closeResources(assetRs, assetPstmt, conn);
			}

		    return htmlResponse.toString();
		}
	
	
	/**
	 * Opens a connection to the named database through ConnDriver with auto-commit off. Any
	 * failure is logged and rethrown wrapped in ITMException, which the catch in getAssetData
	 * turns into the error div.
	 */
	public Connection getConnection(String transDB,UserInfoBean userInfo) throws RemoteException,ITMException{
		Connection conn = null;
	try {
		BaseLogger.log("3",userInfo,null,"IN getConnection METHOD");
		ConnDriver connDriver = new ConnDriver();
	
		conn = connDriver.getConnectDB(transDB);
		conn.setAutoCommit(false);
		
	
		return conn;
	}catch(Exception e){
		BaseLogger.log("0",userInfo,null,"Exception : [DocumentHandlerEJB][getConnection] :==>\n" + e.getMessage());
		e.printStackTrace();
		throw new ITMException(e);
	}
}

	/**
	 * Closes in dependency order: result set, then statement, then connection. Each SQLException
	 * is printed and swallowed, so one failed close does not stop the others.
	 */
	private void closeResources(ResultSet rs, java.sql.PreparedStatement pstmt, Connection conn) {
	    if (rs != null) {
	        try {
	        	rs.close();
	        } catch (SQLException e) {
	            e.printStackTrace();
	        }
	    }
	    if (pstmt != null) {
	        try {
	        	pstmt.close();
	        } catch (SQLException e) {
	            e.printStackTrace();
	        }
	    }
	    if (conn != null) {
	    	try {
				conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
	    }
	}
	/**
	 * Escapes the five characters that matter in element text and quoted attributes, so "a<b"
	 * becomes "a&lt;b". Null is returned as null.
	 */
	private static String escapeHtml(String input) {
		if (input == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(input.length());
		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	@Override
	public String checkNull(String input) {
		if(input == null || input.trim().length() == 0) input = "";
		else input = input.trim();
		return input;
	}
}
