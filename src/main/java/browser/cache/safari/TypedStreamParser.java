package browser.cache.safari;

import app.record.safari.TypedStreamEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses Safari application/nsarchive files in typedstream format into cache
 * entries.
 */
public class TypedStreamParser {

    private static final String STREAMTYPED_TAG = "streamtyped";

    private static final String TYPESTREAMD_TAG = "typestreamd";

    private static final Pattern NSSTRING_PATTERN = Pattern.compile("(?s)NSString");

    private static final Pattern CONTENT_LENGTH_PATTERN = Pattern.compile("(?s)Content-Length");

    private static final Pattern LAST_MODIFIED_PATTERN = Pattern.compile("(?s)Last-Modified");

    private static final Pattern CONTENT_TYPE_PATTERN = Pattern.compile("(?s)Content-Type");

    private static final Pattern NSDATA_PATTERN = Pattern.compile("(?s)NSData.+\\[\\s*[0-9]+c\\]");

    private static final int LENGTH_OFFSET = 5;

    private static final int TYPE_OFFSET = 6;

    public static TypedStreamEntry parseFile(int limit, File filename) {
        FileInputStream fis = null;
        TypedStreamEntry rval = null;

        try {
            fis = new FileInputStream(filename);
            StringBuilder sb = new StringBuilder();
            byte[] arr = new byte[(int) filename.length()];

            // Ensure the byte array is completely read
            int read = 0;
            for (int n = 0; read < arr.length && (n = fis.read(arr, read, arr.length - read)) >= 0; read += n)
                ;

            for (int i = 0; i < arr.length; i++) {
                sb.append((char) arr[i]);
            }

            String s = sb.toString();
            char c = s.charAt(0);
            if (c != '\u0003' && c != '\u0004') {
                fis.close();
                return rval;
            }

            String tag = s.substring(2, s.charAt(1) + 2);

            if (tag.equals(STREAMTYPED_TAG)) {
                rval = parseStreamContent(limit, s, filename.getParent());
                if (rval != null) {
                    rval.setFilePath(filename.getPath());
                }
            } else if (tag.equals(TYPESTREAMD_TAG)) {
                // typestreamd content is not handled
            }

        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        }

        catch (IOException ioe) {
            ioe.printStackTrace();
        }

        catch (NullPointerException npe) {
            npe.printStackTrace();
        }

        finally {
            try {
                if (fis != null)
                    fis.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        return rval;

    }

    private static TypedStreamEntry parseStreamContent(int limit, String s, String rootDir) {

        TypedStreamEntry rval = new TypedStreamEntry(limit, rootDir);
        Pattern contentPattern = null;
        s = truncateAtNsData(s);

        String nsString = extractValue(s, NSSTRING_PATTERN);
        if (nsString != null) {
            rval.setUrl(nsString);
        }

        String lastModified = extractValue(s, LAST_MODIFIED_PATTERN);
        if (lastModified != null) {
            rval.setLastModifiedText(lastModified);
        }

        String contentType = extractValue(s, CONTENT_TYPE_PATTERN);
        if (contentType != null) {
            rval.setContentType(contentType);
        }

        String contentLength = extractValue(s, CONTENT_LENGTH_PATTERN);
        if (contentLength != null) {
            rval.setContentLengthText(contentLength);
            contentPattern = Pattern.compile("\\[" + contentLength + "c\\]");
        } else { // Didn't find Content-Length header
            // Look for the datas
            contentPattern = Pattern.compile("NSData.*\\[(.+)c\\]");
            String rhs = findGroup(s, contentPattern);
            if (rhs != null) {
                rval.setContentLengthText(rhs);
                contentPattern = Pattern.compile("\\[" + rhs + "c\\]");
            }
        }
        if (contentPattern != null) {
            int end = findMatchEnd(s, contentPattern);
            if (end == -1) {
                rval = null;
            } else
                rval.setContentOffset(end);
        }
        return rval;
    }

    /**
     * NS data regions begin with a segment of form [NNNNNc] where NNNNN are the
     * number of binary bytes following the bracket.
     * <p>
     * Returns the first group of the first match, or <code>null</code>.
     */
    private static String findGroup(String inputContents, Pattern pattern) {
        String rval = null;
        if (inputContents != null) {
            Matcher nsDataMatcher = pattern.matcher(inputContents);
            if (nsDataMatcher.find()) {
                rval = nsDataMatcher.group(1);
            }
        }
        return rval;
    }

    /**
     * Finds where within this string NSData occurs with its length marker, and
     * ignores anything after that point. Returns <code>null</code> if there is
     * no such point.
     */
    private static String truncateAtNsData(String s) {
        String rval;
        rval = null;
        Matcher nsDataMatcher = NSDATA_PATTERN.matcher(s);
        if (nsDataMatcher.find()) {
            rval = s.substring(0, nsDataMatcher.end());
        }
        return rval;
    }

    private static int findMatchEnd(String inputContents, Pattern pattern) {
        int rval = -1;
        if (inputContents != null) {
            Matcher m = pattern.matcher(inputContents);
            if (m.find()) {
                rval = m.end();
            }
        }
        return rval;
    }

    /**
     * Most sections are in the pattern type-info length-info + contents. For
     * simplicity, we assume the length is a single byte.
     */
    private static String extractValue(String inputContents, Pattern pattern) {
        String rval = null;
        if (inputContents != null) {
            Matcher m = pattern.matcher(inputContents);
            if (m.find()) {
                int istart = m.end();
                String slen = inputContents.substring(istart + LENGTH_OFFSET, istart
                        + LENGTH_OFFSET + 1);
                char clen = slen.charAt(0);

                if (istart + TYPE_OFFSET + clen < inputContents.length()) {
                    rval = inputContents.substring(istart + TYPE_OFFSET, istart + TYPE_OFFSET
                            + clen);
                }
            }
        }
        return rval;
    }

    /**
     * For testing purposes, a CLI that extracts stream typed.
     * 
     * @param argv
     *            the file to read as first element
     */
    public static void main(String[] argv) {
        int limit = 1;
        File filename = new File(argv[0]);
        TypedStreamEntry entry = parseFile(limit, filename);
        System.out.println(entry);
    }

}
