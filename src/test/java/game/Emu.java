package game;

import java.awt.image.BufferedImage;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/** Starts the real MIDlet once in headless MicroEmulator (one JVM per test class) and drives it. */
final class Emu {

   private static boolean started;

   static synchronized void start() {
      if (!started) {
         started = true;
         System.setProperty("java.awt.headless", "true");
         Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--device", "device240/device.xml", "game.Main"});
      }
      waitFor(new Check() { public boolean ok() { return Main.instance != null && display() != null; } }, 10000);
   }

   static DisplayAccess display() {
      return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
   }

   /** Presses and releases a key, leaving the frame loop time to take it. */
   static void press(int code) {
      display().keyPressed(code);
      sleep(150);
      display().keyReleased(code);
      sleep(150);
   }

   static BufferedImage screen() {
      return (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
   }

   interface Check {
      boolean ok();
   }

   /** Waits until the check holds; fails the test when it does not within the time. */
   static void waitFor(Check check, long ms) {
      long end = System.currentTimeMillis() + ms;
      while (!check.ok()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out after " + ms + " ms");
         }
         sleep(50);
      }
   }

   static void sleep(long ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
      }
   }
}
