/*
 * Grid cell record chained through next; the constructor keeps only col and row.
 */
package game;

final class Node {

   byte col;
   byte row;
   byte flags = 0;
   int x = 0;
   int y = 0;
   Node next;

   public Node(PathFinder finder, Node parent, byte col, byte row) {
      this.next = null;
      this.col = col;
      this.row = row;
   }
}
