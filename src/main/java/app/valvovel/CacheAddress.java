/*
 * Holds a hash word and a record offset from an index block and decides whether they point at a
 * usable record.
 */
package app.valvovel;

/**
 * Représente une adresse
 *
 * @see CacheBlock
 */
public class CacheAddress
{
	int hash;
	int recordOffset;

	private static final int BLOCK_TYPE_MASK = 0x000000FF;
	private static final int BLOCK_TYPE_FILE = 0x00000001;
	private static final int BLOCK_TYPE_SEPARATE = 0x00000003;

	public CacheAddress(int hash, int recordOffset)
	{
		this.hash = hash;
		this.recordOffset = recordOffset;
	}

	public int getHash()
	{
		return hash;
	}

	public long getRecordOffset()
	{
		return recordOffset;
	}

	private boolean hasRegularBlockType()
	{
		// Only the low byte counts: hash 0x12345603 masks to 0x03 and is rejected, while
		// 0x12345680 masks to 0x80 and passes.
		int blockType = BLOCK_TYPE_MASK & hash;
		return (blockType != BLOCK_TYPE_FILE && blockType != BLOCK_TYPE_SEPARATE);                
	}

	/**
	 * Retourne true si l'adresse est valide
	 */
	public boolean isUsable()
	{
		boolean usable = hasRegularBlockType();

		if (usable)
		{
			if ((hash == 0xDEADBEEF && recordOffset == 0xDEADBEEF))
			{
				usable = false;
			}
			else if ((hash == 0x0BADF00D && recordOffset == 0x0BADF00D))
			{
				usable = false;
			}
		}
		return usable;
	}
}
