package browser.cache.safari;

import com.surfrecon.mime.MimeDetector;
import com.surfrecon.mime.MimeMatch;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Special filtering instance to find files considered to have a MIME type of
 * <code>application/nsarchive</code>.
 */
public class NsArchiveFilter implements FilenameFilter {

    protected static final String NS_ARCHIVE_MIME = "application/nsarchive";

    /**
     * Accepts a file only when detection yields a result whose MIME type equals
     * application/nsarchive ignoring case; no match or a null detection rejects it.
     */
    public boolean accept(File dir, String filename) {
        boolean rval = false;

        File f = new File(dir, filename);
        MimeMatch mf = MimeDetector.detect(dir, f);
        if (mf != null) {
            rval = NS_ARCHIVE_MIME.equalsIgnoreCase(mf.getMimeType());
        }

        return rval;
    }

}
