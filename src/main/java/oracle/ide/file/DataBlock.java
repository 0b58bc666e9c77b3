/*
 * Stores up to twenty fixed-size file-table entries in one byte array, each addressed by an
 * absolute ID counted from baseId, so DataStore can page entries in and out as whole blocks. Each
 * entry is 21 bytes: a big-endian int version, a big-endian long last-modified time, a big-endian
 * long length, and one flag byte that is 1 for a node timestamp. add and setLastModified write
 * entries and mark the block dirty. toByteArray and the array-taking factory are inverses, because
 * dividing the trimmed array length by 21 restores the entry count.
 */
package oracle.ide.file;

/**
 * Represents a single block of data in a {@link DataStore}.
 * Instances of this class know how to deserialize and store {@value #BLOCK_SIZE}
 * table entries.
 */
final class DataBlock
{
    static final int BLOCK_SIZE = 20;

    /**
     * 4 + 8 + 8 + 1 = 21 bytes per entry, so a full block occupies 420 bytes.
     */
    private static final int DATA_LENGTH =
      Integer.SIZE / Byte.SIZE + Long.SIZE / Byte.SIZE + Long.SIZE / Byte.SIZE +
      1;

    /**
     * Set by every write and cleared by isDirty, so DataStore.save rewrites a block only when it
     * changed since the last save.
     */
    private boolean dirty;
    private final byte[] data;
    private final int baseId;
    /**
     * Number of entries filled so far, from 0 to BLOCK_SIZE; the next add takes ID baseId + size.
     */
    private int size;

    static DataBlock getInstance(int baseId)
    {
        return new DataBlock(null, baseId, 0);
    }

    static DataBlock getInstance(byte[] data, int baseId)
    {
        // The entry count comes from the record length, so a 63-byte record holds 3 entries.
        return new DataBlock(data, baseId, data.length / DATA_LENGTH);
    }

    private DataBlock(byte[] data, int baseId, int size)
    {
        this.baseId = baseId;
        this.size = size;

        // A full record becomes the backing array itself, with no copy. A shorter one is copied
        // into a 420-byte array so later adds have room.
        if (size == BLOCK_SIZE) {
            this.data = data;
        } else {
            this.data = new byte[DATA_LENGTH * BLOCK_SIZE];

            if (size > 0) {
                System.arraycopy(data, 0, this.data, 0, data.length);
            }
        }
    }

    boolean isDirty()
    {
        // Reading the flag also resets it, so each change is reported once and a second call
        // returns false until the next write.
        boolean wasDirty = dirty;
        dirty = false;

        return wasDirty;
    }

    void add(int version, long lastModified, long length, boolean isNodeTimestamp)
        throws InvalidFileTableException
    {
        if (size >= BLOCK_SIZE) {
            throw new InvalidFileTableException("Data block already full");
        }

        // The ID is taken from the count before it is incremented, so a block with base 40 holding
        // 3 entries assigns ID 43 and then holds 4.
        final int id = baseId + size++;

        setLastModified(id, version, lastModified, length, isNodeTimestamp);
    }

    int getVersion(final int id) throws InvalidFileTableException
    {
        return getInt(getIndex(id));
    }

    long getLastModified(int id) throws InvalidFileTableException
    {
        return getLong(getIndex(id) + (Integer.SIZE / Byte.SIZE));
    }

    long getLength(final int id) throws InvalidFileTableException
    {
        return getLong                                                    
        (getIndex(id) + (Integer.SIZE / Byte.SIZE) +
         (Long.SIZE / Byte.SIZE));                                                
    }                                                                     

    boolean isNodeTimestamp(final int id) throws InvalidFileTableException
    {
        // The flag byte follows the int and both longs, at entry offset 4 + 8 + 8 = 20.
        return data[getIndex(id) +
                    (Integer.SIZE / Byte.SIZE) +
                    (Long.SIZE / Byte.SIZE) +
                    (Long.SIZE / Byte.SIZE)] == 1;
    }

    void setLastModified(int id,
                         int version,
                         long lastModified,
                         long length,
                         boolean isNodeTimestamp) throws InvalidFileTableException
    {
        dirty = true;

        final int i = getIndex(id);

        putInt(i, version);
        putLong(i+(Integer.SIZE / Byte.SIZE),  lastModified);
        putLong(i+(Integer.SIZE / Byte.SIZE)
                +(Long.SIZE / Byte.SIZE),  length);
        data[i+(Integer.SIZE / Byte.SIZE)
             +(Long.SIZE / Byte.SIZE)
             +(Long.SIZE / Byte.SIZE)] = isNodeTimestamp ? (byte)1:0;
    }

    byte[] toByteArray()
    {
        // A full block hands out its own backing array, so changes to the returned array change
        // the block.
        if (size == BLOCK_SIZE) {
            return data;
        }

        // A partial block is trimmed to its filled entries, so 3 entries give 63 bytes.
        int length = size * DATA_LENGTH;

        byte[] copy = new byte[length];

        System.arraycopy(data, 0, copy, 0, length);

        return copy;
    }

    int getBaseId()
    {
        return baseId;
    }

    private int getIndex(final int id) throws InvalidFileTableException
    {
        if (id < baseId) {
            throw new InvalidFileTableException("ID " + id + " is below base ID " +
                                                baseId);
        }

        // With base 40, ID 43 gives offset 3 * 21 = 63, while ID 60 gives 420, past the last entry
        // start of 399, and is rejected. The bound is the array capacity of 20 entries, not the
        // filled count.
        final int i = ((id - baseId) * DATA_LENGTH);

        if (i > data.length - DATA_LENGTH) {
            throw new InvalidFileTableException("invalid id " + id);
        }

        return i;
    }                                                                         

    private int getInt(final int offset)
    {
        // Bytes are read big-endian. Only the top byte is left unmasked, so its sign carries into
        // the result and negative values come back intact.
        return
        (((data[offset + 3] & 0xff) <<  0) +
         ((data[offset + 2] & 0xff) <<  8) +
         ((data[offset + 1] & 0xff) << 16) +
         ((data[offset + 0]       ) << 24));
    }                                                                     

    private void putInt(final int offset, final int x)
    {                                                                     
        data[offset + 3] = (byte)(x >>> 0);                                  
        data[offset + 2] = (byte)(x >>> 8);                                  
        data[offset + 1] = (byte)(x >>> 16);                                  
        data[offset + 0] = (byte)(x >>> 24);                                  
    }                                                                     

    private long getLong(final int offset)
    {
        return
        (((long)data[offset + 7] & 0xFF) <<  0) +
        (((long)data[offset + 6] & 0xFF) <<  8) +
        (((long)data[offset + 5] & 0xFF) << 16) +
        (((long)data[offset + 4] & 0xFF) << 24) +
        (((long)data[offset + 3] & 0xFF) << 32) +
        (((long)data[offset + 2] & 0xFF) << 40) +
        (((long)data[offset + 1] & 0xFF) << 48) +
        (((long)data[offset + 0]       ) << 56);
    }

    private void putLong(int offset, long i)
    {                                                                     
        data[offset + 7] = (byte)(i >>> 0);                                  
        data[offset + 6] = (byte)(i >>> 8);                                  
        data[offset + 5] = (byte)(i >>> 16);                                  
        data[offset + 4] = (byte)(i >>> 24);                                  
        data[offset + 3] = (byte)(i >>> 32);                                  
        data[offset + 2] = (byte)(i >>> 40);                                  
        data[offset + 1] = (byte)(i >>> 48);                                  
        data[offset + 0] = (byte)(i >>> 56);                                  
    }
}
