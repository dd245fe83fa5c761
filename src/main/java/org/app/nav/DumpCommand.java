/*
 * Passes text to a NavLogSink after checking the arguments. A single argument is unwrapped by
 * RecordParser and logged as plain text. Two arguments are read as a record followed by text, and
 * the two are logged together. Wrong argument counts, parse failures and unwrap failures each
 * report their own entry from the strings table through reportError, and every path returns false.
 */
package org.app.nav;

import java.io.PrintWriter;

import org.cyvadex.ios.common.Command;
import org.cyvadex.ios.common.TypedRecord;

/**
 * <code>Command</code> implementation.
 * Adds data to the log sink.
 */
public class DumpCommand extends Command {

    /**
     * String constants
     */
    public static final String[] strings = {
            decode(""), decode(""),
            decode(""), decode(""),
            decode(""), decode("")
    };

    /**
     * A sink that accepts records to log.
     */
    public final NavLogSink sink;

    /**
     * Constructs an instance.
     */
    public DumpCommand(NavLogSink sink) {
        // The first two table entries become the Command constructor arguments; static
        // initialization has already filled the table when any constructor runs.
        super(strings[0], strings[1]);
        this.sink = sink;
    }

    /**
     * Executes the command.
     */
    @Override
    public boolean execute(String[] args, PrintWriter output, Object extra) {
        // Only one or two arguments pass; null, empty and longer arrays all report strings[4]
        // before the sink is touched.
        if (args == null || args.length < 1) {
            reportError(output, strings[4]);
            return false;
        } else if (args.length > 2) {
            reportError(output, strings[4]);
            return false;
        }

        TypedRecord rec;
        String line;

        if (args.length == 1) {
            // single argument: unwrap it and log it as a plain line
            line = RecordParser.stripWrapper(args[0]);
            if (line == null) {
                // bad string
                reportError(output, strings[2]);
                return false;
            }
            sink.logText(line);

            if (!MessageHandler.enabled) {
                reportError(output, strings[3]);
                return false;
            }
            reportError(output, strings[3]);
            return false;
        }

        // The record is parsed before the text is unwrapped, so a bad first argument reports
        // strings[5] even if the second is also bad.
        rec = RecordParser.parseRecord(args[0], null);
        if (rec == null) {
            reportError(output, strings[5]);
            return false;
        }

        line = RecordParser.stripWrapper(args[1]);
        if (line == null) {
            // bad string
            reportError(output, strings[2]);
            return false;
        }

        // Store the parsed record
        sink.logText(rec, line);

        reportError(output, strings[3]);
        return false;
    }

    /**
     * Decodes an XOR-obfuscated string.
     */
    private static String decode(String s) {
        // Each character is XORed with one of five keys, chosen by its index modulo 5, so the
        // sixth character reuses the first key; the result is interned.
        char[] chars = s.toCharArray();
        for (int i = 0, len = chars.length; i < len; i++) {
            char c = chars[i];
            switch (i % 5) {
                case 0:
                    c = (char) (c ^ 0x65);
                    break;
                case 1:
                    c = (char) (c ^ 0x75);
                    break;
                case 2:
                    c = (char) (c ^ 0x5D);
                    break;
                case 3:
                    c = (char) (c ^ 0x13);
                    break;
                case 4:
                    c = (char) (c ^ 0x34);
                    break;
            }
            chars[i] = c;
        }
        return new String(chars).intern();
    }
}
