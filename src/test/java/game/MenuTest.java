/*
 * Drives the emulated MIDlet through its main menu. toMenu brings the shared canvas to state 100,
 * either by answering the splash sound prompt on a fresh start or by resetting a running world.
 * The tests then act only through key presses and MIDletBridge host calls. Canvas and World are
 * static and carry over between tests, which is why toMenu branches on c.state.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

   /** Starts the MIDlet and answers the sound prompt, up to the main menu. */
   static GameCanvas toMenu() {
      // State 0 is taken as the fresh start, where the splash has not been answered yet.
      Emu.start();
      final GameCanvas c = Main.canvas;
      if (c.state == 0) {
         // Waits up to 5 s for splash screen 4, the sound prompt that -7 then answers.
         Emu.waitFor(new Emu.Check() { public boolean ok() { return SplashScreen.screen == 4; } }, 5000);
         Emu.press(-7);
      } else {
         c.activeWorld.resetToMenu();
      }
      // Both branches meet here and wait up to 10 s for state 100, the main menu.
      Emu.waitFor(new Emu.Check() { public boolean ok() { return c.state == 100; } }, 10000);
      return c;
   }

   @Test
   public void helpOpensAndReturns() {
      final GameCanvas c = toMenu();
      // The key moves the menu row from 0 to 1, the help entry, and select opens it as state 101
      // with screenState 4.
      Emu.press(-2);
      assertEquals(1, c.menuRow);
      Emu.press(-5);
      assertEquals(101, c.state);
      assertEquals(4, c.activeWorld.screenState);
      World w = c.activeWorld;
      Emu.press(-5); // the second list: attackers, farmer, apple
      assertTrue(World.hudLines[0].startsWith("小虫"));
      Emu.press(-4);
      assertTrue(World.hudLines[0].startsWith("甲虫"));
      // Draws the help page on an off-screen 240 by 320 image while the second list is showing, so
      // the drawing code runs without waiting for a repaint.
      w.drawHelp(Image.createImage(240, 320).getGraphics());
      Emu.press(-5); // back to the towers
      assertTrue(World.hudLines[0].startsWith("橙子"));
      Emu.press(-7);
      assertEquals(100, c.state);
   }

   @Test
   public void pauseAndResumeByTheHostGoOnWhereTheGameStopped() {
      World w = ContentTest.toPlay();
      final GameCanvas c = Main.canvas;
      PlayTest.pick(w, 2);
      PlayTest.placeAt(w, 0);
      Sprite sunflower = null;
      for (int i = 0; i < World.enemies.size(); i++) {
         if (((Sprite) World.enemies.elementAt(i)).getTypeId() == 50) {
            sunflower = (Sprite) World.enemies.elementAt(i);
         }
      }
      long fired = ((Long) Emu.get(sunflower, "lastFire")).longValue();
      // Holds a start time for now; it becomes the first pause's length once the game is resumed.
      long paused = System.currentTimeMillis();
      MIDletBridge.getMIDletAccess().pauseApp();
      Emu.sleep(300);
      // Sized 23 so that timer number i indexes the array directly; only timers 18 to 22 are
      // sampled.
      long[] before = new long[23];
      for (int i = 18; i < 23; i++) {
         // Sampled 300 ms into the pause, so these are the values the timers must still show at
         // the resume if they stayed frozen.
         before[i] = Timers.elapsed(i);
      }
      Emu.sleep(500);
      resume();
      paused = System.currentTimeMillis() - paused;
      Emu.sleep(300);
      // frozen for the pause, running again for the 300 ms since the resume
      for (int i = 18; i < 23; i++) {
         // Allows 150 ms either way for thread scheduling.
         assertEquals(before[i] + 300, Timers.elapsed(i), 150);
      }
      final int tick = c.tick;
      // Lets more than 10 ticks pass so the game has run between the two pauses.
      Emu.waitFor(new Emu.Check() { public boolean ok() { return c.tick > tick + 10; } }, 2000);
      // a second pause: the sunflower's cooldown moves on by both pauses, each counted once
      long again = System.currentTimeMillis();
      MIDletBridge.getMIDletAccess().pauseApp();
      Emu.sleep(500);
      resume();
      // Adds the second pause to the first. For example, pauses of 800 ms and 500 ms mean lastFire
      // must have moved on by about 1300 ms, within 100 ms.
      paused += System.currentTimeMillis() - again;
      assertEquals(paused, ((Long) Emu.get(sunflower, "lastFire")).longValue() - fired, 100);
   }

   /**
    * startApp declares a checked MIDletStateChangeException, so it is rethrown as an
    * AssertionError and the tests fail without declaring it.
    */
   static void resume() {
      try {
         MIDletBridge.getMIDletAccess().startApp();
      } catch (MIDletStateChangeException e) {
         throw new AssertionError(e);
      }
   }
}
