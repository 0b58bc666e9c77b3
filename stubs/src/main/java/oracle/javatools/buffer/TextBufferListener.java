/* Stand-in for the host IDE platform (not part of this extension): told of edits to a text buffer. */
package oracle.javatools.buffer;

public interface TextBufferListener {
    void insertUpdate(TextBuffer buffer, int offset, int count, char[] insertedData);

    void removeUpdate(TextBuffer buffer, int offset, int count, char[] removedData);

    /** Attribute 3/4: reload started/finished; 6/7: compound edit started/finished. */
    void attributeUpdate(TextBuffer buffer, int attribute);
}
