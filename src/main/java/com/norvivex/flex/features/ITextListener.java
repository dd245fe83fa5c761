/*
 * Callback that receives a scanned tag as a string.
 */
package com.norvivex.flex.features;

public interface ITextListener {
    void onTagScaned(String str);
}
