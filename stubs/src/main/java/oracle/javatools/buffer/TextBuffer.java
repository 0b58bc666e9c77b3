/* Stand-in for the host IDE platform (not part of this extension): an editor's text buffer whose edits fire its listeners. */
package oracle.javatools.buffer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TextBuffer {
    public static final int RELOAD_STARTED = 3;
    public static final int RELOAD_FINISHED = 4;
    public static final int COMPOUND_EDIT_STARTED = 6;
    public static final int COMPOUND_EDIT_FINISHED = 7;

    private final StringBuilder text = new StringBuilder();
    private final List<TextBufferListener> listeners = new CopyOnWriteArrayList<>();

    public void addTextBufferListener(TextBufferListener listener) {
        listeners.add(listener);
    }

    public void removeTextBufferListener(TextBufferListener listener) {
        listeners.remove(listener);
    }

    public void insert(int offset, String data) {
        synchronized (this) {
            text.insert(offset, data);
        }
        for (TextBufferListener listener : listeners) {
            listener.insertUpdate(this, offset, data.length(), data.toCharArray());
        }
    }

    public void remove(int offset, int count) {
        char[] removed = new char[count];
        synchronized (this) {
            text.getChars(offset, offset + count, removed, 0);
            text.delete(offset, offset + count);
        }
        for (TextBufferListener listener : listeners) {
            listener.removeUpdate(this, offset, count, removed);
        }
    }

    /** Tells the listeners of a change of state, such as {@link #RELOAD_STARTED}. */
    public void fireAttributeUpdate(int attribute) {
        for (TextBufferListener listener : listeners) {
            listener.attributeUpdate(this, attribute);
        }
    }
}
