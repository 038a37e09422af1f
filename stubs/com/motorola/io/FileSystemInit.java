// MicroEmulator wiring for the Motorola profile (--impl com.motorola.io.FileSystemInit): registers the JSR-75
// file system, then serves file:// as com.motorola.io.FileConnection wrapping the JSR-75 connection.
package com.motorola.io;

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
		return wrap((javax.microedition.io.file.FileConnection) jsr.open(name, mode, timeouts));
	}

	protected Connection wrap(javax.microedition.io.file.FileConnection connection) {
		return new FileConnection(connection);
	}

	public void notifyMIDletStart() {
	}

	public void notifyMIDletDestroyed() {
		fs.notifyMIDletDestroyed();
	}
}
