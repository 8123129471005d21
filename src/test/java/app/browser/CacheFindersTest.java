/*
 * Checks the three cache finders: loaded afresh under Windows XP properties, each must call a
 * sample Windows path excluded, and with real folders under the root's Users folder, the Firefox
 * and Safari finders must each report their cache exactly once.
 */
package app.browser;

import app.cache.locate.FirefoxCacheFinder;
import app.ie.history.IeIndexFinder;
import app.safari.SafariCacheFinder;

import com.surfrecon.common.Platform.PlatformType;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.junit.Assume;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CacheFindersTest {

	/**
	 * Loads the project's classes anew, so that their static fields are set up under the system
	 * properties and default locale of the moment.
	 */
	public static URLClassLoader freshLoader() {
		// With the platform loader as parent, project and log4j classes come from their own code
		// sources rather than the test's loader, so their statics initialize anew.
		return new URLClassLoader(new URL[] {BrowserParser.class.getProtectionDomain().getCodeSource().getLocation(),
				Logger.class.getProtectionDomain().getCodeSource().getLocation()}, ClassLoader.getPlatformClassLoader());
	}

	@Test
	public void findersLoadAndMatchWindowsPaths() throws Exception {
		String osName = System.getProperty("os.name");
		String separator = System.getProperty("file.separator");
		String[][] cases = {
				{FirefoxCacheFinder.class.getName(), "C:\\Documents and Settings\\bob\\Local Settings\\Application Data\\Mozilla\\Firefox\\Profiles\\x.default\\Cache"},
				{SafariCacheFinder.class.getName(), "C:\\Documents and Settings\\bob\\Local Settings\\Application Data\\Apple Computer\\Safari\\Cache.db"},
				{IeIndexFinder.class.getName(), "C:\\Documents and Settings\\bob\\UserData\\index.dat"}};
		try (URLClassLoader loader = freshLoader()) {
			// loadClass does not initialize classes, so properties set here are in force when
			// newInstance first runs their static setup; finally restores them for other tests.
			System.setProperty("os.name", "Windows XP");
			System.setProperty("file.separator", "\\");
			for (String[] c : cases) {
				Object finder = loader.loadClass(c[0]).getConstructor().newInstance();
				// The finder is called by reflection because its class, from another loader, is
				// not the imported one.
				assertEquals(c[1], true, finder.getClass().getMethod("isExcluded", String.class).invoke(finder, c[1]));
			}
		} finally {
			System.setProperty("os.name", osName);
			System.setProperty("file.separator", separator);
		}
	}

	private static List<String> below(File folder, List<String> paths) {
		// Appending the separator keeps a sibling folder whose name merely starts the same from
		// matching.
		return paths.stream().filter(p -> p.startsWith(folder.getPath() + File.separator)).collect(Collectors.toList());
	}

	/**
	 * Makes a user folder in the Users folder of the first file-system root, as on a Mac.
	 */
	@Test
	public void macLayoutsAreFoundOnceEach() throws Exception {
		File users = new File(File.listRoots()[0], "Users");
		// Skips rather than fails where the root or its Users folder cannot be written.
		Assume.assumeTrue(users.exists() ? users.canWrite() : users.getParentFile().canWrite());
		boolean madeUsers = !users.exists();
		File user = new File(users, "cachetest" + System.nanoTime());
		File firefox = new File(user, "Library/Caches/Firefox/Profiles/x.default/Cache");
		File safari = new File(user, "Library/Caches/com.apple.Safari");
		try {
			assertTrue(firefox.mkdirs() && safari.mkdirs());
			// Only Cache.db is expected, so the -wal file beside it must not be reported.
			assertTrue(new File(safari, "Cache.db").createNewFile() && new File(safari, "Cache.db-wal").createNewFile());
			assertEquals(List.of(firefox.getPath()), below(user, new FirefoxCacheFinder().getPathsFor(PlatformType.MAC_OS_X)));
			assertEquals(List.of(new File(safari, "Cache.db").getPath()),
					below(user, new SafariCacheFinder().getPathsFor(PlatformType.MAC_OS_CLASSIC)));
		} finally {
			// Users is removed only if the test made it; reverse order deletes children before
			// their folders.
			try (Stream<Path> walk = Files.walk((madeUsers ? users : user).toPath())) {
				walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}
}
