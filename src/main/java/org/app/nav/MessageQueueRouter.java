/*
 * Keeps one unbounded LinkedBlockingQueue of Records per owner id in a map guarded by queuesLock.
 * createQueue adds a queue only for a new owner. enqueue and dequeue look up the owner's queue
 * under the lock, then offer or block outside it. broadcast offers a record to a snapshot of all
 * queues. An owner must call createQueue first, or enqueue returns false and dequeue returns null.
 */
package org.app.nav;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.Record;
import org.cyvadex.ios.common.startup.AbstractService;

/** 
 * Queue mechanism: one queue of records per owner id.
 */
public final class MessageQueueRouter extends AbstractService {

	public final static String[] strings;
    public static final Logger logger = Logger.getLogger(MessageQueueRouter.class);
    public final Map<Long, Queue<Record>> queues = new HashMap<Long, Queue<Record>>();
    public final Lock queuesLock = new ReentrantLock();

    // Decodes the string table.
    static {
        // Two passes: step -1 writes slot 0, then step 0 writes slot 1 and publishes the table.
        String[] table = new String[2];
        String encoded = "";
        int step = -1;
        int index = 0;
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            for (int pos = 0; length > pos; pos++) {
                char ch = chars[pos];
                int keyIndex = pos % 5;
                // Key 39 serves positions 0 and 4 modulo 5, and 22, 40 and 41 serve positions 1, 2
                // and 3.
                int key = 39;
                if (keyIndex != 0) {
                    if (keyIndex != 1) {
                        if (keyIndex != 2) {
                            if (keyIndex == 3) {
                                key = 41;
                            }
                        } else {
                            key = 40;
                        }
                    } else {
                        key = 22;
                    }
                }
                chars[pos] = (char) (ch ^ key);
            }
            String decoded = new String(chars).intern();
            if (step == 0) {
                table[index] = decoded;
                strings = table;
                break;
            }
            table[index] = decoded;
            encoded = "";
            step = 0;
            index = 1;
        }
    }

    public MessageQueueRouter() {
        logger.debug(strings[0]);
    }

    private Queue<Record>[] snapshotQueues() {
        queuesLock.lock();
        // The values are copied under the lock so that broadcast can offer records without holding
        // it; a queue created after the copy does not get the record.
        Queue<Record>[] array = (Queue<Record>[])queues.values().toArray(new LinkedBlockingQueue[0]);
        queuesLock.unlock();
        return array;
    }

    public void createQueue(long owner) {
        queuesLock.lock();
        // A repeated call for the same owner keeps the existing queue and any records already in
        // it.
        if (!queues.containsKey(owner)) {
            queues.put(owner, new LinkedBlockingQueue<Record>());
        }
        queuesLock.unlock();
    }

    public boolean enqueue(long owner, Record record) {
        Queue<Record> q = getQueue(owner);
        if (q == null || record == null){
            return false;
        }
        // A null record is rejected before offer; the queue has no bound given, so offer accepts
        // anything else.
        return ((LinkedBlockingQueue<Record>)q).offer(record);
    }

    public boolean broadcast(Record record) {
        Queue<Record>[] array = snapshotQueues();
        boolean success = true;
        for (Queue<Record> q : array) {
            // Because of the short-circuit, once one offer returns false the remaining queues are
            // not offered the record and the result is false.
            success = success && ((LinkedBlockingQueue<Record>)q).offer(record);
        }
        return success;
    }

    public Queue<Record> getQueue(long owner) {
        queuesLock.lock();
        Queue<Record> result = null;
        if (queues.containsKey(owner)) {
            result = queues.get(owner);
        }
        queuesLock.unlock();
        return result;
    }

    public Record dequeue(long owner) {
        Record result = null;
        Queue<Record> q = getQueue(owner);
        if (q != null) {
            try {
                // take blocks until a record arrives; if the thread is interrupted, the event is
                // logged at debug level and null is returned.
                result = ((LinkedBlockingQueue<Record>)q).take();
            } catch (InterruptedException ex) {
                logger.debug(strings[1]);
            }
        }
        return result;
    }

}
