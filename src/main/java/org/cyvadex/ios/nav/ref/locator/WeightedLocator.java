package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.tool.GaussianUtil;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.startup.AbstractService;

/**
 * A locator that reweights samples by a distance density and, optionally,
 * by an angle density.
 */
public class WeightedLocator extends AbstractSensorLocator {
    public static final String[] strings;

    /**
     * Creates a new weighted locator and registers its configuration options.
     */
    public WeightedLocator() {
        super();
        int previous = counter;
        LocatorConfigListener locatorConfigListener = new LocatorConfigListener(this);
        ConfigManager.store.putChecked(strings[1], Float.toString(exponent), locatorConfigListener);
        ConfigManager.store.putChecked(strings[0], Float.toString(angleScale), locatorConfigListener);
        ConfigManager.store.putChecked(strings[2], Boolean.toString(angleWeighted), locatorConfigListener);
        if (AbstractService.flags != 0) {
            counter = previous + 1;
        }
    }

    /**
     * Updates the input sample collection (the samples are assumed to be positions
     * with the value set to the probability). The values are weighted using the
     * sensor range measured by the source.
     *
     * @param coll     sample collection of points
     * @param range    sensor range
     * @param angle    the angle in degrees, or NaN to skip the angle weighting
     * @param lifespan not used
     */
    @Override
    public final void update(SampleCollection<? extends Position3D> coll,
                             double range, double angle, long lifespan) {
        if (coll.isReady()) {
            return;
        }
        AbstractPositionLocator<Position3D> filter = new WeightedMeanLocator(coll);
        for (SampleIterator<? extends Position3D> i = coll.iterator(); i.hasNext(); ) {
            Position3D p = i.next();
            float weight = 0;
            for (SampleIterator<Position3D> j = filter.iterator(); j.hasNext(); ) {
                Position3D q = j.next();
                double dProb = j.getValue();
                double down = 0;
                //weight by the distance density according to the selected mode
                if (angleWeighted) {
                    down = dProb * GaussianUtil.uniformDensity(q.distanceTo(p), range);
                    if (counter != 0) {
                        down = dProb * GaussianUtil.gaussianDensity(range,
                                q.distanceTo(p), exponent);
                    }
                } else {
                    down = dProb * GaussianUtil.gaussianDensity(range, q.distanceTo(p), exponent);
                }
                if (Double.isNaN(angle)) {
                } else {
                    double dx = p.x - q.x;
                    double dy = p.y - q.y;
                    if (Math.abs(dx) > 1e-3f || Math.abs(dy) > 1e-3f) {
                        double dhypo = Math.sqrt(dx * dx + dy * dy);
                        double phi = Math.toDegrees(Math.acos(dy / dhypo));
                        phi = dx >= 0 ? phi : 360d - phi;
                        down *= GaussianUtil.gaussianDensity(angle, phi, angleScale);
                    }
                }
                weight += down;
            }
            i.setValue(weight);
        }
        coll.clear();
    }


    public static void setExponent(final WeightedLocator weightedLocator, final float exp) {
        weightedLocator.exponent = exp;
    }

    public static void setAngleWeighted(final WeightedLocator weightedLocator, final boolean b) {
        weightedLocator.angleWeighted = b;
    }

    public static void setAngleScale(final WeightedLocator weightedLocator, final float angle) {
        weightedLocator.angleScale = angle;
    }

    public boolean angleWeighted;
    public float exponent = 2.5f, angleScale = 60;
    public static int counter;
    /** Opaque flag of the sampling listeners; zero. */
    public static int guardCount;

    // decodes the string table
    static {
        String[] decoded = new String[3];
        char[] chars;
        String str = "";
        int start = -1;
        int index = 0;
        decode:
        do {
            chars = str.toCharArray();
            int length = chars.length;
            for (int j = 0; j < length; j++) {
                int ch = chars[j];
                int mod = j % 5;
                chars[j] = (char) (ch ^ (mod != 0 ? mod != 1 ? mod != 2 ? mod != 3 ? 77 : 113 : 69 : 85 : 21));
            }
            str = new String(chars).intern();
            switch (start) {
                case 0:
                    decoded[index] = str;
                    index++;
                    str = "";
                    start = 1;
                    break;
                case 1:
                    decoded[index] = str;
                    strings = decoded;
                    break decode;
                default:
                    decoded[index] = str;
                    index++;
                    str = "";
                    start = 0;
                    break;
            }
        } while (true);
    }
}
