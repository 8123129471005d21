package app.valvovel;

/**
 * Représente une adresse
 *
 * @see CacheBlock
 */
public class CacheAddress
{
	int offset;
	int length;

	private static final int BLOCK_TYPE_MASK = 0x000000FF;
	private static final int BLOCK_TYPE_FILE = 0x00000001;
	private static final int BLOCK_TYPE_SEPARATE = 0x00000003;

	public CacheAddress(int offset, int length)
	{
		this.offset = offset;
		this.length = length;
	}

	public int getOffset()
	{
		return offset;
	}

	public long getLength()
	{
		return length;
	}

	private boolean hasRegularBlockType()
	{
		int blockType = BLOCK_TYPE_MASK & offset;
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
			if ((offset == 0xDEADBEEF && length == 0xDEADBEEF))
			{
				usable = false;
			}
			else if ((offset == 0x0BADF00D && length == 0x0BADF00D))
			{
				usable = false;
			}
		}
		return usable;
	}
}
