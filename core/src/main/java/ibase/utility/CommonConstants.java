/*
 * Loads the settings once, when the class initializes, and derives public static fields from them.
 * Java runs static initializers in textual order, so every field after SETTINGS relies on it
 * already being loaded. getSetting trims values and treats a blank setting like a missing one.
 * smtpSessions is a synchronized map that mail-sending threads share.
 */
package ibase.utility;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Settings of the back end, read from ibase.properties on the class path, or from the file named
 * by the system property ibase.config.
 */
public class CommonConstants
{
	/**
	 * Must stay above the other fields. They call getSetting during class initialization, and
	 * SETTINGS would still be null if they came first.
	 */
	public static final Properties SETTINGS = loadSettings();

	/**
	 * A non-numeric log.level makes parseInt throw during class initialization, so the class
	 * cannot load. The default 3 lets levels 0 to 3 print.
	 */
	public static int LOG_LEVEL = Integer.parseInt(getSetting("log.level", "3"));
	public static String JBOSSHOME = getSetting("JBOSSHOME", null);
	public static String TOMCAT_HOME = getSetting("TOMCAT_HOME", null);
	public static String USERNAME = getSetting("mail.username", null);
	public static String PASSWORD = getSetting("mail.password", null);
	public static String MAILFROM = getSetting("mail.from", null);
	public static String SMTPHOST = getSetting("mail.smtp.host", null);
	public static String SMTPPORT = getSetting("mail.smtp.port", null);
	public static String PROTOCOL_TYPE = getSetting("mail.protocol", null);
	public static String EMAIL_ID = getSetting("mail.box.user", null);
	public static String EMAIL_PASSWORD = getSetting("mail.box.password", null);
	public static String JMS_USERNAME = getSetting("jms.username", null);
	public static String JMS_PASSWORD = getSetting("jms.password", null);
	public static String JMS_CONNECTION_FACTORY = getSetting("jms.connectionFactory", null);
	public static String JMS_QUEUE = getSetting("jms.queue", null);
	public static String JMS_QUEUE_WRKFLW = getSetting("jms.queue.workflow", null);

	/** Mail sessions by server and user, shared by the threads that send mail. */
	public static Map smtpSessions = Collections.synchronizedMap(new HashMap());

	private static Properties loadSettings()
	{
		Properties props = new Properties();
		String config = System.getProperty("ibase.config");
		// When ibase.config is set, that file must exist. Otherwise a missing ibase.properties
		// yields a null stream and empty settings.
		try (InputStream in = config != null ? new FileInputStream(config) : CommonConstants.class.getResourceAsStream("/ibase.properties"))
		{
			if (in != null)
			{
				props.load(in);
			}
		}
		catch (Exception e)
		{
			// The exception is unchecked, so a read failure stops the class from initializing.
			throw new IllegalStateException("Settings could not be read: " + e.getMessage(), e);
		}
		return props;
	}

	/**
	 * The setting's trimmed value; an absent or blank setting gives the default.
	 */
	public static String getSetting(String key, String defaultValue)
	{
		String value = SETTINGS.getProperty(key);
		// For example, "  x " gives "x", while "   " or a missing key gives the default.
		return value == null || value.trim().length() == 0 ? defaultValue : value.trim();
	}

	public static void setIBASEHOME()
	{
		// Only a missing or blank TOMCAT_HOME is replaced: catalina.home is used first, else the
		// working directory.
		if (TOMCAT_HOME == null || TOMCAT_HOME.trim().length() == 0)
		{
			TOMCAT_HOME = System.getProperty("catalina.home", System.getProperty("user.dir"));
		}
	}
}
