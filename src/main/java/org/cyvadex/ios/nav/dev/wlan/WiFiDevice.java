package org.cyvadex.ios.nav.dev.wlan;

import org.cyvadex.ios.common.dev.WiFiDeviceConfiguration;
import org.cyvadex.ios.nav.dev.ChannelGate;
import org.cyvadex.ios.nav.dev.FrameHandler;
import org.cyvadex.ios.nav.dev.PackProvider;
import org.cyvadex.ios.nav.dev.ScannerDevice;
import org.cyvadex.ios.nav.pos.Position3D;

/**
 * Интерфейс беспроводного устройства доступа.
 */
public interface WiFiDevice extends FrameHandler, ScannerDevice,
       PackProvider, ChannelGate
{
    /**
     * Возвращает минимальный уровень фильтрации (дБм).
     * @return Минимальный уровень фильтрации (дБм).
     */
    float getMinSignal();
    
    /**
     * Возвращает интервал опроса (миллисекунды).
     * @return Интервал опроса (миллисекунды).
     */
    long getTimestamp();
    
    /**
     * Возвращает масштаб данных.
     * @return Масштаб данных.
     */
    float getScale();
    
    /**
     * Возвращает позицию.
     * @param counter Счётчик шагов сканирования.
     * 
     * @return Позиция.
     */
    Position3D getPosition(long counter);
    
    /**
     * Настраивает коэффициенты сигналов.
     * @param values Коэффициенты сигналов.
     */
    void setWeights(float[] values);
    
    /**
     * Настраивает интервал опроса.
     * @param interval Интервал опроса (миллисекунды).
     */
    void setPollInterval(int interval);
    
    /**
     * Настраивает список идентификаторов для хранения и фильтрации.
     * @param ids Список идентификаторов.
     */
    void setCachedIds(long[] ids);
    
    /**
     * Настраивает очередь идентификаторов.
     * @param queue Очередь.
     */
    void setQueuedIds(long[] queue);
    
    /**
     * Настраивает SSID.
     * @param ssid SSID.
     */
    void setSsid(String ssid);
    
    /**
     * Включает/выключает режим сканирования.
     * @param value Признак включения режима сканирования.
     */
    void setScanning(boolean value);        
    
    /**
     * Настраивает описание идентификаторов сетей доступа.
     * @param names Описание идентификаторов сетей доступа.
     */
    void setNames(String[] names);

    /**
     * Возвращает количество попыток поиска.
     * @return Количество попыток поиска.
     */
    int getRetryCount();
        
    /**
     * Настраивает количество попыток поиска.
     * @param count Количество попыток поиска.
     */
    void setRetryCount(int count);
    
    /**
     * Возвращает параметры конфигурирования устройства.
     * @return Параметры конфигурирования устройства.
     */
    WiFiDeviceConfiguration getConfiguration();

    /**
     * Возвращает дескриптор устройства.
     * @return Дескриптор устройства.
     */
    long getHandle();
}
