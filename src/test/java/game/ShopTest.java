/*
 * Buys shop item 11 from the pause menu, quits to the menu, and continues the saved game. It then
 * checks that the coins and the unlocked slot come back from save 0 while the live world loses
 * them on quitting. The menu item list, read by reflection, gains 继续游戏 only once a save exists,
 * which shifts the key presses needed to reach each entry. Continuing reopens the tower and skill
 * panels, and the chosen tower bar is checked against the order of selection.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShopTest {

   /**
    * Mode and screen must match in the same poll, for up to 20 s.
    */
   static void waitFor(final World w, final int mode, final int screen) {
      Emu.waitFor(new Emu.Check() { public boolean ok() { return ContentTest.mode() == mode && w.screenState == screen; } }, 20000);
   }

   @Test
   public void shopPurchaseIsSavedAndContinueRestoresIt() throws Exception {
      final GameCanvas c = MenuTest.toMenu();
      Emu.sleep(200);
      // no save yet: 开始游戏, 帮助, 声音, 退出游戏
      assertFalse(c.activeWorld.hasSave(0));
      assertArrayEquals(new String[] {"开始游戏", "帮助", "声音", "退出游戏"}, (String[]) Emu.get(c, "menuItems"));
      final World w = ContentTest.toPlay();
      // A new game starts with 60 coins in resources[2].
      assertEquals(60, w.resources[2]);

      Emu.press(-6); // pause
      // Mode 14 with screenState 3 is where the pause key leads; the two key presses after it
      // reach 商店, the third entry.
      waitFor(w, 14, 3);
      Emu.press(-2);
      Emu.press(-2);
      Emu.press(-5); // 商店
      assertEquals(6, w.screenState);
      // Eleven presses take shopIndex from 0 to 11, which the next assertion confirms.
      for (int i = 0; i < 11; i++) {
         Emu.press(-2);
      }
      assertEquals(11, Emu.get(w, "shopIndex"));
      Emu.press(-5);
      assertEquals(true, Emu.get(w, "confirmPending"));
      Emu.press(-5); // buy
      // 60 minus 50 leaves 10, so item 11 costs 50, and save 0 is written at once.
      assertEquals(10, w.resources[2]);
      assertTrue(w.unlockedSlots[11]);
      assertTrue(w.hasSave(0));
      // Steps back to item 10, costing 60, which 10 coins cannot pay. Nothing is bought and no
      // slot is unlocked.
      Emu.press(-1);
      Emu.press(-5); // item 10 costs 60
      assertEquals("金币不足", Emu.get(w, "messageText"));
      assertEquals(10, w.resources[2]);
      assertFalse(w.unlockedSlots[10]);

      Emu.press(-7); // leave the shop
      assertEquals(3, w.screenState);
      for (int i = 0; i < 4; i++) {
         Emu.press(-2);
      }
      Emu.press(-5); // 退出游戏
      Emu.press(-5); // yes
      Emu.waitFor(new Emu.Check() { public boolean ok() { return c.state == 100; } }, 10000);
      // After quitting, the unlock lives only in the save, not in the live world.
      assertFalse(w.unlockedSlots[11]);
      Emu.sleep(200);
      assertArrayEquals(new String[] {"开始游戏", "继续游戏", "帮助", "声音", "退出游戏"}, (String[]) Emu.get(c, "menuItems"));

      // With five items, 继续游戏 is second, so one step down reaches it.
      Emu.press(-2);
      Emu.press(-5); // 继续游戏
      // the stage starts again without its opening scene: the banner pan, then the tower panel
      // (seven towers owned: 41, 46, 50, 54, 55, 45, 53), then the skill panel
      Emu.waitFor(new Emu.Check() { public boolean ok() { return c.state == 1 && c.activeWorld.screenState == 1; } }, 20000);
      assertEquals((byte) 1, Emu.get(w, "panelMode"));
      assertEquals("向同一条路上的虫子发射果核。", Emu.get(w, "messageText"));
      Emu.press(-4);
      Emu.press(-4);
      assertEquals("不会攻击，但会不断产生能量。", Emu.get(w, "messageText")); // 50
      // The two right presses left the cursor on position 2. Each pass selects one tower and moves
      // right, so five are chosen and the cursor ends on position 7.
      for (int i = 2; i < 7; i++) {
         Emu.press(-5);
         Emu.press(-4);
      }
      // Five towers are not enough to leave the panel, so screenState stays 1.
      Emu.press(48); // five chosen
      assertEquals(1, w.screenState);
      // Seven left presses bring the cursor from position 7 back to 0, where 41 is selected as the
      // sixth tower.
      for (int i = 7; i > 0; i--) {
         Emu.press(-3);
      }
      Emu.press(-5); // 41 makes six
      Emu.press(48);
      // The second 48 passes to the skill panel (panelMode 2), and the third starts play in mode 6
      // on screen 0.
      Emu.waitFor(new Emu.Check() { public boolean ok() { return w.screenState == 1 && ((Byte) Emu.get(w, "panelMode")).byteValue() == 2; } }, 5000);
      Emu.press(48);
      waitFor(w, 6, 0);
      assertEquals(10, w.resources[2]);
      assertTrue(w.unlockedSlots[11]);
      int[][] bar = (int[][]) Emu.get(w, "towerSlots");
      // The bar follows selection order, so 41, picked last, is in slot 5.
      int[] chosen = {50, 54, 55, 45, 53, 41};
      for (int i = 0; i < 6; i++) {
         assertEquals(chosen[i], bar[i][0]);
      }
   }
}
