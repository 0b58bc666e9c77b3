/* Stand-in for the host IDE platform (not part of this extension): the read-only "jar" protocol helper, reading the archive with java.util.zip. */
package oracle.ide.net;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Answers for "jar:&lt;archive&gt;!/&lt;entry&gt;" URLs from the archive. Folders need no entry of
 * their own: a folder exists when some entry lies below it (it then takes the archive's time).
 * Writing is not supported (the base answers).
 */
class JarFileSystemHelper extends URLFileSystemHelper {

    @Override
    public boolean exists(URL url) {
        return info(url) != null;
    }

    @Override
    public boolean isDirectory(URL url) {
        URLFileSystem.FileInfo info = info(url);
        return info != null && info.isDirectory();
    }

    @Override
    public boolean isRegularFile(URL url) {
        URLFileSystem.FileInfo info = info(url);
        return info != null && !info.isDirectory();
    }

    @Override
    public long lastModified(URL url) {
        URLFileSystem.FileInfo info = info(url);
        return info == null ? -1 : info.lastModified();
    }

    @Override
    public long getLength(URL url) {
        URLFileSystem.FileInfo info = info(url);
        return info == null ? -1 : info.length();
    }

    @Override
    public boolean canRead(URL url) {
        return exists(url);
    }

    @Override
    public boolean isReadOnly(URL url) {
        return exists(url);
    }

    @Override
    public boolean isValid(URL url) {
        return JarUtil.getJarEntry(url) != null;
    }

    /** The same entry in the canonical archive URL. */
    @Override
    public URL canonicalize(URL url) {
        return URLFactory.newJarURL(URLFileSystem.canonicalize(JarUtil.getJarFileURL(url)), JarUtil.getJarEntry(url));
    }

    /** The entries directly below a folder entry, implicit folders included, sorted by name. */
    @Override
    public URLFileSystem.FileInfo[] ls(URL url) {
        String entry = JarUtil.getJarEntry(url);
        String prefix = entry.isEmpty() || entry.endsWith("/") ? entry : entry + "/";
        String base = url.toString().endsWith("/") ? url.toString() : url + "/";
        try (ZipFile zip = open(url)) {
            long archiveTime = new File(zip.getName()).lastModified();
            Map<String, URLFileSystem.FileInfo> children = new TreeMap<>();
            boolean folder = prefix.isEmpty();
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry ze = e.nextElement();
                String name = ze.getName();
                if (!name.startsWith(prefix)) {
                    continue;
                }
                folder = true;
                String rest = name.substring(prefix.length());
                int slash = rest.indexOf('/');
                if (rest.isEmpty()) {
                    continue;
                } else if (slash < 0) {
                    children.put(rest, new URLFileSystem.FileInfo(URLFactory.toURL(base + rest), false,
                        ze.getTime(), ze.getSize()));
                } else if (slash == rest.length() - 1) {
                    children.put(rest, new URLFileSystem.FileInfo(URLFactory.toURL(base + rest), true,
                        ze.getTime(), 0));
                } else {
                    String child = rest.substring(0, slash + 1);
                    children.putIfAbsent(child, new URLFileSystem.FileInfo(URLFactory.toURL(base + child), true,
                        archiveTime, 0));
                }
            }
            return folder ? children.values().toArray(new URLFileSystem.FileInfo[0]) : null;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public InputStream openInputStream(URL url) throws IOException {
        ZipFile zip = open(url);
        ZipEntry ze = zip.getEntry(JarUtil.getJarEntry(url));
        if (ze == null || ze.isDirectory()) {
            zip.close();
            throw new FileNotFoundException(url.toString());
        }
        return new FilterInputStream(zip.getInputStream(ze)) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    zip.close();
                }
            }
        };
    }

    /** What the URL names in its archive, or null when nothing. */
    private static URLFileSystem.FileInfo info(URL url) {
        String entry = JarUtil.getJarEntry(url);
        try (ZipFile zip = open(url)) {
            long archiveTime = new File(zip.getName()).lastModified();
            if (entry.isEmpty()) {
                return new URLFileSystem.FileInfo(url, true, archiveTime, 0);
            }
            ZipEntry ze = zip.getEntry(entry); // also finds "entry/"
            if (ze != null) {
                return new URLFileSystem.FileInfo(url, ze.isDirectory(), ze.getTime(),
                    ze.isDirectory() ? 0 : ze.getSize());
            }
            String prefix = entry.endsWith("/") ? entry : entry + "/";
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                if (e.nextElement().getName().startsWith(prefix)) {
                    return new URLFileSystem.FileInfo(url, true, archiveTime, 0);
                }
            }
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    private static ZipFile open(URL url) throws IOException {
        File archive = new URLTempFile(JarUtil.getJarFileURL(url)).getFile();
        return new ZipFile(archive);
    }
}
