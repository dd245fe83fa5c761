package org.app.nav;

import org.cyvadex.ios.common.Plugin;

public interface Acceptor extends Plugin {
  boolean accepts(PositionHandler listener);

  boolean rejects(PositionHandler listener);
}
