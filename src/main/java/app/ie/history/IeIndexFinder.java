/*
 * Builds candidate Internet Explorer history folders from each file-system root and the entry
 * names found under that root's Windows\Profiles, Users and Documents and Settings folders, then
 * keeps only the index.dat files that exist inside those folders. Each of the three path methods
 * lists one profile folder on every root and fills a fixed set of format strings with the root and
 * each entry name. expandPaths then checks every candidate, and each MSHist-named child of it, for
 * an index.dat file. getCachePaths passes only the getCommonPaths output through expandPaths, and
 * the compiled regular expressions reach the superclass through getExcludePatterns.
 */
package app.ie.history;

import app.browser.CachePathProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @description To find all index.dat paths which have Internet Explorer history of User(s)
 */
public class IeIndexFinder extends CachePathProvider {

	/* 
	 * for example
	 * [letter]:\Windows\Temporary Internet Files\Content.IE5
	 * [letter]:\Windows\Temporary Internet Files\Content.IE5\MSHist<num><num>
	 * [letter]:\Windows\UserData
	 */
	private final Pattern mshistPattern = Pattern.compile("MSHist\\d*");
	
	// Need to add index file paths which are common on every Windows system.
	// Paths which user specific on some another systems.
	// For example:
	// ([A-Za-z0-9]:\)Documents and Settings\<user>\UserData
	// ([A-Za-z0-9]:\)Users\<user>\AppData\Local\Microsoft\Windows\Temporary Internet Files\Low\Content.IE5
	
	protected static final String dsLocalTempContent = ".Documents and Settings" + getPatternSeparator() + "[A-Za-z0-9_ ]+" + getPatternSeparator() + "Local Settings" + getPatternSeparator()
		 											+ "Temporary Internet Files" + getPatternSeparator() + "Content.IE5";
	
	/**
	 * As in the other patterns here, the leading dot matches any one character, such as the
	 * separator after a drive letter. [A-Za-z0-9_ ]+ stands for one profile segment made only of
	 * letters, digits, underscores and spaces, so a profile name containing a hyphen or a dot
	 * cannot match at that position.
	 */
	protected static final String dsUserData = ".Documents and Settings" + getPatternSeparator() + "[A-Za-z0-9_ ]+" + getPatternSeparator() + "UserData";
	
	/**
	 * Same shape as winTempFilesFormat in getCommonPaths, where the wildcard segment is filled
	 * with an entry name from Windows\Profiles.
	 */
	protected static final String winTempFiles = ".Windows" + getPatternSeparator() + "[A-Za-z0-9_ ]+" + getPatternSeparator() + "Temporary Internet Files";
	protected static final String winTempContent = ".Windows" + getPatternSeparator() + "[A-Za-z0-9_ ]+" + getPatternSeparator() + "Temporary Internet Files" + getPatternSeparator() + "Content.IE5";
	/**
	 * Has no profile segment, matching winUserDataFormat, which takes only the root.
	 */
	protected static final String winUserData = ".Windows" + getPatternSeparator() + "UserData";
	
	/**
	 * These three patterns correspond one-to-one to the three Profiles formats built in
	 * getCommonPaths.
	 */
	protected static final String profilesTempFiles = ".Windows" + getPatternSeparator() + "Profiles" + getPatternSeparator() + "[A-Za-z0-9_ ]+" + getPatternSeparator() + "Temporary Internet Files";
	protected static final String profilesTempContent = ".Windows" + getPatternSeparator() + "Profiles" + getPatternSeparator() + "[A-Za-z0-9_ ]+" + getPatternSeparator() 
													+ "Temporary Internet Files" + getPatternSeparator() + "Content.IE5";
	protected static final String profilesUserData = ".Windows" + getPatternSeparator() + "Profiles" + getPatternSeparator() + "[A-Za-z0-9_ ]+" + getPatternSeparator() + "UserData";
	
	/**
	 * The eight Users patterns correspond, in the same order, to the eight formats built in
	 * getMacPaths.
	 */
	protected static final String usersLocalContent = ".Users" + getPatternSeparator() + "[A-Za-z0-9_ ]+" + getPatternSeparator() + "Local" + getPatternSeparator() + "Microsoft" + getPatternSeparator() + "Windows"
		 											+ getPatternSeparator() + "Temporary Internet Files" + getPatternSeparator() + "Content.IE5";

	/**
	 * Here Low sits between two Content.IE5 segments, as in usersLocalLowContentFormat, while the
	 * AppData variant below puts Low directly under Temporary Internet Files.
	 */
	protected static final String usersLocalLowContent = ".Users" + getPatternSeparator() + "[A-Za-z0-9_ ]+" + getPatternSeparator() + "Local" + getPatternSeparator() + "Microsoft" + getPatternSeparator() + "Windows"
													 + getPatternSeparator() + "Temporary Internet Files" + getPatternSeparator() + "Content.IE5" + getPatternSeparator() + "Low" + getPatternSeparator() + "Content.IE5";
	
	protected static final String usersRoamingUserData = ".Users" + getPatternSeparator() + "[A-Za-z0-9_ ]+" + getPatternSeparator() + "Roaming" + getPatternSeparator() + "Microsoft" + getPatternSeparator() + "Internet Explorer" +
														 getPatternSeparator() + "UserData";
	
	protected static final String usersRoamingUserDataLow = ".Users" + getPatternSeparator() + "[A-Za-z0-9_ ]+" + getPatternSeparator() + "Roaming" + getPatternSeparator() + "Microsoft" + getPatternSeparator() + "Internet Explorer" +
			 												getPatternSeparator() + "UserData" + getPatternSeparator() + "Low";
	
	protected static final String usersAppDataContent = ".Users" + getPatternSeparator() + "[A-Za-z0-9_ ]+" + getPatternSeparator() + "AppData" + getPatternSeparator() + "Local" + getPatternSeparator() + "Microsoft" + getPatternSeparator() + "Windows"
			 											+ getPatternSeparator() + "Temporary Internet Files" + getPatternSeparator() + "Content.IE5";
	
	protected static final String usersAppDataLowContent = ".Users" + getPatternSeparator() + "[A-Za-z0-9_ ]+" + getPatternSeparator() + "AppData" + getPatternSeparator() + "Local" + getPatternSeparator() + "Microsoft" + getPatternSeparator() + "Windows"
															+ getPatternSeparator() + "Temporary Internet Files" + getPatternSeparator() + "Low" + getPatternSeparator() + "Content.IE5";
	
	protected static final String usersAppDataRoamingUserData = ".Users" + getPatternSeparator() + "[A-Za-z0-9_ ]+" + getPatternSeparator() + "AppData" + getPatternSeparator() + "Roaming" + getPatternSeparator() + "Microsoft" + getPatternSeparator() + "Internet Explorer" +
			 													 getPatternSeparator() + "UserData";
	
	protected static final String usersAppDataRoamingUserDataLow = ".Users" + getPatternSeparator() + "[A-Za-z0-9_ ]+" + getPatternSeparator() + "AppData" + getPatternSeparator() + "Roaming" + getPatternSeparator() + "Microsoft" + getPatternSeparator() + "Internet Explorer" +
		 														 	getPatternSeparator() + "UserData" + getPatternSeparator() + "Low";
	
	/**
	 * Compiled once when the class loads, with 16 entries, one for each format string across
	 * getCommonPaths (6), getMacPaths (8) and getProfilePaths (2).
	 */
	protected static final Pattern[] patterns =
		{
			Pattern.compile(dsLocalTempContent), Pattern.compile(dsUserData), Pattern.compile(winTempFiles), Pattern.compile(winTempContent), Pattern.compile(winUserData),
			Pattern.compile(profilesTempFiles), Pattern.compile(profilesTempContent), Pattern.compile(profilesUserData), Pattern.compile(usersLocalContent),
			Pattern.compile(usersLocalLowContent), Pattern.compile(usersRoamingUserData), Pattern.compile(usersRoamingUserDataLow), Pattern.compile(usersAppDataContent),
			Pattern.compile(usersAppDataLowContent), Pattern.compile(usersAppDataRoamingUserData), Pattern.compile(usersAppDataRoamingUserDataLow)
		};
	
	/**
	 * paths under every drive's Windows\Profiles directory
	 */
	@Override
	public List<String> getCommonPaths()
	{
		// Candidates are returned whether or not they exist on disk; only expandPaths checks for
		// index.dat.
		List<String> indexPaths = new ArrayList<String>();
		
		List<String> orgPaths = new ArrayList<String>();
		
		// Both slots are filled per profile: first the root, whose absolute path ends in a
		// separator (for example C:\), then the entry name listed from Windows\Profiles, giving
		// C:\Windows\<profile>\Temporary Internet Files.
		String winTempFilesFormat = "%sWindows" + getPathSeparator() + "%s" + getPathSeparator() + "Temporary Internet Files";
		String winTempContentFormat = "%sWindows" + getPathSeparator() + "%s" + getPathSeparator() + "Temporary Internet Files" + getPathSeparator() + "Content.IE5";
		// This format has a single %s, the root, so it is added once for each root, not per profile.
		String winUserDataFormat = "%sWindows" + getPathSeparator() + "UserData";
		String profilesTempFilesFormat = "%sWindows" + getPathSeparator() + "Profiles" + getPathSeparator() + "%s" + getPathSeparator() + "Temporary Internet Files";
		String profilesTempContentFormat = "%sWindows" + getPathSeparator() + "Profiles" + getPathSeparator() + "%s" + getPathSeparator() + "Temporary Internet Files" + getPathSeparator() + "Content.IE5";
		String profilesUserDataFormat = "%sWindows" + getPathSeparator() + "Profiles" + getPathSeparator() + "%s" + getPathSeparator() + "UserData";
		
		orgPaths.add(winTempFilesFormat);
		orgPaths.add(winTempContentFormat);
		orgPaths.add(profilesTempFilesFormat);
		orgPaths.add(profilesTempContentFormat);
		orgPaths.add(profilesUserDataFormat);
		
		// update path with every driver letter which we have
		for (File driveFile : File.listRoots())
		{
			// Added for every root, even one with no Windows folder at all.
			indexPaths.add(String.format(winUserDataFormat, driveFile.getAbsolutePath()));
			// Names listed from this folder fill the second slot of both Windows formats as well
			// as the three Profiles formats.
			String windows = driveFile.getAbsolutePath() + "Windows" + getPathSeparator() + "Profiles";
			// and with every profile which we see in Profiles directory
			File windowProfilesDir = new File(windows);
			// isDirectory returns false for a missing path, so roots without a Profiles folder
			// contribute only the UserData candidate.
			if (windowProfilesDir != null && windowProfilesDir.isDirectory())
			{
				// listFiles returns every entry, plain files included, and returns null on an I/O
				// error, hence the null check that follows.
				File[] profiles = windowProfilesDir.listFiles();
				if (profiles != null)
				{
					for (File profileFile : profiles)
					{
						// Only the last name segment is kept, because String.format puts the root
						// back in front.
						String profileName = profileFile.getName();
						
						for (String orgPath : orgPaths)
						{
							// Adds orgPaths.size() candidates per profile and root. For example, 2
							// roots with 3 profiles each give 2 * 3 * 5 = 30 entries.
							indexPaths.add(String.format(orgPath, driveFile.getAbsolutePath(), profileName));
						}
					}
				}
			}
		}
		
		// The order is, for each root, the UserData candidate followed by five entries per profile
		// in orgPaths order.
		return indexPaths;
	}
	
	/**
	 * paths under every drive's Users directory
	 */
	@Override
	public List<String> getMacPaths()
	{
		// For every entry of each root's Users folder, all eight formats below are filled, so one
		// root with two entries yields 16 unchecked candidates.
		List<String> indexPaths = new ArrayList<String>();
		
		List<String> orgPaths = new ArrayList<String>();
		
		String usersLocalContentFormat = "%sUsers" + getPathSeparator() + "%s" + getPathSeparator() + "Local" + getPathSeparator() + "Microsoft" + getPathSeparator() + "Windows"
											+ getPathSeparator() + "Temporary Internet Files" + getPathSeparator() + "Content.IE5";

		String usersLocalLowContentFormat = "%sUsers" + getPathSeparator() + "%s" + getPathSeparator() + "Local" + getPathSeparator() + "Microsoft" + getPathSeparator() + "Windows"
				 							+ getPathSeparator() + "Temporary Internet Files" + getPathSeparator() + "Content.IE5" + getPathSeparator() + "Low" + getPathSeparator() + "Content.IE5";
		
		String usersRoamingUserDataFormat = "%sUsers" + getPathSeparator() + "%s" + getPathSeparator() + "Roaming" + getPathSeparator() + "Microsoft" + getPathSeparator() + "Internet Explorer" +
				getPathSeparator() + "UserData";
		
		String usersRoamingUserDataLowFormat = "%sUsers" + getPathSeparator() + "%s" + getPathSeparator() + "Roaming" + getPathSeparator() + "Microsoft" + getPathSeparator() + "Internet Explorer" +
				getPathSeparator() + "UserData" + getPathSeparator() + "Low";
		
		String usersAppDataContentFormat = "%sUsers" + getPathSeparator() + "%s" + getPathSeparator() + "AppData" + getPathSeparator() + "Local" + getPathSeparator() + "Microsoft" + getPathSeparator() + "Windows"
													+ getPathSeparator() + "Temporary Internet Files" + getPathSeparator() + "Content.IE5";
		
		String usersAppDataLowContentFormat = "%sUsers" + getPathSeparator() + "%s" + getPathSeparator() + "AppData" + getPathSeparator() + "Local" + getPathSeparator() + "Microsoft" + getPathSeparator() + "Windows"
				+ getPathSeparator() + "Temporary Internet Files" + getPathSeparator() + "Low" + getPathSeparator() + "Content.IE5";
		
		String usersAppDataRoamingUserDataFormat = "%sUsers" + getPathSeparator() + "%s" + getPathSeparator() + "AppData" + getPathSeparator() + "Roaming" + getPathSeparator() + "Microsoft" + getPathSeparator() + "Internet Explorer" +
					getPathSeparator() + "UserData";

		String usersAppDataRoamingUserDataLowFormat = "%sUsers" + getPathSeparator() + "%s" + getPathSeparator() + "AppData" + getPathSeparator() + "Roaming" + getPathSeparator() + "Microsoft" + getPathSeparator() + "Internet Explorer" +
				getPathSeparator() + "UserData" + getPathSeparator() + "Low";

		// The order of these adds fixes the order of the eight candidates produced for each user
		// entry.
		orgPaths.add(usersLocalContentFormat);
		orgPaths.add(usersLocalLowContentFormat);
		orgPaths.add(usersRoamingUserDataFormat);
		orgPaths.add(usersRoamingUserDataLowFormat);
		orgPaths.add(usersAppDataContentFormat);
		orgPaths.add(usersAppDataLowContentFormat);
		orgPaths.add(usersAppDataRoamingUserDataFormat);
		orgPaths.add(usersAppDataRoamingUserDataLowFormat);
		
		// update path with every driver letter which we have
		for (File driveFile : File.listRoots())
		{
			String users = driveFile.getAbsolutePath() + "Users";
			
			File usersDir = new File(users);
			// Roots without a Users folder are skipped entirely and add nothing to the result.
			if (usersDir != null && usersDir.isDirectory())
			{
				// A null result from listFiles, which signals an I/O error, leaves the list
				// unchanged for this root.
				File[] usersFiles = usersDir.listFiles();
				if (usersFiles != null)
				{
					for (File userName : usersFiles)
					{
						String profileName = userName.getName();
						
						for (String orgPath : orgPaths)
						{
							// For example, root C:\ and entry <user> with the fifth format give
							// C:\Users\<user>\AppData\Local\Microsoft\Windows\Temporary Internet
							// Files\Content.IE5.
							indexPaths.add(String.format(orgPath, driveFile.getAbsolutePath(), profileName));
						}
					}
				}
			}
		}
		
		return indexPaths;
	}

	/**
	 * paths under every drive's Documents and Settings directory
	 */
	@Override
	public List<String> getProfilePaths()
	{
		// Produces two candidates for each entry of each root's Documents and Settings folder, in
		// the order the two formats are added.
		List<String> indexPaths = new ArrayList<String>();
		
		List<String> orgPaths = new ArrayList<String>();
		
		String localTempContentFormat = "%sDocuments and Settings" + getPathSeparator() + "%s" + getPathSeparator() + "Local Settings" + getPathSeparator() + "Temporary Internet Files"
												+ getPathSeparator() + "Content.IE5";
		String userDataFormat = "%sDocuments and Settings" + getPathSeparator() + "%s" + getPathSeparator() + "UserData";

		orgPaths.add(localTempContentFormat);
		orgPaths.add(userDataFormat);
		
		// update path with every driver letter which we have
		for (File driveFile : File.listRoots())
		{
			// Documents and Settings
			String docsAndSettings = driveFile.getAbsolutePath() + "Documents and Settings";
			
			File documentsAndSettingsDir = new File(docsAndSettings);
			// A missing or non-directory Documents and Settings folder makes that root contribute
			// nothing.
			if (documentsAndSettingsDir != null && documentsAndSettingsDir.isDirectory())
			{
				File[] documentsAndSettingsFiles = documentsAndSettingsDir.listFiles();
				if (documentsAndSettingsFiles != null)
				{
					for (File profileDir : documentsAndSettingsFiles)
					{
						String profileName = profileDir.getName();
						
						for (String orgPath : orgPaths)
						{
							// Every entry is used, including plain files, since nothing here
							// filters on type.
							indexPaths.add(String.format(orgPath, driveFile.getAbsolutePath(), profileName));
						}
					}
				}
			}
		}
		
		return indexPaths;
	}

	@Override
	public List<String> expandPaths(List<String> paths)
	{
		// The result holds only absolute paths of existing index.dat files, never the folders
		// themselves, and a null input yields an empty list rather than null.
		List<String> indexPaths = new ArrayList<String>();
		
		if (paths != null)
		{
			for (String path : paths)
			{
				// The candidate's own index.dat is checked before its children, so it precedes any
				// MSHist entries from the same candidate.
				File indexFile = indexFileOf(path);
				
				if (indexFile != null)
				{
					indexPaths.add(indexFile.getAbsolutePath());
				}
				
				File userDataFolder = new File(path);
				// listFiles returns null for a missing path or for a non-directory, so such
				// candidates skip the child scan.
				File[] userDataFoldersList = userDataFolder.listFiles();
				
				if (userDataFoldersList != null)
				{
					for (File subPath : userDataFoldersList)
					{
						String name = subPath.getName();
						// find searches anywhere in the name and \d* also accepts zero digits, so
						// any name containing MSHist, matched case-sensitively, qualifies:
						// MSHist012 and xMSHist match, while mshist01 does not.
						Matcher matcher = mshistPattern.matcher(name);
						
						if (matcher.find())
						{
							// Only direct children are scanned, so MSHist folders nested deeper
							// are never visited.
							File mshistIndexFile = indexFileOf(subPath.getAbsolutePath());
							
							if (mshistIndexFile != null)
							{
								indexPaths.add(mshistIndexFile.getAbsolutePath());
							}
						}
					}
				}
			}
		}
		
		return indexPaths;
	}
	
	@Override
	public List<String> getCachePaths()
	{
		// The Users and Documents and Settings candidates from getMacPaths and getProfilePaths are
		// not part of this result.
		return expandPaths(getCommonPaths());
	}

	@Override
	protected Pattern[] getExcludePatterns()
	{
		// Returns the shared static array itself, so any write into it is seen by every instance.
		return patterns;
	}

	/**
	 * Returns null rather than an empty list, so a caller that iterates the result must handle
	 * null.
	 */
	@Override
	public List<String> getLegacyPaths()
	{
		// no legacy paths
		return null;
	}

	/**
	 * Appends the separator and index.dat, and returns the File only when it names a regular file;
	 * a missing path, or a directory called index.dat, gives null. Reassigning the parameter
	 * leaves the caller's string unchanged.
	 */
	private File indexFileOf(String path)
	{
		path += getPathSeparator() + "index.dat";
			
		File indexFile = new File(path);
		if (indexFile.isFile() && indexFile.exists())
		{
			return indexFile;
		}
		return null;
	}
	
	/**
	 * Prints the OS name, architecture and version, then runs the full search and discards the
	 * returned list, so no found paths are printed.
	 */
	public static void main(String args[])
	{
		String osName = System.getProperty("os.name");
		String arch = System.getProperty("os.arch");
		String osVersion = System.getProperty("os.version");
		
		System.out.println(osName);
		System.out.println(arch);
		System.out.println(osVersion);
		
		IeIndexFinder iff = new IeIndexFinder();
		iff.getCachePaths();
	}
}
