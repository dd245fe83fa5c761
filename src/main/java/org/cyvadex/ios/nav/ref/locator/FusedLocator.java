package org.cyvadex.ios.nav.ref.locator;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.Keys;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.util.ThreadUtil;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.pos.PositionEstimator;

/**
 * Position source that drives a delegate worker and fuses positions
 * by weighted average.
 */
public class FusedLocator extends LocatorStep  implements PositionSource {
    public static final String[] strings;
	public static final Logger log;
    public FusedLocator parent;
	public RetryListener handler;
	public TimedWorker delegate;
    public String name="";

    static {
        // encoded message texts
        strings = new String[] {
                decode(""), decode(""), decode(""),
                decode(""), decode(""), decode("") };
        log = Logger.getLogger( FusedLocator.class );
    }

    private static String decode( String s ) {
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int k = i % 5;
            cs[i] = (char) (cs[i] ^ (k == 0 ? 104 : k == 1 ? 97 : k == 2 ? 10 : k == 3 ? 67 : 68));
        }
        return new String(cs).intern();
    }

    public FusedLocator (LocationHost c) { super( c ); }

    @Override
    public PositionEstimator getSensor( String s ) {
        return context.findSite( s );
    }

    /**
     * <p>Compute estimate by fusing position solutions.</p>
     * 
     * <p>If we do not have any input positions, the estimate is null.
     * Otherwise the estimate is a simple weighted average of the input positions.</p>
     * 
     * @param positions positions to fuse (may be null or empty, but all elements
     * must be non-null)
     * @param weights weight for each position
     * @return position the weighted average of the input positions
     */
    @Override
    public Position3D estimate(Position3D[] positions, float[] weights) {
        if ((positions == null) || (positions.length == 0)) {
            return null;
        }
        float x = 0;
        float y = 0;
        float z = 0;
        float weightSum = 0;
        for (int i = 0; i < positions.length; ++i) {
            x += positions[i].x * weights[i];
            y += positions[i].y * weights[i];
            z += positions[i].z * weights[i];
            weightSum += weights[i];
        }
        // the copy of the first position keeps its other fields,
        // only the coordinates are replaced
        Position3D result = new Position3D(positions[0]);
        result.x = x / weightSum;
        result.y = y / weightSum;
        result.z = z / weightSum;
        return result;
    }

    @Override
	public void execute() {
	    int flags = PositionUpdater.guard;
	    completed = false;  
	    if ( flags != 0 || ! active ) {
	        while ( true ) {
	            ThreadUtil.sleep( 1L ); 
	            TimedWorker current = delegate;
	            if ( flags != 0 ) {
	                // spin while a delegate is set
	                while ( null != current ) {
	                    current = delegate;
	                }
	            }
	            if ( null != current && ! active ) {
	                current.isReady();
	                if ( active && ! completed ) setMode( (short) 0 );
	            }
	            if ( active ) break;
	        }
	    }
        log.debug( strings[5] );
	}	            

    @Override
    public void setMode( short mode ) {
        if ( ! ( mode == 3 && state == 1 ) )
            state = mode;
    }

    @Override
    public boolean isReady() {
        if ( null != delegate && active ) {
            delegate.stopWorker();
        }
        return active;
    }

    @Override
    public boolean doInitialize() {
        parent = this;
        boolean retry = Boolean.valueOf(ConfigManager.store.getOrDefault(
        		strings[2], Keys.FALSE_TEXT));
        if (retry){
        	handler = new RetryListener( this ); 
        	ConfigManager.store.putChecked(
        			strings[0], Keys.FALSE_TEXT, handler );
        	System.out.println(strings[3]);
        }
        if ( ( ! retry || PositionUpdater.guard != 0 ) && null != handler ) {
        	ConfigManager.store.addValidator(strings[0], handler);
        }
        ConfigManager.store.putChecked(
        		strings[4], strings[1],
        		new LocatorSelector( this ));
        return true;
    }

    @Override
    public void doStop() {
        super.doStop();
        if (null != delegate) {
            delegate.stopWorker();
            delegate.cancelWorker();
        }
        if(null!=handler) handler.reset();
    }   // doStop()	

	public static String getName( FusedLocator locator ) {
		return locator.name;
	}
	public static Logger getLog() {
		return log;
	}
	public static void setName( FusedLocator locator, String name ) {
		locator.name = name;
	}
	public static void setDelegate( FusedLocator locator, 
			TimedWorker delegate ) {
		locator.delegate = delegate;
	}
	public static TimedWorker getDelegate( FusedLocator locator ) {
		return locator.delegate;
	}
	public static FusedLocator getParent( FusedLocator locator ) {
		return locator.parent;
	}
}
