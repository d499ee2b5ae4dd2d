/*
 * Checks that AssetDataUtility.getAssetData renders an HTML fragment of labelled value spans for
 * one asset's register row, its item, its attributes and its AMC contract.
 */
package ibase.webitm.utility;

import static org.junit.jupiter.api.Assertions.assertTrue;

import ibase.test.TestDB;

import org.junit.jupiter.api.Test;

class AssetDataUtilityTest
{
	@Test
	void getAssetDataBuildsFragment() throws Exception
	{
		// The attributes are keyed by REF_ID "T001AS1:". Contract status A, the '<' and '>' in the
		// description and the '&' in the supplier name test the status text and the escaping.
		TestDB.exec("DELETE FROM asset_register WHERE ASSET_CODE LIKE 'T001%'", "DELETE FROM ITEM WHERE ITEM_CODE = 'T001AI'",
				"DELETE FROM TRANS_ITEM_ATTRIBUTES WHERE REF_ID LIKE 'T001%'", "DELETE FROM retainer_contract WHERE CONTRACT_ID LIKE 'T001%'",
				"DELETE FROM retainer_contract_asset WHERE CONTRACT_ID LIKE 'T001%'", "DELETE FROM SUPPLIER WHERE SUPP_CODE LIKE 'T001%'",
				"INSERT INTO ITEM (ITEM_CODE, DESCR) VALUES ('T001AI', 'Laptop 14')",
				"INSERT INTO asset_register VALUES ('T001AS1', 'Laptop <Dell>', 'IT', 'T001AI')",
				"INSERT INTO TRANS_ITEM_ATTRIBUTES VALUES ('T001AS1:', 'CPU', 'i7'), ('T001AS1:', 'RAM', '16GB'), ('T001AS1:', 'Disk', '512GB'), ('T001AS1:', 'Display', '14in')",
				"INSERT INTO retainer_contract VALUES ('T001C1', 'A', '2024-01-01', '2024-12-31', '2024-12-01 10:30:00', 'T001SUP')",
				"INSERT INTO retainer_contract_asset VALUES ('T001C1', 'T001AS1')", "INSERT INTO SUPPLIER (SUPP_CODE, SUPP_NAME) VALUES ('T001SUP', 'Acme & Co')");
		String html = new AssetDataUtility().getAssetData("T001AS1", "Driver", null);
		String v = "<span class='value'>";
		// The expected output: escaped markup, Item Code showing the item's DESCR, status A shown
		// as Under AMC, the renewal timestamp cut to its date, and a new row starting between Disk
		// and Display.
		for (String part : new String[] { "Asset No: " + v + "T001AS1<", "Asset Description: " + v + "Laptop &lt;Dell&gt;<", "Asset Type: " + v + "IT<",
				"Item Code: " + v + "Laptop 14<", "Disk: " + v + "512GB</span></div></div><div class='row'><div class='field'>Display: " + v + "14in<",
				"Contract No: " + v + "T001C1<", "Status: " + v + "Under AMC<", "Supplier: " + v + "Acme &amp; Co<",
				"Effective From: " + v + "2024-01-01<", "Valid Upto: " + v + "2024-12-31<", "Renewal Date: " + v + "2024-12-01<" })
		{
			assertTrue(html.contains(part), part + " in " + html);
		}
	}
}
