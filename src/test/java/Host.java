import org.microemu.app.Headless;

/**
 * Starts a MIDlet in MicroEmulator's headless host on a 240x320 device with an in-memory record
 * store. The MIDlet's classes are loaded by the system class loader, so a test sees their statics.
 */
final class Host {
   static void start(String midlet) throws Exception {
      Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system",
            "--device", "org/microemu/device/default/device240x320.xml", midlet});
   }

   interface Condition {
      boolean holds();
   }

   // Waits up to ten seconds for the condition; fails the test when it never holds.
   static void waitFor(String what, Condition condition) throws InterruptedException {
      for (int i = 0; i < 1000; ++i) {
         if (condition.holds()) {
            return;
         }
         Thread.sleep(10);
      }
      throw new AssertionError("timed out waiting for " + what);
   }
}
