package oracle.ide.file;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import net.jcip.annotations.NotThreadSafe;

import oracle.ide.net.JarUtil;
import oracle.ide.net.URLFactory;
import oracle.ide.net.URLFileSystem;
import oracle.ide.net.URLPath;
import oracle.javatools.util.NullArgumentException;

/**
 * Represents a path composed of zero or more {@linkplain FileSet file sets}.
 * To obtain an instance of type {@code Path}, use one of the static factory
 * methods.
 * <p>
 * This class is <strong>not thread safe</strong>.
 */
@NotThreadSafe
public final class Path extends ArrayList<FileSet> {
    /**
     * Creates an empty {@code Path}.
     * @return A new empty {@code Path}; never {@code null}.
     */
    public static Path getInstance() {
        return new Path();
    }

    /**
     * Creates an empty {@code Path} with the specified initial capacity.
     * @param initialCapacity The initial capacity of the file set.
     * @return A new {@code Path} with the specified initial capacity; never
     * {@code null}.
     * @throws IllegalArgumentException If {@code initialCapacity} is negative.
     */
    public static Path getInstance(int initialCapacity) {
        return new Path(initialCapacity);
    }

    /**
     * Creates a {@code Path} from the supplied file sets.
     * @param fileSets Zero or more file sets.
     * @return A new {@code Path}, possibly empty; never {@code null}.
     * @throws NullArgumentException If {@code fileSets} contains {@code null}.
     */
    public static Path getInstance(final FileSet... fileSets) {
        // Every element is checked before construction, so a null never leaves a partly built
        // path.
        for (final FileSet fileSet : fileSets) {
            if (fileSet == null)
                throw new NullArgumentException("null file set");
        }
        return new Path(fileSets);
    }

    /**
     * Creates a {@code Path} from a {@link URLPath full-featured}
     * <strong>compatibility class</strong>.
     * <p>
     * This factory is to be used <strong>only</strong> during legacy
     * feature migration.
     * @param legacyPath A legacy {@code URLPath}.
     * @return A new {@code Path} representation of {@code legacyPath};
     * never {@code null}.
     * @throws NullArgumentException If {@code legacyPath} is {@code null}.
     * @see URLPath
     */
    public static Path getInstance(final URLPath legacyPath) {
        if (legacyPath == null)
            throw new NullArgumentException("null url path");

        Path path;
        // Holding the legacy path's iterator lock keeps its size and contents stable, so the
        // capacity taken here matches the URLs iterated below.
        synchronized (legacyPath.iteratorLock()) {
            path = new Path(legacyPath.size());
            for (final URL url : legacyPath) {
                path.add(FileSet.getInstance(url));
            }
        }
        return path;
    }

    /**
     * Creates a {@code Path} from the supplied file sets.
     * @param fileSets A collection of zero or more file sets.
     * @return A new {@code Path}, possibly empty; never {@code null}.
     * @throws NullArgumentException If {@code fileSets} is or contains {@code null}.
     */
    public static Path getInstance(final Collection<FileSet> fileSets) {
        if (fileSets == null)
            throw new NullArgumentException("null fileSets");

        // Every element is checked before construction, so a null never leaves a partly built
        // path.
        for (final FileSet fileSet : fileSets) {
            if (fileSet == null)
                throw new NullArgumentException("null file set");
        }
        return new Path(fileSets);
    }

    /**
     * Gets the (possibly empty) path named by the specified system property.
     * @param propertyName The name of a system property. A string representing
     * of a path, as determined by calling {@link File#pathSeparator}.
     * @return     The {@code Path} identified by {@code propertyName}, or
     * a new empty {@code Path}; never {@code null}.
     * @see System#getProperty(java.lang.String)
     */
    public static Path getPath(final String propertyName) {
        final String property = System.getProperty(propertyName);
        // An unset property gives an empty path rather than an exception.
        return property == null ? new Path() : toPath(property);
    }

    /**
     * Gets the (possibly empty) path named by the specified system property
     * using the specified separator.
     * @param propertyName The name of a system property. A string representing
     * of a path, as determined by calling {@code separator}.
     * @param separator A separator character.
     * @return     The {@code Path} identified by {@code propertyName}, or
     * a new empty {@code Path}; never {@code null}.
     * @see #getPath(java.lang.String)
     * @see #toPath(java.lang.String, char)
     */
    public static Path getPath(final String propertyName,
                               final char separator) {
        final String property = System.getProperty(propertyName);
        // An unset property gives an empty path rather than an exception.
        return property == null ? new Path() : toPath(property, separator);
    }

    /**
     * Creates a {@code Path} for the supplied path string. Zero or more URLs
     * are constructed from the path string. Blank path elements are ignored.
     * <p>
     * The path string is split into identifiable paths, as determined
     * by {@link File#pathSeparator}.
     * @param pathString A string representing of a valid path, as determined
     * by calling {@link File#pathSeparator}.
     * @return A new {@code Path}, possibly empty; never {@code null}.
     * @throws NullArgumentException If {@code pathString} is {@code null}.
     */
    public static Path toPath(final String pathString) {
        if (pathString == null)
            throw new NullArgumentException("null path");

        return toPathImpl(pathString, File.pathSeparator);
    }

    /**
     * Creates a {@code Path} for the supplied path string using the specified
     * separator. Zero or more URLs are constructed from the path string.
     * Blank path elements are ignored.
     * <p>
     * The path string is split into identifiable paths, as determined
     * by {@code separator}.
     * @param pathString A string representing of a valid path, as determined
     * by calling {@code separator}.
     * @param separator A separator character.
     * @return A new {@code Path}, possibly empty; never {@code null}.
     * @throws NullArgumentException If {@code pathString} is {@code null}.
     */
    public static Path toPath(final String pathString, final char separator) {
        if (pathString == null)
            throw new NullArgumentException("null path");

        // The char becomes a one-character string for the shared splitter.
        return toPathImpl(pathString, "" + separator);
    }

    /**
     * Returns a {@code Path} for the supplied path string and separator.
     * Zero or more URLs are constructed from the path string. Blank path
     * elements are ignored; archives and directories become file set roots.
     * @param pathString The path string.
     * @param separator The separator character.
     *
     * @return the Path for the given string and separator.
     */
    private static Path toPathImpl(final String pathString,
                                   final String separator) {
        final Path p = new Path();
        // Pattern.quote makes the separator literal, so regex metacharacters such as '|' or '.'
        // split as plain characters. For example, "a|b" with '|' gives ["a", "b"]. Adjacent
        // separators yield blank entries, which the loop below skips.
        final String[] entries = pathString.split(Pattern.quote(separator));
        if (entries != null && entries.length > 0) {
            for (String entry : entries) {
                // Whitespace-only entries are skipped, so "a: :b" produces two file sets.
                if (entry.trim().isEmpty())
                    continue;
                File f = new File(entry);
                // Archive entries become jar URLs and everything else becomes a directory URL
                // before canonicalization; the canonical URL is the file set's root as it is.
                URL url = JarUtil.isArchive(entry) ? URLFactory.newJarURL(f, null) : URLFactory.newDirURL(f);
                url = URLFileSystem.canonicalize(url);
                p.add(FileSet.getInstance(url));
            }
        }
        return p;
    }

    // Mirrors the list contents for fast lookups and duplicate rejection.
    private final Set<FileSet> fileSets;

    /**
     * Constructs an empty {@code Path}. This method is private; use
     * the static factories.
     */
    private Path() {
        this.fileSets = new HashSet<FileSet>();
    }

    /**
     * Constructs an empty {@code Path} with the specified initial
     * capacity.
     * @param initialCapacity The initial capacity.
     * @throws IllegalArgumentException If {@code initialCapacity} is negative.
     */
    private Path(final int initialCapacity) {
        super(initialCapacity);
        // The mirror set is sized like the list, and a negative capacity is rejected by ArrayList
        // first.
        this.fileSets = new HashSet<FileSet>(initialCapacity);
    }

    /**
     * Constructs a {@code Path} from the supplied file sets.
     * @param fileSets Zero or more file sets.
     * @throws NullArgumentException If {@code fileSets} contains {@code null}.
     */
    private Path(final FileSet... fileSets) {
        super(fileSets.length);
        this.fileSets = new HashSet<FileSet>(fileSets.length);
        // Going through add drops repeated file sets, keeping the first occurrence and its
        // position.
        for (final FileSet fileSet : fileSets) {
            this.add(fileSet);
        }
    }

    /**
     * Constructs a {@code Path} from the supplied file sets.
     * @param fileSets A collection of zero or more file sets.
     * @throws NullArgumentException If {@code fileSets} contains {@code null}.
     */
    private Path(final Collection<FileSet> fileSets) {
        super(fileSets.size());
        this.fileSets = new HashSet<FileSet>(fileSets.size());
        for (final FileSet fileSet : fileSets) {
            // Going through add drops repeated file sets, keeping the first occurrence and its
            // position.
            this.add(fileSet);
        }
    }

    /**
     * Returns {@code true} if any file set of this path contains the
     * specified URL. This is an <strong>O(n)</strong> operation. See
     * {@link FileSet#contains(java.net.URL)}.
     * @return {@code true} if any file set contains the specified URL.
     * @param url The URL.
     * @see FileSet#contains(java.net.URL)
     */
    public boolean contains(final URL url) {
        // This checks resource membership inside each file set, unlike contains(Object), which
        // tests whether a file set itself is an element.
        for (final FileSet fileSet : this) {
            if (fileSet.contains(url))
                return true;
        }
        return false;
    }

    /**
     * Translates the supplied URL to a relative path that is a member
     * of this {@code Path}. A relative path is the resource path relative to
     * the containing {@linkplain FileSet file set}; see
     * {@link FileSet#getRelativePath(java.net.URL)}.
     * @param url The URL to translate.
     * @return The resource path relative to the containing file set; possibly
     * {@code null}.
     * @see FileSet#getRelativePath(java.net.URL)
     */
    public String toRelativePath(final URL url) {
        // The first file set in list order that yields a path wins, so the order of the path
        // decides which relative path is returned.
        for (final FileSet fileSet : this) {
            final String relativePath = fileSet.getRelativePath(url);
            if (relativePath != null)
                return relativePath;
        }
        return null;
    }

    /**
     * Returns a {@link URLPath full-featured}
     * <strong>compatibility class</strong>.
     * <p>
     * This method is to be used <strong>only</strong> during legacy
     * feature migration.
     * @return A new {@code URLPath}, possibly empty; never {@code null}.
     * @throws IllegalStateException If any file set has a filter other than
     * the accept-all filter.
     */
    public URLPath toURLPath() {
        final URLPath path = new URLPath();
        for (final FileSet fileSet : this) {
            final FileSetFilter filter = fileSet.getFilter();

            // Only unfiltered file sets can be converted, because a URLPath keeps just the roots.
            // A null filter counts as accept-all.
            if (filter != null && filter != FileSetFilters.getAcceptAllFilter())
                throw new IllegalStateException("path contains filter");

            path.add(fileSet.getRoot());
        }
        return path;
    }

    // ------------------------------------------------------------------------
    // ArrayList overrides
    // ------------------------------------------------------------------------

    @Override
    public boolean add(final FileSet fileSet) {
        if (fileSet == null)
            throw new NullArgumentException("null file set");

        // The set acts as the gate. The list is appended only when the set accepts the element, so
        // a duplicate is silently refused with false, whereas add(int, FileSet) throws for the
        // same case.
        if (this.fileSets.add(fileSet))
            return super.add(fileSet);

        return false;
    }

    @Override
    public boolean remove(final Object o) {
        if (o == null)
            throw new NullArgumentException("null object");

        if (this.fileSets.remove(o))
            return super.remove(o);

        return false;
    }

    @Override
    public boolean contains(final Object o) {
        if (o == null)
            throw new NullArgumentException("null object");

        // The lookup goes to the mirrored set instead of scanning the list. This holds only while
        // every mutator keeps both in step.
        return this.fileSets.contains(o);
    }

    @Override
    public boolean containsAll(final Collection<?> c) {
        if (c == null)
            throw new NullArgumentException("null collection");

        for (final Object o : c) {
            if (!contains(o))
                return false;
        }

        return true;
    }

    @Override
    public boolean addAll(final Collection<? extends FileSet> c) {
        if (c == null)
            throw new NullArgumentException("null collection");

        boolean changed = false;
        for (final FileSet fileSet : c) {
            // add is called before the || so it always runs. With changed on the left,
            // short-circuiting would skip every add after the first success.
            changed = add(fileSet) || changed;
        }

        return changed;
    }

    @Override
    public boolean removeAll(final Collection<?> c) {
        if (c == null)
            throw new NullArgumentException("null collection");

        // The list result is reported, and the set is then brought to the same contents so lookups
        // stay consistent with iteration.
        final boolean changed = super.removeAll(c);
        this.fileSets.removeAll(c);
        return changed;
    }

    @Override
    public boolean retainAll(final Collection<?> c) {
        if (c == null)
            throw new NullArgumentException("null collection");

        // The list decides the result; the set is trimmed to the same retained elements
        // afterwards.
        final boolean changed = super.retainAll(c);
        this.fileSets.retainAll(c);
        return changed;
    }

    @Override
    public void clear() {
        // Both structures are cleared together so the set never holds elements the list lacks.
        super.clear();
        this.fileSets.clear();
    }

    @Override
    public void add(final int index, final FileSet element) {
        if (element == null)
            throw new NullArgumentException("null file set");

        if (!this.fileSets.add(element))
            throw new IllegalArgumentException("attempt to add duplicate file set");

        super.add(index, element);
    }

    @Override
    public FileSet remove(final int index) {
        // super.remove checks the index first, so an out-of-range index throws before the set is
        // touched.
        final FileSet removed = super.remove(index);
        if (removed != null) {
            this.fileSets.remove(removed);
        }
        return removed;
    }

    @Override
    public boolean addAll(final int index,
                          final Collection<? extends FileSet> c) {
        if (c == null)
            throw new NullArgumentException("null collection");

        int at = index;
        boolean changed = false;
        for (final FileSet fileSet : c) {
            if (fileSet == null)
                throw new NullArgumentException("null file set");

            // Each insert advances the position so elements keep their collection order. A
            // duplicate or null partway through throws, and the elements already inserted stay in
            // place.
            add(at++, fileSet);
            changed = true;
        }
        return changed;
    }

    @Override
    public FileSet set(final int index, final FileSet element) {
        if (element == null)
            throw new NullArgumentException("null file set");

        // A rejected add means the element is already present. That is allowed only when it
        // already sits at this same index, which replaces an element with itself.
        if (!this.fileSets.add(element)) {
            final int i = indexOf(element);
            if (i != -1 && i != index)
                throw new IllegalArgumentException("attempt to add duplicate file set");
        }

        final FileSet old = super.set(index, element);
        // Old is dropped from the set only when it differs from the new element. Otherwise the set
        // would lose the element that was just kept or re-added.
        if (old != null && !old.equals(element))
            this.fileSets.remove(old);

        return old;
    }
}
