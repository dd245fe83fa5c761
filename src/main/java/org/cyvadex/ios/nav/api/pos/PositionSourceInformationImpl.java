package org.cyvadex.ios.nav.api.pos;

import java.util.Map;

import org.cyvadex.ios.common.api.Identity;
import org.cyvadex.ios.common.api.IdentityBase;

/** Which sources (reference records) a position was made of, with their weights. */
@SuppressWarnings("serial")
public class PositionSourceInformationImpl extends IdentityBase implements PositionSourceInformation {

	public final Map<Identity, Float> weights;

	public PositionSourceInformationImpl(long id, Map<Identity, Float> weights) {
		super(id);
		this.weights = weights;
	}

	public Map<Identity, Float> getWeights() {
		return weights;
	}
}
