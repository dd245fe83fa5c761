/*
 * Describes a fragment by class name, argument Bundle and display flags.
 */
package com.norvivex.flex.features;

import android.os.Bundle;

public interface IFragment {

    String getClazz();

    Bundle getArgs();

    boolean fullScreen();

    boolean isSidePttMode();
}
