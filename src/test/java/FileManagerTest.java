import org.junit.BeforeClass;

/** The file manager's jobs on the JSR-75 profile (JsrFileSystem). */
public class FileManagerTest extends FileJobs {
   @BeforeClass
   public static void boot() throws Exception {
      // This profile keeps the test tree on drive c:/.
      boot(3, "c:/");
   }
}
