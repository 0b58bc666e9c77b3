/* Stand-in for the host IDE platform (not part of this extension): a helper that forwards every call to the next helper in its chain. */
package oracle.ide.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;

/**
 * Forwards every member to {@link #getHelper()}. Subclasses override members to watch or change
 * the calls and call {@code super} to pass them on.
 */
public class URLFileSystemHelperDecorator extends URLFileSystemHelper {

    private volatile URLFileSystemHelper helper;

    public URLFileSystemHelperDecorator(URLFileSystemHelper helper) {
        this.helper = helper;
    }

    /** The next helper in the chain. */
    public URLFileSystemHelper getHelper() {
        return helper;
    }

    /**
     * Links {@code decorator} in right after this one: it forwards to what this one forwarded to,
     * and this one forwards to it.
     */
    public void insertNextDecorator(URLFileSystemHelperDecorator decorator) {
        decorator.helper = helper;
        helper = decorator;
    }

    @Override
    public boolean exists(URL url) {
        return getHelper().exists(url);
    }

    @Override
    public URL[] list(URL url) {
        return getHelper().list(url);
    }

    @Override
    public URL[] list(URL url, URLFilter filter) {
        return getHelper().list(url, filter);
    }

    @Override
    public URL[] list(URL url, URLFilenameFilter filter) {
        return getHelper().list(url, filter);
    }

    @Override
    public URLFileSystem.FileInfo[] ls(URL url) {
        return getHelper().ls(url);
    }

    @Override
    public URLFileSystem.FileInfo[] ls(URL url, URLFilter filter) {
        return getHelper().ls(url, filter);
    }

    @Override
    public boolean canCreate(URL url) {
        return getHelper().canCreate(url);
    }

    @Override
    public boolean canDelete(URL url) {
        return getHelper().canDelete(url);
    }

    @Override
    public URL canonicalize(URL url) {
        return getHelper().canonicalize(url);
    }

    @Override
    public boolean canRead(URL url) {
        return getHelper().canRead(url);
    }

    @Override
    public boolean canWrite(URL url) {
        return getHelper().canWrite(url);
    }

    @Override
    public Reader createReader(URL url, String encoding) throws IOException {
        return getHelper().createReader(url, encoding);
    }

    @Override
    public URL createTempFile(String prefix, String suffix, URL directory) throws IOException {
        return getHelper().createTempFile(prefix, suffix, directory);
    }

    @Override
    public void delete(URL url) throws IOException {
        getHelper().delete(url);
    }

    @Override
    public long getLength(URL url) {
        return getHelper().getLength(url);
    }

    @Override
    public boolean isDirectory(URL url) {
        return getHelper().isDirectory(url);
    }

    @Override
    public boolean isHidden(URL url) {
        return getHelper().isHidden(url);
    }

    @Override
    public boolean isReadOnly(URL url) {
        return getHelper().isReadOnly(url);
    }

    @Override
    public boolean isRegularFile(URL url) {
        return getHelper().isRegularFile(url);
    }

    @Override
    public boolean isValid(URL url) {
        return getHelper().isValid(url);
    }

    @Override
    public long lastModified(URL url) {
        return getHelper().lastModified(url);
    }

    @Override
    public boolean mkdir(URL url) {
        return getHelper().mkdir(url);
    }

    @Override
    public boolean mkdirs(URL url) {
        return getHelper().mkdirs(url);
    }

    @Override
    public InputStream openInputStream(URL url) throws IOException {
        return getHelper().openInputStream(url);
    }

    @Override
    public OutputStream openOutputStream(URL url) throws IOException {
        return getHelper().openOutputStream(url);
    }

    @Override
    public void rename(URL oldURL, URL newURL) throws IOException {
        getHelper().rename(oldURL, newURL);
    }

    @Override
    public boolean setLastModified(URL url, long time) {
        return getHelper().setLastModified(url, time);
    }

    @Override
    public boolean setReadOnly(URL url, boolean readOnly) {
        return getHelper().setReadOnly(url, readOnly);
    }
}
