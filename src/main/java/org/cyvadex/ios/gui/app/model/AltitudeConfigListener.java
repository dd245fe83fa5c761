/*
 * Passes a changed altitude setting to a NavigationModel: the value text is parsed as a float and
 * truncated toward zero, so "1234.9" gives 1234 and "-2.5" gives -2.
 */
package org.cyvadex.ios.gui.app.model;

import org.cyvadex.ios.common.conf.ValueChecker;

public class AltitudeConfigListener implements ValueChecker {
    public final NavigationModel owner;

    public AltitudeConfigListener(final NavigationModel owner) {
      this.owner = owner;
    }

    /**
     * Always accepts the value; text that Float.parseFloat cannot read throws
     * NumberFormatException instead of returning false.
     */
    @Override
    public boolean check(final String oldKey, final String value) {
      final int newAltitude = (int) Float.parseFloat(value);

      NavigationModel.setAltitude(owner, newAltitude);
      return true;
    }
  }
