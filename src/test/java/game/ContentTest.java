package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class ContentTest {

   static void waitText(final String text) {
      Emu.waitFor(new Emu.Check() { public boolean ok() { return text.equals(Main.canvas.pendingText); } }, 5000);
   }

   static int mode() {
      return Main.canvas.activeWorld.stateValue(0, 0, false);
   }

   /** The farmer, the stage map's script actor 3. */
   static Sprite farmer() {
      for (int i = 0; i < World.enemies.size(); i++) {
         Sprite s = (Sprite) World.enemies.elementAt(i);
         if (s.stats[7] == 3 && s.frames != null) {
            return s;
         }
      }
      return null;
   }

   /** New game through the opening scene and the skill panel (all four skills taken) into play (mode 6). */
   static World toPlay() {
      GameCanvas c = MenuTest.toMenu();
      Emu.press(-5); // 开始游戏
      waitText("虫子们要来偷水果了！");
      assertEquals("果农", c.dialogSpeaker);
      assertNotNull(c.dialogPortrait);
      assertEquals(14, farmer().stats[0]);
      Emu.press(-5);
      waitText("把水果种在小路上挡住它们。");
      Emu.press(-5);
      waitText("要听种植的要领吗？");
      Emu.press(-7); // no: the trigger 10 line
      waitText("那就看你的了！");
      Emu.press(-5);
      // the farmer walks from column 14 to column 9 before the key prompt
      waitText("准备好了就按5键。");
      assertEquals(9, farmer().stats[0]);
      Emu.press(-5);
      Emu.sleep(300);
      assertEquals(13, mode()); // waits for 5 or select
      Emu.press(53);
      // the banner pan, then the skill panel: take the four skills and close it with 0
      final World w = c.activeWorld;
      Emu.waitFor(new Emu.Check() { public boolean ok() { return w.screenState == 1; } }, 5000);
      for (int i = 0; i < 4; i++) {
         Emu.press(-5);
         Emu.press(-4);
      }
      Emu.press(48);
      Emu.waitFor(new Emu.Check() { public boolean ok() { return mode() == 6; } }, 5000);
      return w;
   }

   @Test
   public void newGamePlaysTheOpeningSceneAndTheEquipPanelIntoPlay() throws Exception {
      World w = toPlay();
      assertArrayEquals(new int[] {4, 5, 6, 7}, (int[]) Emu.get(w, "trapSlots"));
      assertEquals(-30, w.cameraState[6]);
      assertEquals(100, w.resources[0]);
      assertArrayEquals(new int[] {17, 7}, w.spawnSlots[4]);
   }
}
