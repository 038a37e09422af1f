/*
 * Walks the main menu opened by key -6 and its submenus, checking their entries and the features
 * behind them: timed page reloads, background mode, traffic counters, cache clearing and opening a
 * link externally. menu and back move along menu paths by title, show serves a page and waits for
 * its title, and the tests change Phone.pages between steps so each reload becomes visible as a
 * new title.
 */
import static org.junit.Assert.*;

import java.net.URL;

import javax.microedition.lcdui.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The menus of the left soft key on the JSR-75 profile (background mode). */
public class MenuTest {
   @BeforeClass
   public static void boot() throws Exception {
      Phone.boot(3, 3);
   }

   /** Opens the main menu, then the submenus along the path. */
   static List menu(String... path) throws Exception {
      Phone.browser.keyPressed(-6);
      List list = (List) Phone.screen("Основное меню");
      for (String p : path) {
         Phone.choose(list, p);
         // Each submenu is titled like the entry that opens it.
         list = (List) Phone.screen(p);
      }
      return list;
   }

   /** Back to the browser through the "Назад" entries. */
   static void back(List list) throws Exception {
      // From a submenu, Назад leads to the main menu first, whose own Назад returns to the
      // browser.
      if (!list.getTitle().equals("Основное меню")) {
         Phone.choose(list, "Назад");
         list = (List) Phone.screen("Основное меню");
      }
      Phone.choose(list, "Назад");
      Phone.waitFor(() -> Phone.current() == Phone.browser);
   }

   static String html(String title) {
      // Two links, H to the root and O to /one.html; the link menu test opens O.
      return "<title>" + title + "</title><a href=\"/\">H</a> <a href=\"/one.html\">O</a>";
   }

   static void show(String path, String title) throws Exception {
      Phone.pages.put(path, html(title));
      Phone.browser.openUrl(Phone.url(path));
      Phone.waitFor(() -> Phone.browser.page.title.equals(title));
   }

   static Form autoUpdateForm() throws Exception {
      Phone.choose((List) Phone.screen("Меню страницы"), "Автообновление страницы");
      return (Form) Phone.screen("Автобновление");
   }

   /** Saves the form with a 1 s period (below the form's 10 s, for a short test). */
   static void save(Form form, boolean on) throws Exception {
      ((Gauge) form.get(0)).setValue(1);
      ((ChoiceGroup) form.get(1)).setSelectedIndex(0, on);
      Phone.press(form, "Сохр.");
   }

   static Form traffic() throws Exception {
      Phone.choose(menu("Утилиты"), "Траффик и память");
      return (Form) Phone.screen("Траффик и память");
   }

   static String entries(List list) {
      String s = "";
      // Each entry is followed by a comma, so expected strings end in one.
      for (int i = 0; i < list.size(); i++) s += list.getString(i) + ",";
      return s;
   }

   @Test
   public void menusListTheirEntriesAndLeadBackToTheBrowser() throws Exception {
      List main = menu();
      assertEquals("Меню ссылки,Меню страницы,Утилиты,Фоновый режим,Назад,", entries(main));
      String[] subs = {"Меню ссылки", "Загрузить в телефон,Открыть внешним браузером,Назад,",
            "Меню страницы", "Автообновление страницы,Назад,",
            "Утилиты", "Файловый менеджер,Траффик и память,Очистить кэш,Назад,"};
      for (int i = 0; i < subs.length; i += 2) {
         Phone.choose(main, subs[i]);
         List list = (List) Phone.screen(subs[i]);
         assertEquals(subs[i + 1], entries(list));
         Phone.press(list, "Назад");
         main = (List) Phone.screen("Основное меню");
      }
      back(main);
   }

   @Test
   public void autoUpdateReloadsThePageOnScreenUntilTurnedOff() throws Exception {
      show("/auto.html", "A1");
      Phone.pages.put("/auto.html", html("A2"));
      menu("Меню страницы");
      Form form = autoUpdateForm();
      Gauge period = (Gauge) form.get(0);
      period.setValue(3);
      // setValue does not notify listeners in LCDUI, so the test calls itemStateChanged itself to
      // refresh the period label.
      Phone.browser.menu.itemStateChanged(period);
      assertEquals("Период 10c", period.getLabel());
      save(form, true);
      // With the 1 s period saved, the timer reloads the page and the new title appears.
      Phone.waitFor(() -> Phone.browser.page.title.equals("A2"));
      // "Отмена" keeps the stored period and the running timer
      Phone.pages.put("/auto.html", html("A3"));
      form = autoUpdateForm();
      ((Gauge) form.get(0)).setValue(50);
      ((ChoiceGroup) form.get(1)).setSelectedIndex(0, false);
      Phone.press(form, "Отмена");
      Phone.waitFor(() -> Phone.browser.page.title.equals("A3"));
      form = autoUpdateForm();
      // The form reopens with the stored period and switch, not the values edited before Отмена.
      assertEquals(1, ((Gauge) form.get(0)).getValue());
      assertTrue(((ChoiceGroup) form.get(1)).isSelected(0));
      save(form, false);
      Phone.pages.put("/auto.html", html("A4"));
      Thread.sleep(2500);
      // With auto-update off, A4 is not fetched within 2.5 s.
      assertEquals("A3", Phone.browser.page.title);
      back((List) Phone.screen("Меню страницы"));
   }

   @Test
   public void reloadAsksOnlyForPagesOfThePageServer() throws Exception {
      Phone.browser.openUrl("internal:bookmarks");
      PageRequest last = Phone.browser.activeRequest;
      Phone.browser.loadUrl("x:reload");
      Thread.sleep(500);
      // A reload of the internal bookmarks page starts no request; activeRequest stays the same
      // object.
      assertSame(last, Phone.browser.activeRequest);
   }

   @Test
   public void backgroundModeKeepsTheAutoUpdateRunningAndPauseStopsIt() throws Exception {
      show("/bg.html", "B1");
      menu("Меню страницы");
      save(autoUpdateForm(), true);
      back((List) Phone.screen("Меню страницы"));
      Phone.pages.put("/bg.html", html("B2"));
      List main = menu();
      Phone.choose(main, "Фоновый режим");
      // Background mode locks the page loader while the menu stays open, yet the timed reload
      // still runs.
      assertTrue(Phone.browser.pageLoader.locked);
      Phone.waitFor(() -> Phone.browser.page.title.equals("B2"));
      assertTrue(Phone.browser.pageLoader.locked);
      Phone.choose(main, "Назад");
      Phone.waitFor(() -> Phone.current() == Phone.browser && !Phone.browser.pageLoader.locked);
      Phone.browser.midlet.pauseApp();
      // Pausing the midlet turns auto-update off, so B3 is not loaded within the 2 s that follow.
      assertFalse(Phone.browser.menu.autoUpdateEnabled);
      Thread.sleep(300);
      Phone.pages.put("/bg.html", html("B3"));
      Thread.sleep(2000);
      assertEquals("B2", Phone.browser.page.title);
   }

   @Test
   public void trafficScreenShowsTheBytesServedAndResets() throws Exception {
      Form form = traffic();
      Phone.press(form, "Сброс");
      Phone.waitFor(() -> Phone.current() != form && Phone.current() instanceof Form);
      // Row 1 shows incoming and outgoing bytes as in/out.
      assertEquals("0 б/0 б", Phone.text((Form) Phone.current(), 1));
      Phone.press(Phone.current(), "Ok");
      back((List) Phone.screen("Утилиты"));
      show("/traffic.html", "T1");
      // Incoming bytes equal the converted page PageServer builds from the same HTML and URL;
      // outgoing bytes equal the length of Messages.server, "/" and the page URL joined.
      assertEquals(new PageServer(html("T1"), new URL(Phone.url("/traffic.html"))).convert().length, BrowserState.trafficIn);
      assertEquals((Messages.server + "/" + Phone.url("/traffic.html")).length(), BrowserState.trafficOut);
      Form shown = traffic();
      assertEquals(BrowserState.trafficIn + " б/" + BrowserState.trafficOut + " б", Phone.text(shown, 1));
      Phone.press(shown, "Ok");
      back((List) Phone.screen("Утилиты"));
   }

   @Test
   public void trafficScreenSwitchesToKilobytesFrom102400Bytes() throws Exception {
      BrowserState.trafficIn = 102400;
      // 102400 bytes shows as 100 Кб while 102399 stays in bytes; with the download counters
      // zeroed the total is 204799 bytes, and integer division by 1024 gives 199 Кб.
      BrowserState.trafficOut = 102399;
      DownloadController.trafficIn = 0;
      DownloadController.trafficOut = 0;
      Form form = traffic();
      assertEquals("Траффик за сеанс: 199 Кб из них:", Phone.text(form, 0));
      assertEquals("100 Кб/102399 б", Phone.text(form, 1));
      Phone.press(form, "Ok");
      back((List) Phone.screen("Утилиты"));
   }

   @Test
   public void clearingTheCacheFetchesACachedPageAnew() throws Exception {
      show("/c.html", "C1");
      Phone.pages.put("/c.html", html("C2"));
      Phone.choose(menu("Утилиты"), "Очистить кэш");
      // Нет keeps the cache, so the page still shows C1 though the server now serves C2.
      Phone.press(Phone.screen("Вы уверены?"), "Нет");
      back((List) Phone.screen("Утилиты"));
      Phone.browser.openUrl(Phone.url("/c.html"));
      assertEquals("C1", Phone.browser.page.title);
      Phone.choose(menu("Утилиты"), "Очистить кэш");
      Phone.press(Phone.screen("Вы уверены?"), "Да");
      back((List) Phone.screen("Утилиты"));
      // After Да the page is fetched anew and shows C2.
      show("/c.html", "C2");
      // the browser's own command
      Phone.pages.put("/c.html", html("C3"));
      Phone.browser.keyPressed(-7);
      // The Команды screen has its own cache clearing command, checked the same way with C3.
      Phone.choose((List) Phone.screen("Команды"), "Очистить кэш");
      Phone.press(Phone.screen("Вы уверены?"), "Да");
      Phone.waitFor(() -> Phone.current() == Phone.browser);
      show("/c.html", "C3");
   }

   @Test
   public void linkMenuOpensTheFocusedLinkInTheExternalBrowser() throws Exception {
      StringBuffer told = new StringBuffer();
      // The emulator's Message listener collects reported texts; opening the link externally
      // reports its URL after ": ".
      org.microemu.app.ui.Message.addListener((level, title, text, e) -> told.append(text + "\n"));
      show("/ext.html", "E1");
      // One DOWN focuses the O link, whose URL is expected.
      Phone.browser.keyPressed(Phone.browser.getKeyCode(Canvas.DOWN));
      List links = menu("Меню ссылки");
      Phone.choose(links, "Открыть внешним браузером");
      String url = Phone.url("/one.html");
      Phone.waitFor(() -> told.indexOf(": " + url + "\n") > 0);
      back(links);
   }
}
