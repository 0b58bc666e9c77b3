/* Stand-in for the host IDE platform (not part of this extension): turns objects into stored bytes and back. */
package oracle.javatools.assembly;

import java.io.DataInput;
import java.io.DataOutput;

/** Reads (assembles) and writes (disassembles) one kind of object. */
public interface AssemblyFactory {
    Object assemble(byte[] data) throws AssemblyException;

    byte[] disassemble(Object object) throws AssemblyException;

    Object assemble(DataInput input) throws AssemblyException;

    void disassemble(Object object, DataOutput output) throws AssemblyException;
}
