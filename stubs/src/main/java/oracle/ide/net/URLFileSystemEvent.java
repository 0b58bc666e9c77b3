/* Stand-in for the host IDE platform (not part of this extension): a change made through the URL file system helpers. */
package oracle.ide.net;

import java.net.URL;

/** A change done through a helper; fired to the listeners of every root that contains the URL. */
public class URLFileSystemEvent {

    static final int FILE_CREATED = 1;
    static final int FILE_MODIFIED = 2;
    static final int FILE_DELETED = 3;
    static final int FILE_RENAMED = 4;
    static final int DIRECTORY_CREATED = 10;
    static final int DIRECTORY_DELETED = 11;
    static final int DIRECTORY_RENAMED = 12;

    private final int eventType;
    private final URL url;
    private final URL oldURL;

    URLFileSystemEvent(int eventType, URL url, URL oldURL) {
        this.eventType = eventType;
        this.url = url;
        this.oldURL = oldURL;
    }

    public int getEventType() {
        return eventType;
    }

    /** The URL changed, or for a rename the new URL. */
    public URL getURL() {
        return url;
    }

    /** For a rename the former URL, else null. */
    public URL getOldURL() {
        return oldURL;
    }
}
