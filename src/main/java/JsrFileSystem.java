import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class JsrFileSystem implements FileBackend {

	private FileConnection connection;
	private String path = "";

	public JsrFileSystem() {

	}

	public final void setPath(String fullfilename) {
		this.path = fullfilename;
	}

	public final String getPath() {
		return this.path;
	}

	public final void close() {
		try {
			if (this.connection == null) {
				return;
			} else {
				this.connection.close();
				this.connection = null;
				return;
			}
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * mode is a Connector access constant; any exception leaves connection null, which each caller
	 * checks.
	 */
	public final void open(int mode) {
		try {
			this.close();
			this.connection = (FileConnection) Connector.open("file://"
					+ this.path, mode);
		} catch (Exception e) {
			this.connection = null;
			return;
		}
	}

	public final void openForRead() {
		this.open(Connector.READ);
	}

	public final long getAvailableSize() {
		long size = -1L;
		this.openForRead();

		if (this.connection != null) {
			size = this.connection.availableSize();
			this.close();
		}

		return size;
	}

	/**
	 * Returns true only if the connection opened and delete did not throw; after an exception the
	 * connection is left for the next open or close to shut.
	 */
	public final boolean delete() {
		boolean deleted = false;
		this.open(Connector.WRITE);

		try {
			if (this.connection != null) {
				this.connection.delete();
				deleted = true;
				this.close();
			}
		} catch (IOException e) {
			deleted = false;
		}

		return deleted;
	}

	/**
	 * The flag goes to FileConnection.directorySize, where it chooses whether subfolders count;
	 * FileBrowser passes true.
	 */
	public final long getDirectorySize(boolean includeHidden) {
		long size = -1L;
		this.openForRead();

		try {
			if (this.connection != null) {
				size = this.connection.directorySize(includeHidden);
				this.close();
			}
		} catch (IOException e) {
			size = -1L;
		}

		return size;
	}

	public final boolean exists() {
		boolean exists = false;
		this.openForRead();
		if (this.connection != null) {
			exists = this.connection.exists();
			this.close();
		}

		return exists;
	}

	public final long getFileSize() {
		long size = -1L;
		this.openForRead();

		try {
			if (this.connection != null) {
				size = this.connection.fileSize();
				this.close();
			}
		} catch (IOException e) {
			size = -1L;
		}

		return size;
	}

	public final boolean isDirectory() {
		boolean directory = false;
		this.openForRead();
		if (this.connection != null) {
			directory = this.connection.isDirectory();
			this.close();
		}

		return directory;
	}

	public final long lastModified() {
		long modified = -1L;
		this.openForRead();
		if (this.connection != null) {
			modified = this.connection.lastModified();
			this.close();
		}

		return modified;
	}

	/**
	 * Returns null when the folder cannot be opened or listed, and an empty array for an empty
	 * folder; FileConnection marks folder names with a trailing "/".
	 */
	public final String[] list() {
		String[] names = null;
		this.openForRead();

		try {
			if (this.connection != null) {
				Vector entries = new Vector();
				Enumeration enumeration = this.connection.list();

				while (enumeration.hasMoreElements()) {
					entries.addElement(enumeration.nextElement());
				}

				this.close();
				names = new String[entries.size()];

				for (int i = 0; i < entries.size(); ++i) {
					names[i] = (String) entries.elementAt(i);
				}
			}
		} catch (IOException e) {
			;
		}

		return names;
	}

	/**
	 * Needs no path or connection; the roots come from FileSystemRegistry.
	 */
	public final String[] listRoots() {
		Vector entries = new Vector();
		Enumeration enumeration = FileSystemRegistry.listRoots();

		while (enumeration.hasMoreElements()) {
			entries.addElement(enumeration.nextElement());
		}

		String[] roots = new String[entries.size()];

		for (int i = 0; i < entries.size(); ++i) {
			roots[i] = (String) entries.elementAt(i);
		}

		return roots;
	}

	public final boolean mkdir() {
		boolean created = false;
		this.open(Connector.WRITE);

		try {
			if (this.connection != null) {
				this.connection.mkdir();
				created = true;
				this.close();
			}
		} catch (IOException e) {
			created = false;
		}

		return created;
	}

	/**
	 * newName goes straight to FileConnection.rename, which takes a bare name, not a path.
	 */
	public final boolean rename(String newName) {
		boolean renamed = false;
		this.open(Connector.WRITE);

		try {
			if (this.connection != null) {
				this.connection.rename(newName);
				renamed = true;
				this.close();
			}
		} catch (IOException e) {
			renamed = false;
		}

		return renamed;
	}

	public final long getTotalSize() {
		long size = -1L;
		this.openForRead();
		if (this.connection != null) {
			size = this.connection.totalSize();
			this.close();
		}

		return size;
	}

	/**
	 * Uses its own two connections from the given paths and leaves connection and path untouched;
	 * any failure while opening returns false before any copying.
	 */
	public final boolean copy(String from, String dest) {
		FileConnection source;
		FileConnection target;
		InputStream input;
		OutputStream output;
		try {
			source = (FileConnection) Connector.open("file://" + from);
			// The source is opened before the target is made, so a missing source leaves no empty copy.
			input = source.openInputStream();
			target = (FileConnection) Connector.open("file://" + dest);
			// An existing target is deleted and made anew, so a longer old file leaves no bytes behind.
			if (target.exists())
				target.delete();
			target.create();
			target.setReadable(true);
			target.setWritable(true);
			target.setHidden(false);

			output = target.openOutputStream();
		} catch (Exception e) {
			return false;
		}

		// A 1024-byte buffer is tried first, with a fallback to 512 bytes after garbage collection
		// if memory runs out.
		byte[] buffer;
		try {
			buffer = new byte[1024];
		} catch (OutOfMemoryError e) {
			System.gc();
			buffer = new byte[512];
		}

		int length = buffer.length;
		int read;
		boolean copied = true;

		try {
			while ((read = input.read(buffer, 0, length)) != -1) {
				output.write(buffer, 0, read);
			}
		} catch (Exception e) {
			// A failed read or write still closes the streams and connections below.
			copied = false;
		}

		// If any close throws, false is returned even after a full copy, and the closes after it
		// are skipped.
		try {
			input.close();
			output.flush();
			output.close();
			source.close();
			target.close();
			return copied;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Moves by copying and then deleting; when the delete fails, false is returned although the
	 * copy already exists at dest.
	 */
	public final boolean move(String from, String dest) {
		if (this.copy(from, dest)) {
			try {
				FileConnection source = (FileConnection) Connector.open("file://"
						+ from, Connector.WRITE);
				source.delete();
				source.close();
				return true;
			} catch (Exception e) {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * The connection stays open for the stream until closeInput closes both; a failed open gives
	 * null, since the call on a null connection throws and is caught.
	 */
	public final InputStream openInputStream() {
		InputStream stream;
		try {
			this.openForRead();
			stream = this.connection.openInputStream();
		} catch (Exception e) {
			stream = null;
		}

		return stream;
	}

	/**
	 * An existing file is deleted and recreated, so writing starts from empty; the connection
	 * stays open until closeOutput.
	 */
	public final OutputStream openOutputStream() {
		OutputStream stream;
		try {
			this.open(Connector.READ_WRITE);
			if (this.connection.exists()) {
				this.connection.delete();
			}

			this.connection.create();
			stream = this.connection.openOutputStream();
		} catch (Exception e) {
			stream = null;
		}

		return stream;
	}

	public final void closeInput(InputStream in) {
		try {
			in.close();
		} catch (IOException e) {
			;
		}

		this.close();
	}

	public final void closeOutput(OutputStream out) {
		try {
			out.flush();
			out.close();
		} catch (IOException e) {
			;
		}

		this.close();
	}
}
