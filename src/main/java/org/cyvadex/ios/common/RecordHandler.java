package org.cyvadex.ios.common;

/** The shell connection a command runs for, as the set-position command uses it: takes on the record whose position was set. */
public interface RecordHandler {

	void handle(TypedRecord record);
}
