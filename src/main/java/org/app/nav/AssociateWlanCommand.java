/*
 * Handles a two-argument command that parses a record and WLAN data and passes both to a
 * SampleLogSink. Its text comes from a static table built at class load by the XOR helper below.
 * execute checks the argument count, parses each argument in turn and reports one of three table
 * messages.
 */
package org.app.nav;

import java.io.PrintWriter;

import org.cyvadex.ios.common.Command;
import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.nav.data.WLANData;

public class AssociateWlanCommand extends Command{

    public static final String[] strings = {
            obfuscated (new char[]{}),
            obfuscated (new char[]{}),
            obfuscated (new char[]{}),
            obfuscated (new char[]{}),
            obfuscated (new char[]{}),
    };

    public SampleLogSink locator;

    /**
     * The base Command receives table entries 3 and 4, while execute reports entries 0 to 2.
     */
    public AssociateWlanCommand(SampleLogSink locator) {
        super (strings[3], strings[4]);
        this.locator = locator;
    }

    /* (non-Javadoc)
	 * @see org.cyvadex.ios.common.Command#execute(java.lang.String[], java.io.PrintWriter, java.lang.Object)
	 */
    @Override
    public boolean execute(String[] args, PrintWriter writer, Object handler) {

        String msg = null;

        // Any count other than two reports entry 0 and returns before any parsing.
        if (args == null || args.length != 2){
            msg = strings[0];
            reportError (writer, msg);
            return false;
        }


        TypedRecord rec = RecordParser.parseLongRecord(args[0]);
        if (rec == null){
            msg = strings[2];
        }
        else {
            // The WLAN argument is parsed only if the record parsed, so either failure reports
            // entry 2.
            WLANData mRecord = RecordParser.parseWlanData(args[1]);
            if (mRecord == null){
                msg = strings[2];
            }
            else {
                locator.logWlanPosition(rec, mRecord);

                msg = strings[1];
            }
        }

        reportError (writer, msg);

        // Every path returns false, including the one that logged.
        return false;
    }
    
    /**
     * Each character is XOR-ed in place with FACTORS[i % 5], so index 7 uses FACTORS[2], which is
     * 92; the interned String is returned.
     */
    private static String obfuscated(final char [] chars) {
        for (int i = 0, m = chars.length; i < m; i++) {
            chars [i] =(char)(chars [i] ^ FACTORS[i % 5]);
        }
        return new String(chars).intern();
    }
    
    private static final int [] FACTORS = {
    	89, 87, 92, 120, 117
    };
}
