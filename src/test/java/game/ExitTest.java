/*
 * Walks the menu's exit prompt twice: key -6 returns the canvas to state 100, and key -7 ends the
 * MIDlet, leaving Main.instance null.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest {

   @Test
   public void exitEndsTheMidletAndOkReturnsToTheMenu() {
      final GameCanvas c = MenuTest.toMenu();
      Emu.press(-1);
      Emu.press(-5);
      assertEquals(5, c.state);
      assertEquals(5, SplashScreen.screen);
      Emu.press(-6);
      assertEquals(100, c.state);
      Emu.press(-1);
      Emu.press(-5);
      Emu.press(-7);
      assertNull(Main.instance);
   }

}
