package app.valvovel;

import app.browser.BinaryUtils;
import app.record.CacheEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Internet Explorer cache abstraction.
 * Provides access from adresses (given by bloks in index.dat)
 *
 * @see CacheAddress
 * @see CacheBlock
 *
 */
public class CacheFile
{
	protected static final Logger LOG = Logger.getLogger(CacheFile.class);

	/**
	 * Offset of the cache file creation time
	 */
	public static final int TIMESTAMP_OFFSET = 0x1c;

	/**
	 * Offset of the field whose value is the offset of the first block to read
	 */
	public static final int FIRST_BLOCK_OFFSET = 0x20;

	/**
	 * Offset of the cache name table
	 */
	public static final int INDEX_TABLE_OFFSET = 0x50;

	/**
	 * Int size in bytes
	 */
	public static final int BYTES_PER_INT = 4;

	/**
	 * Size of the first int in a record
	 */
	public static final int RECORD_HEADER_SIZE = BYTES_PER_INT;

	/**
	 * Size of a slot in the index table at offset INDEX_TABLE_OFFSET
	 */
	public static final int INDEX_SLOT_SIZE = 8;

	/**
	 * Minimum size of a block in index.dat
	 */
	public static final int BLOCK_SIZE = 128;

	// Information related to the cache
	private File file;
	private String[] cacheNames = null;
	private int currentIndex;
	private long creationTime;

	/**
	 * All reads share this channel's position, so each method seeks before reading. The channel
	 * stays open until close.
	 */
	private FileChannel channel;

	/**
	 * Opens the file, which the caller must release with close. The version read here is
	 * discarded.
	 */
	public CacheFile(int limit, File file) throws FileNotFoundException
	{
		this.file = file;

		this.channel = (new FileInputStream(file)).getChannel();

		readVersion();
	}

	/**
	 * Takes the digits before the first '.' in the C string at the start of the file, so "abc
	 * 12.3" gives 12. Returns -1 when nothing matches or the read fails.
	 */
	public int readVersion() {
		int version = -1;

		try	{
			channel.position(0);

			ByteBuffer buffer = ByteBuffer.allocate(100);
			channel.read(buffer);

			String str = BinaryUtils.readCString(buffer, 0);

			Pattern magicPattern = Pattern.compile("\\d+(?=\\.)");//The number before the first point
			Matcher matcher = magicPattern.matcher(str);
			if (matcher.find())
			{
				String versionStr = matcher.group(0);
				version = NumberFormat.getInstance().parse(versionStr).intValue();
			}
		}
		catch (Exception e)	{
			e.printStackTrace();
			// Just return -1 if there's a problem..
		}
		return version;
	}

	/**
	 * Names are read once, on first use. A negative or out-of-range index returns null.
	 */
	public String getCacheName(int index)
	{
		if (cacheNames == null)	{
			cacheNames = readCacheNames();
		}
		String cacheName = null;

		if (index >= 0 && index < cacheNames.length)
		{
			cacheName = cacheNames[index];
		}
		if (cacheName == null)
		{
			LOG.debug("CacheName is null for index: " + index);
			LOG.debug("cacheNames.length = " + cacheNames.length);			
		}
		return cacheName;
	}

	/**
	 * Each slot is an 8-byte name followed by 4 skipped bytes, so slot n starts at 0x50 + 12n. At
	 * most 10 slots are read. A first byte of 0 ends the table, and a read error keeps the names
	 * found so far.
	 */
	private String[] readCacheNames()
	{
		List<String> cacheNames = new ArrayList<String>();
		int slot = 0;
		try	{
			int maxSlot = 10;
			ByteBuffer buffer = ByteBuffer.allocate(INDEX_SLOT_SIZE);
			channel.position(INDEX_TABLE_OFFSET);
			String str= null;
			while (slot < maxSlot) { // loop until 10 times (or break at the end of the list)
				channel.read(buffer);
				str = new String(buffer.array());

				// Exit the loop at the end of the list
				if (str.charAt(0) == 0)	{
					break;
				}
				cacheNames.add(str.trim());
				channel.position(channel.position() + BYTES_PER_INT); // skip 4 bytes
				buffer.clear();
				slot++;
			}
		}
		catch (Exception e)	{
			e.printStackTrace();
		}

		return cacheNames.toArray(new String[cacheNames.size()]);
	}

	public String getDirectory()
	{
		return file.getParent();
	}

	public long getCreationTime()
	{
		try	{
			ByteBuffer buffer = ByteBuffer.allocate(BYTES_PER_INT);
			channel.position(TIMESTAMP_OFFSET);
			channel.read(buffer);
			buffer.flip();

			creationTime = BinaryUtils.bytesToLong(buffer.array());
		}
		catch (Exception e)	{
			e.printStackTrace();
		}
		return creationTime;
	}

	public int getFirstBlockOffset()
	{
		// Stays -1 on error. readBlock rejects a negative offset, which ends the walk of that
		// file.
		int offset = -1;
		try	{
			ByteBuffer buffer = ByteBuffer.allocate(BYTES_PER_INT);
			channel.position(FIRST_BLOCK_OFFSET);
			channel.read(buffer);
			buffer.flip();

			offset = BinaryUtils.bytesToInt(buffer.array());
		}
		catch (Exception e)	{
			e.printStackTrace();
			// Just return -1 if there's a problem..
		}
		return offset;
	}

	public CacheEntry readEntry(CacheAddress address)
	{
		CacheEntry entry = null;

		try	{
			// +4 to read the record size
			channel.position(address.getRecordOffset() + RECORD_HEADER_SIZE);

			ByteBuffer buffer = ByteBuffer.allocate(BYTES_PER_INT);
			channel.read(buffer);

			long blockCount = BinaryUtils.bytesToLong(buffer.array());
			// The second int of a record is its length in 128-byte blocks, so 3 blocks make 384
			// bytes.
			long size = blockCount * BLOCK_SIZE;
			if (size > 0 && fitsInFile(address.getRecordOffset(), size)) // if the size is 0, then it's an empty entry
			{ 
				channel.position(address.getRecordOffset());

				ByteBuffer recordBuffer = ByteBuffer.allocate((int) size);
				channel.read(recordBuffer);			
				// readVersion moves the channel; this does no harm here because the record is
				// already in recordBuffer.
				IeEntryParser parser = new IeEntryParser(getCurrentIndex(), this, address.getHash(), recordBuffer, readVersion(), file.getParent());
				entry = parser.buildEntry();
			}
		}
		catch (Exception e)	{
			e.printStackTrace();
		}
		return entry;
	}

	public CacheBlock readBlock(int offset)
	{
		CacheBlock block = null;

		try	{
			ByteBuffer buffer = ByteBuffer.allocate(BYTES_PER_INT); // only need to read the size
			channel.position(offset + RECORD_HEADER_SIZE); // the size follows the first word of the record
			channel.read(buffer);

			buffer.flip();
			int recordSize = BinaryUtils.bytesToInt(buffer.array()); // size of the block, in BLOCK_SIZE units
			// Widened to long before multiplying so a large count cannot overflow int. For
			// example, 0x01000000 * 128 is 2^31.
			long recordBytes = (long) recordSize * BLOCK_SIZE;
			if (fitsInFile(offset, recordBytes))
			{
				ByteBuffer recordBuffer = ByteBuffer.allocate((int) recordBytes); // re-create a ByteBuffer with the good size
				channel.position(offset); // read the whole record, first word included

				channel.read(recordBuffer);
				block = new CacheBlock(recordBuffer);
				block.setOffset(offset);
			}
			else
			{
				LOG.debug("Invalid record size " + recordSize + " at offset " + offset);
			}
		}
		catch (Exception e)	{
			e.printStackTrace();
		}
		return block;
	}

	/**
	 * Compares against size() - size instead of adding, so a large position cannot overflow. With
	 * a 1000-byte file, position 900 and size 128 fail because 900 > 872. The int cap matches what
	 * ByteBuffer.allocate accepts.
	 */
	private boolean fitsInFile(long position, long size) throws IOException
	{
		return size >= 0 && size <= Integer.MAX_VALUE
				&& position >= 0 && position <= channel.size() - size;
	}

	/**
	 * Closes the index file; the entries already read keep their values.
	 */
	public void close()
	{
		try	{
			channel.close();
		}
		catch (IOException e)	{
			e.printStackTrace();
		}
	}

	public int getCurrentIndex() {
		return this.currentIndex;
	}

	public void setCurrentIndex(int index) {
		this.currentIndex = index;
	}
}
