/*
 * Checked exception carrying a message, a cause, or both; each constructor hands its arguments
 * unchanged to the matching Exception constructor.
 */
package elvevia.holepunching.rendezvousserver;

public class ConnectionException extends Exception
{
	private static final long serialVersionUID = -5133656479715708745L;

	public ConnectionException(String exceptionString)
	{
		super(exceptionString);
	}

	public ConnectionException(Exception exception)
	{
		super(exception);
	}

	public ConnectionException(String exceptionString, Exception exception)
	{
		super(exceptionString, exception);
	}
}
