package com.norvivex.flex.service.connection.loop;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Runs a blocking connect on a helper thread and waits at most timeout ms for it. The returned
 * socket may be unconnected if the attempt failed or ran out of time.
 */
public class SocketConnectTimeout {

    /**
     * Создаёт сокет и заставляет его сразу же попытаться соединиться с удалённым адресом,
     * но с ограничением в {@code timeout} миллисекунд
     * @param host хост
     * @param port порт
     * @param timeout таймаут, МС
     * @return сокет
     */
    public static Socket connect(String host, int port, int timeout) throws IOException {
        final Object monitor = new Object();

        /* final чтобы {@code Runnable} его увидел */
        final Socket socket = new Socket();

        /* поток, который просто будет вызывать {@code connect} для нашего Сокета */
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    socket.connect(new InetSocketAddress(host, port), timeout);
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
                synchronized (monitor) {
                    monitor.notifyAll();
                }
            }
        });

        // The thread starts while the monitor is held, so its notifyAll cannot happen before
        // wait() releases the lock.
        synchronized (monitor) {
            thread.start();
            try {
                // Returns early once the helper notifies. With timeout 0 it waits until notified.
                monitor.wait(timeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /* прерываем поток */
        thread.interrupt();
        try {
            // Blocks until connect() returns. Its own timeout bounds the wait.
            thread.join(); /* поток мог не сразу перейти в состояние {@code interrupt} */
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return socket;
    }
}
