package org.cyvadex.ios.nav.dev.wlan;

import org.cyvadex.ios.common.dev.AbstractEventDevice;

/**
 * Базовый класс драйвера беспроводного устройства доступа.
 */
public abstract class WiFiDriverImpl extends AbstractEventDevice implements WiFiDriver 
{
    public static int counter;
}
