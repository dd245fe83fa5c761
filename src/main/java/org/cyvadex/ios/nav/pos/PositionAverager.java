/*
 * Keeps a weighted mean of the valid positions in a sliding window. updateWindow adds the entering
 * position and subtracts the leaving one from sum and the weight totals. rebuild recomputes
 * everything from the whole window. interpolate triggers a periodic rebuild and divides sum by
 * totalWeight. A position weighs its stored attribute plus one, or one when it has none.
 */
package org.cyvadex.ios.nav.pos;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.nav.model.location.Site;

public class PositionAverager implements Interpolator, PositionListener
{
	
	public static final String[] strings = new String[3];
	
	static
	{
		int[] keys = {26, 39, 92, 109, 125};
		String[] encoded = {"", "", ""};
		
		for (int n = 0; n < encoded.length; n++)
		{
			char[] chars = encoded[n].toCharArray();
			
			for (int i = 0; i < chars.length; i++) chars[i] = (char) (chars[i] ^ keys[i % 5]);
			strings[n] = new String(chars).intern();
		}
	}
	
	public Site site = Site.getDefault();
	
	public Position3D sum = new Position3D(site);
	/**
	 * Weights of the valid positions that carry the weight attribute; unweighted positions add
	 * only to totalWeight.
	 */
	public float extraWeight = 0;
	public float totalWeight = 0;

	public int sampleCount = 0;
	public int interval;
	public int callCount = 0;
	
	public Profile weightKey = null;
	public Logger log = Logger.getLogger(PositionAverager.class);
	public boolean ready = false;
	
	public PositionAverager()
	{
		// Hands the config store a checker that writes accepted values into interval.
		ConfigManager.store.putChecked(strings[1], strings[2], new IntervalSettingListener(this));
		weightKey = AttributeRegistry.instance.attributeByName(strings[0]);
	}
	
	private Float getWeight(Position3D pos)
	{
		if (pos.attributes == null) return null;
		return (Float) pos.attributes.valueOf(weightKey);
	}
	
	public static void setInterval(PositionAverager owner, int i)
	{
		owner.interval = i;
	}
	
	@Override
	public Position3D interpolate(Position3D[] window, int newEventIdx)
	{
		Position3D interpolated = new Position3D(site);
		
		// Because of the post-increment, a rebuild comes every interval + 1 calls: with interval
		// 3, calls 1 to 3 only count and call 4 rebuilds; with interval 0, every call rebuilds.
		if (callCount++ >= interval)
		{
			rebuild(window, newEventIdx);
			callCount = 0;
		}
		
		// With no positive weight in the window, a fresh unaveraged position is returned.
		if (totalWeight > 0)
		{
			sum.timestamp = interpolated.timestamp;
			interpolated.copyFrom(sum);
			interpolated.x /= totalWeight;
			interpolated.y /= totalWeight;
			interpolated.z /= totalWeight;
			if (interpolated.attributes == null) interpolated.attributes = new AttributeStore(interpolated);
			// E.g. two positions weighted 2 and one unweighted give totalWeight 5, extraWeight 4
			// and sampleCount 3, so m = 4/3 − 1 ≈ 0.33; a negative m clamps to 0.
			float m = ((extraWeight / (float) sampleCount) - 1.0f);
			
			if (m < 0.0f) m = 0.0f;
			interpolated.attributes.setValue(weightKey, new Float(m));
		}
		
		return interpolated;
	}
	
	@Override
	public void updateWindow(Position3D added, Position3D removed)
	{
		if (added == null || removed == null) return;

		site = added.site;
		sum.site = site;
		// Adding and removing the same object would cancel out, so only the site is refreshed.
		if (added != removed)
		{
			if (added.valid)
			{
				if (getWeight(added) == null)
				{
					sum.x += added.x;
					sum.y += added.y;
					sum.z += added.z;
					totalWeight += 1;
					sampleCount++;
				}
				else
				{
					float m = (Float) added.attributes.valueOf(weightKey);
					
					// Stored weight plus one, as in rebuild, so incremental and full totals agree.
					m++;
					sum.x += added.x * m;
					sum.y += added.y * m;
					sum.z += added.z * m;
					extraWeight += m;
					totalWeight += m;
					sampleCount++;
				}
			}

			// Removal mirrors addition, so a removed position's weight must still be what it was
			// when added; otherwise the totals drift until the next rebuild.
			if (removed.valid)
			{
				if (getWeight(removed) == null)
				{
					sum.x -= removed.x;
					sum.y -= removed.y;
					sum.z -= removed.z;
					totalWeight -= 1;
					sampleCount--;
				}
				else
				{
					float m = (Float) removed.attributes.valueOf(weightKey);
					
					m++;
					sum.x -= removed.x * m;
					sum.y -= removed.y * m;
					sum.z -= removed.z * m;
					extraWeight -= m;
					totalWeight -= m;
					sampleCount--;
				}
			}
		}
	}

	@Override
	public void rebuild(Position3D[] window, int newEventIdx)
	{
		float weight;
		
		sum = new Position3D(site);
		totalWeight = 0.0f;
		sampleCount = 0;
		extraWeight = 0.0f;
		sum.clear();

		for (int i = 0; i < window.length; i++)
		{
			Position3D pos = window[i];
			
			if (pos.valid)
			{
				Float stored = getWeight(pos);
				
				if (stored == null)
				{
					sum.x += pos.x;
					sum.y += pos.y;
					sum.z += pos.z;
					totalWeight += 1;
					sampleCount++;
				}
				else
				{
					weight = stored.floatValue();
					
					weight++;
					sum.x += pos.x * weight;
					sum.y += pos.y * weight;
					sum.z += pos.z * weight;
					extraWeight += weight;
					totalWeight += weight;
					sampleCount++;
				}
			}
		}
		sum.valid = true;
	}
}
