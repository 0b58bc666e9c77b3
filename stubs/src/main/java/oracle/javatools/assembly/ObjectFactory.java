/* Stand-in for the host IDE platform (not part of this extension): stores an object as its code byte followed by its own data. */
package oracle.javatools.assembly;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An {@link AssemblyFactory} whose stored form is the object code byte ({@link #getObjectCode()})
 * followed by what {@link #disassembleImpl} writes. Reading checks the code byte first.
 */
public abstract class ObjectFactory implements AssemblyFactory {
    /** The byte that marks data written by this factory. */
    public abstract byte getObjectCode();

    /** Reads the object's data (the code byte has already been read and checked). */
    public abstract Object assembleImpl(DataInput input) throws IOException, AssemblyException;

    /** Writes the object's data (the code byte has already been written). */
    public abstract void disassembleImpl(Object object, DataOutput output)
        throws IOException, AssemblyException;

    @Override
    public Object assemble(byte[] data) throws AssemblyException {
        return assemble(new DataInputStream(new ByteArrayInputStream(data)));
    }

    @Override
    public byte[] disassemble(Object object) throws AssemblyException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        disassemble(object, new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    @Override
    public Object assemble(DataInput input) throws AssemblyException {
        try {
            byte code = input.readByte();
            if (code != getObjectCode()) {
                throw new AssemblyException("object code " + code + " found, "
                                            + getObjectCode() + " expected");
            }
            return assembleImpl(input);
        } catch (IOException e) {
            throw new AssemblyException(e);
        }
    }

    @Override
    public void disassemble(Object object, DataOutput output) throws AssemblyException {
        try {
            output.writeByte(getObjectCode());
            disassembleImpl(object, output);
        } catch (IOException e) {
            throw new AssemblyException(e);
        }
    }
}
