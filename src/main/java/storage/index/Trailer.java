/*
 * Accepts a buffer but reads nothing from it and keeps no state.
 */
package storage.index;

import java.nio.ByteBuffer;

public class Trailer
{

    public Trailer(ByteBuffer bb)
    {
    }
}
