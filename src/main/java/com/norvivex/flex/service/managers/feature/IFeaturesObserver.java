/*
 * Callback told after each feature change, with the feature and whether it ended up enabled.
 */
package com.norvivex.flex.service.managers.feature;

import com.norvivex.flex.features.IFeature;
import com.norvivex.flex.service.managers.IServiceManagerObserver;

public interface IFeaturesObserver extends IServiceManagerObserver {
    void onFeatureChanged(IFeature instance, boolean enabled);
}
