package app.valvovel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * A HASH table of index.dat: "HASH" at 0, its size in blocks at 4, the offset of the next table
 * at 8, a sequence number at 12, then 8-byte slots of a hash word and a record offset.
 *
 * @see CacheAddress
 */
public class CacheBlock
{
	private static final int NEXT_OFFSET = 8;
	private static final int FIRST_SLOT = 16;
	private static final int SLOT_SIZE = 8;

	private ByteBuffer buffer;
	private int offset;

	/**
	 * @param buffer the whole record, read from its start and not flipped
	 */
	public CacheBlock(ByteBuffer buffer)
	{
		// order() changes the buffer passed in as well, since it returns that same buffer.
		this.buffer = buffer.order(ByteOrder.LITTLE_ENDIAN);
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	/**
	 * Offset of the next hash table in the file, 0 for the last one
	 */
	public int getNextOffset()
	{
		// Absolute reads ignore the buffer's position, which is why the buffer need not be
		// flipped.
		return buffer.getInt(NEXT_OFFSET);
	}

	public List<CacheAddress> getAddresses()
	{
		List<CacheAddress> addresses = new ArrayList<CacheAddress>();
		// Only whole slots are read, and a tail shorter than 8 bytes is skipped. E.g. capacity
		// 4096 gives (4096 - 16) / 8 = 510 slots.
		for (int slot = FIRST_SLOT; slot + SLOT_SIZE <= buffer.capacity(); slot += SLOT_SIZE)
		{
			// The hash word comes first, then the record offset.
			CacheAddress address = new CacheAddress(buffer.getInt(slot), buffer.getInt(slot + CacheFile.BYTES_PER_INT));
			if (address.isUsable())
			{
				addresses.add(address);
			}
		}
		return addresses;
	}
}
