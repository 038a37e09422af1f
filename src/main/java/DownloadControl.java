/**
 * Contract to start a download to a path, cancel or release it, close its resources and query its
 * state.
 */
public interface DownloadControl {

    void startDownload(String path);

    void setActive(boolean b);

    void cancel();

    void release();

    boolean isCancelled();

    boolean isDone();

    boolean isStopped();

    boolean isResumable();

    void closeResources();
}
