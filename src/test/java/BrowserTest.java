/*
 * Checks the browser screen on profile 3 against pages from the harness's local site. All tests
 * share one browser, so each waits for its own page title before checking. One test adds a handler
 * that counts hits, to tell cached pages from fetched ones.
 */
import static org.junit.Assert.*;

import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The browser screen on the JSR-75 profile: start page, links, menu, cache and errors. */
public class BrowserTest {
   @BeforeClass
   public static void boot() throws Exception {
      Phone.boot(3, 3);
   }

   @Test
   public void startPageShowsTextAndLinksAndFollowsTheFocusedOne() throws Exception {
      Phone.browser.openUrl(Phone.url("/"));
      Phone.waitFor(() -> Phone.browser.page.title.equals("Start"));
      Page page = Phone.browser.page;
      assertEquals(3, page.links.size());
      assertEquals("0/" + Phone.url("/one.html"), page.links.urlAt(0));
      assertEquals(0, page.focusedLink);
      Phone.browser.keyPressed(Phone.browser.getKeyCode(javax.microedition.lcdui.Canvas.FIRE));
      Phone.waitFor(() -> Phone.browser.page.title.equals("One"));
      // PageLoader.fetch adds the request address length to trafficOut and the bytes read to
      // trafficIn, so one fetch makes both counters positive.
      assertTrue(BrowserState.trafficIn > 0 && BrowserState.trafficOut > 0);
   }

   @Test
   public void leftSoftKeyOpensTheMainMenu() throws Exception {
      Phone.browser.keyPressed(-6);
      Phone.choose((List) Phone.screen("Основное меню"), "Назад");
      Phone.waitFor(() -> Phone.current() == Phone.browser);
   }

   @Test
   public void pagesComeFromTheCacheUntilReloaded() throws Exception {
      // Every hit puts a higher number in the title, so a page with an old number must come from
      // the cache.
      AtomicInteger hits = new AtomicInteger();
      Phone.site.createContext("/count.html", ex -> {
         byte[] body = ("<title>Count " + hits.incrementAndGet() + "</title>").getBytes("UTF-8");
         ex.sendResponseHeaders(200, body.length);
         ex.getResponseBody().write(body);
         ex.close();
      });
      Phone.browser.openUrl(Phone.url("/count.html"));
      Phone.waitFor(() -> Phone.browser.page.title.equals("Count 1"));
      Phone.browser.openUrl(Phone.url("/one.html"));
      Phone.waitFor(() -> Phone.browser.page.title.equals("One"));
      // Checked without waiting: a cached page is shown at once, with no request.
      Phone.browser.openUrl(Phone.url("/count.html"));
      assertEquals("Count 1", Phone.browser.page.title);
      // The reload asks the server again, which makes the second hit.
      Phone.browser.loadUrl("internal:reload");
      Phone.waitFor(() -> Phone.browser.page.title.equals("Count 2"));
      assertEquals(2, hits.get());
   }

   @Test
   public void anUnreachableAddressShowsAnError() throws Exception {
      // Port 1 refuses the connection; fetch catches the error and shows the "Ошибка" alert with
      // the page URL.
      Phone.browser.openUrl("http://127.0.0.1:1/");
      Phone.waitFor(() -> Phone.current() instanceof Alert);
      assertTrue(((Alert) Phone.current()).getString().startsWith("Страница не загружена"));
   }
}
