package org.cyvadex.ios.nav.ref.locator.rpbased;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.Keys;
import org.cyvadex.ios.common.conf.ConfigReader;
import org.cyvadex.ios.common.startup.AbstractService;
import org.cyvadex.ios.common.util.io.FileUtil;
import org.app.nav.NavBase;
import org.app.nav.NavKey;
import org.app.nav.NavPersister;
import org.app.nav.FixListener;
import org.cyvadex.ios.nav.dev.WifiPositioner;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.pos.PositionProvider;
import org.cyvadex.ios.nav.tool.Flags;
import org.cyvadex.ios.nav.tool.NavThreadService;

/**
 * Registry of the point providers, devices and position listeners used by
 * the reference point based locator.
 * 
 * Call #getInstance() to get the shared instance of this class.
 */
public final class RpBasedLocator extends AbstractService {
  
  /**
   * logger for this class
   */
  public static final Logger log = Logger.getLogger(RpBasedLocator.class.getName());
  
  /**
   * shared instance of this class
   */
  public static final RpBasedLocator INSTANCE = new RpBasedLocator();
  
  public static final String[] messages;
  
  /**
   * decodes the message texts
   */
  static {
    String[] temp = {
      "", 
      "", 
      "", 
      "", 
      "", 
      "", 
      "", 
      ""
    };
    String[] result = new String[8];
    char[] buff;
    char ch;
    int i = 0;
    int j = 0, str = -1;
    while(true){
      i = 0;
      buff = temp[j].toCharArray();
      while(i < buff.length){
        ch = buff[i];
        switch (i%5) {
          case 0 : ch = (char) (ch ^ 26); 
            break;
          case 1 : ch = (char) (ch ^ 109); 
            break;
          case 2 : ch = (char) (ch ^ 66); 
            break;
          case 3 : ch = (char) (ch ^ 50); 
            break;
      case 4 : ch = (char) (ch ^ 56); 
            break;
        }
        buff[i]  = ch;
        ++i;
      }
      temp[j] = new String(buff).intern();
      if(str == -1){
        result[0] = temp[j];
         
      } else {
        result[str] = temp[j];
      }
      switch (str) {
        case -1:
          j = 1;
          str = 1;
          break;
        case 1:
          j = 2;
          str = 2;
          break;
        case 2:
          j = 3;
          str = 3;
          break;
        case 3:
          j = 4;
          str = 4;
          break;
        case 4:
          j = 5;
          str = 5;
          break;
        case 5:
          j = 6;
          str = 6;
          break;
        case 6:
          j = 7;
          str = 7;
          break;
        case 7:
          j = 8;
          break;
      }
      if(j == temp.length){
        messages = result;
        break;
      }
    }
  }
  
  /**
   * point providers by identifier, used by {@link #getPoint(long)} and
   * during shutdown
   */
  public final Map<Long, PositionProvider> primaryPoints;
  public final Map<Long, PositionProvider> secondaryPoints;
  /**
   * point providers used to retrieve positions
   */
  public final Map<Long, PositionProvider> positionPoints;
  /**
   * devices by identifier
   */
  public final Map<Long, WifiPositioner> devicesById;
  public final Map<Long, NavPersister> persisterById;
  public final Map<Long, NavBase> navBaseById;
  public final Map<Long, NavThreadService> toolById;
  public final Map<NavKey, List<Flags>> pointsByRef;
  public final List<Long> pointIds;
  public final List<FixListener> rangeFds;
  public final List<FixListener> trainingFds;
  public final List<FixListener> testFds;
  public boolean persistEnabled; 
  public boolean storeToFile;
  public boolean strictMode;
  public String storePath;
  
  public RpBasedLocator(){
    primaryPoints = Collections.synchronizedMap(new HashMap<Long, PositionProvider>());
    secondaryPoints = Collections.synchronizedMap(new HashMap<Long, PositionProvider>());
    positionPoints = Collections.synchronizedMap(new HashMap<Long, PositionProvider>());
    devicesById = Collections.synchronizedMap(new HashMap<Long, WifiPositioner>());
    persisterById = Collections.synchronizedMap(new HashMap<Long, NavPersister>());
    navBaseById = Collections.synchronizedMap(new HashMap<Long, NavBase>());
    toolById = Collections.synchronizedMap(new HashMap<Long, NavThreadService>());
    pointsByRef = Collections.synchronizedMap(new HashMap<NavKey, List<Flags>>());
    pointIds = new ArrayList<Long>();
    rangeFds = new ArrayList<FixListener>();
    trainingFds = new ArrayList<FixListener>();
    testFds = new ArrayList<FixListener>();
  }
  
  /**
   * returns the shared instance of this class
   * @return the shared instance
   */
  public static synchronized RpBasedLocator getInstance(){
    return RpBasedLocator.INSTANCE;
  }
  
  /**
   * Returns a point provider via its ID if it is active and valid
   * @param ID identifier of the desired point provider
   * @return the provider, or null if it is missing, inactive or invalid
   */
  public PositionProvider getPoint(long ID){
    PositionProvider result = primaryPoints.get(ID);
    if(result != null && (!result.isActive() || !result.isOk())){
      result = null;
    }
    return result;
  }
  
  /**
   * Adds a listener to the list that matches the given mode
   * @param fd the listener to add
   * @param retMode selects the list the listener is added to
   */
  public synchronized void addFd(FixListener fd, Record retMode){
    if(retMode == Record.RANGE){
      rangeFds.add(fd);
    } 
    if(retMode == Record.TRAINING){
      trainingFds.add(fd);
    } 
    if(retMode == Record.TEST){
      testFds.add(fd);
    } 
  }
 
 /**
   * Returns the position provided for the given ID
   * @param Id of the RP
   * @return the position, or null if the provider is missing, inactive or invalid
   */
  public Position3D getPosition(long Id){
    Position3D result = null;
    PositionProvider cur = positionPoints.get(Id);
    if(cur != null && cur.isActive() && cur.isOk()){
      result = cur.getPosition();
    }
    // if we don't have the position then, just keep quiet
    return result;
  }
  
  public WifiPositioner getDevice(long Id){
    return devicesById.get(Id);
  }
  
  @Override
  public boolean doInitialize(){
    boolean result = true;
    // read the settings from the configuration
    String persistKey = messages[4];
    String defPersis = Keys.FALSE_TEXT;
    String persistEnb = ConfigReader.INSTANCE.getValue(persistKey, defPersis);
    persistEnabled = Boolean.parseBoolean(persistEnb);
    defPersis = Keys.FALSE_TEXT;
    String storeFpFile = messages[3];
    String storeFp = ConfigReader.INSTANCE.getValue(storeFpFile, defPersis);
    storeToFile = Boolean.parseBoolean(storeFp);
    if(storeToFile){
      String location = messages[1];
      String pathLoc = ConfigReader.INSTANCE.getPath(location);
      String fileName = messages[2];
      storePath = pathLoc + fileName;
      result = FileUtil.ensureDirectory(storePath);
      if(!result){
        log.error(messages[0]);
        return result;
      }
    }
    String safeLoc = messages[5];
    String defVal = Keys.TRUE_TEXT;
    String safRep = ConfigReader.INSTANCE.getValue(safeLoc, defVal);
    strictMode = Boolean.parseBoolean(safRep);
    return result;
  }
  
  @Override
  public void doShutdown(){
    for (Long entry: primaryPoints.keySet()) {
      if (persistEnabled) {
        NavBase pre = navBaseById.get(entry);
        NavPersister fp = persisterById.get(entry);
        fp.detach(pre);
        pre.stop();
        fp.stop();
        pre.shutdown();
        fp.shutdown();
      }

      // stop the point provider and the device before shutting them down
      PositionProvider point = getPoint(entry);
      if (point != null) {
        point.stop();
      }
      getDevice(entry).stop();
      if (getPoint(entry) != null) {
        getPoint(entry).shutdown();
      } else {
        log.error(messages[6] + entry + messages[7]);
      }
      // now shutting down the devices as well
      getDevice(entry).shutdown();

    }
  
  }
 
}
