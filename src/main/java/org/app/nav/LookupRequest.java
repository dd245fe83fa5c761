package org.app.nav;

import java.io.PrintWriter;

import org.cyvadex.ios.common.Command;
import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.nav.pos.Position3D;

public class LookupRequest extends Command {
  public static final String[] strings;

  public final NavLogSink logSink;

  public LookupRequest(NavLogSink navigationLog) {
    super(strings[0], strings[1]);
    logSink = navigationLog;
  }

  @Override
  public boolean execute(String[] args, PrintWriter writer, Object correlation) {
    String msg = null;

    if (args == null || args.length < 1 || args.length > 2) {
      msg = strings[2];
    } else {

      if (args.length == 1) {
        Position3D p = RecordParser.parsePosition3D(args[0]);

        if (p == null) {
          msg = strings[4];
          reportError(writer, msg);
          return false;
        }

        logSink.logPosition(p);
        if (!ReverseCommand.enabled) {
          msg = strings[3];
          reportError(writer, msg);
          return false;
        }
        reportError(writer, strings[3]);
        return false;
      }

      TypedRecord response = RecordParser.parseRecord(args[0], null);

      if (response == null) {
        msg = strings[5];
      } else {
        Position3D p = RecordParser.parsePosition3D(args[1]);

        if (p == null) {
          msg = strings[4];
        } else {

          logSink.logPosition(response, p);
          msg = strings[3];
        }
      }
    }

    reportError(writer, msg);
    return false;
  }

// decodes the XOR-masked message strings
static {
  String[] ss = new String[6];
  String s = "";
  int state = -1;
  int index = 0;
  decode:
  do {
    char[] chars = s.toCharArray();
    int length = chars.length;
    int i = 0;
    while (length > i) {
      chars[i] = (char) (chars[i] ^ "ai\u0013\u0015$".charAt(i % 5));
      ++i;
    }
    String temp = new String(chars).intern();
    switch (state) {
      case 0:
        ss[index] = temp;
        s = "";
        state = 1;
        index = 2;
        break;

      case 1:
        ss[index] = temp;
        s = "";
        state = 2;
        index = 3;
        break;

      case 2:
        ss[index] = temp;
        s = "";
        state = 3;
        index = 4;
        break;

      case 3:
        ss[index] = temp;
        s = "";
        state = 4;
        index = 5;
        break;

      case 4:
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
