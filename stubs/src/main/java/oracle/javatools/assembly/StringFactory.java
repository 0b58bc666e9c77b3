/* Stand-in for the host IDE platform (not part of this extension): stores a String (or null) as UTF-8 bytes. */
package oracle.javatools.assembly;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Stores a string as its UTF-8 byte count (-1 for null) and the bytes. */
public class StringFactory extends ObjectFactory {
    public static final StringFactory STRING_FACTORY = new StringFactory();

    @Override
    public byte getObjectCode() {
        return 1;
    }

    @Override
    public Object assembleImpl(DataInput input) throws IOException {
        int length = input.readInt();
        if (length < 0) {
            return null;
        }
        byte[] bytes = new byte[length];
        input.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Override
    public void disassembleImpl(Object object, DataOutput output) throws IOException {
        if (object == null) {
            output.writeInt(-1);
            return;
        }
        byte[] bytes = ((String) object).getBytes(StandardCharsets.UTF_8);
        output.writeInt(bytes.length);
        output.write(bytes);
    }
}
