package org.cyvadex.ios.common.data;

/** One activation key of the key store: its id and the certificate it activates. */
public class KeyEntry {

	public final String id;
	public final String certificate;

	public KeyEntry(String id, String certificate) {
		this.id = id;
		this.certificate = certificate;
	}

	public String getId() {
		return id;
	}

	public String getCertificate() {
		return certificate;
	}
}
