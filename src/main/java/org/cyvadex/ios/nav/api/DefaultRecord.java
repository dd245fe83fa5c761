package org.cyvadex.ios.nav.api;

public class DefaultRecord extends BinaryRecord {
  public DefaultRecord() {
    super(3, 18);
  }
}
