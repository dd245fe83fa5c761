package org.app.nav;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public final class NavRegistry {
  public static final Logger logger;
  public static boolean flipFlag = !true;
  public static Map<Long, NavEntity> entities;
  public static List<NavRegistryListener> listeners;

  static {
    entities = Collections.synchronizedMap(new HashMap<Long, NavEntity>());
    listeners = new ArrayList<NavRegistryListener>();
    logger = Logger.getLogger(NavRegistry.class);
  }

  public static Collection<NavEntity> getAllEntities() {
    return Collections.unmodifiableCollection(entities.values());
  }

  public static NavEntity getEntity(long id) {
    synchronized (listeners) {
      return entities.get(id);
    }
  }

}
