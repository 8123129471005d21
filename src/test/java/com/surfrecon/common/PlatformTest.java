/*
 * Checks that Platform maps os.name to a system type, a Unix-like flag and a case-sensitivity
 * flag; check sets the property for one case and restores it in finally so later tests see the
 * real value.
 */
package com.surfrecon.common;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PlatformTest {

	private static void check(String osName, Platform.PlatformType type, boolean unixLike, boolean caseSensitive) {
		String saved = System.getProperty("os.name");
		try {
			System.setProperty("os.name", osName);
			assertEquals(type, Platform.getPlatformType());
			assertEquals(unixLike, Platform.isUnixLike());
			assertEquals(caseSensitive, Platform.isCaseSensitive());
		} finally {
			System.setProperty("os.name", saved);
		}
	}

	@Test
	public void tellsTheSystemFromOsName() {
		check("Windows XP", Platform.PlatformType.WINDOWS_XP, false, false);
		check("Mac OS X", Platform.PlatformType.MAC_OS_X, true, false);
		check("Linux", Platform.PlatformType.OTHER, true, true);
	}
}
