/*
 * Wraps a URL file system helper and forwards each overridden operation to it through super,
 * calling indicator.on() before the call and indicator.off() in a finally block. Because off()
 * sits in finally, it runs even when the wrapped helper throws an IOException or a runtime
 * exception, which keeps the indicator's in-flight count and thread set balanced. Each call is
 * reported as a single on/off pair around the forwarded call, whatever its arguments. Readers and
 * streams are counted only while they are being opened; reading from or writing to them later
 * happens outside the bracket.
 */
package oracle.ideimpl.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;

import oracle.ide.net.URLFileSystem;
import oracle.ide.net.URLFileSystemHelper;
import oracle.ide.net.URLFileSystemHelperDecorator;
import oracle.ide.net.URLFilenameFilter;
import oracle.ide.net.URLFilter;

/**
 * Decorates a {@code URLFileSystemHelper}, forwarding all invocations while 
 * signaling activity to a {@code FileSystemActivityIndicator}.
 */
final class FileSystemMonitor extends URLFileSystemHelperDecorator {
    /**
     * The indicator shared by all monitors from one install; it is never null when created by
     * install().
     */
    private final FileSystemActivityIndicator indicator;

    /**
     * helper is the instance every forwarded call reaches through super; install() passes the one
     * that was registered for the protocol before.
     */
    public FileSystemMonitor(final URLFileSystemHelper helper,
                             final FileSystemActivityIndicator indicator) {
        super(helper);
        this.indicator = indicator;
    }

    /**
     * The pattern used by every override: signal, forward, and signal off in finally, so that each
     * on() has exactly one matching off().
     */
    @Override public URL[] list(URL url) {
        indicator.on();
        try {
            return super.list(url);
        } finally {
            indicator.off();
        }
    }

    @Override public URL[] list(URL url, URLFilter filter) {
        indicator.on();
        try {
            return super.list(url, filter);
        } finally {
            indicator.off();
        }
    }

    /**
     * The FileInfo overloads are bracketed the same way as list, so directory scans count as
     * activity.
     */
    @Override public URLFileSystem.FileInfo[] ls(URL url) {
        indicator.on();
        try {
            return super.ls(url);
        } finally {
            indicator.off();
        }
    }

    @Override public URLFileSystem.FileInfo[] ls(URL url, URLFilter filter) {
        indicator.on();
        try {
            return super.ls(url, filter);
        } finally {
            indicator.off();
        }
    }

    @Override public boolean canCreate(URL url) {
        indicator.on();
        try {
            return super.canCreate(url);
        } finally {
            indicator.off();
        }
    }

    @Override public boolean canDelete(URL url) {
        indicator.on();
        try {
            return super.canDelete(url);
        } finally {
            indicator.off();
        }
    }

    @Override public URL canonicalize(URL url) {
        indicator.on();
        try {
            return super.canonicalize(url);
        } finally {
            indicator.off();
        }
    }

    @Override public boolean canRead(URL url) {
        indicator.on();
        try {
            return super.canRead(url);
        } finally {
            indicator.off();
        }
    }

    @Override public boolean canWrite(URL url) {
        indicator.on();
        try {
            return super.canWrite(url);
        } finally {
            indicator.off();
        }
    }

    /**
     * Only creating the reader is counted; any reads on it later happen after off() has run.
     */
    @Override public Reader createReader(URL url, String encoding) throws IOException {
        indicator.on();
        try {
            return super.createReader(url, encoding);
        } finally {
            indicator.off();
        }
    }

    /**
     * The whole temp-file creation, including any checks the helper makes in the directory, falls
     * within one on/off pair.
     */
    @Override public URL createTempFile(String prefix, String suffix, URL directory) throws IOException {
        indicator.on();
        try {
            return super.createTempFile(prefix, suffix, directory);
        } finally {
            indicator.off();
        }
    }

    /**
     * When the delete fails, off() still runs before the IOException propagates to the caller.
     */
    @Override public void delete(URL url) throws IOException {
        indicator.on();
        try {
            super.delete(url);
        } finally {
            indicator.off();
        }
    }

    @Override public long getLength(URL url) {
        indicator.on();
        try {
            return super.getLength(url);
        } finally {
            indicator.off();
        }
    }

    @Override public boolean isDirectory(URL url) {
        indicator.on();
        try {
            return super.isDirectory(url);
        } finally {
            indicator.off();
        }
    }

    @Override public boolean isHidden(URL url) {
        indicator.on();
        try {
            return super.isHidden(url);
        } finally {
            indicator.off();
        }
    }

    @Override public boolean isReadOnly(URL url) {
        indicator.on();
        try {
            return super.isReadOnly(url);
        } finally {
            indicator.off();
        }
    }

    @Override public boolean isRegularFile(URL url) {
        indicator.on();
        try {
            return super.isRegularFile(url);
        } finally {
            indicator.off();
        }
    }

    @Override public boolean isValid(URL url) {
        indicator.on();
        try {
            return super.isValid(url);
        } finally {
            indicator.off();
        }
    }

    @Override public long lastModified(URL url) {
        indicator.on();
        try {
            return super.lastModified(url);
        } finally {
            indicator.off();
        }
    }

    /**
     * The filename-filter overload of list, bracketed like the other two list overloads.
     */
    @Override public URL[] list(URL url, URLFilenameFilter filter) {
        indicator.on();
        try {
            return super.list(url, filter);
        } finally {
            indicator.off();
        }
    }

    @Override public boolean mkdir(URL url) {
        indicator.on();
        try {
            return super.mkdir(url);
        } finally {
            indicator.off();
        }
    }

    @Override public boolean mkdirs(URL url) {
        indicator.on();
        try {
            return super.mkdirs(url);
        } finally {
            indicator.off();
        }
    }

    /**
     * Counted only until the stream is returned; bytes read from it afterwards are not reported.
     */
    @Override public InputStream openInputStream(URL url) throws IOException {
        indicator.on();
        try {
            return super.openInputStream(url);
        } finally {
            indicator.off();
        }
    }

    /**
     * As with the input stream, writes made through the returned stream occur outside the bracket.
     */
    @Override public OutputStream openOutputStream(URL url) throws IOException {
        indicator.on();
        try {
            return super.openOutputStream(url);
        } finally {
            indicator.off();
        }
    }

    /**
     * Both URLs are handled inside a single on/off pair, so a rename counts as one call.
     */
    @Override public void rename(URL oldURL, URL newURL) throws IOException {
        indicator.on();
        try {
            super.rename(oldURL, newURL);
        } finally {
            indicator.off();
        }
    }

    @Override public boolean setLastModified(URL url, long time) {
        indicator.on();
        try {
            return super.setLastModified(url, time);
        } finally {
            indicator.off();
        }
    }

    /**
     * The last override, bracketed like the rest.
     */
    @Override public boolean setReadOnly(URL url, boolean readOnly) {
        indicator.on();
        try {
            return super.setReadOnly(url, readOnly);
        } finally {
            indicator.off();
        }
    }
}
