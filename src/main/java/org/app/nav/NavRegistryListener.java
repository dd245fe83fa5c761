package org.app.nav;

public interface NavRegistryListener {
}
