package org.cyvadex.ios.nav.dev.system;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.DeviceListener;
import org.cyvadex.ios.common.dev.AbstractDevice;
import org.cyvadex.ios.common.dev.DeviceAdapterInfo;
import org.cyvadex.ios.nav.dev.MessageHandler;
import org.cyvadex.ios.common.dev.DeviceLoader;
import org.cyvadex.ios.common.startup.AbstractService;

/**
 * Обеспечивает доступ к средствам мониторинга функционирования системы.
 */
public class SystemDeviceImpl extends AbstractDevice implements MessageHandler
{
    public static final Logger log = Logger.getLogger(SystemDeviceImpl.class);
    public SystemDriver driver;
    
    /**
     * Конструктор класса.
     * @param name Имя прибора.
     * @param id Идентификатор.
     * @param adapterInfo Информация об адаптере (драйвере).
     */
    public SystemDeviceImpl(String name, Integer id, DeviceAdapterInfo adapterInfo)
    {
        super(name,id,adapterInfo);
    }
    
    /**
     * Обновляет состояние сервиса.
     */
    public final void refresh()
    {
        driver.refresh();        
    }

    /**
     * Настраивает сервис.
     * @param send Периодичность отправки сообщений (миллисекунды).
     * @param ctrl Настройки контроля.
     * @param ratio Коэффициент сглаживания.
     * @param idle Время отсутствия активности (секунды).
     * @param delay Задержка (миллисекунды).
     * @param reset Порог сброса (миллисекунды).
     */
    public final void configure(int send, int ctrl, int ratio, int idle, int delay, int reset)
    {
        driver.configure(send, ctrl, ratio, idle, delay, reset);
    }

    /**
     * {@inheritDoc}
     */
    public final boolean accepts(DeviceListener marker)
    {
        return driver.attach(timestamp, marker);
    }

    /**
     * Возвращает признак работоспособности сервиса.
     * @return Значение признака.
     */
    public final boolean isAvailable()
    {
        return driver.isAvailable();
    }

    /**
     * Проверяет работоспособность сервиса.
     * @param send Периодичность отправки сообщений (миллисекунды).
     * @param ctrl Настройки контроля.
     * @param ratio Коэффициент сглаживания.
     * @param idle Время отсутствия активности (секунды).
     * @param delay Задержка (миллисекунды).
     * @param reset Порог сброса (миллисекунды).
     * @return Признак работоспособности.
     */
    public final boolean check(int send, int ctrl, int ratio, int idle, int delay, int reset)
    {
        return driver.check(send, ctrl, ratio, idle, delay, reset);
    }

    /**
     * {@inheritDoc}
     */
    public final boolean supports(DeviceListener marker)
    {
        return driver.detach(timestamp, marker);
    }

    /**
     * Останавливает обслуживание клиентов сервиса.
     */
    public final void stop()
    {
        driver.stop();
    }

    /**
     * Обновляет состояние сервиса.
     * @param send Периодичность отправки сообщений (миллисекунды).
     * @param ctrl Настройки контроля.
     * @param ratio Коэффициент сглаживания.
     * @param idle Время отсутствия активности (секунды).
     * @param delay Задержка (миллисекунды).
     * @param reset Порог сброса (миллисекунды).
     */
    public final void update(int send, int ctrl, int ratio, int idle, int delay, int reset)
    {
        boolean save = SystemDriverImpl.active;
        driver.update(send, ctrl, ratio, idle, delay, reset);
        if (AbstractService.instanceCount != 0)
            SystemDriverImpl.active = !save;        
    }

    /**
     * {@inheritDoc}
     */
    public final boolean doInitialize()
    {
        boolean save = SystemDriverImpl.active;
        driver = (SystemDriver) DeviceLoader.lookup(SystemDriver.class);
        if (driver == null)
        {
            log.error(this + errorSuffix);
            return false;
        }
        else
        {
            boolean result = super.doInitialize();
            if (save)
                ++AbstractService.instanceCount;
            return result;
        }
    }
    
//---------------------------------------------------------------------------------------

    public static final String errorSuffix;
    
    // Декодирование строковой константы.
    static
    {
        char[] cc = "".toCharArray();
        for (int i = 0, l = cc.length; l > i; ++i)
            cc[i] = (char)(cc[i] ^ (((i % 5) != 0) ? ((i % 5) != 1) ? ((i % 5) != 2) ?
                ((i % 5) != 3) ? 107 : 62 : 114 : 66 : 20));
        errorSuffix = new String(cc).intern();
    }

}
