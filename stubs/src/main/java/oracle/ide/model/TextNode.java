/* Stand-in for the host IDE platform (not part of this extension): a text document whose buffer edits make it dirty. */
package oracle.ide.model;

import java.net.URL;

import oracle.javatools.buffer.TextBuffer;
import oracle.javatools.buffer.TextBufferListener;

public final class TextNode extends Node {
    private final TextBuffer buffer = new TextBuffer();

    TextNode(URL url) {
        super(url);
        buffer.addTextBufferListener(new TextBufferListener() {
            public void insertUpdate(TextBuffer b, int offset, int count, char[] insertedData) {
                markDirty();
            }

            public void removeUpdate(TextBuffer b, int offset, int count, char[] removedData) {
                markDirty();
            }

            public void attributeUpdate(TextBuffer b, int attribute) {
            }
        });
    }

    public TextBuffer getTextBuffer() {
        return buffer;
    }

    public void addTextBufferListener(TextBufferListener listener) {
        buffer.addTextBufferListener(listener);
    }

    public void removeTextBufferListener(TextBufferListener listener) {
        buffer.removeTextBufferListener(listener);
    }
}
