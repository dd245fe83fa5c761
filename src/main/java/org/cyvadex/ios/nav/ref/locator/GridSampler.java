/*
 * Seeds and refills a sample set as a locator listener. A NameRequest adds its position as a
 * full-weight seed, removes samples outside a square window around it and fills the window with
 * zero-weight grid points. A LocatorSummary copies every position and weight of a mean locator,
 * built from the summary's locators and maxRange, into the sample set. Both paths run only when
 * the sample set reports isReady and end with clear. Window size, grid step and range are
 * registered as config entries by the constructor.
 */
package org.cyvadex.ios.nav.ref.locator;

import java.util.Iterator;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.startup.AbstractService;
import org.cyvadex.ios.nav.pos.Position2D;
import org.cyvadex.ios.nav.pos.Position3D;

public class GridSampler implements LocatorListener {


	public static final String[] strings;
    public static final Logger logger = Logger.getLogger(GridSampler.class);

    public int maxRange = 300;
    public int gridSpacing = 10;
    public int density = 1;

    static {
		String[] decoded = new String[4];
		for (int n = 0; n < decoded.length; n++) {
			char[] chars = "".toCharArray();
			int xork;
			int len = chars.length;

			for (int i = 0; i < len; i++) {
				switch (i % 5) {
					case 0: xork = 99; break;
					case 2: xork = 123; break;
					case 3: xork = 95; break;
					default: xork = 69; break;
				}
				chars[i] = (char) (chars[i] ^ xork);
			}
			decoded[n] = new String(chars).intern();
		}
		strings = decoded;
    }
	
	/**
	 * Sets the range used when resampling from a locator summary.
	 */
  public static void setMaxRange(GridSampler target, int maxRange)
  {
    target.maxRange = maxRange;
  }

	/**
   * Sets how far the sample grid spreads around a seed position.
	 */
  public static void setGridSpacing(GridSampler target, int gridSpacing)
  {
    target.gridSpacing = gridSpacing;
  }

	/**
   * Sets the step between grid samples.
   */
  public static void setDensity(GridSampler target, int density)
  {
    target.density = density;
  }

  @SuppressWarnings("unchecked")
  private void spreadSamples(Position3D mean, SampleCollection<Position3D> save, int spread, int resolution)
  {
    // i and iter are the same iterator, so i.remove() deletes the sample that iter.next() just
    // returned.
    Iterator<Position3D> iter = save.iterator();
    Object obj;

    for (Iterator<Position3D> i = iter; iter.hasNext();) {

      obj = iter.next();

      Position3D pos = (Position3D)obj;

      // The window is square: a sample stays only if both its x and its y are within spread of the
      // mean. For example, with spread 10, a sample 7 east and 12 north of the mean is removed.
      if ((Math.abs(pos.x - mean.x) > spread) || (Math.abs(pos.y - mean.y) > spread))
      {
        i.remove();
      }
    }

    WeightedMeanLocator newFilter = new WeightedMeanLocator(save);

    // Offsets run from -spread to +spread inclusive in steps of resolution, so spread 10 with
    // resolution 1 visits 21 × 21 = 441 grid points. resolution must be positive or the loops
    // never end.
    for (int x = -spread; x <= spread; x += resolution) {
      for (int y = -spread; y <= spread; y += resolution) {

        Position2D pos = new Position3D(mean.x + x, mean.y + y, mean.z, mean.site);

        boolean foundSample = false;
        // A grid point counts as already sampled when some sample lies within 0.001 of it in both
        // x and y. The scan is linear, so the fill costs grid points times samples.
        for (Iterator<Position3D> i = newFilter.iterator(); i.hasNext();) {

          obj = i.next();

          Position2D samplePos = (Position3D)obj;
          if ((Math.abs(pos.x - samplePos.x) < 0.001) && (Math.abs(pos.y - samplePos.y) < 0.001))
          {
            foundSample = true;
            break;
          }
        }
        // Missing grid points are added with weight 0 and keep the seed's z and site.
        if (!(foundSample))
        {
          ((SampleCollection) save).addSample(pos, 0F);
        }
      }
    }
    save.clear();
  }

  @Override
  public final void onPosition(SampleCollection<? extends Position3D> save, LocatorEvent e)

  {
    if ((e instanceof NameRequest)) {
      NameRequest nearsite = (NameRequest)e;

      // The sample set is cast to AbstractPositionLocator, so any other SampleCollection fails
      // here with ClassCastException.
      addSeedSample((AbstractPositionLocator) save, nearsite.getPosition());
      if (WeightedLocator.guardCount == 0) {
        return;
      }
    }
    if ((e instanceof LocatorSummary)) {
      LocatorSummary topology = (LocatorSummary)e;

      // maxRange is read as each summary arrives, so a changed setting applies from the next
      // summary.
      WeightedMeanLocator newFilter = new WeightedMeanLocator(topology.getLocators(), maxRange);

      resample((AbstractPositionLocator) save, newFilter);
    }
  }

  private void resample(SampleCollection<Position3D> save, SampleCollection<Position3D> irf)
  {
    // If the sample set is not ready, the summary is ignored entirely.
    if (save.isReady())
    {
      SampleIterator<Position3D> iter = irf.iterator();
      if (WeightedLocator.guardCount != 0) {
        save.addSample(iter.next(), iter.getValue());
      }

      while (iter.hasNext())
      {
        Position3D pos = iter.next();

        float weight = iter.getValue();

        save.addSample(pos, weight);
      }

      save.clear();
    }
  }

  private void addSeedSample(SampleCollection<Position3D> save, Position3D seedpos)
  {
    Position3D newpos;
    
    if (!(save.isReady())) {
      return;
    }

    // The seed is copied before it is marked valid, so the event's own position object keeps its
    // flag.
    newpos = new Position3D(seedpos);
    newpos.valid = true; // mark the seed as a valid position

    save.addSample(newpos, 1F);
    if(logger.isInfoEnabled())
    	logger.info(new StringBuilder(strings[0]).append(newpos.toString()).toString());
    // gridSpacing becomes the half-width of the window and density the grid step.
    spreadSamples(newpos, save, gridSpacing, density);
    save.clear();
  }

	/**
	 * Registers the sampling settings.
	 */
  public GridSampler() {
    int guard = WeightedLocator.guardCount;
	this.maxRange = 300;
    this.gridSpacing  = 10;
    this.density = 1;

    // The same ParamSetter is passed for all three keys, and each key is registered with its
    // current value as text.
    ParamSetter paramSetter = new ParamSetter(this);

    String paramStr = Integer.toString(gridSpacing);
    ConfigManager.store.putChecked(strings[1], paramStr, paramSetter);

    paramStr = Integer.toString(density);
    ConfigManager.store.putChecked(strings[2], paramStr, paramSetter);

    paramStr = Integer.toString(maxRange);
    ConfigManager.store.putChecked(strings[3], paramStr, paramSetter);
    if (guard != 0) AbstractService.instanceCount++;
  }
}
