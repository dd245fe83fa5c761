package org.app.nav;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.Server;
import org.cyvadex.ios.common.ServerThread;
import org.cyvadex.ios.common.conf.ConfigManager;

/**
 * A navigation server.
 */
public final class NavService
        extends Server {

    /**
     * String constants
     */
    public static final String[] strings = {
            decode(""), decode(""),
            decode("")
    };

    /**
     * Logger
     */
    public static final Logger logger = Logger.getLogger(NavService.class);

    /**
     * Message router reference.
     */
    public final MessageQueueRouter router;

    /**
     * Location and navigation service reference.
     */
    public final NavigationService navigation;

    /**
     * Constructor; the thread count is read from the configuration.
     *
     * @param server  location and navigation service
     * @param router msg queue router
     */
    public NavService(NavigationService server, MessageQueueRouter router) {
        this(server, router,
                Integer.parseInt(
                        ConfigManager.store.read(
                                strings[0], strings[1])
                )
        );
    }

    /**
     * Constructor.
     *
     * @param server  location and navigation service
     * @param router msg queue router
     * @param nThreads number of worker threads
     */
    public NavService(NavigationService server, MessageQueueRouter router, int nThreads) {
        super(nThreads);
        logger.debug(strings[2]);
        this.navigation = server;
        this.router = router;
    }

    @Override
    public ServerThread createThread() {
        return new ServiceWorker(this);
    }

    /**
     * @return the logger of this class
     */
    public static Logger getLogger() {
        return logger;
    }

    /**
     * @param server a NavService
     * @return value of the router field of the given server
     */
    public static MessageQueueRouter getRouter(NavService server) {
        return server.router;
    }

    /**
     * Decodes an XOR-obfuscated string.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0, len = chars.length; i < len; i++) {
            char c = chars[i];
            switch (i % 5) {
                case 0:
                    c = (char) (c ^ 0x38);
                    break;
                case 1:
                    c = (char) (c ^ 0x7B);
                    break;
                case 2:
                    c = (char) (c ^ 0x0D);
                    break;
                case 3:
                    c = (char) (c ^ 0x08);
                    break;
                case 4:
                    c = (char) (c ^ 0x33);
                    break;
            }
            chars[i] = c;
        }
        return new String(chars).intern();
    }
}
