/*
 * Keeps pending invalidations with one InvalidationRecord per directory URL key; any new record
 * for a directory that is already present is merged into the existing one rather than stored
 * beside it. invalidateFile and invalidateDirectory return false when the existing record already
 * covers the request, so callers can tell whether anything changed. drain hands the current map to
 * a new queue and starts an empty one, letting a consumer work on a snapshot while more changes
 * arrive. mergeFrom folds another queue back in, and coalesce folds subdirectory entries into
 * recursive ancestors. size counts directories, not files.
 */
package oracle.ideimpl.file;

import java.net.URL;
import java.util.AbstractCollection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import oracle.ide.net.URLFileSystem;
import oracle.ide.net.URLKey;

/**
 * Not thread safe.
 * This collection holds invalidation records, keyed by directory.
 */
public final class InvalidationQueue extends AbstractCollection<InvalidationRecord> {
    /**
     * Not final because drain swaps in a new map.
     */
    private Map<URLKey, InvalidationRecord> records;
    
    public InvalidationQueue() {
        records = new HashMap<URLKey, InvalidationRecord>(5);
    }

    private InvalidationQueue(final Map<URLKey, InvalidationRecord> records) {
        this.records = records;
    }

    /**
     * Files are keyed under their parent directory. For example, invalidating /p/a.txt with
     * isBufferChange true twice stores {a.txt: true} under /p the first time, and the second call
     * finds that entry and returns false.
     */
    public boolean invalidateFile(final URL file, final boolean isBufferChange) {
        final URL   dir     = URLFileSystem.getParent(file);
        final URLKey dirKey = URLKey.getInstance(dir);
        final InvalidationRecord oldRec = records.get(dirKey);
        final URLKey fileKey = URLKey.getInstance(file);
        
        // The buffer-change flag must match exactly; a file already recorded with the other flag
        // goes on to the merge.
        if (oldRec != null && oldRec.isFileInvalid(fileKey, isBufferChange)) {
            return false;
        }
        
        final InvalidationRecord newRec =
            InvalidationRecord.get(dir, file, isBufferChange);
        final InvalidationRecord rec;
        
        if (oldRec != null) {
            // mergeTo keeps the existing record's directory URL, so the key and the record's
            // directory stay consistent.
            rec = newRec.mergeTo(oldRec);
        } else {
            rec = newRec;
        }
        
        records.put(dirKey, rec);
        return true;
    }

    /**
     * Returns false when the existing record is already directory-invalid with the same recursive
     * flag and either a missing hint pair or a matching rename hint.
     */
    public boolean invalidateDirectory(final URL dir,
                                       final boolean recursive,
                                       final URL renameHintFrom,
                                       final URL renameHintTo) {
        final URLKey dirKey = URLKey.getInstance(dir);
        final InvalidationRecord oldRec = records.get(dirKey);
        
        if (oldRec != null && 
            oldRec.isDirectoryInvalid(recursive, renameHintFrom, renameHintTo)) {
            return false;
        }
        
        final InvalidationRecord newRec =
            InvalidationRecord.get(dir, recursive, renameHintFrom, renameHintTo);
        final InvalidationRecord rec;
        
        if (oldRec != null) {
            rec = newRec.mergeTo(oldRec);
        } else {
            rec = newRec;
        }
        
        records.put(dirKey, rec);
        return true;
    }

    /**
     * Always merges and reports true, even when the merge leaves the record's content unchanged.
     */
    @Override
    public boolean add(final InvalidationRecord rec) {
        final URLKey dirKey = URLKey.getInstance(rec.getDirectory());
        final InvalidationRecord oldRec = records.get(dirKey);        
        final InvalidationRecord newRec;
        
        if (oldRec != null) {
            newRec = rec.mergeTo(oldRec);
        } else {
            newRec = rec;
        }
        
        records.put(dirKey, newRec);
        return true;
    }

    @Override
    public int size() {
        return records.size();
    }

    @Override
    public boolean contains(final Object obj) {
        if (obj instanceof InvalidationRecord) {
            final InvalidationRecord rec = (InvalidationRecord)obj;
            // InvalidationRecord does not override equals, so this is an identity test: a record
            // that has since been merged into another is no longer found.
            final InvalidationRecord inQueue =
                records.get(URLKey.getInstance(rec.getDirectory()));
            return obj.equals(inQueue);
        } else {
            return false;
        }
    }

    @Override
    public boolean remove(final Object obj) {
        if (obj instanceof InvalidationRecord) {
            final InvalidationRecord rec = (InvalidationRecord)obj;
            final URLKey dirKey = URLKey.getInstance(rec.getDirectory());
            final InvalidationRecord inQueue = records.get(dirKey);

            // The same identity test as contains, so only the exact stored instance is removed.
            if (obj.equals(inQueue)) {
                records.remove(URLKey.getInstance(inQueue.getDirectory()));
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isEmpty() {
        return records.isEmpty();
    }

    @Override
    public void clear() {
        records.clear();
    }

    /**
     * The returned queue takes ownership of the old map without copying it; this queue continues
     * with an empty map.
     */
    public InvalidationQueue drain() {
        final InvalidationQueue result = new InvalidationQueue(records);
        records = new HashMap<URLKey, InvalidationRecord>(5);
        return result;
    }
    
    /**
     * other is read but not changed, and its records may end up stored here as the same instances.
     */
    public void mergeFrom(final InvalidationQueue other) {
        for (final Entry<URLKey, InvalidationRecord> otherEntry :
             other.records.entrySet()) {
            final URLKey dirKey = otherEntry.getKey();
            final InvalidationRecord otherInv = otherEntry.getValue();
            final InvalidationRecord thisInv = records.get(dirKey);

            final InvalidationRecord mergedInv;
            if (thisInv != null) {
                mergedInv = otherInv.mergeTo(thisInv);
            } else {
                mergedInv = otherInv;
            }

            records.put(dirKey, mergedInv);
        }
    }

    // O(n^2)
    /**
     * Optimize this queue by merging entries for directories that lie
     * beneath a recursively invalidated directory in the queue into
     * that directory's entry, and removing them.
     */
    public void coalesce() {
        // With fewer than two entries no directory can contain another.
        if (records.size() <= 1) {
            return;
        }

        final Iterator<Entry<URLKey, InvalidationRecord>> removeFrom =
            records.entrySet().iterator();

        outer:
        while (removeFrom.hasNext()) {
            final Entry<URLKey, InvalidationRecord> child = removeFrom.next();
            // Remove any included subdirectories
            for (final Entry<URLKey, InvalidationRecord> parent :
                 records.entrySet()) {
                // The reference check skips pairing an entry with itself. For example, with /a
                // recursive and /a/b present, /a/b is merged into /a's entry and its own entry is
                // removed.
                if ((child != parent) && parent.getValue().isRecursive() &&
                    URLFileSystem.isBaseURLFor(parent.getKey().toURL(),
                                               child.getKey().toURL())) {
                    // Merge the child into the parent
                    parent.setValue(child.getValue().mergeTo(parent.getValue()));
                    // Removal goes through the outer iterator, and the continue leaves the inner
                    // loop at once, so the inner iteration never resumes over the changed map;
                    // setValue changes only a value, which is allowed during iteration.
                    removeFrom.remove();
                    continue outer;
                }
            }
        }
    }

    @Override
    public Iterator<InvalidationRecord> iterator() {
        // Removal through this iterator deletes the directory's entry from the backing map.
        return new Iterator<InvalidationRecord>() {
            private final Iterator<Entry<URLKey, InvalidationRecord>> iterator =
                records.entrySet().iterator();

            public boolean hasNext() {
                return iterator.hasNext();
            }

            public InvalidationRecord next() {
                return iterator.next().getValue();
            }

            public void remove() {
                iterator.remove();
            }
        };
    }
    
}
