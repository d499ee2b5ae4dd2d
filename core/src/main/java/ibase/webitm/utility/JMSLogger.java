/*
 * Passes each log call with its four arguments straight to BaseLogger.log.
 */
package ibase.webitm.utility;

import ibase.utility.BaseLogger;

public class JMSLogger
{
	public static void log(String level, Object userInfo, Object entity, Object message)
	{
		BaseLogger.log(level, userInfo, entity, message);
	}
}
