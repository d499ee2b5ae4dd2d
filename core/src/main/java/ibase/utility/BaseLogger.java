package ibase.utility;

import java.time.LocalDateTime;

/**
 * Writes one line per call with time, level and message; levels "0" (error) to "3" (trace) are
 * printed when within the configured log.level.
 */
public class BaseLogger
{
	public static void log(String level, Object userInfo, Object entity, Object message)
	{
		int lvl;
		try
		{
			lvl = Integer.parseInt(level.trim());
		}
		catch (Exception e)
		{
			lvl = 0;
		}
		if (lvl > CommonConstants.LOG_LEVEL)
		{
			return;
		}
		String user = userInfo instanceof UserInfoBean ? ((UserInfoBean) userInfo).getLoginCode() : String.valueOf(userInfo == null ? "" : userInfo);
		System.out.println(LocalDateTime.now() + " [" + lvl + "] " + user + (entity == null ? "" : " " + entity) + " " + message);
	}
}
