/* Stand-in for the host IDE platform (not part of this extension): stores an int[] run-length encoded. */
package oracle.javatools.assembly;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Stores an {@code int[]} as its length followed by (run length, value) pairs. */
public class RunLengthEncodedIntArrayFactory extends ObjectFactory {
    public static final RunLengthEncodedIntArrayFactory RUN_LENGTH_ENCODED_INT_ARRAY_FACTORY =
        new RunLengthEncodedIntArrayFactory();

    @Override
    public byte getObjectCode() {
        return 2;
    }

    @Override
    public Object assembleImpl(DataInput input) throws IOException, AssemblyException {
        int[] array = new int[input.readInt()];
        int filled = 0;
        while (filled < array.length) {
            int run = input.readInt();
            int value = input.readInt();
            if (run <= 0 || run > array.length - filled) {
                throw new AssemblyException("bad run length " + run);
            }
            for (int end = filled + run; filled < end; filled++) {
                array[filled] = value;
            }
        }
        return array;
    }

    @Override
    public void disassembleImpl(Object object, DataOutput output) throws IOException {
        int[] array = (int[]) object;
        output.writeInt(array.length);
        int i = 0;
        while (i < array.length) {
            int value = array[i];
            int start = i;
            while (i < array.length && array[i] == value) {
                i++;
            }
            output.writeInt(i - start);
            output.writeInt(value);
        }
    }
}
