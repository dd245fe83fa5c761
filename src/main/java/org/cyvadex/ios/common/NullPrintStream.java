package org.cyvadex.ios.common;

import java.io.PrintStream;

/**
 * This is a <code>/dev/null</code> implementation of <code>PrintStream</code>
 * Emulates Linux counterpart, ignoring all streaming input
 * 
 * @see java.io.PrintStream
 */
public final class NullPrintStream extends PrintStream {

	public static NullPrintStream instance;
	
	public NullPrintStream() {
		super(new NullOutputStream());
	}

	public static synchronized NullPrintStream getInstance()
	{
		if(instance==null) instance=new NullPrintStream();
		return instance;
	}

}
