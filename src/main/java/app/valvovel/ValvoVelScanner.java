/*
 * Reads Internet Explorer index files one location at a time: for each existing path it opens a
 * CacheFile and follows the chain of blocks from the first-block offset until a next offset of 0.
 * It reads an entry for every address in each block, adds each non-null one to results and passes
 * it to notifyResult. canProceed is checked before each file and each block, and notifyDone is
 * sent once at the end.
 */
package app.valvovel;

import app.browser.AbstractParser;
import app.record.CacheEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the entries of Internet Explorer index.dat cache files.
 */
public class ValvoVelScanner extends AbstractParser
{
    private CacheFile currentIndexFile = null;

    public ValvoVelScanner(int limit, String rootPath)
    {
        super(limit);
        locations = new ArrayList<>();
        locations.add(rootPath);
    }

    public ValvoVelScanner(int limit, List<String> locations)
    {
        super(limit);
        this.locations = locations;
    }

    public ValvoVelScanner(int limit, String[] locations)
    {
        super(limit);
        this.locations = new ArrayList<>();
        for(String loc: locations)this.locations.add(loc);
    }

    @Override
    public String getBrowserName()
    {
        return "Internet Explorer";
    }

    public void run()
    {
        resetState();

        for (String location : locations)
        {
            // break, not continue, so a stop request skips every remaining location.
            if(!canProceed())break;

            File cacheInfoFile = new File(location);

            if (cacheInfoFile.exists())
            {
                try
                {
                    currentIndexFile = new CacheFile(getLimit(), cacheInfoFile);

                    int offset = currentIndexFile.getFirstBlockOffset(); // start with the current offset

                    // getFirstBlockOffset returns -1 on a read error, which is not 0, so the loop
                    // runs; readBlock(-1) fails its bounds check and returns null, which takes the
                    // break below.
                    while (offset != 0 && canProceed())
                    {
                        CacheBlock block = currentIndexFile.readBlock(offset);

                        if (block != null)
                        {
                            List<CacheAddress> addresses = block.getAddresses();
                            for (CacheAddress address : addresses)
                            {
                                // readEntry returns null for records of zero size or not fully
                                // inside the file; these are skipped.
                                CacheEntry result = currentIndexFile.readEntry(address);
                                if (result != null)
                                {
                                    results.add(result);
                                    notifyResult(result);
                                }
                            }

                            offset = block.getNextOffset();
                        }
                        else
                        {
                            break; // a table that cannot be read ends the walk of this file
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    // Runs even after an exception, so the file opened for this location is closed
                    // before the next one.
                    if (currentIndexFile != null) currentIndexFile.close();
                }
            }

        }
        notifyDone(canProceed());
    }
}
