/*
 * Handles a one-argument command that parses a Position3D and reports it converted to WGS84 by a
 * NavigationEngine. Table entries 0 and 1 are the two error messages, while entries 3 and 2 go to
 * the base Command.
 */
package org.app.nav;

import java.io.PrintWriter;

import org.cyvadex.ios.common.Command;
import org.cyvadex.ios.nav.pos.Position3D;

public class ConvertCommand extends Command {
	
    public static final String[] strings = {
            obfuscated(new char[]{}),
            obfuscated(new char[]{}),
            obfuscated(new char[]{}),
            obfuscated(new char[]{}),
    };

    public final NavigationEngine solver;
    
    
    public ConvertCommand(NavigationEngine solver) {
        super (strings[3], strings[2]);
        this.solver = solver;
    }

    /* (non-Javadoc)
	 * @see org.cyvadex.ios.common.Command#execute(java.lang.String[], java.io.PrintWriter, java.lang.Object)
	 */
    @Override
    public boolean execute(String[] args, PrintWriter writer, Object handler) {

        String msg = null;

        // A null array or any count other than one reports entry 0.
        if (args == null || args.length != 1){
            msg = strings[0];
        }
        else {
            Position3D pos = RecordParser.parsePosition3D(args[0]);
            if (pos == null){
                msg = strings[1];
            }
            else {
                // Only a parsed position reaches the engine, and the converted result is formatted
                // into the reported message.
                msg = NavDataFormat.format(solver.toWgs84(pos));
            }
        }
        reportError (writer, msg);

        // execute returns false on all three paths.
        return false;
    }
    
    /**
     * The key table repeats every five characters, so index 5 reuses FACTORS[0], which is 94.
     */
    private static String obfuscated(final char [] chars) {
        for (int i = 0, m = chars.length; i < m; i++) {
            chars [i] =(char)(chars [i] ^ FACTORS[i % 5]);
        }
        return new String(chars).intern();
    }
    
    private static final int [] FACTORS = {
    	94, 119, 112, 8, 6
    };
}
