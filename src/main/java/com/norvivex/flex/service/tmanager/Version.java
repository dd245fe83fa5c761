/*
 * Packs version, build, patch into one int; 1,2,3 gives 0x010203.
 */
package com.norvivex.flex.service.tmanager;

public class Version
{
    static public int toRaw(int version, int build, int patch)
    {
        return (version << 16) | (build << 8) | patch;
    }
}
