/*
 * Maps a type text to a new CandidateSelector by comparing it with the four entries of strings,
 * which the static block decodes once.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

public abstract class SelectorFactory {

  public static final String[] strings;

  /**
   * decodes the texts
   */
  static {
    String[] temp = { "", 
      "", 
      "", 
      "" 
    };
    String[] result = new String[4];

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
          case 0 : ch = (char) (ch ^ 64); 
            break;
          case 1 : ch = (char) (ch ^ 79); 
            break;
          case 2 : ch = (char) (ch ^ 73); 
            break;
          case 3 : ch = (char) (ch ^ 88); 
            break;
          // The default branch covers index mod 5 equal to 4 and completes the five-key XOR cycle.
          default: ch = (char) (ch ^ 41); 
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
      // str follows j from -1 to 3, writing temp[j] to result[j]; once j becomes 4, the check
      // against temp.length stops the loop.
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
        break;
      }
      if (j == temp.length) {
        strings = result;
        break;
      }
    }
  }

  public SelectorFactory(){
    super();
  }
  
  public static CandidateSelector create(String type){
    CandidateSelector result = null;
    // The checks run in this order, so if two entries held the same text the earlier branch would
    // win. strings[3] and strings[0] both select ReferencePointLocator, and an unmatched or null
    // type gives null.
    if(type == null){ result = null;
    } else if(type.equals(strings[1])){
      // A new instance is built on every call, and nothing is cached.
      result = new WeightedDistanceLocator();
    } else if(type.equals(strings[3]) || type.equals(strings[0])){
      result = new ReferencePointLocator();
    }  else if(type.equals(strings[2])){
      result = new WiFiFingerprintLocator();
    }
    
     return result;
  }
  
}
