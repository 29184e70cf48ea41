package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

   @Test
   public void keyCodeForGivesACodeThatIsKeyAccepts() {
      for (int id = 0; id <= 25; id++) {
         assertTrue("id " + id, GameCanvas.isKey(id, GameCanvas.keyCodeFor(id)));
      }
      assertTrue(GameCanvas.isKey(21, 53));
      assertTrue(GameCanvas.isKey(21, -5));
      assertTrue(GameCanvas.isKey(19, -9));
      assertFalse(GameCanvas.isKey(19, -7));
      assertFalse(GameCanvas.isKey(13, -2));
   }
}
