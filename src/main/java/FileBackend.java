/*
 * Puts the file operations the program needs behind one interface: a current path set with
 * setPath, queries on that path such as existence, sizes and listing, creating, renaming, copying
 * and moving, and opening and closing streams.
 */
import java.io.InputStream;
import java.io.OutputStream;

public interface FileBackend {

	public void setPath(String fullfilename) ;

	public String getPath();

	public long getAvailableSize();

	public boolean delete();

	public long getDirectorySize(boolean bool);

	public boolean exists();

	public long getFileSize();

	public boolean isDirectory();

	public long lastModified();

	public String[] list();

	public String[] listRoots();

	public boolean mkdir();

	public long getTotalSize();

	public boolean rename(String newName);

	public boolean copy(String from, String dest);

	public boolean move(String from, String dest);

	public InputStream openInputStream();

	public OutputStream openOutputStream();

	public void closeInput(InputStream in);

	public void closeOutput(OutputStream out);

}
