package org.app.nav;

import java.io.PrintWriter;

import org.cyvadex.ios.common.Command;
import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.nav.data.HexData;

public class LookupResponse extends Command {
  public static final String[] strings;

  public final TransferLogSink logSink;

  public LookupResponse(TransferLogSink transferLog) {
    super(strings[1], strings[0]);
    logSink = transferLog;
  }

  @Override
  public boolean execute(String[] args, PrintWriter writer, Object correlation) {
    String msg = null;
    if (args == null || args.length < 2 || args.length > 3) {
      msg = strings[5];

    } else {
      TypedRecord request = RecordParser.parseLongRecord(args[0]);

      if (request == null) {
        msg = strings[2];

      } else {
        if (args.length == 2) {
          HexData bin = RecordParser.parseHexData(args[1]);

          if (bin == null) {
            reportError(writer, strings[3]);
            return false;
          }

          logSink.logHex(request, bin);

          if (!ReverseCommand.enabled) {
            msg = strings[4];
            reportError(writer, msg);
            return false;
          }
        }

        TypedRecord response = RecordParser.parseRecord(args[1], request.getId());

        if (response == null) {
          msg = strings[2];

        } else {
          HexData bin = RecordParser.parseHexData(args[2]);

          if (bin == null) {
            reportError(writer, strings[3]);
            return false;
          }

          logSink.logTransfer(request, response, bin);
          msg = strings[4];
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
        chars[i] = (char) (chars[i] ^ "\u0015\u0018\u00186'".charAt(i % 5));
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
