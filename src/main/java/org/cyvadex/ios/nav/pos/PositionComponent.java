package org.cyvadex.ios.nav.pos;

import org.cyvadex.ios.common.startup.Lifecycle2;

public interface PositionComponent extends Lifecycle2
{

}
