/* Stand-in for the host IDE platform (not part of this extension): the "file" protocol helper, on java.io.File. */
package oracle.ide.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Answers for file: URLs from the local disk; its writes fire URLFileSystemEvents. */
class LocalFileSystemHelper extends URLFileSystemHelper {

    @Override
    public boolean exists(URL url) {
        return file(url).exists();
    }

    @Override
    public URLFileSystem.FileInfo[] ls(URL url) {
        File dir = file(url);
        File[] children = dir.isDirectory() ? dir.listFiles() : null;
        if (children == null) {
            return null;
        }
        Arrays.sort(children);
        // Entry URLs extend the folder's own URL, so they stay in the form the caller used.
        String base = url.toString().endsWith("/") ? url.toString() : url + "/";
        List<URLFileSystem.FileInfo> infos = new ArrayList<>(children.length);
        for (File child : children) {
            BasicFileAttributes attrs = attributes(child);
            if (attrs != null) { // gone meanwhile, or a broken link
                String spec = base + child.getName() + (attrs.isDirectory() ? "/" : "");
                infos.add(new URLFileSystem.FileInfo(URLFactory.toURL(spec), attrs.isDirectory(),
                    attrs.lastModifiedTime().toMillis(), attrs.size()));
            }
        }
        return infos.toArray(new URLFileSystem.FileInfo[0]);
    }

    @Override
    public boolean canCreate(URL url) {
        File parent = file(url).getAbsoluteFile().getParentFile();
        return parent != null && parent.isDirectory() && parent.canWrite();
    }

    @Override
    public boolean canDelete(URL url) {
        return file(url).exists() && canCreate(url);
    }

    /** The URL of the canonical file, keeping whether the URL ended in "/". */
    @Override
    public URL canonicalize(URL url) {
        try {
            return URLFactory.fileURL(file(url).getCanonicalFile(), URLFileSystem.isDirectoryPath(url));
        } catch (IOException e) {
            return url;
        }
    }

    @Override
    public boolean canRead(URL url) {
        return file(url).canRead();
    }

    @Override
    public boolean canWrite(URL url) {
        return file(url).canWrite();
    }

    @Override
    public URL createTempFile(String prefix, String suffix, URL directory) throws IOException {
        URL url = URLFactory.fileURL(File.createTempFile(prefix, suffix, file(directory)), false);
        URLFileSystem.fireEvent(URLFileSystemEvent.FILE_CREATED, url, null);
        return url;
    }

    @Override
    public void delete(URL url) throws IOException {
        File f = file(url);
        boolean dir = f.isDirectory();
        if (!f.delete()) {
            throw new IOException("Cannot delete " + f);
        }
        URLFileSystem.fireEvent(dir ? URLFileSystemEvent.DIRECTORY_DELETED : URLFileSystemEvent.FILE_DELETED,
            URLFactory.fileURL(f, dir), null);
    }

    @Override
    public long getLength(URL url) {
        BasicFileAttributes attrs = attributes(file(url));
        return attrs == null ? -1 : attrs.size();
    }

    @Override
    public boolean isDirectory(URL url) {
        return file(url).isDirectory();
    }

    @Override
    public boolean isHidden(URL url) {
        return file(url).isHidden();
    }

    @Override
    public boolean isReadOnly(URL url) {
        File f = file(url);
        return f.exists() && !f.canWrite();
    }

    @Override
    public boolean isRegularFile(URL url) {
        return file(url).isFile();
    }

    /** Every file: URL names a possible file. */
    @Override
    public boolean isValid(URL url) {
        return true;
    }

    @Override
    public long lastModified(URL url) {
        BasicFileAttributes attrs = attributes(file(url));
        return attrs == null ? -1 : attrs.lastModifiedTime().toMillis();
    }

    @Override
    public boolean mkdir(URL url) {
        File f = file(url);
        if (!f.mkdir()) {
            return false;
        }
        URLFileSystem.fireEvent(URLFileSystemEvent.DIRECTORY_CREATED, URLFactory.fileURL(f, true), null);
        return true;
    }

    /** Fires one event, for the last folder of the path. */
    @Override
    public boolean mkdirs(URL url) {
        File f = file(url);
        if (!f.mkdirs()) {
            return false;
        }
        URLFileSystem.fireEvent(URLFileSystemEvent.DIRECTORY_CREATED, URLFactory.fileURL(f, true), null);
        return true;
    }

    @Override
    public InputStream openInputStream(URL url) throws IOException {
        return new FileInputStream(file(url));
    }

    /** The created or modified event is fired when the stream is closed. */
    @Override
    public OutputStream openOutputStream(URL url) throws IOException {
        File f = file(url);
        int type = f.exists() ? URLFileSystemEvent.FILE_MODIFIED : URLFileSystemEvent.FILE_CREATED;
        return new FileOutputStream(f) {
            private boolean closed;

            @Override
            public void close() throws IOException {
                super.close();
                if (!closed) {
                    closed = true;
                    URLFileSystem.fireEvent(type, URLFactory.fileURL(f, false), null);
                }
            }
        };
    }

    @Override
    public void rename(URL oldURL, URL newURL) throws IOException {
        File from = file(oldURL);
        File to = file(newURL);
        boolean dir = from.isDirectory();
        if (!from.renameTo(to)) {
            throw new IOException("Cannot rename " + from + " to " + to);
        }
        URLFileSystem.fireEvent(dir ? URLFileSystemEvent.DIRECTORY_RENAMED : URLFileSystemEvent.FILE_RENAMED,
            URLFactory.fileURL(to, dir), URLFactory.fileURL(from, dir));
    }

    @Override
    public boolean setLastModified(URL url, long time) {
        File f = file(url);
        if (!f.setLastModified(time)) {
            return false;
        }
        if (f.isFile()) { // the modified event is for files only
            URLFileSystem.fireEvent(URLFileSystemEvent.FILE_MODIFIED, URLFactory.fileURL(f, false), null);
        }
        return true;
    }

    @Override
    public boolean setReadOnly(URL url, boolean readOnly) {
        File f = file(url);
        return readOnly ? f.setReadOnly() : f.setWritable(true);
    }

    private static File file(URL url) {
        return URLFileSystem.toFile(url);
    }

    /** The file's attributes (links followed), or null when it cannot be read. */
    private static BasicFileAttributes attributes(File f) {
        try {
            return Files.readAttributes(f.toPath(), BasicFileAttributes.class);
        } catch (IOException e) {
            return null;
        }
    }
}
