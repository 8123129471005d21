/*
 * Decodes one 16-byte index entry into a hash, a secondary hash and two packed location words, one
 * for a data file and one for a meta file. The constructor reads the four ints in order, then
 * splits each location word with the same masks into a file location, block count, block start,
 * file size, generation and inited flag. It then derives a block size from the file location and
 * builds the data file name from the hash and data generation. Setters overwrite single fields and
 * never re-decode the others.
 */
package storage.index;

import java.nio.ByteBuffer;

public class BlockHeader
{
	/**
	 * Four ints per entry: hash, secondary hash, data location, meta location; HeaderTable slices
	 * its table into pieces of this size.
	 */
	public static final int ENTRY_SIZE = 16;
	public static final int SIGN_BIT = 0x80000000;
	/**
	 * Bits 28-29 of a location word, shifted right by 28, give the file location, 0 to 3.
	 */
	public static final int MASK_MODE = 0x30000000;
	public static final int SHIFT_MODE = 0x1C;
	public static final int MASK_KIND = 0x4C000000;
	public static final int MASK_MIDDLE = 0xFFFF00;
	public static final int SHIFT_BYTE = 8;
	public static final int MASK_BYTE = 0xFF;
	public static final int MASK_TAG = 0x4F000000;
	/**
	 * The block start takes all low 24 bits, the same bits that MASK_MIDDLE and MASK_BYTE read as
	 * file size and generation.
	 */
	public static final int MASK_LOW_24 = 0xFFFFFF;
	/**
	 * Bits 24-25 hold the block count minus one, so counts run 1 to 4.
	 */
	public static final int MASK_HIGH_COUNT = 0x3000000;
	public static final int SHIFT_HIGH_BYTE = 0x18;
	private int hashNumber;
	private int secondaryHash;
	private int dataLocation;
	private int metaLocation;
	private int metaFileLocation;
	private int metaBlockCount;
	private int metaBlockStart;
	private int metaFileSize;
	private int metaFileGen;
	private boolean metaLocationInited;
	private int dataFileLocation;
	private int dataBlockCount;
	private int dataBlockStart;
	private int dataFileSize;
	private int dataFileGen;
	private boolean dataLocationInited;
	private int dataBlockSize;
	private int metaBlockSize;
	private String fileName;
	private final static String FILE_NAME_FORMAT = "%08Xd%02X";
	
	public BlockHeader(ByteBuffer buffer)
	{
		// Reads in the buffer's byte order from its current position; a wrapped 16-byte array is
		// big-endian and holds exactly these four ints.
		hashNumber = buffer.getInt();
		secondaryHash = buffer.getInt();
		dataLocation = buffer.getInt();
		metaLocation = buffer.getInt();
		// For example, 0xA1012305 decodes to file location 2, block count 2, block start 0x012305,
		// file size 0x0123 (291), generation 5 and inited true.
		setMetaFileLocation((metaLocation & MASK_MODE) >> SHIFT_MODE);		
		setMetaBlockCount(((metaLocation & MASK_HIGH_COUNT) >> SHIFT_HIGH_BYTE) + 1);
		setMetaBlockStart(metaLocation & MASK_LOW_24);
		setMetaFileSize((metaLocation & MASK_MIDDLE) >> SHIFT_BYTE);
		setMetaFileGen(metaLocation & MASK_BYTE);
		// The unsigned shift moves the sign bit down to bit 0, giving 0 or 1.
		setMetaLocationInited(((metaLocation & SIGN_BIT) >>> 31) != 0);
		setDataFileLocation((dataLocation & MASK_MODE) >> SHIFT_MODE);		
		setDataBlockCount(((dataLocation & MASK_HIGH_COUNT) >> SHIFT_HIGH_BYTE) + 1);
		setDataBlockStart(dataLocation & MASK_LOW_24);
		setDataFileSize((dataLocation & MASK_MIDDLE) >> SHIFT_BYTE);
		setDataFileGen(dataLocation & MASK_BYTE);
		setDataLocationInited(((dataLocation & SIGN_BIT) >>> 31) != 0);
		// Each step of file location multiplies the size by four: location 1 gives 256, 2 gives
		// 1024, 3 gives 4096. This reads the decoded location, so it must follow the decode above.
		setDataBlockSize(256 << 2 * (getDataFileLocation() -1));
		setMetaBlockSize(256 << 2 * (getMetaFileLocation() - 1));
		// For example, hash 0x12345 and gen 0xA5 give "00012345dA5": eight upper-case hex digits of
		// the hash, "d" and two of the generation.
		setFileName(String.format(FILE_NAME_FORMAT, getHashNumber(), getDataFileGen()));
	}
	
	/**
	 * A 10-character name gets a leading "0" to reach the 11 characters the format yields; other
	 * lengths are stored unchanged, and null throws NullPointerException at length().
	 */
	public void setFileName(String fileName)
	{
		if(fileName.length() == 10)
			this.fileName = "0" + fileName;
		else
			this.fileName = fileName;
	}
	
	public String getFileName()
	{
		return fileName;
	}
	
	/**
	 * Rebuilt on every call, unlike getFileName, which returns the name fixed at construction.
	 */
	public String getMetaFileName()
	{
		// Named like the data file, with "m" in place of "d".
		return String.format("%08Xm%02X", getHashNumber(), getMetaFileGen());
	}
	
	public int getHashNumber()
	{
		return hashNumber;
	}
	
	public int getMetaFileLocation()
	{
		return metaFileLocation;
	}
	
	public int getMetaBlockCount()
	{
		return metaBlockCount;
	}
	
	public int getMetaBlockStart()
	{
		return metaBlockStart;
	}
	
	public int getMetaFileSize()
	{
		return metaFileSize;
	}
	
	public int getMetaFileGen()
	{
		return metaFileGen;
	}
	
	public boolean isMetaLocationInited()
	{
		return metaLocationInited;
	}
	
	public int getDataFileLocation()
	{
		return dataFileLocation;
	}
	
	public int getDataBlockCount()
	{
		return dataBlockCount;
	}
	
	public int getDataBlockStart()
	{
		return dataBlockStart;
	}
	
	public int getDataFileSize()
	{
		return dataFileSize;
	}
	
	public int getDataFileGen()
	{
		return dataFileGen;
	}
	
	public boolean isDataLocationInited()
	{
		return dataLocationInited;
	}
	
	public int getMetaBlockSize()
	{
		return metaBlockSize;
	}

	public void setMetaBlockSize(int value)
	{
		metaBlockSize = value;
	}

	public int getDataBlockSize()
	{
		return dataBlockSize;
	}

	public void setDataBlockSize(int value)
	{
		dataBlockSize = value;
	}
	
	/**
	 * Returns true for every header, so HeaderTable keeps each entry it decodes.
	 */
	public boolean isValid()
	{
		return true;
	}

	@Override
	public String toString()
	{
		// Prints the hash in hex and the raw location words in binary without leading zeros.
		StringBuffer buffer = new StringBuffer();
		buffer.append("  Hash Number: ").append(Integer.toHexString(hashNumber)).append("\n");
		buffer.append("Data Location: ").append(Integer.toBinaryString(dataLocation)).append("\n");
		buffer.append("Meta Location: ").append(Integer.toBinaryString(metaLocation)).append("\n");
		buffer.append("Data File Location: ").append(getDataFileLocation()).append("\n");
		buffer.append("Meta File Location: ").append(getMetaFileLocation()).append("\n");
		buffer.append("Data Location Inited? ").append(isDataLocationInited()).append("\n");
		buffer.append("Meta Location Inited? ").append(isMetaLocationInited()).append("\n");
		buffer.append("Data Block Count: ").append(getDataBlockCount()).append("\n");
		buffer.append("Data Block Start: ").append(getDataBlockStart()).append("\n");
		buffer.append("Data File Size: ").append(getDataFileSize()).append("\n");
		buffer.append("Data Block Size: ").append(getDataBlockSize()).append("\n");
		buffer.append("Data File Gen: ").append(getDataFileGen()).append("\n");
		buffer.append("Meta Block Count: ").append(getMetaBlockCount()).append("\n");
		buffer.append("Meta Block Start: ").append(getMetaBlockStart()).append("\n");
		buffer.append("Meta File Size: ").append(getMetaFileSize()).append("\n");
		buffer.append("Meta Block Size: ").append(getMetaBlockSize()).append("\n");
		buffer.append("Meta File Gen: ").append(getMetaFileGen()).append("\n");
		return buffer.toString();
	}
	
	/**
	 * Does not rebuild the stored file name; only getMetaFileName sees the new hash.
	 */
	public void setHashNumber(int value) {
		hashNumber = value;
	}

	public void setSecondaryHash(int value) {
		secondaryHash = value;
	}

	/**
	 * Changes only the raw word; decoded data fields and block size keep their old values.
	 */
	public void setDataLocation(int value) {
		dataLocation = value;
	}

	public void setMetaLocation(int value) {
		metaLocation = value;
	}

	public void setMetaFileLocation(int value) {
		metaFileLocation = value;
	}

	public void setMetaBlockCount(int value) {
		metaBlockCount = value;
	}

	public void setMetaBlockStart(int metaBlockStart) {
		this.metaBlockStart = metaBlockStart;
	}

	public void setMetaFileSize(int value) {
		metaFileSize = value;
	}

	public void setMetaFileGen(int value) {
		metaFileGen = value;
	}

	public void setMetaLocationInited(boolean metaLocationInited) {
		this.metaLocationInited = metaLocationInited;
	}

	public void setDataFileLocation(int value) {
		dataFileLocation = value;
	}

	public void setDataBlockCount(int value) {
		dataBlockCount = value;
	}

	public void setDataBlockStart(int value) {
		dataBlockStart = value;
	}

	public void setDataFileSize(int value) {
		dataFileSize = value;
	}

	public void setDataFileGen(int value) {
		dataFileGen = value;
	}

	public void setDataLocationInited(boolean value) {
		dataLocationInited = value;
	}
}
