/*
 * Checks, in the running emulator, how table cells read back through GameCanvas helpers, what the
 * menu path builds from the shipped data, and that a saved game restores its fields. Each test
 * calls Emu.start first, and the world tests build their world through menuWorld, whose fixed call
 * order matches a new game. Private World methods and fields are reached by reflection through
 * Emu.field or getDeclaredMethod.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Test;

public class DataTest {

   @Test
   public void tableCellsAsTheirReadersTakeThem() {
      Emu.start();
      Vector t = new Vector();
      Main.canvas.loadTable(99, t);
      assertEquals(2, (t.size() - 2) / 2);
      assertEquals(5, ((int[]) t.elementAt(1)).length);
      assertTrue(GameCanvas.isColumnSkipped(t, 1));
      assertFalse(GameCanvas.isColumnSkipped(t, 2));
      // out is a one-slot holder that readField fills with the cell's text; the same holder is
      // reused for every read below.
      String[] out = {""};
      GameCanvas.readField(t, 0, 0, 0, out, false);
      assertEquals("甲", out[0]);
      assertEquals(12, GameCanvas.readField(t, 1, 2, 0, null, false));
      // A cell that reads as -1 also leaves the text "-1" in out, so the numeric and text results
      // agree.
      assertEquals(-1, GameCanvas.readField(t, 0, 3, 0, out, false));
      assertEquals("-1", out[0]);
      GameCanvas.readField(t, 0, 2, 0, out, false);
      assertArrayEquals(new String[] {"1", "3", "5", "0"}, GameCanvas.split(out[0], '^'));
      // an empty cell and a missing one at the row's end both read as {""}, as updateWaves tests
      GameCanvas.readField(t, 1, 1, 0, out, false);
      assertArrayEquals(new String[] {""}, GameCanvas.split(out[0], '^'));
      GameCanvas.readField(t, 1, 4, 0, out, false);
      assertArrayEquals(new String[] {""}, GameCanvas.split(out[0], '^'));
      // split keeps the empty piece between two adjacent separators instead of dropping it.
      assertArrayEquals(new String[] {"a", "", "b"}, GameCanvas.split("a^^b", '^'));
      // the shipped profile: coins and the owned codes in the last column
      Vector menu = Main.canvas.profileTable;
      // The last column's index comes from the length of element 1, the same int[] checked above
      // for table 99.
      GameCanvas.readField(menu, 0, ((int[]) menu.elementAt(1)).length - 1, 0, out, false);
      assertEquals("41^46^50^54^55^45", out[0]);
   }

   @Test
   public void menuPathRunsOnShippedData() throws Exception {
      World w = menuWorld();
      assertEquals(20, World.mapGrid.length);
      assertEquals(15, World.mapGrid[0].length);
      assertArrayEquals(new short[] {0, 0, 1, 0, 2, 0, 3, 0}, w.tileTypes);
      assertEquals(16, w.mapParams[10]);
      assertEquals(26, World.tileSets[1].length);
      assertArrayEquals(new short[] {240, 320, 15, 20}, new short[] {w.cameraState[8], w.cameraState[9], w.cameraState[10], w.cameraState[11]});
      // assertSame checks that the world holds the canvas's own script arrays, not copies.
      assertSame(GameCanvas.scriptCodes, World.commandCodes[0]);
      assertSame(GameCanvas.scriptTexts, w.scripts[0]);
      // Stage 4 is set before eight updates so the checks after can show the menu path resetting
      // it to stage 1 and state 1.
      World.currentStage = 4;
      for (int i = 0; i < 8; i++) {
         w.update(0);
      }
      assertEquals(1, World.currentStage);
      assertEquals(1, w.stateValue(0, 0, false));
      assertEquals("继续游戏", GameCanvas.lineOf(GameCanvas.scriptTexts[1], 0));
      assertEquals(5, GameCanvas.split(GameCanvas.scriptTexts[1], '|').length);
      assertEquals("确定", Main.canvas.getText(5, 4));
      assertEquals("返回", Main.canvas.getText(5, 5));
      assertEquals("离开", Main.canvas.getText(5, 11));
      assertEquals("果园失守了，游戏结束。", GameCanvas.lineOf(GameCanvas.scriptTexts[4], 15));
      assertTrue(Main.canvas.getText(4, 17).endsWith("吗？"));
      assertEquals("这种水果还没有解锁", GameCanvas.lineOf(GameCanvas.scriptTexts[6], 9));
      assertEquals("场上没有可以强化的水果", Main.canvas.getText(6, 11));

      // suspended is cleared after loadMap fails so the test can see the failing enterMap call set
      // it again.
      assertFalse(Main.canvas.loadMap(5, w, true));
      w.suspended = false;
      Method enter = World.class.getDeclaredMethod("enterMap", int.class, int.class);
      enter.setAccessible(true);
      assertEquals(Boolean.FALSE, enter.invoke(w, 5, 0));
      assertTrue(w.suspended);
   }

   @Test
   public void savedGameReadsBack() throws Exception {
      World w = menuWorld();
      // Each value set here differs from the one the reload would otherwise hold, so finding it
      // after loadGame shows it came from the save.
      World.currentStage = 3;
      w.resources[2] = 250;
      ((int[][]) Emu.field(World.class, "towerItems").get(w))[2][0] = 45;
      Emu.field(World.class, "towerCount").setInt(w, 3);
      w.scriptFlag(0, 1, 5, true);
      World.mapExtra[0][1] = 7;
      World.stats[4] = 9;
      Method save = World.class.getDeclaredMethod("saveGame", int.class);
      save.setAccessible(true);
      assertEquals(Boolean.TRUE, save.invoke(w, 0));

      // Stage and stats[4] are reset before loading so their restored values can only come from
      // the saved record.
      World.currentStage = 1;
      World.stats[4] = 0;
      World v = new World(Main.canvas, 12);
      v.loadLevel();
      // map 0 has no file yet, so entering it fails, after every saved field has been read
      assertFalse(v.loadGame());
      assertEquals(3, World.currentStage);
      assertEquals(250, v.resources[2]);
      assertEquals(3, Emu.field(World.class, "towerCount").getInt(v));
      int[][] towers = (int[][]) Emu.field(World.class, "towerItems").get(v);
      // Only slot 2 was set to 45; slots 0 and 1 match the first two codes of the shipped
      // profile's last column, 41 and 46.
      assertArrayEquals(new int[] {41, 46, 45}, new int[] {towers[0][0], towers[1][0], towers[2][0]});
      assertEquals(9, World.stats[4]);
      assertEquals(7, World.mapExtra[0][1]);
      assertEquals(5, v.scriptFlag(0, 1, 0, false));
   }

   /** A world after resetToMenu and the new-game calls clearState, loadLevel and loadMenuData. */
   private static World menuWorld() {
      Emu.start();
      World w = new World(Main.canvas, 12);
      w.resetToMenu();
      w.clearState();
      w.loadLevel();
      w.loadMenuData();
      return w;
   }

}
