package app.browser;

import java.nio.ByteBuffer;

public class BinaryUtils {
	
	/**
	 * Reads a zero-terminated byte string from the given offset, one byte per char, stopping early
	 * at the DE AD BE EF marker.
	 */
	public static String readCString( ByteBuffer bb, int offsetContentBlock ){
		StringBuffer url = new StringBuffer();
		try{
			int i = 0;
			
			bb.position(offsetContentBlock); // start of Url or Key
			
			byte b;
			while( ( b = bb.get()) != 0 ){            
				
				// if content contains 0xDEADBEEF it
				// does not belong to legacy format 
				if( b==(byte)0xDE ){
					byte[] buf = new byte[4];
					buf[0] = b;
					bb.get(buf, 1, 3);
					// Not the marker: the four bytes read are kept, and a zero among them ends the
					// string.
					if( buf[1]!=(byte)0xAD || buf[2]!=(byte)0xBE || buf[3]!=(byte)0xEF ) 
					{
						for( byte c : buf ){
							if ( c == 0 ) return url.toString();
							url.append((char)(c & 0xFF) );
							i++;
						}
						continue;
					}else{
						// Rewinds the buffer to just past the text already read, before the
						// marker.
						bb.position(offsetContentBlock+i);
						break;
					}
				}
				
				url.append((char)(b & 0xFF) );
				i++;
			}
		}catch( Exception ex){
			// Buffer underflow or a bad offset ends the read, and the text read so far is
			// returned.
			ex.printStackTrace();
		}
		return url.toString();
	}
	
	
	/**
	 * Little-endian: b[0] is the lowest byte, e.g. {0x01,0x02} gives 0x0201 = 513; more than 4
	 * bytes drops the high ones.
	 */
	public static int bytesToInt( byte[] b ){
		int val = 0;
		for( int i=b.length-1; i>=0; i-- ){
			val = val | ( (int)b[i] & 0x000000FF );
			if( i>0 )
				val = val <<8;
		}
		return val;
	}
	
	public static long bytesToLong( byte[] b ){
		long val = 0;
		for( int i=b.length-1; i>=0; i-- ){
			val = val | ( (long)b[i] & 0x00000000000000FF );
			if( i>0 )
				val = val <<8;
		}
		return val;
	}
	
	/**
	 * Converts Windows filetime value into Java Unix time millis
	 */
	public static long fileTimeToMillis( long fileTime )
	{
		// The constant is the count of 100 ns ticks from 1601 to 1970; dividing by 10000 turns
		// ticks into milliseconds.
		return (fileTime - 116444736000000000L) / 10000L;
	}
}
