/*
 * Sends a two-byte packet that holds only the code 272; load reads nothing, because the message
 * has no body.
 */
package foo;

public class EncodeMessage extends ProjectionCodec {

  @Override
  public Packet createStream() {
    Packet packet = new Packet(2);
    packet.putShort((short) 272);
    packet.finish();
    return packet;
  }
  
  @Override
  public void load(Packet packet, boolean checksumEnabled) {
  }
}
