package org.cyvadex.ios.common;

import org.cyvadex.ios.common.startup.Lifecycle2;

public interface Observer2 extends Lifecycle2 {
}
