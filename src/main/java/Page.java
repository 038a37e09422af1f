import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * A page as the page server sent it, read tag by tag with ResponseParser and laid out in words.
 */
public final class Page {
   public final String url;
   public String title = "";
   /** the raw tag stream */
   public byte[] data;
   /** what the focus moves over: links (their URL as sent, "0/" first) and visible form fields */
   public final Links links = new Links();
   public int focusedLink = -1;
   /** every form field, hidden ones too */
   public final Vector fields = new Vector();
   /** text runs: Object[] {text or the field, Integer focus index or -1} */
   private final Vector runs = new Vector();
   /** laid out words: Object[] {text, int[] {x, y, focus index}} */
   public final Vector words = new Vector();
   public int width;
   public int height;
   private int x, y;

   public static final class Links extends Vector {
      public final String urlAt(int i) {
         Object o = elementAt(i);
         return o instanceof String ? (String)o : null;
      }
   }

   public Page(String url) {
      this.url = url;
   }

   public Page(String url, byte[] data) throws IOException {
      this(url);
      this.data = data;
      ResponseParser parser = new ResponseParser(new ByteArrayInputStream(data), true);
      parser.readHeader();
      title = parser.title;
      // link holds the index of the last 'L' tag. Only the next 'T' run gets that index, and then
      // it resets to -1.
      int link = -1, option = 0;
      // Fields before any 'F' tag submit to the page's own URL.
      String action = url;
      FormField select = null;
      while(parser.hasMore) {
         ParseState tag = parser.readTag();
         switch(tag.type) {
         case 'T':
            runs.addElement(new Object[] {new String(tag.chars, 0, tag.index), new Integer(link)});
            link = -1;
            break;
         case 'L':
            link = links.size();
            links.addElement(new String(tag.chars, 0, tag.index));
            break;
         case 'F':
            action = tag.alt;
            break;
         case 'x':
         case 'h':
         case 'u':
            addField(new FormField(tag.type, tag.key, tag.value, action));
            break;
         case 's':
            select = new FormField('s', tag.key, null, action);
            // weight is used as the option count and bold as multiple choice.
            select.setOptions(tag.weight, tag.bold);
            option = 0;
            addField(select);
            break;
         case 'o':
            // 'o' tags fill the last 's' field in order, 50 to a group: option 73 goes to group 1,
            // index 23.
            select.values[option / 50][option % 50] = tag.key;
            select.items[option / 50][option % 50] = tag.value;
            select.selections[option / 50][option % 50] = tag.bold;
            option++;
            break;
         }
      }
      // The first link or field is focused when there is one.
      if(links.size() > 0) focusedLink = 0;
   }

   private void addField(FormField field) {
      fields.addElement(field);
      // Hidden fields are kept only for submitting; they are never drawn or focused.
      if(field.type == 'h') return;
      // The run's focus index is the field's position in links, so paint and move find it.
      runs.addElement(new Object[] {field, new Integer(links.size())});
      links.addElement(field);
   }

   /** Adds a link with its text on a line of its own. */
   public final void addLink(String href, String text) {
      runs.addElement(new Object[] {text + "\n", new Integer(links.size())});
      // The "0/" prefix is what activate and focusedUrl strip off to get href back.
      links.addElement("0/" + href);
      focusedLink = 0;
   }

   /** The text a field shows on the page. */
   public static String label(FormField field) {
      // A text field shows "[abc]". A select with "A" and "B" chosen shows "[A, B ▼]"; the length
      // > 1 test skips the comma after "[".
      if(field.type != 's') return "[" + field.value + "]";
      StringBuffer sb = new StringBuffer("[");
      for(int g = 0; g < field.items.length; g++) {
         for(int i = 0; i < field.items[g].length; i++) {
            if(field.selections[g][i]) sb.append(sb.length() > 1 ? ", " : "").append(field.items[g][i]);
         }
      }
      return sb.append(" \u25bc]").toString();
   }

   /** Breaks the runs into words and lines that fit the width. */
   public final void layout(Font font, int width) {
      this.width = width;
      words.removeAllElements();
      x = 0;
      y = 0;
      for(int r = 0; r < runs.size(); r++) {
         Object[] run = (Object[])runs.elementAt(r);
         int focus = ((Integer)run[1]).intValue();
         if(run[0] instanceof FormField) {
            place(font, label((FormField)run[0]), focus);
            continue;
         }
         String text = (String)run[0];
         int start = 0;
         for(int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A space stays on the end of its word and counts in its width. A newline ends the
            // line but is not drawn.
            if(c == ' ' || c == '\n') {
               int end = c == ' ' ? i + 1 : i;
               if(end > start) place(font, text.substring(start, end), focus);
               // Newlines in a row add no blank lines, because the line only breaks when it has
               // words.
               if(c == '\n' && x > 0) {
                  x = 0;
                  y += font.getHeight();
               }
               start = i + 1;
            }
         }
         if(start < text.length()) place(font, text.substring(start), focus);
      }
      // The height includes the last line, even when it is empty.
      height = y + font.getHeight();
   }

   private void place(Font font, String word, int focus) {
      int w = font.stringWidth(word);
      // A word wider than the whole width is still placed, on a line of its own.
      if(x > 0 && x + w > width) {
         x = 0;
         y += font.getHeight();
      }
      words.addElement(new Object[] {word, new int[] {x, y, focus}});
      x += w;
   }

   /** The top of the first word of a link or field. */
   public final int top(int focus) {
      // Gives 0 when the link has no words, for example a link with no text run after it.
      for(int i = 0; i < words.size(); i++) {
         int[] at = (int[])((Object[])words.elementAt(i))[1];
         if(at[2] == focus) return at[1];
      }
      return 0;
   }
}
