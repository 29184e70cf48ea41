package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {

   /** Chooses bar slot i with the right key and picks it with select. */
   static void pick(World w, int i) {
      while (((Integer) Emu.get(w, "selectedIndex")).intValue() != i) {
         Emu.press(-4);
      }
      Emu.press(-5);
   }

   /** Moves the grid cursor to cell (row * 6 + col) and presses select there. */
   static void placeAt(World w, int cell) {
      int[] c = (int[]) Emu.get(w, "cursorPos");
      while (c[0] != cell / 6) {
         Emu.press(-2);
      }
      while (c[1] != cell % 6) {
         Emu.press(-4);
      }
      Emu.press(-5);
   }

   static void says(final World w, final String text) {
      Emu.waitFor(new Emu.Check() { public boolean ok() { return text.equals(Emu.get(w, "messageText")); } }, 2000);
   }

   static void cooled(final int timer, final int seconds) {
      Emu.waitFor(new Emu.Check() { public boolean ok() { return Timers.elapsed(timer) > seconds * 1000; } }, 15000);
   }

   @Test
   public void towersArePlacedByKeysWithTheirRefusals() {
      World w = ContentTest.toPlay();
      int blocked = -1;
      for (int i = 0; i < 12; i++) {
         if (w.unitSlots[i][1] == 1) {
            blocked = i;
         }
      }
      assertTrue("no blocked cell on rows 0-1", blocked > 0);
      pick(w, 0); // apple 41, 25
      placeAt(w, blocked);
      says(w, "这里有障碍，要先清除");
      placeAt(w, 12); // the pond refuses it silently
      assertEquals(1, Emu.get(w, "menuPhase"));
      assertEquals(0, w.unitSlots[12][0]);
      placeAt(w, 0); // column 0 is never blocked
      assertEquals(41, w.unitSlots[0][0]);
      assertEquals(75, w.resources[0]);
      boolean standing = false;
      for (int i = 0; i < w.sprites.size(); i++) {
         Sprite s = (Sprite) w.sprites.elementAt(i);
         standing |= s.getTypeId() == 41 && s.position[0] == 41 && s.position[1] == 90;
      }
      assertTrue(standing);
      Emu.press(-5);
      says(w, "还在冷却中");
      cooled(27, 8);
      pick(w, 4); // lotus 55 off the pond, where no 55 stands
      placeAt(w, 0);
      says(w, "只能种在同种水果上");
      Emu.press(-7);
      pick(w, 3); // hoe 54, 10
      placeAt(w, 12);
      says(w, "这里没有障碍");
      placeAt(w, blocked);
      assertEquals(0, w.unitSlots[blocked][1]);
      assertEquals(65, w.resources[0]);
      pick(w, 2); // sunflower 50 over the apple: confirm, -6 charges
      placeAt(w, 0);
      assertEquals(Boolean.TRUE, Emu.get(w, "confirmPending"));
      Emu.press(-6);
      assertEquals(50, w.unitSlots[0][0]);
      assertEquals(40, w.resources[0]);
      pick(w, 5); // pear 45 over the sunflower: confirm, select charges too
      placeAt(w, 0);
      Emu.press(-5);
      assertEquals(45, w.unitSlots[0][0]);
      assertEquals(10, w.resources[0]);
      cooled(24, 10);
      pick(w, 1); // 46 costs 50
      says(w, "能量不足");
   }

   static int effects(int type) {
      int n = 0;
      for (int i = 0; i < World.effects.size(); i++) {
         n += ((Sprite) World.effects.elementAt(i)).getTypeId() == type ? 1 : 0;
      }
      return n;
   }

   static void pays(final World w, final int cost) {
      Emu.waitFor(new Emu.Check() { public boolean ok() { return w.resources[0] >= cost; } }, 20000);
   }

   @Test
   public void skillsFireOnOneThreeSevenNine() {
      World w = ContentTest.toPlay();
      Emu.press(57); // fertilizer needs a tower other than 47, 48, 50, 55
      says(w, "场上没有可以强化的水果");
      assertEquals(100, w.resources[0]);
      pick(w, 0);
      placeAt(w, 0);
      pick(w, 2); // a sunflower pays for the rest
      placeAt(w, 1);
      Emu.press(57);
      assertTrue(World.skillActive[3]);
      assertEquals(30, w.resources[0]);
      Emu.press(49); // bomb, 30
      assertEquals(1, effects(20));
      pays(w, 20);
      Emu.press(51); // broom on five lanes, 20
      assertEquals(5, effects(23));
      pays(w, 20);
      Emu.press(55); // lightning, 20
      assertTrue(effects(24) > 0);
   }
}
