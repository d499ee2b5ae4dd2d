package ibase.utility;

public class BaseException extends Exception
{
	public BaseException(String message)
	{
		super(message);
	}

	public BaseException(Exception e)
	{
		super(e);
	}
}
