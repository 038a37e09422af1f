/*
 * Runs the browser screen. run starts the page worker thread and opens the start page. openUrl
 * serves bookmark and cached pages directly and hands every other URL to the PageLoader, while
 * show puts a finished request on screen and caches it when it carries data. paint lays the page
 * out to the screen width and draws its words between a title line and a soft-key bar, and key
 * presses move the focus over links and form fields or scroll the page. Activating a link opens
 * its URL, a field opens an editor whose OK comes back through commandAction, and a submit button
 * builds a query from its form.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * The browser screen: paints the page on screen with its focused link, moves the focus with the
 * keys, follows links, edits and submits form fields, and keeps the pages it loaded by URL.
 */
public final class BrowserCanvas extends Canvas implements Runnable, CommandListener {
   public static int mode;
   /**
    * The small system font sets the line height for layout, scrolling and both bars; paint hands
    * it to Page.layout, so drawing and layout measure words alike.
    */
   public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   /** the left soft key: the menu */
   public static BarCommand leftCommand;
   public int barHeight;
   public Browser midlet;
   public Display display;
   public MainMenuController menu;
   /** the request loading now, or the last one */
   public PageRequest activeRequest;
   /** the request whose page is on screen */
   public PageRequest shownRequest;
   public Page page;
   public PageLoader pageLoader;
   private final BarCommand rightCommand;
   /**
    * Pages by URL; only pages with data are stored, and a hit reuses the same Page object, so its
    * focused link stays where it was left.
    */
   private final Hashtable cache = new Hashtable();
   private int scroll;
   private List commandList;
   private static final Command okCommand = new Command("OK", Command.OK, 1);
   private static final Command backCommand = new Command("Назад", Command.BACK, 1);
   /**
    * Entries follow the order of runCommand's cases: index 0 is the address box, and index 7 falls
    * to the default case, which exits.
    */
   private static final String[] commands = {"Перейти по адресу", "Закладки", "Экспорт закладок",
      "Импорт закладок", "Ссылки страницы в закладки", "Очистить кэш", "Отправить ссылку по SMS", "Выход"};

   public BrowserCanvas(Browser midlet) {
      this.midlet = midlet;
      this.display = midlet.display;
      setFullScreenMode(true);
      // Two pixels of padding above and below the label: with a 14 pixel font the bar is 18 pixels
      // high, and labels are drawn 2 pixels below its top.
      barHeight = font.getHeight() + 4;
      leftCommand = new BarCommand(this, "Меню", 1);
      rightCommand = new BarCommand(this, "Команды", 2);
      leftCommand.enabled = true;
      rightCommand.enabled = true;
      // The loader is made first because the initial request is built on it; that request has no
      // URL and lets paint read activeRequest.connection before anything loads.
      pageLoader = new PageLoader(this);
      activeRequest = new PageRequest(null, pageLoader);
   }

   /** Starts the browser: its menus, the page worker and the start page. */
   public final void run() {
      menu = new MainMenuController(this);
      menu.autoUpdateScreen = this;
      // From here the loader runs on its own thread; a start page is opened only when the settings
      // name one.
      new Thread(pageLoader).start();
      display.setCurrent(this);
      if(Messages.home != null) openUrl(Messages.home);
   }

   /** Shows the page from the cache, or the bookmarks, or asks the page server for it. */
   public final void openUrl(String url) {
      display.setCurrent(this);
      // A URL ending in ":bookmarks" is built afresh from Common.bookmarks on each call; it has no
      // data, so show never caches it and a reload ignores it.
      if(url.endsWith(":bookmarks")) {
         Page bookmarks = new Page(url);
         bookmarks.title = "Закладки";
         for(int i = 0; i < Common.bookmarks.size(); i++) {
            Object[] b = (Object[])Common.bookmarks.elementAt(i);
            bookmarks.addLink((String)b[0], (String)b[1]);
         }
         PageRequest request = new PageRequest(url, pageLoader);
         request.page = bookmarks;
         show(request);
      } else if(cache.containsKey(url)) {
         PageRequest request = new PageRequest(url, pageLoader);
         request.page = (Page)cache.get(url);
         show(request);
      } else {
         loadUrl(url);
      }
   }

   /** Asks the page server for the page; the reload URL asks again for the page on screen if it came from there. */
   public final void loadUrl(String url) {
      // ":reload" stands for the page on screen; with no page, or a page without data such as the
      // bookmarks, nothing is requested.
      if(url.endsWith(":reload")) {
         if(page == null || page.data == null) return;
         url = page.url;
      }
      pageLoader.request(url);
   }

   public final void clearCache() {
      cache.clear();
   }

   final void show(PageRequest request) {
      // Only server pages, which carry data, go into the cache, keyed by the request URL; each
      // page shown starts scrolled to the top.
      if(request.page.data != null) cache.put(request.url, request.page);
      shownRequest = request;
      page = request.page;
      scroll = 0;
      // While the loader is locked the repaint is skipped; showNotify unlocks it when the canvas
      // comes back on screen.
      if(!pageLoader.locked) repaint();
   }

   public final void showAlert(String title, String text, String type) {
      Alert alert = new Alert(title, text, null, AlertType.INFO);
      // The alert stays until it is dismissed, then the display returns to this canvas.
      alert.setTimeout(Alert.FOREVER);
      display.setCurrent(alert, this);
   }

   protected final void showNotify() {
      pageLoader.lock(false);
   }

   protected final void paint(Graphics g) {
      int w = getWidth(), h = getHeight(), line = font.getHeight();
      g.setFont(font);
      g.setColor(0xffffff);
      g.fillRect(0, 0, w, h);
      if(page != null) {
         // Layout runs again only when the width changes or edited() has set it to 0; a 2 pixel
         // margin on each side leaves w - 4 for text.
         if(page.width != w - 4) page.layout(font, w - 4);
         for(int i = 0; i < page.words.size(); i++) {
            Object[] word = (Object[])page.words.elementAt(i);
            int[] at = (int[])word[1];
            // Word positions are in page coordinates; subtracting the scroll and adding one line
            // moves them below the title bar, and words above the top or starting below the bar's
            // top are skipped.
            int y = at[1] - scroll + line;
            if(y < 0 || y > h - barHeight) continue;
            int width = font.stringWidth((String)word[0]);
            // A focus index of 0 or more marks a word of a link or field; the focused one is drawn
            // white on a blue box, other links blue with an underline on the line's last pixel
            // row, plain text black.
            if(at[2] >= 0 && at[2] == page.focusedLink) {
               g.setColor(0x0000c0);
               g.fillRect(2 + at[0], y, width, line);
               g.setColor(0xffffff);
            } else {
               g.setColor(at[2] >= 0 ? 0x0000c0 : 0);
               if(at[2] >= 0) g.drawLine(2 + at[0], y + line - 1, 2 + at[0] + width, y + line - 1);
            }
            g.drawString((String)word[0], 2 + at[0], y, Graphics.TOP | Graphics.LEFT);
         }
      }
      // The bars are filled after the words, so they cover any word that reaches into them.
      g.setColor(0xe0e0e0);
      g.fillRect(0, 0, w, line);
      g.fillRect(0, h - barHeight, w, barHeight);
      g.setColor(0);
      // While a request holds a connection, the title line shows the loading text instead of the
      // page title.
      boolean loading = activeRequest.connection != null;
      g.drawString(loading ? "Загрузка..." : page == null ? "" : page.title, 2, 0, Graphics.TOP | Graphics.LEFT);
      BarCommand[] bar = {leftCommand, rightCommand};
      for(int i = 0; i < bar.length; i++) {
         if(!bar[i].enabled) continue;
         // A command with align 2 is drawn against the right edge, less its width; the other one
         // at the left.
         int x = bar[i].align == 2 ? w - bar[i].width : 0;
         g.drawString(bar[i].getLabel(), x + bar[i].padding, h - barHeight + 2, Graphics.TOP | Graphics.LEFT);
      }
   }

   protected final void keyPressed(int key) {
      // Key code -6 opens the menu and -7 the command list even with no page; every other key
      // needs a page.
      if(key == -6) {
         menu.refresh();
         return;
      }
      if(key == -7) {
         showCommands();
         return;
      }
      if(page == null) return;
      switch(getGameAction(key)) {
      case UP:
         move(-1);
         break;
      case DOWN:
         move(1);
         break;
      case LEFT:
      case RIGHT:
         // LEFT and RIGHT scroll one view height, clamped to the page: with page height 500, view
         // 200 and scroll 250, RIGHT gives min(300, 450) = 300. A page shorter than the view keeps
         // scroll 0 through Math.max.
         scroll = Math.max(0, Math.min(page.height - viewHeight(), scroll + (getGameAction(key) == LEFT ? -1 : 1) * viewHeight()));
         break;
      case FIRE:
         // The focus target is either a link string or a FormField; activate tells them apart.
         if(page.focusedLink >= 0) activate(page.links.elementAt(page.focusedLink));
         break;
      }
      repaint();
   }

   protected final void pointerPressed(int x, int y) {
      if(rightCommand.contains(x, y)) showCommands();
   }

   private int viewHeight() {
      // The view is the screen less the soft-key bar and the title line.
      return getHeight() - barHeight - font.getHeight();
   }

   /** Moves the focus to the next or previous link, or scrolls a line when there is none. */
   private void move(int step) {
      int next = page.focusedLink + step, line = font.getHeight();
      // With five links and link 3 focused, DOWN focuses link 4; if its first word sits at top 400
      // with a 14 pixel line, a view of 200 and scroll 100, then 414 > 300 and the scroll becomes
      // 214, putting that line at the bottom edge.
      if(next >= 0 && next < page.links.size()) {
         page.focusedLink = next;
         int top = page.top(next);
         if(top < scroll) scroll = top;
         if(top + line > scroll + viewHeight()) scroll = top + line - viewHeight();
      } else {
         // Past the first or last link, or on a page without links, the keys scroll one line,
         // clamped like the page scroll.
         scroll = Math.max(0, Math.min(page.height - viewHeight(), scroll + step * line));
      }
   }

   private void activate(Object target) {
      if(target instanceof String) {
         // Link strings carry a two-character prefix before the URL (addLink writes "0/"), which
         // is cut off here.
         openUrl(((String)target).substring(2));
         return;
      }
      FormField field = (FormField)target;
      Displayable editor;
      // Text fields open a text box of up to 256 characters and selects an option list; any other
      // focusable field is a submit button and sends its form at once. Hidden fields never get
      // here, because Page keeps them out of the links.
      if(field.type == 'x') {
         editor = new PhoneTextBox(field.name, field.value, 256, TextField.ANY, field);
      } else if(field.type == 's') {
         ItemList list = new ItemList(field.name, field.multiSelect ? Choice.MULTIPLE : Choice.EXCLUSIVE, field);
         list.refreshItems();
         editor = list;
      } else {
         submit(field);
         return;
      }
      // Both kinds of editor report to commandAction, which writes the result into the field the
      // editor holds.
      editor.addCommand(okCommand);
      editor.addCommand(backCommand);
      editor.setCommandListener(this);
      display.setCurrent(editor);
   }

   /** Sends the values of the button's form, as a query on its action, through the page server. */
   private void submit(FormField button) {
      StringBuffer query = new StringBuffer();
      for(int i = 0; i < page.fields.size(); i++) {
         FormField field = (FormField)page.fields.elementAt(i);
         // Only named fields of the button's own form, those with the same action, are sent; of
         // the submit buttons only the pressed one adds its name and label.
         if(!field.action.equals(button.action) || field.name == null || field.name.length() == 0) continue;
         if(field.type == 's') {
            // A select adds one pair for each chosen option across all its groups, so a multiple
            // select can repeat its name.
            for(int g = 0; g < field.items.length; g++) {
               for(int j = 0; j < field.items[g].length; j++) {
                  if(field.selections[g][j]) addValue(query, field.name, field.values[g][j]);
               }
            }
         } else if(field.type != 'u' || field == button) {
            addValue(query, field.name, field.value);
         }
      }
      // The query joins the action with "?", or with "&" when the action already has one: action
      // "/s?a=1" whose only field q holds "x y" gives "/s?a=1&q=x%20y".
      loadUrl(button.action + (button.action.indexOf('?') < 0 ? "?" : "&") + query);
   }

   private static void addValue(StringBuffer query, String name, String value) {
      // Pairs are separated by '&', and the first pair gets none.
      if(query.length() > 0) query.append('&');
      encode(query, name);
      query.append('=');
      encode(query, value);
   }

   private static void encode(StringBuffer out, String text) {
      char[] chars = text.toCharArray();
      // encodeChars writes at most three bytes per char, so three times the char count always
      // holds the result.
      byte[] bytes = new byte[chars.length * 3];
      int n = Common.encodeChars(chars, 0, chars.length, bytes, 0);
      for(int i = 0; i < n; i++) {
         int b = bytes[i] & 0xff;
         // Only ASCII letters, digits and "-_.~" pass as they are; every other byte becomes %XX in
         // upper-case hex, so "я" (bytes D1 8F) becomes "%D1%8F".
         if(b < 128 && (Character.isDigit((char)b) || Character.isLowerCase((char)b) || Character.isUpperCase((char)b) || "-_.~".indexOf(b) >= 0)) {
            out.append((char)b);
         } else {
            out.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
         }
      }
   }

   /** The focused link's URL, or the page's URL when no link is focused. */
   private String focusedUrl() {
      // A focused form field has no URL string, so the page's own URL is used instead; with no
      // page the result is empty.
      String url = page == null || page.focusedLink < 0 ? null : page.links.urlAt(page.focusedLink);
      return url != null ? url.substring(2) : page == null ? "" : page.url;
   }

   private void showCommands() {
      // A fresh list is built on each call and kept in commandList, so commandAction can tell its
      // selections apart from the other screens.
      commandList = new List("Команды", Choice.IMPLICIT, commands, null);
      commandList.addCommand(backCommand);
      commandList.setCommandListener(this);
      display.setCurrent(commandList);
   }

   public final void commandAction(Command c, Displayable d) {
      // Back from any screen returns to the page without applying what was edited.
      if(c == backCommand) {
         display.setCurrent(this);
      } else if(d == commandList) {
         runCommand(commandList.getSelectedIndex());
      } else if(d instanceof ItemList) {
         ItemList list = (ItemList)d;
         FormField field = list.model;
         boolean[] chosen = field.selections[field.group];
         int selected = list.getSelectedIndex();
         // In a single select, an index past the shown group's options moves on to the next group
         // and wraps: with 120 options (groups of 50, 50 and 20), group 2 goes back to 0.
         if(!field.multiSelect && selected >= chosen.length) {
            field.group = (field.group + 1) % field.items.length;
            list.refreshItems();
            return;
         }
         // A single select clears every group first, so exactly one option of the whole field ends
         // up chosen; a multiple select copies only the shown group's checks and leaves the other
         // groups as they were.
         for(int g = 0; g < field.selections.length && !field.multiSelect; g++) {
            for(int i = 0; i < field.selections[g].length; i++) field.selections[g][i] = false;
         }
         for(int i = 0; i < chosen.length; i++) chosen[i] = field.multiSelect ? list.isSelected(i) : i == selected;
         edited();
      } else if(d instanceof PhoneTextBox) {
         PhoneTextBox box = (PhoneTextBox)d;
         // A text box with a field edits that field; a box without one is either the phone number
         // box of the SMS command or the address box.
         if(box.field != null) {
            box.field.value = box.getString();
            edited();
         } else if(box.getConstraints() == TextField.PHONENUMBER) {
            // The sender starts only once the switch to the browser is done, so its alert comes last.
            display.setCurrent(this);
            final SmsSender sender = new SmsSender(this, box.getString(), focusedUrl());
            display.callSerially(new Runnable() { public void run() { sender.start(); } });
         } else {
            openUrl(box.getString());
         }
      }
   }

   private void edited() {
      // Width 0 makes the next paint lay the page out again, so the field's new label is measured
      // and drawn.
      page.width = 0;
      display.setCurrent(this);
   }

   private void runCommand(int index) {
      PhoneTextBox box = null;
      switch(index) {
      case 0:
         box = new PhoneTextBox("Адрес", page == null ? "http://" : page.url, 255, TextField.URL, null);
         break;
      case 1:
         openUrl("internal:bookmarks");
         return;
      case 2:
         display.setCurrent(this);
         menu.exportBookmarks(this);
         return;
      case 3:
         menu.importBookmarks(this);
         return;
      case 4:
         // Links are bookmarked only from a page that came from the server; otherwise the command
         // just returns to the page.
         if(shownRequest == null || shownRequest.page.data == null) display.setCurrent(this);
         else menu.bookmarkPageLinks(this);
         return;
      case 5:
         menu.confirmClearCache(this);
         return;
      case 6:
         // The phone box takes up to 20 characters; its OK sends the focused URL by SMS.
         box = new PhoneTextBox("Номер телефона", "", 20, TextField.PHONENUMBER, null);
         break;
      default:
         // Index 7, and any index beyond it, exits the application.
         midlet.destroyApp(true);
         midlet.notifyDestroyed();
         return;
      }
      box.addCommand(okCommand);
      box.addCommand(backCommand);
      box.setCommandListener(this);
      display.setCurrent(box);
   }
}
