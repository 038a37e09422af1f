// Stand-in for the Siemens com.siemens.mp.io.file.FileSystemRegistry API, for MicroEmulator runs: the JSR-75 roots.
package com.siemens.mp.io.file;

import java.util.Enumeration;

public class FileSystemRegistry {
	public static Enumeration listRoots() {
		return javax.microedition.io.file.FileSystemRegistry.listRoots();
	}
}
