/*
 * Supplies candidate cache paths by platform. Subclasses give a path list for each platform family
 * and a set of exclude patterns. getPathsFor picks the list by platform type, and isExcluded tests
 * a path against the patterns.
 */
package app.browser;

import com.surfrecon.common.Platform;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class CachePathProvider {

	private static final String fileSeparator = System.getProperty("file.separator");
	
	protected static final String windowsXpName = "Windows XP";

	protected static final String windowsVistaName = "Windows Vista";
	
	protected static final String windowsNtName = "Windows NT";

	protected static final String windows2000Name = "Windows 2000";

	protected static final String macOsXName = "Mac OS X";
	
	public abstract List<String> getCommonPaths();
	
	public abstract List<String> getMacPaths();

	public abstract List<String> getProfilePaths();
	
	public abstract List<String> getLegacyPaths();
	
	public abstract List<String> getCachePaths();
	
	public abstract List<String> expandPaths( List<String> cPaths );
	
	protected abstract Pattern[] getExcludePatterns();

	protected static String normalizePath( String path )
	{
		return path;
	}
	
	/**
	 * On Unix-like systems "/" is used no matter what file.separator holds.
	 */
	protected static String getPathSeparator()
	{
		String separator = fileSeparator;
		if(Platform.isUnixLike())
		{
			separator = "/";
		}
		return separator;
	}

	/**
	 * The path separator quoted for a regular expression, where a backslash would escape the next
	 * character.
	 */
	protected static String getPatternSeparator()
	{
		return Pattern.quote(getPathSeparator());
	}

	public boolean isExcluded( String path )
	{		
		Pattern[] exPatterns = getExcludePatterns();
		if( Platform.isUnixLike() )
		{
			// On Unix-like systems, Windows-style backslashes become slashes before matching;
			// "a\b" becomes "a/b". The regex "\\\\" matches a single backslash.
			path = path.replaceAll("\\\\", "/");
		}
		
		for( Pattern p : exPatterns )
		{
			Matcher matcher = p.matcher(path);
			// find() matches anywhere in the path, not only the whole path.
			if( matcher.find() )
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns those of the common paths that exist on disk.
	 */
	protected List<String> getAvailablePaths()
	{
		List<String> paths = new ArrayList<String>();
		// Only the common paths are checked on disk here.
		for( String path : getCommonPaths() )
		{
			if( new File(path).exists() )
				paths.add(path);
		}
		return paths;
	}

	public List<String> getPlatformPaths()
	{
		return getPathsFor( Platform.getPlatformType() );
	}

	
	/**
	 * Platform types without a case in the switch leave the result null.
	 */
	public List<String> getPathsFor(Platform.PlatformType pt)
	{
		List<String> paths = null;
		switch( pt ){
			// on windows platforms return c:\, etc
			case WINDOWS_95:
			case WINDOWS_98:
			case WINDOWS_ME:
			case WINDOWS_NT:
			case WINDOWS_2000:
			case WINDOWS_XP:
			case WINDOWS_2003: {
				paths = this.getCommonPaths();
				break;
			}
			case WINDOWS_VISTA:
			case WINDOWS_7: {
				paths = this.getProfilePaths();
				break;
			}
			case MAC_OS_X: {
				paths = this.getMacPaths();
				break;
			}
			case MAC_OS_CLASSIC: {
				paths = this.getLegacyPaths();
				break;
			}
		}
		return paths;
	}
	
}
