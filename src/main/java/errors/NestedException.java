/*
 * A checked exception base that keeps its own copy of the message and cause and renders both,
 * including SQLException chains, in toString.
 */
package errors;

import java.sql.SQLException;

public abstract class NestedException extends Exception
{
	/**
	 * Stays "" unless a message constructor sets it, so toString then prints "Name: " with nothing
	 * after the colon.
	 */
	private String message = "";
	/**
	 * Kept apart from Throwable's own cause; getNestedCause and setCause read and write only this
	 * field.
	 */
	private Throwable cause = null;


	public NestedException()
	{
		super();
	}


	public NestedException(String message)
	{
		super(message);
		this.message = message;
	}


	public NestedException(String message, Throwable exception)
	{
		super(message);
		this.message = message;
		this.cause = exception;
	}


	public NestedException(Throwable exception)
	{
		super();
		this.cause = exception;
	}


	
	public Throwable getNestedCause()
	{
		return cause;
	}

	public void setCause(Throwable cause)
	{
		this.cause = cause;
	}

	/**
	 * Produces "ClassName: message\n". An SQLException cause adds one line per exception in its
	 * getNextException chain, any other non-NestedException cause adds one line, and a
	 * NestedException cause adds nothing.
	 */
	public String toString()
	{
		String out = simpleName(getClass().getName()) + ": " + message + "\n";
		if (cause != null) {
			if (cause instanceof SQLException) {
				SQLException sqlException = (SQLException) cause;
				while (sqlException != null) {
					out += sqlException.toString() + "\n";
					sqlException = sqlException.getNextException();
				}
			}
			else if ( !(cause instanceof NestedException)) {
				out += cause.toString() + "\n";
			}

		}
		return out;
	}


	/**
	 * Cuts after the last '.', e.g. "errors.FooException" becomes "FooException"; a name without a
	 * dot is returned whole.
	 */
	private String simpleName(String fullName)
	{
		for (int i = fullName.length() - 1 ;i >= 0; i--) {
			if (fullName.charAt(i) == '.') {
				return fullName.substring(i + 1);
			}
		}
		return fullName;
	}
}
