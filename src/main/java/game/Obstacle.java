/*
 * Animates a short-lived projectile or effect sprite and moves it by moveType. It waits out delay,
 * then on each update calls attackNearest, advances its animation on the same interval rule as
 * Enemy, and moves. Leaving the screen, finishing its animation, or a repeat limit calls reset,
 * which removes it from World.effects and ends the player's turn. setOffset reads
 * frames[position[5]], so setAction must run before it.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class Obstacle extends Sprite {

   private int delay = 0;
   private int moveType = 0;
   private boolean byPlayer;
   private int tileIndex = -1;
   private int stepCount = 0;
   private int stepRemainder = 0;
   private int counter = 0;
   private Sprite owner;
   private int speed = 0;
   private int frameLength;
   private int frameInterval;

   public Obstacle(World world, int x, int y, boolean byPlayer, Sprite owner) {
      super(world, 0, 0);
      this.byPlayer = byPlayer;
      this.owner = owner;
   }

   public final void setMode(int moveType, int speed) {
      this.moveType = moveType;
      this.speed = speed;
   }

   /**
    * Splits the distance to the target into per-frame steps over (frame count - 4), e.g. distance
    * 125 with 10 frames gives span 6, stepCount 20 and remainder 5.
    */
   public final void setOffset(int target) {
      int span = frames[position[5]].length - 4;
      stepCount = (target - position[0]) / span;
      stepRemainder = (target - position[0]) % span;
   }

   final void draw(Graphics graphics, short[] palette) {
      if(position[5] >= 0 && delay <= 0) {
         int x = position[0] + world.cameraState[6];
         int y = position[1] + world.cameraState[7];
         world.canvas.drawFrames(graphics, frames[position[5]], x, y, Math.min(position[9], frames[position[5]].length - 1), -1, palette, false);
      }

   }

   /**
    * The action doubles as the animation row; the second argument is ignored and the overlay is
    * dropped.
    */
   final void setAction(int action, int unused) {
      position[3] = 0;
      stats[8] = (byte)action;
      stats[9] = 0;
      overlay = null;
      position[9] = 0;
      position[5] = stats[8];
      this.setFrame(position[5], position[9]);
   }

   final boolean update(int tick) {
      // Post-decrement: a delay of 2 skips two updates, and draw stays hidden until the delay
      // reaches 0.
      if(delay-- > 0) {
         return false;
      } else {
         boolean finished = false;
         if(position[5] >= 0 && this.frames != null) {
            super.attackNearest(this.byPlayer, this.tileIndex, this.moveType, this.owner);
            this.frameInterval = (this.typeCode & 15) * this.animSpeed;
            if(position[5] >= 0 && this.frames != null && (this.frameInterval < 2 || position[3] % this.frameInterval == 0)) {
               position[3] = 0;
               this.frameLength = frames[position[5]].length;
               if(position[9] + 1 < this.frameLength) {
                  position[9] += 1;
               } else {
                  position[9] = 0;
                  finished = true;
               }

               this.setFrame(position[5], position[9]);
               world.redrawFlags |= 5;
            }
         }

         int step;
         switch(this.moveType) {
         case 0:
         case 1:
            step = this.speed;
            // unlockedSlots[10] raises speed by half with integer division, e.g. 5 becomes 7.
            if(world.unlockedSlots[10]) {
               step = this.speed + this.speed / 2;
            }

            position[0] += step;
            // draw adds cameraState[6], so this is the right screen edge in unit coordinates.
            if(position[0] > -world.cameraState[6] + GameCanvas.screenWidth) {
               this.reset();
            }
            break;
         case 2:
            // On a frame-advance tick where the frame just wrapped to 0, the sprite gets stepCount
            // plus remainder, and the next test adds stepCount again, e.g. 20 + 5 + 20 = 45
            // against 20 on other advances.
            if((this.frameInterval < 2 || position[3] % this.frameInterval == 0) && position[9] == 0) {
               position[0] += this.stepCount + this.stepRemainder;
            }

            if(this.frameInterval < 2 || position[3] % this.frameInterval == 0) {
               position[0] += this.stepCount;
            }

            if(position[0] > -world.cameraState[6] + GameCanvas.screenWidth) {
               this.reset();
            }

            if(finished) {
               this.reset();
            }
            break;
         case 3:
            position[0] -= this.speed;
            if(position[0] < -world.cameraState[6]) {
               this.reset();
            }
            break;
         // Counts full animation cycles and resets after World.itemStats[0][7] of them.
         case 4:
            if(finished) {
               ++this.counter;
               if(this.counter >= World.itemStats[0][7]) {
                  this.reset();
                  this.counter = 0;
               }
            }
            break;
         case 5:
            position[0] += this.speed;
            if(position[0] > -world.cameraState[6] + GameCanvas.screenWidth) {
               this.reset();
            }
            break;
         case 6:
            if(finished) {
               this.reset();
            }
         }

         // Only the animation counter advances here, so delay ticks do not move it.
         ++position[3];
         return false;
      }
   }

   /**
    * Any obstacle reset also stops shaking, clears Player2.dirty and ends the player's turn and
    * attack.
    */
   public final void reset() {
      super.reset();
      World.effects.removeElement(this);
      world.shaking = false;
      Player2.dirty = false;
      world.player.turnEnded = true;
      world.player.attacking = false;
      world.canvas.refresh();
   }
}
