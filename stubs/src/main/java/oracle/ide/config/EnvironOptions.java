/* Stand-in for the host IDE platform (not part of this extension): environment options, the verify-cached-file-data flag. */
package oracle.ide.config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class EnvironOptions {
    private static final EnvironOptions OPTIONS = new EnvironOptions();

    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean verifyCachedFileData = true;

    private EnvironOptions() {
    }

    public static EnvironOptions getInstance(Preferences preferences) {
        return OPTIONS;
    }

    public boolean getVerifyCachedFileData() {
        return verifyCachedFileData;
    }

    /** What the IDE's options dialog does: sets the flag and tells the listeners. */
    public void setVerifyCachedFileData(boolean verify) {
        verifyCachedFileData = verify;
        for (ChangeListener listener : listeners) {
            listener.stateChanged(new ChangeEvent(this));
        }
    }

    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }
}
