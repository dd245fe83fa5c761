package com.norvivex.libcapture.streaming.exceptions;

/**
 * Unchecked, so it propagates without a throws clause.
 */
public class AACNotSupportedException extends RuntimeException
{
	public static final long serialVersionUID = -2637694735773976250L;

	public AACNotSupportedException()
	{
		super("AAC not supported by this phone !");
	}
}
