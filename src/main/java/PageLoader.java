import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The page-request worker: asks the page server for each page the browser requests, one at a
 * time, for as long as the browser runs.
 */
public final class PageLoader implements Runnable {
   private final BrowserCanvas browser;
   private final Vector queue = new Vector();
   private boolean finished;
   /** set while the browser is in the background: pages still load, the screen is not painted */
   public boolean locked;

   public PageLoader(BrowserCanvas browser) {
      this.browser = browser;
   }

   public final synchronized void request(String url) {
      queue.addElement(url);
      notify();
   }

   public final boolean isFinished() {
      return finished;
   }

   public final void lock(boolean locked) {
      this.locked = locked;
      if(!locked) browser.repaint();
   }

   /**
    * Requests are served in the order they arrive. The one-second wait means Messages.exiting is
    * checked at least once a second even when nothing is queued.
    */
   public final void run() {
      while(!Messages.exiting) {
         String url;
         synchronized(this) {
            if(queue.isEmpty()) {
               try {
                  wait(1000);
               } catch(InterruptedException e) {}
               continue;
            }
            url = (String)queue.elementAt(0);
            queue.removeElementAt(0);
         }
         // The fetch runs outside the lock, so request() can queue more URLs while a page loads.
         fetch(url);
      }
      // This is set only after the loop has ended, so it stays false while a fetch is still
      // running.
      finished = true;
   }

   /** Reads the page's tag stream from the page server, counting the bytes both ways. */
   private void fetch(String url) {
      PageRequest request = new PageRequest(url, this);
      // The request is made active and painted before the connection opens, so the screen shows it
      // while the server is slow.
      browser.activeRequest = request;
      browser.repaint();
      HttpConnection c = null;
      try {
         String address = Messages.server + "/" + url;
         c = (HttpConnection)Connector.open(address);
         request.connection = c;
         if(Messages.userAgent != null) c.setRequestProperty("User-Agent", Messages.userAgent);
         // Only the characters of the address are counted as outgoing traffic. Headers are not
         // counted.
         BrowserState.trafficOut += address.length();
         if(c.getResponseCode() != HttpConnection.HTTP_OK) {
            throw new IOException(c.getResponseCode() + " " + c.getResponseMessage());
         }
         CountingInputStream in = new CountingInputStream(c.openInputStream());
         byte[] data = Common.readAll(in);
         BrowserState.trafficIn += in.bytesRead;
         request.page = new Page(url, data);
         browser.show(request);
      } catch(Exception e) {
         browser.showAlert("Ошибка", "Страница не загружена: " + url + "\n" + e.getMessage(), null);
      } finally {
         // This runs on every path, including when Connector.open threw and c is still null.
         Messages.dispose(c);
         request.connection = null;
      }
   }
}
