/*
 * Decodes a fixed-layout big-endian file header: two short version numbers, four ints for data
 * size, entry count, dirty flag and record count, then two tables of 32 ints each. The constructor
 * does all the reading; the getters only return what it stored.
 */
package storage.index;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FileHeader {
    private static final int TABLE_SIZE = 32; 
    /**
     * 2 + 2 bytes of version, 16 bytes of ints and two 128-byte tables give 276.
     */
    private static final int HEADER_SIZE = 276;
    private int versionMajor;
    private int versionMinor;
    private int dataSize;
    private int entryCount;
    private int dirtyFlag;
    private int recordCount;
    private int[] primaryTable = new int[TABLE_SIZE];
    private int[] secondaryTable = new int[TABLE_SIZE];

    public FileHeader(ByteBuffer buffer)
    {
        // The buffer is flipped here, so the caller passes it unflipped after writing at least 276
        // bytes; fewer raise BufferUnderflowException.
        buffer.flip();
        buffer.order(ByteOrder.BIG_ENDIAN);
        // getShort sign-extends, so stored values above 0x7FFF come out negative.
        versionMajor = buffer.getShort();
        versionMinor = buffer.getShort();
        dataSize = buffer.getInt();
        entryCount = buffer.getInt();
        dirtyFlag = buffer.getInt();
        recordCount = buffer.getInt();
        for(int i = 0; i < TABLE_SIZE; i++)
            primaryTable[i] = buffer.getInt();

        for (int i = 0; i < TABLE_SIZE; i++) {
            secondaryTable[i] = buffer.getInt();
        }
    }
    
    public static int getHeaderSize()
    {
        return HEADER_SIZE;
    }
    
    public int getVersionMajor()
    {
        return versionMajor;
    }

    public int getVersionMinor()
    {
        return versionMinor;
    }

    public int getDataSize()
    {
        return dataSize;
    }

    public int getEntryCount()
    {
        return entryCount;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public int getDirtyFlag() {
        return dirtyFlag;
    }

    /**
     * Returns the internal array, so changes by the caller show up in this header.
     */
    public int[] getPrimaryTable() {
        return primaryTable;
    }

    public int[] getSecondaryTable() {
        return secondaryTable;
    }

    @Override
    public String toString()
    {
        // Writes to standard output and returns an empty string.
        System.out.println("Version: " + versionMajor + "." + versionMinor);
        System.out.printf("Datasize: %x %d\n", dataSize, dataSize);
        System.out.printf("Entrycount: %d\n", entryCount);
        System.out.printf("Dirty? %x\n", dirtyFlag);
        System.out.printf("RecordCount: %x %d\n", recordCount, recordCount);

        return "";
    }
}
