/*
 * Starts the emulator, checks the 240 by 320 screen, waits for the splash to go from screen 0 to
 * the sound prompt at 4, and checks that -7 turns sound off and moves to screen 1.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest {

   @Test
   public void logoThenSoundPromptAnsweredNo() {
      Emu.start();
      assertEquals(240, GameCanvas.screenWidth);
      assertEquals(320, GameCanvas.screenHeight);
      assertEquals(0, SplashScreen.screen);
      Emu.waitFor(new Emu.Check() { public boolean ok() { return SplashScreen.screen == 4; } }, 5000);
      Emu.press(-7);
      assertFalse(GameCanvas.soundOn);
      assertEquals(1, SplashScreen.screen);
   }

}
