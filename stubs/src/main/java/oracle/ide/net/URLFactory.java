/* Stand-in for the host IDE platform (not part of this extension): builds file, folder and jar URLs. */
package oracle.ide.net;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Makes URLs. File URLs are built from the plain path, not encoded ("file:/a/my file.txt"), the
 * form the rest of this package cuts and compares.
 */
public final class URLFactory {

    private URLFactory() {
    }

    /** "jar:" + jarFile + "!/" + entry; a null entry gives the archive's root. */
    public static URL newJarURL(URL jarFile, String entry) {
        return toURL("jar:" + jarFile + "!/" + (entry == null ? "" : entry));
    }

    public static URL newJarURL(File jarFile, String entry) {
        return newJarURL(fileURL(jarFile, false), entry);
    }

    /** The file: URL of a folder, with a trailing "/". */
    public static URL newDirURL(File dir) {
        return fileURL(dir, true);
    }

    /** The URL with its path replaced (protocol, host, port, query and fragment kept). */
    public static URL replacePathPart(URL url, String newPath) {
        String file = newPath;
        if (url.getQuery() != null) {
            file += "?" + url.getQuery();
        }
        if (url.getRef() != null) {
            file += "#" + url.getRef();
        }
        try {
            return new URL(url.getProtocol(), url.getHost(), url.getPort(), file);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** {@code relativeSpec} resolved against {@code base} (jar URLs too). */
    public static URL newURL(URL base, String relativeSpec) {
        try {
            return new URL(base, relativeSpec);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The unencoded file: URL of a file, ending in "/" when {@code dir}. */
    static URL fileURL(File file, boolean dir) {
        String path = file.getAbsolutePath().replace(File.separatorChar, '/');
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        if (dir && !path.endsWith("/")) {
            path += "/";
        }
        try {
            return new URL("file", "", path);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static URL toURL(String spec) {
        try {
            return new URL(spec);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
