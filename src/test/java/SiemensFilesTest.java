import org.junit.BeforeClass;

/** The file manager's jobs on the Siemens profile (SiemensFileSystem). */
public class SiemensFilesTest extends FileJobs {
   @BeforeClass
   public static void boot() throws Exception {
      // 2 and "0:/" go to FileJobs.boot. "0:" is one of the roots Phone.boot creates.
      boot(2, "0:/");
   }
}
