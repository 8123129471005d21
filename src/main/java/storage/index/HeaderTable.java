/*
 * Slices a buffer into entryCount 16-byte entries, decodes each as a BlockHeader and keeps those
 * passing isValid in a list that getEntries returns uncopied.
 */
package storage.index;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/*
 * Designed to hold a table of headers.
 */
public class HeaderTable {

    public final static int BLOCK_SIZE = 4096;
    private int entryCount = 0;
    List<BlockHeader> entries = new ArrayList<BlockHeader>();
    
    public HeaderTable(int entryCount, ByteBuffer buffer) {
        this.entryCount = entryCount;

        // Flipped here, so the caller passes the buffer after writing at least entryCount × 16
        // bytes.
        buffer.flip();
        
        for(int i = 0; i < entryCount; i++) {
            byte[] dst = new byte[BlockHeader.ENTRY_SIZE];
            BlockHeader header = null;
            
            buffer.get(dst);
            header = new BlockHeader(ByteBuffer.wrap(dst));
            
            if(header.isValid()) {
            	entries.add(header);
            }
        }
    }

    public int getEntryCount()
    {
        return entryCount;
    }

    public List<BlockHeader> getEntries()
    {
        return entries;
    }
}
