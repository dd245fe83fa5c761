/*
 * Buffer that can carry a MessageTag, which getTag returns unchanged.
 */
package foo;

public class Packet extends BaseBuffer {
  public MessageTag tag;

  public Packet() {
    super();
  }

  public Packet(int capacity) {
    super(capacity);
  }

  public MessageTag getTag() {
    return tag;
  }
}
