/*
 * Contract for a media connection: a UDP socket, per-packet byte encryption and decryption, an
 * encryption flag and packet-status callbacks.
 */
package com.norvivex.flex.service;

import java.net.DatagramSocket;

public interface IMediaConnection {

    DatagramSocket getUdpSocket();

    byte[] encrypt(byte[] plaintext, int packet);

    byte[] decrypt(byte[] data, int packet);

    boolean isEncryption();

    void onPacketStatus(int id, long sequence, boolean apiProtocol, boolean incoming);
}
