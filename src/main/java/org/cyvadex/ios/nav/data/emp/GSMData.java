package org.cyvadex.ios.nav.data.emp;

/** The GSM data of an extended measurement pack. */
public class GSMData extends org.cyvadex.ios.nav.data.GSMData {

	public static final long serialVersionUID = 1L;
}
