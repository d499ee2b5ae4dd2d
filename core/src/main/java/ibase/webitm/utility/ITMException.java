/*
 * Checked exception built from a message or wrapping a caught cause.
 */
package ibase.webitm.utility;

public class ITMException extends Exception
{
	public ITMException(String message)
	{
		super(message);
	}

	public ITMException(Exception e)
	{
		super(e);
	}
}
