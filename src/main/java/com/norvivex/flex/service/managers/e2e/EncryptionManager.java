/*
 * Contract for end-to-end encryption: a master switch, separate voice and message switches,
 * separate text keys for outgoing and incoming data, and encrypt and decrypt calls that take a
 * buffer and the count of its bytes to use.
 */
package com.norvivex.flex.service.managers.e2e;

import com.norvivex.flex.service.managers.IServiceManager;

public interface EncryptionManager extends IServiceManager {

	void setEncryption(boolean encEnabled);

    boolean isEncryptionEnabled();

    void setVoiceEncryption(boolean encEnabled);

    boolean isVoiceEncryptionEnabled();

    void setMessageEncryption(boolean encEnabled);

    boolean isMessageEncryptionEnabled();

    void setDecryptionKey(String word);

    void setEncryptionKey(String word);

    String getEncryptionKey();

    String getDecryptionKey();

    void toggleVoiceEncryption();

    byte[] encrypt(byte[] buffer, int size);

    byte[] decrypt(byte[] buffer, int size);
}
