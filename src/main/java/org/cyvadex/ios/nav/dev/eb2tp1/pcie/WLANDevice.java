/*
 * Polls a local socket endpoint for a WLAN scan reply, parses it into WLANData and checks the
 * reported identifiers against a configured list. It also sends configuration and status commands
 * to the device through a CommandChecker. doInitialize must run before any other method, because
 * it creates the checker and the identifier, label, key and secret lists that the other methods
 * read. exchange and recoverIfFailing share failureCount: errors raise it, successes lower it, and
 * once it passes 100 a recovery pair of commands runs before the next connection. The scan
 * counters are kept for the summary that doShutdown logs.
 */
package org.cyvadex.ios.nav.dev.eb2tp1.pcie;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.conf.KeyType;
import org.cyvadex.ios.common.startup.AbstractService;
import org.cyvadex.ios.nav.data.WLANData;
import org.cyvadex.ios.nav.dev.MacAddressUtil;
import org.cyvadex.ios.nav.dev.eb2tp1.CommandChecker;

public class WLANDevice extends AbstractService {
    /**
     * Filled once by the static initializer, so every method reads ready text by index: log
     * messages, the host name and command arguments.
     */
    public static final String[] STRINGS;

    public static final Logger log = Logger.getLogger(WLANDevice.class);

    static {
        String[] encoded = new String[] {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "",
        };
        String[] decoded = new String[ encoded.length ];
        // Entries are decoded in order, so index n of STRINGS always matches index n of the
        // encoded table.
        for ( int n = 0; n < encoded.length; ++n ) {
            decoded[ n ] = decode( encoded[ n ] );
        }
        STRINGS = decoded;
    }

    /**
     * Null until doInitialize runs, so calling a method that uses it before then throws
     * NullPointerException.
     */
    public CommandChecker checker;

    /**
     * knownIds holds MAC values parsed by MacAddressUtil. labels, keys and secrets are parallel
     * lists that verifyDevice reads at the same index i as knownIds.
     */
    public List<Long> knownIds;
    public List<String> labels;
    public List<String> keys;
    public List<String> secrets;

    public boolean matched;

    /**
     * hitCount counts parsed replies with at least one id, emptyCount counts parsed replies with
     * none, and missCount counts unparsed replies. failureCount is a running error balance, not a
     * streak: five errors followed by two successes leave it at 3.
     */
    public int hitCount;
    public int emptyCount;
    public int missCount;
    public int failureCount;

    /**
     * Static, so every instance shares it. verifyLinks increments it when
     * AbstractService.flowState is nonzero, and several loops and branches test whether it is
     * zero.
     */
    public static int state;

    // each character is XOR-ed with a key that repeats every five positions
    private static String decode( String text ) {
        char[] chars = text.toCharArray();
        for ( int n = 0; n < chars.length; ++n ) {
            int pos = n % 5;
            int key = pos == 0 ? 47 : pos == 1 ? 52 : pos == 2 ? 116 : pos == 3 ? 32 : 22;
            chars[ n ] = (char) ( chars[ n ] ^ key );
        }
        return new String( chars ).intern();
    }

    /**
     * Opens a new TCP connection on every call, writes the payload and reads one line. It returns
     * null when any exception is caught, or when the peer closes before sending a line. The
     * timeout applies to the read.
     */
    private String exchange( byte[] data, int timeoutMs ) {
        BufferedReader reader = null;
        OutputStream writer = null;
        String reply = null;
        Socket sock = null;

        // Runs before connecting, so a long run of errors triggers the device reset ahead of the
        // next attempt rather than after it.
        recoverIfFailing();
        try {
            InetAddress ia = InetAddress.getByName( STRINGS[ 38 ] );
            sock = new Socket( ia, 12062 );
            sock.setSoTimeout( timeoutMs );
            InputStream inStream = sock.getInputStream();
            InputStreamReader iReader = new InputStreamReader( inStream );
            reader = new BufferedReader( iReader );
            writer = sock.getOutputStream();
            writer.write( data );
            reply = reader.readLine();
            // A success lowers the count by one, clamped at zero, so occasional successes slowly
            // drain errors instead of clearing them all at once.
            failureCount--;
            if ( failureCount < 0 ) {
                failureCount = 0;
            }
        }
        catch ( UnknownHostException e ) {
            log.warn( STRINGS[ 36 ] + e.getMessage() + STRINGS[ 0 ] );
            ++failureCount;
        }
        catch ( SocketTimeoutException e ) {
            log.warn( STRINGS[ 39 ] + e.getMessage() + STRINGS[ 0 ] );
            ++failureCount;
        }
        catch ( ConnectException e ) {
            log.warn( STRINGS[ 40 ] + e.getMessage() + STRINGS[ 0 ] );
            ++failureCount;
        }
        catch ( IOException excp ) {
            log.warn( STRINGS[ 37 ] + excp.getMessage() + STRINGS[ 0 ] );
            ++failureCount;
        }
        finally {
            // Closing in finally releases the socket even after a timeout. A failure while closing
            // also counts toward failureCount.
            try {
                if ( writer != null ) {
                    writer.close();
                }
                if ( reader != null ) {
                    reader.close();
                }
                if ( sock != null ) {
                    sock.close();
                }
            }
            catch ( IOException e ) {
                log.warn( STRINGS[ 37 ] + e.getMessage() + STRINGS[ 0 ] );
                ++failureCount;
            }
        }
        return reply;
    }


    /**
     * Returns null for a null reply, a reply shorter than 10 characters, a reply with fewer than 5
     * tokens, or a reply that runs out of tokens partway through. A non-numeric field throws
     * NumberFormatException, which is not caught here and reaches the caller.
     */
    private WLANData parseData( String reply ) {
        if ( reply == null || reply.length() < 10 ) {
            return null;
        }

        WLANData result = new WLANData();
        try {
            StringTokenizer tokens = new StringTokenizer( reply, "" );
            if ( tokens.countTokens() < 5 ) {
                return null;
            }
            // The first four tokens are skipped. The fifth is parsed as the timestamp and the
            // sixth as the entry count.
            tokens.nextToken();
            tokens.nextToken();
            tokens.nextToken();
            tokens.nextToken();
            long time = Long.parseLong( tokens.nextToken() );
            result.setTimestamp( time );
            int count = Integer.parseInt( tokens.nextToken() );
            // Each iteration takes an id token and then a level token. A declared count of 2
            // therefore needs four more tokens after the count.
            long[] its = new long[count];
            float[] rssi = new float[count];
            for ( int i = 0; ( i < count ) || ( state != 0 ); ++i ) {
                its[ i ] = Long.parseLong( tokens.nextToken() );
                rssi [ i ] = Float.parseFloat( tokens.nextToken() );
            }
            result.setIds( its );
            result.setLevels( rssi );
        }
        catch ( NoSuchElementException e ) {
            log.error( STRINGS[ 1 ] + reply + STRINGS[ 0 ], e );
            result = null;
        }
        return result;
    }

    /**
     * The two commands always run in this order, and a failure of either is only logged. The
     * counter is zeroed whatever the outcome, so recovery does not repeat on every following call.
     */
    private void recoverIfFailing() {
        if ( failureCount > 100 ) {
            log.warn( STRINGS[ 13 ] );

            String[] command = {
                    STRINGS[ 7 ],
                    STRINGS[ 2 ],
                    STRINGS[ 12 ],
            };

            if ( ! checker.check( command ) ) {
                log.error( STRINGS[ 9 ] );
            }

            String[] command2 = {
                    STRINGS[ 7 ],
                    STRINGS[ 2 ],
                    STRINGS[ 11 ],
            };

            if ( ! checker.check( command2 ) ) {
                log.error( STRINGS[ 10 ] );
            }

            failureCount = 0;
        }
    }

    /**
     * Returns null without contacting the device when the service is disabled. Otherwise it sends
     * an empty payload with a 3-second timeout. matched is reset before classification, so it
     * reflects only the latest scan.
     */
    public WLANData scanAndMatch() {
        if ( ! isEnabled() ) {
            return null;
        }
        byte[] data = new byte[] { };
        String reply = exchange( data, 3000 );
        WLANData result = parseData( reply );
        matched = false;
        if ( ( result != null ) && ( result.getIds().length > 0 ) ) {
            ++hitCount;
            int n = result.getIds().length;
            for ( int i = 0; i < n; ++i ) {
                long id = result.getIds()[ i ];
                // The long id is autoboxed to Long, so contains compares by value through equals.
                // When state is 0, the loop stops at the first known id.
                if ( knownIds.contains( id ) ) {
                    matched = true;
                    if ( state == 0 ) {
                        break;
                    }
                }
            }
        }
        else if ( ( result != null ) && ( result.getIds().length == 0 ) ) {
            ++emptyCount;
            if ( state != 0 ) {
                ++missCount;
            }
        }
        else {
            ++missCount;
        }
        return result;
    }

    public boolean isMatched() {
        return matched;
    }

    /**
     * Uses a 15-second timeout, longer than a scan, and configures the device only if the reply
     * parses. A failure of either of the first two commands is only logged. A failure of any
     * per-entry command returns false at once, leaving later entries unconfigured.
     */
    public boolean verifyDevice() {
        byte[] data = new byte[] { };
        String reply = exchange( data, 15000 );
        WLANData result = parseData( reply );
        if ( result != null ) {
            String[] cmds = new String[] {
                    STRINGS[ 7 ],
                    STRINGS[ 2 ],
                    STRINGS[ 25 ],
            };
            if ( ! checker.check( cmds ) ) {
                log.error( STRINGS[ 26 ] );
                log.error( STRINGS[ 18 ] + checker.lastResponse() );
            }
            cmds = new String[] {
                    STRINGS[ 7 ],
                    STRINGS[ 2 ],
                    STRINGS[ 34 ],
            };
            if ( ! checker.check( cmds ) ) {
                log.error( STRINGS[ 28 ] );
                log.error( STRINGS[ 18 ] + checker.lastResponse() );
            }
            // Entry i reads labels.get(i), secrets.get(i) and keys.get(i). Each of those lists
            // needs at least as many elements as knownIds, or get throws
            // IndexOutOfBoundsException.
            for ( int i = 0; ( i < knownIds.size() || ( state != 0 ) ); ++i ) {
                cmds = new String[] {
                        STRINGS[ 7 ],
                        STRINGS[ 2 ],
                        STRINGS[ 24 ],
                };
                if ( ! checker.check( cmds ) ) {
                    log.error( STRINGS[ 5 ] + cmds[ 2 ] + "" );
                    log.error( STRINGS[ 18 ] + checker.lastResponse() );
                    return false;
                }
                cmds = new String[] {
                        STRINGS[ 7 ],
                        STRINGS[ 2 ],
                        STRINGS[ 35 ] + i + STRINGS[ 30 ] + labels.get( i ) + STRINGS[ 29 ],
                };
                if ( ! checker.check( cmds ) ) {
                    log.error( STRINGS[ 5 ] + cmds[ 2 ] + "" );
                    log.error( STRINGS[ 18 ] + checker.lastResponse() );
                    return false;
                }
                cmds = new String[] {
                        STRINGS[ 7 ],
                        STRINGS[ 2 ],
                        STRINGS[ 35 ] + i + STRINGS[ 27 ] + secrets.get( i ),
                };
                if ( ! checker.check( cmds ) ) {
                    log.error( STRINGS[ 5 ] + cmds[ 2 ] + "" );
                    log.error( STRINGS[ 18 ] + checker.lastResponse() );
                    return false;
                }
                cmds = new String[] {
                        STRINGS[ 7 ],
                        STRINGS[ 2 ],
                        STRINGS[ 35 ] + i + STRINGS[ 32 ] + keys.get( i ) + STRINGS[ 29 ],
                };
                if ( ! checker.check( cmds ) ) {
                    log.error( STRINGS[ 5 ] + cmds[ 2 ] + "" );
                    log.error( STRINGS[ 18 ] + checker.lastResponse() );
                    return false;
                }
                cmds = new String[] {
                        STRINGS[ 7 ],
                        STRINGS[ 2 ],
                        STRINGS[ 31 ] + i,
                };
                if ( ! checker.check( cmds ) ) {
                    log.error( STRINGS[ 5 ] + cmds[ 2 ] + "" );
                    log.error( STRINGS[ 18 ] + checker.lastResponse() );
                    return false;
                }
            }
            return true;
        }
        else {
            log.error( STRINGS[ 33 ] );
            return false;
        }
    }

    /**
     * Issues two indexed commands per known id and then one final command. The first failure logs
     * the checker's last response, when there is one, and returns false. The shared state counter
     * is bumped only after every command succeeds.
     */
    public boolean verifyLinks() {
        boolean good = true;
        String[] cmds;

        for ( int i = 0; ( i < knownIds.size() ) || ( state != 0 ); ++i ) {
            cmds = new String[] {
                    STRINGS[ 7 ],
                    STRINGS[ 2 ],
                    STRINGS[ 6 ] + i,
            };
            good = checker.check( cmds );
            if ( ! good ) {
                if ( checker.lastResponse() != null ) {
                    log.error( "\n" + checker.lastResponse() );
                }
                log.error( STRINGS[ 5 ] + cmds[ 2 ] + "" );
                return false;
            }
            cmds = new String[] {
                    STRINGS[ 7 ],
                    STRINGS[ 2 ],
                    STRINGS[ 3 ] + i,
            };
            good = checker.check( cmds );
            if ( ! good ) {
                if ( checker.lastResponse() != null ) {
                    log.error( "\n" + checker.lastResponse() );
                }
                log.error( STRINGS[ 5 ] + cmds[ 2 ] + "" );
                return false;
            }
        }
        cmds = new String[] {
                STRINGS[ 7 ],
                STRINGS[ 2 ],
                STRINGS[ 8 ],
        };
        good = checker.check( cmds );
        if ( ! good ) {
            if ( checker.lastResponse() != null ) {
                log.error( "\n" + checker.lastResponse() );
            }
            log.error( STRINGS[ 4 ] );
            return false;
        }
        if ( AbstractService.flowState != 0 ) {
            ++state;
        }
        return good;
    }

    /**
     * Creates a new checker and empty lists, so running it again discards any earlier
     * configuration. It returns true even when every configuration value is absent.
     */
    @Override
    public boolean doInitialize() {
        checker = new CommandChecker();

        knownIds = new ArrayList<Long>();
        labels = new ArrayList<String>();
        keys = new ArrayList<String>();
        secrets = new ArrayList<String>();

        String k = ConfigManager.store.getString( STRINGS[ 21 ], "", KeyType.kindB );
        // A value must be longer than 5 characters to be parsed. Because of the do-while, at least
        // one token is read once parsing starts.
        if ( k.length() > 5 ) {
            StringTokenizer tokens = new StringTokenizer( k, "" );
            if ( state != 0 ) {
                AbstractService.flowState++;
            }
            do {
                String mac = tokens.nextToken();
                long lm = MacAddressUtil.parseMac( mac );
                knownIds.add( lm );
            }
            while ( tokens.hasMoreTokens() );
            log.info( knownIds );
        }

        // These locals shadow the fields of the same name, so the loops reach the lists through
        // this.
        String labels = ConfigManager.store.getString( STRINGS[ 20 ], "", KeyType.kindB );
        if ( labels.length() > 5 ) {
            StringTokenizer tokens = new StringTokenizer( labels, "" );
            do {
                String label = tokens.nextToken();
                this.labels.add( label );
            }
            while ( tokens.hasMoreTokens() );
            log.info( this.labels );
        }

        String keys = ConfigManager.store.getString( STRINGS[ 22 ], "", KeyType.kindB );
        if ( keys.length() > 5 ) {
            StringTokenizer tokens = new StringTokenizer( keys, "" );
            do {
                String kmgmt = tokens.nextToken();
                this.keys.add( kmgmt );
            }
            while ( tokens.hasMoreTokens() );
            log.info( this.keys );
        }

        String secrets = ConfigManager.store.getString( STRINGS[ 23 ], "", KeyType.kindB );
        if ( secrets.length() > 5 ) {
            StringTokenizer tokens = new StringTokenizer( secrets, "" );
            do {
                String secret = tokens.nextToken();
                this.secrets.add( secret );
            }
            while ( tokens.hasMoreTokens() );
            // Only the number of secrets is logged, not their values.
            log.info( this.secrets.size() );
        }

        return true;
    }

    @Override
    public void doShutdown() {
        // Logs hitCount, emptyCount and missCount. failureCount is not included.
        log.info( STRINGS[ 16 ] + hitCount + STRINGS[ 14 ] + emptyCount + STRINGS[ 15 ] + missCount + STRINGS[ 0 ] );
    }

    /**
     * Returns true only when the command succeeds and its last response contains the text at
     * STRINGS[19]. A successful command with any other response returns false.
     */
    public boolean tryShutdown() {
        String[] cmds = new String[] {
                STRINGS[ 7 ],
                STRINGS[ 2 ],
                STRINGS[ 17 ],
        };
        if ( ! checker.check( cmds ) ) {
            log.error( STRINGS[ 5 ] + cmds[ 2 ] + "" );
            log.error( STRINGS[ 18 ] + checker.lastResponse() );
            return false;
        }
        else if ( checker.lastResponse().contains( STRINGS[ 19 ] ) ) {
            return true;
        }
        else {
            return false;
        }
    }
}
