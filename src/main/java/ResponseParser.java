/*
 * Decodes a binary page stream made of an optional leading version byte, a fixed header read by
 * readHeader, and then a sequence of tags. Each tag is a one-byte type code followed by a payload
 * whose layout depends on that code. Every readTag call overwrites and returns the same
 * ParseState, so a caller must use its fields before the next call. hasMore turns false at end of
 * input or at a 'Q' tag.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResponseParser {
   private ParseState state = new ParseState();
   public boolean hasMore = true;
   private DataInputStream reader;
   private InputStream source;
   private byte[] buffer4 = new byte[4];
   /**
    * This is the staging area for readString, and its 1536 bytes cap the length of such a string.
    */
   private byte[] buffer = new byte[1536];
   public int version;
   public int dataLength;
   public int contentLength;
   public int width;
   public int height;
   public byte kind;
   public int left;
   public int count;
   public int depth;
   public int top;
   public int right;
   public int extra;
   public String title;
   /**
    * Set by a 'C' tag and consumed by the next attribute tag as its underline value.
    */
   private boolean pending = false;

   public ResponseParser(InputStream in, boolean readVersion) throws IOException {
      this.source = in;
      this.reader = new DataInputStream(in);
      if(readVersion) {
         this.version = this.reader.readUnsignedByte();
      }
   }

   /**
    * The field order is fixed, and several unsigned shorts and one int are read only to be
    * skipped. The version decides what follows: version 5 reads extra but not kind. Without a
    * version byte, version stays 0 and neither is read.
    */
   public final void readHeader() throws IOException {
      this.contentLength = this.reader.readInt();
      this.width = this.reader.readUnsignedShort();
      this.reader.readUnsignedShort();
      this.height = this.reader.readUnsignedShort();
      this.depth = this.reader.readUnsignedShort();
      this.reader.readUnsignedShort();
      this.reader.readInt();
      this.left = this.reader.readUnsignedShort();
      this.top = this.reader.readUnsignedShort();
      this.right = this.reader.readUnsignedShort();
      this.reader.readUnsignedShort();
      this.count = this.reader.readUnsignedShort();
      if(this.version > 4) {
         this.extra = this.reader.readUnsignedShort();
      }

      if(this.version > 5) {
         this.kind = this.reader.readByte();
      }

      this.title = this.reader.readUTF();
   }

   /**
    * Reads an unsigned-short byte count and then that many bytes, decodes them into target with
    * Common.decodeChars and returns its result. A count above 1536 fails before anything is read.
    */
   private int readString(char[] target) throws IOException {
      int length = this.reader.readUnsignedShort();
      if(length > this.buffer.length) {
         throw new IOException("string of " + length + " bytes exceeds buffer");
      }
      this.reader.readFully(this.buffer, 0, length);
      return Common.decodeChars(this.buffer, 0, length, target, 0);
   }

   public final ParseState readTag() throws IOException {
      this.state.reset();

      // A failure reading the type byte is taken as end of input: hasMore becomes false and the
      // state comes back with type '-'. Failures inside a payload propagate to the caller.
      try {
         this.state.type = (char)this.reader.readUnsignedByte();
      } catch (IOException e) {
         this.hasMore = false;
         return this.state;
      }

      switch(this.state.type) {
      case '+':
         // A '+' prefix decodes the following tag into the same state and then marks it with flag.
         // The nested call's reset clears flag, so it has to be set afterwards.
         this.readTag();
         this.state.flag = true;
         break;
      case '0':
         this.state.x = this.reader.readUnsignedByte();
         break;
      case '1':
         this.dataLength = this.reader.readInt();
         // From here on the source is wrapped in a CountingInputStream. DataInputStream does no
         // read-ahead, so rewrapping it loses no bytes.
         this.source = new CountingInputStream(this.source);
         this.reader = new DataInputStream(this.source);
         break;
      case '2':
      case '3':
         this.dataLength = this.reader.readInt();
         break;
      case 'A':
         this.state.href = this.reader.readUTF();
         break;
      case 'C':
         this.pending = true;
         break;
      case 'D':
         this.state.font = (short)this.reader.readUnsignedShort();
         break;
      case 'F':
         this.state.alt = this.reader.readUTF();
         this.state.level = this.reader.readUnsignedByte();
         this.state.name = this.reader.readUTF();
         if(this.state.name != null && this.state.name.length() == 0) {
            this.state.name = null;
         }
         break;
      case 'I': {
         int imageWidth = this.reader.readUnsignedShort();
         int imageHeight = this.reader.readUnsignedShort();
         int imageSize = this.reader.readUnsignedShort();
         this.state.index = this.readString(this.state.chars);
         // The live reader is handed out through state.input. The image bytes after the name are
         // not consumed here, so the caller has to read them before the next readTag.
         this.state.input = this.reader;
         this.state.width = imageWidth;
         this.state.height = imageHeight;
         this.state.size = imageSize;
         break;
      }
      case 'J':
         this.state.width = this.reader.readUnsignedShort();
         this.state.height = this.reader.readUnsignedShort();
         break;
      case 'K':
         this.state.width = this.reader.readUnsignedShort();
         this.state.height = this.reader.readUnsignedShort();
         this.state.style = (short)this.reader.readUnsignedShort();
         break;
      case 'L':
      case 'P':
      case 'W':
      case 'm':
         this.state.index = this.readString(this.state.chars);
         break;
      case 'M':
         this.state.href = this.reader.readUTF();
         this.state.text = this.reader.readUTF();
         break;
      case 'N':
         this.state.text = this.reader.readUTF();
         break;
      case 'O':
         // The first unsigned short is kept as prevType and the next two are skipped.
         this.state.prevType = (char)this.reader.readUnsignedShort();
         this.reader.readUnsignedShort();
         this.reader.readUnsignedShort();
         break;
      case 'Q':
         this.hasMore = false;
         return this.state;
      case 'R':
         this.state.font = (short)this.reader.readUnsignedShort();
         break;
      case 'S':
         this.reader.readFully(this.buffer4);
         // data points at the shared four-byte buffer, which the next 'S' tag overwrites.
         this.state.data = this.buffer4;
         break;
      case 'T':
         this.state.index = this.readString(this.state.chars);
         break;
      case 'U':
         this.state.input = this.reader;
         break;
      case 'Y':
         this.state.style = (short)this.reader.readUnsignedByte();
         break;
      case '\\': {
         // An extension record is a skipped short, then a length, then that many payload bytes
         // that are skipped whole; skipping fewer bytes is an error.
         this.reader.readUnsignedShort();
         int skipLength = this.reader.readUnsignedShort();
         if(this.reader.skipBytes(skipLength) < skipLength) {
            throw new IOException("couldn\'t skip " + skipLength + " bytes when parsin extension");
         }
         break;
      }
      case 'a':
      case 'b':
      case 'c':
      case 'e':
      case 'h':
      case 'i':
      case 'o':
      case 'p':
      case 'r':
      case 's':
      case 'u':
      case 'x':
         // Every attribute tag takes its underline from a preceding 'C' and clears it afterwards.
         // 'c', 'r' and 'o' add a bold byte, and 's' reads a key, a bold byte and a signed weight
         // but no value.
         this.state.underline = this.pending;
         switch(this.state.type) {
         case 'a':
         case 'b':
         case 'e':
         case 'h':
         case 'i':
         case 'p':
         case 'u':
         case 'x':

        	        this.state.key = this.reader.readUTF();
        	        this.state.value = this.reader.readUTF();
                 break;
         case 'c':
         case 'r':
            this.state.key = this.reader.readUTF();
            this.state.value = this.reader.readUTF();
            this.state.bold = this.reader.readByte() != 0;
            break;
         case 'o':
            this.state.key = this.reader.readUTF();
            this.state.value = this.reader.readUTF();
            this.state.bold = this.reader.readByte() != 0;
            
            break;
         case 's':
            this.state.key = this.reader.readUTF();
            this.state.bold = this.reader.readByte() != 0;
            this.state.weight = this.reader.readShort();
         }

         this.pending = false;
         break;
      case 'k':
         this.state.prevType = (char)this.reader.readUnsignedByte();
         this.state.text = this.reader.readUTF();
         break;
      case 'y':
         this.state.style = (short)this.reader.readUnsignedShort();
      }

      // Unknown type codes return with only type set and no payload consumed.
      return this.state;
   }
}
