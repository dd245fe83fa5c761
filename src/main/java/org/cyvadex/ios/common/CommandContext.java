package org.cyvadex.ios.common;

/** The shell connection a command runs for, as the link command uses it: hands a command line on to a record's connection. */
public interface CommandContext {

	/** Hands the command line to the connection of the record; returns the answer for the caller. */
	String describe(TypedRecord record, String command);
}
