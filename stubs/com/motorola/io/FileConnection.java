// Stand-in for the Motorola com.motorola.io.FileConnection API, for MicroEmulator runs: delegates to the JSR-75 FileConnection.
package com.motorola.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;

public class FileConnection implements Connection {
	private final javax.microedition.io.file.FileConnection fc;

	public FileConnection(javax.microedition.io.file.FileConnection fc) {
		this.fc = fc;
	}

	static String[] toArray(Enumeration e) {
		Vector v = new Vector();
		while (e.hasMoreElements())
			v.addElement(e.nextElement());
		String[] a = new String[v.size()];
		v.copyInto(a);
		return a;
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

	public String[] list() {
		try {
			return toArray(fc.list());
		} catch (IOException e) {
			return null;
		}
	}

	public void mkdir() throws IOException {
		fc.mkdir();
	}

	public void create() throws IOException {
		fc.create();
	}

	// Failures are dropped: the Motorola delete() reports nothing.
	public void delete() {
		try {
			fc.delete();
		} catch (IOException e) {
		}
	}

	// Takes a full file:// URL (a folder's ends in '/'); only its last segment is the new name.
	public boolean rename(String url) {
		try {
			if (url.endsWith("/"))
				url = url.substring(0, url.length() - 1);
			fc.rename(url.substring(url.lastIndexOf('/') + 1));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public void setReadable(boolean b) throws IOException {
		fc.setReadable(b);
	}

	public void setWriteable(boolean b) throws IOException {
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

	public void close() throws IOException {
		fc.close();
	}
}
