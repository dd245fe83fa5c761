package org.cyvadex.ios.nav.api;

import foo.PacketBuffer;
import foo.Message;

public class NoopRecord extends Message {
  public NoopRecord() {
    super(3, 16);
  }

  @Override
  public void readBody(PacketBuffer buffer) {
  }

  @Override
  public void writeBody(PacketBuffer buffer) {
  }
}
