/*
 * Keeps a FileTable's entries in a list of DataBlocks, loading each block lazily from the
 * NameSpace record keyed by its block number, and on save writing back only dirty blocks. ID n
 * lives in block n / 20 at slot n % 20, and every accessor reaches its block through getBlock.
 */
package oracle.ide.file;

import java.util.ArrayList;
import java.util.Arrays;

import oracle.ide.persistence.NameSpace;

/**
 * Caches data for a {@link FileTable}.
 */
final class DataStore
{
    private final NameSpace namespace;
    private final ArrayList<DataBlock> blocks;
    /**
     * Total number of entries, which is also the ID the next add assigns.
     */
    private int size;

    static DataStore getInstance(final NameSpace namespace, final int size)
    {
        return new DataStore(namespace, size);
    }

    private DataStore(NameSpace namespace, int size)
    {
        this.namespace = namespace;
        this.size = size;

        // Rounds up, so 45 entries need 3 blocks. The slots start as null and are filled on first
        // access.
        int length = size / DataBlock.BLOCK_SIZE;

        if (size % DataBlock.BLOCK_SIZE != 0) {
            length++;
        }

        blocks = new ArrayList<DataBlock>(Arrays.asList(new DataBlock[length]));
    }

    void add(final int version, final long lastModified, final long length, final boolean isNodeTimestamp)
        throws InvalidFileTableException
    {
        final int blockNum = size / DataBlock.BLOCK_SIZE;

        // A block is appended only once size reaches the end of the list, which happens when size
        // is a multiple of 20, so the new block's base ID matches its slot. Otherwise getBlock
        // loads the partly filled last block and the entry goes there.
        if (blockNum >= blocks.size()) {
            blocks.add(DataBlock.getInstance(size));
        }

        getBlock(size).add(version, lastModified, length, isNodeTimestamp);

        size++;
    }

    int getSize()
    {
        return size;
    }

    long getLastModified(final int id) throws InvalidFileTableException
    {
        return getBlock(id).getLastModified(id);
    }

    long getLength(final int id) throws InvalidFileTableException
    {
        return getBlock(id).getLength(id);
    }

    int getVersion(final int id) throws InvalidFileTableException
    {
        return getBlock(id).getVersion(id);
    }

    boolean isNodeTimestamp(final int id) throws InvalidFileTableException
    {
        return getBlock(id).isNodeTimestamp(id);
    }

    void setLastModified(final int id,
                         final int version,
                         final long lastModified,
                         final long length,
                         final boolean isNodeTimestamp) throws InvalidFileTableException
    {
        getBlock(id).setLastModified(id, version, lastModified, length, isNodeTimestamp);
    }

    private DataBlock getBlock(final int id) throws InvalidFileTableException
    {
        final int blockNum = id / DataBlock.BLOCK_SIZE;

        if (blockNum >= blocks.size()) {
            throw new InvalidFileTableException("no data block " + blockNum +
                                                " for ID " + id);
        }

        DataBlock block = blocks.get(blockNum);

        if (block == null) {
            final byte[] data = namespace.getRecord(getBlockKey(blockNum));

            if (data == null) {
                throw new InvalidFileTableException("no data block " + blockNum +
                                                    " for ID " + id);
            }

            // The base ID is the block's first ID, so block 2 starts at 40. Caching the block in
            // the list means later writes reach the same instance that save inspects.
            block = DataBlock.getInstance(data, blockNum * DataBlock.BLOCK_SIZE);

            blocks.set(blockNum, block);
        }

        return block;
    }

    void save()
    {
        for (int i = 0; i < blocks.size(); i++) {
            DataBlock block = blocks.get(i);

            // Blocks never loaded stay null and are skipped. isDirty clears the flag, so an
            // unchanged block is not rewritten on the next save.
            if (block != null && block.isDirty()) {
                namespace.putRecord(getBlockKey(i), block.toByteArray());
            }
        }
    }

    private static final String getBlockKey(final int blockNum)
    {
        // Block numbers are written in base 36, so block 40 becomes "14".
        return Integer.toString(blockNum, Character.MAX_RADIX);
    }
}
