/*
 * Packet encryption contract: encrypt and decrypt a buffer prefix, plus key and nonce setup.
 */
package com.norvivex.flex.service.connection;

public interface ICryptState {
    byte[] decrypt(byte[] source, int length);

    byte[] encrypt(byte[] source, int length);

    boolean isInitialized();

    void setKeys(byte[] rkey, byte[] erkey, byte[] drkey);

    byte[] getClientNonce();

    void setServerNonce(byte[] nonce);
}
