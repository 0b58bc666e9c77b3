/*
 * Describes what is stale under one directory: whether its listing is invalid, whether that
 * extends to its descendants, which files changed (each with a buffer-change flag), and rename
 * hints from old file keys to new ones. The static get factories build records for a single
 * change. merge combines two records into a new one that keeps the target's directory, ORs the
 * directory and recursive flags, ANDs the per-file flags and chains rename hints. All fields are
 * final, but when one side is empty a merge reuses the other side's map, so records can share map
 * instances and mutating a map returned by a getter could affect more than one record.
 */
package oracle.ideimpl.file;

import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import oracle.ide.net.URLFileSystem;
import oracle.ide.net.URLKey;

public final class InvalidationRecord {
    /**
     * A directory-only invalidation with no file entries and no hints.
     */
    public static InvalidationRecord get(final URL directory,
                                         final boolean recursive) {
        return new InvalidationRecord(directory, true, recursive,
                                      Collections.<URLKey, Boolean>emptyMap(),
                                      Collections.<URLKey, URLKey>emptyMap());
    }

    /**
     * One changed file with its buffer flag set to false, and the directory itself left valid.
     */
    public static InvalidationRecord get(final URL directory, final URL file) {
        final Map<URLKey, Boolean> map = new HashMap<URLKey, Boolean>();
        map.put(URLKey.getInstance(file), false);
        return new InvalidationRecord(directory, false, false, map,
                                      Collections.<URLKey, URLKey>emptyMap());
    }

    /**
     * Marks the directory invalid and records renameHintFrom as a changed file with the flag
     * false; a hint is added only when renameHintTo is non-null.
     */
    public static InvalidationRecord get(final URL directory,
                                         final boolean recursive,
                                         final URL renameHintFrom,
                                         final URL renameHintTo) {
        final URLKey fileKey = URLKey.getInstance(renameHintFrom);
        final Map<URLKey, Boolean> files = new HashMap<URLKey, Boolean>();
        files.put(fileKey, false);
        final Map<URLKey, URLKey> renameHints;
        if (renameHintTo != null) {
            renameHints = new HashMap<URLKey, URLKey>();
            renameHints.put(fileKey, URLKey.getInstance(renameHintTo));
        } else {
            renameHints = Collections.emptyMap();
        }

        return new InvalidationRecord(directory, true, recursive, files, renameHints);
    }

    public static InvalidationRecord get(final URL directory,
                                         final URL file,
                                         final boolean isBufferChange) {
        return get(directory, URLKey.getInstance(file), isBufferChange);
    }

    /**
     * Holds a single file entry whose value is the given buffer-change flag.
     */
    public static InvalidationRecord get(final URL directory,
                                         final URLKey file,
                                         final boolean isBufferChange) {
        final Map<URLKey, Boolean> map = new HashMap<URLKey, Boolean>();
        map.put(file, isBufferChange);
        return new InvalidationRecord(directory, false, false, map,
                                      Collections.<URLKey, URLKey>emptyMap());
    }


    private InvalidationRecord(final URL directory,
                               final boolean directoryInvalid,
                               final boolean recursive,
                               final Map<URLKey, Boolean> files,
                               final Map<URLKey, URLKey> renameHints) {
        this.directory = directory;
        this.directoryInvalid = directoryInvalid;
        this.recursive = recursive;
        this.files = files;
        this.renameHints = renameHints;
    }

    public URL getDirectory() {
        return directory;
    }

    public boolean isDirectoryInvalid() {
        return directoryInvalid;
    }

    public boolean isRecursive() {
        return recursive;
    }

    /**
     * True only when exactly one file is listed and the directory itself is not invalid.
     */
    public boolean isSingleFileInvalid() {
        return !directoryInvalid && files.size() == 1;
    }

    public Map<URLKey, Boolean> getFiles() {
        return files;
    }

    public Map<URLKey, URLKey> getRenameHints() {
        return renameHints;
    }

    public InvalidationRecord mergeTo(final InvalidationRecord other) {
        return merge(this, other);
    }

    public boolean isFileInvalid(final URLKey file,
                                 final boolean isBufferChange) {
        final Boolean val = files.get(file);
        // For example, a file stored with true, queried with false, gives false.
        return (val != null && isBufferChange == val);
    }

    public boolean isDirectoryInvalid(final boolean recursive,
                                      final URL renameHintFrom,
                                      final URL renameHintTo) {
        // Covered only if this record is directory-invalid with the same recursive flag. When
        // either hint is missing, no rename check is made; when both are given, this record must
        // map the source to a URL equal to the destination.
        if (!directoryInvalid) {
            return false;
        }

        if (recursive != this.recursive) {
            return false;
        }

        if (renameHintFrom == null || renameHintTo == null) {
            return true;
        }
        
        if (renameHints.isEmpty()) {
            // Hints specified, but this record lacks rename hints
            return false;
        }

        final URLKey newURL =
            renameHints.get(URLKey.getInstance(renameHintFrom));

        return newURL != null &&
               URLFileSystem.equals(newURL.toURL(), renameHintTo);
    }

    private static InvalidationRecord merge(final InvalidationRecord from,
                                            final InvalidationRecord to) {
        final Map<URLKey, Boolean> newFiles;

        // When one side has no files, the other side's map is reused as it is, without copying.
        if (from.files.isEmpty() && to.files.isEmpty()) {
            newFiles = Collections.emptyMap();
        } else if (from.files.isEmpty()) {
            newFiles = to.files;
        } else if (to.files.isEmpty()) {
            newFiles = from.files;
        } else {
            newFiles = new HashMap<URLKey, Boolean>(to.files);
            for (final Entry<URLKey, Boolean> entry : from.files.entrySet()) {
                final URLKey key = entry.getKey();
                final boolean newVal = entry.getValue();
                final Boolean oldVal = to.files.get(key);
                // A missing old value counts as true, so a flag stays true only when it is true on
                // both sides. For example, from {a: true} merged with to {a: false, b: true} gives
                // {a: false, b: true}.
                final boolean mergedVal = newVal && ((oldVal == null) || oldVal);
                newFiles.put(key, mergedVal);
            }
        }

        final Map<URLKey, URLKey> newHints;

        if (from.renameHints.isEmpty() && to.renameHints.isEmpty()) {
            newHints = Collections.emptyMap();
        } else if (from.renameHints.isEmpty()) {
            newHints = to.renameHints;
        } else if (to.renameHints.isEmpty()) {
            newHints = from.renameHints;
        } else {
            // Chain renames where one hint's destination is another hint's
            // source; otherwise keep the hints side by side.
            newHints = new HashMap<URLKey, URLKey>(from.renameHints);
            final Map<URLKey, URLKey> reversedFrom = 
                Utils.reverse(newHints);

            for (final Entry<URLKey, URLKey> toEntry :
                 to.renameHints.entrySet()) {                    
                // Looks up this entry's destination among from's sources: with to a→b and from
                // b→c, the merge becomes a→c and b→ is dropped.
                URLKey fromDest = newHints.get(toEntry.getValue());

                if (fromDest != null) {             
                    newHints.remove(toEntry.getValue());
                    newHints.put(toEntry.getKey(), fromDest);
                } else {                    
                    // Tried only when the first lookup misses; a hit adds an entry from the value
                    // that reversedFrom yields to this hint's destination.
                    fromDest = reversedFrom.get(toEntry.getKey());
                    if (fromDest != null) {
                        newHints.put(fromDest, toEntry.getValue());
                    } else {
                        // Operations did not involve the same 
                        // source files so there's nothing to merge
                        newHints.put(toEntry.getKey(), toEntry.getValue());
                    }
                }
            }
        }
        
        // Invalidity and recursion are ORed, so merging never narrows the scope of either record.
        final boolean newDirInvalid = from.directoryInvalid || to.directoryInvalid;
        final boolean newRecursive = from.recursive || to.recursive;

        return
            new InvalidationRecord(to.directory, newDirInvalid,
                                   newRecursive, newFiles, newHints);
    }

    private final URL directory;
    private final boolean directoryInvalid;
    private final boolean recursive;
    private final Map<URLKey, Boolean> files;
    private final Map<URLKey, URLKey> renameHints;
}
