package org.cyvadex.ios.nav.api;

import org.cyvadex.ios.common.api.NamedIdentity;
import org.cyvadex.ios.common.startup.AbstractService;

public class RangeLabel extends NamedIdentity {
  public static final String[] strings;

  public static int debugCount;

  public RangeLabel(long id, long type, String name, String description) {
    super(id, type, name, description);
  }

  @Override
  public final String toString() {
    boolean b = debugCount != 0;
    String s = new StringBuilder(strings[0]).append(name).append(strings[1]).toString();
    if (b) AbstractService.instanceCount++;
    return s;
  }

  // decodes the XOR-masked label strings
  static {
    String[] ss = new String[2];
    String s = "";
    int state = -1;
    int index = 0;
    decode:
    do {
      char[] chars = s.toCharArray();
      int length = chars.length;
      int i = 0;
      while (length > i) {
        chars[i] = (char) (chars[i] ^ "<@7\")".charAt(i % 5));
        ++i;
      }
      String temp = new String(chars).intern();
      switch (state) {
        case 0:
          ss[index] = temp;
          strings = ss;
          break decode;

        default:
          ss[index] = temp;
          s = "";
          state = 0;
          index = 1;
      }
    }
    while (true);
  }
}
