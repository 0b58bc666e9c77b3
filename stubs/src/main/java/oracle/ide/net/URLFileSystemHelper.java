/* Stand-in for the host IDE platform (not part of this extension): base of the per-protocol file system helpers. */
package oracle.ide.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The file operations of one URL protocol. This base answers as if nothing existed: false, null,
 * -1, and an IOException for the operations that may throw. Subclasses override what their
 * protocol supports.
 */
public class URLFileSystemHelper {

    public boolean exists(URL url) {
        return false;
    }

    public URL[] list(URL url) {
        return list(url, (URLFilter) null);
    }

    /** The URLs of a folder's entries accepted by the filter (null accepts all); null if not a folder. */
    public URL[] list(URL url, URLFilter filter) {
        URLFileSystem.FileInfo[] infos = ls(url, filter);
        if (infos == null) {
            return null;
        }
        URL[] urls = new URL[infos.length];
        for (int i = 0; i < infos.length; i++) {
            urls[i] = infos[i].getURL();
        }
        return urls;
    }

    /** The URLs of a folder's entries whose names the filter accepts (null accepts all). */
    public URL[] list(URL url, URLFilenameFilter filter) {
        URL[] urls = list(url, (URLFilter) null);
        if (urls == null || filter == null) {
            return urls;
        }
        List<URL> accepted = new ArrayList<>();
        for (URL u : urls) {
            if (filter.accept(url, URLFileSystem.getFileName(u))) {
                accepted.add(u);
            }
        }
        return accepted.toArray(new URL[0]);
    }

    public URLFileSystem.FileInfo[] ls(URL url) {
        return null;
    }

    /** The entries of a folder accepted by the filter (null accepts all); null if not a folder. */
    public URLFileSystem.FileInfo[] ls(URL url, URLFilter filter) {
        URLFileSystem.FileInfo[] infos = ls(url);
        if (infos == null || filter == null) {
            return infos;
        }
        List<URLFileSystem.FileInfo> accepted = new ArrayList<>();
        for (URLFileSystem.FileInfo info : infos) {
            if (filter.accept(info.getURL())) {
                accepted.add(info);
            }
        }
        return accepted.toArray(new URLFileSystem.FileInfo[0]);
    }

    public boolean canCreate(URL url) {
        return false;
    }

    public boolean canDelete(URL url) {
        return false;
    }

    /** This base returns the URL unchanged. */
    public URL canonicalize(URL url) {
        return url;
    }

    public boolean canRead(URL url) {
        return false;
    }

    public boolean canWrite(URL url) {
        return false;
    }

    /** A reader over {@link #openInputStream}; the default encoding when encoding is null. */
    public Reader createReader(URL url, String encoding) throws IOException {
        InputStream in = openInputStream(url);
        return encoding == null ? new InputStreamReader(in) : new InputStreamReader(in, encoding);
    }

    public URL createTempFile(String prefix, String suffix, URL directory) throws IOException {
        throw new IOException("Not supported: " + directory);
    }

    public void delete(URL url) throws IOException {
        throw new IOException("Not supported: " + url);
    }

    public long getLength(URL url) {
        return -1;
    }

    public boolean isDirectory(URL url) {
        return false;
    }

    public boolean isHidden(URL url) {
        return false;
    }

    public boolean isReadOnly(URL url) {
        return false;
    }

    public boolean isRegularFile(URL url) {
        return false;
    }

    public boolean isValid(URL url) {
        return false;
    }

    /** The time of last change in milliseconds, -1 when the URL names nothing. */
    public long lastModified(URL url) {
        return -1;
    }

    public boolean mkdir(URL url) {
        return false;
    }

    public boolean mkdirs(URL url) {
        return false;
    }

    public InputStream openInputStream(URL url) throws IOException {
        throw new IOException("Not supported: " + url);
    }

    public OutputStream openOutputStream(URL url) throws IOException {
        throw new IOException("Not supported: " + url);
    }

    public void rename(URL oldURL, URL newURL) throws IOException {
        throw new IOException("Not supported: " + oldURL);
    }

    public boolean setLastModified(URL url, long time) {
        return false;
    }

    public boolean setReadOnly(URL url, boolean readOnly) {
        return false;
    }
}
