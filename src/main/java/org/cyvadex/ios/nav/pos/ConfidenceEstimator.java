/*
 * Rates per axis how steady a stream of positions is, as a noise confidence. estimate hands each
 * pair to pushSample, which fills and then slides a ten-entry window of displacements. Once the
 * window is full, estimate averages it and confidence compares those averages with the previous
 * call's. All state lives in the instance, so one instance follows one stream.
 */
package org.cyvadex.ios.nav.pos;

public class ConfidenceEstimator
{
	public transient int remaining = 10;
	public transient int holdCounter = 0;
	public transient double[] xHistory = new double[10];
	public transient double[] yHistory = new double[10];
	public transient boolean first = true;
	public transient boolean jumpFlag = false;
	public transient double lastX = 0.0;
	public transient double lastY = 0.0;
	public transient float scale = 1.0f;
	
	private double average(double[] array)
	{
		double acc = 0.0f;
		
		for (int i = 0; i < 10; i++)
		{
			acc += array[i];
		}
		
		acc /= 10.0f;
		return acc;
	}
	
	private NoiseVariance confidence(double eD, double nD, Position3D prevPos, Position3D pos)
	{
		NoiseVariance result = new NoiseVariance();
		
		if (!first)
		{
			// a sudden change of the averaged speeds lowers the confidence for a few samples
			if (Math.abs(eD - lastX) * Math.abs(nD - lastY) >= 1.5 && !jumpFlag)
			{
				// E.g. averages moving from (0.5, 0.5) to (2.0, 2.0) give 1.5 × 1.5 = 2.25 ≥ 1.5,
				// so this call and the next four are low, and the value stays low after that until
				// the position moves less than 0.1.
				result.setX(0.0001);
				result.setY(0.0001);
				jumpFlag = true;
				holdCounter = 5;
			}
			
			if (holdCounter == 0)
			{
				if (Math.abs(pos.x - prevPos.x) > 0.1 || Math.abs(pos.y - prevPos.y) > 0.1)
				{
					result.setX(0.0001);
					result.setY(0.0001);
				}
				else
				{
					result.setX(0.7);
					result.setY(0.7);
					jumpFlag = false;
				}
			}
			else
			{
				result.setX(0.0001);
				result.setY(0.0001);
				holdCounter--;
			}
			// When jumpFlag is clear this overrides the branches above, so the low values last
			// only while a jump is held.
			if (!jumpFlag)
			{
				result.setX(0.7);
				result.setY(0.7);
			}
		}
		
		lastX = eD;
		lastY = nD;
		first = false;
		
		return result;
	}
	
	private void pushSample(Position3D prevPos, Position3D pos)
	{
		float dt;
		
		dt = Math.abs(prevPos.timestamp - pos.timestamp);
		dt *= scale;
		// The first ten samples fill slots 0 to 9 divided by scale; after that, new entries are
		// divided by the scaled time step.
		if (remaining > 0)
		{
			xHistory[10 - remaining] = Math.abs(prevPos.x - pos.x) / scale;
			yHistory[10 - remaining] = Math.abs(prevPos.y - pos.y) / scale;
			return;
		}
		else for (int i = 0; i < 9; i++)
		{
			xHistory[i] = xHistory[i + 1];
			yHistory[i] = yHistory[i + 1];
		}
		xHistory[9] = Math.abs(prevPos.x - pos.x) / dt;
		yHistory[9] = Math.abs(prevPos.y - pos.y) / dt;
	}
	
	public NoiseVariance estimate(Position3D prevPos, Position3D pos, Position3D curPos)
	{
		double ed, nd;
		NoiseVariance result = new NoiseVariance();;
		
		pushSample(prevPos, pos);
		
		if (remaining > 0)
		{
			remaining--;
			return result;
		}
		
		ed = average(xHistory);
		nd = average(yHistory);
		
		result = confidence(ed, nd, prevPos, curPos);
		return result;
	}
	
	public void setScale(float s)
	{
		scale = s;
	}
}
