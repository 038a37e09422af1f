// MicroEmulator wiring for the Siemens profile (--impl com.siemens.mp.io.file.FileSystemInit): registers the JSR-75
// file system, then serves file:// as com.siemens.mp.io.file.FileConnection wrapping the JSR-75 connection.
package com.siemens.mp.io.file;

import java.io.IOException;
import java.util.Map;

import javax.microedition.io.Connection;

import org.microemu.cldc.file.FileSystem;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;
import org.microemu.microedition.io.ConnectorDelegate;

public class FileSystemInit extends ConnectorAdapter implements ImplementationInitialization {
	private final FileSystem fs = new FileSystem();
	private ConnectorDelegate jsr;

	public void registerImplementation(Map params) {
		fs.registerImplementation(params);
		jsr = ImplFactory.getCGFImplementation("file:");
		// registerGCF over the JSR-75 delegate would unload it, FileSystemRegistry included
		ImplFactory.unregistedGCF("file", jsr);
		ImplFactory.registerGCF("file", this);
	}

	public Connection open(String name, int mode, boolean timeouts) throws IOException {
		return new FileConnection((javax.microedition.io.file.FileConnection) jsr.open(name, mode, timeouts));
	}

	public void notifyMIDletStart() {
	}

	public void notifyMIDletDestroyed() {
		fs.notifyMIDletDestroyed();
	}
}
