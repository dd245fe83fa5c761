/*
 * Encrypts and decrypts datagrams with AES in GCM mode using a 4-byte tag and two 16-byte counter
 * IVs, one for each direction, which setKeys must set before use. A packet is the low IV byte,
 * then the 4 tag bytes, then ciphertext as long as the plaintext, so it is always 5 bytes longer
 * than the plaintext. decrypt rebuilds the full IV from that one byte, handling loss, reordering
 * and counter wraparound, and keeps counts of good, late and lost packets. decrypt, encrypt and
 * the key and nonce methods are synchronized on the instance.
 */
package com.norvivex.flex.service.connection;

import java.util.Arrays;

import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.engines.AESFastEngine;
import org.spongycastle.crypto.modes.GCMBlockCipher;
import org.spongycastle.crypto.params.AEADParameters;
import org.spongycastle.crypto.params.KeyParameter;

public class CryptStateGCMBC implements ICryptState {

    /**
     * The IV is used as a little-endian counter: byte 0 is the lowest byte and is the only one
     * sent in a packet.
     */
    public static final int IV_SIZE = 16;
    public static final int KEY_SIZE = 32;
    public static final int TAG_SIZE = 4;
    /**
     * Header length: one IV byte plus TAG_SIZE tag bytes.
     */
    public static final int TAGIV_SIZE = 5;
    // Encryption
    public byte[] encryptIv;
    /**
     * Highest receive IV accepted so far; late packets change it only while they are being
     * decrypted.
     */
    public byte[] decryptIv;
    public KeyParameter cryptKey;
    public GCMBlockCipher encryptCipher;
    public GCMBlockCipher decryptCipher;
    /**
     * False while setKeys is replacing the ciphers and IVs, true once both IVs have been set.
     */
    public boolean initialized;
    // Statistics
    public int good;
    /**
     * Counts packets that arrived behind the current receive IV and were accepted.
     */
    public int late;
    /**
     * Each skipped IV counts as lost; a late packet that arrives later takes one back.
     */
    public int lost;
    /**
     * One slot per low IV byte, holding the second IV byte of the last packet accepted with that
     * low byte.
     */
    public double[] decryptHistory = new double[256];
    // Buffer
    public byte[] eBuffer = new byte[4096];
    /**
     * Grown in decrypt when a packet is longer, never shrunk.
     */
    public byte[] dBuffer = new byte[4096];

    /**
     * Returns an empty array for any rejected packet: too short, out of range, already seen, or
     * failing the tag check. The receive IV is left as it was before the call.
     */
    @Override
    public synchronized byte[] decrypt(byte[] source, int length) {

        if (length < TAGIV_SIZE || source == null || length > source.length) {
            return new byte[0];
        }

        // For a 20-byte packet, plain_length is 15 and the ciphertext starts at offset 5.
        int plain_length = length - TAGIV_SIZE;
        if (this.dBuffer.length < plain_length) {
            this.dBuffer = new byte[plain_length];
        }
        byte[] saveiv = new byte[IV_SIZE];
        // The masked value is the packet's low IV byte as an unsigned 0..255.
        int ivbyte = (short) (source[0] & 0xFF);
        boolean restore = false;

        System.arraycopy(decryptIv, 0, saveiv, 0, IV_SIZE);

        int diff;
        int late;
        int lost;
        // The expected next packet: for example, receive low byte 41 and packet byte 42, or 255
        // followed by 0.
        if (((decryptIv[0] + 1) & 0xFF) == ivbyte) {
            /* in order as expected */
            if (ivbyte > (decryptIv[0] & 0xFF)) {
                decryptIv[0] = (byte) ivbyte;
            } else if (ivbyte < (decryptIv[0] & 0xFF)) {
                // Wrapping from 255 to 0 carries into the higher IV bytes, stopping at the first
                // byte that does not become 0.
                decryptIv[0] = (byte) ivbyte;
                for (int i = 1; i < IV_SIZE; i++) {
                    if ((++decryptIv[i]) != 0)
                        break;
                }
            } else {
                return new byte[0];
            }
            late = 0; /* dont count as late */
            lost = 0;
        } else {
            // diff is mapped into the -128..128 range, so a current byte of 250 and a packet byte
            // of 2 give -248 + 256 = 8.
            diff = ivbyte - (decryptIv[0] & 0xFF);
            if (diff > 128) {
                diff = diff - 256;
            } else if (diff < -128) {
                diff = diff + 256;
            }

            // With current 100 and packet 95, diff is -5; packets 30 or more behind are rejected.
            if ((ivbyte < (decryptIv[0] & 0xFF)) && (diff > -30) && (diff < 0)) {
                /* late packet, but no wraparound */
                late = 1;
                lost = -1;
                decryptIv[0] = (byte) ivbyte;
                restore = true;
            } else if ((ivbyte > (decryptIv[0] & 0xFF)) && (diff > -30)
                    && (diff < 0)) {
                /* late packet across a wraparound */
                late = 1;
                lost = -1;
                restore = true;
                decryptIv[0] = (byte) ivbyte;
                // With current 3 and packet 250, diff is 247 - 256 = -9; the higher bytes borrow
                // one, so the IV is the one before the wrap.
                for (int i = 1; i < IV_SIZE; i++) {
                    if ((decryptIv[i]--) != 0)
                        break;
                }
            } else if ((ivbyte > (decryptIv[0] & 0xFF)) && (diff > 0)) {
                /* got several packets in a row, seems like we have late packets */
                lost = ivbyte - (decryptIv[0] & 0xFF) - 1;
                // With current 10 and packet 14, the IVs ending in 11, 12 and 13 count as lost, 3
                // in total.
                late = 0;
                decryptIv[0] = (byte) ivbyte;
            } else if ((ivbyte < (decryptIv[0] & 0xFF)) && (diff > 0)) {
                /* lost a lot, wrapped over 0 */
                lost = 256 - (decryptIv[0] & 0xFF) + ivbyte - 1;
                // With current 250 and packet 2, lost is 256 - 250 + 2 - 1 = 7, and the higher
                // bytes carry as in the in-order wrap.
                decryptIv[0] = (byte) ivbyte;
                late = 0;
                for (int i = 1; i < IV_SIZE; i++)
                    if ((++decryptIv[i]) != 0)
                        break;
            } else {
                // Reached when the packet is 30 or more behind, or repeats the current low byte
                // with diff 0.
                return new byte[0];
            }

            // Reject a packet whose IV was already accepted (replay)
            if (this.decryptHistory[decryptIv[0] & 0xFF] == decryptIv[1]) {
                // The IV is put back so that a rejected packet does not move the receive counter.
                System.arraycopy(saveiv, 0, decryptIv, 0, IV_SIZE);
                return new byte[0];
            }
        }

        try {
            // The cipher is set up again for every packet because each packet uses its own IV.
            decryptCipher.init(false, new AEADParameters(cryptKey, TAG_SIZE * 8, decryptIv));
            int num = decryptCipher.processBytes(source, 5, plain_length, this.dBuffer, 0);
            // GCM decryption expects the ciphertext followed by the tag, so the tag from bytes
            // 1..4 is fed after the ciphertext.
            num += decryptCipher.processBytes(source, 1, 4, this.dBuffer, num);
            // Checks the tag; on a mismatch it throws, and nothing from dBuffer is returned.
            decryptCipher.doFinal(this.dBuffer, num);
        } catch (InvalidCipherTextException e) {
            System.arraycopy(saveiv, 0, decryptIv, 0, IV_SIZE);
            return new byte[0];
        }

        // Recorded under the IV that was actually used, before a late packet's IV is put back.
        decryptHistory[decryptIv[0] & 0xFF] = decryptIv[1];

        if (restore) {
            // A late packet does not move the counter back, so the next in-order packet is still
            // expected after the highest IV.
            System.arraycopy(saveiv, 0, decryptIv, 0, IV_SIZE);
        }

        good++;
        this.late += late;
        this.lost += lost;

        // Copies only this packet's plaintext, since dBuffer may be longer and hold earlier data.
        return Arrays.copyOf(dBuffer, plain_length);
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public synchronized byte[] encrypt(byte[] source, int length) {
        // Increments the send IV before each packet, carrying from byte 0 upward, so no IV repeats
        // until the 16-byte counter wraps.
        for (int i = 0; i < IV_SIZE; i++) {
            ++this.encryptIv[i];
            if ((this.encryptIv[i]) != 0)
                break;
        }

        try {
            encryptCipher.init(true, new AEADParameters(cryptKey, TAG_SIZE * 8, encryptIv));
            // Ciphertext is written from offset 5, leaving room for the header; eBuffer stays at
            // 4096 bytes, so length plus 9 must fit in it.
            int num = encryptCipher.processBytes(source, 0, length, this.eBuffer, 5);
            // doFinal writes any remaining ciphertext and then the 4-byte tag, which lands at
            // offset length + 5.
            encryptCipher.doFinal(this.eBuffer, num + 5);
        } catch (InvalidCipherTextException e) {
            e.printStackTrace();
        }

        this.eBuffer[0] = this.encryptIv[0];
        // Moves the tag into the header; the returned copy of length + 5 bytes leaves out the
        // tag's original position.
        System.arraycopy(this.eBuffer, length+ TAGIV_SIZE, this.eBuffer, 1, 4);
        return Arrays.copyOf(this.eBuffer, length+ TAGIV_SIZE);
    }

    @Override
    public synchronized void setKeys(byte[] rkey, byte[] erkey, byte[] drkey) {
        // Both IV arrays take their size from the given arrays, but only the first 16 bytes are
        // copied, so each must be at least 16 bytes long.
        initialized = false;
        encryptCipher = new GCMBlockCipher(new AESFastEngine());
        decryptCipher = new GCMBlockCipher(new AESFastEngine());

        cryptKey = new KeyParameter(rkey);

        encryptIv = new byte[erkey.length];
        System.arraycopy(erkey, 0, encryptIv, 0, IV_SIZE);

        decryptIv = new byte[drkey.length];
        System.arraycopy(drkey, 0, decryptIv, 0, IV_SIZE);
        initialized = true;
    }

    /**
     * Returns the live send IV array, so changes by the caller affect later encryption.
     */
    @Override
    public synchronized byte[] getClientNonce() {
        return encryptIv;
    }

    /**
     * Replaces only the receive IV; the statistics and replay history are kept.
     */
    @Override
    public synchronized void setServerNonce(byte[] nonce) {
        decryptIv = new byte[nonce.length];
        System.arraycopy(nonce, 0, decryptIv, 0, IV_SIZE);

    }
}
