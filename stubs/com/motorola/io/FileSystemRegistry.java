// Stand-in for the Motorola com.motorola.io.FileSystemRegistry API, for MicroEmulator runs: the JSR-75 roots as an array.
package com.motorola.io;

public class FileSystemRegistry {
	public static String[] listRoots() {
		return FileConnection.toArray(javax.microedition.io.file.FileSystemRegistry.listRoots());
	}
}
