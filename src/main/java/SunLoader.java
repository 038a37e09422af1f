/*
 * Downloads one HTTP resource into a local file on its own thread, reporting progress and errors
 * through its DownloadController. startDownload marks the host as loading, resets the flags and
 * starts a thread whose run calls download; any exception that escapes becomes a message on the
 * host. download opens the connection and the file, can resume from the file's size with a Range
 * request, and copies the body in chunks until the stream ends or cancel sets aborted. On every
 * exit closeResources runs and finished becomes true.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

public final class SunLoader implements DownloadControl,Runnable {
   private final DownloadController host;
   /**
    * Written by cancel from another thread and read in the copy loop.
    */
   private volatile boolean aborted;
   private boolean finished;
   private boolean active = false;
   private boolean rangeSupported = false;
   private InputStream input;
   private OutputStream output;
   private Thread thread = null;
   private HttpConnection connection;
   private FileConnection file;
   private String fileName;

   public SunLoader(DownloadController host) {
      this.host = host;
      
   }

   public final void startDownload(String fileName) {
	   this.host.loadStarted = true;
	      this.reset();
	      this.fileName = fileName;
	      this.thread = new Thread(this);
	      this.thread.start();
	      
	   }

   public final void run() {
      try {
         this.download();
      } catch (SecurityException e) {
         this.host.showMessage("Ошибка", "Проверьте настройки безопасности");
      } catch (Exception e) {
         this.host.showMessage("Ошибка", "Ошибка при загрузке " + e.getMessage());
      }

   }

   public final void reset() {
      this.aborted = false;
      this.finished = false;
      this.active = true;
   }

   public final void setActive(boolean active) {
      this.active = active;
   }

   public final void cancel() {
      this.aborted = true;
   }

   /**
    * Lowers the worker's priority and drops the reference; the thread itself keeps running until
    * download returns.
    */
   public final void release() {
      this.thread.setPriority(Thread.MIN_PRIORITY);
      this.thread = null;
   }

   public final boolean isCancelled() {
      return this.aborted;
   }

   public final boolean isDone() {
      return this.finished;
   }

   public final void download() throws Exception {
	   if (!this.host.hideWindow || this.host.progressPending) {
	         this.host.updateProgress(true, false, 0, 0, 0, 0);
	      }

	      try {
	         this.connection = this.host.openConnection();
	         if(this.connection == null) {
	            throw new IOException("Ошибка установки соединения с сервером");
	         }
	         
	         this.file = (FileConnection)Connector.open("file:///" + this.fileName, Connector.READ_WRITE);
	         if (this.file == null) {
               throw new Exception("Ошибка файловой системы");
            }

	         // Without resume, any existing file is deleted so the download starts from an empty
	         // file.
	         if (!this.host.resumeEnabled) {
	            if(this.file.exists()) {
	               try {
	                  this.file.delete();
	               } catch (Exception e) {
	                  throw new Exception("Ошибка удаления файла " + e.toString());
	               }
	            }
	         }

	         if(!this.file.exists()) {
	            try {
	               this.file.create();
	            } catch (Exception e) {
	               throw new Exception("Ошибка создания файла " + e.toString());
	            }
	         }
	         // Free space is clamped to int range with 1024 bytes held back, so 5000 free bytes
	         // give 3976.
	         int available = (int)Math.min(this.file.availableSize(), Integer.MAX_VALUE) - 1024;
	         long resumeFrom = 0L;
	         if(this.host.resumeEnabled) {
	            resumeFrom = this.file.fileSize();
	         }
	         
	         if(this.host.rangeRequested || this.host.resumeEnabled) {
	               String acceptRanges = null;

	               try {
	                  // The Range header must be set before getHeaderField, because that call
	                  // moves an HttpConnection into the connected state where request properties
	                  // can no longer change. Any failure here leaves acceptRanges null.
	                  this.connection.setRequestProperty("Range", "bytes=" + resumeFrom + "-");
	                  acceptRanges = this.connection.getHeaderField("Accept-Ranges");
	               } catch (Exception e) {
	                  ;
	               }

	               // A missing header, or "none" in any letter case, counts as no range support;
	               // this is fatal only when resuming.
	               if(acceptRanges == null || acceptRanges.toUpperCase().equals("NONE")) {
	                  this.rangeSupported = false;
	                  if(this.host.resumeEnabled && !this.rangeSupported) {
	                     throw new IOException("Сервер не поддерживает докачивания");
	                  }
	               } else {
	                  this.rangeSupported = true;
	               }
	         }
	            
	         // Output opens at the resume offset so new bytes follow those already on disk.
	         this.output = this.file.openOutputStream(resumeFrom);
	         long length = this.connection.getLength();
	         
	         this.host.checkFreeSpace(available, length, this.rangeSupported);
	         // If active is false after the free-space check, the download is cancelled and
	         // nothing is copied.
	         if (!this.active) {
	            this.cancel();
	            return;
	         }
	         
	         if(this.host.resumeEnabled) {
	            // The reported length covers only the remaining bytes, so the existing size is
	            // added to get the total.
	            length += resumeFrom;
	         }
	         // Copying happens on a fresh start or when the known total exceeds what is on disk. A
	         // 1000-byte file with 0 bytes remaining gives a total of 1000 and is skipped. An
	         // unknown length of -1 gives 999 and is also skipped.
	         if(resumeFrom == 0L || length >= 0L && resumeFrom < length) {
	            long startTime = System.currentTimeMillis();
	            long loaded = resumeFrom;

				         if (!this.host.hideWindow || this.host.progressPending) {
					            this.host.updateProgress(false, true, 0L, length, loaded, 0L);
				         }

	      
	            int responseCode = this.connection.getResponseCode();
	            if(responseCode != HttpConnection.HTTP_OK && responseCode != HttpConnection.HTTP_PARTIAL) {
	               throw new Exception("HTTP " + responseCode + ": " + this.connection.getResponseMessage());
	            }
	            // A whole reply to a resume would be written after the part already on disk.
	            if(responseCode == HttpConnection.HTTP_OK && resumeFrom > 0L) {
	               throw new IOException("Сервер не поддерживает докачивания");
	            }
	            this.input = this.connection.openInputStream();
	               byte[] buffer;
	               try {
	                  // If 3072 bytes cannot be allocated, a collection is requested and a
	                  // 1024-byte buffer is used instead.
	                  buffer = new byte[3072];
	               } catch (OutOfMemoryError e) {
	                  System.gc();
	                  buffer = new byte[1024];
	               }

	               int read;
	               while((read = this.input.read(buffer, 0, buffer.length)) != -1) {
	                  loaded += read;
	                  DownloadController.trafficIn += read;
	                  this.output.write(buffer, 0, read);
	                  this.output.flush();

	                  if(!this.host.hideWindow || this.host.progressPending) {
 	                	      this.host.updateProgress(false, false, startTime, length, loaded, resumeFrom);
	                  }
	                  
		                // The abort flag is checked only after a chunk is written and flushed, so
		                // cancel takes effect at the next chunk boundary.
		                Thread.yield();
		                if(this.aborted) {
		                   break;
		                }	                
                
	            }

	            DownloadController.trafficIn += 300;
	         }

	         // The success message appears only when returnToBrowser is off. With it on, the
	         // window shown and no abort, the host's back command is fired on loadForm instead.
	         if(!this.aborted && !this.host.returnToBrowser) {
	            this.host.showMessage("Загрузка", "Загрузка завершена успешно");
	         }

	         if(!this.host.hideWindow && !this.aborted && this.host.returnToBrowser) {
                this.host.commandAction(this.host.backCommand, this.host.loadForm);
	         }
	      } catch (Exception e) {
	         // Errors after cancel are swallowed. Otherwise a SecurityException is rethrown as it
	         // is, so run can show its security message, and other errors are rewrapped with their
	         // text.
	         if(!this.aborted) {
	            throw (e instanceof SecurityException) ? e : new Exception(e.toString());
	         }
	         
	         this.aborted=true;
	      } finally {
	         this.closeResources();
	         this.finished = true;
	      }

   }

   public final boolean isStopped() {
      return this.aborted;
   }

   public final boolean isResumable() {
      return this.rangeSupported;
   }

   /**
    * Closes output before file, then input and connection, each in its own try so one failure
    * still lets the rest close; each failure is reported on the host.
    */
   public final void closeResources() {
      try {
         if(this.output != null) {
            this.output.close();
            this.output = null;
         }
      } catch (Exception e) {
         this.host.showMessage("Ошибка", "Закрытия буфера записи");
      }

      try {
         if(this.file != null) {
            this.file.close();
            this.file = null;
         }
      } catch (Exception e) {
         this.host.showMessage("Ошибка", "Закрытия файла: " + e.toString() + " проверьте имя файла");
      }

      try {
         if(this.input != null) {
            this.input.close();
            this.input = null;
         }
      } catch (Exception e) {
         this.host.showMessage("Ошибка", "Закрытия входного потока");
      }

      try {
         if(this.connection != null) {
            this.connection.close();
            this.connection = null;
         }
      } catch (Exception e) {
         this.host.showMessage("Ошибка", "Закрытия соединения с сервером");
      }

      // Because this runs in download's finally block, the host's loading flag is cleared whether
      // or not the download succeeded.
      this.host.loadStarted = false;
      System.gc();
   }

}
