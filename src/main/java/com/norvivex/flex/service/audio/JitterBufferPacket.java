package com.norvivex.flex.service.audio;

/**
 * Plain holder for one packet's bytes and timing. No field is checked.
 */
public class JitterBufferPacket
{
	public byte[] data;				/* Data bytes contained in the packet */
	public int timestamp;			/* Timestamp for the packet */
	public int span;				/* Time covered by the packet */
	public int flags;				/* Packet flags */
}
