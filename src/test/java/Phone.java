import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

/**
 * Boots the Browser MIDlet headless in MicroEmulator on one device profile, with the page server
 * stand-in and a small site of test pages on this machine, and works its screens as a user does.
 */
public class Phone {
   public static BrowserCanvas browser;
   public static HttpServer site;
   /** path -> HTML of the site's pages */
   public static final Map<String, String> pages = new HashMap<>();
   /** the query of the last request the site answered */
   public static volatile String lastQuery;
   /** the file system root of the emulator */
   public static File files;

   /** networkMode 1 Motorola, 2 Siemens, 3 JSR-75 */
   public static void boot(int networkMode, int screenMode) throws Exception {
      // Every profile's root is created before boot, so each file system finds its root folder.
      files = new File(System.getProperty("user.home"), ".microemulator/filesystem");
      for (String root : new String[] {"a", "0:", "c:"}) new File(files, root).mkdirs();
      // Port 0 takes any free port. url() reads the chosen port back.
      site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      site.createContext("/", ex -> {
         // Set on the server's thread and read by tests, hence volatile.
         lastQuery = ex.getRequestURI().getRawQuery();
         String html = pages.get(ex.getRequestURI().getPath());
         byte[] body = (html == null ? "" : html).getBytes("UTF-8");
         // A missing page gets a 404 with an empty body. HttpServer treats length 0 as chunked,
         // and closing the stream ends the reply.
         ex.sendResponseHeaders(html == null ? 404 : 200, body.length);
         try (OutputStream out = ex.getResponseBody()) { out.write(body); }
      });
      site.start();
      pages.put("/", "<html><title>Start</title><body><p>Hello phone</p>"
            + "<a href=\"/one.html\">One</a> <a href=\"/two.html\">Two</a> <a href=\"/three.html\">Three</a></body></html>");
      pages.put("/one.html", "<title>One</title><p>Page one</p><a href=\"/\">Home</a>");
      // The page server also takes a free port, and the JAD passes that port to the MIDlet as
      // "server".
      int server = PageServer.start(0).getAddress().getPort();
      File jad = new File("target/test-" + networkMode + ".jad");
      try (FileWriter w = new FileWriter(jad)) {
         w.write("MIDlet-1: Browser,,Browser\nMIDlet-Name: Browser\nMIDlet-Vendor: Browser\nMIDlet-Version: 1.0\n"
               + "networkMode: " + networkMode + "\nscreenMode: " + screenMode + "\n"
               + "server: http://localhost:" + server + "\nhome: " + url("/") + "\n");
      }
      String impl = networkMode == 1 ? "com.motorola.io.FileSystemInit"
            : networkMode == 2 ? "com.siemens.mp.io.file.FileSystemInit" : "org.microemu.cldc.file.FileSystem";
      org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--impl", impl,
            "Browser", "--propertiesjad", jad.getPath()});
      // Returns only once the home page is shown, so tests begin on the browser canvas.
      waitFor(() -> Browser.browserCanvas != null && Browser.browserCanvas.page != null);
      browser = Browser.browserCanvas;
   }

   public static String url(String path) {
      return "http://localhost:" + site.getAddress().getPort() + path;
   }

   public static Displayable current() {
      return browser.display.getCurrent();
   }

   /** Waits until the screen with this title is shown, and gives it. */
   public static Displayable screen(String title) throws InterruptedException {
      waitFor(() -> current() != null && title.equals(current().getTitle()));
      return current();
   }

   public static void waitFor(BooleanSupplier condition) throws InterruptedException {
      // Ten seconds at most, polling every 20 ms. Timing out throws AssertionError, so it counts
      // as a test failure.
      long end = System.currentTimeMillis() + 10000;
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
         Thread.sleep(20);
      }
   }

   /** The text of the form's i-th string item. */
   public static String text(Form form, int i) {
      return ((StringItem) form.get(i)).getText();
   }

   /** Runs the command with this label on the screen, as its soft key would. */
   public static void press(Displayable d, String label) throws Exception {
      Method commands = Displayable.class.getDeclaredMethod("getCommands");
      commands.setAccessible(true);
      // Only the first command with this label runs.
      for (Object c : (Vector<?>) commands.invoke(d)) {
         if (((Command) c).getLabel().equals(label)) {
            listener(d).commandAction((Command) c, d);
            return;
         }
      }
      throw new AssertionError("no command " + label + " on " + d.getTitle());
   }

   /** Selects the entry with this text in the list and runs the list's select command. */
   public static void choose(List list, String entry) throws Exception {
      for (int i = 0; i < list.size(); i++) {
         if (list.getString(i).equals(entry)) {
            list.setSelectedIndex(i, true);
            // Uses the list's select command if one was set. Otherwise it falls back to
            // List.SELECT_COMMAND, as an implicit list does.
            Field select = List.class.getDeclaredField("selCommand");
            select.setAccessible(true);
            Command c = (Command) select.get(list);
            listener(list).commandAction(c == null ? List.SELECT_COMMAND : c, list);
            return;
         }
      }
      throw new AssertionError("no entry " + entry + " in " + list.getTitle());
   }

   private static CommandListener listener(Displayable d) throws Exception {
      Method m = Displayable.class.getDeclaredMethod("getCommandListener");
      m.setAccessible(true);
      return (CommandListener) m.invoke(d);
   }
}
