package org.cyvadex.ios.common.startup;

/** Hook kept by a {@link ListenerRegistry}. */
public interface StartupHook {
}
