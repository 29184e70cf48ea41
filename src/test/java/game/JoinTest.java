/*
 * Tests PathFinder's breadth-first route on tiny grids and the player's response to hits. world
 * builds a bare World over the given grid, with map fields set so the tests' grid values 1 and 2
 * act as open cells and walls.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class JoinTest {

   /**
    * Row +1, column +1, row -1, column -1 as (dx, dy); PathFinder stores 1 + the index of the
    * direction that first reached each cell.
    */
   private static final byte[][] DIRS = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};

   /** A 3x3 map whose cells are walkable (grid value 1) or walls (grid value 2). */
   private static World world(int[][] grid) {
      Emu.start();
      World world = new World(Main.canvas, 12);
      world.mapParams = new byte[12];
      world.fieldMasks = new int[] {0xff, 0, 0, 0};
      world.tileTypes = new short[] {0, 0, 0, 15};
      World.mapGrid = grid;
      return world;
   }

   @Test
   public void pathGoesRoundABlockedCellAndIsEmptyWithoutAWay() {
      int[][] open = {{1, 1, 1}, {1, 1, 1}, {1, 1, 1}};
      World world = world(open);
      Vector blocked = new Vector();
      blocked.addElement(new short[] {1, 0});
      // With (1, 0) blocked, the route from (0, 0) to (2, 0) must go through row 1: (0, 1), (1,
      // 1), (2, 1), (2, 0), four steps.
      Vector path = new PathFinder(world.player, blocked, (byte) 0, (byte) 0, (byte) 2, (byte) 0, DIRS, open).path;
      assertEquals(4, path.size());
      int col = 0, row = 0;
      for (int i = 0; i < path.size(); i++) {
         byte[] cell = (byte[]) path.elementAt(i);
         assertEquals(1, Math.abs(cell[0] - col) + Math.abs(cell[1] - row));
         assertTrue(cell[0] != 1 || cell[1] != 0);
         col = cell[0];
         row = cell[1];
      }
      assertEquals(2, col);
      assertEquals(0, row);

      int[][] walled = {{1, 2, 1}, {1, 2, 1}, {1, 2, 1}};
      // PathFinder asks the mover's world whether a cell is walkable, so the world's map is
      // switched along with the grid argument.
      World.mapGrid = walled;
      assertEquals(0, new PathFinder(world.player, new Vector(), (byte) 0, (byte) 0, (byte) 2, (byte) 0, DIRS, walled).path.size());
   }

   @Test
   public void aHitThroughSpriteReachesThePlayersOwnRule() {
      World world = world(new int[][] {{1}});
      world.clearState();
      Sprite player = world.player;
      Sprite attacker = new Sprite(world, 0, 0);
      player.attributes[0] = 5;
      // Hits of 3 and then 10 take attributes[0] from 5 to 2 and then to 0, not below zero.
      player.receiveHit(3, attacker);
      assertEquals(2, player.attributes[0]);
      assertEquals(2, player.stats[9]);
      player.receiveHit(10, attacker);
      assertEquals(0, player.attributes[0]);
      assertEquals(16, player.stats[9]);
   }
}
