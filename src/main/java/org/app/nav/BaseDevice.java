package org.app.nav;

import org.cyvadex.ios.common.startup.ThreadedStartable;

/** Abstract threaded startable that implements RouteListener.
 */
public abstract class BaseDevice extends ThreadedStartable implements RouteListener{

    public static int instanceCount;

}
