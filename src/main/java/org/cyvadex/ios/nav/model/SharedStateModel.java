/*
 * Serializable abstract base with a fixed serialVersionUID and one static flag shared by every
 * subclass.
 */
package org.cyvadex.ios.nav.model;

import java.io.Serializable;

/**
 * Abstract serializable model base.
 */
public abstract class SharedStateModel implements Serializable {

    public static boolean sharedFlag;

    public static final long serialVersionUID = 1480199686269131474L;
}
