/*
 * Writes navigation samples to a remote socket and logs each exchange. Every log method builds a
 * text line from a prefix in the string table, the sample's handle and the formatted data, sends
 * it through encoder with sendAndReceive, and logs the sent line joined with the reply. The
 * encoder must be set before doInitialize connects it; doShutdown closes it. logSample and
 * logTransition also read and change the static toggleFlag and the shared instanceCount, so their
 * output depends on state shared across instances.
 */
package org.app.nav;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.SocketClient;
import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.common.startup.AbstractService;
import org.cyvadex.ios.nav.data.DataCollection;
import org.cyvadex.ios.nav.data.GPSData;
import org.cyvadex.ios.nav.data.WLANData;
import org.cyvadex.ios.nav.pos.Position3D;

public class PositionLogger extends AbstractService implements SampleLogSink {

  /**
   * Not created in this class, so whoever builds the service must assign it before doInitialize;
   * otherwise that call throws NullPointerException.
   */
  public SocketClient encoder;

  /**
   * Static, so it is shared by every instance; logSample flips it and logTransition reads it.
   */
  public static boolean toggleFlag;

  @Override
  public void logGpsPosition(TypedRecord sample, GPSData data) {
    // GPS lines use the prefix strings[4]; the reply is logged after the separator strings[0].
    String code = new StringBuilder(strings[4]).append(NavDataFormat.formatHandle(sample)).append("")
        .append(NavDataFormat.format(data)).append("").toString();
    String rsp = this.encoder.sendAndReceive(code);

    log.info(new StringBuilder(code).append(strings[0]).append(rsp).toString());
  }

  @Override
  public void logWlanPosition(TypedRecord sample, WLANData data) {
    // WLAN lines differ from GPS lines only in the prefix strings[3] and the formatter overload
    // used for the data.
    String code = new StringBuilder(strings[3]).append(NavDataFormat.formatHandle(sample)).append("")
        .append(NavDataFormat.format(data)).append("").toString();
    String rsp = this.encoder.sendAndReceive(code);

    log.info(new StringBuilder(code).append(strings[0]).append(rsp).toString());
  }

  @Override
  public void logSample(TypedRecord sample, DataCollection data) {
    // The flag is read before the send, so the flip below is based on its value at entry.
    boolean toggle = toggleFlag;
    String code = new StringBuilder(strings[1]).append(NavDataFormat.formatHandle(sample)).append("")
        .append(NavDataFormat.format(data)).append("").toString();
    String rsp = this.encoder.sendAndReceive(code);

    log.info(new StringBuilder(code).append(strings[0]).append(rsp).toString());

    int countValue = instanceCount;
    // The flag flips only when instanceCount is non-zero; at zero it keeps its value.
    if (countValue != 0) {
      toggleFlag = !toggle;
    }
  }

  @Override
  public void logTransition(TypedRecord sample, DataCollection data, Position3D begin, Position3D end) {
    boolean toggle = toggleFlag;
    String code;
    build:
    {
      // When end is null, code is first built with strings[2] in place of the end. If toggle is
      // false, the block exits and that text is sent. Otherwise instanceCount is incremented and
      // code is rebuilt below.
      if (end == null) {
        // without an end position a fixed text takes its place
        code = new StringBuilder(strings[1]).append(NavDataFormat.formatHandle(sample)).append("")
            .append(NavDataFormat.format(data)).append("").append(NavDataFormat.format(begin)).append("")
            .append(strings[2]).append("").toString();

        if (!toggle) {
          break build;
        }
        instanceCount++;
      }

      // Reached when end is non-null, or when end is null and toggle was true; it overwrites any
      // text built above.
      code = new StringBuilder(strings[1]).append(NavDataFormat.formatHandle(sample)).append("")
          .append(NavDataFormat.format(data)).append("").append(NavDataFormat.format(begin)).append("")
          .append(NavDataFormat.format(end)).append("").toString();
    }
    // Whichever branch ran, exactly one sendAndReceive call is made per transition.
    String rsp = this.encoder.sendAndReceive(code);

    log.info(new StringBuilder(code).append(strings[0]).append(rsp).toString());

  }

  @Override
  public String getName() {
    // The service name is slot 5 of the string table.
    return PositionLogger.strings[5];
  }

  @Override
  public boolean doInitialize() {
    // Returns the result of connect, so a failed connection fails initialization.
    return this.encoder.connect();
  }

  @Override
  public void doShutdown() {
    this.encoder.close();
  }

  public static final String[] strings;

  public static final Logger log;

  // decodes the string table
  static {
    // Fills six slots: default stores slot 0, cases 0 through 3 store slots 1 to 4 and step on,
    // and case 4 stores slot 5, publishes strings and creates the logger.
    String[] mStrArray = new String[6];
    String mStr = "";
    int mKey = -1;
    int mIndex = 0;

    do {
      char[] chars = mStr.toCharArray();
      int l = chars.length;
      char[] mCharArray = chars;

      for (int m = 0; l > m; m++) {
        char c = mCharArray[m];
        int h = m % 5;
        char e = (char) (c ^ (h == 0 ? 111 : (h == 1 ? 86 : (h == 2 ? 64 : (h == 3 ? 37 : 80)))));
        mCharArray[m] = e;
      }

      String mNew = new String(mCharArray).intern();

      switch (mKey) {
        case 0:
          mStrArray[mIndex] = mNew;
          mStr = "";
          mKey = 1;
          mIndex = 2;
          continue;
        case 1:
          mStrArray[mIndex] = mNew;
          mStr = "";
          mKey = 2;
          mIndex = 3;
          continue;
        case 2:
          mStrArray[mIndex] = mNew;
          mStr = "";
          mKey = 3;
          mIndex = 4;
          continue;
        case 3:
          mStrArray[mIndex] = mNew;
          mStr = "";
          mKey = 4;
          mIndex = 5;
          continue;
        case 4:
          mStrArray[mIndex] = mNew;
          strings = mStrArray;
          log = Logger.getLogger(PositionLogger.class);
          break;
        default:
          mStrArray[mIndex] = mNew;
          mStr = "";
          mKey = 0;
          mIndex = 1;
          continue;
      }
      break;
    } while (true);
  }


}
