/*
 * Holds the fields of one tag decoded by ResponseParser, which reuses a single instance and calls
 * reset before each tag.
 */
import java.io.DataInputStream;

public final class ParseState {
   public char type = '-';
   public int size;
   public byte[] data;
   public DataInputStream input;
   public char[] chars = new char[512];
   public int index;
   public short font;
   public short style;
   public String text;
   public int width;
   public int height;
   public String href;
   public int x;
   public String alt;
   public int level;
   public String name;
   public String key;
   public String value;
   public boolean flag;
   public boolean bold;
   public boolean underline;
   public short weight;
   public char prevType;

   /**
    * reset leaves href, size, index, underline and the chars buffer untouched, so those fields
    * keep earlier values unless the new tag sets them.
    */
   public final void reset() {
      this.input = null;
      this.type = '-';
      this.font = 0;
      this.text = null;
      this.data = null;
      this.width = 0;
      this.height = 0;
      this.alt = null;
      this.level = 0;
      this.name = null;
      this.key = null;
      this.value = null;
      this.weight = 0;
      this.flag = false;
      this.bold = false;
      this.x = 0;
      this.style = 0;
      this.prevType = '-';
   }
}
