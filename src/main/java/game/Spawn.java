package game;

import java.util.Vector;

/**
 * Spawn.java - Generic spawn point definition for game entities
 */
public final class Spawn {

   public int x = 0;
   public int y = 0;
   public int kind = 0;
   public boolean active = false;
   public Unit owner = null;
   public int score = 0;
   public int level = 0;
   public Vector items = new Vector();
   private boolean started = false;
   private boolean finished = false;
   public int[] stats = new int[6];

   public Spawn() {
   }

   public Spawn(int x, int y, int kind, Unit owner) {
      this(x, y, kind, owner, false);
   }

   public Spawn(int x, int y, int kind, Unit owner, boolean flag) {
      this.owner = owner;
      this.x = x;
      this.y = y;
      this.kind = kind;
      this.started = false;
   }

   /**
    * Runs its work at most once, because finished is set on every call. kind is re-resolved from
    * the owner's stats[7] only when started.
    */
   public final void tick() {
      Spawn spawn = this;
      if(this.started && !spawn.finished) {
         int value;
         if(spawn.owner == null) {
            value = spawn.kind;
         } else {
            value = spawn.owner.stats[7];
            value = Main.canvas.scene.resolveKind(-1, value, 0, false);
         }

         spawn.kind = value;
      }

      spawn.finished = true;
   }
}
