package app.ui;

import app.record.CacheEntryBuilder;
import app.record.firefox.FirefoxCacheEntry;
import app.record.ie.ValvoVelEntryBuilder;
import app.record.safari.CacheResponseImpl;
import app.record.safari.TypedStreamEntry;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * <p>Titre : CacheTableModel.java</p>
 * <p>Description : Provides a table model supporting cache entry</p>
 */
public class CacheTableModel extends AbstractTableModel {
	//Define columns
    private static final String COL_FILE_NAME = "File Name";
    private static final String COL_BROWSER = "Browser";
    private static final String COL_STATUS = "Status";
    private static final String COL_MIME_TYPE = "Mime Type";
    private static final String COL_USER_NAME = "User Name";
    private static final String COL_ETAG = "ETag";
    private static final String COL_POWERED_BY = "Powered By";
    private static final String COL_SERVER = "Server";
    private static final String COL_ACCESS_DATE = "Access Date";
    private static final String COL_URL = "URL";
    private static final String COL_ENCODING = "Encoding";
    private static final String COL_LOCATION = "Location";
    private static final String COL_BYTE_DATA = "Byte Data";
    private static final String COL_CONTENT_LENGTH = "Content Length";
    private static final String COL_HASH = "Hash";

    //Define browsers
    private static final String BROWSER_SAFARI_3 = "Safari 3.0";
	private static final String BROWSER_SAFARI_2 = "Safari 2.0";
	private static final String BROWSER_IE = "Internet Explorer";
	private static final String BROWSER_FIREFOX = "Firefox";
	private static final String BROWSER_UNKNOWN = "Unknown";

	//Define member properties
	private List<CacheEntryBuilder> records;
	private String[] columnNames;

	/**
	 * The column order here decides the display order; the ETag, Powered By and Server constants
	 * have no column, so those branches are never reached.
	 */
	public CacheTableModel(){
		//Define empty array
		records = new ArrayList();

		//Define columns
		columnNames = new String[]{COL_BROWSER,
								   COL_FILE_NAME,
								   COL_HASH,
								   COL_STATUS,
								   COL_MIME_TYPE,
								   COL_USER_NAME,
								   COL_ACCESS_DATE,
								   COL_URL,
								   COL_ENCODING,
								   COL_LOCATION,
								   COL_CONTENT_LENGTH,
								   COL_BYTE_DATA};
	}

	/**
	 * Each call fires a full data-changed event, so the whole table refreshes for every record.
	 */
	public void addRecord(CacheEntryBuilder record){
		//Add to list
		records.add(record);

		//Fire table data changed
		fireTableDataChanged();
	}

	/**
	 * Returns the number of columns
	 * @return <code>int</code> The number of columns
	 */
	public int getColumnCount(){
		return columnNames.length;
	}

	/**
	 * Returns the number of rows
	 * @return <code>int</code> The number of rows
	 */
	public int getRowCount() {
		return records.size();
	}

	/**
	 * Returns the column name for the specified column
	 * @param idx <code>int</code> The specified column
	 * @return <code>String</code> The name for the column index
	 */
	public String getColumnName(int idx){
		return columnNames[idx];
	}

	/**
	 * Returns an object for the specified row and column index
	 * @param rowIdx <code>int</code> Then row index
	 * @param colIdx <code>int</code> The column index
	 * @return <code>Object</code> The value for the specified row and column
	 */
	public Object getValueAt(int rowIdx, int colIdx){
		//Declare/Define result container
		Object result = "";
		// Any exception from a record getter is printed, and the cell then shows an empty string.
		try{
			//defend
			if (rowIdx > records.size()) return result;

			//Get column name
			String colName = columnNames[colIdx];

			//Get record
			CacheEntryBuilder record = records.get(rowIdx);

			// The browser name is chosen by checking record types in order, and the first type
			// that matches wins; a record that matches none is shown as Unknown.
			if (record != null){
				//Check column
				if (colName.equals(COL_BROWSER)) {
					//Check type
					if (record instanceof TypedStreamEntry){
						//Safari 2
						result = BROWSER_SAFARI_2;
					} else if (record instanceof CacheResponseImpl){
						//Safari 3
						result = BROWSER_SAFARI_3;
					} else if (record instanceof ValvoVelEntryBuilder){
						//IE
						result = BROWSER_IE;
					} else if (record instanceof FirefoxCacheEntry){
						//Firefox
						result = BROWSER_FIREFOX;
					} else {
						result = BROWSER_UNKNOWN;
					}
				} else if (colName.equals(COL_FILE_NAME)) {
					//File name
					result = record.getFileName();
				} else if (colName.equals(COL_STATUS)) {
					//Status
					result = record.getStatus();
				} else if (colName.equals(COL_MIME_TYPE)) {
					//Mime type
					result = record.getMimeType();
				} else if (colName.equals(COL_USER_NAME)) {
					//User name
					result = record.getUserName();
				} else if (colName.equals(COL_ETAG)) {
					//ETag
					result = record.getETag();
				} else if (colName.equals(COL_POWERED_BY)) {
					//Powered By
					result = record.getPoweredBy();
				} else if (colName.equals(COL_SERVER)) {
					//Server
					result = record.getServer();
				} else if (colName.equals(COL_ACCESS_DATE)) {
					//Access Date
					result = record.getAccessDate();
				} else if (colName.equals(COL_URL)) {
					//URL
					result = record.getUrl();
				} else if (colName.equals(COL_ENCODING)) {
					//Encoding
					result = record.getEncoding();
				} else if (colName.equals(COL_LOCATION)) {
					//Location
					result = record.getLocation();
				} else if (colName.equals(COL_BYTE_DATA)) {
						//Data Size
						result = record.getDataSize();
                } else if (colName.equals(COL_CONTENT_LENGTH)) {
                    //Content Length
                    result = record.getContentLength();
                } else if (colName.equals(COL_HASH)) {
					//Hash
					result = Integer.toHexString(record.getHash());
				}
			}
		} catch (Exception e){
			// When rowIdx equals the size, records.get throws, and the exception is caught here.
			e.printStackTrace();
		}

		return result;
	}

	public void clearRecords() {
		//Clear any existing
		records.clear();

		//Fire an update
		fireTableDataChanged();
	}

	/**
	 * Indexes outside the list, including -1 from rowAtPoint, return null, which the viewer
	 * factory treats as nothing to show.
	 */
	public CacheEntryBuilder getRecord(int row) {
		CacheEntryBuilder result = null;

		if(row >= 0 && row < records.size()) result = records.get(row);

		return result;
	}
}
