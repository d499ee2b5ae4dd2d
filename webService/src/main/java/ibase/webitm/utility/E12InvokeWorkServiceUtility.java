package ibase.webitm.utility;

import ibase.utility.BaseLogger;
import ibase.utility.UserInfoBean;

/**
 * Hands a workflow request to the workflow engine: a JMS message of type WORKFLOW, sent with
 * JMSSender for the token's user.
 */
public class E12InvokeWorkServiceUtility
{
	public void service(String objName, String refId, String refSer, String token) throws ITMException
	{
		UserInfoBean userInfo = new APIUtility().createUserInfoFromJWTToken(token);
		String xml = "<ROOT><OBJ_NAME>" + escape(objName) + "</OBJ_NAME><REF_ID>" + escape(refId) + "</REF_ID><REF_SER>" + escape(refSer) + "</REF_SER>"
				+ userInfo + "</ROOT>";
		BaseLogger.log("3", userInfo, null, "E12InvokeWorkServiceUtility.service() : " + xml);
		JMSSender jmsSender = new JMSSender(userInfo);
		try
		{
			jmsSender.getMessage().setJMSType("WORKFLOW");
			jmsSender.send(xml);
		}
		catch (Exception e)
		{
			throw new ITMException(e);
		}
	}

	private static String escape(String value)
	{
		return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
