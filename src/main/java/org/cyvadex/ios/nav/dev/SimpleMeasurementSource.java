package org.cyvadex.ios.nav.dev;

import org.cyvadex.ios.common.startup.AbstractService;

/** Hands each measurement pack on unchanged. */
public class SimpleMeasurementSource extends AbstractService implements MeasurementSource {

	public MeasurementPack pack;

	public MeasurementPack getPack() {
		return pack;
	}

	public void setPack(MeasurementPack pack) {
		this.pack = pack;
	}

	public void reset() {
		pack = null;
	}
}
