/*
 * Finds readable Safari Cache.db files, and Safari cache directories, by walking every filesystem
 * root, listing the per-user folders under a fixed users directory and testing a fixed sub-path
 * inside each one. getCommonPaths and getMacPaths each end in one flat scan through scanCacheDirs.
 * getLegacyPaths combines a nested scan of private/var/folders, a flat scan of
 * Library/Caches/com.apple.Safari and a directory-only scan of Library/Caches/Safari. Compiled
 * patterns for the same layouts go to the base class through getExcludePatterns.
 */
package app.safari;

import app.browser.CachePathProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class SafariCacheFinder extends CachePathProvider
{
	private final Logger LOG = Logger.getLogger(SafariCacheFinder.class.getName());

	// Cache.db
	private final static String CACHE_DB_NAME = "Cache.db";
	// .*\Documents and Settings\[A-Za-z0-9_ ]+\Local Settings\Application Data\Apple Computer\Safari\Cache.db
	protected final static String WINDOWS_XP_PATTERN = ".*" + getPatternSeparator() + "Documents and Settings" + getPatternSeparator() + "[A-Za-z0-9_ ]+" + getPatternSeparator() + "Local Settings" + getPatternSeparator() + "Application Data" + getPatternSeparator() + "Apple Computer" + getPatternSeparator() + "Safari" + getPatternSeparator() + CACHE_DB_NAME;
	// .*\private\var\folders\[A-Za-z0-9_ ]+\.\-Caches-\com.apple.Safari\Cache.db
	protected final static String MAC_SANDBOX_PATTERN = ".*" + getPatternSeparator() + "private" + getPatternSeparator() + "var" + getPatternSeparator() + "folders" + getPatternSeparator() + "[A-Za-z0-9_ ]+" + getPatternSeparator() + "." + getPatternSeparator() + "-Caches-" + getPatternSeparator() + "com.apple.Safari" + getPatternSeparator() + CACHE_DB_NAME;
	// .*\Users\[A-Za-z0-9_ ]+\Library\Caches\Safari\
	protected final static String MAC_CACHES_SAFARI_PATTERN = ".*" + getPatternSeparator() + "Users" + getPatternSeparator() + "[A-Za-z0-9_ ]+" + getPatternSeparator() + "Library" + getPatternSeparator() + "Caches" + getPatternSeparator() + "Safari";
	// .*\Users\[A-Za-z0-9_ ]+\Library\Caches\com.apple.Safari\
	protected final static String MAC_CACHES_APPLE_PATTERN = ".*" + getPatternSeparator() + "Users" + getPatternSeparator() + "[A-Za-z0-9_ ]+" + getPatternSeparator() + "Library" + getPatternSeparator() + "Caches" + getPatternSeparator() + "com.apple.Safari";

	/**
	 * The four strings call getPatternSeparator() and so are not compile-time constants; static
	 * fields initialise in textual order, so this array must stay declared after them.
	 */
	protected final static Pattern[] PATTERNS = {
			Pattern.compile(WINDOWS_XP_PATTERN),
			Pattern.compile(MAC_SANDBOX_PATTERN),
			Pattern.compile(MAC_CACHES_SAFARI_PATTERN),
			Pattern.compile(MAC_CACHES_APPLE_PATTERN)
	};

	/**
	 * Delegates to the Documents and Settings layout, so common paths and profile paths give the
	 * same list.
	 */
	@Override
	public List<String> getCommonPaths()
	{
		return getProfilePaths();
	}

	/**
	 * A root's absolute path already ends in a separator, so "%sUsers" becomes "/Users" or
	 * "C:\Users"; each child then gets AppData\Local\Apple Computer\Safari appended, and its
	 * Cache.db is kept only if it exists and is readable.
	 */
	@Override
	public List<String> getMacPaths()
	{
		//File /Users/[^/]+/AppData/local/Apple Computer/Safari/
		final String commonPattern = "%sUsers";
		final String macCacheDirPathFormat = "%s" + getPathSeparator() + "AppData" + getPathSeparator() + "Local" + getPathSeparator() + "Apple Computer" + getPathSeparator() + "Safari" + getPathSeparator();
		final String macCacheFilePathFormat = "%s" + getPathSeparator()  + "Cache.db";
		return scanCacheDirs(new ArrayList<String>(), commonPattern, macCacheDirPathFormat, macCacheFilePathFormat);
	}

	/**
	 * Same flat scan as getMacPaths, but for <root>Documents and Settings\<user>\Local
	 * Settings\Application Data\Apple Computer\Safari\Cache.db.
	 */
	@Override
	public List<String> getProfilePaths()
	{
		//File /Documents and settings/[^/]+/Local Settings/Application Data/Apple Computer/Safari/
		final String commonPattern = "%sDocuments and Settings";
		final String macCacheDirPathFormat = "%s" + getPathSeparator() + "Local Settings" + getPathSeparator() + "Application Data" + getPathSeparator() + "Apple Computer" + getPathSeparator() + "Safari" + getPathSeparator();
		final String macCacheFilePathFormat = "%s" + getPathSeparator()  + "Cache.db";
		return scanCacheDirs(new ArrayList<String>(), commonPattern, macCacheDirPathFormat, macCacheFilePathFormat);
	}

	/**
	 * Appends to the caller's list and returns that same list, which lets
	 * listSandboxedMacCacheFiles collect two scans into one; a missing users folder, an unlistable
	 * folder (listFiles gives null) or a user without the cache directory adds nothing and throws
	 * nothing.
	 */
	private List<String> scanCacheDirs(List<String> list, String rootPathFormat, String cacheDirPathFormat, String cacheFilePathFormat)
	{
		List<File> rootFiles = Arrays.asList(File.listRoots());
		for(File rFile:rootFiles)
		{
			String userPath = String.format(rootPathFormat, rFile.getAbsolutePath());
			File usersFile = new File(userPath);
			if(usersFile != null && usersFile.isDirectory())
			{
				File[] userFiles = usersFile.listFiles();
				if(userFiles != null)
				{
					for(File uFile:userFiles)
					{
						String cacheDirPath = String.format(cacheDirPathFormat, uFile.getAbsolutePath());
						File cDir = new File(cacheDirPath);
						if(cDir != null && cDir.isDirectory())
						{
							// cDir.getAbsolutePath() is used rather than cacheDirPath because File
							// drops the trailing separator the directory format ends with, so
							// "...\Safari\" plus "\Cache.db" does not give a doubled separator.
							String cacheFilePath = String.format(cacheFilePathFormat, cDir.getAbsolutePath());
							File cff = new File(cacheFilePath);
							if(cff.exists() && cff.canRead())
								list.add(cacheFilePath);
						}
					}
				}
			}
		}

		return list;
	}

	/**
	 * Differs from scanCacheDirs only at the last step: a null file format adds each matching
	 * directory itself, otherwise every child of it is tried through a two-argument format taking
	 * the directory path and the child's name.
	 */
	private List<String> scanCacheDirsNested(List<String> list, String rootPathFormat, String cacheDirPathFormat, String cacheFilePathFormat)
	{
		List<File> rootFiles = Arrays.asList(File.listRoots());
		for(File rFile:rootFiles)
		{
			String userPath = String.format(rootPathFormat, rFile.getAbsolutePath());
			File usersFile = new File(userPath);
			if(usersFile != null && usersFile.isDirectory())
			{
				File[] userFiles = usersFile.listFiles();
				if(userFiles != null)
				{
					for(File uFile:userFiles)
					{
						String cacheDirPath = String.format(cacheDirPathFormat, uFile.getAbsolutePath());
						File cDir = new File(cacheDirPath);
						if(cDir != null && cDir.isDirectory())
						{
							if(cacheFilePathFormat == null)
								list.add(cacheDirPath);
							else
							{
								File[] cacheFileList = cDir.listFiles();
								if(cacheFileList!=null)
								{
									for (File cFile: cacheFileList) {
										// Example: cacheDirPath "/private/var/folders/ab/" and
										// child "cd" give
										// "/private/var/folders/ab/cd/-Caches-/com.apple.Safari/Cache.db";
										// cacheDirPath keeps its trailing separator, which is why
										// the format has none between its two %s.
										String cfPath = String.format(cacheFilePathFormat, cacheDirPath, cFile.getName());
										File cff = new File(cfPath);
										if(cff.exists() && cff.canRead())
											list.add(cfPath);
									}
								}
							}
						}
					}
				}
			}
		}

		return list;
	}

	/**
	 * Runs the nested sandbox scan first and then the per-user com.apple.Safari scan into one
	 * list, so sandbox hits come first.
	 */
	private List<String> listSandboxedMacCacheFiles()
	{
		ArrayList<String> list = new ArrayList<String>();
		final String commonSandboxPattern = "%sprivate" + getPathSeparator() + "var" + getPathSeparator() + "folders";
		final String macSandboxCacheDirPathFormat = "%s" + getPathSeparator();
		final String macSandboxCacheFilePathFormat = "%s%s" + getPathSeparator() + "-Caches-" + getPathSeparator() + "com.apple.Safari" + getPathSeparator() + CACHE_DB_NAME;

		final String macUserCachePattern = "%sUsers";
		final String macUserCacheDirPathFormat = "%s" + getPathSeparator() + "Library" + getPathSeparator() + "Caches" + getPathSeparator() + "com.apple.Safari";
		final String macUserCacheFilePathFormat = "%s" + getPathSeparator()  + "Cache.db";

		scanCacheDirsNested(list, commonSandboxPattern, macSandboxCacheDirPathFormat, macSandboxCacheFilePathFormat);
		scanCacheDirs(list, macUserCachePattern, macUserCacheDirPathFormat, macUserCacheFilePathFormat);

		return list;
	}

	private List<String> listLegacyMacCacheFiles()
	{
		//File /Users/[^/]+/Library/Caches/Safari/
		final String commonPattern = "%sUsers";
		final String macCacheDirPathFormat = "%s" + getPathSeparator() + "Library" + getPathSeparator() + "Caches" + getPathSeparator() + "Safari";
		// A null file format makes the nested scan return the Library/Caches/Safari directories
		// themselves, not files inside them.
		return scanCacheDirsNested(new ArrayList<String>(), commonPattern, macCacheDirPathFormat, null);
	}

	@Override
	public List<String> getLegacyPaths()
	{
		List<String> sandboxedFiles = listSandboxedMacCacheFiles();
		List<String> legacyMacFiles = listLegacyMacCacheFiles();
		sandboxedFiles.addAll(legacyMacFiles);

		return sandboxedFiles;
	}

	@Override
	public List<String> getCachePaths()
	{
		return getPlatformPaths();
	}

	/**
	 * Prints the getMacPaths result to standard output, showing what that scan finds on this
	 * machine.
	 */
	public static void main(String args[])
	{
		SafariCacheFinder finder = new SafariCacheFinder();
		System.out.println(finder.getMacPaths());
	}

	public static String getCacheFileName()
	{
		return CACHE_DB_NAME;
	}

	/**
	 * Returns the given list itself, unchanged and uncopied.
	 */
	@Override
	public List<String> expandPaths(List<String> list)
	{
		return list;
	}

	@Override
	protected Pattern[] getExcludePatterns()
	{
		return PATTERNS;
	}
}
