package org.app.nav;

import org.cyvadex.ios.common.startup.Component;

public interface NavEntity extends Component, Source2, Locatable, Tag {
  long getId();

  DataSource getSource2();
}
