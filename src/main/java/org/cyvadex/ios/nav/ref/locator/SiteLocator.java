/*
 * Keeps a site position estimate from two estimators fetched by name from the connected primary,
 * mirroring each in a relay cache that is swapped into the secondary state once that estimator is
 * started. setConnections has to run first: it creates the caches, looks up both estimators and
 * registers two configuration listeners. isReady first tries a fresh fix through
 * tryUpdateFromSource, which runs the primary estimator and confirms its output with the secondary
 * one, then refreshes the caches and restarts the polling thread if it has died.
 * computeFusedPosition returns whichever cached position exists, or the primary's weighted
 * estimate when both do.
 */
package org.cyvadex.ios.nav.ref.locator;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.startup.StartupState;
import org.cyvadex.ios.nav.model.location.Site;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.pos.PositionEstimator;

/**
 * Locator combining a primary and a secondary position source, each mirrored
 * in a cache; the reported position is the weighted average of the two
 * cached positions.
 */
public class SiteLocator extends TimedWorker {
    public static final String[] strings;
    public static final Logger log;

    public PositionEstimator primarySource;
    public PositionEstimator secondarySource;
    /**
     * Latest position confirmed by the secondary estimator in tryUpdateFromSource.
     */
    public Position3D lastPosition;

    public PositionRelay primaryCache;
    public PositionRelay secondaryCache;

    /**
     * Weights handed to primary.estimate together with the two cached positions; the secondary
     * weight stays 0.0 until a setter changes it.
     */
    public float primaryWeight = 1.0F;
    public float secondaryWeight;
    public org.cyvadex.ios.nav.pos.PositionSource positionFilter;

    public PositionPollThread pollThread= new PositionPollThread(this);
    /**
     * needsInit is true at creation and after stopWorker, and every exit of isReady clears it;
     * resetPending is set by locate and cleared by a confirmed fix or a stop.
     */
    public boolean needsInit =true;
    public boolean resetPending;
    public PositionUpdater currentSite;
    /** Set when the locator is cancelled: its polling thread ends. */
    public volatile boolean stopped;

    static {
        // encoded message texts
        strings = new String[] {
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode("") };
        log = Logger.getLogger( SiteLocator.class );
    }

    private static String decode( String s ) {
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int k = i % 5;
            cs[i] = (char) (cs[i] ^ (k == 0 ? 75 : k == 1 ? 116 : k == 2 ? 23 : k == 3 ? 47 : 56));
        }
        return new String(cs).intern();
    }

    /**
     * Feeds the given position, or the current one, to the primary source.
     * @param predicted the prediction as a Position3D, may be null
     * @return position computed by the primary source
     */
    public Position3D locate( Position3D predicted ) {
        // A pending reset lets isReady take its long-wait branch even when the secondary estimator
        // has not started.
        resetPending = true;
        if (predicted == null) {
            // fall back to the current position, if any
            predicted = getSiteOrNull();
        }
        secondary.remove(primarySource);
        secondary.remove(secondarySource);
        return primarySource.updateWith( predicted );
    }

    @Override
    public void stopWorker() {
        // Setting needsInit here means the next isReady skips its waiting branch, since that
        // branch runs only when needsInit is already false.
        super.stopWorker();
        if (secondarySource != null) {
            secondarySource.stop2();
        }
        if (primarySource != null) {
            primarySource.stop2();
        }
        if (positionFilter != null) {
            positionFilter.reset();
        }
        needsInit = true;
        resetPending = false;
    }

    @Override
    public void setConnections( PositionSource source, LocationHost host ) {
        // The running flag is captured before the base call and put back afterwards only when the
        // startup mode is nonzero.
        boolean wasRunning = running;
        super.setConnections( source, host );
        secondary.start();
        // New caches are made on every connection, so positions cached before a reconnect are no
        // longer referenced by this locator.
        primaryCache  = new PositionRelay();
        secondaryCache = new PositionRelay();

        // A name with no estimator leaves the field null, which makes tryUpdateFromSource return
        // false and updateSources skip that estimator.
        secondarySource = primary.getSensor( strings[12] );
        if ( null != secondarySource ) {
            // A disabled estimator gets an isOk call whose result is not used.
            if ( ! secondarySource.isEnabled() ) {
                secondarySource.isOk ();
            }
        }

        primarySource = primary.getSensor( strings[11] );
        if ( null != primarySource ) {
            if ( ! primarySource.isEnabled() ) {
                primarySource.isOk ();
            }
        }
        ConfigManager.store.putChecked(strings[10],
                "", new ClampConfigListener( this )); 
        ConfigManager.store.putChecked(strings[9],
                "", new LocatorConfigEntry( this ));
        if ( StartupState.mode != 0 ) {
            running = wasRunning;
        }
    }

    public void updateSources() {
        if ( null != primarySource && primarySource.isStarted() ) {
            secondary.replace( primarySource, primaryCache );
        }
        if ( null != secondarySource && secondarySource.isStarted() ) {
            secondary.replace( secondarySource, secondaryCache );
        }
        // A missing site state is cleared and read again; when not running, the stopped-state
        // check below is skipped. A stopped state is likewise cleared and reread, and force-update
        // is set on it.
        currentSite = secondary.getState();
        check: {
            if ( null == currentSite ) {
                log.info (strings[5]);
                secondary.clear();
                currentSite = secondary.getState();
                if ( ! running ) {
                    break check;
                }
            }
            if (! currentSite.isRunning() ) {
                log.info (strings[7]);
                secondary.clear();
                currentSite = secondary.getState();
                currentSite.setForceUpdate( true );
            }
        }
        currentSite.setForceUpdate( true );
        // restart the polling thread if it has died
        if ( ! pollThread.isAlive() ) {
            log.info (strings[6]);
            // A new thread object is needed because a Java thread that has finished cannot be
            // started again.
            pollThread = new PositionPollThread( this );
            pollThread.start();
        }
    }  

    @Override
    public boolean isReady() {
        // The update attempt runs on every call, before needsInit is looked at.
        boolean sensorReady = this.tryUpdateFromSource();
        if ( sensorReady ) {
            // the sources delivered a position, so update the caches
            updateSources();
        }
        // The waits run only when needsInit is already false. With a started secondary estimator
        // or a pending reset, a 12000 ms runAndWait is made if the primary is not ready; otherwise
        // the shorter 3000 ms path below is used.
        if( ! needsInit ){
            if ( ( null != secondarySource && secondarySource.isStarted() ) || resetPending ) {
                long start = System.currentTimeMillis();
                log.trace (strings[4]);
                if ( ! primary.isReady() ) {
                    runAndWait( 12000L );
                }
                log.trace (strings[2]);
                // A step that finished within 60000 ms, such as one whose only delay was the 12000
                // ms wait, returns at once; a longer one falls through to awaitReady.
                if ( System.currentTimeMillis()-start <= 60000L) {
                    needsInit = false;
                    return sensorReady;
                }
                // waiting took too long, retry the sources for a while
                log.trace (strings[0]);
                this.awaitReady();
                if ( ! running) {
                    needsInit = false;
                    return sensorReady;
                }
            }
            log.trace (strings[3]);
            if ( ! primary.isReady() ) {
                runAndWait( 3000L );
            }
            log.trace (strings[1]);
        }
        needsInit = false;
        return sensorReady;
    }  

    @Override
    public void cancelWorker() {
    		// stopped is set before the interrupt so the polling thread ends; join then waits for
    		// it before the base cancel. An interrupt of the caller while joining is only logged
    		// at trace level, and the base cancel still runs.
    		stopped = true;
    		try {
    			pollThread.interrupt();
    			pollThread.join();
    		}
    		catch (InterruptedException ex) {
    			log.trace (ex);
    		}
        super.cancelWorker();
        log.debug (strings[8]);
    }	// cancelWorker()
    
    /**
     * Runs the primary source, checks its result with the secondary source
     * and, when both positions are valid, keeps the result and refreshes the caches.
     * 
     * @return true if a valid position was obtained or the source is ready
     */
    public boolean tryUpdateFromSource() {
        if (null == secondarySource || null == primarySource) {
            return false;
        }
        // A primary that is already ready counts as success without the estimators being run.
        if ( primary.isReady() ) return true;

        Position3D fromEstimator;
        // A primary estimator that has not started is first fed the secondary state's position;
        // while running, that result is replaced by the estimator's average.
        if (!primarySource.isStarted()) {
            fromEstimator = primarySource.updateWith(secondary.getPosition());
            if (running) {
                fromEstimator = primarySource.averageOf(null);
            }
        }
        else {
            fromEstimator = primarySource.averageOf(null);
       }
        // Mode 3 is set on the primary after every estimator run, before either validity check.
        primary.setMode( (short) 3 );

        if ( null == fromEstimator || ! fromEstimator.valid ) {
            return false;
        }
        // The primary result is confirmed by passing it through the secondary estimator; only a
        // non-null answer with its valid flag set counts.
        Position3D fromSensor = this.secondarySource.updateWith( fromEstimator );
        if ( null == fromSensor || ! fromSensor.valid ) {
            return false;
        }
        // On success the secondary state is reset, both caches are put back in place of their
        // estimators and any pending reset is cleared.
        secondary.reset();
        lastPosition = fromSensor;
        secondary.replace( secondarySource, secondaryCache );
        secondary.replace( primarySource, primaryCache );
        resetPending = false;
        return true;
    }

    /**
     * Makes six update attempts in all, each followed by a 1500 ms runAndWait when the primary is
     * not ready. When running, the first attempt comes before the loop and the loop starts at 1,
     * so the count is still six, asking for 6 × 1500 = 9000 ms of waiting at most. The property
     * under the same key is set to one value before the attempts and to another after them.
     */
    private boolean awaitReady() {
        boolean holding = running;
        ConfigManager.store.putProperty( strings[14], 
                strings[15]);
        boolean ready = false;
        int i = 0;
        if (holding) {
            ready = this.tryUpdateFromSource();
            if (!primary.isReady()) {
                runAndWait( 1500L );
            }
            i++;
        }
        for (; i < 6; i++) {
            ready = this.tryUpdateFromSource();                    
            if (!primary.isReady()) {
                runAndWait( 1500L );
            }
        }
        ConfigManager.store.putProperty( strings[14], 
                strings[16]);
        while (holding) {
            if (!ready) {
                runAndWait( 1500L );
            }
            ConfigManager.store.putProperty( strings[14], 
                    strings[16]);
        }
        return ready;
    }

    public static org.cyvadex.ios.nav.pos.PositionSource getPositionFilter( SiteLocator locator ) {
        return locator.positionFilter;
    }
    public static void setPositionFilter( SiteLocator locator,
            org.cyvadex.ios.nav.pos.PositionSource positionFilter ) {
        locator.positionFilter = positionFilter;
    }
    public static void setSecondaryWeight( SiteLocator locator, float secondaryWeight ) {
        locator.secondaryWeight = secondaryWeight;
    }
    public static void setPrimaryWeight( SiteLocator locator, float primaryWeight ) {
        locator.primaryWeight = primaryWeight;
    }
    public static float getSecondaryWeight( SiteLocator locator ) {
        return locator.secondaryWeight;
    }
    public static Logger getLog() {
        return log;
    }

    // current position, or null when it lies at the default site
    public Position3D getSiteOrNull() {
        // A position whose site is the default site, compared by reference, is treated as no
        // position at all.
        Position3D po = secondary.getPosition();
        if ( po != null && po.site == Site.getDefault() ) {
            po = null;
        }
        return po;
    }

    public Position3D computeFusedPosition() {
        // Any exception from the caches or from the estimate is logged as a warning and yields
        // null, the same result as when both caches are empty.
        try {
            Position3D sensorP =  secondaryCache.getPosition();
            Position3D modelP =  primaryCache.getPosition();
            if ( null == sensorP && null == modelP ) {
                // neither cache holds a position
                return null;
            }
            else if ( null == sensorP && null != modelP) {
                // only the primary position is available
                return new Position3D(modelP);
            }
            else if ( null == modelP && null != sensorP) {
                // only the secondary position is available
                return new Position3D(sensorP);
            }
            else {
                // weight the positions for combination
                return primary.estimate(new Position3D[] { sensorP, modelP }, 
                        new float[] { primaryWeight, secondaryWeight });
            }
        }
        catch ( Exception ex ) {
            log.warn( strings[13], ex );
            return null;
        }
    }
}
