package game;

final class Node {

   byte type;
   byte value;
   byte flags = 0;
   int x = 0;
   int y = 0;
   Node next;

   /**
    * finder and parent are not stored.
    */
   public Node(PathFinder finder, Node parent, byte type, byte value) {
      this.next = null;
      this.type = type;
      this.value = value;
   }
}
