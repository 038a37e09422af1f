/*
 * Checks bookmarks on profile 3, where files live under root "c:/"; a subclass changes root and
 * boots another profile to run the same tests there. Each entry in Common.bookmarks is an Object[]
 * of URL, title, icon bytes and a Byte favourite flag, as bm builds it. Commands go through the
 * right soft key's "Команды" list. The file manager is driven by files, which calls idle after
 * each step so a list is filled before anything is chosen in it.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Bookmarks on the JSR-75 profile: their page, links of a page, export to and import from a file. */
public class BookmarkTest {
   /**
    * Not final, so a subclass can set it before prepare makes the folders.
    */
   static String root = "c:/";

   @BeforeClass
   public static void boot() throws Exception {
      Phone.boot(3, 3);
      prepare();
   }

   /** A page with three links, and folders for the files. */
   static void prepare() {
      new File(Phone.files, root + "bm").mkdirs();
      new File(Phone.files, root + "hand").mkdirs();
      // Phone.pages maps a path to the HTML served for it; the three links give the dialog title
      // "Список ссылок: 3".
      Phone.pages.put("/links.html", "<title>Links</title><a href=\"/one.html\">One</a><a href=\"/2\">Two</a> <a href=\"/3\">Three</a>");
   }

   static Object[] bm(String url, String title, byte[] icon, int fav) {
      return new Object[] {url, title, icon, new Byte((byte) fav)};
   }

   static void command(String name) throws Exception {
      // Waits for the browser first, because key -7 goes to whatever screen is current.
      Phone.waitFor(() -> Phone.current() == Phone.browser);
      Phone.browser.keyPressed(-7);
      Phone.choose((List) Phone.screen("Команды"), name);
   }

   static void idle() throws Exception {
      // The file manager's worker field is null once it has finished filling a list.
      Field f = FileBrowser.class.getDeclaredField("worker");
      f.setAccessible(true);
      Phone.waitFor(() -> { try { return f.get(Phone.browser.menu.fileBrowser) == null; } catch (Exception e) { return false; } });
   }

   /** A fresh file manager by the command, in the folder, where the entry is selected and the label run. */
   static List files(String command, String folder, String entry, String label) throws Exception {
      // Clearing the file manager makes the command build a new one that starts at the drive list.
      Phone.browser.menu.fileBrowser = null;
      command(command);
      Phone.screen("Диски");
      idle();
      Phone.choose((List) Phone.current(), root);
      Phone.screen(root);
      idle();
      if (folder != null) Phone.choose((List) Phone.current(), folder);
      List list = (List) Phone.screen(root + (folder == null ? "" : folder));
      idle();
      // Selects every entry whose text equals entry; when none matches, the list's own selection
      // stays.
      for (int i = 0; i < list.size(); i++) if (list.getString(i).equals(entry)) list.setSelectedIndex(i, true);
      Phone.press(list, label);
      return list;
   }

   /**
    * Takes one Vector, so it does not clash with Assert.assertSame. It compares URL, title and
    * favourite flag only; tests check icons apart.
    */
   static void assertSame(Vector expected) {
      assertEquals(expected.size(), Common.bookmarks.size());
      for (int i = 0; i < expected.size(); i++) {
         Object[] a = (Object[]) expected.elementAt(i), b = (Object[]) Common.bookmarks.elementAt(i);
         assertEquals(a[0], b[0]);
         assertEquals(a[1], b[1]);
         assertEquals(a[3], b[3]);
      }
   }

   @Test
   public void bookmarksPageFollowsThemAndTheyAreReadBackFromTheStore() throws Exception {
      Common.bookmarks = new Vector();
      Common.bookmarks.addElement(bm(Phone.url("/one.html"), "Первая", new byte[] {1, 2}, 1));
      // Saving, dropping the list and loading again shows that the store keeps all four fields,
      // icon bytes included.
      Common.saveBookmarks();
      Common.bookmarks = null;
      Common.loadBookmarks();
      Object[] b = (Object[]) Common.bookmarks.elementAt(0);
      assertArrayEquals(new byte[] {1, 2}, (byte[]) b[2]);
      assertEquals("Первая", b[1]);
      assertEquals(Byte.valueOf((byte) 1), b[3]);
      command("Закладки");
      Phone.waitFor(() -> Phone.browser.page.title.equals("Закладки"));
      assertEquals(1, Phone.browser.page.links.size());
      // On the bookmarks page this command must leave the count at one.
      command("Ссылки страницы в закладки");
      Phone.waitFor(() -> Phone.current() == Phone.browser);
      assertEquals(1, Common.bookmarks.size());
      // FIRE follows the focused link, which is the stored bookmark to /one.html.
      Phone.browser.keyPressed(Phone.browser.getKeyCode(Canvas.FIRE));
      Phone.waitFor(() -> Phone.browser.page.title.equals("One"));
   }

   @Test
   public void linksOfAPageGiveTheChosenBookmarks() throws Exception {
      Common.bookmarks = new Vector();
      Phone.browser.openUrl(Phone.url("/links.html"));
      Phone.waitFor(() -> Phone.browser.page.title.equals("Links"));
      command("Ссылки страницы в закладки");
      // "Нет" closes the first dialog without adding anything.
      Phone.press(Phone.screen("Список ссылок: 3"), "Нет");
      command("Ссылки страницы в закладки");
      List list = (List) Phone.screen("Список ссылок: 3");
      // Each item reads the link title, a space, then its full URL.
      assertEquals("Two " + Phone.url("/2"), list.getString(1));
      list.setSelectedIndex(1, true);
      list.setSelectedIndex(2, true);
      Phone.press(list, "Да");
      Phone.waitFor(() -> Phone.browser.page.title.equals("Закладки"));
      Vector expected = new Vector();
      expected.addElement(bm(Phone.url("/2"), "Two", null, 0));
      expected.addElement(bm(Phone.url("/3"), "Three", null, 0));
      assertSame(expected);
      // Reloading from the store must give the same two entries.
      Common.loadBookmarks();
      assertSame(expected);
   }

   @Test
   public void exportThenImportGivesTheSameBookmarks() throws Exception {
      Vector saved = Common.bookmarks = new Vector();
      saved.addElement(bm("http://a.test/x?a=1&b=2", "Один", null, 0));
      saved.addElement(bm("http://b.test/", "Два два", new byte[] {7, 8, 9}, 1));
      List folder = files("Экспорт закладок", "bm/", "..", "Экспорт сюда");
      // Waits until a new screen titled with the folder replaces the list, which means the export
      // has ended.
      Phone.waitFor(() -> Phone.current() != folder && (root + "bm/").equals(Phone.current().getTitle()));
      File dir = new File(Phone.files, root + "bm");
      // An entry without an icon is exported with the default icon; files are numbered from 1 in
      // list order.
      assertArrayEquals(Common.defaultIcon(), Files.readAllBytes(new File(dir, "1.png").toPath()));
      assertArrayEquals(new byte[] {7, 8, 9}, Files.readAllBytes(new File(dir, "2.png").toPath()));
      Phone.press(Phone.current(), "Отмена");
      Common.bookmarks = new Vector();
      List list = files("Импорт закладок", "bm/", "2.png", "Импорт отсюда");
      idle();
      // Running the import on a PNG entry must add no bookmarks.
      assertEquals(0, Common.bookmarks.size());
      for (int i = 0; i < list.size(); i++) if (list.getString(i).equals("bookmark.htm")) list.setSelectedIndex(i, true);
      Phone.press(list, "Импорт отсюда");
      Phone.waitFor(() -> Phone.browser.page.title.equals("Закладки"));
      assertSame(saved);
      assertArrayEquals(new byte[] {7, 8, 9}, (byte[]) ((Object[]) Common.bookmarks.elementAt(1))[2]);
   }

   @Test
   public void handMadeFileImportsWithItsIconByTheParseRules() throws Exception {
      File dir = new File(Phone.files, root + "hand");
      Files.write(new File(dir, "ico.png").toPath(), new byte[] {4, 5});
      Files.write(new File(Phone.files, root + "bm/ico.png").toPath(), new byte[] {6});
      // The file tests the parse rules: an entry with an empty HREF and one with an empty title
      // are both dropped, the first icon is found beside the file, and a fav value of "x" gives 0.
      Files.write(new File(dir, "hand.htm").toPath(), ("<DL><p>\n<DT><A HREF=\"\">Пустая</A>\n"
            + "<DT><IMG SRC=\"ico.png\"><A HREF=\"http://h.test/1\" ADD_DATE=\"1\">Своя</A><PARAM NAME=\"fav\" VALUE=\"1\">\n"
            + "<DT><A HREF=\"http://h.test/0\"></A>\n"
            + "<DT><img src=\"../bm/ico.png\"><A HREF=\"http://h.test/2\">Выше</A><PARAM NAME=\"fav\" VALUE=\"x\">\n</DL>").getBytes("UTF-8"));
      files("Импорт закладок", "hand/", "hand.htm", "Импорт отсюда");
      Phone.waitFor(() -> Phone.browser.page.title.equals("Закладки"));
      Vector expected = new Vector();
      expected.addElement(bm("http://h.test/1", "Своя", null, 1));
      expected.addElement(bm("http://h.test/2", "Выше", null, 0));
      assertSame(expected);
      assertArrayEquals(new byte[] {4, 5}, (byte[]) ((Object[]) Common.bookmarks.elementAt(0))[2]);
      // The icon named with "../" must come in as null, even though that file exists.
      assertNull(((Object[]) Common.bookmarks.elementAt(1))[2]);
   }
}
