/*
 * Sends value as a short after the code 528 in a four-byte packet; load reads it back unsigned, in
 * the range 0..65535.
 */
package foo;

public class CounterMessage extends ProjectionCodec {
  public int value;

  @Override
  public Packet createStream() {
    Packet packet = new Packet(4);
    packet.putShort((short) 528);
    packet.putShort((short) value);
    packet.finish();
    return packet;
  }

  @Override
  public void load(Packet packet, boolean checksumEnabled) {
    value = packet.readUnsignedShort();
  }
}
