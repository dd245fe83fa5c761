/*
 * Service that opens a TCP socket to a configured host and port on initialization and writes
 * Java-serialized Records over it. doInitialize must succeed before send or doShutdown run,
 * because both use the streams it creates. start reports AbstractService's isOk, and stop
 * delegates to shutdown. Connection and write errors are logged with messages from the string
 * table rather than thrown.
 */
package org.app.nav;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.startup.AbstractService;

public final class NavSocketConnection extends AbstractService {
    
    public static final String[] strings;
    public static final org.apache.log4j.Logger logger =
        org.apache.log4j.Logger.getLogger(NavSocketConnection.class);

    /** Socket */
    public Socket socket;
    public OutputStream output;
    public ObjectOutputStream objectOutput;
    /** Server host */
    public String host;
    /** Server port */
    public int port;

    // Decodes the string table.
    static {
        // Five passes fill slots 0 to 4 in order; step 3 writes the last slot and publishes the
        // table.
        String[] table = new String[5];
        String encoded = "";
        int step = -1;
        int index = 0;
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            for (int pos = 0; length > pos; pos++) {
                char ch = chars[pos];
                int key = pos % 5;
                chars[pos] = (char) (ch ^ (key != 0 ? key != 1 ? key != 2 ? key != 3 ? 78 : 87 : 34 : 69 : 31));
            }
            String decoded = new String(chars).intern();
            if (step != 0) {
                if (step != 1) {
                    if (step != 2) {
                        if (step != 3) {
                            table[index] = decoded;
                            encoded = "";
                            step = 0;
                            index = 1;
                            continue;
                        }
                        table[index] = decoded;
                        strings = table;
                        break;
                    }
                    table[index] = decoded;
                    index = 4;
                    encoded = "";
                    step = 3;
                    continue;
                }
                table[index] = decoded;
                encoded = "";
                step = 2;
                index = 3;
            } else {
                table[index] = decoded;
                encoded = "";
                step = 1;
                index = 2;
            }
        }
    }

    public NavSocketConnection(String ip, int port) {
        host = ip;
        this.port = port;
    }

    public void send(org.cyvadex.ios.common.Record record) {
        try {
            // Both streams are flushed after each record so it leaves at once; an IOException is
            // only logged, so the caller cannot tell that the send failed.
            objectOutput.writeObject(record);
            objectOutput.flush();
            output.flush();
        } catch (IOException ex) {
            logger.error(strings[0], ex);
        }
    }
        
    public boolean start() {
        return isOk();
    }

    public void stop() {
        shutdown();
    }

    @Override
    public boolean doInitialize() {
        try {
            // The Socket constructor connects at once, so an unreachable or unknown host fails
            // here.
            socket = new Socket(host, port);
            output = socket.getOutputStream();
            // Creating the ObjectOutputStream writes the serialization stream header, so the peer
            // must read with a matching ObjectInputStream.
            objectOutput = new ObjectOutputStream(output);
            return true;
        } catch (UnknownHostException e) {
            logger.error(
                new StringBuilder(strings[3]).append(host).toString());
            return false;
        } catch (IOException e) {
            // The message is built from table entry 2, the host, the port and table entry 4, and
            // the exception is attached.
            logger.error(
                new StringBuilder(strings[2])
                .append(host).append("")
                .append(port).append(strings[4])
                .toString(), e);
            return false;
        }
    }

    @Override
    public void doShutdown() {
        try {
            // Buffered data is flushed before the close calls; an IOException during shutdown is
            // logged as a warning and not rethrown.
            output.flush();
            objectOutput.flush();
            objectOutput.close();
            socket.close();
        } catch (IOException e) {
            logger.warn(strings[1], e);
        }
    }
    
}
