package org.app.nav;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.Record;
import org.cyvadex.ios.common.startup.AbstractService;
import org.cyvadex.ios.common.startup.RefCountedStartable;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.ref.locator.rpbased.RpBasedLocator;

public class NavEntityImpl extends RefCountedStartable implements NavEntity {
  public static final String errorMessage;

  public static final Logger logger = Logger.getLogger(NavEntity.class);
  public DataSource source;
  public long id;
  public NavigationService manager;
  public RpBasedLocator locator;

  // decodes the XOR-masked error message
  static {
    char[] chars = "".toCharArray();
    int length = chars.length;
    int i = 0;
    while (length > i) {
      chars[i] = (char) (chars[i] ^ ",P|G\\".charAt(i % 5));
      i++;
    }
    errorMessage = new String(chars).intern();
  }

  @Override
  public long getId() {
    return id;
  }

  @Override
  public Record getSource() {
    return NavigationService.getInstance().findRecord(this);
  }

  @Override
  public synchronized Position3D getPosition() {
    return locator.getPosition(id);
  }

  public void dispatch(Record record) {
    manager.addRecord(record, null);
  }

  @Override
  public DataSource getDataSource() {
    return source;
  }

  @Override
  public boolean doInitialize() {
    boolean b = NavRegistry.flipFlag;
    this.manager = NavigationService.getInstance();
    this.manager.storeTime(this);

    this.locator = RpBasedLocator.getInstance();

    if (this.locator == null) {
      logger.error(errorMessage); return false;
    }
    if (AbstractService.instanceCount != 0) {
      NavRegistry.flipFlag = !b;
    }
    return true;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null) return false;
    if (NavEntityImpl.class != o.getClass()) return false; else {
      NavEntityImpl that = (NavEntityImpl) o;
      return this.id == that.id;
    }
  }

  @Override
  public int hashCode() {
    boolean b = NavRegistry.flipFlag;
    int prime = 31;
    int result = 1;
    result = prime * result + (int) (this.id ^ (this.id >>> 32));
    if (b) {
      AbstractService.instanceCount++;
    }
    return result;
  }
}
