/*
 * Holds the browser's settings and strings. init stores the MIDlet; loadSettings then reads the
 * modes and the server and home addresses from its application properties, and prepare loads
 * numbered strings from a resource and then the stored bookmarks. init must run before
 * loadSettings, which reads through the stored MIDlet.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * Settings of the browser, its strings and font helpers.
 */
public final class Messages {
   public static boolean exiting;
   public static boolean singleThread;
   public static String userAgent;
   /** address of the page server */
   public static String server;
   /** start page */
   public static String home;
   private static MIDlet midlet;
   private static final Hashtable strings = new Hashtable();

   public static void init(MIDlet m) {
      midlet = m;
      exiting = false;
   }

   /** Reads the device profile and the addresses from the application properties. */
   public static void loadSettings() {
      BrowserState.defaultNetworkMode = readInt("networkMode");
      BrowserState.defaultScreenMode = readInt("screenMode");
      server = midlet.getAppProperty("server");
      home = midlet.getAppProperty("home");
   }

   private static int readInt(String key) {
      try {
         // A missing or non-numeric property gives 0.
         return Integer.parseInt(midlet.getAppProperty(key).trim());
      } catch(Exception e) {
         return 0;
      }
   }

   /** Loads the strings ("number=text" lines of /messages.txt) and the stored bookmarks. */
   public static void prepare() {
      byte[] data = Common.readResource("/messages.txt");
      if(data != null) {
         // UTF-8 never yields more chars than bytes, so data.length chars are enough.
         char[] chars = new char[data.length];
         String text = new String(chars, 0, Common.decodeChars(data, 0, data.length, chars, 0));
         int start = 0, end;
         // Each line ended by a newline is read; a line without an '=' after its first character
         // is skipped.
         while((end = text.indexOf('\n', start)) > 0) {
            String line = text.substring(start, end);
            int eq = line.indexOf('=');
            if(eq > 0) strings.put(new Integer(Integer.parseInt(line.substring(0, eq))), line.substring(eq + 1));
            start = end + 1;
         }
      }
      Common.loadBookmarks();
   }

   public static String get(int id) {
      String s = (String)strings.get(new Integer(id));
      // An unknown id gives an empty string instead of null.
      return s == null ? "" : s;
   }

   /** Closes the connection a request holds. */
   public static void dispose(Object connection) {
      // Anything that is not a Connection, null included, is ignored, and a failure to close is
      // swallowed.
      if(connection instanceof Connection) {
         try {
            ((Connection)connection).close();
         } catch(IOException e) {}
      }
   }

   public static Font useFont(Font font, boolean bold) {
      // The bold variant keeps the face, the size and the other style bits.
      return bold ? Font.getFont(font.getFace(), font.getStyle() | Font.STYLE_BOLD, font.getSize()) : font;
   }

   public static int measure(Font font, String text, boolean bold) {
      return useFont(font, bold).stringWidth(text);
   }
}
