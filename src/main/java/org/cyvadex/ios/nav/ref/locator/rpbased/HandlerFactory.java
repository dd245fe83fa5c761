/*
 * Hands out WeightedLocator instances for a type text by comparing it with the two decoded entries
 * of strings. The first entry yields a new instance on every call. The second yields one reused
 * instance, kept per id in handlersById or in defaultHandler. Both static blocks run during class
 * initialization, so strings and the map are ready before any getHandler call.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import java.util.HashMap;
import java.util.Map;

public final class HandlerFactory {

  public static final String[] strings;
  
  /**
   * decodes the texts
   */
  static {
    String[] temp = {
      "", 
       "", 
    };
    String[] result = new String[2];
    
    char[] buff;
    char ch;
    int i = 0;
    int j = 0, str = -1;
    while(true){
      i = 0;
      buff = temp[j].toCharArray();
      while(i < buff.length){
        ch = buff[i];
        // Each char is XORed with a key chosen by its index mod 5, so the five keys repeat along
        // the text.
        switch (i%5) {
          case 0 : ch = (char) (ch ^ 54); 
            break;
          case 1 : ch = (char) (ch ^ 51); 
            break;
          case 2 : ch = (char) (ch ^ 55); 
            break;
          case 3 : ch = (char) (ch ^ 41); 
            break;
          case 4 : ch = (char) (ch ^ 121); 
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
      // j walks 0, 1, 2 while str moves from -1 to 1, so temp[0] goes to result[0] and temp[1] to
      // result[1]; the loop ends once j reaches temp.length.
      if(j ==0){
        j = 1;
        str = 1;
      } else {
        j = 2;
      }
      if(j == temp.length){
        strings = result;
        break;
      }
    }
  }

  
  public static Map<Long, WeightedLocator> handlersById;
  public static WeightedLocator defaultHandler;
  
  
  static {
    handlersById = new HashMap<Long, WeightedLocator>();
  }
  
  /**
   * A type matching neither entry, null included, gives null.
   */
  public static LocatorHandler getHandler(long forId, String type){
    
    if(strings[0].equals(type)){
      return new WeightedLocator();
    } else if(strings[1].equals(type)){
      // one instance per id
      WeightedLocator handler = handlersById.get(forId);
      // Created on the first request for forId and stored, so later calls with the same id return
      // that same object.
      if(handler == null){
        handler = new WeightedLocator();
        handlersById.put(forId, handler);
      }
      return handler;
    } else{
      return null;
    }
  }

  public static LocatorHandler getHandler(String type){
    
    if(strings[0].equals(type)){
      return new WeightedLocator();
    } else if(strings[1].equals(type)){
      // shared instance
      if(defaultHandler == null){
        defaultHandler = new WeightedLocator();
      }
      return defaultHandler;
    } else{
      return null;
    }
  }
  
  /**
   * Drops the shared default handler
   */
  public static void reset() {
    // Only the shared handler is dropped; entries in handlersById stay, and the next
    // getHandler(type) call for the second entry creates a fresh one.
    defaultHandler = null;
  }
}
