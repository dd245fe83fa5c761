package org.cyvadex.ios.common.startup;

/** Marker interface. */
public interface Marker2{}
