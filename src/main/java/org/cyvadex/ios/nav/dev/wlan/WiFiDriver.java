package org.cyvadex.ios.nav.dev.wlan;

import org.cyvadex.ios.common.dev.DeviceConfiguration;
import org.cyvadex.ios.common.dev.DeviceDriver;
import org.cyvadex.ios.nav.dev.MeasurementPack;

/**
 * Интерфейс драйвера беспроводного устройства доступа.
 */
public interface WiFiDriver extends DeviceDriver
{
    /**
     * Возвращает уровень сигнала.
     * @param id Идентификатор.
     * @return Уровень сигнала.
     */
    float getSignal(long id);

    /**
     * Настраивает очередь идентификаторов.
     * @param id Идентификатор.
     * @param value Очередь.
     */
    void setQueuedIds(long id, long[] value);
    
    /**
     * Настраивает список идентификаторов для хранения и фильтрации.
     * @param id Идентификатор.
     * @param value Список идентификаторов.
     */
    void setCachedIds(long id, long[] value);

    /**
     * Возвращает набор измеренных данных.
     * @param id Идентификатор.
     * @return Набор измеренных данных.
     */
    MeasurementPack getPack(long id);

    /**
     * Настраивает SSID.
     * @param id Идентификатор.
     * @param value SSID.
     */
    void setSsid(long id, String value);

    /**
     * Включает/выключает режим сканирования.
     * @param id Идентификатор.
     * @param value Признак включения режима сканирования.
     */
    void setScanning(long id, boolean value);
    
    /**
     * Функция применения конфигурации.
     * @param id  Идентификатор.
     * @param value  Конфигурация.
     * @return  Признак успешности  операции.
     */
    boolean applyConfiguration(long id, DeviceConfiguration value);
    
    /**
     * Настраивает коэффициенты сигналов.
     * @param id Идентификатор.
     * @param value Коэффициенты сигналов.
     */
    void setWeights(long id, float[] value);

    /**
     * Настраивает описание идентификаторов сетей доступа.
     * @param id Идентификатор.
     * @param value Описание идентификаторов сетей доступа.
     */
    void setNames(long id, String[] value);

    /**
     * Настраивает количество попыток поиска.
     * @param id Идентификатор.
     * @param value Количество попыток поиска.
     */
    void setRetryCount(long id, int value);

    /**
     * Настраивает признак активности.
     * @param id Идентификатор.
     * @param value Признак активности.
     */
    void setActive(long id, boolean value);

    /**
     * Проверяет допустимость канала.
     * @param id Идентификатор.
     * @param value Канал.
     * @return 1, если канал допустим.
     */
    int acceptsChannel(long id, int value);

    /**
     * Возвращает дескриптор устройства.
     * @param id Идентификатор.
     * @return Дескриптор устройства.
     */
    long getHandle(long id);

    /**
     * Возвращает параметры конфигурирования сканера.
     * @param id Идентификатор.
     * @return Параметры конфигурирования сканера.
     */
    DeviceConfiguration getConfiguration(long id);

    /**
     * Настраивает периодичность сканирования.
     * @param id Идентификатор.
     * @param value Периодичность сканирования (миллисекунды).
     */
    void setPollInterval(long id, int value);

    /**
     * Возвращает состояние сканера.
     * @param id Идентификатор.
     * @return Признак участия сканера в сканировании.
     */
    int getScanState(long id);

    /**
     * Возвращает признак активности.
     * @param id Идентификатор.
     * @return Признак активности.
     */
    int getActiveState(long id);

    /**
     * Возвращает уровень сигнала.
     * @param id Идентификатор.
     * @return Уровень сигнала.
     */
    int getSignalLevel(long id);

    /**
     * Возвращает признак готовности.
     * @param id Идентификатор.
     * @return Признак готовности.
     */
    int getReadyState(long id);    
}
