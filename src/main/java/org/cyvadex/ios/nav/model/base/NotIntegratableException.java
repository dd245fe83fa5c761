package org.cyvadex.ios.nav.model.base;

/**
 * Exception which is thrown when an integration of entities is not possible.
 */
public class NotIntegratableException extends Exception {

    public static final long serialVersionUID = 1;
}
