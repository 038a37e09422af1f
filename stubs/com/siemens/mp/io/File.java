// Stand-in for the Siemens com.siemens.mp.io.File API, for MicroEmulator runs: delete through the file:// connection.
package com.siemens.mp.io;

import java.io.IOException;

import javax.microedition.io.Connector;

import com.siemens.mp.io.file.FileConnection;

public class File {
	// path is relative to the file system root, e.g. "0:/dir/file"; returns 1 on success
	public static int delete(String path) throws IOException {
		FileConnection fc = (FileConnection) Connector.open("file:///" + path, Connector.WRITE);
		try {
			fc.delete();
		} finally {
			fc.close();
		}
		return 1;
	}
}
