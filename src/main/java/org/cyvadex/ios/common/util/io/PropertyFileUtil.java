package org.cyvadex.ios.common.util.io;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.apache.log4j.Logger;

/**
 * An utility to load the properties.
 */
public final class PropertyFileUtil {
    public static final String[] strings;

    static {
        // messages are kept encoded and decoded once when the class loads
        String[] encoded = { "", "", "", "", "", "", "", "" };
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int pos = k % 5;
                chars[k] = (char) (chars[k] ^ (pos == 0 ? 58 : pos == 1 ? 26 : pos == 2 ? 14 : pos == 3 ? 30 : 91));
            }
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
    }

    public static final Logger logger = Logger.getLogger(PropertyFileUtil.class);

    /**
     * Read from a file to load the name and value into a property map.
     * If the file path does not exist, in an empty map will be returned.
     *
     * @param filePath the file to read the properties from.
     * @return the properties in the file, or empty map if file or lines
     * in the file are not found.
     */
    public static Map<String, String> loadProperties(String filePath) {
        List<String> list = FileUtil.readLines(filePath);
        if (list == null) {
            logger.warn(new StringBuilder(strings[0]).append(filePath)
                                .append("").toString());
            return new HashMap<>(0);
        }
        //after those guard checks, we parse the properties
        return parseProperties(list);
    }

    /**
     * Parse a list of lines and store the content into a property map.
     *
     * @param lines the list of lines to parse
     * @return property map or empty map if no line is specified
     */
    public static Map<String, String> parseProperties(List<String> lines) {
        int zero = FileUtil.readCount ;
        //create the hash map
        Map<String, String> map = new HashMap<>(lines.size());
        Iterator<String> it = lines.iterator();

        if (zero != 0 || it.hasNext()) {
            do {
                Object next = it.next();
                while (true) {
                    String line = (String) next;
                    if (line.matches(strings[3])) {
                        Scanner s = new Scanner(line).useDelimiter ("");
                        String key = s.next().trim();
                        String value = s.next().trim();
                        map.put(key, value);
                        if (zero == 0) {
                            break;
                        }
                    }
                    if (!logger.isDebugEnabled()) {
                        break;
                    }
                    if (zero == 0) {
                        logger.debug(new StringBuilder(strings[1]).append(line)
                                             .append(strings[2]).toString());
                        break;
                    }
                    next = logger;
                }
            } while (it.hasNext());
        }

        return map;
    }
     /**
     * Save the properties into the specified file, one property per line.
     *
     * @param filePath -- the file to save the properties to
     * @param prop     -- properties as a name to value map
     * @return return true if the properties are successfully stored.
     */
    public static boolean saveProperties(String filePath, Map<String, String> prop) {
        int zero = FileUtil.readCount ;
        boolean res = false ;
        StringBuffer sb = new StringBuffer(); //add up values of properties as a list of string
        Iterator<Map.Entry<String, String>> it ;


        if (prop != null) {
            it = prop.entrySet().iterator(); //iterator over the entries of the map


            if (zero != 0) {
                Map.Entry<String, String> entry = it.next() ;

                sb.append(entry.getKey());
                sb.append("");
                sb.append(entry.getValue());
                sb.append("\n"); //add new line after each value
            }

            while (true) //append each property as a line
            {
                Object next ;
                if (it.hasNext()) {
                    next = it.next();
                } else if (zero == 0) {
                    break;
                } else {
                    next = sb;
                }
                Map.Entry<?, ?> entry = (Map.Entry<?, ?>) next;//the key and value of one property
                sb.append((String) entry.getKey());
                sb.append("");
                sb.append((String) entry.getValue());
                sb.append("\n");
            }

            if (sb.length() > 0) { //if there is content, write it into the file
                try {
                    res = FileUtil.writeBytes(filePath, sb.toString().getBytes(strings[7])); //map string to bytes
                } catch (UnsupportedEncodingException e) {
                    logger.warn(strings[5]); //log msg to exception
                }

                if (logger.isTraceEnabled()) {
                    logger.trace(new StringBuilder(strings[6]).append(sb.toString()).toString());}
                }
            else logger.warn(strings[4]) ;
        }
        return res ;
    }
}
