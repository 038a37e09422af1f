import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResponseParser {
   private ParseState state = new ParseState();
   public boolean hasMore = true;
   private DataInputStream reader;
   private InputStream source;
   private byte[] buffer4 = new byte[4];
   private byte[] buffer = new byte['\u0600'];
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
   private boolean pending = false;

   public ResponseParser(InputStream in, boolean tm) throws IOException {
      this.source = in;
      this.reader = new DataInputStream(in);
      if(tm) {
         this.version = this.reader.readUnsignedByte();
      }
   }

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

      try {
         char tag = (char)this.reader.readUnsignedByte();
         this.state.type = tag;
      } catch (IOException e) {
         this.hasMore = false;
         return this.state;
      }

      switch(this.state.type) {
      case 43:
         this.readTag();
         this.state.flag = true;
         break;
      case 48:
         this.state.x = this.reader.readUnsignedByte();
         break;
      case 49:
         this.dataLength = this.reader.readInt();
         this.source = new CountingInputStream(this.source);
         this.reader = new DataInputStream(this.source);
         break;
      case 50:
      case 51:
         this.dataLength = this.reader.readInt();
         break;
      case 65:
         this.state.href = this.reader.readUTF();
         break;
      case 67:
         this.pending = true;
         break;
      case 68:
         this.state.font = (short)this.reader.readUnsignedShort();
         break;
      case 70:
         this.state.alt = this.reader.readUTF();
         this.state.level = this.reader.readUnsignedByte();
         this.state.name = this.reader.readUTF();
         if(this.state.name != null && this.state.name.length() == 0) {
            this.state.name = null;
         }
         break;
      case 73: {
         int imageWidth = this.reader.readUnsignedShort();
         int imageHeight = this.reader.readUnsignedShort();
         int imageSize = this.reader.readUnsignedShort();
         this.state.index = this.readString(this.state.chars);
         this.state.input = this.reader;
         this.state.width = imageWidth;
         this.state.height = imageHeight;
         this.state.size = imageSize;
         break;
      }
      case 74:
         this.state.width = this.reader.readUnsignedShort();
         this.state.height = this.reader.readUnsignedShort();
         break;
      case 75:
         this.state.width = this.reader.readUnsignedShort();
         this.state.height = this.reader.readUnsignedShort();
         this.state.style = (short)this.reader.readUnsignedShort();
         break;
      case 76:
      case 80:
      case 87:
      case 109:
         this.state.index = this.readString(this.state.chars);
         break;
      case 77:
         this.state.href = this.reader.readUTF();
         this.state.text = this.reader.readUTF();
         break;
      case 78:
         this.state.text = this.reader.readUTF();
         break;
      case 79:
         this.state.prevType = (char)this.reader.readUnsignedShort();
         this.reader.readUnsignedShort();
         this.reader.readUnsignedShort();
         break;
      case 81:
         this.hasMore = false;
         return this.state;
      case 82:
         this.state.font = (short)this.reader.readUnsignedShort();
         break;
      case 83:
         this.reader.readFully(this.buffer4);
         this.state.data = this.buffer4;
         break;
      case 84:
         this.state.index = this.readString(this.state.chars);
         break;
      case 85:
         this.state.input = this.reader;
         break;
      case 89:
         this.state.style = (short)this.reader.readUnsignedByte();
         break;
      case 92: {
         this.reader.readUnsignedShort();
         int skipLength = this.reader.readUnsignedShort();
         if(this.reader.skipBytes(skipLength) < skipLength) {
            throw new IOException("couldn\'t skip " + skipLength + " bytes when parsin extension");
         }
         break;
      }
      case 97:
      case 98:
      case 99:
      case 101:
      case 104:
      case 105:
      case 111:
      case 112:
      case 114:
      case 115:
      case 117:
      case 120:
         this.state.underline = this.pending;
         switch(this.state.type) {
         case 97:
         case 98:
         case 101:
         case 104:
         case 105:
         case 112:
         case 117:
         case 120:

        	        this.state.key = this.reader.readUTF();
        	        this.state.value = this.reader.readUTF();
                 break;
         case 99:
         case 114:
            this.state.key = this.reader.readUTF();
            this.state.value = this.reader.readUTF();
            this.state.bold = this.reader.readByte() != 0;
            break;
         case 111:
            this.state.key = this.reader.readUTF();
            this.state.value = this.reader.readUTF();
            this.state.bold = this.reader.readByte() != 0;
            
            break;
         case 115:
            this.state.key = this.reader.readUTF();
            this.state.bold = this.reader.readByte() != 0;
            this.state.weight = this.reader.readShort();
         }

         this.pending = false;
         break;
      case 107:
         this.state.prevType = (char)this.reader.readUnsignedByte();
         this.state.text = this.reader.readUTF();
         break;
      case 121:
         this.state.style = (short)this.reader.readUnsignedShort();
      }

      return this.state;
   }
}
