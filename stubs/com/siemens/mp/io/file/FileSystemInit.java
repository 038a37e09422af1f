// MicroEmulator wiring for the Siemens profile (--impl com.siemens.mp.io.file.FileSystemInit): as the Motorola one,
// but serves file:// as com.siemens.mp.io.file.FileConnection wrapping the JSR-75 connection.
package com.siemens.mp.io.file;

import javax.microedition.io.Connection;

public class FileSystemInit extends com.motorola.io.FileSystemInit {
	protected Connection wrap(javax.microedition.io.file.FileConnection connection) {
		return new FileConnection(connection);
	}
}
