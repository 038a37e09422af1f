/*
 * Keeps the bookmark list in memory and in a record store, and supplies byte helpers: UTF-8
 * decoding and encoding into caller buffers, big-endian shorts, and whole-stream and resource
 * reads. saveBookmarks and loadBookmarks share one record layout, so what one writes the other
 * reads back field for field.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Bookmarks and the byte helpers shared by the parser and the bookmark manager.
 */
public final class Common {
   /** Object[4]: url, title, icon bytes, Byte fav */
   public static Vector bookmarks = new Vector();
   /**
    * saveBookmarks deletes and recreates the store under this name, so both methods must use the
    * same one.
    */
   private static final String STORE = "modsbm";

   public static short readShort(byte[] data, int pos) {
      // Big-endian: the bytes {0x01, 0x02} give 258.
      return (short)(((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff));
   }

   /** Decodes UTF-8 bytes into chars and returns the number of chars written. */
   public static int decodeChars(byte[] src, int off, int len, char[] dst, int dstOff) {
      int end = off + len, n = dstOff;
      while(off < end) {
         int c = src[off++] & 0xff;
         // A lead byte of 0xE0 or more takes two continuation bytes and 0xC0 or more takes one, if
         // they lie within range; any other byte, including a sequence cut off at the end, is
         // stored as its own value. The bytes D1 8F give 0x44F, and since output never exceeds the
         // input length, dst needs at most len free places.
         if(c >= 0xe0 && off + 1 < end) {
            c = ((c & 0x0f) << 12) | ((src[off] & 0x3f) << 6) | (src[off + 1] & 0x3f);
            off += 2;
         } else if(c >= 0xc0 && off < end) {
            c = ((c & 0x1f) << 6) | (src[off++] & 0x3f);
         }
         dst[n++] = (char)c;
      }
      return n - dstOff;
   }

   /** Encodes chars as UTF-8 and returns the number of bytes written. */
   public static int encodeChars(char[] src, int off, int len, byte[] dst, int dstOff) {
      int n = dstOff;
      for(int i = off; i < off + len; i++) {
         char c = src[i];
         // Chars below 0x80 take one byte, below 0x800 two, the rest three, so dst needs room for
         // up to 3 * len bytes.
         if(c < 0x80) {
            dst[n++] = (byte)c;
         } else if(c < 0x800) {
            dst[n++] = (byte)(0xc0 | (c >> 6));
            dst[n++] = (byte)(0x80 | (c & 0x3f));
         } else {
            dst[n++] = (byte)(0xe0 | (c >> 12));
            dst[n++] = (byte)(0x80 | ((c >> 6) & 0x3f));
            dst[n++] = (byte)(0x80 | (c & 0x3f));
         }
      }
      return n - dstOff;
   }

   public static byte[] defaultIcon() {
      return readResource("/file.png");
   }

   public static byte[] readResource(String name) {
      try {
         // A missing resource or any read failure gives null instead of an exception.
         return readAll(Common.class.getResourceAsStream(name));
      } catch(Exception e) {
         return null;
      }
   }

   /** Reads the stream to its end and closes it. */
   public static byte[] readAll(InputStream in) throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[512];
      int n;
      while((n = in.read(buffer, 0, buffer.length)) > 0) out.write(buffer, 0, n);
      in.close();
      return out.toByteArray();
   }

   /** Rewrites the record store with one record a bookmark. */
   public static void saveBookmarks() {
      RecordStore rs = null;
      try {
         // Deleting first makes record IDs start again at 1 in list order, which loadBookmarks
         // relies on; a missing store is ignored.
         RecordStore.deleteRecordStore(STORE);
      } catch(Exception e) {}
      try {
         rs = RecordStore.openRecordStore(STORE, true);
         for(int i = 0; i < bookmarks.size(); i++) {
            Object[] b = (Object[])bookmarks.elementAt(i);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeUTF((String)b[0]);
            dos.writeUTF((String)b[1]);
            // A null icon is stored with length 0; slot 3 must hold a Byte.
            byte[] icon = b[2] == null ? new byte[0] : (byte[])b[2];
            dos.writeInt(icon.length);
            dos.write(icon);
            dos.writeByte(((Byte)b[3]).byteValue());
            rs.addRecord(bos.toByteArray(), 0, bos.size());
         }
      } catch(Exception e) {
      } finally {
         if(rs != null) try {rs.closeRecordStore();} catch(Exception e) {}
      }
   }

   /** Reads the bookmarks saveBookmarks wrote, in their order. */
   public static void loadBookmarks() {
      RecordStore rs = null;
      try {
         rs = RecordStore.openRecordStore(STORE, true);
         // The list is replaced only once the store is open; a failure midway keeps the bookmarks
         // read up to that point.
         bookmarks = new Vector();
         // IDs run from 1 up to the next unused ID, and an ID whose record can't be read is
         // skipped.
         for(int id = 1; id < rs.getNextRecordID(); id++) {
            DataInputStream in;
            try {
               in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
            } catch(Exception e) {
               continue;
            }
            Object[] b = new Object[4];
            b[0] = in.readUTF();
            b[1] = in.readUTF();
            byte[] icon = new byte[in.readInt()];
            in.readFully(icon);
            // Length 0 turns back into a null icon, as saveBookmarks wrote it.
            b[2] = icon.length == 0 ? null : icon;
            b[3] = new Byte(in.readByte());
            bookmarks.addElement(b);
         }
      } catch(Exception e) {
      } finally {
         if(rs != null) try {rs.closeRecordStore();} catch(Exception e) {}
      }
   }
}
