/*
 * Carries value as a short after the code 769 in a four-byte packet; load reads it back signed, so
 * 0xFFFF returns as -1.
 */
package foo;

public class StatusMessage extends ProjectionCodec {
  public int value;

  public int getValue() {
    return value;
  }

  @Override
  public Packet createStream() {
    Packet packet = new Packet(4);
    packet.putShort((short)769);
    packet.putShort((short)value);
    packet.finish();
    return packet;
  }

  @Override
  public void load(Packet packet, boolean checksumEnabled) {
    value = packet.readShort();
  }
}
