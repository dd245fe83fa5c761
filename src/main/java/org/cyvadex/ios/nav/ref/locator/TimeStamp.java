package org.cyvadex.ios.nav.ref.locator;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import org.cyvadex.ios.common.Clock;

/**
 * A timed record that also keeps the time elapsed since the previously
 * created timestamp.
 */
public final class TimeStamp extends TimedRecord {
    public long delta;     // time since the previous timestamp
    public static long lastStartMillis;    // time of the newest timestamp
    public static final String[] strings;

    static {
        // encoded message texts
        strings = new String[] { decode(""), decode("") };
    }

    private static String decode( String s ) {
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int k = i % 5;
            cs[i] = (char) (cs[i] ^ (k == 0 ? 41 : k == 1 ? 31 : k == 2 ? 88 : k == 3 ? 108 : 22));
        }
        return new String(cs).intern();
    }

    public TimeStamp() {
        this( Clock.now() );
    }
    /**
     * <p>Creates a timestamp for the given time.</p>
     */
    public TimeStamp ( long now ) {
        super( now );
        if ( lastStartMillis > 0  ) {
            delta = now - lastStartMillis;
        }
        lastStartMillis = now;
    }
    public long getDelta() {
        return delta;
    }
    @Override
    public String toString ()
    {
        Date date = new Date(getStartMillis());
       
        Calendar calendar =  new GregorianCalendar();
        SimpleDateFormat sdf =  new SimpleDateFormat(strings[1]);
        calendar.setTime(date);
        sdf.setCalendar(calendar);
       
        return  strings[0]+" "+getStartMillis()+" " + sdf.format(date) + "\n";
    }
}
