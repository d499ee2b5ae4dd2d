/*
 * A checked exception that only wraps another exception as its cause. UserInfoBean throws it when
 * its XML cannot be parsed.
 */
package ibase.utility;

public class BaseException extends Exception
{
	public BaseException(Exception e)
	{
		super(e);
	}
}
