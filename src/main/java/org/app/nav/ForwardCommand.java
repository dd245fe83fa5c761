/*
 * Handles a one-argument command that parses a Position3D and reports the height a
 * PositionConverter gives for it. Unlike the sibling commands, entries 0 and 1 go to the base
 * Command and entries 2 and 3 are the error messages.
 */
package org.app.nav;

import java.io.PrintWriter;

import org.cyvadex.ios.common.Command;
import org.cyvadex.ios.nav.pos.Position3D;

public class ForwardCommand extends Command{

    public static final String[] strings = {
            obfuscated(new char[]{}),
            obfuscated(new char[]{}),
            obfuscated(new char[]{}),
            obfuscated(new char[]{}),
    };

    public final PositionConverter provider;
    
    
    public ForwardCommand(final PositionConverter provider) {
        super (strings[0], strings[1]);
        this.provider = provider;
    }

    /* (non-Javadoc)
	 * @see org.cyvadex.ios.common.Command#execute(java.lang.String[], java.io.PrintWriter, java.lang.Object)
	 */
    @Override
    public boolean execute(String[] args, PrintWriter writer, Object handler) {

        String msg = null;

        // A wrong argument count reports entry 2 without parsing.
        if (args == null || args.length != 1){
            msg = strings[2];
        }
        else {
            Position3D pos = RecordParser.parsePosition3D(args[0]);
            if (pos == null){
                msg = strings[3];
            }
            else {
                // Only a parsed position is passed to getHeight, and the formatted height becomes
                // the message.
                msg = NavDataFormat.format(provider.getHeight(pos));
            }
        }
        reportError (writer, msg);

        // The result is false whether the command succeeded or not.
        return false;
    }

    /**
     * Each character is XOR-ed with FACTORS[i % 5], so index 6 uses FACTORS[1], which is 82.
     */
    private static String obfuscated(final char [] chars) {
        for (int i = 0, m = chars.length; i < m; i++) {
            chars [i] =(char)(chars [i] ^ FACTORS[i % 5]);
        }
        return new String(chars).intern();
    }
    
    private static final int [] FACTORS = {
    	65, 82, 46, 13, 3
    };
}
