package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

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
      Emu.press(-7);
      assertEquals(100, c.state);
   }

   @Test
   public void hideAndShowLeaveTheLaneTimersWhereTheyWere() {
      final GameCanvas c = toMenu();
      c.state = 1;
      for (int i = 18; i < 23; i++) {
         Timers.reset(i);
      }
      c.hideNotify();
      long before = Timers.elapsed(18);
      Emu.sleep(300);
      c.showNotify();
      for (int i = 18; i < 23; i++) {
         assertEquals(before, Timers.elapsed(i), 30);
      }
   }
}
