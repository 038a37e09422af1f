/*
 * Downloads an HTTP resource into a local file on its own worker thread and reports progress,
 * errors and completion back to the host controller. startDownload resets the flags and starts the
 * thread, whose run calls download, and download always ends in closeResources, which releases the
 * streams, file and connection and clears host.loadStarted. When the host enables resume, writing
 * starts at the current file size and a Range header asks the server for the remaining bytes.
 * Other threads stop a transfer through cancel, which the read loop checks after each chunk. A
 * static pair of methods switches the device backlight.
 */
import com.siemens.mp.game.Light;
import com.siemens.mp.io.file.FileConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class SiemensLoader implements DownloadControl, Runnable {
	private Thread worker = null;
	
	/**
	 * Static, so the recorded backlight state is shared by all instances; isLightOn returns the
	 * last value passed to setLight.
	 */
	private static boolean lightOn = false;
	
	private final DownloadController host;
	
	private String filePath;

	/**
	 * Volatile because cancel is called from another thread while the read loop polls this flag
	 * after each chunk.
	 */
	private volatile boolean cancelled;

	private boolean finished;

	private boolean resumeSupported = false;

	/**
	 * If this is false once the free-space check returns, the download turns into a cancel before
	 * any data is read.
	 */
	private boolean active = false;

	private HttpConnection connection;

	private InputStream inputStream;

	private FileConnection file;

	private OutputStream outputStream;
	
	public SiemensLoader(DownloadController host) {
		this.host = host;
	}

	/**
	 * Sets host.loadStarted here; closeResources clears it once the transfer has ended.
	 */
	public final void startDownload(String path) {

		host.loadStarted = true;

		filePath = path;
		// Reset before the thread starts, so a cancel that comes at once is not undone.
		reset();
		worker = new Thread(this);
		
		worker.start();
	}

	/**
	 * SecurityException is caught apart from other errors, and download rethrows it without
	 * wrapping so this branch can still tell it apart.
	 */
	public final void run() {
		try {
			download();
		} catch (SecurityException e) {
			host.showMessage("\u041e\u0448\u0438\u0431\u043a\u0430",
					"\u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u043e\u0441\u0442\u0438");
		} catch (Exception e2) {
			host.showMessage("\u041e\u0448\u0438\u0431\u043a\u0430", new StringBuffer()
					.append("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0435 ")
					.append(e2.getMessage()).toString());
		}
	}

	public final void reset() {
		cancelled = false;
		finished = false;
		active = true;
	}

	public final void setActive(boolean val) {
		active = val;
	}

	public final void cancel() {
		cancelled = true;
	}

	/**
	 * Lowers the worker's priority and drops the reference but does not stop the thread, which
	 * runs until download returns.
	 */
	public final void release() {
		worker.setPriority(Thread.MIN_PRIORITY);
		worker = null;
	}

	public final boolean isCancelled() {
		return cancelled;
	}

	public final boolean isDone() {
		return finished;
	}

	public final void download() throws Exception {

		byte[] buffer;

		// Progress is reported while the window is visible, or while the host has progress pending
		// even with the window hidden.
		if ((!host.hideWindow) || (host.progressPending)) {
			host.updateProgress(true, false, 0, 0, 0, 0);
		}

		try {
			connection = host.openConnection();
			if (connection == null) {
				throw new IOException("\u041e\u0448\u0438\u0431\u043a\u0430 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0438 \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u044f \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c");
			}

			file = (FileConnection) Connector.open(new StringBuffer().append("file:///").append(filePath).toString(),
					Connector.READ_WRITE);
			if (file == null) {
				throw new Exception("\u041e\u0448\u0438\u0431\u043a\u0430 \u0444\u0430\u0439\u043b\u043e\u0432\u043e\u0439 \u0441\u0438\u0441\u0442\u0435\u043c\u044b");
			}
			// удаляем файл перед началом загрузки
			if ( (!host.resumeEnabled) && file.exists()) {
				try {
					file.delete();
				} catch (Exception ex) {
					throw new Exception(new StringBuffer()
							.append("\u041e\u0448\u0438\u0431\u043a\u0430 \u0443\u0434\u0430\u043b\u0435\u043d\u0438\u044f \u0444\u0430\u0439\u043b\u0430 ")
							.append(ex.toString()).toString());
				}
			}
			// если не существует файла, создаем его
			if (!file.exists()) {
				try {
					file.create();
				} catch (Exception ex) {
					throw new Exception(new StringBuffer()
							.append("\u041e\u0448\u0438\u0431\u043a\u0430 \u0441\u043e\u0437\u0434\u0430\u043d\u0438\u044f \u0444\u0430\u0439\u043b\u0430 ")
							.append(ex.toString()).toString());
				}
			}

			// свободное место
			int freeMem = (int)Math.min(file.availableSize(), Integer.MAX_VALUE) - 1024;
			
			long start = 0;
			// When resuming, the bytes already on disk set both the request offset and the output
			// position.
			if (host.resumeEnabled) {
				start = file.fileSize();
			}

			// A missing or "none" (any case) Accept-Ranges header marks the server as unable to
			// resume, which is fatal only when resume was asked for; header errors are swallowed
			// and count as missing.
			if ((host.rangeRequested) || (host.resumeEnabled)) {
				String ranges = null;
				try {
					connection.setRequestProperty("Range", new StringBuffer().append("bytes=").append(start)
							.append("-").toString());
					ranges = connection.getHeaderField("Accept-Ranges");
				} catch (Exception e) {
				}
				if ((ranges == null) || (ranges.toUpperCase().equals("NONE"))) {
					resumeSupported = false;
					if ((host.resumeEnabled) && (!resumeSupported)) {
						throw new IOException("\u0421\u0435\u0440\u0432\u0435\u0440 \u043d\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442 \u0434\u043e\u043a\u0430\u0447\u0438\u0432\u0430\u043d\u0438\u044f");
					}
				} else {
					resumeSupported = true;
				}
			}
			// выходной поток
			outputStream = file.openOutputStream(start);

			// размер исходного файла
			long total = connection.getLength();
			
			host.checkFreeSpace(freeMem, total, resumeSupported);

			if (!active) {
				cancel();
				return;
			}

			if (host.resumeEnabled) {
				total += start;
			}

			// Reading runs for a fresh download, or for a resume whose offset is below the known
			// total. With an unknown length and 4000 bytes on disk, total becomes 3999, so no read
			// happens but the completion steps below still run.
			if ((start == 0L) || ((total >= 0L) && (start < total))) {
				// время
				long startTime = System.currentTimeMillis();
				
				// сколько байт загрузили
				long loaded = start;
				
				// обновить прогресс
				if ((!host.hideWindow) || (host.progressPending)) {
					host.updateProgress(false, true, 0L, total, loaded, 0L);
				}
				
				int status = connection.getResponseCode();

				// Only 200 and 206 are accepted; any other code fails with the status and server
				// message.
				if ((status != HttpConnection.HTTP_OK) && (status != HttpConnection.HTTP_PARTIAL)) {
					throw new Exception(new StringBuffer().append("HTTP ").append(status).append(": ")
							.append(connection.getResponseMessage()).toString());
				}
				// A whole reply to a resume would be written after the part already on disk.
				if ((status == HttpConnection.HTTP_OK) && (start > 0L)) {
					throw new IOException("\u0421\u0435\u0440\u0432\u0435\u0440 \u043d\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442 \u0434\u043e\u043a\u0430\u0447\u0438\u0432\u0430\u043d\u0438\u044f");
				}
				// открываем входной поток
				inputStream = connection.openInputStream();

				int bytesRead;
				// Tries a 3072-byte buffer and, if memory runs out, collects garbage and falls
				// back to 1024 bytes.
				try {
					buffer = new byte[3072];
				} catch (OutOfMemoryError err) {
					System.gc();
					buffer = new byte[1024];
				}
				// читаем данные
				while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
					// сколько всего загружено
					loaded += bytesRead;
					DownloadController.trafficIn += bytesRead;
					// записываем
					outputStream.write(buffer, 0, bytesRead);
					
					// Flushing each chunk keeps the file up to date with loaded, so a later resume
					// reads the right size.
					outputStream.flush();

					if ((!host.hideWindow) || (host.progressPending)) {
						host.updateProgress(false, false, startTime, total, loaded, start);
					}
					// уступаем процессор другим потокам
					Thread.yield();
					// проверяем, была ли отмена
					if (cancelled) {
						break;
					}
				}
				// Adds a fixed 300 to the shared counter once the loop ends, whether by end of
				// stream or by cancel.
				DownloadController.trafficIn += 300;
				
			} 

			// выводим сообщение что загрузка завершена
			if ((!cancelled) && (!host.returnToBrowser)) {
				host.showMessage("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430",
						"\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u0430 \u0443\u0441\u043f\u0435\u0448\u043d\u043e");
			}
			
			// выполняем команду возврата
			if ((!host.hideWindow) && (!cancelled) && (host.returnToBrowser)) {
				host.commandAction(host.backCommand, host.loadForm);
			}
			
		} catch (Exception ex) {
			// After a cancel, errors caused by closing streams are swallowed. Otherwise a security
			// refusal is rethrown as it is, and any other error as a new Exception holding only its text.
			if (!cancelled) {
				throw (ex instanceof SecurityException) ? ex : new Exception(ex.toString());
			} else {
				cancelled = true;
			}
		} finally {
			closeResources();
			finished = true;
		}
	}

	/**
	 * Reports the same flag as isCancelled.
	 */
	public final boolean isStopped() {
		return cancelled;
	}

	public final boolean isResumable() {
		return resumeSupported;
	}

	/**
	 * Each resource closes in its own try, so one failure shows a message but does not skip the
	 * rest. Fields are nulled after closing, so a second call does nothing for them. The order is
	 * output stream, file, input stream, then connection.
	 */
	public final void closeResources() {

		try {
			if (outputStream != null) {
				outputStream.close();
				outputStream = null;
			}
		} catch (Exception io) {
			host.showMessage("\u041e\u0448\u0438\u0431\u043a\u0430",
					new StringBuffer()
							.append("\u0417\u0430\u043a\u0440\u044b\u0442\u0438\u044f \u0431\u0443\u0444\u0435\u0440\u0430 \u0437\u0430\u043f\u0438\u0441\u0438: ")
							.append(io.toString()).toString());
		}

		try {
			if (file != null) {
				file.close();
				file = null;
			}
		} catch (Exception io) {
			host.showMessage("\u041e\u0448\u0438\u0431\u043a\u0430",
					new StringBuffer()
							.append("\u0417\u0430\u043a\u0440\u044b\u0442\u0438\u044f \u0444\u0430\u0439\u043b\u0430: ")
							.append(io.toString())
							.append(" \u043f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u0438\u043c\u044f \u0444\u0430\u0439\u043b\u0430")
							.toString());
		}

		try {
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
		} catch (Exception io) {
			host.showMessage("\u041e\u0448\u0438\u0431\u043a\u0430", new StringBuffer()
					.append("\u0417\u0430\u043a\u0440\u044b\u0442\u0438\u044f \u0432\u0445\u043e\u0434\u043d\u043e\u0433\u043e \u043f\u043e\u0442\u043e\u043a\u0430: ")
					.append(io.toString()).toString());
		}

		try {
			if (connection != null) {
				connection.close();
				connection = null;
			}
		} catch (Exception io) {
			host.showMessage("\u041e\u0448\u0438\u0431\u043a\u0430",
					new StringBuffer()
							.append("\u0417\u0430\u043a\u0440\u044b\u0442\u0438\u044f \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u044f \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c: ")
							.append(io.toString()).toString());
		}

		host.loadStarted = false;
		
		System.gc();
	}

	/**
	 * The flag is set before the device call, so it records the request even if the hardware call
	 * fails.
	 */
	public static final void setLight(boolean val) {
		lightOn=val;
		if (lightOn) {
			Light.setLightOn();
		} else {
			Light.setLightOff();
		}
	}

	public static final boolean isLightOn() {
		return lightOn;
	}

}
