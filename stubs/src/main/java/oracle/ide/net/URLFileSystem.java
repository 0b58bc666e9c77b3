/* Stand-in for the host IDE platform (not part of this extension): static file system facade over one helper per URL protocol. */
package oracle.ide.net;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * File operations on URLs. Each goes through the helper registered for the URL's protocol
 * ("file" and "jar" are registered at start), so decorators registered in their place see every
 * call. URLs are compared and cut by their string form, which is never decoded: names with spaces
 * stay as they are ("file:/a/my file.txt").
 */
public final class URLFileSystem {

    /** One entry of a folder listing. */
    public static final class FileInfo {
        private final URL url;
        private final boolean directory;
        private final long lastModified;
        private final long length;

        FileInfo(URL url, boolean directory, long lastModified, long length) {
            this.url = url;
            this.directory = directory;
            this.lastModified = lastModified;
            this.length = length;
        }

        /** The entry's URL; a folder's ends in "/". */
        public URL getURL() {
            return url;
        }

        public boolean isDirectory() {
            return directory;
        }

        public long lastModified() {
            return lastModified;
        }

        public long length() {
            return length;
        }
    }

    private static final Map<String, URLFileSystemHelper> HELPERS = new ConcurrentHashMap<>();
    private static final URLFileSystemHelper NO_HELPER = new URLFileSystemHelper();
    private static final Map<URLKey, List<URLFileSystemListener>> LISTENERS = new ConcurrentHashMap<>();

    static {
        HELPERS.put("file", new LocalFileSystemHelper());
        HELPERS.put("jar", new JarFileSystemHelper());
    }

    private URLFileSystem() {
    }

    /** The helper registered for the protocol, or null. */
    public static URLFileSystemHelper findHelper(String protocol) {
        return HELPERS.get(protocol);
    }

    /** Makes {@code helper} answer for {@code protocol} in place of the one registered before. */
    public static void registerHelper(String protocol, URLFileSystemHelper helper) {
        HELPERS.put(protocol, helper);
    }

    private static URLFileSystemHelper helper(URL url) {
        URLFileSystemHelper helper = HELPERS.get(url.getProtocol());
        return helper != null ? helper : NO_HELPER;
    }

    public static boolean exists(URL url) {
        return helper(url).exists(url);
    }

    /** Modification time in milliseconds; -1 when the URL names nothing. */
    public static long lastModified(URL url) {
        return helper(url).lastModified(url);
    }

    /** Length in bytes; -1 when unknown or missing. */
    public static long getLength(URL url) {
        return helper(url).getLength(url);
    }

    /** The entries of a folder, or null when the URL is not a folder. */
    public static FileInfo[] ls(URL dir) {
        return helper(dir).ls(dir);
    }

    public static URL canonicalize(URL url) {
        return helper(url).canonicalize(url);
    }

    /** Calls {@code listener} for changes made through the helpers to {@code root} or below it. */
    public static void addURLFileSystemListener(URL root, URLFileSystemListener listener) {
        LISTENERS.computeIfAbsent(URLKey.getInstance(root), k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public static void removeURLFileSystemListener(URL root, URLFileSystemListener listener) {
        LISTENERS.computeIfPresent(URLKey.getInstance(root), (k, list) -> {
            list.remove(listener);
            return list.isEmpty() ? null : list;
        });
    }

    /** Tells the listeners of every root containing {@code url} or {@code oldURL} (may be null). */
    static void fireEvent(int type, URL url, URL oldURL) {
        URLFileSystemEvent event = new URLFileSystemEvent(type, url, oldURL);
        for (Map.Entry<URLKey, List<URLFileSystemListener>> entry : LISTENERS.entrySet()) {
            URL root = entry.getKey().toURL();
            if (isBaseURLFor(root, url) || (oldURL != null && isBaseURLFor(root, oldURL))) {
                for (URLFileSystemListener listener : entry.getValue()) {
                    listener.notifyEvent(event);
                }
            }
        }
    }

    /** Equality by string form (no host lookup); two nulls are equal. */
    public static boolean equals(URL a, URL b) {
        return a == b || (a != null && b != null && a.toString().equals(b.toString()));
    }

    /** True when the path ends in "/". */
    public static boolean isDirectoryPath(URL url) {
        return url.toString().endsWith("/");
    }

    /** The last path segment without a trailing "/"; "" at a root. */
    public static String getFileName(URL url) {
        String s = url.toString();
        if (s.length() <= rootLength(s)) {
            return "";
        }
        String t = s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
        return t.substring(t.lastIndexOf('/') + 1);
    }

    /** The file name's suffix from its last dot, e.g. ".jar"; "" when it has none. */
    public static String getSuffix(URL url) {
        String name = getFileName(url);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }

    /**
     * The folder holding {@code url}, with a trailing "/"; null at a root (for a jar URL, the root
     * of the archive).
     */
    public static URL getParent(URL url) {
        String s = url.toString();
        int root = rootLength(s);
        if (s.length() <= root) {
            return null;
        }
        String t = s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
        int slash = t.lastIndexOf('/');
        if (slash + 1 < root) {
            return null;
        }
        return URLFactory.toURL(t.substring(0, slash + 1));
    }

    /**
     * True when {@code url} is {@code base} or below it; base is taken as a folder even without a
     * trailing "/".
     */
    public static boolean isBaseURLFor(URL base, URL url) {
        return url.toString().startsWith(asFolder(base.toString()));
    }

    /**
     * The path of {@code url} relative to the folder {@code base} ("" for the folder itself, "a/b/"
     * for a folder below it); null when url is not under base.
     */
    public static String toRelativeSpec(URL url, URL base, boolean mustBeUnderBase) {
        String u = url.toString();
        String b = asFolder(base.toString());
        return u.startsWith(b) ? u.substring(b.length()) : null;
    }

    /** True for file: URLs and jar URLs of a local archive. */
    public static boolean isLocal(URL url) {
        if (JarUtil.isJarURL(url)) {
            url = JarUtil.getJarFileURL(url);
        }
        return "file".equals(url.getProtocol());
    }

    /** The local path of a file: URL; for other URLs their string form. */
    public static String getPlatformPathName(URL url) {
        return "file".equals(url.getProtocol()) ? toFile(url).getPath() : url.toString();
    }

    /** The local file of a file: URL (its undecoded path, with any '?' or '#' part kept). */
    static File toFile(URL url) {
        String path = url.getFile();
        if (url.getRef() != null) {
            path += "#" + url.getRef();
        }
        return new File(path);
    }

    private static String asFolder(String s) {
        return s.endsWith("/") ? s : s + "/";
    }

    /**
     * Length of the part of a URL string that no parent lies above: up to "!/" for a jar URL,
     * else up to the first "/" of the path ("file:/", "http://host/").
     */
    private static int rootLength(String s) {
        int bang = s.startsWith("jar:") ? s.indexOf("!/") : -1;
        if (bang >= 0) {
            return bang + 2;
        }
        int colon = s.indexOf(':');
        int start = s.startsWith("//", colon + 1) ? colon + 3 : colon + 1;
        int slash = s.indexOf('/', start);
        return slash < 0 ? s.length() : slash + 1;
    }
}
