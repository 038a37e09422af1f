/*
 * Tests the download manager on profile 3 against a local server whose handlers send a fixed
 * 60000-byte file. The server writes half the body, flushes, then waits on gate, so a test holding
 * the permit can watch, stop or cancel a download halfway. form opens a page whose only link is
 * the target and reaches the load form through the menus. flags and load set the options and run
 * the download, then read the end message. loadAndResume is also called by the Siemens and
 * Motorola test classes after they boot their own profiles.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import javax.microedition.lcdui.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The download manager's jobs on the JSR-75 profile; its helpers serve the other profiles too. */
public class DownloadTest {
   /**
    * The length of every file served; the progress tests work from it.
    */
   static final int SIZE = 60000;
   /**
    * One permit; send takes and gives it back at once, so it blocks only while a test holds it.
    */
   static final Semaphore gate = new Semaphore(1);
   /**
    * The last Range header seen, or null; volatile because the server thread writes it and the
    * test thread reads it.
    */
   static volatile String range;
   /**
    * Makes each page title unique, so waiting for the title cannot match a page shown earlier.
    */
   static int pages;

   @BeforeClass
   public static void boot() throws Exception {
      Phone.boot(3, 3);
      serve();
   }

   /** /r/ honours Range, /p/ doesn't, /i/ offers it and sends the whole file; "*.lnk" redirects (relative, or absolute when "abs"), "huge" claims 2 GB. */
   static void serve() {
      Phone.site.createContext("/r/", ex -> send(ex, true));
      Phone.site.createContext("/p/", ex -> send(ex, false));
      // /i/ shares the handler of /p/ and never honours Range; it only differs by advertising
      // Accept-Ranges.
      Phone.site.createContext("/i/", ex -> send(ex, false));
   }

   static void send(HttpExchange ex, boolean ranges) throws java.io.IOException {
      String path = ex.getRequestURI().getPath(), r = ex.getRequestHeaders().getFirst("Range");
      range = r;
      if (ranges || path.startsWith("/i/")) ex.getResponseHeaders().add("Accept-Ranges", "bytes");
      if (path.endsWith(".lnk")) {
         // A path containing "abs" redirects to the full /r/a.bin URL; any other .lnk redirects to
         // "a.bin", relative to its own folder.
         ex.getResponseHeaders().add("Location", path.contains("abs") ? Phone.url("/r/a.bin") : "a.bin");
         ex.sendResponseHeaders(302, -1);
      } else if (path.contains("huge")) {
         // Claims about 2 GB but sends no body, so only the low-space check is tested.
         ex.sendResponseHeaders(200, 2147483000L);
      } else if (!path.matches("/./[a-g]\\.bin")) {
         ex.sendResponseHeaders(404, -1);
      } else {
         // Only a handler that honours ranges reads the header; "bytes=20000-" gives substring(6,
         // 12) = "20000".
         int from = ranges && r != null ? Integer.parseInt(r.substring(6, r.indexOf('-'))) : 0;
         // From offset 20000 the answer is 206 with 40000 bytes; a full file is 200 with 60000.
         ex.sendResponseHeaders(from > 0 ? 206 : 200, SIZE - from);
         OutputStream o = ex.getResponseBody();
         // For a full file the first 30000 bytes go out before the gate, which the progress title
         // shows as "Загрузка 50%".
         int half = (SIZE - from) / 2;
         o.write(data(), from, half);
         o.flush();
         gate.acquireUninterruptibly();
         gate.release();
         o.write(data(), from + half, SIZE - from - half);
      }
      ex.close();
   }

   static byte[] data() {
      byte[] b = new byte[SIZE];
      // Byte i is i mod 251, so the expected content can be built again at any time.
      for (int i = 0; i < SIZE; i++) b[i] = (byte) (i % 251);
      return b;
   }

   static DownloadController dc() {
      return Phone.browser.menu.downloadController;
   }

   static File file(String name) {
      return new File(Phone.files, name);
   }

   /** The file the form's "Сохранить как" names. */
   static byte[] saved(Form f) throws Exception {
      return Files.readAllBytes(file(((TextField) f.get(1)).getString()).toPath());
   }

   /** The load form from the browser, through the menus, for a page whose focused link is url. */
   static Form form(String url) throws Exception {
      String title = "DL" + pages++;
      Phone.pages.put("/dl.html", "<title>" + title + "</title><a href=\"" + url + "\">f</a>");
      // Clears the cache so the new /dl.html is fetched rather than the copy cached before.
      Phone.browser.clearCache();
      Phone.browser.openUrl(Phone.url("/dl.html"));
      Phone.waitFor(() -> title.equals(Phone.browser.page.title) && Phone.current() == Phone.browser);
      Phone.browser.keyPressed(-6);
      Phone.waitFor(() -> Phone.current() instanceof List);
      // The left soft key may open the main menu or the link menu straight away; both paths reach
      // "Меню ссылки".
      if (Phone.current().getTitle().equals("Основное меню")) Phone.choose((List) Phone.current(), "Меню ссылки");
      Phone.choose((List) Phone.screen("Меню ссылки"), "Загрузить в телефон");
      return (Form) Phone.screen(dc().loadForm.getTitle());
   }

   /** Sets the check boxes: resume, range, redirects, back to browser, hide window ("1" ticks). */
   static void flags(Form f, String bits) {
      // Bit 0 sets item 0 of group 2; bits 1 and 2 set items 0 and 1 of group 3, since (1+1)%2 = 0
      // and (2+1)%2 = 1; bits 3 and 4 set items 0 and 1 of group 4.
      for (int i = 0; i < 5; i++) ((ChoiceGroup) f.get(i < 1 ? 2 : i < 3 ? 3 : 4)).setSelectedIndex(i < 1 ? 0 : (i + 1) % 2, bits.charAt(i) == '1');
   }

   /** Downloads with these flags and waits for the end; gives the text of the message shown, or null. */
   static String load(Form f, String bits) throws Exception {
      flags(f, bits);
      Phone.press(f, "Загрузить");
      // Waits until the loader reports done and the controller no longer marks a load as started.
      Phone.waitFor(() -> dc().loader.isDone() && !dc().loadStarted);
      // With "back to browser" ticked no end message is shown, so there is nothing to read.
      if (bits.charAt(3) == '1') return null;
      Phone.waitFor(() -> Phone.current().getTitle().matches("Загрузка|Ошибка"));
      return ((StringItem) ((Form) Phone.current()).get(0)).getText();
   }

   /** On the profile booted: a download into root, then the file cut to 20000 bytes and resumed. */
   static void loadAndResume(String root, String expectedRange) throws Exception {
      Form f = form("/r/a.bin");
      assertEquals(root + "a.bin", ((TextField) f.get(1)).getString());
      assertEquals("Загрузка завершена успешно", load(f, "00000"));
      assertArrayEquals(data(), saved(f));
      // Cuts the saved file to 20000 bytes; the Siemens profile must then resume with
      // "bytes=20000-", while the Motorola profile sends no Range and loads the whole file again.
      Files.write(file(root + "a.bin").toPath(), Arrays.copyOf(data(), 20000));
      assertEquals("Загрузка завершена успешно", load(f, "10000"));
      assertEquals(expectedRange, range);
      assertArrayEquals(data(), saved(f));
   }

   /**
    * Reads the commands of the harness's Displayable by reflection and joins their labels, each
    * followed by ";"; a reflection failure gives "".
    */
   static String labels(Displayable d) {
      String s = "";
      try {
         Method m = Displayable.class.getDeclaredMethod("getCommands");
         m.setAccessible(true);
         for (Object c : (Vector<?>) m.invoke(d)) s += ((Command) c).getLabel() + ";";
      } catch (ReflectiveOperationException e) {}
      return s;
   }

   /**
    * Each history entry is a String[] of URL, saved file name and "-/-".
    */
   static Vector history() throws Exception {
      Field h = DownloadController.class.getDeclaredField("history");
      h.setAccessible(true);
      return (Vector) h.get(dc());
   }

   @Test
   public void loadsTheFocusedLinkWithTheEndMessageOrBackToTheBrowser() throws Exception {
      Form f = form("/r/a.bin");
      assertEquals(Phone.url("/r/a.bin"), ((TextField) f.get(0)).getString());
      String name = ((TextField) f.get(1)).getString();
      // The name may point into sub/ when saveToPicksTheFolderAndKeepsTheName ran first.
      assertTrue(name, name.matches("c:/(sub/)?a.bin")); // the folder last picked is kept
      assertEquals("Загрузка завершена успешно", load(f, "00000"));
      assertArrayEquals(data(), saved(f));
      assertArrayEquals(new String[] {Phone.url("/r/a.bin"), name, "-/-"}, (String[]) history().lastElement());
      file(name).delete();
      // "00010" goes back to the browser, whose link menu must be showing once the file is
      // complete.
      load(f = form("/r/a.bin"), "00010");
      Phone.screen("Меню ссылки");
      assertArrayEquals(data(), saved(f));
   }

   @Test
   public void stopLeavesOnlyBackAndResumeWithRangeFinishesTheFile() throws Exception {
      Form f = form("/r/b.bin");
      flags(f, "01000");
      gate.acquire();
      try {
         Phone.press(f, "Загрузить");
         // The first half of the file has arrived and the server is blocked on gate.
         Phone.screen("Загрузка 50%");
         Thread.sleep(300);
         assertEquals("ОТМЕНА;Стоп;", labels(Phone.current()));
         assertTrue(((StringItem) ((Form) Phone.current()).get(4)).getText().equals("Да"));
         Phone.press(Phone.current(), "Стоп");
      } finally {
         gate.release();
      }
      // After Stop, the title ends with "останов" and only the "Назад" command is left.
      Phone.waitFor(() -> Phone.current().getTitle().endsWith("останов") && dc().loader.isDone());
      assertEquals("Назад;", labels(Phone.current()));
      Phone.press(Phone.current(), "Назад");
      Phone.screen(f.getTitle());
      long part = saved(f).length;
      // The partial file holds at least the first half but not the whole file.
      assertTrue(part >= SIZE / 2 && part < SIZE);
      assertEquals("Загрузка завершена успешно", load(f, "10000"));
      // The resume asks from exactly the length already saved.
      assertEquals("bytes=" + part + "-", range);
      assertArrayEquals(data(), saved(f));
   }

   @Test
   public void abortGoesBackToTheFormAndAHiddenWindowToTheMenu() throws Exception {
      Form f = form("/r/c.bin");
      gate.acquire();
      try {
         Phone.press(f, "Загрузить");
         Phone.screen("Загрузка 50%");
      } finally {
         // closing the input waits for the read the loader is blocked in
         new Thread(() -> { try { Thread.sleep(300); } catch (InterruptedException e) {} gate.release(); }).start();
      }
      Phone.press(Phone.current(), "ОТМЕНА");
      Phone.screen(f.getTitle());
      Phone.waitFor(() -> dc().loader.isDone() && !dc().loadStarted);
      // "00011" ticks back-to-browser and hide-window, so pressing load returns to the link menu,
      // and loading again shows the running window.
      flags(f, "00011");
      gate.acquire();
      try {
         Phone.press(f, "Загрузить");
         Phone.choose((List) Phone.screen("Меню ссылки"), "Загрузить в телефон");
      } finally {
         gate.release();
      }
      Phone.waitFor(() -> dc().loader.isDone() && labels(Phone.current()).equals("ОТМЕНА;Назад;Стоп;"));
      Phone.press(Phone.current(), "Назад");
      Phone.screen("Меню ссылки");
      assertArrayEquals(data(), saved(f));
   }

   @Test
   public void saveToPicksTheFolderAndKeepsTheName() throws Exception {
      file("c:/sub").mkdirs();
      Form f = form("/r/d.bin");
      Phone.press(f, "Сохранить в ...");
      Phone.choose((List) Phone.screen("Диски"), "c:/");
      Phone.choose((List) Phone.screen("c:/"), "sub/");
      Phone.press(Phone.screen("c:/sub/"), "Загрузить сюда");
      assertEquals("c:/sub/d.bin", ((TextField) ((Form) Phone.screen(f.getTitle())).get(1)).getString());
      load(f, "00010");
      assertArrayEquals(data(), Files.readAllBytes(file("c:/sub/d.bin").toPath()));
   }

   static String info(String url, String bits) throws Exception {
      Form f = form(url);
      flags(f, bits);
      Phone.press(f, "Инфо о ссылке");
      return ((StringItem) ((Form) Phone.screen("URL инфо")).get(0)).getText();
   }

   @Test
   public void infoGivesTheServersAnswerAndJoinsRedirects() throws Exception {
      // "01100" ticks range and redirects; the relative "a.bin" from /r/rel.lnk resolves to
      // /r/a.bin, and the form's URL field takes that final address.
      String s = info("/r/rel.lnk", "01100");
      assertTrue(s, s.startsWith("URL: " + Phone.url("/r/a.bin") + "\n\nDate: "));
      assertTrue(s, s.matches("(?s).*Date: \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d\n.*"));
      assertTrue(s, s.endsWith("Response Message: OK\n\nResponse Code: 200\n\nLength: " + SIZE + "\n\nДокачка есть"));
      assertEquals(Phone.url("/r/a.bin"), ((TextField) dc().loadForm.get(0)).getString());
      assertTrue(info("/p/abs.lnk", "01100").startsWith("URL: " + Phone.url("/r/a.bin")));
      // Without following redirects, the info shows the 302 itself with length 0, and "Докачки
      // нет" because /p/ does not advertise ranges.
      s = info("/p/abs.lnk", "01000");
      assertTrue(s, s.endsWith("Response Code: 302\n\nLength: 0\n\nДокачки нет"));
      Form f = form("/p/abs.lnk");
      // "00110" follows the redirect and goes back to the browser, so the file comes from
      // /r/a.bin.
      load(f, "00110");
      assertArrayEquals(data(), saved(f));
   }

   @Test
   public void historyListRefillsShowsDeletesKeepsThirtyAndSurvivesTheStore() throws Exception {
      Form f = form("/r/e.bin");
      Vector h = history();
      h.removeAllElements();
      // Thirty entries fill the history; one more load adds its entry and drops the oldest, so h/0
      // goes and h/1 comes first.
      for (int i = 0; i < 30; i++) h.addElement(new String[] {"http://h/" + i, "c:/" + i, "-/-"});
      load(f, "00000");
      assertEquals(30, h.size());
      assertEquals("http://h/1", ((String[]) h.firstElement())[0]);
      Object[] before = h.toArray();
      Phone.press(Phone.screen("Загрузка"), "OK");
      Phone.press(Phone.screen(f.getTitle()), "Назад");
      Field hf = DownloadController.class.getDeclaredField("history");
      hf.setAccessible(true);
      // With the field null, "История" has to read the history back from the store.
      hf.set(dc(), null);
      Phone.press(f, "История");
      List l = (List) Phone.screen("Предыдущие загрузки");
      assertEquals(Arrays.deepToString(before), Arrays.deepToString(history().toArray()));
      Phone.choose(l, Phone.url("/r/e.bin"));
      assertTrue(((TextField) ((Form) Phone.screen(f.getTitle())).get(1)).getString().endsWith("/e.bin"));
      Phone.press(f, "История");
      l = (List) Phone.screen("Предыдущие загрузки");
      l.setSelectedIndex(0, true);
      Phone.press(l, "Инфо");
      assertEquals("URL: http://h/1\nсохранён как: c:/1", ((Alert) Phone.screen("Инфо")).getString());
      Phone.press(l, "Удалить");
      assertEquals(29, history().size());
      assertEquals("http://h/2", ((String[]) history().firstElement())[0]);
   }

   @Test
   public void refusedResumeHttpErrorAndUnreachableUrlLeaveTheFormUsable() throws Exception {
      // Resume on /p/ fails before writing. On /i/ the server advertises ranges but answers 200
      // with the whole file, which gives the same error and leaves the 20000-byte file untouched.
      assertEquals("Ошибка при загрузке java.io.IOException: Сервер не поддерживает докачивания", load(form("/p/f.bin"), "10000"));
      Form w = form("/i/g.bin");
      Files.write(file(((TextField) w.get(1)).getString()).toPath(), Arrays.copyOf(data(), 20000));
      assertEquals("Ошибка при загрузке java.io.IOException: Сервер не поддерживает докачивания", load(w, "10000"));
      assertArrayEquals(Arrays.copyOf(data(), 20000), saved(w));
      assertEquals("Ошибка при загрузке java.lang.Exception: HTTP 404: Not Found", load(form("/r/missing.bin"), "00000"));
      Form f = form("http://127.0.0.1:1/g.bin");
      // Port 1 refuses the connection; afterwards "OK" must lead back to the form.
      assertTrue(load(f, "00000").startsWith("Ошибка при загрузке java.net.ConnectException"));
      Phone.press(Phone.current(), "OK");
      Phone.screen(f.getTitle());
   }

   @Test
   public void lowSpaceStopsTheLoadOrAsksWhenTheServerResumes() throws Exception {
      // Without range support a too-large file stops the load with a message and leaves an empty
      // file.
      assertTrue(load(form("/p/huge.bin"), "00000").startsWith("Недостаточно свободного места на диске, т.к."));
      assertEquals(0, saved(dc().loadForm).length);
      Form f = form("/r/huge.bin");
      // With ranges the manager asks first, and "Нет" cancels the loader.
      flags(f, "01000");
      Phone.press(f, "Загрузить");
      Phone.press(Phone.screen("Мало места на диске"), "Нет");
      Phone.screen(f.getTitle());
      Phone.waitFor(() -> dc().loader.isDone() && dc().loader.isCancelled());
   }

   @Test
   public void progressShowsPercentSizeSpeedAndTimeLeft() throws Exception {
      // A new SunLoader gives the progress screen a loader that is not running.
      dc().loader = new SunLoader(dc());
      long now = System.currentTimeMillis();
      // The values fit these numbers: 50 of 175 KB is 28.6%, shown as 28%. Speed counts the 10 KB
      // between the last two arguments over about 10 s, so 10240 / 10 = 1024 b/s, a little less as
      // the clock moves on. The remaining 125 KB at that speed take 125 s, shown as 2:05.
      dc().updateProgress(false, false, now - 10000, 175 * 1024, 50 * 1024, 40 * 1024);
      Form p = (Form) Phone.screen("Загрузка 28%");
      assertEquals("50Кб/175Кб", ((Gauge) p.get(1)).getLabel());
      assertEquals("Осталось: 2:05\n", ((StringItem) p.get(2)).getText());
      assertTrue(((StringItem) p.get(3)).getText().matches("Скорость: 10(1\\d|2[0-4]) б/с"));
      // A total of -1 gives an unknown size and an empty percentage in the title.
      dc().updateProgress(false, true, 0, -1, 0, 0);
      assertEquals("Размер: ?", ((Gauge) ((Form) Phone.screen("Загрузка ")).get(1)).getLabel());
   }
}
