/*
 * Keeps a sample collection of positions in step with incoming locator events. Each event that
 * carries a position drives resample, which adds Gaussian particles around that position and
 * re-weights the collection. These events are a GPS fix, a name request, an RP fix, or the
 * weighted mean of a summary's locators. A TimeStamp drives cullSamples, which resets the
 * collection when isDegenerate reports true for the threshold. The spread, sampleCount and
 * threshold fields are shared with MonteCarloConfigListener, which the constructor registers with
 * Config so that later configuration changes reach them through the static setters.
 */
package org.cyvadex.ios.nav.ref.locator.montecarlo;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.conf.Config;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.ref.locator.AbstractPositionLocator;
import org.cyvadex.ios.nav.ref.locator.GpsFixEvent;
import org.cyvadex.ios.nav.ref.locator.LocatorEvent;
import org.cyvadex.ios.nav.ref.locator.LocatorListener;
import org.cyvadex.ios.nav.ref.locator.LocatorSummary;
import org.cyvadex.ios.nav.ref.locator.NameRequest;
import org.cyvadex.ios.nav.ref.locator.RpFixEvent;
import org.cyvadex.ios.nav.ref.locator.SampleCollection;
import org.cyvadex.ios.nav.ref.locator.SampleIterator;
import org.cyvadex.ios.nav.ref.locator.TimeStamp;
import org.cyvadex.ios.nav.ref.locator.WeightedMeanLocator;
import org.cyvadex.ios.nav.tool.GaussianUtil;

/**
 * Particle filter: Monte Carlo random samples of position.
 *
 * <p>Each position update spawns a new set of weighted particles around the
 * reported position; a time stamp resets a degenerate sample collection.</p>
 */
public class MonteCarloLocator
implements LocatorListener
{
    /**
     * Entries 0 to 2 are log message fragments used by resample and cullSamples. Entries 3 to 5
     * are the configuration keys registered in the constructor for threshold, sample count and
     * spread.
     */
    public static final String[] configKeys = new String[] {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
    };

    public static final Logger LOG = Logger.getLogger(MonteCarloLocator.class);

    /**
     * strings are stored XOR-masked with a five character key.
     */
    private static String decode(final String masked)
    {
        // Uses the same index-modulo-5 XOR scheme as MonteCarloConfigListener, but with its own
        // five keys.
        final char[] chars = masked.toCharArray();

        for (int ii = 0; ii < chars.length; ii++)
        {
            final int key;

            switch (ii % 5)
            {
            case 0:
                key = 8;
                break;
            case 1:
                key = 46;
                break;
            case 2:
                key = 12;
                break;
            case 3:
                key = 40;
                break;
            default:
                key = 13;
                break;
            }

            chars[ii] = (char)(chars[ii] ^ key);
        }

        return new String(chars).intern();
    } // end of decode(String)

    /**
     * The setters take the instance explicitly so the config listener can update the fields. No
     * range check is applied, so a zero or negative count reaches generateParticles unchanged.
     */
    public static void setSpread(final MonteCarloLocator self, final float scale)
    {
        self.spread = scale;
    } // end of setSpread(MonteCarloLocator, float)

    public static void setSampleCount(final MonteCarloLocator self,
            final int count)
    {
        self.sampleCount = count;
    } // end of setSampleCount(MonteCarloLocator, int)

    public static void setThreshold(final MonteCarloLocator self, final int threshold)
    {
        self.threshold = threshold;
    } // end of setThreshold(MonteCarloLocator, int)

    /**
     * spread passed to the particle generator.
     */
    public float spread = 25.0f;

    /**
     * number of particles generated per position update.
     */
    public int sampleCount = 300;

    /**
     * Passed to isDegenerate in cullSamples; the default of -1 is also the initial value the
     * constructor registers.
     */
    public int threshold = -1;

    public MonteCarloLocator()
    {
        // The listener is created before registration. The current field values serve as the
        // default strings, so the registered defaults are 25.0, 300 and -1.
        final MonteCarloConfigListener listener = new MonteCarloConfigListener(this);

        Config.instance.storeListener(configKeys[5], Float.toString(spread), listener);
        Config.instance.storeListener(configKeys[4], Integer.toString(sampleCount), listener);
        Config.instance.storeListener(configKeys[3], Integer.toString(threshold), listener);
    } // end of MonteCarloLocator()

    /**
     * reset the collection once it has become degenerate.
     */
    private void cullSamples(final SampleCollection<? extends Position3D> collection)
    {
        // This guard is the inverse of resample's: a ready collection is left alone here, and only
        // a collection that is not ready can be reset.
        if (collection.isReady())
        {
            return;
        }

        if (collection.isDegenerate(this.threshold))
        {
            collection.reset();

            // The message is configKeys[2], then the threshold, then configKeys[1].
            LOG.info(new StringBuilder(configKeys[2]).append(this.threshold)
                .append(configKeys[1]).toString());
        }
    } // end of cullSamples(SampleCollection<? extends Position3D>)

    /**
     * spawn particles and weigh them.
     *
     * @param collection sample points
     * @param gps input observation
     */
    private void resample(final SampleCollection<? extends Position3D> collection,
            final Position3D gps)
    {
        final boolean debug = MotionState.debugMode;

        // Nothing is spawned unless the collection reports ready.
        if (!collection.isReady())
        {
            return;
        }

        if (LOG.isInfoEnabled())
        {
            LOG.info(new StringBuilder(configKeys[0]).append(gps.toString())
                .toString());
        }

        // generateParticles yields sampleCount points around gps with the configured spread. Each
        // iterator value becomes the weight of a MotionState copy added to the collection. The
        // collection must be an AbstractPositionLocator, or the cast throws ClassCastException.
        for (final SampleIterator<Position3D> ii = GaussianUtil.generateParticles(
                this.sampleCount, gps, this.spread).iterator(); ii.hasNext()
            || debug;)
        {
            final Position3D point = ii.next();

            final AbstractPositionLocator samples =
                (AbstractPositionLocator)collection;

            samples.addSample(new MotionState(point), ii.getValue());
        }

        // re-weight every sample in the collection
        for (final SampleIterator<?> ii = collection.iterator(); ii.hasNext()
            || debug;)
        {
            ii.next();
            // Every sample visited, both the ones already held and the ones just added, gets the
            // same adjust(1.0f) call.
            ii.adjust(1.0f);
        }

        collection.advance();
        collection.clear();
    } // end of resample(SampleCollection<? extends Position3D>, Position3D)

    @Override
    public final void onPosition(
            final SampleCollection<? extends Position3D> collection,
            final LocatorEvent data)
    {
        final boolean debug = MotionState.debugMode;

        // Events are tested in a fixed order. Outside debug mode, the first matching type with a
        // non-null position ends the call after one resample. A null position ends it without
        // touching the collection.
        if (data instanceof GpsFixEvent)
        {
            final GpsFixEvent gpsFix = (GpsFixEvent)data;
            final Position3D mean = gpsFix.getPosition();

            if (mean == null)
            {
                return;
            }

            resample(collection, mean);

            if (!debug)
            {
                return;
            }
        }

        if (data instanceof NameRequest)
        {
            final NameRequest request = (NameRequest)data;
            final Position3D nameFix = request.getPosition();

            if (nameFix == null)
            {
                return;
            }

            resample(collection, nameFix);

            if (!debug)
            {
                return;
            }
        }

        if (data instanceof RpFixEvent)
        {
            final RpFixEvent rpFix = (RpFixEvent)data;
            final Position3D result = rpFix.getPosition();

            if (result == null)
            {
                return;
            }

            resample(collection, result);

            if (!debug)
            {
                return;
            }
        }

        if (data instanceof LocatorSummary)
        {
            final LocatorSummary summary = (LocatorSummary)data;
            // The summary's locators are merged by WeightedMeanLocator with 10 as its second
            // argument. A null mean means no resampling for this event.
            final WeightedMeanLocator locator = new WeightedMeanLocator(
                summary.getLocators(), 10);
            final Position3D mean = locator.computePosition();

            if (mean == null)
            {
                return;
            }

            resample(collection, mean);

            if (!debug)
            {
                return;
            }
        }

        // Only a TimeStamp reaches cullSamples; any other event type falls through without effect.
        if (data instanceof TimeStamp)
        {
            cullSamples(collection);
        }
    } // end of onPosition(SampleCollection<? extends Position3D>, LocatorEvent)
} // end of MonteCarloLocator
