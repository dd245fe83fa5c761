/*
 * Routes a record by its primary stamps. For each stamp, a revision other than -16 sends the whole
 * record over a fresh socket connection built from configuration, while a revision of -16 puts a
 * copy of the record on the message queue router under the stamp's sequence. The router is set
 * once in the constructor, and the threads list and onTick hook carry no behavior here. Log
 * messages and configuration keys come from a static string table filled at class load, which also
 * creates the logger.
 */
package org.app.nav;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.Record;
import org.cyvadex.ios.common.Stamp;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.startup.AbstractService;

public final class JobDispatcher extends AbstractService {

  /**
   * router
   */
  public final MessageQueueRouter dispatcher;

  public JobDispatcher(MessageQueueRouter aDispatcher) {
    // log is usable here because the static initializer sets it before any instance exists.
    log.debug((strings[3]));
    this.dispatcher = aDispatcher;
  }

  /**
   * Not read or written by any method shown here.
   */
  public final List<Thread> threads = new LinkedList<Thread>();

  public void onTick(long sequence) {
    //
  }

  /**
   * Returns false only for a null record; otherwise it returns true once every stamp has been
   * handled.
   */
  public boolean dispatchAll(Record record) {
    int countValue = DispatchState.count;
    if (record == null) {
      return false;
    }

    Long dest = Long.valueOf(0L);
    Long orig = Long.valueOf(0L);

    Iterator<Stamp> primaries = record.getPrimaryItems().iterator();

    Record mirror;

    // With DispatchState.count at zero, an empty stamp list returns at once, so next is never
    // called on an empty iterator.
    if (0 == countValue && !primaries.hasNext()) {
      return true;
    }

    // with a non-zero state the loop keeps asking the iterator past its end
    do {
      Stamp st = primaries.next();

      dest = st.getRevision();
      orig = st.getSequence();
      // Example: a stamp with revision 5 takes the socket path, while one with revision -16 is
      // queued under its sequence number.
      if (dest.longValue() != -16L) {

        // The host is strings[1]. The port comes from config key strings[0] with strings[2] as the
        // default, parsed by Integer.parseInt, which throws NumberFormatException if the stored
        // value is not a number. A new connection is opened and stopped for each stamp.
        NavSocketConnection connection = new NavSocketConnection(strings[1], Integer.parseInt(
            ConfigManager.store.getOrDefault(strings[0],
                strings[2])));

        boolean status = connection.start();
        // The record is sent only when start succeeds, but stop runs either way.
        if (status) {
          connection.send(record);
        }
        connection.stop();
      } else {
        // A new Record built by the copy constructor is queued for each matching stamp, so the
        // queued object is not the caller's instance.
        mirror = new Record(record);

        this.dispatcher.enqueue(orig.longValue(), mirror);
      }
    } while (primaries.hasNext() || 0 != countValue);

    return true;
  }

  public static final String[] strings;
  
  public static final Logger log;

  // decodes the string table
  static {
    // Fills four slots as mKey advances from -1 to 2. Case 2 publishes strings and creates the
    // logger, so both finals are assigned exactly once.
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
        char e = (char) (c ^ (h == 0 ? 113 : (h == 1 ? 52 : (h == 2 ? 95 : (h == 3 ? 39 : 121)))));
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
          log = Logger.getLogger(JobDispatcher.class);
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
