import org.junit.BeforeClass;

/** The same bookmark jobs on the Motorola profile, through its file API. */
public class BookmarkVendorTest extends BookmarkTest {
   @BeforeClass
   public static void boot() throws Exception {
      // Set before prepare(), so the inherited bookmark jobs work under this folder.
      root = "a/";
      Phone.boot(1, 1);
      prepare();
   }
}
