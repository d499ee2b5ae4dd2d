/*
 * Runs ItemLookUp against T001-prefixed rows in the Driver database. It checks how items are
 * resolved by vector code, by physical attributes and by customer description, how quantities
 * convert to the item's unit, and how new items are inserted. The shared user's login code and
 * remote host reappear as CHG_USER and CHG_TERM of inserted items.
 */
package ibase.ai.entityid;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ibase.test.TestDB;
import ibase.utility.UserInfoBean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ItemLookUpTest
{
	static UserInfoBean user = new UserInfoBean();

	@BeforeAll
	static void data() throws Exception
	{
		user.setTransDB("Driver");
		user.setLoginCode("T001U");
		user.setRemoteHost("127.0.0.1");
		String cols = "INSERT INTO ITEM (ITEM_CODE,DESCR,ITEM_TYPE,PHY_ATTRIB_1,PHY_ATTRIB_2,PHY_ATTRIB_3,PHY_ATTRIB_4,PHY_ATTRIB_5,UNIT,UNIT__SAL,ACTIVE,STOP_BUSINESS,ITEM_CODE__NEW) VALUES ";
		// Deleting the T001 rows first lets the suite rerun on the same database. T001A and T001B
		// differ only in attributes 4 and 5, T001OLD has stopped business and points to T001A, and
		// T001D stores N/A and NA literally where T001C has blanks. By BISDictionary's key rule
		// the alias rows become 500 MG_phy_attrib_2_T001PARA and T001STRP_packing, with the blank
		// scope left out.
		TestDB.exec("DELETE FROM ITEM WHERE ITEM_CODE LIKE 'T001%'", "DELETE FROM ITEM_TYPE WHERE ITEM_TYPE LIKE 'T001%'",
				"DELETE FROM customeritem WHERE CUST_CODE LIKE 'T001%'", "DELETE FROM UOMCONV WHERE ITEM_CODE LIKE 'T001%'",
				"DELETE FROM PROD_IDENT_ALIAS WHERE PHRASE LIKE 'T001%' OR APPL_SCOPE LIKE 'T001%'",
				cols + "('T001A','PARA 10S','T001TY','T001PARA','500MG','TAB','10S','1','NOS','STRIP','Y','N',NULL),"
						+ "('T001B','PARA 20S','T001TY','T001PARA','500MG','TAB','20S','2','NOS','STRIP','Y','N',NULL),"
						+ "('T001OLD','PARA OLD','T001TY','T001OLDP','','','',NULL,'NOS','BOX','Y','Y','T001A'),"
						+ "('T001S','SOLO','T001TY','T001SOLO','1','1','1',NULL,'NOS','BOX','Y','N',NULL),"
						+ "('T001C','SYRUP','T001TY','T001SYR','100ML','','',NULL,'BTL','BTL','Y','N',NULL),"
						+ "('T001D','SYRUP N/A','T001TY','T001SYR','100ML','N/A','NA',NULL,'BTL','BTL','Y','N',NULL)",
				"INSERT INTO ITEM_TYPE VALUES ('T001TY','Brand','Strength','Form','Pack')",
				"INSERT INTO customeritem VALUES ('T001CUST','T001B__X1','PARA TWENTY')",
				"INSERT INTO UOMCONV VALUES ('T001A','STRIP','NOS',10)",
				"INSERT INTO PROD_IDENT_ALIAS VALUES ('500 MG','phy_attrib_2','T001PARA','500MG'),('T001STRP','packing','','STRIP')");
	}

	static JSONArray lookUp(String lines, String... procMethods) throws Exception
	{
		JSONObject doc = new JSONObject("{\"lines\":" + lines + "}");
		// The lines are wrapped as {"lines": ...}, and T001CUST is passed as ent_code so that the
		// customer item row can match.
		return new ItemLookUp().itemCodeLookUp(doc, procMethods, user, new JSONObject().put("ent_code", "T001CUST")).getJSONArray("lines");
	}

	static String line(String a1, String a2, String a3, String a4, String packing)
	{
		return new JSONObject().put("extract_phy_attrib_1", a1).put("extract_phy_attrib_2", a2).put("extract_phy_attrib_3", a3)
				.put("extract_phy_attrib_4", a4).put("packing", packing).put("quantity", "3").toString();
	}

	@Test
	void itemCodeLookUpResolvesLines() throws Exception
	{
		// With X and UC as the methods, quantities are expected to be converted.
		JSONArray lines = lookUp("[" + line("T001PARA", "500 MG", "TAB", "10S", "T001STRP") + ",{\"vector_item_code\":\"T001OLD\",\"quantity\":\"5\"}]", "X", "UC");
		JSONObject l = lines.getJSONObject(0);
		assertEquals("T001A", l.getString("item_code"));
		assertEquals("500MG", l.getString("phy_attrib_2"));
		assertEquals("PARA 10S", l.getString("descr"));
		assertEquals("NOS", l.getString("unit"));
		assertEquals("Brand|Strength|Form|Pack", String.join("|", l.getString("phy_attr_lbl_1"), l.getString("phy_attr_lbl_2"),
				l.getString("phy_attr_lbl_3"), l.getString("phy_attr_lbl_4")));
		// The extracted 500 MG and T001STRP are read through the aliases as 500MG and STRIP, and 3
		// STRIP times the UOMCONV factor 10 gives 30.
		assertEquals(30.0, l.getDouble("stan_qty"));
		assertEquals(10.0, l.getDouble("factor"));
		l = lines.getJSONObject(1);
		// Vector code T001OLD has stopped business, so its ITEM_CODE__NEW, T001A, is expected. Its
		// packing is T001A's sales unit STRIP, and 5 times 10 gives 50.
		assertEquals("T001A", l.getString("item_code"));
		assertEquals("STRIP", l.getString("packing"));
		assertEquals(50.0, l.getDouble("stan_qty"));
	}

	@Test
	void itemPasses() throws Exception
	{
		JSONArray lines = lookUp("[" + line("T001PARA", "500MG", "TAB", "20S", "") + "," + line("T001PARA", "500MG", "TAB", "", "")
				+ "," + line("T001PARA", "999MG", "", "", "") + "," + line("T001SOLO", "999MG", "", "", "")
				+ "," + line("T001SYR", "100ML", "N/A", "-", "NA") + ",{\"extract_phy_attrib_1\":\"Q\",\"extract_descr\":\" para twenty \"}]", "X", "Y");
		// the most specific pass wins; among several matches the first by PHY_ATTRIB_5
		assertEquals("T001B", lines.getJSONObject(0).getString("item_code"));
		assertEquals("T001A", lines.getJSONObject(1).getString("item_code"));
		// attribute 1 alone must match exactly one item
		assertEquals("", lines.getJSONObject(2).getString("item_code"));
		// 999MG matches no item, yet T001SOLO alone is carried by only one item.
		assertEquals("T001S", lines.getJSONObject(3).getString("item_code"));
		// placeholders match blank attributes, not their own text
		assertEquals("T001C", lines.getJSONObject(4).getString("item_code"));
		// customer item by description, cut at "__"
		assertEquals("T001B", lines.getJSONObject(5).getString("item_code"));
	}

	@Test
	void quantityRules() throws Exception
	{
		String a = "{\"vector_item_code\":\"T001A\",\"packing\":\"%s\",\"quantity\":\"%s\"}";
		// Every line names T001A directly, and the method list ends in UC, SUC.
		JSONArray lines = lookUp("[" + String.format(a, "STRIP", "3") + "," + String.format(a, "BOX", "3") + "," + String.format(a, "NOS", "3")
				+ "," + String.format(a, "STRIP", "abc") + "]", "UC", "SUC");
		JSONObject l = lines.getJSONObject(0);
		assertEquals(30.0, l.getDouble("stan_qty"));
		assertEquals(30.0, l.getDouble("quantity"));
		// The converted 30 replaces quantity, while order_quantity keeps the extracted 3.
		assertEquals("3", l.getString("order_quantity"));
		assertEquals(10.0, l.getDouble("factor"));
		// no conversion: the extracted quantity stays, no factor
		l = lines.getJSONObject(1);
		// T001A has no UOMCONV row from BOX.
		assertEquals("3|3|false", l.getString("stan_qty") + "|" + l.getString("quantity") + "|" + l.has("factor"));
		// the item's own unit converts by 1
		l = lines.getJSONObject(2);
		// NOS is T001A's own UNIT, so the factor is 1 without any UOMCONV row.
		assertEquals(3.0, l.getDouble("stan_qty"));
		assertEquals(1.0, l.getDouble("factor"));
		// no number
		l = lines.getJSONObject(3);
		assertEquals("abc|abc", l.getString("stan_qty") + "|" + l.getString("quantity"));
		// UC or SUC only count among the last two methods
		l = lookUp("[" + String.format(a, "STRIP", "3") + "]", "UC", "X", "Y").getJSONObject(0);
		// UC comes first of three methods here, so stan_qty is expected empty and quantity
		// unchanged.
		assertEquals("|3", l.getString("stan_qty") + "|" + l.getString("quantity"));
	}

	@Test
	void updateItemCodeInsertsNewItemsOnly() throws Exception
	{
		// The values are JSON text, not nested objects; packing is expected to land in ITEM_TYPE.
		JSONObject items = new JSONObject().put("1", "{\"item_code\":\"T001NEW\",\"descr\":\"NEW\",\"packing\":\"T001TY\",\"phy_attrib_1\":\"N1\"}")
				.put("2", "{\"item_code\":\"T001A\",\"descr\":\"CHANGED\"}");
		// T001A already exists, so only T001NEW is counted and inserted.
		assertEquals(1, new ItemLookUp().updateItemCode(user, items));
		// ITEM_SER EN and ITEM_USAGE C are expected for the new item, with CHG_USER and CHG_TERM
		// taken from the shared user.
		assertEquals("NEW|T001TY|N1|EN|C|T001U|127.0.0.1", TestDB.value(
				"SELECT CONCAT_WS('|',DESCR,ITEM_TYPE,PHY_ATTRIB_1,ITEM_SER,ITEM_USAGE,CHG_USER,CHG_TERM) FROM ITEM WHERE ITEM_CODE='T001NEW'"));
		// The existing item keeps PARA 10S, so the CHANGED description was not written.
		assertEquals("PARA 10S", TestDB.value("SELECT DESCR FROM ITEM WHERE ITEM_CODE='T001A'"));
	}
}
