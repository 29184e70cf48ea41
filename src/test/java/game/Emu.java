package game;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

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

   /** A private field of a game class, opened for a test's check. */
   static Field field(Class owner, String name) {
      try {
         Field f = owner.getDeclaredField(name);
         f.setAccessible(true);
         return f;
      } catch (NoSuchFieldException e) {
         throw new RuntimeException(e);
      }
   }

   /** The value of a private field of a game object (or a static one of its class). */
   static Object get(Object owner, String name) {
      try {
         return field(owner.getClass(), name).get(owner);
      } catch (IllegalAccessException e) {
         throw new RuntimeException(e);
      }
   }

   static void sleep(long ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
      }
   }
}
