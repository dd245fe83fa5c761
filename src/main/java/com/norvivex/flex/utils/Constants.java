/*
 * Holds one shared string constant, the name of the Bearer authorization scheme.
 */
package com.norvivex.flex.utils;

public interface Constants {

    String SERVER_KEYWORD = "Bearer";

}
