package game;

import java.util.Vector;

/**
 * PathFinder.java - Breadth-first search over the map grid
 * path holds the cells to walk after the start cell, up to and including the goal, each as
 * byte[]{col, row}. It is empty when the goal is the start or cannot be reached.
 */
final class PathFinder {

   public Vector path = new Vector();

   /**
    * A cell can be entered when it lies inside grid, is walkable for the mover's world and is not
    * one of the blocked cells (short[]{col, row}). dirs holds the (dx, dy) of each direction.
    */
   public PathFinder(Sprite mover, Vector blocked, byte startCol, byte startRow, byte goalCol, byte goalRow, byte[][] dirs, int[][] grid) {
      int rows = grid.length;
      int cols = rows > 0 ? grid[0].length : 0;
      if(startCol < 0 || startRow < 0 || startCol >= cols || startRow >= rows || startCol == goalCol && startRow == goalRow) {
         return;
      }

      // 1 + the direction that first reached each cell; 0 marks a cell not reached yet, and -1 a
      // blocked cell or the start.
      byte[] from = new byte[rows * cols];
      for(int i = 0; i < blocked.size(); ++i) {
         short[] cell = (short[])blocked.elementAt(i);
         if(cell[0] >= 0 && cell[1] >= 0 && cell[0] < cols && cell[1] < rows) {
            from[cell[1] * cols + cell[0]] = -1;
         }
      }

      from[startRow * cols + startCol] = -1;
      Node head = new Node(this, null, startCol, startRow);
      Node tail = head;
      while(head != null) {
         for(int d = 0; d < dirs.length; ++d) {
            int col = head.col + dirs[d][0];
            int row = head.row + dirs[d][1];
            if(col >= 0 && row >= 0 && col < cols && row < rows && from[row * cols + col] == 0 && mover.world.isWalkable(col, row)) {
               from[row * cols + col] = (byte)(d + 1);
               if(col == goalCol && row == goalRow) {
                  // Walks the recorded directions back to the start, filling path front first.
                  while(col != startCol || row != startRow) {
                     this.path.insertElementAt(new byte[]{(byte)col, (byte)row}, 0);
                     int back = from[row * cols + col] - 1;
                     col -= dirs[back][0];
                     row -= dirs[back][1];
                  }
                  return;
               }

               tail.next = new Node(this, head, (byte)col, (byte)row);
               tail = tail.next;
            }
         }

         head = head.next;
      }
   }
}
