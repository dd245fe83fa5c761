/*
 * Holds an AppConfig and a pair of Vector objects created in the constructor; getVectors returns
 * that array itself.
 */
package org.cyvadex.ios.nav.tool;

import java.util.Vector;

public class VectorPair
{

    public final AppConfig context;
    public final Vector vectors[];

    public VectorPair(AppConfig appconfig)
    {
        context = appconfig;
        vectors = new Vector[2];
        int i = 0;
        // With AppConfig.disabled false, the loop creates vectors[0] and vectors[1].
        if(AppConfig.disabled || i < vectors.length)
        {
            do
            {
                vectors[i] = new Vector();
            } while(++i < vectors.length);
        }
    }

    public static Vector[] getVectors(VectorPair pair)
    {
        return pair.vectors;
    }

}
