/*
 * Implements a console command that parses its single argument as a 3D position, passes it to the
 * PositionConverter's getSegment and writes the formatted result to the output. A wrong argument
 * count or unparsable input prints a fixed message instead. Its name, description and messages
 * come from a static string table filled at class load.
 */
package org.app.nav;

import java.io.PrintWriter;

import org.cyvadex.ios.common.Command;
import org.cyvadex.ios.nav.pos.Position3D;

public class WlanCommand extends Command {

  /**
   * reference
   */
  public final PositionConverter engine;

  public WlanCommand(PositionConverter parentService) {
    // Unlike in GpsCommand, the name and description sit at slots 2 and 3, and the error texts at
    // slots 0 and 1.
    super(strings[2], strings[3]);
    this.engine = parentService;
  }

  @Override
  public boolean execute(String[] params, PrintWriter output, Object session) {
    String text;

    // Null params or any count other than one select strings[1].
    if ((params != null) && (params.length == 1)) {

      Position3D pos = RecordParser.parsePosition3D(params[0]);

      if (pos == null) {
        text = strings[0];
      } else {
        // engine comes from the constructor's caller and is not checked for null, so a null
        // converter throws here.
        text = NavDataFormat.format(this.engine.getSegment(pos));
      }
    } else {
      text = strings[1];
    }

    // Every outcome, success included, goes through reportError, and false is returned.
    reportError(output, text);

    return false;
  }

  public static final String[] strings;

  // decodes the string table
  static {
    // Fills four slots in order 0 to 3 as mKey steps from -1 to 2, and case 2 publishes the array.
    String[] mStrArray = new String[4];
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
        char e = (char) (c ^ (h == 0 ? 70 : (h == 1 ? 27 : (h == 2 ? 51 : (h == 3 ? 75 : 47)))));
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
          strings = mStrArray;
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
