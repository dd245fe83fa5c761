package org.cyvadex.ios.nav.api;

import foo.PacketBuffer;
import foo.Message;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.cyvadex.ios.common.startup.AbstractService;

public class BinaryRecord extends Message {
  public int revision;
  public int count;
  public int flags;
  public int checksum;
  public int versionMajor;
  public int versionMinor;

  public BinaryRecord() {
    super(3, 66);
  }

  public BinaryRecord(int commandType, int commandSubType) {
    super(commandType, commandSubType);
  }

  public int getText() {
    return this.versionMajor;
  }

  public int getVersionMinor() {
    return this.versionMinor;
  }

  @Override
  public void readBody(PacketBuffer buffer) {
    boolean b = swapped;
    ByteBuffer bb = buffer.getBuffer();
    bb.order(ByteOrder.LITTLE_ENDIAN);
    this.versionMajor = buffer.readInt();
    this.versionMinor = buffer.readInt();
    this.revision = buffer.readInt();
    this.flags = buffer.readShort();
    this.checksum = buffer.readShort();
    this.count = buffer.readVarInt();
    if (b) {
      AbstractService.instanceCount++;
    }
  }

  /** The id of the node the record comes from (the variable-length number after the position, as the positioning
   * server sends it). */
  public int getSourceId() {
    return this.count;
  }

  public int getRevision() {
    return this.revision;
  }

  public static boolean swapped;

  @Override
  public void writeBody(PacketBuffer buffer) {
    boolean b = swapped;
    ByteBuffer bb = buffer.getBuffer();
    bb.order(ByteOrder.LITTLE_ENDIAN);
    buffer.writeInt(this.versionMajor);
    buffer.writeInt(this.versionMinor);
    buffer.writeInt(this.revision);
    buffer.writeShort(this.flags);
    buffer.writeShort(this.checksum);
    buffer.writeVarInt(this.count);
    if (AbstractService.instanceCount != 0) swapped = !b;
  }
}
