package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest {

   /** Starts the MIDlet and answers the sound prompt, up to the main menu. */
   static GameCanvas toMenu() {
      Emu.start();
      Emu.waitFor(new Emu.Check() { public boolean ok() { return SplashScreen.screen == 4; } }, 5000);
      Emu.press(-7);
      final GameCanvas c = Main.canvas;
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
}
