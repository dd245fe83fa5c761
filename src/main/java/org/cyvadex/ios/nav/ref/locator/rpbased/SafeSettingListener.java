/*
 * Applies a changed configuration value as the output mode of the WeightedDistanceLocator it was
 * built for, and rejects text that is not an integer.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.ValueChecker;

public  class SafeSettingListener implements ValueChecker {
  
  public static final String warnMsg;
  
  /**
   *     Reference to the settings
   */
  public  final WeightedDistanceLocator settings;
  
  /**
   * decodes the warning text
   */
  static {
    String temp = 
      ""
    ;
    char[] buff;
    char ch;
    int i=0;
    buff = temp.toCharArray();
    while(i < buff.length){
      ch = buff[i];
      // Each char is XORed with one of five keys, picked by its index mod 5.
      switch (i%5) {
        case 0 : ch = (char) (ch ^ 72); 
          break;
        case 1 : ch = (char) (ch ^ 27); 
          break;
        case 2 : ch = (char) (ch ^ 9); 
          break;
        case 3 : ch = (char) (ch ^ 120); 
          break;
        case 4 : ch = (char) (ch ^ 69); 
          break;
      }
      buff[i]  = ch;
      ++i;
    }
    temp = new String(buff).intern();
    warnMsg = temp;
  }
  
  public SafeSettingListener(WeightedDistanceLocator settings){
    super();
    this.settings = settings;
  }

  @Override
  public boolean check(String id, String newVal) {
    // Returns true for any text that parses as an int, such as "3". Text such as "abc", or null,
    // makes parseInt throw NumberFormatException, which is logged with warnMsg and yields false,
    // and setOutputMode is not called.
    boolean result = true;
    
    try {
      int newValue = Integer.parseInt(newVal);
      WeightedDistanceLocator.setOutputMode(settings, newValue);
    } catch(NumberFormatException e){
      // just ignore the new value and return false
      WeightedDistanceLocator.getLogger().warn(warnMsg);
      result = false;
    }
    return result;
  }

}
