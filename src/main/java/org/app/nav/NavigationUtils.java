/*
 * Final class with no members.
 */
package org.app.nav;

public final class NavigationUtils {
}
