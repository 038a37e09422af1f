import com.motorola.io.FileConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Downloads one file over HTTP into a local file on a worker thread, reporting progress and errors
 * through the host controller.
 */
public final class DownloadTask implements DownloadControl, Runnable {
    
    private Thread thread = null;
    private String path;                    // Путь для сохранения файла
    private volatile boolean cancelled;     // Флаг принудительной остановки потока
    private boolean done;                   // Флаг состояния закачки
    private boolean stopped = false;
    private HttpConnection connection = null;  // Переменная для работы с http сервером
    private InputStream inputStream = null;    // Переменная для создания входного потока
    private FileConnection fileConnection = null; // Переменная для работы с файловой системой
    private OutputStream outputStream = null;   // Переменная для создания выходного потока
    public boolean active = false;           // Состояние закачки
    private DownloadController host = null;

    public DownloadTask(DownloadController aHost) {
        host = aHost;
    }

    // Запускает закачку файла
    public final void startDownload(String theFile) {  // Получает путь для сохранения файла

        // Set before the thread starts so the host sees the load as busy at once; closeResources
        // clears it again.
        host.loadStarted = true;
        this.path = theFile;
        reset();  // до старта потока, чтобы сразу нажатая отмена не сбросилась
        this.thread = new Thread(this);  // Создание потока
        this.thread.start();  // Запуск закачки
    }

    public final void run() {  // Закачиваем файл
        try {
            download();
        } catch (java.lang.SecurityException securityexception) {  // Ошибка связанная с правами приложения

            host.showMessage("Ошибка", "Проверьте настройки безопасности");

        } catch (Exception exception) {
            host.showMessage("Ошибка", "Ошибка при загрузке " + exception.getMessage());
        }

    }

    public final void reset() {  // Устанавливает значения по умолчанию
        cancelled = false;
        done = false;
        active = true;
    }

    public final void setActive(boolean value) {  // Флаг состояния потока
        active = value;
    }

    public final void cancel() {  // Уставливаем флаг принудительной остановки потока
        cancelled = true;
    }

    public final void release() {  // Для нормальной "сборки мусора"
        thread.setPriority(Thread.MIN_PRIORITY);
        thread = null;
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    public final boolean isDone() {  // Состояние закачки файла
        return done;
    }

    /**
     * A cancelled download ends quietly, a security refusal is rethrown as it is, and any other
     * failure as a new Exception carrying only the original's text; either way resources are closed
     * and done becomes true.
     */
    public final void download() throws Exception {  // Метод для закачки файла

        if (!host.hideWindow || host.progressPending) {

            host.updateProgress(true, false, 0L, 0L, 0L, 0L);
        }
        try {
            connection = host.openConnection();

            if (connection == null) {
                throw new IOException("Ошибка установки соединения с сервером");
            }
            // Открытие файла для сохранения
            fileConnection = (FileConnection) Connector.open("file:///" + path, Connector.READ_WRITE);
            if (fileConnection == null) {
                throw new Exception("Ошибка файловой системы");
            }

            // Если файл уже существует и его не надо продолжать докачивать
            if (!host.resumeEnabled && fileConnection.exists()) {
                try {
                    fileConnection.delete();  // Удаляем его, то есть создаем с нуля
                } catch (Exception exception2) {
                    throw new Exception("Ошибка удаления файла " + exception2.toString());
                }
            }
            // Если файла не существует - создаем его
            if (!fileConnection.exists()) {
                try {
                    fileConnection.create();  // Создание
                } catch (Exception exception3) {
                    throw new Exception("Ошибка создания файла " + exception3.toString());
                }
            }
            // Проверяем достаточно ли места на карте для сохранения файла            
            int totalSpace = (int) Math.min(fileConnection.availableSize(), Integer.MAX_VALUE) - 1024;
            long receivedSize = 0;
            outputStream = fileConnection.openOutputStream();  // Создаем выходной поток для сохранения файла
            // May be -1 when the server sends no length, so totalSize is not always a real size.
            long totalSize = connection.getLength();
            host.checkFreeSpace(totalSpace, totalSize, false);
            // The free-space check can clear active; the task then marks itself cancelled and
            // returns, and finally still closes everything.
            if (!active) {
                cancel();
                return;
            }

            long timeStart = System.currentTimeMillis();
            long loadedSize = 0L;

            if (!host.hideWindow || host.progressPending) {

                host.updateProgress(false, true, 0L, totalSize, 0L, 0L);
            }

            int responseCode;
            // Accepts 200 and 206 (partial content, the reply to a resumed request); any other
            // code ends in an exception carrying the code and message.
            if ((responseCode=connection.getResponseCode())==HttpConnection.HTTP_OK
                    ||responseCode==HttpConnection.HTTP_PARTIAL) {
                // Создаем входной поток для скачивания
                inputStream = connection.openInputStream();
                byte[] buffer = null;
                // Falls back to a 1 KB buffer when the 3 KB one cannot be allocated.
                try {
                    buffer = new byte[1024 * 3];
                } catch (OutOfMemoryError e) {
                    System.gc();
                    buffer = new byte[1024];
                }

                int bytesRead;

                // Цикл для считывания байтов файла
                while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {

                    loadedSize += bytesRead;
                    // Adds the bytes of every chunk to a static counter shared by all tasks.
                    DownloadController.trafficIn += bytesRead;
                    outputStream.write(buffer, 0, bytesRead);
                    // Flushing after each chunk keeps written data on the card if the transfer
                    // stops midway.
                    outputStream.flush();

                    if (!host.hideWindow || host.progressPending) {

                        host.updateProgress(false, false, timeStart, totalSize, loadedSize, 0L);
                    }
                    // Lets the UI thread run between chunks.
                    Thread.yield();

                    // Cancel is checked only after a whole chunk is written, so up to one buffer
                    // more may be saved.
                    if (cancelled) {
                        break;  // Выход из цикла
                    }
                }

                // Adds a fixed 300 to the shared counter once the read loop ends, even after a
                // cancel.
                DownloadController.trafficIn += 300;

                // Success messages are shown only when the loop was not cancelled.
                if (!cancelled && !host.returnToBrowser) {
                    host.showMessage("Загрузка", "Загрузка завершена успешно");
                }

                if (!host.hideWindow && !cancelled && host.returnToBrowser) {
                    host.commandAction(host.backCommand, host.loadForm);
                }
            }else{
                throw new Exception("HTTP "+responseCode+": "+ connection.getResponseMessage());
            }

        } catch (Exception e) {
            // если файл закачивается и мы нажимаем отмена не выбрасываем исключения
            if (!cancelled) {
                throw (e instanceof SecurityException) ? e : new Exception(e.toString());
            }
            if (cancelled) {
                cancelled = true;
            }
        } finally {  // Освобождаем ресурсы

            closeResources();
            done = true;
        }
    }

    public final boolean isStopped() {
        return cancelled;
    }

    public final boolean isResumable() {  // Range не запрашивается
        return false;
    }

    /**
     * Closes the output before the file connection and the input before the HTTP connection; each
     * close is tried on its own so one failure does not skip the rest.
     */
    public final void closeResources() {
        try {
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
        } catch (Exception expEx) {
            host.showMessage("Ошибка", "Закрытия буфера записи");
        }
        try {
            if (fileConnection != null) {
                fileConnection.close();
                fileConnection = null;
            }
        } catch (Exception expEx) {
            host.showMessage("Ошибка", "Закрытия файла: " + expEx.toString() + " проверьте имя файла");
        }
        try {
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
        } catch (Exception expFis) {
            host.showMessage("Ошибка", "Закрытия входного потока");
        }
        try {
            if (connection != null) {
                connection.close();
                connection = null;
            }
        } catch (Exception expHttpConn) {
            host.showMessage("Ошибка", "Закрытия соединения с сервером");
        }
        // Marks the host as no longer loading, whether the download succeeded, failed or was
        // cancelled.
        host.loadStarted = false;
        // Для нормальной "сборки мусора"
        System.gc();
    }
}
