/*
 * Wraps an opaque PacketBuffer: createStream writes the code 770 followed by every byte of the
 * payload's buffer from its start, and load copies the packet's remaining bytes into a new,
 * finished PacketBuffer.
 */
package foo;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.cyvadex.ios.common.startup.ServiceProvider;

public class PayloadMessage extends ProjectionCodec {
  public PacketBuffer payload;

  public PacketBuffer getPayload() {
    return payload;
  }

  @Override
  public Packet createStream() {
    boolean toggle = SendRequest.toggle;
    Packet packet = new Packet();
    packet.putShort((short) 770);
    ByteBuffer buf = payload.getBuffer();
    ((Buffer) buf).rewind();
    byte[] bytes = new byte[buf.remaining()];
    buf.get(bytes);
    packet.putBytes(bytes);
    packet.finish();
    if (toggle) ServiceProvider.counter++;
    return packet;
  }

  @Override
  public void load(Packet packet, boolean checksumEnabled) {
    ByteBuffer buf = packet.getBuffer();
    byte[] bytes = new byte[buf.remaining()];
    buf.get(bytes);
    payload = new PacketBuffer();
    payload.putBytes(bytes);
    payload.finish();
  }
}
