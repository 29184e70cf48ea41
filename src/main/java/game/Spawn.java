package game;

import java.util.Vector;

/**
 * Spawn.java - Generic spawn point definition for game entities
 */
public final class Spawn {

   public int scriptId = 0;
   public int trigger = 0;
   public int variant = 0;
   public boolean shown = false;
   public Sprite target = null;
   public int state = 0;
   public int pc = 0;
   public Vector actors = new Vector();
   private boolean started = false;
   private boolean finished = false;
   public int[] args = new int[6];

   public Spawn() {
   }

   public Spawn(int x, int y, int kind, Sprite owner) {
      this(x, y, kind, owner, false);
   }

   public Spawn(int x, int y, int kind, Sprite owner, boolean flag) {
      this.target = owner;
      this.scriptId = x;
      this.trigger = y;
      this.variant = kind;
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
         if(spawn.target == null) {
            value = spawn.variant;
         } else {
            value = spawn.target.stats[7];
            value = Main.canvas.activeWorld.scriptFlag(-1, value, 0, false);
         }

         spawn.variant = value;
      }

      spawn.finished = true;
   }
}
