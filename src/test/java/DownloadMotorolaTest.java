import org.junit.BeforeClass;
import org.junit.Test;

/** The download manager on the Motorola profile (DownloadTask, com.motorola.io): no Range, the whole file again. */
public class DownloadMotorolaTest {
   @BeforeClass
   public static void boot() throws Exception {
      Phone.boot(1, 1);
      DownloadTest.serve();
   }

   @Test
   public void loadsAndResumesByteForByte() throws Exception {
      // No Range is expected, because this profile sends none and fetches the whole file again.
      DownloadTest.loadAndResume("a/", null);
   }
}
