package com.surfrecon.common;

/**
 * Tells the operating system from the os.name system property.
 */
public class Platform {

	public enum PlatformType {
		WINDOWS_95, WINDOWS_98, WINDOWS_ME, WINDOWS_NT, WINDOWS_2000, WINDOWS_XP, WINDOWS_2003,
		WINDOWS_VISTA, WINDOWS_7, MAC_OS_X, MAC_OS_CLASSIC, OTHER
	}

	public static PlatformType getPlatformType() {
		// Only these exact names match. A missing property or any other name, e.g. "Windows 10",
		// gives OTHER.
		switch( System.getProperty("os.name", "") ){
			case "Windows 95": return PlatformType.WINDOWS_95;
			case "Windows 98": return PlatformType.WINDOWS_98;
			case "Windows Me": return PlatformType.WINDOWS_ME;
			case "Windows NT": return PlatformType.WINDOWS_NT;
			case "Windows 2000": return PlatformType.WINDOWS_2000;
			case "Windows XP": return PlatformType.WINDOWS_XP;
			case "Windows 2003": return PlatformType.WINDOWS_2003;
			case "Windows Vista": return PlatformType.WINDOWS_VISTA;
			case "Windows 7": return PlatformType.WINDOWS_7;
			case "Mac OS X": return PlatformType.MAC_OS_X;
			case "Mac OS": return PlatformType.MAC_OS_CLASSIC;
			default: return PlatformType.OTHER;
		}
	}

	private static boolean isWindows(PlatformType pt) {
		// Every Windows constant must keep the WINDOWS prefix, or it stops counting as Windows.
		return pt.name().startsWith("WINDOWS");
	}

	/**
	 * True on Mac OS X and on every system that is neither Windows nor classic Mac OS.
	 */
	public static boolean isUnixLike() {
		PlatformType pt = getPlatformType();
		// So OTHER, which includes Linux and any unlisted Windows name, counts as Unix-like.
		return !isWindows(pt) && pt != PlatformType.MAC_OS_CLASSIC;
	}

	/**
	 * File names are compared without regard to case on Windows and Mac OS.
	 */
	public static boolean isCaseSensitive() {
		PlatformType pt = getPlatformType();
		// Only OTHER is case-sensitive.
		return !isWindows(pt) && pt != PlatformType.MAC_OS_X && pt != PlatformType.MAC_OS_CLASSIC;
	}
}
