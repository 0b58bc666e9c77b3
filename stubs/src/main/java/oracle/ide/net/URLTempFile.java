/* Stand-in for the host IDE platform (not part of this extension): a local file for a URL, downloaded when not local. */
package oracle.ide.net;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** The file of a file: URL itself; for other URLs a temporary copy made when constructed. */
public class URLTempFile {

    private final File file;

    public URLTempFile(URL url) throws IOException {
        if ("file".equals(url.getProtocol())) {
            file = URLFileSystem.toFile(url);
        } else {
            file = File.createTempFile("urltemp", URLFileSystem.getSuffix(url));
            file.deleteOnExit();
            try (InputStream in = url.openStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    public File getFile() {
        return file;
    }
}
