/* Stand-in for the host IDE platform (not part of this extension): parts of jar URLs and a lock per archive. */
package oracle.ide.net;

import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.javatools.buffer.ReadWriteLock;

/** Jar URLs have the form "jar:&lt;archive URL&gt;!/&lt;entry&gt;". */
public final class JarUtil {

    private static final Map<URLKey, ReadWriteLock> LOCKS = new ConcurrentHashMap<>();

    private JarUtil() {
    }

    public static boolean isJarURL(URL url) {
        return "jar".equals(url.getProtocol());
    }

    /** The archive's URL: "jar:file:/c:/foo.jar!/x/" gives "file:/c:/foo.jar"; null if not a jar URL. */
    public static URL getJarFileURL(URL url) {
        String s = url.toString();
        int bang = isJarURL(url) ? s.indexOf("!/") : -1;
        return bang < 0 ? null : URLFactory.toURL(s.substring("jar:".length(), bang));
    }

    /** The entry after "!/": "x/" for "jar:file:/foo.jar!/x/", "" for the archive's root; null if not a jar URL. */
    public static String getJarEntry(URL url) {
        String s = url.toString();
        int bang = isJarURL(url) ? s.indexOf("!/") : -1;
        return bang < 0 ? null : s.substring(bang + 2);
    }

    /** True for a path ending in ".jar" or ".zip", in any case. */
    public static boolean isArchive(String path) {
        String p = path.toLowerCase(Locale.ROOT);
        return p.endsWith(".jar") || p.endsWith(".zip");
    }

    /** The one lock of the archive at {@code jarFile}. */
    public static ReadWriteLock getLock(URL jarFile) {
        return LOCKS.computeIfAbsent(URLKey.getInstance(jarFile), k -> new ReadWriteLock());
    }
}
