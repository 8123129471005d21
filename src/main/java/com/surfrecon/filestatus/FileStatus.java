package com.surfrecon.filestatus;

import java.io.File;
import java.nio.file.Files;

/**
 * A file that also tells whether it is a symbolic link.
 */
public class FileStatus extends File {

	public FileStatus(File file) {
		super(file.getPath());
	}

	public boolean isSymLink() {
		// Files.isSymbolicLink returns false for a path that does not exist.
		return Files.isSymbolicLink(toPath());
	}
}
