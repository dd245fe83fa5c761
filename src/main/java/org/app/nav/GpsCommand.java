/*
 * Implements a console command that takes one argument, parses it as a 3D position, converts it
 * through the navigation engine's projection and writes the formatted result to the output. A
 * wrong argument count or unparsable input produces a fixed message from the string table instead.
 * The command's name and description, and every message, come from a static string table filled
 * when the class loads.
 */
package org.app.nav;

import java.io.PrintWriter;

import org.cyvadex.ios.common.Command;
import org.cyvadex.ios.nav.pos.Position3D;

public class GpsCommand extends Command {

  /**
   * reference
   */
  public final NavigationEngine engine;

  public GpsCommand(NavigationEngine parentService) {
    // strings is already filled here, because the static initializer runs at class load, before
    // any constructor, so slots 0 and 1 are set.
    super(strings[0], strings[1]);
    this.engine = parentService;
  }

  @Override
  public boolean execute(String[] params, PrintWriter output, Object session) {
    String text;

    // Exactly one argument is accepted; null params or any other count fall through to the text in
    // strings[3].
    if ((params != null) && (params.length == 1)) {
      Position3D pos = RecordParser.parsePosition3D(params[0]);

      // parsePosition3D returns null for input it could not parse, which selects the text in
      // strings[2].
      if (pos == null) {
        text = strings[2];
      } else {
        text = NavDataFormat.format(this.engine.toProjection(pos));
      }
    } else {
      text = strings[3];
    }

    // Both the result and the error texts go out through reportError, and execute returns false on
    // every path.
    reportError(output, text);

    return false;
  }

  public static final String[] strings;

  // decodes the string table
  static {
    // Each pass of the loop XORs the chars of mStr with a key picked by the char's index modulo 5,
    // interns the result and stores it at mIndex. mKey then steps the slot forward from 0 to 3,
    // and case 2 publishes the full four-slot array to strings and leaves the loop.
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
        char e = (char) (c ^ (h == 0 ? 108 : (h == 1 ? 120 : (h == 2 ? 44 : (h == 3 ? 102 : 24)))));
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
