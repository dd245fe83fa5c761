/*
 * Holds one outgoing request: target device, creation time and the reply once set. equals and
 * hashCode use only deviceId, so a fresh instance for a device finds a queued one through
 * List.indexOf.
 */
package org.cyvadex.ios.nav.ref.locator.external;

import foo.Message;

import org.cyvadex.ios.common.TypedRecord;

public class PendingRequest{

	public static final String[] STRINGS;

	// decodes the message strings
	static {
		String[] encoded = {"", "", ""};
		String[] decoded = new String[encoded.length];
		for(int i = 0; i < encoded.length; i++){
			char[] chars = encoded[i].toCharArray();
			for(int j = 0; j < chars.length; j++){
				int k = j % 5;
				// Same scheme as ExternalLocator: each character is XORed with a five-value key
				// chosen by its position modulo 5.
				chars[j] = (char) (chars[j] ^ (k == 0 ? 27 : k == 1 ? 74 : k == 2 ? 18 : k == 3 ? 38 : 125));
			}
			decoded[i] = new String(chars).intern();
		}
		STRINGS = decoded;
	}

	/**
	 * Set once at construction; in the shown code only toString reads it.
	 */
	public long timestamp;
	public Message response;
	public TypedRecord deviceId;

	public PendingRequest(TypedRecord deviceId){
		this.deviceId = deviceId;
		this.timestamp = System.currentTimeMillis();
	}

	public Message getResponse() {
		return response;
	}

	public void setResponse(Message response) {
		this.response = response;
	}

	/**
	 * Requires the exact same class; two requests with null deviceId are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if(this == obj){
			return true;
		}
		if(obj == null || PendingRequest.class != obj.getClass()){
			return false;
		}
		PendingRequest other = (PendingRequest) obj;
		if(deviceId == null){
			if(other.deviceId != null){
				return false;
			}
		} else if(!deviceId.equals(other.deviceId)){
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((deviceId == null) ? 0 : deviceId.hashCode());
		return result;
	}

	@Override
	public String toString() {
		// Needs a non-null deviceId, since getName is called on it; response is appended as text,
		// null included.
		return STRINGS[2] + deviceId.getName()+ STRINGS[1] + timestamp + STRINGS[0] +
				response + "";
	}
}
