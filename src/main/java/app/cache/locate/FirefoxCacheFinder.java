package app.cache.locate;

import app.browser.CachePathProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * <p>Titre : FirefoxCacheFinder.java</p>
 * <p>Description : Example class to find common Firefox cache file locations. The default implementation only returns
 * the legacy paths. Extend this class and overide <code>getCommonPaths()</code> to obtain the mac paths.</p>
 */
public class FirefoxCacheFinder extends CachePathProvider {
  /**
   * Each pattern is a regular expression built from the quoted platform path separator, so it only
   * matches paths written with that separator; the leading ".*" lets the path start under any root
   * or mount point.
   */
  protected static final String winVistaCachePattern = ".*" + getPatternSeparator() + //Catch all
      "Users" + getPatternSeparator() + //Match Users directory
      "[A-Za-z0-9_ ]+" + getPatternSeparator() + //Match user foder
      "AppData" + getPatternSeparator() + //Match AppData directory
      "Local" + getPatternSeparator() + //Match Local directory
      "Mozilla" + getPatternSeparator() + //Match Mozilla directory
      "Firefox" + getPatternSeparator() + //Match Firefox directory
      "Profiles" + getPatternSeparator() + //Match Profiles directory
      ".*" + getPatternSeparator() + //Match profile direcory
      "Cache"; //Match cache directory

  /**
   * Same shape as the pattern above, but for the Documents and Settings layout, where cache
   * folders sit under Local Settings and Application Data.
   */
  protected static final String winXpCachePattern = ".*" + getPatternSeparator() + //Catch all
      "Documents and Settings" + getPatternSeparator() + //Match Documents and Settings directory
      "[A-Za-z0-9_ ]+" + getPatternSeparator() + //Match user foder
      "Local Settings" + getPatternSeparator() + //Match Local Settings directory
      "Application Data" + getPatternSeparator() + //Match Application Data directory
      "Mozilla" + getPatternSeparator() + //Match Mozilla directory
      "Firefox" + getPatternSeparator() + //Match Firefox directory
      "Profiles" + getPatternSeparator() + //Match Profiles directory
      ".*" + getPatternSeparator() + //Match profile direcory
      "Cache"; //Match cache directory

  /**
   * Matches cache folders under Library/Caches; the leading ".*" lets a path under a mount point
   * such as /mnt/media still match.
   */
  protected static final String macCachePattern = ".*" + getPatternSeparator() + //Catch all
      "Users" + getPatternSeparator() + //Match Users directory
      "[A-Za-z0-9_ ]+" + getPatternSeparator() + //Match user foder
      "Library" + getPatternSeparator() + //Match Library directory
      "Caches" + getPatternSeparator() + //Match Caches directory
      "Firefox" + getPatternSeparator() + //Match Firefox directory
      "Profiles" + getPatternSeparator() + //Match Profiles directory
      ".*" + getPatternSeparator() + //Match profile direcory
      "Cache"; //Match cache directory

  /**
   * The order of this array is the order the patterns are returned by getExcludePatterns.
   */
  protected static final Pattern[] cachePatterns = {Pattern.compile(winVistaCachePattern), Pattern.compile(winXpCachePattern), Pattern.compile(macCachePattern)};

  /**
   * This default implementation only returns the legacy cache paths
   */
  @Override
  public List<String> getCommonPaths() {
    // Only the Documents and Settings layout is scanned here; getMacPaths and getProfilePaths
    // give results only when called directly or when a subclass overrides this method.
    return getLegacyPaths();
  }

  /**
   * Returns the Firefox cache locations found under the users' AppData Local directories
   */
  @Override
  public List<String> getProfilePaths() {
    //Define result container
    List<String> paths = new ArrayList();

    //Define user name format
    String userFormat = "%sUsers"; //Poosible Firefox user path locations

    //Define profiles format
    String profilesFormat = "%s" + getPathSeparator() + "AppData" + //AppData
        getPathSeparator() + "Local" + //Local
        getPathSeparator() + "Mozilla" + //Mozilla
        getPathSeparator() + "Firefox" + //Firefox
        getPathSeparator() + "Profiles" + //Profiles
        getPathSeparator(); //Catch all

    //Define cache format (profiles path followed by profile name)
    String cacheFormat = "%s%s" + getPathSeparator() + "Cache"; //Possible Firefox cache locations

    //Get start paths
    paths = scanCacheDirs(paths, userFormat, profilesFormat, cacheFormat);
    // The result is whatever scanCacheDirs added to the empty list; it is empty when no root has a
    // Users directory.
    return paths;
  }

  /**
   * Returns the Firefox cache locations found under Documents and Settings
   */
  @Override
  public List<String> getLegacyPaths() {
    //Define result container
    List<String> paths = new ArrayList();

    //Define user name format
    String userFormat = "%sDocuments and Settings"; //Poosible Firefox user path locations

    //Define profiles format
    String profilesFormat = "%s" + getPathSeparator() + "Local Settings" + //Local Settings
        getPathSeparator() + "Application Data" + //Application Data
        getPathSeparator() + "Mozilla" + //Mozilla
        getPathSeparator() + "Firefox" + //Firefox
        getPathSeparator() + "Profiles" + //Profiles
        getPathSeparator(); //Catch all

    //Define cache format (profiles path followed by profile name)
    String cacheFormat = "%s%s" + getPathSeparator() + "Cache"; //Possible Firefox cache locations

    //Get start paths
    paths = scanCacheDirs(paths, userFormat, profilesFormat, cacheFormat);
    // Each path has the form root + "Documents and Settings" + user + the profiles path + profile
    // name + "Cache".
    return paths;
  }

  /**
   * Scans every user directory of every file system root for readable profile cache directories
   * and adds them to the given list.
   */
  private List<String> scanCacheDirs(List<String> paths, String userFormat, String profilesFormat, String cacheFormat) {
    //Scan roots
    for (File root : File.listRoots()) {
      //Calculate user paths
      String userPath = String.format(userFormat, root.getAbsolutePath());

      //Get user dir
      File userDir = new File(userPath);
      // The null check never fails, because a constructor never returns null; isDirectory also
      // skips roots that have no such folder.
      if (userDir != null && userDir.isDirectory()) {
        //Loop through all possible user
        File[] dirs = userDir.listFiles();
        // listFiles returns null when the directory cannot be listed, so unreadable user folders
        // are skipped rather than throwing.
        if (dirs != null) {
          for (File dir : dirs) {
            //Calculate profile path
            String profilePath = String.format(profilesFormat, dir.getAbsolutePath());
            //Get profile dir
            File profilesDir = new File(profilePath);
            // profilesFormat ends with a separator, so profilePath followed by a profile name
            // forms a valid child path.
            if (profilesDir != null && profilesDir.isDirectory()) {
              //Loop through all possible profiles
              File[] profiles = profilesDir.listFiles();
              // This null check guards against profile folders that cannot be read, in the same
              // way as the check on the user folder list.
              if (profiles != null) {
                for (File profile : profiles) {
                  // Plain files in Profiles are skipped, so only profile folders are checked for a
                  // Cache subfolder.
                  if (profile.exists() && profile.isDirectory()) {
                    //Calculate cache dir path
                    String cacheDirPath = String.format(cacheFormat, profilePath, profile.getName());

                    //Get cache dir
                    File cacheDir = new File(cacheDirPath);
                    // A cache folder is kept only when it both exists and is readable; duplicates
                    // cannot arise because each root, user and profile is visited once.
                    if (cacheDir.exists() && cacheDir.canRead()) {
                      //Add to extract paths
                      paths.add(cacheDirPath);
                    }
                  }

                }
              }
            }
          }
        }
      }
    }
    // The same list that was passed in is returned with the matches appended, so callers may pass
    // a list that is already filled.
    return paths;
  }

  /**
   * Returns the Firefox cache locations found under the users' Library Caches directories
   */
  @Override
  public List<String> getMacPaths() {
    //Define result container
    List<String> paths = new ArrayList();

    //Define user name format
    String userFormat = "%sUsers"; //Poosible Firefox user path locations

    //Define profiles format
    String profilesFormat = "%s" + getPathSeparator() + "Library" + //Library
        getPathSeparator() + "Caches" + //Caches
        getPathSeparator() + "Firefox" + //Firefox
        getPathSeparator() + "Profiles" + //Profiles
        getPathSeparator(); //Catch all

    //Define cache format (profiles path followed by profile name)
    String cacheFormat = "%s%s" + getPathSeparator() + "Cache"; //Possible Firefox cache locations

    //Get start paths
    paths = scanCacheDirs(paths, userFormat, profilesFormat, cacheFormat);
    // Example: root "/" with user "bob" and profile "p.default" gives
    // "/Users/bob/Library/Caches/Firefox/Profiles/p.default/Cache".
    return paths;
  }

  /**
   * Returns the given paths unchanged
   *
   * @param paths
   */
  @Override
  public List<String> expandPaths(List<String> paths) {
    //Return existing paths
    return paths;
  }

  /**
   * This class defines no aliases and returns null instead of an empty array.
   */
  public String[] getPathAliases() {
    return null;
  }


  /**
   * Returns the patterns matching the Firefox cache directories.
   */
  @Override
  protected Pattern[] getExcludePatterns() {
    // The shared static array is returned as is, so changing an element affects every instance.
    return cachePatterns;
  }

  /**
   * The result depends on getAvailablePaths in the parent class, which decides which of the common
   * paths are used.
   */
  @Override
  public List<String> getCachePaths() {
    return getAvailablePaths();
  }

  //Define testing interface
  public static void main(String[] args) {
    //Define test paths
    String macPath = "/Users/Test User/Library/Caches/Firefox/Profiles/jgir7ltw.default/Cache";
    // The second test path exercises the leading ".*" so that a prefix before /Users still
    // matches.
    String mntPath = "/mnt/media/Users/tuser/Library/Caches/Firefox/Profiles/jgir7ltw.default/Cache";

    //Define finder
    FirefoxCacheFinder finder = new FirefoxCacheFinder();

    //Test paths
    System.out.println(finder.isExcluded(macPath));
    // Both calls are expected to print true when the path separator is "/".
    System.out.println(finder.isExcluded(mntPath));
  }
}
