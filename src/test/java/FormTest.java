/*
 * Checks HTML form handling end to end, and two editor classes on their own. boot serves a page
 * with two forms and an /echo handler whose title repeats the query it receives, so the submitted
 * fields can be read from the browser's page title. The main test moves focus with DOWN, opens
 * each field's editor with FIRE, edits it and closes it back to the browser; the other tests build
 * ItemList and PhoneTextBox directly.
 */
import static org.junit.Assert.*;

import java.io.OutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Page forms on the JSR-75 profile: fields edited in their editors and submitted through the page server. */
public class FormTest {
   @BeforeClass
   public static void boot() throws Exception {
      Phone.boot(3, 3);
      // the page that receives the form shows the query it got as its title
      Phone.site.createContext("/echo", ex -> {
         // The raw query keeps its percent-encoding, so the title shows the fields exactly as
         // sent.
         byte[] body = ("<title>" + ex.getRequestURI().getRawQuery() + "</title>").getBytes("UTF-8");
         ex.sendResponseHeaders(200, body.length);
         try (OutputStream out = ex.getResponseBody()) { out.write(body); }
      });
      StringBuilder form = new StringBuilder("<title>Form</title><form action=\"/echo\"><input name=t value=abc>"
            + "<input name=e><input type=hidden name=h value=1><select name=s><option>one<option value=2>two</select>"
            + "<select name=m multiple><option>x<option selected>y<option>z</select><select name=l>");
      for (int i = 0; i < 60; i++) form.append("<option>o" + i);
      // The second form's z field is focusable, yet the echoed query carries no z.
      Phone.pages.put("/form.html", form + "</select><input type=submit name=go value=Go></form>"
            + "<form action=/other><input name=z value=no></form>");
   }

   static void key(int action) {
      Phone.browser.keyPressed(Phone.browser.getKeyCode(action));
   }

   static <T> T open(Class<T> type, String title) throws Exception {
      key(Canvas.FIRE);
      return type.cast(Phone.screen(title));
   }

   static void close(Displayable d, String command) throws Exception {
      Phone.press(d, command);
      Phone.waitFor(() -> Phone.current() == Phone.browser);
   }

   @Test
   public void formIsFilledInAndSubmittedThroughThePageServer() throws Exception {
      Phone.browser.openUrl(Phone.url("/form.html"));
      Phone.waitFor(() -> Phone.browser.page.title.equals("Form"));
      Page page = Phone.browser.page;
      // Seven focusable fields: t, e, s, m, l, go and z; the hidden h is not one of them but is
      // still submitted.
      assertEquals(7, page.links.size());
      assertEquals("[one \u25bc]", Page.label((FormField) page.links.elementAt(2)));
      TextBox t = open(TextBox.class, "t");
      assertEquals("abc", t.getString());
      t.setString("Да 1");
      close(t, "OK");
      assertEquals("[Да 1]", Page.label((FormField) page.links.elementAt(0)));
      t = open(TextBox.class, "t");
      t.setString("lost");
      close(t, "Назад");
      key(Canvas.DOWN);
      close(open(TextBox.class, "e"), "OK");
      key(Canvas.DOWN);
      List s = open(List.class, "s");
      // Option two has value 2, which is what gets sent; options without a value send their text,
      // as l=o55 shows.
      s.setSelectedIndex(1, true);
      close(s, "OK");
      key(Canvas.DOWN);
      List m = open(List.class, "m");
      assertTrue(m.isSelected(1));
      m.setSelectedIndex(0, true);
      m.setSelectedIndex(1, false);
      m.setSelectedIndex(2, true);
      close(m, "OK");
      assertEquals("[x, z \u25bc]", Page.label((FormField) page.links.elementAt(3)));
      key(Canvas.DOWN);
      List l = open(List.class, "l");
      // Group 0 shows o0 to o49 with the next-group entry at index 50; choosing it refills the
      // same List with o50 to o59 plus that entry, 11 rows, o55 at 5.
      assertEquals("Далее...", l.getString(50));
      l.setSelectedIndex(50, true);
      Phone.press(l, "OK");
      Phone.waitFor(() -> l.size() == 11 && "o55".equals(l.getString(5)));
      l.setSelectedIndex(5, true);
      close(l, "OK");
      key(Canvas.DOWN);
      key(Canvas.FIRE);
      Phone.waitFor(() -> Phone.browser.page.url.contains("/echo"));
      // Cyrillic goes out as percent-encoded UTF-8 and the space as %20; the empty e still sends
      // e=, and m repeats once per selected option.
      assertEquals("t=%D0%94%D0%B0%201&e=&h=1&s=2&m=x&m=z&l=o55&go=Go", Phone.browser.page.title);
   }

   @Test
   public void itemListShowsOneGroupWithANextEntryOnlyForLongSingleSelects() {
      // Each case: option count, multiple flag, group shown, expected rows. 51 single-select
      // options give 50 plus the next entry in group 0, and o50 plus it in group 1; a multiple
      // select of 51 shows 50 with no next entry.
      int[][] cases = {{51, 0, 0, 51}, {51, 0, 1, 2}, {50, 0, 0, 50}, {51, 1, 0, 50}, {0, 0, 0, 0}};
      for (int[] c : cases) {
         FormField model = new FormField('s', "n", null, "a");
         model.setOptions(c[0], c[1] == 1);
         // Option i goes to group i/50, slot i%50, so option 50 opens group 1.
         for (int i = 0; i < c[0]; i++) model.items[i / 50][i % 50] = "o" + i;
         if (c[0] > 0) model.selections[c[2]][0] = true;
         model.group = c[2];
         ItemList list = new ItemList("n", c[1] == 1 ? Choice.MULTIPLE : Choice.EXCLUSIVE, model);
         list.refreshItems();
         // A second refresh must give the same row count.
         list.refreshItems();
         assertEquals(c[3], list.size());
         if (c[0] == 0) continue;
         assertEquals("o" + c[2] * 50, list.getString(0));
         assertTrue(list.isSelected(0));
         assertEquals(c[1] == 0 && c[0] > 50, list.getString(c[3] - 1).equals("Далее..."));
      }
   }

   @Test
   public void phoneNumberBoxKeepsOnlyDigitsAndPhoneSigns() {
      PhoneTextBox box = new PhoneTextBox("n", "+7 (900) 1a2-b3", 40, TextField.PHONENUMBER, null);
      // Letters are dropped; digits, +, spaces, brackets and hyphens stay.
      assertEquals("+7 (900) 12-3", box.getString());
      box.setString("");
      assertEquals("", box.getString());
      assertEquals("a1", new PhoneTextBox("n", "a1", 40, TextField.ANY, null).getString());
   }
}
