/*
 * Keeps a table of entries, each with a parent id, a name and a change type, for either directory
 * names or file names, and converts it to and from a compact byte form. Entries are addressed by
 * slot index: add appends, locate scans for a parent and name pair, and the keep, remove and
 * unvisited methods walk every live slot by parent id to mark entries REMOVED or to gather ids.
 * The backing arrays may be longer than size, so only the first size slots are live. A dirty flag
 * records changes until isDirty reads and clears it. Serialization goes through a nested factory
 * with one shared instance per kind: directory names are interned when read, and file names have a
 * known extension packed into their type byte.
 */
package oracle.ide.file;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import oracle.ide.persistence.NameSpace;
import oracle.ide.util.IntHashMap;
import oracle.javatools.annotations.NotNull;
import oracle.javatools.assembly.AssemblyException;
import oracle.javatools.assembly.ObjectFactory;
import oracle.javatools.assembly.RunLengthEncodedIntArrayFactory;
import oracle.javatools.assembly.StringFactory;
import oracle.javatools.util.NullArgumentException;

/**
 * <p/>This writes the names in 3 parts:
 * <ul>
 *     <li>The parent IDs for each entry (run-length encoded int array)
 *     <li>The name of each entry (Array of String)
 *     <li>The type of each entry (byte array, 1 byte per entry)
 * </ul>
 *
 */
class NameBlock
{
    // the index into this table is stored in the low 6 bits of each type byte
    private static final String[] EXTENSION_TABLE =
        new String[]{
            "",
            ".class",
            ".cpx",
            ".css",
            ".dtd",
            ".gif",
            ".groovy",
            ".htm",
            ".html",
            ".java",
            ".jpg",
            ".jpeg",
            ".jpx",
            ".js",
            ".jsff",
            ".jsp",
            ".jspf",
            ".jspx",
            ".MF",
            ".pl",
            ".png",
            ".properties",
            ".rts",
            ".sql",
            ".sqlj",
            ".txt",
            ".wsdl",
            ".xml",
            ".xq",
            ".xquery",
            ".xql",
            ".xrts",
            ".xsl",
            ".xsd",
            ".xsql",
        };

    /**
     * Shared factory for file blocks; it strips a known extension from each name when writing and
     * appends it again when reading.
     */
    private static final ObjectFactory FILE_NAME_ASSEMBLY_FACTORY =
        new AssemblyFactory(false);

    /**
     * Shared factory for directory blocks; names are written whole and interned when read.
     */
    private static final ObjectFactory DIRECTORY_NAME_ASSEMBLY_FACTORY =
        new AssemblyFactory(true);

    /**
     * Parallel arrays indexed by slot; each may be longer than size, and slots at size or beyond
     * hold no entry.
     */
    private int[] directoryIds;
    private String[] names;
    private FileChange.Type[] types;
    private int size;
    /**
     * Set by add and by any setType call that changes a type; cleared only by isDirty.
     */
    private boolean dirty;
    private final boolean isDirectoryBlock;

    /**
     * Decodes bytes written by a file block's toByteArray; a directory block's bytes would have
     * their low type bits misread as extension indexes.
     */
    public static NameBlock getFileNameBlock(byte[] data)
        throws AssemblyException
    {
        return (NameBlock)FILE_NAME_ASSEMBLY_FACTORY.assemble(data);
    }

    public static NameBlock getDirectoryNameBlock(byte[] data)
        throws AssemblyException
    {
        return (NameBlock)DIRECTORY_NAME_ASSEMBLY_FACTORY.assemble(data);
    }

    /**
     * The zero-length arrays are grown by add on the first call: size 0 gives a new length of 0 *
     * 3 / 2 + 1 = 1.
     */
    public static NameBlock getEmptyDirectoryBlock()
    {
        return getDirectoryBlock(new int[0], new String[0],
                                 new FileChange.Type[0], 0);
    }

    /**
     * The arrays are kept as given, not copied, so the caller must not change them afterwards;
     * numEntries may be smaller than the array lengths, and the trailing slots are ignored.
     */
    public static NameBlock getDirectoryBlock(@NotNull
                                              int[] directoryIds,
                                              @NotNull
                                              String[] names,
                                              @NotNull
                                              FileChange.Type[] types,
                                              int numEntries)
    {
        if (directoryIds == null)
        {
            throw new NullArgumentException("null directoryIds");
        }
        if (names == null)
        {
            throw new NullArgumentException("null entries");
        }
        if (numEntries > directoryIds.length)
        {
            throw new IllegalArgumentException("number of entries (" +
                                               numEntries +
                                               ") is greater than id array size (" +
                                               directoryIds.length + ")");
        }
        if (numEntries > names.length)
        {
            throw new IllegalArgumentException("number of entries (" +
                                               numEntries +
                                               ") is greater than name array size (" +
                                               names.length + ")");
        }
        return new NameBlock(directoryIds, names, types, numEntries, true);
    }

    /**
     * Same checks as getDirectoryBlock, plus a null check on types; the arrays are kept without
     * copying.
     */
    public static NameBlock getFileBlock(@NotNull
                                         int[] directoryIds,
                                         @NotNull
                                         String[] names,
                                         @NotNull
                                         FileChange.Type[] types,
                                         int numEntries)
    {
        if (directoryIds == null)
        {
            throw new NullArgumentException("null directoryIds");
        }
        if (names == null)
        {
            throw new NullArgumentException("null entries");
        }
        if (types == null)
        {
            throw new NullArgumentException("null types");
        }
        if (numEntries > directoryIds.length)
        {
            throw new IllegalArgumentException("number of entries (" +
                                               numEntries +
                                               ") is greater than id array size (" +
                                               directoryIds.length + ")");
        }
        if (numEntries > names.length)
        {
            throw new IllegalArgumentException("number of entries (" +
                                               numEntries +
                                               ") is greater than name array size (" +
                                               names.length + ")");
        }
        return new NameBlock(directoryIds, names, types, numEntries, false);
    }

    /**
     * Takes the entry count from names.length, which fits assembly, where all three arrays are
     * built with the same length.
     */
    private NameBlock(int[] directoryIds, String[] names,
                      FileChange.Type[] types,
                      boolean isDirectoryBlock)
    {
        this(directoryIds, names, types, names.length, isDirectoryBlock);
    }

    private NameBlock(int[] directoryIds, String[] names,
                      FileChange.Type[] types,
                      int numEntries, boolean isDirectoryBlock)
    {
        this.directoryIds = directoryIds;
        this.names = names;
        this.types = types;
        this.size = numEntries;
        this.isDirectoryBlock = isDirectoryBlock;
    }

    /**
     * The factory is picked by block kind, so file names lose their known extension in the bytes
     * while directory names are written whole.
     */
    public byte[] toByteArray() throws AssemblyException
    {
        return getAssemblyFactory().disassemble(this);
    }

    /**
     * Serializes into a RecordStream so its internal buffer can be handed to the namespace without
     * first copying it out.
     */
    public void putRecord(NameSpace namespace,
                          String key) throws AssemblyException
    {
        RecordStream os = new RecordStream();
        DataOutputStream dos = new DataOutputStream(os);
        getAssemblyFactory().disassemble(this, dos);
        os.putRecord(namespace, key);
    }

    public int getSize()
    {
        return size;
    }

    public String getName(int id)
    {
        return names[id];
    }

    /**
     * When the array is exactly full this returns the backing array itself, so changes to the
     * result change the block; otherwise it returns a trimmed copy of the first size names.
     */
    public String[] getNames()
    {
        if (size == names.length)
        {
            return names;
        }
        else
        {
            String[] copy = new String[size];
            System.arraycopy(names, 0, copy, 0, size);
            return copy;
        }
    }

    /**
     * No range check against size: a slot at or beyond size returns a leftover value, and one
     * beyond the array length throws.
     */
    public int getParentId(int id)
    {
        return directoryIds[id];
    }

    public int[] getParentIds()
    {
        if (size == directoryIds.length)
        {
            return directoryIds;
        }
        else
        {
            int[] copy = new int[size];
            System.arraycopy(directoryIds, 0, copy, 0, size);
            return copy;
        }
    }

    FileChange.Type[] getTypes()
    {
        if (size == types.length)
        {
            return types;
        }
        else
        {
            FileChange.Type[] copy = new FileChange.Type[size];
            System.arraycopy(types, 0, copy, 0, size);
            return copy;
        }
    }

    /**
     * Each array grows on its own when full, to size * 3 / 2 + 1, so lengths go 0, 1, 2, 4, 7, 11.
     * The new entry takes slot size, the old size, and starts as ADDED. Directory names are
     * interned so that locate can compare them by identity.
     */
    void add(int parentId, String name)
    {
        if (size == names.length)
        {
            int newSize = (size * 3 / 2) + 1;
            names = Arrays.copyOf(names, newSize);
        }
        if (size == directoryIds.length)
        {
            int newSize = (size * 3 / 2) + 1;
            directoryIds = Arrays.copyOf(directoryIds, newSize);
        }
        if (size == types.length)
        {
            int newSize = (size * 3 / 2) + 1;
            types = Arrays.copyOf(types, newSize);
        }
        if (isDirectoryBlock)
        {
            name = FileTableStringPool.intern(name);
        }
        names[size] = name;
        types[size] = FileChange.Type.ADDED;
        directoryIds[size++] = parentId;
        dirty = true;
    }

    /**
     * The block is marked dirty only when the type actually changes, so setting the same type
     * again leaves isDirty false.
     */
    void setType(int id, FileChange.Type type)
    {
        if (types[id] != type)
        {
            types[id] = type;
            dirty = true;
        }
    }

    FileChange.Type getType(int id)
    {
        return types[id];
    }

    /**
     * Linear scan returning the first slot that matches; entries of any type match, REMOVED ones
     * included, and -1 means no match. For directory blocks a name that was never interned in the
     * pool cannot be in this block, so the scan is skipped.
     */
    int locate(int parentId, String name)
    {
        if (isDirectoryBlock)
        {
            String interned = FileTableStringPool.get(name);
            if (interned == null)
            {
                return -1;
            }
            //intern'd strings can be compared with ==
            for (int i = 0; i < size; i++)
            {
                if (directoryIds[i] == parentId &&
                    interned == names[i])
                {
                    return i;
                }
            }
        }
        else
        {
            for (int i = 0; i < size; i++)
            {
                if (directoryIds[i] == parentId &&
                    name.equals(names[i]))
                {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Read and clear: a second call returns false unless add or setType changed something in
     * between.
     */
    boolean isDirty()
    {
        boolean wasDirty = dirty;
        dirty = false;
        return wasDirty;
    }

    /**
     * keep is keyed by parent ids, so entries survive only if their direct parent is a key;
     * grandchildren of kept directories are removed unless their own parent is in keep. Example:
     * with baseId 100, slot 3 whose parent is missing is put in removed under 103.
     */
    void keepOnlyChildren(IntHashMap keep, IntHashMap removed, int baseId)
    {
        for (int i = 0; i < size; i++)
        {
            // Entries whose parent is not in keep are reported in removed under their file id
            // (baseId plus the slot), unless they were already REMOVED.
            if (!keep.containsKey(directoryIds[i]) &&
                types[i] != FileChange.Type.REMOVED)
            {
                // The value is this block, so the caller can find which block owns each removed
                // id.
                removed.put(baseId + i, this);
                setType(i, FileChange.Type.REMOVED);
            }
        }
    }

    /**
     * Unlike keepOnlyChildren, this reports nothing, and kept entries that are not REMOVED keep
     * their current type.
     */
    void keepOnly(IntHashMap keep)
    {
        for (int i = 0; i < size; i++)
        {
            // keep holds entry ids of this block, not parent ids. A kept entry that was REMOVED
            // has come back.
            if (!keep.containsKey(i))
            {
                setType(i, FileChange.Type.REMOVED);
            }
            else if (types[i] == FileChange.Type.REMOVED)
            {
                setType(i, FileChange.Type.ADDED);
            }
        }
    }

    /**
     * Matches only direct children of the ids in remove, not deeper descendants.
     */
    void removeChildren(IntHashMap remove, IntHashMap removed, int baseId)
    {
        for (int i = 0; i < size; i++)
        {
            // Entries that are already REMOVED are skipped, so removed collects only the entries
            // removed by this call, under their file id (baseId plus the slot).
            if (remove.containsKey(directoryIds[i]) &&
                types[i] != FileChange.Type.REMOVED)
            {
                removed.put(baseId + i, this);
                setType(i, FileChange.Type.REMOVED);
            }
        }
    }

    /**
     * Returns slots of this block not in visited, each mapped to this block: the directory id
     * itself and its children, or all its descendants when recurse is set. Parent ids are compared
     * with slot indexes of this same block.
     */
    IntHashMap getUnvisited(IntHashMap visited, int id, boolean recurse)
    {
        IntHashMap unvisited = new IntHashMap();
        if (recurse)
        {
            //collect all descendants of the directory
            IntHashMap subdirs = new IntHashMap();
            // Single pass in slot order: a slot joins subdirs when its parent is id or already in
            // subdirs, so a descendant is found only if its parent's slot comes earlier. Example:
            // id 2, slot 5 with parent 2, and slot 7 with parent 5 gives 2, 5 and 7; a slot 4 with
            // parent 7 is missed, because 7 is not yet in subdirs at i = 4.
            for (int i = 0; i < size; i++)
            {
                if (id == directoryIds[i] || subdirs.containsKey(directoryIds[i]))
                {
                    subdirs.put(i, subdirs);
                }
                // Slot i is added to subdirs just above, before this test, so a child found in
                // this step is also reported in this step.
                if ((id == i || subdirs.containsKey(i)) && !visited.containsKey(i))
                {
                    unvisited.put(i, this);
                }
            }
        }
        else
        {
            // Without recursion only id itself and the slots whose parent is id are gathered.
            for (int i = 0; i < size; i++)
            {
                if ((id == i || id == directoryIds[i]) && !visited.containsKey(i))
                {
                    unvisited.put(i, this);
                }
            }
        }
        return unvisited;
    }

    private ObjectFactory getAssemblyFactory()
    {
        return isDirectoryBlock ?
               DIRECTORY_NAME_ASSEMBLY_FACTORY :
               FILE_NAME_ASSEMBLY_FACTORY;
    }

    /**
     * Byte layout, in order: the parent ids run-length encoded, then one string per entry, then
     * one type byte per entry. Both instances write the same layout and differ only in how names
     * and the low six bits are treated.
     */
    private static class AssemblyFactory extends ObjectFactory
    {
        private final boolean isDirectoryFactory;

        AssemblyFactory(boolean isDirectoryFactory)
        {
            this.isDirectoryFactory = isDirectoryFactory;
        }

        public byte getObjectCode()
        {
            return (byte)0xEF;
        }

        /**
         * Reads in the same order disassembleImpl writes; the entry count is not stored apart but
         * taken from the length of the decoded id array.
         */
        public Object assembleImpl(DataInput input)
            throws IOException, AssemblyException
        {
            int[] directoryIds =
            (int[])RunLengthEncodedIntArrayFactory.RUN_LENGTH_ENCODED_INT_ARRAY_FACTORY.assemble(input);
            int length = directoryIds.length;
            String[] names =
                new String[length];
            for (int i = 0; i < length; i++)
            {
                names[i] = (String)StringFactory.STRING_FACTORY.assemble(input);
            }
            byte[] typeBytes = new byte[length];
            FileChange.Type[] types = new FileChange.Type[length];
            input.readFully(typeBytes, 0, length);
            for (int i = 0; i < length; i++)
            {
                //convert java byte to unsigned int 
                int flags = typeBytes[i] & 0xFF;
                types[i] = FileChange.Type.MODIFIED;
                // The two high bits give the type: both set (0xC0) is BUFFER_MODIFIED, only 0x80
                // is REMOVED, only 0x40 is ADDED, and neither is MODIFIED. Example: byte 0x89
                // reads as 137, whose high bits are 0x80, so REMOVED, and whose low bits are 9,
                // which in a file block appends ".java".
                if ((flags & ~0x3F) == 0xC0)
                {
                    //buffer modified
                    types[i] = FileChange.Type.BUFFER_MODIFIED;
                }
                else if ((flags & ~0x7F) != 0)
                {
                    types[i] = FileChange.Type.REMOVED;
                }
                else if ((flags & 0x40) != 0)
                {
                    types[i] = FileChange.Type.ADDED;
                }
                if (isDirectoryFactory)
                {
                    // Interning on read lets locate compare directory names by identity.
                    names[i] = FileTableStringPool.intern(names[i]);
                }
                else
                {
                    // An index of 0 leaves the name unchanged, so names stored without a known
                    // extension read back as written.
                    byte extIndex = (byte)(flags & 0x3F);
                    names[i] = extIndex > 0
                               ? names[i] + EXTENSION_TABLE[extIndex]
                               : names[i];
                }
            }
            // All three arrays have the decoded length, so the constructor that sets size from
            // names.length applies.
            return new NameBlock(directoryIds, names, types,
                                 isDirectoryFactory);
        }

        /**
         * The id array is trimmed to size first, because its encoded length is the entry count the
         * reader uses.
         */
        public void disassembleImpl(Object object, DataOutput output)
            throws IOException, ClassCastException, AssemblyException
        {
            NameBlock block = (NameBlock)object;
            int[] directoryIds = null;
            if (block.directoryIds.length != block.size)
            {
                directoryIds = new int[block.size];
                System.arraycopy(block.directoryIds, 0, directoryIds, 0,
                                 block.size);
            }
            else
            {
                directoryIds = block.directoryIds;
            }
            RunLengthEncodedIntArrayFactory.RUN_LENGTH_ENCODED_INT_ARRAY_FACTORY.disassemble(directoryIds,
                                                                                              output);
            byte[] bytes = new byte[block.size];
            for (int i = 0; i < block.size; i++)
            {
                String name = block.names[i];
                byte flags = (byte)0;
                if (!isDirectoryFactory)
                {
                    // The extension runs from the last dot, so "Foo.java" is written as "Foo" with
                    // index 9, while "a.tar.gz" has ".gz", which is not in the table, and is
                    // written whole with index 0. Matching is case sensitive, so "Foo.JAVA" is
                    // also written whole.
                    int lastDot = block.names[i].lastIndexOf('.');
                    if (lastDot != -1)
                    {
                        String extension = block.names[i].substring(lastDot);
                        int index = 1;
                        //first is empty, so skip it
                        while (index < EXTENSION_TABLE.length &&
                               !EXTENSION_TABLE[index].equals(extension))
                        {
                            index++;
                        }
                        // Reaching the table length means no entry matched, so the full name and a
                        // zero index are kept.
                        if (index < EXTENSION_TABLE.length)
                        {
                            name = block.names[i].substring(0, lastDot);
                            flags = (byte)index;
                        }
                    }
                }
                //the two high bits hold the change type
                if (block.types[i] == FileChange.Type.BUFFER_MODIFIED)
                {
                    flags |= 0xC0;
                }
                else if (block.types[i] == FileChange.Type.REMOVED)
                {
                    flags |= 0x80;
                }
                else if (block.types[i] == FileChange.Type.ADDED)
                {
                    flags |= 0x40;
                }
                bytes[i] = flags;
                // Names are written one at a time inside the loop, while the type bytes are
                // gathered and written after every name, matching the read order.
                StringFactory.STRING_FACTORY.disassemble(name, output);
            }
            output.write(bytes);
        }
    }

    /**
     * Exposes the protected buf and count of ByteArrayOutputStream, so putRecord passes the first
     * count bytes of the buffer without making a copy.
     */
    private static final class RecordStream extends ByteArrayOutputStream
    {
        void putRecord(NameSpace namespace, String key)
        {
            namespace.putRecord(key, buf, 0, count);
        }
    }
}
