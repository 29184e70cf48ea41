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
      Emu.start();
      final GameCanvas c = Main.canvas;
      if (c.state == 0) {
         Emu.waitFor(new Emu.Check() { public boolean ok() { return SplashScreen.screen == 4; } }, 5000);
         Emu.press(-7);
      } else {
         c.activeWorld.resetToMenu();
      }
      Emu.waitFor(new Emu.Check() { public boolean ok() { return c.state == 100; } }, 10000);
      return c;
   }

   @Test
   public void helpOpensAndReturns() {
      final GameCanvas c = toMenu();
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
      w.drawHelp(Image.createImage(240, 320).getGraphics());
      Emu.press(-5); // back to the towers
      assertTrue(World.hudLines[0].startsWith("橙子"));
      Emu.press(-7);
      assertEquals(100, c.state);
   }

   @Test
   public void pauseAndResumeByTheHostGoOnWhereTheGameStopped() {
      final GameCanvas c = Main.canvas;
      ContentTest.toPlay();
      MIDletBridge.getMIDletAccess().pauseApp();
      Emu.sleep(300);
      long[] before = new long[23];
      for (int i = 18; i < 23; i++) {
         before[i] = Timers.elapsed(i);
      }
      Emu.sleep(500);
      try {
         MIDletBridge.getMIDletAccess().startApp();
      } catch (MIDletStateChangeException e) {
         throw new AssertionError(e);
      }
      Emu.sleep(300);
      // frozen for the pause, running again for the 300 ms since the resume
      for (int i = 18; i < 23; i++) {
         assertEquals(before[i] + 300, Timers.elapsed(i), 150);
      }
      final int tick = c.tick;
      Emu.waitFor(new Emu.Check() { public boolean ok() { return c.tick > tick + 10; } }, 2000);
   }
}
