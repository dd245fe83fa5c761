/*
 * BaseBuffer subclass whose flip returns a PacketBuffer for chaining, and whose duplicate wraps a
 * ByteBuffer duplicate that shares content but keeps its own position and limit.
 */
package foo;

import java.nio.ByteBuffer;

public class PacketBuffer extends BaseBuffer {
  public PacketBuffer(ByteBuffer buf) {
    super(buf);
  }
  
  public PacketBuffer() {}
  
  @Override
  public PacketBuffer flip() {
    return (PacketBuffer) super.flip();
  }
  
  public PacketBuffer duplicate() {
    return new PacketBuffer(getBuffer().duplicate());
  }
}
