/*
 * Reads Firefox disk caches folder by folder: it loads the whole _CACHE_MAP_, checks the header's
 * major version and walks the record table that follows. Each used record leads to metadata in its
 * own file or in a run of blocks of a numbered block file, from which readEntry builds an entry
 * with URL, response head, dates and a body source. Entries and errors all reach listeners through
 * notifyResult; a failing record or folder gives a CacheDataErrorRecord and the walk goes on.
 */
package storage.index;

import app.browser.AbstractParser;
import app.record.CacheDataErrorRecord;
import app.record.CacheVersionErrorRecord;
import app.record.firefox.FirefoxCacheEntry;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the entries of Firefox Cache folders through their _CACHE_MAP_ and block files.
 */
public class FirefoxParser extends AbstractParser
{
	private static final String MAP_FILE = "_CACHE_MAP_";
	private static final String BLOCK_FILE_FORMAT = "_CACHE_00%d_";
	private static final String KEY_PREFIX = "HTTP:";
	private static final String RESPONSE_HEAD = "response-head";
	private static final int SUPPORTED_MAJOR_VERSION = 1;

	public FirefoxParser(int limit, List<String> locations)
	{
		super(limit);
		this.locations = locations;
	}

	public FirefoxParser(int limit, String location)
	{
		super(limit);
		locations = new ArrayList<String>();
		locations.add(location);
	}

	@Override
	public String getBrowserName()
	{
		return "Firefox";
	}

	public void run()
	{
		resetState();
		for (String location : locations)
		{
			if (!canProceed()) break;
			readCache(new File(location));
		}
		// The value canProceed gives after the last folder is reported as the run's success.
		notifyDone(canProceed());
	}

	private void readCache(File folder)
	{
		try
		{
			byte[] map = Files.readAllBytes(new File(folder, MAP_FILE).toPath());
			ByteBuffer headerBuffer = ByteBuffer.allocate(FileHeader.getHeaderSize());
			headerBuffer.put(map, 0, FileHeader.getHeaderSize());
			FileHeader header = new FileHeader(headerBuffer);
			if (header.getVersionMajor() != SUPPORTED_MAJOR_VERSION)
			{
				// An unsupported version is reported as major.minor and the folder is skipped.
				notifyResult(new CacheVersionErrorRecord(folder.getPath(), header.getVersionMajor() + "." + header.getVersionMinor()));
				return;
			}
			// A map too short for getRecordCount records makes put throw, which is caught below as
			// one error for the whole folder.
			ByteBuffer tableBuffer = ByteBuffer.allocate(header.getRecordCount() * BlockHeader.ENTRY_SIZE);
			tableBuffer.put(map, FileHeader.getHeaderSize(), tableBuffer.capacity());
			HeaderTable table = new HeaderTable(header.getRecordCount(), tableBuffer);

			for (BlockHeader record : table.getEntries())
			{
				if (!canProceed()) break;
				// A hash number of 0 is an empty slot
				if (record.getHashNumber() == 0 || !record.isMetaLocationInited()) continue;
				try
				{
					notifyResult(readEntry(folder, record));
				}
				catch (IOException | RuntimeException e)
				{
					notifyResult(new CacheDataErrorRecord(folder.getPath(), e.toString()));
				}
			}
		}
		catch (IOException | RuntimeException e)
		{
			notifyResult(new CacheDataErrorRecord(folder.getPath(), e.toString()));
		}
	}

	/**
	 * The metadata is a disk cache entry: nine 32-bit words, the key, then zero-terminated name and
	 * value strings in turn.
	 */
	private FirefoxCacheEntry readEntry(File folder, BlockHeader record) throws IOException
	{
		ByteBuffer meta;
		// Location 0 means a separate metadata file; any other n names block file _CACHE_00n_,
		// such as 2 for _CACHE_002_.
		if (record.getMetaFileLocation() == 0)
		{
			meta = ByteBuffer.wrap(Files.readAllBytes(new File(folder, record.getMetaFileName()).toPath()));
		}
		else
		{
			meta = readBlocks(new File(folder, String.format(BLOCK_FILE_FORMAT, record.getMetaFileLocation())),
					record.getMetaBlockStart(), record.getMetaBlockSize(), record.getMetaBlockCount() * record.getMetaBlockSize());
		}
		meta.getInt(); // header version
		meta.getInt(); // meta location
		meta.getInt(); // fetch count
		// Times are unsigned seconds: masking keeps 0x80000000 at 2147483648 rather than negative,
		// and they are multiplied by 1000 into milliseconds below.
		long lastFetched = meta.getInt() & 0xFFFFFFFFL;
		long lastModified = meta.getInt() & 0xFFFFFFFFL;
		meta.getInt(); // expiration time
		int dataSize = meta.getInt();
		byte[] key = new byte[meta.getInt()];
		byte[] metadata = new byte[meta.getInt()];
		meta.get(key);
		meta.get(metadata);

		FirefoxCacheEntry entry = new FirefoxCacheEntry(getLimit(), folder.getPath());
		// The terminator byte is dropped, with Math.max guarding an empty key, and the HTTP:
		// prefix is cut off.
		String url = new String(key, 0, Math.max(0, key.length - 1), StandardCharsets.ISO_8859_1);
		entry.setUrl(url.startsWith(KEY_PREFIX) ? url.substring(KEY_PREFIX.length()) : url);
		// Names and values alternate, so only even indexes are names; an unpaired last string is
		// skipped.
		String[] strings = new String(metadata, StandardCharsets.ISO_8859_1).split("\0");
		for (int i = 0; i + 1 < strings.length; i += 2)
		{
			if (strings[i].equals(RESPONSE_HEAD)) entry.setHeaders(strings[i + 1]);
		}
		entry.setLastAccess(lastFetched * 1000);
		entry.setLastModified(lastModified * 1000);
		entry.setHash(record.getHashNumber());

		if (record.isDataLocationInited())
		{
			// A separate data file is only named, to be read later by getInputStream; a block-file
			// body is read now, dataSize bytes long.
			if (record.getDataFileLocation() == 0)
			{
				entry.setFilePath(new File(folder, record.getFileName()).getPath());
			}
			else
			{
				File blockFile = new File(folder, String.format(BLOCK_FILE_FORMAT, record.getDataFileLocation()));
				entry.setData(readBlocks(blockFile, record.getDataBlockStart(), record.getDataBlockSize(), dataSize).array());
				entry.setFilePath(blockFile.getPath());
			}
		}
		return entry;
	}

	/**
	 * Reads length bytes from the given block of a block file, whose blocks follow its first page.
	 */
	private ByteBuffer readBlocks(File blockFile, int blockStart, int blockSize, int length) throws IOException
	{
		try (RandomAccessFile file = new RandomAccessFile(blockFile, "r"))
		{
			// The long cast keeps the product from overflowing int: blockStart 3 and blockSize 256
			// start at PAGE_SIZE + 768. A bad range throws IOException, which readCache turns into
			// a data error.
			long offset = PageLimits.PAGE_SIZE + (long) blockStart * blockSize;
			if (length < 0 || offset + length > file.length())
			{
				throw new IOException(length + " bytes at " + offset + " lie past the end of " + blockFile);
			}
			byte[] bytes = new byte[length];
			file.seek(offset);
			file.readFully(bytes);
			return ByteBuffer.wrap(bytes);
		}
	}
}
