/*
 * Holds a user's session fields as thirteen strings. toString writes one element per non-null
 * field, in FIELDS order, escaping &, < and >. The String constructor parses that XML and assigns
 * each child element of the root by name through set, ignoring unknown names and leaving absent
 * ones null. get and set map field names to fields.
 */
package ibase.utility;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * The signed-in user. toString writes the fields as plain XML, and the String constructor reads
 * that text back.
 */
public class UserInfoBean
{
	/**
	 * Sets which fields toString writes, and in what order. A new field must be added here and to
	 * get and set, or it will not survive the round trip.
	 */
	private static final String[] FIELDS = { "transDB", "enterprise", "loginCode", "siteCode", "remoteHost", "remoteHostName", "smtpHost", "smtpPort",
			"smtpUser", "smtpPassWD", "smtpProtocolType", "smtpMailFrom", "adminEmailId" };

	/**
	 * Null means absent: toString skips the field and the constructor leaves it null. An empty
	 * string becomes an empty element and reads back as "".
	 */
	private String transDB, enterprise, loginCode, siteCode, remoteHost, remoteHostName, smtpHost, smtpPort, smtpUser, smtpPassWD, smtpProtocolType,
			smtpMailFrom, adminEmailId;

	public UserInfoBean()
	{
	}

	public UserInfoBean(String userInfoXml) throws BaseException
	{
		try
		{
			// Any parse or read failure is wrapped in BaseException. The root element's name is
			// not checked.
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(userInfoXml))).getDocumentElement();
			// Walks only the direct children of the root. Text nodes between elements fail the
			// element check and are skipped.
			for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling())
			{
				if (node.getNodeType() == Node.ELEMENT_NODE)
				{
					set(node.getNodeName(), node.getTextContent());
				}
			}
		}
		catch (Exception e)
		{
			throw new BaseException(e);
		}
	}

	/**
	 * Any name outside the listed cases returns adminEmailId, so callers pass only FIELDS entries.
	 */
	private String get(String field)
	{
		switch (field)
		{
			case "transDB": return transDB;
			case "enterprise": return enterprise;
			case "loginCode": return loginCode;
			case "siteCode": return siteCode;
			case "remoteHost": return remoteHost;
			case "remoteHostName": return remoteHostName;
			case "smtpHost": return smtpHost;
			case "smtpPort": return smtpPort;
			case "smtpUser": return smtpUser;
			case "smtpPassWD": return smtpPassWD;
			case "smtpProtocolType": return smtpProtocolType;
			case "smtpMailFrom": return smtpMailFrom;
			default: return adminEmailId;
		}
	}

	/**
	 * Unknown names fall to default and are dropped, so extra elements do not break parsing.
	 */
	private void set(String field, String value)
	{
		switch (field)
		{
			case "transDB": transDB = value; break;
			case "enterprise": enterprise = value; break;
			case "loginCode": loginCode = value; break;
			case "siteCode": siteCode = value; break;
			case "remoteHost": remoteHost = value; break;
			case "remoteHostName": remoteHostName = value; break;
			case "smtpHost": smtpHost = value; break;
			case "smtpPort": smtpPort = value; break;
			case "smtpUser": smtpUser = value; break;
			case "smtpPassWD": smtpPassWD = value; break;
			case "smtpProtocolType": smtpProtocolType = value; break;
			case "smtpMailFrom": smtpMailFrom = value; break;
			case "adminEmailId": adminEmailId = value; break;
			default: break;
		}
	}

	@Override
	public String toString()
	{
		StringBuilder xml = new StringBuilder("<UserInfo>");
		for (String field : FIELDS)
		{
			String value = get(field);
			if (value != null)
			{
				// & is escaped first, so the entities added next are not escaped again. For
				// example, "a<b&c" becomes "a&lt;b&amp;c".
				xml.append('<').append(field).append('>').append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
						.append("</").append(field).append('>');
			}
		}
		return xml.append("</UserInfo>").toString();
	}

	public String getTransDB() { return transDB; }
	public void setTransDB(String transDB) { this.transDB = transDB; }
	public String getEnterprise() { return enterprise; }
	public void setEnterprise(String enterprise) { this.enterprise = enterprise; }
	public String getLoginCode() { return loginCode; }
	public void setLoginCode(String loginCode) { this.loginCode = loginCode; }
	public String getSiteCode() { return siteCode; }
	public void setSiteCode(String siteCode) { this.siteCode = siteCode; }
	public String getRemoteHost() { return remoteHost; }
	public void setRemoteHost(String remoteHost) { this.remoteHost = remoteHost; }
	public String getRemoteHostName() { return remoteHostName; }
	public void setRemoteHostName(String remoteHostName) { this.remoteHostName = remoteHostName; }
	public String getSmtpHost() { return smtpHost; }
	public void setSmtpHost(String smtpHost) { this.smtpHost = smtpHost; }
	public String getSmtpPort() { return smtpPort; }
	public void setSmtpPort(String smtpPort) { this.smtpPort = smtpPort; }
	public String getSmtpUser() { return smtpUser; }
	public void setSmtpUser(String smtpUser) { this.smtpUser = smtpUser; }
	public String getSmtpPassWD() { return smtpPassWD; }
	public void setSmtpPassWD(String smtpPassWD) { this.smtpPassWD = smtpPassWD; }
	public String getSmtpProtocolType() { return smtpProtocolType; }
	public void setSmtpProtocolType(String smtpProtocolType) { this.smtpProtocolType = smtpProtocolType; }
	public String getSmtpMailFrom() { return smtpMailFrom; }
	public void setSmtpMailFrom(String smtpMailFrom) { this.smtpMailFrom = smtpMailFrom; }
	public String getAdminEmailId() { return adminEmailId; }
	public void setAdminEmailId(String adminEmailId) { this.adminEmailId = adminEmailId; }
}
