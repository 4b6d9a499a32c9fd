package org.gardavan.base.exceptions;

/**
 * Unchecked exception that wraps a checked cause.
 * 
 */
public class DydkRuntimeException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public DydkRuntimeException(Throwable cause)
	{
		super(cause);
	}
}
