package org.cyvadex.ios.nav.model.base;

import java.io.Serializable;
import java.util.StringTokenizer;

import org.cyvadex.ios.nav.model.ModelGlobals;

/**
* LongLocationId represents the full qualified location of an Entity. A long
* location is produced by concating the local short names of each ancestor
* Entity.
*
*/
public class LongLocationId implements Serializable {

    public static final long serialVersionUID = -4157698401184600347L;

    public LongLocationId(String locationName) {

        shortLocationNames = new String[0];

        if (locationName != null) {
            StringTokenizer tokenizer
                    = new StringTokenizer(locationName, ".");
            int tokenSize = tokenizer.countTokens();

            shortLocationNames = new String[tokenSize];

            for (int i = 0;
                 tokenizer.hasMoreElements() && (i < tokenSize); i++) {

                // note reverse name order of long name
                shortLocationNames[tokenSize - i - 1] = tokenizer.nextToken();
            }
        }
    }

    public final boolean equals(Object object) {

        boolean equals = false;

        if (object == null) {
            return false;
        }

        if (object == this) {
            return true;
        }

        if (object instanceof LongLocationId) {

            LongLocationId id = (LongLocationId) object;

            // check length
            if (shortLocationNames.length == id.shortLocationNames.length) {

                equals = true;

                for (int i = 0;
                     equals && (i < shortLocationNames.length);
                     i++) {

                    equals = shortLocationNames[i]
                             .equals(id.shortLocationNames[i]);
                }
            }

        }

        return equals;
    }

    public final int hashCode() {

        if (cachedHash != 0) {
            return cachedHash;
        }

        for (int i = 0; i < shortLocationNames.length; i++) {
            cachedHash = cachedHash ^ shortLocationNames[i].hashCode();
        }

        return cachedHash;
    }

    /**
     * Resolves the location id against the model's entity tree.
     * @return Entity
     */
    public final Entity resolveEntity() {

        // child iterator and result
        Entity location = ModelGlobals.rootLocation;

        // descend until no child matches or the end of the array
        for (int i = shortLocationNames.length - 1;
             (i >= 0) &&
             (location != null); i--) {

            location = location.getChildByName(shortLocationNames[i]);
        }

        return location;
    }

    public final String toString() {

        StringBuffer buffer
                = new StringBuffer();

        for (int i
             = shortLocationNames.length - 1
                ;
             i >= 0; i--) {

            // include a dot between names
            buffer.append(shortLocationNames[i]);

            if (i > 0) {
                buffer.append('.');
            }
        }

        return buffer.toString();
    }

    /**
     * Short location names, innermost first.
     */
    public String[] shortLocationNames;

    public transient int cachedHash;

}
