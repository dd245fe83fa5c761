package org.cyvadex.ios.nav.dev.system;

import org.cyvadex.ios.common.dev.DeviceDriver;

/**
 * Определяет интерфейс доступа к сервису мониторинга
 * функционирования системы.
 */
public interface SystemDriver extends DeviceDriver
{
    /**
     * Обновляет состояние сервиса.
     */
    void refresh();

    /**
     * Настраивает сервис.
     * @param send Периодичность отправки сообщений (миллисекунды).
     * @param ctrl Настройки контроля.
     * @param ratio Коэффициент сглаживания.
     * @param idle Время отсутствия активности (секунды).
     * @param delay Задержка (миллисекунды).
     * @param reset Порог сброса (миллисекунды).
     */
    void configure(int send, int ctrl, int ratio, int idle, int delay, int reset);

    /**
     * Возвращает признак работоспособности сервиса.
     * @return Значение признака.
     */
    boolean isAvailable();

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
    boolean check(int send, int ctrl, int ratio, int idle, int delay, int reset);

    /**
     * Останавливает обслуживание клиентов сервиса.
     */
    void stop();

    /**
     * Обновляет состояние сервиса.
     * @param send Периодичность отправки сообщений (миллисекунды).
     * @param ctrl Настройки контроля.
     * @param ratio Коэффициент сглаживания.
     * @param idle Время отсутствия активности (секунды).
     * @param delay Задержка (миллисекунды).
     * @param reset Порог сброса (миллисекунды).
     */
    void update(int send, int ctrl, int ratio, int idle, int delay, int reset);
}
