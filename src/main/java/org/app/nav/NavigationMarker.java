package org.app.nav;

/** Marks the navigation services that poll a device. */
public interface NavigationMarker {
}
