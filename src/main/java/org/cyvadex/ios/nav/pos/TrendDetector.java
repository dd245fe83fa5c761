/*
 * Keeps the last ten x and y values and lowers an axis's confidence at a turning point, holding it
 * low for later samples. The first ten calls only fill the window and return a default
 * NoiseVariance.
 */
package org.cyvadex.ios.nav.pos;

public class TrendDetector
{
	/*
	 * A turning point is flagged when the gradient over the three
	 * oldest samples and the gradient over the three newest samples
	 * have opposite signs.
	 */
	
	public transient int remaining = 10;
	public transient int xHoldCounter = 0;
	public transient int yHoldCounter = 0;
	public transient double[] xHistory = new double[10];
	public transient double[] yHistory = new double[10];
	
	private void pushSample(Position3D pos)
	{
		if (remaining > 0)
		{
			xHistory[10 - remaining] = pos.x;
			yHistory[10 - remaining] = pos.y;
			return;
		}
		for (int i = 0; i < 9; i++)
		{
			xHistory[i] = xHistory[i + 1];
			yHistory[i] = yHistory[i + 1];
		}
		xHistory[9] = pos.x;
		yHistory[9] = pos.y;
	}
	
	public NoiseVariance detect(Position3D pos, NoiseVariance current)
	{
		NoiseVariance result = new NoiseVariance();
		double dapx, dapy, dfpx, dfpy;

		pushSample(pos);
		
		if (remaining > 0)
		{
			remaining--;
			return result;
		}
		
		// Matches the literal 0.7 that ConfidenceEstimator assigns; an axis that fails this test
		// keeps the default value.
		if (current.getX() == 0.7)
		{
			dapx = xHistory[2] - xHistory[0];
			dfpx = xHistory[9] - xHistory[7];
			// E.g. x rising over slots 0 to 2 and falling over slots 7 to 9 flags a turn; a zero
			// gradient never does.
			if ((dapx > 0.0 && dfpx < 0.0) || (dapx < 0.0 && dfpx > 0.0))
			{
				result.setX(0.01);
				xHoldCounter = 10;
			}
			else
			{
				if (xHoldCounter == 0)
				{
					result.setX(0.7);
				}
				else
				{
					result.setX(0.01);
				}
			}
		}
		if (current.getY() == 0.7)
		{
			dapy = yHistory[2] - yHistory[0];
			dfpy = yHistory[9] - yHistory[7];
			if ((dapy > 0.0 && dfpy < 0.0) || (dapy < 0.0 && dfpy > 0.0))
			{
				result.setY(0.01);
				yHoldCounter = 10;
			}
			else
			{
				if (yHoldCounter == 0)
				{
					result.setY(0.7);
				}
				else
				{
					result.setY(0.01);
				}
			}
		}
		
		// A turn sets 10 and this drops it to 9 at once, so the next nine calls stay at 0.01; the
		// counters also count down for unchecked axes.
		if (xHoldCounter > 0) xHoldCounter--;
		if (yHoldCounter > 0) yHoldCounter--;
		
		return result;
	}
}
