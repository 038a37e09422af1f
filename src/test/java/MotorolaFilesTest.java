import org.junit.BeforeClass;

/** The file manager's jobs on the Motorola profile (MotorolaFileSystem). */
public class MotorolaFilesTest extends FileJobs {
   @BeforeClass
   public static void boot() throws Exception {
      // 1 and "a/" go to FileJobs.boot. "a" is one of the roots Phone.boot creates.
      boot(1, "a/");
   }
}
