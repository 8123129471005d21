/*
 * Decodes one index record buffer in its constructor and keeps the decoded fields until buildEntry
 * copies them into a ValvoVelEntryBuilder. Only cache versions 4 and 5 are parsed; the 4-byte
 * signature then picks URL records, giving length, two timestamps, URL, file name, directory name
 * and headers, or REDR records, giving only length and URL. Anything unparsed stays null or zero,
 * so an unsupported or broken record still yields an entry with empty fields.
 */
package app.valvovel;

import app.browser.BinaryUtils;
import app.record.CacheEntry;
import app.record.CacheEntryBuilder;
import app.record.ie.ValvoVelEntryBuilder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Parses an Internet Explorer cache entry
 */
public class IeEntryParser
{
	protected static final Logger LOG = Logger.getLogger(IeEntryParser.class);

	private String signature = null;
	private String url = null;
	private String fileName;
	private String mimeType;

	private String contentEncoding;

	//Unparsed headers
	private List<String> unparsedHeaders = null;
	private String headers;

	private long lastAccess;
	private long lastModified;
	private long entryLength;

	private String userName;
	private String directoryName;

	private String headerSection;

	private int fileNameOffset;
	private int dataOffset;
	private int headersOffset;

	//CacheFile being parsed
	private CacheFile cacheFile;

	private static final int SIZE_OFFSET = 0x04;

	private static final int LAST_MODIFIED_OFFSET = 0x08;
	private static final int LAST_ACCESS_OFFSET = 0x10;
	private static final int DATA_OFFSET_V4 = 0x38;
	private static final int DATA_OFFSET_V5 = 0x34;
	private static final int FILENAME_OFFSET_V4 = 0x40;
	private static final int FILENAME_OFFSET_V5 = 0x3c;
	private static final int DIRECTORY_INDEX_OFFSET_V4 = 0x3c;
	private static final int DIRECTORY_INDEX_OFFSET_V5 = 0x38;
	private static final int HEADER_OFFSET_V5 = 0x44;
	private static final int HEADER_OFFSET_V4 = 0x48;
	private static final String URL_SIGNATURE = "URL";
	private static final String REDIRECT_SIGNATURE = "REDR";

	//Results
	private CacheEntryBuilder entry;

	public IeEntryParser(int limit, CacheFile cacheFile, int hash, ByteBuffer buffer, int cacheVersion, String file) {

		this.cacheFile = cacheFile;
		this.entry = new ValvoVelEntryBuilder(limit, file);

		// Example: readVersion returns -1 when it cannot read the header, and -1 lands in this
		// branch, leaving every field unset.
		if(cacheVersion <= 3 || cacheVersion >= 6)
		{
			LOG.error("Version "+ cacheVersion +" of the ie cache is not supported");
		}
		else
		{
			try
			{
				// index.dat is little-endian (IE runs on x86), whatever this host's order
				buffer.order(ByteOrder.LITTLE_ENDIAN);

				buffer.position(0);
				byte[] sig = new byte[4];
				buffer.get(sig, 0, sig.length);
				// trim also strips NUL characters, so both "URL " and "URL\0" compare equal to
				// "URL".
				signature = new String(sig).trim();

				if (signature.equals(URL_SIGNATURE))
				{
					// Parse the entry length and the timestamps
					entryLength = buffer.getInt(SIZE_OFFSET);
					// The absolute getLong reads at a fixed index without moving the buffer
					// position, in the little-endian order set above.
					lastModified = BinaryUtils.fileTimeToMillis(buffer.getLong(LAST_MODIFIED_OFFSET));
					lastAccess = BinaryUtils.fileTimeToMillis(buffer.getLong(LAST_ACCESS_OFFSET));
					
					// Versions 4 and 5 place the same fields 4 bytes apart: data 0x38 vs 0x34,
					// file name 0x40 vs 0x3c, directory index 0x3c vs 0x38, headers 0x48 vs 0x44;
					// the values read there are offsets within this record.
					if (cacheVersion == 4)
					{					
						dataOffset = buffer.getInt(DATA_OFFSET_V4);
						url = BinaryUtils.readCString(buffer, dataOffset);			
						fileNameOffset = (buffer.getInt(FILENAME_OFFSET_V4));
						fileName = BinaryUtils.readCString(buffer, fileNameOffset);
						// The directory index is one signed byte, so a stored 0x85 reads as -123;
						// getCacheName returns null for any index outside its name table, and
						// directoryName then stays null.
						directoryName = cacheFile.getCacheName(buffer.get(DIRECTORY_INDEX_OFFSET_V4));
						headersOffset = buffer.getInt(HEADER_OFFSET_V4);
						String headerText = BinaryUtils.readCString(buffer, headersOffset);
						entry.setHeaders(new String(headerText.getBytes()));
					}
					else if (cacheVersion == 5) {
						dataOffset = buffer.getInt(DATA_OFFSET_V5);
						url = BinaryUtils.readCString(buffer, dataOffset);
						
						fileNameOffset = (buffer.getInt(FILENAME_OFFSET_V5));
						fileName = BinaryUtils.readCString(buffer, fileNameOffset);
						directoryName = cacheFile.getCacheName(buffer.get(DIRECTORY_INDEX_OFFSET_V5));

						headersOffset = buffer.getInt(HEADER_OFFSET_V5);
						String headerText = BinaryUtils.readCString(buffer, headersOffset);
						entry.setHeaders(new String(headerText.getBytes()));
					}
				}
				else if (signature.equals(REDIRECT_SIGNATURE)) { //REDR ENTRY
					// REDR records carry no timestamps here, so lastAccess and lastModified stay 0
					// and buildEntry passes 0 for both.
					entryLength = buffer.getInt(SIZE_OFFSET);
					url = BinaryUtils.readCString(buffer, 0x10);
				}
			}
			catch (Exception e)
			{
				// Any failure, such as an offset past the buffer end, is printed and ends parsing;
				// fields set before it keep their values.
				e.printStackTrace();
			}
		}
	}

	private String getFullPath()
	{
		String sep = System.getProperty("file.separator");
		// Example: directory "/cache", directoryName "X1" and fileName "a.htm" give
		// "/cache/X1/a.htm"; null parts become the text "null".
		return this.cacheFile.getDirectory() + sep + directoryName + sep + fileName;
	}

	/**
	 * Returns the builder itself as the entry, so a second call sets the same fields again on the
	 * same object.
	 */
	public CacheEntry buildEntry(){
		entry.setUrl(url);
		entry.setFilePath(getFullPath());
		entry.setLastAccess(lastAccess);
		entry.setLastModified(lastModified);

		return entry;
	}

	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append("URL: " + url + "\n");
		result.append("FileName: " + fileName + "\n");
		result.append("UserName: " + userName + "\n");
		result.append("Mime type: " + mimeType + "\n");
		result.append("Path: " + getFullPath() + "\n");

		result.append("*** Unparsed Headers ***" + "\n");
		if (unparsedHeaders != null) {
			Iterator it = unparsedHeaders.iterator();
			while (it.hasNext()) {
				result.append(it.next() + "\n");
			}
		}

		// The times were turned into Java milliseconds when the entry was read
		Date dateVal = new Date(lastAccess);
		result.append("Last access: " + dateVal + "\n");

		dateVal = new Date(lastModified);
		result.append("Last modification: " + dateVal + "\n");
		result.append("\n=====================\n");

		return result.toString();
	}
}
