/*
 * Timestamped snapshot of a 3D position. toString renders it as a text line of time, coordinates
 * and site name, plus a second line with the site's coordinates when the site is not the default
 * one. A two-entry string table, filled once when the class loads, supplies the leading token of
 * each line.
 */
package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.nav.model.location.Site;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.common.Clock;

public final class PositionRecord extends TimedRecord
{
	public final Position3D position;

	/**
	 * Record at the origin of the default site, stamped with the current clock time, so its
	 * toString yields only the first line.
	 */
	public PositionRecord()
	{
		this(new Position3D(0.0F,0.0F,0.0F,Site.getDefault()));
	}
	public PositionRecord(Position3D pos3d)
	{
		this(pos3d,Clock.now());
	}

	public PositionRecord(Position3D ep, long time)
	{
		super(time);
		position = ep;

	}


	public Position3D getPosition()
	{
		return position;
	}
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append(strings[0]);
		sb.append(" ");
		sb.append(getStartMillis());
		sb.append(" ");
		sb.append(position.x);
		sb.append(" ");
		sb.append(position.y);
		sb.append(" ");
		sb.append(position.z);
		sb.append(" ");
		sb.append(position.site.shortLocationName);
		sb.append("\n");

		// site line: name, latitude, hemisphere, longitude, hemisphere, elevation

		Site s = position.site;

		// This is a reference comparison, so only a site object other than the shared default
		// instance adds the site line.
		if (s!= Site.getDefault())
		{
			sb.append(strings[1]);
			sb.append(" ");
			sb.append(s.shortLocationName);
			sb.append(" ");
			sb.append(s.getCoordinates().Latitude);
			sb.append(" ");
			// On the northing and easting branches, a second token pair is appended when
			// TimedRecord.enabled is set.
			if (s.getCoordinates().isNorthing)
			{
				sb.append("");
				sb.append(" ");
				if (TimedRecord.enabled)
				{
					sb.append("");
					sb.append(" ");
				}
			}
			else
			{
				sb.append("");
				sb.append(" ");
			}
			sb.append(s.getCoordinates().Longitude);
			sb.append(" ");
			if (s.getCoordinates().isEasting)
			{
				sb.append("");
				sb.append(" ");
				if (TimedRecord.enabled)
				{
					sb.append("");
					sb.append(" ");
				}
			}
			else
			{
				sb.append("");
				sb.append(" ");
			}

			sb.append(s.getCoordinates().z);
			sb.append("\n");
		}

		return sb.toString();
	}
	
	// Generated string table for obfuscation support
	public static final String[] strings;

	static{
		String[] obfTable_ = new String[2];
		String encoded_ = "";
		int index_ = 0, keyIndex_ = -1;
		// The loop runs exactly twice. The first pass stores entry 0 and moves index_ to 1 and
		// keyIndex_ to 0; the second pass stores entry 1, publishes the table and exits.
		while (true) {
			char[] in_ = encoded_.toCharArray();
			String decoded_;
			char ch;
			int key;
			int i, max;
			for (i = 0, max = in_.length; max > i; i++) {
				ch = in_[i];
				switch(i % 5) {
					case 0: key = 0x7f; break;
					case 1: key = 0x6e; break;
					case 2: key = 0x06; break;
					case 3: key = 0x60; break;
					default: key = 0x2e;
				}
				in_[i] = (char)(ch ^ key);
			}// for block close.
			decoded_ = new String(in_).intern();
			if (keyIndex_ == 0) { obfTable_[index_] = decoded_; strings = obfTable_; break; }
			else { obfTable_[index_] = decoded_; encoded_ = ""; keyIndex_ = 0; index_ = 1; }
		}// while block close.
	}

}
