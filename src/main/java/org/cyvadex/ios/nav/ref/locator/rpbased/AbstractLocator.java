package org.cyvadex.ios.nav.ref.locator.rpbased;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.conf.ConfigReader;
import org.cyvadex.ios.common.conf.ValueChecker;
import org.cyvadex.ios.nav.dev.WifiPositioner;
import org.cyvadex.ios.nav.model.location.Site;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.pos.PositionSource;
import org.cyvadex.ios.nav.ref.Fingerprint;
import org.cyvadex.ios.nav.ref.ReferencePoint;

/**
 * Provides basic functionalities for reference point based locators
 */
public abstract class AbstractLocator {
  /** Opaque flag of the locators; zero. */
  public static int debugFlag;

  public static final Logger logger = Logger.getLogger(AbstractLocator.class);

  /**
   * the listeners registered for updates on settings
   */
  public Map<String, ValueChecker> settingListeners;
  
  /**
   * algorithms for location calculation
   */
  public LocatorAlgorithm algorithm;
  
  public PositionSource positionTracker;
  
  public DivReferencePointNavigator navigator;
  
  public int retryCount;
  /**
   * time in milliseconds that a location step is padded to by
   * {@link #sleepRemaining(long, long)}
   */
  public transient long startTime;
  
  /**
   * the reference point context used to find the nearest points
   */
  public PointLocator locatorContext;
  
  /**
   * this field keeps track the previous location and will be used in
   * calculations
   */
  public Position3D lastPosition;
  
  /**
   * a reference to the measurement pack producer 
   */
  public WifiPositioner deviceSource;
  
  /**
   * the interface that gives access to the referenced points
   */
  public Fingerprint referenceStore;
  
  /**
   * this field can be used by subclasses to store a point which can be used 
   * as result if no points can be found temporarily.
   */
  public ReferencePoint fallbackPoint;
  
  public float scale = 1.0F;
  
  public AbstractLocator(DivReferencePointNavigator navigator, PointLocator loc, WifiPositioner wifiscanner){
    this.navigator = navigator;
    locatorContext = loc;
    deviceSource = wifiscanner;
    referenceStore = locatorContext.getSpace();
    lastPosition = new Position3D(Site.getDefault());
  }

  /**
   * Gathers the last position information
   * @return the last position
   */
  public Position3D getPosition(){
    return lastPosition;
  }
 
  /**
   * Removes all registered setting listeners from the configuration and
   * clears them
   */
  public void applyListeners(){
    if(settingListeners != null){
      Iterator<?> iter = settingListeners.keySet().iterator();
      String key;
      ValueChecker listener;
      while(iter.hasNext()){
        key = (String)iter.next();
        listener = settingListeners.get(key);
        ConfigReader.INSTANCE.removeListener(key, listener);
      }
      settingListeners.clear();
    }
  }
  
  /**
   * Puts this thread to sleep for the remaining time
   * @param start
   * @param spent
   */
  public void sleepRemaining(long start, long spent){
    long elapsed = System.currentTimeMillis() - start;
    long diff = spent - elapsed;
    try {
      Thread.sleep(Math.max(0, diff));
    } catch (InterruptedException e) {
      logger.trace(e.getStackTrace());
    }    
  }
  
  public boolean isReady(){
    return true;
  }

  /**
   * Configures a field on this instance with configuration settings.
   * @param keyValue must be a String array a correct size is 2
   * @param listener {@code ValueChecker} object to be used for
   * @return <b>true</b> if both objects are suitable
   */
  public boolean registerSetting(String[] keyValue, ValueChecker listener){
    boolean result = false;
    
    if(keyValue != null && listener != null && keyValue.length == 2){
      result = true;
      if(settingListeners == null){
        settingListeners = new Hashtable<String, ValueChecker>();
      }
      settingListeners.put(keyValue[0], listener);
      // now register this listener in configuration system
      ConfigReader.INSTANCE.addListener(keyValue[0], keyValue[1], listener);
    }    
    return result;
  }
  
  /**
   * Returns the reference points of the algorithm. If the algorithm has none
   * then it returns an array holding only the fallback point, which may be
   * NULL
   * @return returns the result
   */
  public ReferencePoint[] getCandidates(){
    ReferencePoint[] result = algorithm.getReferencePoints();
    if(result == null){
      result = new ReferencePoint[1];
      result[0] = fallbackPoint;
    }
    return result;        
  }

}
