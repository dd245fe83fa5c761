/*
 * Declares an empty public class with no fields or methods.
 */
package org.cyvadex.ios.nav.dev;

public class NavDevStub {
}
