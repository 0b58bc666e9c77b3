/* Stand-in for the host IDE platform (not part of this extension): a read/write lock over ReentrantReadWriteLock. */
package oracle.javatools.buffer;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/** Many readers or one writer; each lock call must be paired with its unlock on the same thread. */
public class ReadWriteLock {

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public void readLock() {
        lock.readLock().lock();
    }

    public void readUnlock() {
        lock.readLock().unlock();
    }
}
