import com.motorola.io.FileConnection;
import com.motorola.io.FileSystemRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;

public final class MotorolaFileSystem implements FileBackend {

  private FileConnection connection;
  private String path = "";

  public final void setPath(String path) {
    this.path = path;
  }

  public final String getPath() {
    return path;
  }

  public final void closeConnection() {
    try {
      if (connection == null)
        return;
      connection.close();
      connection = null;
    } catch (Exception ex) {
    }
  }

  public final void openConnection(int mode) {
    try {
      // Any earlier connection is closed first, so at most one is held; a failed open leaves it
      // null, which every caller checks.
      closeConnection();
      connection =
          (FileConnection) Connector.open(
              (new StringBuffer().append("file://").append(path)).toString(),
              mode);
    } catch (Exception ex) {
      connection = null;
    }
  }

  public final void openForRead() {
    openConnection(Connector.READ);
  }

  public final long getAvailableSize() {
    long size = -1L;
    openForRead();
    if (connection != null) {
      size = connection.availableSize();
      closeConnection();
    }
    return size;
  }

  public final boolean delete() {
    boolean result = false;
    // Deleting needs write mode; true means the connection opened and the delete call returned.
    openConnection(Connector.WRITE);
    if (connection != null) {
      connection.delete();
      result = true;
      closeConnection();
    }
    return result;
  }

  public final long getDirectorySize(boolean flag) {
    long result = -1L;
    openForRead();
    // An IOException from the size query gives -1.
    try {
      if (connection != null) {
        result = connection.directorySize(flag);
        closeConnection();
      }
    } catch (IOException e) {
      result = -1L;
    }
    return result;
  }

  public final boolean exists() {
    boolean result = false;
    openForRead();
    if (connection != null) {
      result = connection.exists();
      closeConnection();
    }
    return result;
  }

  public final long getFileSize() {
    long result = -1L;
    openForRead();
    try {
      if (connection != null) {
        result = connection.fileSize();
        closeConnection();
      }
    } catch (IOException e) {
      result = -1L;
    }
    return result;
  }

  public final boolean isDirectory() {
    boolean result = false;
    openForRead();
    if (connection != null) {
      result = connection.isDirectory();
      closeConnection();
    }
    return result;
  }

  public final long lastModified() {
    long result = -1L;
    openForRead();
    if (connection != null) {
      result = connection.lastModified();
      closeConnection();
    }
    return result;
  }

  public final String[] list() {
    String[] entries = null;
    openForRead();
    if (connection != null) {
      entries = connection.list();
      closeConnection();
      // Entries are cut down to their last name, and a directory keeps its trailing slash; an
      // empty listing gives an empty array, while a failed open gives null.
      if (entries != null && entries.length > 0) {
        for (int i = 0; i < entries.length; i++) {
          entries[i] = baseName(entries[i]);
        }
      } else {
        entries = new String[0];
      }
    }
    return entries;
  }

  public final String[] listRoots() {
    return FileSystemRegistry.listRoots();
  }

  public final boolean mkdir() {
    boolean result = false;
    openConnection(Connector.WRITE);
    try {
      if (connection != null) {
        connection.mkdir();
        result = true;
        closeConnection();
      }
    } catch (IOException e) {
      result = false;
    }
    return result;
  }

  public final boolean rename(String newName) {
    boolean result = false;
    openConnection(Connector.WRITE);
    if (connection != null) {
      result = connection.rename((new StringBuffer().append("file://").append(newName)).toString());
      closeConnection();
    }
    return result;
  }

  public final long getTotalSize() {
    long result = -1L;
    openForRead();
    if (connection != null) {
      result = connection.totalSize();
      closeConnection();
    }
    return result;
  }

  public final boolean copy(String srcPath, String destPath) {
    try {
      FileConnection src =
          (FileConnection) Connector.open("file://" + srcPath);
      // The source is opened before the target is made, so a missing source leaves no empty copy.
      InputStream in = src.openInputStream();
      FileConnection dst =
          (FileConnection) Connector.open("file://" + destPath);
      // An existing target is deleted and made anew, so a longer old file leaves no bytes behind.
      if (dst.exists())
        dst.delete();
      dst.create();
      dst.setReadable(true);
      dst.setWriteable(true);
      dst.setHidden(false);
      OutputStream out = dst.openOutputStream();
      byte[] buf;
      try {
        // A 1 KB buffer is tried first; if that runs out of memory, a garbage collection runs and
        // 512 bytes are used.
        buf = new byte[1024];
      } catch (OutOfMemoryError oom) {
        System.gc();
        buf = new byte[512];
      }
      int len;
      int size = buf.length;
      // The loop ends only at end of stream (-1); a read of 0 bytes just goes round again.
      do {
        len = in.read(buf, 0, size);
        if (len > 0)
          out.write(buf, 0, len);
      } while (len != -1);
      // Any failure while closing reports false, even though the bytes were already written.
      try {
        in.close();
        out.flush();
        out.close();
        src.close();
        dst.close();
      } catch (Exception ex) {
        return false;
      }
      return true;
    } catch (Exception ex) {
      return false;
    }
  }

  public final boolean move(String srcPath, String destPath) {
    // The source is deleted only after a complete copy; true needs both steps, and if the delete
    // fails the copy stays.
    if (copy(srcPath, destPath)) {
      try {
        FileConnection conn =
            (FileConnection) Connector.open("file://" + srcPath,
                Connector.WRITE);
        conn.delete();
        conn.close();
      } catch (Exception ex) {
        return false;
      }
      return true;
    }
    return false;
  }

  public final InputStream openInputStream() {
    InputStream in;
    try {
      // If the open fails, the connection is null, the call throws and null is returned; on
      // success the connection stays open for closeInput.
      openForRead();
      in = connection.openInputStream();
    } catch (Exception ex) {
      in = null;
    }
    return in;
  }

  public final OutputStream openOutputStream() {
    OutputStream out;
    try {
      openConnection(Connector.READ_WRITE);
      // An existing file is deleted and created again, so the new stream replaces its whole
      // content.
      if (connection.exists())
        connection.delete();
      connection.create();
      out = connection.openOutputStream();
    } catch (Exception ex) {
      out = null;
    }
    return out;
  }

  public final void closeInput(InputStream in) {
    try {
      // The stream is closed before the connection, and a failure to close it still lets the
      // connection close.
      in.close();
    } catch (IOException e) {
    }
    closeConnection();
  }

  public final void closeOutput(OutputStream out) {
    try {
      out.flush();
      out.close();
    } catch (IOException e) {
    }
    closeConnection();
  }

  private String baseName(String path) {
    int idx;
    String result;
    // A path ending in '/' keeps its last directory name with the slash: "/a/dir/" gives "dir/",
    // "/a/f.txt" gives "f.txt", and a name with no slash comes back whole.
    if ((idx = path.lastIndexOf('/')) == path.length() - 1) {
      int prev = idx != -1 ? path.lastIndexOf('/', idx - 1) : -1;
      result = path.substring(prev + 1);
    } else {
      result = path.substring(idx + 1);
    }
    return result;
  }
}
