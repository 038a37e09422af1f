import static org.junit.Assert.*;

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
      Page page = Phone.browser.page;
      assertEquals("Start", page.title);
      assertEquals(3, page.links.size());
      assertEquals("0/" + Phone.url("/one.html"), page.links.urlAt(0));
      assertEquals(0, page.focusedLink);
      Phone.browser.keyPressed(Phone.browser.getKeyCode(javax.microedition.lcdui.Canvas.FIRE));
      Phone.waitFor(() -> Phone.browser.page.title.equals("One"));
      assertTrue(BrowserState.trafficIn > 0 && BrowserState.trafficOut > 0);
   }

   @Test
   public void leftSoftKeyOpensTheMainMenu() throws Exception {
      Phone.browser.keyPressed(-6);
      Phone.choose((List) Phone.screen("Основное меню"), "Назад");
      Phone.waitFor(() -> Phone.current() == Phone.browser);
   }
}
