package browser.cache.safari;

import app.record.safari.TypedStreamEntry;
import app.browser.AbstractParser;
import app.safari.SafariCacheFinder;

import com.surfrecon.filestatus.FileStatus;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Combined file and directory scanner. If given a directory, it is searched
 * recursively and the {@link browser.cache.safari.NsArchiveFilter} is used to
 * find <code>application/nsarchive</code> files, whose content is then
 * processed by {@link browser.cache.safari.TypedStreamParser}. If given the
 * Cache.db SQLite file, then the database content is read through
 * {@link browser.cache.safari.CacheResponse}.
 * 
 * <p>
 * Every entry found is passed on with <code>notifyResult</code>.
 */
public class SafariCacheScanner extends AbstractParser {

    protected static final String JDBC_PREFIX = "jdbc:sqlite:";
    /**
     * Read from sqlite_sequence before the entries are walked; it keeps its previous value when
     * the database has no row for cfurl_cache_response.
     */
    private int lastSequence; // The sequence value of cfurl_cache_response,
                              // the highest entry_id used

    public SafariCacheScanner(int limit, String fileOrDirectory) {
        super(limit);
        locations = new ArrayList<String>();
        locations.add(fileOrDirectory);
    }

    public SafariCacheScanner(int limit, String[] locationArray) {
        super(limit);
        locations = new ArrayList<String>();
        for (String s : locationArray) {
            locations.add(s);

        }
    }

    public SafariCacheScanner(int limit, List<String> paths) {
        super(limit);
        locations = paths;
    }

    @Override
    public String getBrowserName() {
        return "Safari";
    }

    public void run() {
        resetState();
        boolean databasesRead = true;
        for (String location : locations) {
            // Locations ending with the cache database file name are read as SQLite; every other
            // location is treated as a file or directory to scan for nsarchive files.
            if (location.endsWith(SafariCacheFinder.getCacheFileName())) {
                databasesRead &= readCacheDatabase(location);
            } else {
                scanPath(location);
            }
        }
        // Reports whether scanning was still allowed to proceed after all locations were handled,
        // and every cache database could be read.
        notifyDone(canProceed() && databasesRead);
    }

    private void scanPath(String filenameOrDirectory) {
        NsArchiveFilter filter = new NsArchiveFilter();
        File ipath = new File(filenameOrDirectory);
        scanDirectory(ipath, filter, true);
    }

    /**
     * Scan the directory or file.
     * 
     * @param file
     *            The directory or file to examine.
     * @param filter
     *            The filter used to choose files.
     * @param recursive
     *            <code>true</code> if directories should be recursed.
     */
    private void scanDirectory(final File file, final FilenameFilter filter,
            final boolean recursive) {
        // listFiles returns null for a plain file, a missing path or an unreadable directory, so
        // that case is handled separately.
        File[] files = file.listFiles();
        // Allow for the possibility that a single file was given instead of
        // a directory
        if (files == null) {
            if (!canProceed()) {
                return;
            }
            if (file.isFile()) {
                FileStatus fileStatus = new FileStatus(file);
                // Symbolic links are skipped both here and in the loop below, which also keeps
                // recursion out of link cycles.
                if (!fileStatus.isSymLink()) {
                    File dir = parentDirectory(fileStatus);
                    scanFile(dir, filter, fileStatus);
                }
            }
        } else {
            for (int i = 0; i < files.length; i++) {
                if (!canProceed()) {
                    break;
                }

                FileStatus fileStatus = new FileStatus(files[i]);
                if (!fileStatus.isSymLink()) {
                    if (recursive && fileStatus.isDirectory()) {
                        scanDirectory(fileStatus, filter, recursive);
                    } else if (fileStatus.isFile()) {
                        // The directory being listed is passed as the parent, so the filter
                        // resolves the file name against it.
                        scanFile(file, filter, fileStatus);
                    }
                }
            }
        }
    }

    /**
     * Splits on the last '/', so this only works for paths with that separator; for "/a/b/c.dat"
     * it returns "/a/b".
     */
    private File parentDirectory(File f) {
        String p = f.getAbsolutePath();
        int slashIndex = p.lastIndexOf('/');
        String parent = p.substring(0, slashIndex);
        return new File(parent);
    }

    /**
     * Check the file.
     * 
     * @param dir
     *            The directory the file is in.
     * @param filter
     *            The filter used to validate the file.
     * @param fileStatus
     *            The file being checked.
     */
    private void scanFile(File dir, FilenameFilter filter, FileStatus fileStatus) {
        if (filter.accept(dir, fileStatus.getName())) {
            TypedStreamEntry cr = TypedStreamParser.parseFile(getLimit(), fileStatus);
            if (cr != null) {
                notifyResult(cr);
            }
        }
    }

    /**
     * Walks through the SQLite cache database and notifies listeners of the
     * CacheResponses contained therein.
     * 
     * @param filename
     *            The Cache.db file to read.
     * @return true if successful, false if not.
     */
    private boolean readCacheDatabase(String filename) {
        Connection conn = null;
        Statement stat = null;
        boolean rval = true;
        try {
            // Loads the SQLite JDBC driver; if it is absent the method returns false without
            // reading anything.
            Class.forName("org.sqlite.JDBC");
            conn = DriverManager.getConnection(JDBC_PREFIX + filename);
            stat = conn.createStatement();
            // The sequence lookup runs on the same statement, so its result set is closed when the
            // next query is executed.
            ResultSet rs = stat
                    .executeQuery("select * from sqlite_sequence where name='cfurl_cache_response'");
            if (rs.next()) {
                lastSequence = rs.getInt("seq");
            }
            // The inner join keeps only responses that have a blob row; the sqlite column names
            // read below must match this schema.
            rs = stat.executeQuery("select * from cfurl_cache_blob_data INNER JOIN "
                    + "cfurl_cache_response ON "
                    + "cfurl_cache_blob_data.entry_ID==cfurl_cache_response.entry_ID");
            // canProceed is checked after each row is fetched, so a limit stops the walk between
            // entries.
            while (rs.next() && canProceed()) {
                String responseObject = rs.getString("response_object");
                String requestObject = rs.getString("request_object");
                byte[] receiverData = rs.getBytes("receiver_data");
                String protoProps = rs.getString("proto_props");
                String userInfo = rs.getString("user_info");
                int version = rs.getInt("version");
                long hashValue = rs.getLong("hash_value");
                int storagePolicy = rs.getInt("storage_policy");
                String requestKey = rs.getString("request_key");
                String timeStamp = rs.getString("time_stamp");
                // Each row gets a fresh wrapper; the property list is parsed first so URL and
                // header fields are set before the raw fields.
                CacheResponse cr = new CacheResponse(getLimit(), filename);
                cr.parsePropertyList(responseObject);
                cr.setRequestObject(requestObject);
                cr.setReceiverData(receiverData);
                cr.setProtoProps(protoProps);
                cr.setUserInfo(userInfo);
                cr.setVersion(version);
                cr.setHashValue(hashValue);
                cr.setStoragePolicy(storagePolicy);
                cr.setRequestKey(requestKey);
                cr.setTimeStamp(timeStamp);
                notifyResult(cr.getResponse());
            }
            rs.close();
        } catch (ClassNotFoundException cnfe) {
            rval = false;
            cnfe.printStackTrace();
        } catch (SQLException sqle) {
            rval = false;
            sqle.printStackTrace();
        } finally {
            try {
                if (stat != null)
                    stat.close();
                if (conn != null)
                    conn.close();
            } catch (SQLException sqle) {
            }
        }
        return rval;
    }

}
