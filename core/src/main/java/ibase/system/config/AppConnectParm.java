/*
 * Builds a new Properties on each call from the shared CommonConstants settings, keeping only
 * JNDI-related keys with trimmed values. When no key matches, the result is an empty Properties.
 */
package ibase.system.config;

import ibase.utility.CommonConstants;

import java.util.Properties;

public class AppConnectParm
{
	/**
	 * The JNDI environment: every setting named java.naming.*, connectionFactory.*, queue.* or
	 * topic.*.
	 */
	public Properties getProperty()
	{
		Properties props = new Properties();
		for (String key : CommonConstants.SETTINGS.stringPropertyNames())
		{
			if (key.startsWith("java.naming.") || key.startsWith("connectionFactory.") || key.startsWith("queue.") || key.startsWith("topic."))
			{
				// Trimming removes the trailing spaces that a properties file keeps in values.
				props.setProperty(key, CommonConstants.SETTINGS.getProperty(key).trim());
			}
		}
		return props;
	}
}
