package org.cyvadex.ios.common;

import org.cyvadex.ios.common.startup.Lifecycle2;

public interface Notifier extends Lifecycle2 {
}
