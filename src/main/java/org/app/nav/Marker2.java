package org.app.nav;

public interface Marker2 {
}
