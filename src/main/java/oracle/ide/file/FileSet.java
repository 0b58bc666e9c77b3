/*
 * Describes a set of files as a root directory URL plus a FileSetFilter, and answers whether a URL
 * lies under the root and passes the filter. The factories first put the root in directory form.
 * intern maps sets with equal root and filter to one shared instance, held in a weak pool.
 * contains and getRelativePath compute the same relative path, then apply the filter's directory
 * or file test depending on whether the URL is a directory path.
 */
package oracle.ide.file;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.WeakHashMap;

import oracle.ide.net.JarUtil;
import oracle.ide.net.URLFactory;
import oracle.ide.net.URLFileSystem;
import oracle.ide.net.URLKey;
import oracle.javatools.annotations.NotNull;
import oracle.javatools.util.NullArgumentException;

/**
 * A set of files below a root URL, selected by a {@link FileSetFilter}.
 */
public class FileSet
{
    /**
     * The values are weak references so they do not keep their own keys reachable, which lets the
     * WeakHashMap drop a set once nothing else refers to it.
     */
    private static WeakHashMap<FileSet, WeakReference<FileSet>> pool =
      new WeakHashMap<FileSet, WeakReference<FileSet>>();

    private final URLKey root;
    private final FileSetFilter filter;

    public static FileSet getInstance(@NotNull URL root)
    {
        if (root == null) {
            throw new NullArgumentException("null root URL");
        }

        return getInstance(root, FileSetFilters.getAcceptAllFilter());
    }

    public static FileSet getInstance(@NotNull URL root, @NotNull FileSetFilter filter)
    {
        if (root == null) {
            throw new NullArgumentException("null root URL");
        }

        if (filter == null) {
            throw new NullArgumentException("null filter");
        }

        return new FileSet(getNormalizedUrl(root), filter);
    }

    private static URL getNormalizedUrl(final URL url)
    {
        // A root that is not a directory path is turned into one. A .jar, .zip or .jmod file goes
        // to URLFactory.newJarURL, split into archive URL and entry when JarUtil reports a jar
        // URL. Any other URL gets a trailing slash, so file:/a/b becomes file:/a/b/.
        if (!URLFileSystem.isDirectoryPath(url)) {
            if (isJarFileUrl(url)) {
                return JarUtil.isJarURL(url) ?
                    URLFactory.newJarURL(JarUtil.getJarFileURL(url),
                                         JarUtil.getJarEntry(url)) :
                    URLFactory.newJarURL(url, null);
            }

            return URLFactory.replacePathPart(url, url.getPath() + "/");
        }

        return url;
    }

    private static boolean isJarFileUrl(final URL url)
    {
        // The suffix is lowercased first, so suffixes such as .JAR also match.
        final String suffix = URLFileSystem.getSuffix(url).toLowerCase();

        return ".jar".equals(suffix) || ".zip".equals(suffix) ||
            ".jmod".equals(suffix);
    }

    /**
     * Unlike the factories, this constructor does not normalize the root.
     */
    protected FileSet(URL root, FileSetFilter filter)
    {
        this(URLKey.getInstance(root), filter);
    }

    private FileSet(URLKey root, FileSetFilter filter)
    {
        this.root = root;
        this.filter = filter;
    }

    public URL getRoot()
    {
        return root.toURL();
    }

    public FileSetFilter getFilter()
    {
        return filter;
    }

    public FileSet intern()
    {
        synchronized (pool) {
            // The lookup uses equals, so any set with an equal root and filter finds the pooled
            // instance. A cleared reference counts as absent.
            WeakReference<FileSet> ref = pool.get(this);
            FileSet interned = (ref == null) ? null : ref.get();
            if (interned == null) {
                URLKey internedRoot = root.intern();
                // When interning the root yields a different key object, a new instance wraps that
                // shared key, so pooled sets share their roots.
                interned = (internedRoot == root) ? this : new FileSet(internedRoot, filter);
                pool.put(interned, new WeakReference<FileSet>(interned));
            }
            return interned;
        }
    }
    
    public boolean contains(URL url)
    {
        String path = URLFileSystem.toRelativeSpec(url, root.toURL(), true);

        // When toRelativeSpec returns null the URL is rejected without asking the filter.
        if (path != null) {
            return URLFileSystem.isDirectoryPath(url) ?
                filter.acceptDirectory(path) : filter.acceptFile(path);
        }

        return false;
    }

    public String getRelativePath(URL url)
    {
        String path = URLFileSystem.toRelativeSpec(url, root.toURL(), true);

        if (path != null) {
            if (URLFileSystem.isDirectoryPath(url)) {
                return filter.acceptDirectory(path) ? path : null;
            } else {
                return filter.acceptFile(path) ? path : null;
            }
        }

        return null;
    }

    /**
     * hashCode and equals both use root and filter, as the pool lookup in intern requires. Sets
     * merge only when their filters also implement equals and hashCode by value.
     */
    @Override
    public int hashCode()
    {
        int code = root.hashCode();
        code = 31 * code + filter.hashCode();
        return code;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == this) return true;
        if (!(o instanceof FileSet)) return false;
        FileSet other = (FileSet)o;
        return root.equals(other.root) && filter.equals(other.filter);
    }

    @Override
    public String toString()
    {
        return String.format("%s[%s]", URLFileSystem.getPlatformPathName(root.toURL()), filter.toString());
    }
}
