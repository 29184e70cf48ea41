package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageTest {

   /** The first bar slots: orange, pomegranate, sunflower. */
   static final int[] BAR = {41, 46, 50};

   /** Picks bar slot `slot` and places its tower on grid cell (row, col) by keys. */
   static void place(World w, int slot, int row, int col) throws Exception {
      while (((Integer) Emu.get(w, "selectedIndex")).intValue() != slot) {
         Emu.press(-4);
      }
      Emu.press(-5);
      int[] cursor = (int[]) Emu.get(w, "cursorPos");
      while (cursor[0] != row) {
         Emu.press(-2);
      }
      while (cursor[1] != col) {
         Emu.press(-4);
      }
      Emu.press(-5);
      assertEquals(BAR[slot], w.unitSlots[row * 6 + col][0]);
   }

   /** Orange 41 and sunflower 50 on row 0, pomegranate 46 (shoots three rows) on row 1: columns 0-1 are never blocked. */
   static void defend(World w) throws Exception {
      place(w, 0, 0, 1);
      place(w, 2, 0, 0);
      place(w, 1, 1, 0);
   }

   static boolean isAttacker(Sprite s) {
      return s.getTypeId() > 0 && s.getTypeId() < 40;
   }

   int rows, hp, floats;
   Sprite first;
   boolean hurt, died, floating;

   /** Notes the attackers' lane rows, the first attacker's health and death, and each floating coin. */
   void watch(World w) {
      for (int i = 0; i < World.enemies.size(); i++) {
         Sprite s = (Sprite) World.enemies.elementAt(i);
         if (isAttacker(s)) {
            rows |= 1 << s.stats[3];
            if (first == null) {
               first = s;
               hp = s.attributes[0];
            }
         }
      }
      hurt |= first != null && first.attributes[0] < hp;
      died |= first != null && !World.enemies.contains(first);
      if (w.showFloatCoin && !floating) {
         floats++;
      }
      floating = w.showFloatCoin;
   }

   @Test
   public void wavesOnFiveLanesMeetShootingTowersAndTheSunflowerPays() throws Exception {
      final World w = ContentTest.toPlay();
      final int coins = w.resources[2];
      defend(w);
      assertEquals(0, w.resources[0]);
      final int[][] lanes = (int[][]) Emu.get(w, "progressTable");
      Emu.waitFor(new Emu.Check() { public boolean ok() { watch(w); return w.resources[0] > 0; } }, 15000);
      assertEquals(25, w.resources[0]); // tower 50
      Emu.waitFor(new Emu.Check() {
         public boolean ok() {
            watch(w);
            int spawned = 0;
            for (int i = 0; i < 5; i++) {
               spawned += lanes[i][5] > 0 ? 1 : 0;
            }
            return spawned == 5 && died;
         }
      }, 30000);
      for (int i = 0; i < 5; i++) {
         assertTrue(i + "", (rows & 1 << w.spawnSlots[i][1]) != 0);
      }
      assertTrue(hurt);
      assertEquals(0, w.screenState);
      // a floating coin is a 5% roll per kill: if one rose, it paid 20 coins when it ended
      Emu.waitFor(new Emu.Check() { public boolean ok() { watch(w); return !w.showFloatCoin; } }, 5000);
      assertEquals(coins + 20 * floats, w.resources[2]);
   }

   static void waitScreen(final World w, final int state) {
      Emu.waitFor(new Emu.Check() { public boolean ok() { return w.screenState == state; } }, 70000);
   }

   @Test
   public void twoStagesWonEndInTheMenuWithASave() throws Exception {
      final World w = ContentTest.toPlay();
      defend(w);
      waitScreen(w, 2);
      assertEquals("获得50金币", Emu.get(w, "messageText"));
      w.resources[2] = 0; // as after buying 新扫帚 (60) in the shop
      Emu.press(-5);
      assertEquals(50, w.resources[2]);
      assertTrue(w.hasSave(0));
      // stage 2: no opening, the banner pan and the skill panel, then play
      waitScreen(w, 1);
      Emu.press(48);
      Emu.waitFor(new Emu.Check() { public boolean ok() { return ContentTest.mode() == 6; } }, 5000);
      assertEquals(2, World.currentStage);
      assertEquals(125, w.resources[0]);
      defend(w);
      waitScreen(w, 7);
      Emu.press(-5);
      Emu.waitFor(new Emu.Check() { public boolean ok() { return Main.canvas.state == 100; } }, 5000);
      assertTrue(w.hasSave(0));
      assertEquals(0, w.screenState); // left at 7, the next game's skill panel never opened
   }

   @Test
   public void aSkillRewardIsNamedFromTheSkillTable() {
      final World w = ContentTest.toPlay();
      w.resources[1] = 5; // as a stage whose reward is skill 5, the broom
      int[][] lanes = (int[][]) Emu.get(w, "progressTable");
      for (int i = 0; i < 5; i++) {
         lanes[i][0] = -1; // every lane past its last wave
      }
      waitScreen(w, 2);
      assertEquals("扫帚", Emu.get(w, "messageText"));
   }

   @Test
   public void anAttackerAtTheLeftEdgeLosesTheStage() {
      final World w = ContentTest.toPlay();
      assertEquals(0, w.screenState);
      waitScreen(w, 1);
      assertEquals(14, ContentTest.mode());
      final String notice = GameCanvas.lineOf(GameCanvas.scriptTexts[4], 15);
      Emu.waitFor(new Emu.Check() { public boolean ok() { return notice.equals(Main.canvas.pendingText); } }, 10000);
      Emu.press(-5);
      Emu.waitFor(new Emu.Check() { public boolean ok() { return Main.canvas.state == 100; } }, 5000);
   }
}
