package com.norvivex.flex.features;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A null list is allowed; FeatureActionMode skips it.
 */
public interface IActionSource {

    /**
     *
     * @return actions list if there is some actions for current object
     */
    @Nullable
    List<IAction> getActions(@Nullable Object object);
}
