import org.junit.BeforeClass;
import org.junit.Test;

/** The download manager on the Siemens profile (SiemensLoader, com.siemens.mp.io.file): resumes with Range. */
public class DownloadSiemensTest {
   @BeforeClass
   public static void boot() throws Exception {
      Phone.boot(2, 2);
      DownloadTest.serve();
   }

   @Test
   public void loadsAndResumesByteForByte() throws Exception {
      // The resume asks from byte 20000, the length the file was cut to.
      DownloadTest.loadAndResume("0:/", "bytes=20000-");
   }
}
