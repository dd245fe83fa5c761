package org.cyvadex.ios.common;

/** The shell connection a command runs for, as the relocate command uses it: the record the connection stands for. */
public interface RecordEditor {

	void setRecord(TypedRecord record);
}
