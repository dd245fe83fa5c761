package org.cyvadex.ios.nav.dev.system;

import org.cyvadex.ios.common.dev.AbstractEventDevice;

/**
 * Предоставляет доступ к средствам мониторинга функционирования системы.
 */
public abstract class SystemDriverImpl extends AbstractEventDevice
       implements SystemDriver
{
    public static boolean active;
}
