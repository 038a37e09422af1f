/**
 * Device profile read at start and the browser's traffic counters for the session.
 */
public final class BrowserState {
   /** 1 flashBacklight, 2 Siemens light, 3 background mode */
   public static int defaultScreenMode;
   /** 1 Motorola, 2 Siemens, 3 JSR-75, 0 no file system */
   public static int defaultNetworkMode;
   /** bytes of page responses */
   public static long trafficIn;
   /** bytes of page requests */
   public static long trafficOut;
}
