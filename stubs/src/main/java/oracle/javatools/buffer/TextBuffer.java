/* Stand-in for the host IDE platform (not part of this extension): an editor's text buffer that keeps no text; its edits fire its listeners. */
package oracle.javatools.buffer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TextBuffer {
    public static final int COMPOUND_EDIT_STARTED = 6;
    public static final int COMPOUND_EDIT_FINISHED = 7;

    private final List<TextBufferListener> listeners = new CopyOnWriteArrayList<>();

    public void addTextBufferListener(TextBufferListener listener) {
        listeners.add(listener);
    }

    public void removeTextBufferListener(TextBufferListener listener) {
        listeners.remove(listener);
    }

    /**
     * Unlike the IDE's buffer, this stores no text; it only tells listeners.
     */
    public void insert(int offset, String data) {
        for (TextBufferListener listener : listeners) {
            listener.insertUpdate(this, offset, data.length(), data.toCharArray());
        }
    }

    /** The buffer keeps no text, so the listeners get no removed characters (null). */
    public void remove(int offset, int count) {
        for (TextBufferListener listener : listeners) {
            listener.removeUpdate(this, offset, count, null);
        }
    }

    /** Tells the listeners of a change of state, such as {@link #COMPOUND_EDIT_STARTED}. */
    public void fireAttributeUpdate(int attribute) {
        for (TextBufferListener listener : listeners) {
            listener.attributeUpdate(this, attribute);
        }
    }
}
