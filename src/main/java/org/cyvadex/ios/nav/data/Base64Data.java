package org.cyvadex.ios.nav.data;

/** A Base64 text sent by or to a record, as the shell and the log sinks carry it. */
public class Base64Data extends Data {

	public static final long serialVersionUID = 1L;

	public final String value;

	public Base64Data(String value) {
		super(DataType.BASE64);
		this.value = value;
		setTimeStamp(System.currentTimeMillis());
	}

	/** The kind of the text, as the sinks print it before the text. */
	public String getLabel() {
		return dataType.label;
	}

	public String getValue() {
		return value;
	}
}
