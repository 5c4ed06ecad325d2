package oracle.cloud.messaging.util;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.messaging.MessagingException;

/**
 * Lock-free, thread-safe representation of map from String keys to Objects of
 * type E that maintains insertion order. NOTE: Only the most basic functions
 * are implemented. Warning to developers: Do not add non-concurrent methods
 * without due diligence.
 * 
 * 
 * @param <E> element type
 */
public class MapList<E> extends ConcurrentLinkedQueue<E> {

    private static final Logger logger
            = Logger.getLogger(MapList.class.getName());

    private static final long serialVersionUID = 1000000L;
    
    private ConcurrentSkipListMap<String, E> map
            = new ConcurrentSkipListMap<String, E>();

    public MapList() {
        // nothing
    }

    public void addByKey(String key, E e) {
        if (key == null) {
            throw new IllegalArgumentException("key == null");
        }
        if (e == null) {
            throw new IllegalArgumentException("e == null");
        }
        // This check and the put below are separate steps, so two threads can both pass it with
        // the same key; the put only adds when the key is still absent.
        if (map.containsKey(key)) {
            logger.log(Level.WARNING, "Attempt to add an object by key '"
                + key + "' which is already in the MapList; ignored.",
                new Exception("Attempt to add an object by key '"
                + key + "' which is already in the MapList; ignored."));
            return;
        }
        // If another thread put the key after the check, only that thread's element is queued,
        // which keeps the queue from holding two entries for one key.
        if (map.putIfAbsent(key, e) == null) {
            add(e);
        } else {
            logger.log(Level.WARNING, "Concurrent add of an object with key '"
                + key + "'", new MessagingException(
                    "Concurrent add of an object with key '" + key + "'"));
        }        
    }

    public void removeByKey(String key) {
        if (key == null) {
            throw new IllegalArgumentException("key == null");
        }
        E e = map.get(key);
        if (e == null) {
            return;
        }
        map.remove(key);
        // The queue removes an element found by equals, so the first equal element goes, which may
        // not be the one stored under this key.
        remove(e);
    }

    public E getByKey(String key) {
        if (key == null) {
            throw new IllegalArgumentException("key == null");
        }
        return map.get(key);
    }

}
