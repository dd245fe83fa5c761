package org.app.nav;

import org.cyvadex.ios.common.startup.Component;
import org.cyvadex.ios.nav.model.base.Locatable;
import org.cyvadex.ios.nav.pos.Position3D;

public interface NavEntity extends Component, Source, Locatable, Tag {
  long getId();

  DataSource getDataSource();
  Position3D getPosition();
}
