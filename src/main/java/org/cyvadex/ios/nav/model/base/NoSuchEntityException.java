package org.cyvadex.ios.nav.model.base;

/**
* Exception which is thrown when no such entity exists.
*/
public class NoSuchEntityException extends Exception {

    public static final long serialVersionUID = 1;
}
