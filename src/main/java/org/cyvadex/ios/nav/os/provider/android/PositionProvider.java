/*
 * Receives positions computed inside the app and republishes them as Android mock locations. The
 * internal source calls updatePosition, which stores the position under positionLock and then
 * calls publishLocation to convert it to WGS84 and push it to the test provider. doInitialize must
 * succeed first: it finds the source, registers this listener, obtains the location manager and
 * adds the test provider. doShutdown removes that provider again.
 */
package org.cyvadex.ios.nav.os.provider.android;

import android.app.Activity;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import org.cyvadex.ios.common.RegistryHub;
import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.common.os.android.ActivityHolder;
import org.cyvadex.ios.common.startup.AbstractService;
import org.app.nav.FixListener;
import org.cyvadex.ios.nav.model.location.Site;
import org.cyvadex.ios.nav.pos.AttributeRegistry;
import org.cyvadex.ios.nav.pos.AttributeStore;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.pos.PositionWGS84;
import org.cyvadex.ios.nav.pos.Profile;

public class PositionProvider extends AbstractService implements FixListener {
	public static int updateCount;
	public static final String[] lookupStrings;

	// decode the lookup strings (XOR with a 5-value key)
	static {
		// Each pass decodes the current text character by character, with the key chosen by
		// position modulo 5. The state value then fills slots 0, 1, 2, 3 and 4 in that order and
		// stops after slot 4.
		String[] decoded = new String[5];
		String encoded = "";
		int state = -1;
		int index = 0;
		while (true) {
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			for (int pos = 0; length > pos; pos++) {
				char c = chars[pos];
				int keyIndex = pos % 5;
				chars[pos] = (char) (c ^ (keyIndex != 0 ? keyIndex != 1 ? keyIndex != 2 ? keyIndex != 3 ? 110 : 106 : 63 : 27 : 103));
			}
			String value = new String(chars).intern();
			if (state != 0) {
				if (state != 1) {
					if (state != 2) {
						if (state != 3) {
							decoded[index] = value;
							encoded = "";
							state = 0;
							index = 1;
							continue;
						}
						decoded[index] = value;
						break;
					}
					decoded[index] = value;
					index = 4;
					encoded = "";
					state = 3;
					continue;
				}
				decoded[index] = value;
				encoded = "";
				state = 2;
				index = 3;
			} else {
				decoded[index] = value;
				encoded = "";
				state = 1;
				index = 2;
			}
		}
		lookupStrings = decoded;
	}

	@Override
	public void updatePosition(final TypedRecord source, final Position3D newPosition) {
		final int count = updateCount;
		// Only the assignment is guarded; publishLocation takes the lock again to read a
		// consistent snapshot of the position and its attributes.
		synchronized (positionLock) {
			// update internal
			this.position = newPosition;
		}
		// update Android location interface
		this.publishLocation();
		if (AbstractService.controlFlag != 0) {
			updateCount = count + 1;
		}
	}

	/**
	 * Defaults until the first publish; each call to publishLocation overwrites both values with
	 * signed degrees.
	 */
	public double longitude = 11.000000, latitude = 49;
	/**
	 * Starts from the default site, so a publish before any update still has a position.
	 */
	public Position3D position = new Position3D(Site.defaultSite());
	public Object positionLock = new Object();
	public org.cyvadex.ios.nav.pos.PositionProvider positionSource;
	public LocationManager locationManager;

	public PositionProvider() {
		super();
		if (updateCount != 0) {
			AbstractService.controlFlag++;
		}
	}
	
	/**
	 * Called after each update; it does nothing while the position is null.
	 */
	private void publishLocation() {
		if (null == this.position) {
			return;
		}
		PositionWGS84 wgs;
		float attributeValue;
		synchronized (positionLock) {
			wgs = this.position.toWgs84();
			Profile profile = AttributeRegistry.instance.attributeByName(lookupStrings[3]);
			AttributeStore attributes = this.position.attributes;
			attributeValue = (Float) attributes.valueOf(profile);
		}
		boolean valid = wgs.isValid;

		// The stored test location is cleared before the new one is built and set below.
		this.locationManager.clearTestProviderLocation(lookupStrings[1]);
		this.latitude = wgs.Latitude;
		this.longitude = wgs.Longitude;
		// WGS84 values arrive unsigned with hemisphere flags, so 11.0 with isEasting false is
		// published as -11.0.
		if (!wgs.isEasting)
			this.longitude *= -1d;
		if (!wgs.isNorthing)
			this.latitude *= -1d;
		// set location to pass to LocationListener clients
		final Location location = new Location(lookupStrings[1]);
		location.setLatitude(this.latitude);
		location.setLongitude(this.longitude);
		final Bundle extras = new Bundle();
		extras.putBoolean(lookupStrings[2], valid);
		extras.putFloat(lookupStrings[4], attributeValue);
		location.setExtras(extras);
		location.setTime(System.currentTimeMillis());
		// make sure to enable
		if (!this.locationManager.isProviderEnabled(lookupStrings[1])) {
			this.locationManager.setTestProviderEnabled(lookupStrings[1], true);
		}
		// this location should be published to all system clients
		this.locationManager.setTestProviderLocation(lookupStrings[1], location);
	}


	/**
	 * Gather Android specific objects.
	 * 
	 * {@inheritDoc}
	 * @see org.cyvadex.ios.common.startup.AbstractService#doInitialize()
	 */
	@Override
	public boolean doInitialize() {
		// get external references
		this.positionSource = (org.cyvadex.ios.nav.pos.PositionProvider) RegistryHub.find(org.cyvadex.ios.nav.pos.PositionProvider.class);
		// Without a registered source, setup stops before registering or touching Android
		// services.
		if (null == this.positionSource) {
			return false;
		}
		// Register to get locations computed internally 
		this.positionSource.accepts(this);
		final Activity currentActivity = ActivityHolder.getCurrentActivity();
		this.locationManager = (LocationManager) currentActivity.getSystemService(lookupStrings[0]);
		// enable mock mode
		if (!this.locationManager.getAllProviders().contains(lookupStrings[1])) {
			this.locationManager.addTestProvider(lookupStrings[1], 
					true, false, false, false, true, false, false, 
					Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
			this.locationManager.setTestProviderEnabled(lookupStrings[1], true);
		}
		return true;
	}

	/**
	 * Cleanup Android specific objects.
	 * 
	 * {@inheritDoc}
	 * @see org.cyvadex.ios.common.startup.AbstractService#doShutdown()
	 */
	@Override
	public void doShutdown() {
		// Relies on doInitialize having set locationManager.
		this.locationManager.removeTestProvider(lookupStrings[1]);
	}

}
