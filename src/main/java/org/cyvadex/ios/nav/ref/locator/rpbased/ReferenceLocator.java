package org.cyvadex.ios.nav.ref.locator.rpbased;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.conf.ConfigReader;
import org.cyvadex.ios.common.conf.ValueChecker;
import org.cyvadex.ios.nav.dev.MeasurementPack;
import org.cyvadex.ios.nav.dev.WifiPositioner;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.ref.Fingerprint;
import org.cyvadex.ios.nav.ref.ReferencePoint;

/**
 * Locator that collects candidate reference points around the last position
 * and hands them together with a measurement pack to the locator algorithm.
 */
public class ReferenceLocator extends AbstractLocator implements PositionSource {

  public static final String[] strings;

  /**
   * decodes the texts
   */
  static {
    String[] temp = { "", "", "", "", "", "",
      "" };
    String[] result = new String[7];

    char[] buff;
    char ch;
    int i = 0;
    int j = 0, str = -1;
    while (true) {
      i = 0;
      buff = temp[j].toCharArray();
      while (i < buff.length) {
        ch = buff[i];
        switch (i % 5) {
          case 0:
            ch = (char) (ch ^ 123);
          break;
          case 1:
            ch = (char) (ch ^ 61);
          break;
          case 2:
            ch = (char) (ch ^ 84);
          break;
          case 3:
            ch = (char) (ch ^ 60);
          break;
          case 4:
            ch = (char) (ch ^ 40);
          break;
        }

        buff[i] = ch;
        ++i;
      }
      temp[j] = new String(buff).intern();
      if (str == -1) {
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
        break;
      }
      if (j == temp.length) {
        strings = result;
        break;
      }
    }
  }
  
  /**
   * the logger used in this class
   */
  public static final Logger log = Logger.getLogger(ReferenceLocator.class);
 
  /**
   * defines the mimimum amount of MACs required to be in a measurement pack
   */
  public transient int minMacCount;

  public ReferenceLocator(DivReferencePointNavigator navigator,
    PointLocator loc, WifiPositioner scanner) {
    super(navigator, loc, scanner);
  }
  
  /**
   * Collects RP candidates around the last position
   * @param candidates list that receives the candidate RPs
   * @return 1 if candidates were found, otherwise 0
   */
  private int collectCandidates(List<ReferencePoint> candidates){

    if(candidates == null){
      return 0;
    }
    candidates.clear();
    List<ReferencePoint>   pointCopies = null;
    if(fallbackPoint == null ){
      if(referenceStore == null){
        return 0;
      } else {
        pointCopies = new ArrayList<ReferencePoint>();
        pointCopies.addAll(referenceStore.getReferencePoints());
      }
    }
    
    ReferencePoint[] currentList = getCandidates();
    if(lastPosition != null){
      pointCopies = locatorContext.findNearestK(lastPosition, currentList, (int)scale);
      if(pointCopies == null){
        pointCopies = locatorContext.findNearest(lastPosition, currentList); 
      }
    }
    
    // finally try to copy the found items
    if(pointCopies == null || pointCopies.size() == 0){
      // if we couldn't find anything then 
      log.error(strings[6]);
      return 0;
    } else {
      candidates.addAll(pointCopies);
      return 1;
    }
    
  }
  
  /**
   * Validates the measurements pack for being suitable for processing 
   * @param measurements
   * @return the pack if it holds enough MACs, otherwise null
   */
  private MeasurementPack validatePack(MeasurementPack measurements){
    MeasurementPack result = null;
    if(measurements != null && measurements.MAC.length >= minMacCount){
      result = measurements;
    }
    return result;
  }
  

  @Override
  public ReferencePoint findNeighbor(ReferencePoint sourcePoint) {
    return findNeighborWith(sourcePoint, null);
  }

  /**
   * Searches around for the nearest point
   * <p>
   * Without params the next measurement pack is taken from the device;
   * otherwise params holds the measurement pack and the reference store.
   * @return the nearest point, or null if none could be found
   */
  @Override
  public ReferencePoint findNeighborWith(ReferencePoint sourcePoint, 
    Object[] params) {
    MeasurementPack measurements = null;

    long timeStamp = System.currentTimeMillis();
    
    
    if (params == null) {
      // take the next measurement pack from the device
      measurements = deviceSource.nextPack();
    } else {
      try{
        measurements = (MeasurementPack)params[0];
        referenceStore = (Fingerprint)params[1];
      } catch(ClassCastException e){
        return null;
      }
    }
    
    if(measurements == null){
      // we do not allow using old measurements
      sleepRemaining(timeStamp, this.startTime);
      return null;
    }

    measurements = validatePack(measurements);
    if(measurements == null){
      // we do not allow using old measurements
      sleepRemaining(timeStamp, this.startTime);
      fallbackPoint = null;
      return null;
    }
    
    // remember the source point as fallback and as last position
    fallbackPoint = sourcePoint;
    lastPosition = fallbackPoint;
    long located = timeStamp;
    
    // if sufficient information is there; start calculating
    List<ReferencePoint> candidates = new ArrayList<ReferencePoint>();
    if(0 != collectCandidates(candidates)){
      lastPosition = algorithm.locate(measurements, candidates);

      // no location could be computed
      if(lastPosition == null){
        sleepRemaining(timeStamp, startTime);
        return null;
      }
      
      fallbackPoint = algorithm.getNearest();

      sleepRemaining(timeStamp, startTime);
      if(fallbackPoint != null){
        fallbackPoint.timestamp = located;
        return fallbackPoint;
      }
    }
    // no point could be found
    return null;
   
  }

  @Override
  public boolean isReady() {     
    this.applyListeners();
    
    String key = strings[3];
    String defaultVal = strings[5];
    registerSetting(new String[]{key, defaultVal}, new LongFieldSetter(this)); 
   
    key = strings[4];
    defaultVal = strings[2];
    ValueChecker configurator = new LocatorConfigurator(this, false);
    registerSetting(new String[]{key, defaultVal}, configurator);
    
    key = strings[1];
    defaultVal = "";
    registerSetting(new String[]{key, defaultVal}, new FloatFieldSetter(this));
    
    key = strings[0];
    defaultVal =  LocatorDefaults.defaultZero;
    minMacCount = Integer.parseInt(ConfigReader.INSTANCE.getValue(key, defaultVal));
    
    return super.isReady();
  }

  @Override
  public final void setListener(Fingerprint store) {
    if(algorithm != null){
      algorithm.reset();
    }
    referenceStore = store;
  }
  
}
