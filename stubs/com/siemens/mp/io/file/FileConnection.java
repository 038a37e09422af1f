// Stand-in for the Siemens com.siemens.mp.io.file.FileConnection API (JSR-75 shaped), for MicroEmulator runs:
// delegates to the JSR-75 FileConnection.
package com.siemens.mp.io.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connection;

public class FileConnection implements Connection {
	private final javax.microedition.io.file.FileConnection fc;

	public FileConnection(javax.microedition.io.file.FileConnection fc) {
		this.fc = fc;
	}

	public long availableSize() {
		return fc.availableSize();
	}

	public long totalSize() {
		return fc.totalSize();
	}

	public long directorySize(boolean includeHidden) throws IOException {
		return fc.directorySize(includeHidden);
	}

	public long fileSize() throws IOException {
		return fc.fileSize();
	}

	public boolean exists() {
		return fc.exists();
	}

	public boolean isDirectory() {
		return fc.isDirectory();
	}

	public long lastModified() {
		return fc.lastModified();
	}

	public Enumeration list() throws IOException {
		return fc.list();
	}

	public void mkdir() throws IOException {
		fc.mkdir();
	}

	public void create() throws IOException {
		fc.create();
	}

	public void delete() throws IOException {
		fc.delete();
	}

	public void rename(String newName) throws IOException {
		fc.rename(newName);
	}

	public void setReadable(boolean b) throws IOException {
		fc.setReadable(b);
	}

	public void setWritable(boolean b) throws IOException {
		fc.setWritable(b);
	}

	public void setHidden(boolean b) throws IOException {
		fc.setHidden(b);
	}

	public InputStream openInputStream() throws IOException {
		return fc.openInputStream();
	}

	public OutputStream openOutputStream() throws IOException {
		return fc.openOutputStream();
	}

	public OutputStream openOutputStream(long offset) throws IOException {
		return fc.openOutputStream(offset);
	}

	public void close() throws IOException {
		fc.close();
	}
}
