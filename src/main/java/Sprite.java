/*
 * Builds a multi-tile animated sprite from a packed byte stream and then tracks its current
 * animation step, transform, position and bounding box. load reads image ranges, frame layouts,
 * animations and hit shapes in that order, then fills tile offsets, tile rotations and hit boxes
 * for each transform flagged in the data. applyFrameTransform changes the animation, step and
 * transform, and refreshes hitShape and the bounds from those precomputed tables. Position is held
 * both as whole units and as 6-fractional-bit fixed values, which updatePhysics advances by the
 * velocities. copy shares the geometry tables between instances, and checkCollision tests the
 * current hit boxes of two sprites in three dimensions.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
   public int timer = 0;
   public ImageList tileSet;
   public byte typeId;
   public byte slot;
   public byte option;
   public boolean hitStopEnded;
   /**
    * Bounds are relative to the sprite origin, not to posX/posY, and are stored as bytes, so sums
    * past 127 wrap.
    */
   private byte boundLeft = 127;
   private byte boundTop = 127;
   private byte boundRight = -128;
   private byte boundBottom = -128;
   public short posX = 0;
   public short posY = 0;
   public short posZ = 0;
   /**
    * Starts at -1, which differs from every real transform 0..7, so the call near the end of load
    * always sees a change and fills hitShape and the bounds.
    */
   public byte transform = -1;
   public boolean visible = true;
   public byte listIndex;
   public byte variant;
   public byte layer;
   public String name;
   public Sprite[] linked = null;
   public Sprite partner = null;
   public RecordTable hitShape;
   /**
    * Indexed by transform, then by frame type. Row 0 is filled by load. Rows for transforms that
    * load does not precompute keep their empty length-0 arrays.
    */
   public RecordTable[][] hitShapes = new RecordTable[8][0];
   public byte hitIndex;
   private byte[][] tileIds;
   public byte[] frameTypes;
   /**
    * Indexed [transform][frame id][tile]. Rows for transforms that load does not precompute stay
    * null, and so do those of offsetsY and tileRotations.
    */
   private byte[][][] offsetsX = new byte[8][][];
   private byte[][][] offsetsY = new byte[8][][];
   private byte[][][] tileRotations = new byte[8][][];
   /**
    * frames[animation][step] holds unsigned frame ids into tileIds, frameTypes and the offset
    * tables.
    */
   public byte[][] frames = new byte[0][];
   public byte animation = 0;
   public byte frame = 0;
   private byte[] userBytes;
   public short[] vars;
   private int[] userInts;
   public short hp;
   public int velX;
   public int velY;
   public int velZ;
   /**
    * rotate keeps this in 0..7 by adding 4 modulo 8.
    */
   public short facing = 2;
   private byte mirror = 0;
   /**
    * Fixed-point copies of the position with 6 fractional bits, so updatePhysics can accumulate
    * sub-pixel motion.
    */
   private int fixedX;
   public int fixedY;
   private int fixedZ;
   // Combines a tile transform (row) with another transform (column).
   private static byte[][] orientationTable = new byte[][]{
      {0, 1, 2, 3, 4, 5, 6, 7},
      {1, 0, 3, 2, 5, 4, 7, 6},
      {2, 3, 0, 1, 6, 7, 4, 5},
      {3, 2, 1, 0, 7, 6, 5, 4},
      {4, 6, 5, 7, 0, 2, 1, 3},
      {5, 7, 4, 6, 1, 3, 0, 2},
      {6, 4, 7, 5, 2, 0, 3, 1},
      {7, 5, 6, 4, 3, 1, 2, 0}
   };

   /**
    * images is indexed through imageOffsets, so imageOffsets[group] must be the first index of
    * that group in images. The stream must match the read order below exactly, because every read
    * advances pos with no markers.
    */
   public static final Sprite load(byte[] data, Image[] images, short[] imageOffsets) {
      int pos = 0;
      Sprite sprite;
      (sprite = new Sprite()).tileSet = new ImageList();

      // Image ranges: group, start offset within the group, count.
      int rangeCount;
      // The first byte is the total number of images. Each range subtracts its own count until
      // none remain.
      for(int remaining = data[pos++] & 255; remaining > 0; remaining -= rangeCount) {
         int group = data[pos++] & 255;
         int start = data[pos++] & 255;
         rangeCount = data[pos++] & 255;

         for(int index = 0; index < rangeCount; ++index) {
            // For example, a group base of 10, start 2 and index 1 add images[13], which becomes
            // tile index (images added so far) in tileSet.
            sprite.tileSet.addImage(images[imageOffsets[group] + start + index]);
         }
      }

      // Each frame has a type byte, a tile count, then four bytes per tile: image index, signed x
      // and y offsets, and rotation.
      int frameCount = data[pos++] & 255;
      sprite.tileIds = new byte[frameCount][];
      sprite.frameTypes = new byte[frameCount];
      sprite.offsetsX[0] = new byte[frameCount][];
      sprite.offsetsY[0] = new byte[frameCount][];
      sprite.tileRotations[0] = new byte[frameCount][];

      for(int frameIndex = 0; frameIndex < frameCount; ++frameIndex) {
         // The frame type later selects which hit shape applyFrameTransform uses for this frame.
         sprite.frameTypes[frameIndex] = data[pos++];
         int tileCount = data[pos++] & 255;
         sprite.tileIds[frameIndex] = new byte[tileCount];
         sprite.offsetsX[0][frameIndex] = new byte[tileCount];
         sprite.offsetsY[0][frameIndex] = new byte[tileCount];
         sprite.tileRotations[0][frameIndex] = new byte[tileCount];

         for(int tile = 0; tile < tileCount; ++tile) {
            sprite.tileIds[frameIndex][tile] = data[pos++];
            sprite.offsetsX[0][frameIndex][tile] = data[pos++];
            sprite.offsetsY[0][frameIndex][tile] = data[pos++];
            sprite.tileRotations[0][frameIndex][tile] = data[pos++];
         }
      }

      int animationCount = data[pos++] & 255;
      sprite.frames = new byte[animationCount][];

      for(int anim = 0; anim < animationCount; ++anim) {
         // Each animation is a signed length byte followed by that many frame ids, copied
         // directly.
         byte length = data[pos++];
         sprite.frames[anim] = new byte[length];
         System.arraycopy(data, pos, sprite.frames[anim], 0, length);
         pos += length;
      }

      int shapeCount = data[pos++] & 255;
      sprite.hitShapes[0] = new RecordTable[shapeCount];
      int shape = 0;

      while(shape < shapeCount) {
         // Each entry is a 4-byte big-endian mask followed by six box bytes: signed x, y, z, then
         // width, height and depth, which checkCollision reads as unsigned.
         int entryCount = data[pos++] & 255;
         sprite.hitShapes[0][shape] = new RecordTable();
         int entry = 0;

         while(true) {
            if (entry >= entryCount) {
               ++shape;
               break;
            }

            int mask = GameUtils.readIntBigEndian(data, pos);
            pos += 4;
            byte[] box = new byte[]{data[pos++], data[pos++], data[pos++], data[pos++], data[pos++], data[pos++]};
            sprite.hitShapes[0][shape].add(mask, box);
            ++entry;
         }
      }

      // Bit n of this byte (n from 1 to 7) requests precomputed tables for transform n; transform
      // 0 is always stored.
      byte transformFlags = data[pos++];

      // Precompute offsets and hit shapes for every transform flagged in the data.
      for(int orient = 1; orient < 8; ++orient) {
         if (GameUtils.hasFlag(transformFlags, 1 << orient)) {
            int frameTotal = sprite.offsetsX[0].length;
            sprite.offsetsX[orient] = new byte[frameTotal][];
            sprite.offsetsY[orient] = new byte[frameTotal][];
            sprite.tileRotations[orient] = new byte[frameTotal][];

            for(int frameIndex = 0; frameIndex < frameTotal; ++frameIndex) {
               int tileTotal = sprite.offsetsX[0][frameIndex].length;
               sprite.offsetsX[orient][frameIndex] = new byte[tileTotal];
               sprite.offsetsY[orient][frameIndex] = new byte[tileTotal];
               sprite.tileRotations[orient][frameIndex] = new byte[tileTotal];

               for(int tile = 0; tile < tileTotal; ++tile) {
                  // The tile's own rotation is composed with the sprite transform through
                  // orientationTable, with the row as the tile rotation and the column as orient.
                  sprite.tileRotations[orient][frameIndex][tile] = orientationTable[sprite.tileRotations[0][frameIndex][tile]][orient];
                  int width;
                  int height;
                  // Rotations 4..7 swap axes, so the tile's on-screen width is the image height.
                  if (sprite.tileRotations[0][frameIndex][tile] < 4) {
                     width = sprite.tileSet.getImageWidth(sprite.tileIds[frameIndex][tile] & 255);
                     height = sprite.tileSet.getImageHeight(sprite.tileIds[frameIndex][tile] & 255);
                  } else {
                     height = sprite.tileSet.getImageWidth(sprite.tileIds[frameIndex][tile] & 255);
                     width = sprite.tileSet.getImageHeight(sprite.tileIds[frameIndex][tile] & 255);
                  }

                  // The tile rectangle is moved relative to the origin (0,0) under orient. Only
                  // the new corner is kept, because the size still comes from the image when the
                  // tile is drawn.
                  int[] moved = GameUtils.transformRect(sprite.offsetsX[0][frameIndex][tile], sprite.offsetsY[0][frameIndex][tile], width, height, 0, 0, orient, true);
                  sprite.offsetsX[orient][frameIndex][tile] = (byte)moved[0];
                  sprite.offsetsY[orient][frameIndex][tile] = (byte)moved[1];
               }
            }

            int shapeTotal = sprite.hitShapes[0].length;
            sprite.hitShapes[orient] = new RecordTable[shapeTotal];

            for(int shapeIndex = 0; shapeIndex < shapeTotal; ++shapeIndex) {
               RecordTable source;
               // A shape whose first id is -1 is reused as is for this transform rather than
               // copied and moved.
               if ((source = sprite.hitShapes[0][shapeIndex]).ids[0] != -1) {
                  RecordTable copy = new RecordTable();
                  copy.ids = new int[source.count];
                  System.arraycopy(source.ids, 0, copy.ids, 0, source.count);
                  copy.data = new byte[source.count][];

                  for(int entryIndex = source.count - 1; entryIndex >= 0; --entryIndex) {
                     copy.data[entryIndex] = new byte[source.data[entryIndex].length];
                     System.arraycopy(source.data[entryIndex], 0, copy.data[entryIndex], 0, source.data[entryIndex].length);
                  }

                  copy.count = source.count;
                  sprite.hitShapes[orient][shapeIndex] = copy;

                  // Only x, y, width and height (indices 0, 1, 3, 4) are transformed; z and depth
                  // stay as in transform 0. Results are cast back to bytes.
                  for(int entryIndex = 0; entryIndex < copy.count; ++entryIndex) {
                     int[] moved = GameUtils.transformRect(copy.data[entryIndex][0], copy.data[entryIndex][1], copy.data[entryIndex][3] & 255, copy.data[entryIndex][4] & 255, 0, 0, orient, true);
                     copy.data[entryIndex][0] = (byte)moved[0];
                     copy.data[entryIndex][1] = (byte)moved[1];
                     copy.data[entryIndex][3] = (byte)moved[2];
                     copy.data[entryIndex][4] = (byte)moved[3];
                  }
               } else {
                  sprite.hitShapes[orient][shapeIndex] = source;
               }
            }
         }
      }

      // Fills hitIndex, hitShape and the bounds for step 0 of animation 0 under transform 0.
      sprite.applyFrameTransform(0, 0, 0);
      // The low nibble goes to layer and the high nibble to listIndex; for example 0xA3 gives 3
      // and 10.
      sprite.layer = (byte)(data[pos] & 15);
      // Together with the previous line, the high nibble goes to listIndex and the low nibble to
      // layer.
      sprite.listIndex = (byte)((data[pos++] & 255) >>> 4);
      sprite.typeId = data[pos++];
      // The last three bytes give the sizes of the user arrays, whose contents start at zero.
      sprite.userBytes = new byte[data[pos++] & 255];
      sprite.vars = new short[data[pos++] & 255];
      sprite.userInts = new int[data[pos] & 255];
      return sprite;
   }

   /**
    * A positive delta opens delta null slots at index. A negative delta removes -delta entries
    * starting at index. For example, length 5, index 2 and delta -2 keep entries 0 and 1, then
    * move entry 4 to slot 2, giving length 3.
    */
   public static final Sprite[] insertSlots(Sprite[] sprites, int index, int delta) {
      int length = sprites.length;
      Sprite[] result = new Sprite[length + delta];
      System.arraycopy(sprites, 0, result, 0, index);
      if (delta > 0) {
         System.arraycopy(sprites, index, result, index + delta, length - index);
      } else {
         System.arraycopy(sprites, index - delta, result, index, length + delta - index);
      }

      return result;
   }

   /**
    * Keeps the current transform and starts the animation at step 0.
    */
   public final void setAction(int anim) {
      this.applyFrame(anim, 0);
   }

   public final void setAction(int anim, int frameIndex) {
      this.applyFrame(anim, frameIndex);
   }

   public final void setFrame(int frameIndex) {
      this.applyFrame(this.animation, frameIndex);
   }

   /**
    * Advances one step and returns false, or returns true without moving once the last step is
    * reached, so the animation holds its final step.
    */
   public final boolean updateAnimation() {
      if (this.frame < this.frames[this.animation].length - 1) {
         this.applyFrame(this.animation, this.frame + 1);
         return false;
      } else {
         return true;
      }
   }

   /**
    * Advances one step and wraps to step 0 after the last step, so the animation loops.
    */
   public final void nextFrame() {
      int next;
      if ((next = this.frame + 1) > Integer.MAX_VALUE || next >= this.frames[this.animation].length) {
         next = 0;
      }

      this.applyFrame(this.animation, next);
   }

   private void applyFrame(int anim, int frameIndex) {
      this.applyFrameTransform(anim, frameIndex, this.transform);
   }

   /**
    * The old frame id is read before the fields are overwritten. Recomputing is skipped when the
    * frame id and the transform are unchanged, even if the animation or step differs. newTransform
    * must be 0 or a transform that load precomputed, since other rows are null or empty.
    */
   private void applyFrameTransform(int anim, int frameIndex, int newTransform) {
      int oldFrameId = this.frames[this.animation][this.frame] & 255;
      byte oldTransform = this.transform;
      int frameId = this.frames[anim][frameIndex] & 255;
      this.animation = (byte)anim;
      this.frame = (byte)frameIndex;
      this.transform = (byte)newTransform;
      if (frameId != oldFrameId || this.transform != oldTransform) {
         this.hitIndex = this.frameTypes[frameId];
         this.hitShape = this.hitShapes[this.transform][this.hitIndex];
         // The bounds are recomputed only when the frame's hit shape has a first id other than -1;
         // otherwise the previous bounds remain.
         if (this.hitShape.ids[0] != -1) {
            // Recompute the bounding box of all tiles in the frame.
            int tileId = this.tileIds[frameId][0] & 255;
            this.boundLeft = this.offsetsX[this.transform][frameId][0];
            this.boundTop = this.offsetsY[this.transform][frameId][0];
            if (this.tileRotations[this.transform][frameId][0] < 4) {
               this.boundRight = (byte)(this.boundLeft + this.tileSet.getImageWidth(tileId));
               this.boundBottom = (byte)(this.boundTop + this.tileSet.getImageHeight(tileId));
            } else {
               this.boundRight = (byte)(this.boundLeft + this.tileSet.getImageHeight(tileId));
               this.boundBottom = (byte)(this.boundTop + this.tileSet.getImageWidth(tileId));
            }

            // The loop runs down to index 1 because tile 0 already seeded the box.
            for(int tile = this.tileIds[frameId].length - 1; tile > 0; --tile) {
               tileId = this.tileIds[frameId][tile] & 255;
               byte left = this.offsetsX[this.transform][frameId][tile];
               byte top = this.offsetsY[this.transform][frameId][tile];
               byte right;
               byte bottom;
               // Rotated tiles (4..7) swap the width and height, as in load.
               if (this.tileRotations[this.transform][frameId][tile] < 4) {
                  right = (byte)(left + this.tileSet.getImageWidth(tileId));
                  bottom = (byte)(top + this.tileSet.getImageHeight(tileId));
               } else {
                  right = (byte)(left + this.tileSet.getImageHeight(tileId));
                  bottom = (byte)(top + this.tileSet.getImageWidth(tileId));
               }

               if (left < this.boundLeft) {
                  this.boundLeft = left;
               }

               if (right > this.boundRight) {
                  this.boundRight = right;
               }

               if (top < this.boundTop) {
                  this.boundTop = top;
               }

               if (bottom > this.boundBottom) {
                  this.boundBottom = bottom;
               }
            }

         }
      }
   }

   public final void updatePhysics() {
      // Velocities are in the same 6-fractional-bit units; for example velX 96 moves 1.5
      // pixels per call.
      this.fixedX += this.velX;
      this.fixedY += this.velY;
      // The whole-unit fields are always rederived from the fixed values, so fractional motion
      // carries over between calls.
      this.posX = (short)FixedMath.toInt(this.fixedX);
      this.posY = (short)FixedMath.toInt(this.fixedY);
      this.fixedZ += this.velZ;
      this.posZ = (short)FixedMath.toInt(this.fixedZ);
   }

   /**
    * Takes fixed-point values, unlike setPosition, which takes whole units.
    */
   public final void placeAtFixed(int fixedX, int fixedY) {
      this.fixedX = fixedX;
      this.fixedY = fixedY;
      // Keeps posX/posY consistent with the new fixed values. Z is left unchanged.
      this.posX = (short)FixedMath.toInt(this.fixedX);
      this.posY = (short)FixedMath.toInt(this.fixedY);
   }

   // Fixed-point coordinates carry 6 fractional bits.
   public final void setPosition(int x, int y) {
      // Shifting left by 6 makes the fixed values whole numbers of units, which drops any fraction
      // accumulated earlier.
      this.posX = (short)x;
      this.posY = (short)y;
      this.fixedX = x << 6;
      this.fixedY = y << 6;
   }

   /**
    * Unlike the two-argument form, also sets posZ and fixedZ.
    */
   public final void setPosition(int x, int y, int z) {
      this.posX = (short)x;
      this.posY = (short)y;
      this.posZ = (short)z;
      this.fixedX = x << 6;
      this.fixedY = y << 6;
      this.fixedZ = z << 6;
   }

   /**
    * Offset of the current frame's box from the sprite origin; add posX for screen space.
    */
   public final int getBoundLeft() {
      return this.boundLeft;
   }

   public final int getBoundTop() {
      return this.boundTop;
   }

   /**
    * The height is bottom minus top of the box last computed by applyFrameTransform.
    */
   public final int getBoundHeight() {
      return this.boundBottom - this.boundTop;
   }

   public final int getBoundWidth() {
      return this.boundRight - this.boundLeft;
   }

   public final void setTransform(int newTransform) {
      // Setting the current transform again does nothing.
      if (newTransform != this.transform) {
         this.applyFrameTransform(this.animation, this.frame, newTransform);
      }
   }

   /**
    * change is a transform index composed with the current transform. For example, transform 2
    * with change 2 gives orientationTable[2][2] = 0, which undoes the flip.
    */
   public final void rotate(int change) {
      this.setTransform(orientationTable[this.transform][change]);
      // Only a change of 2 moves facing, by half of its 8-step range: 2 becomes 6 and 6 becomes
      // 2.
      if (change == 2) {
         this.facing = (byte)((this.facing + 4) % 8);
      }

   }

   /**
    * offsetX and offsetY shift the whole sprite on screen, for example by the camera.
    */
   public final void paint(Graphics graphics, int offsetX, int offsetY) {
      if (this.visible) {
         int frameId = this.frames[this.animation][this.frame] & 255;

         // Tiles are drawn from last to first, so tile 0 ends up on top.
         for(int tile = this.tileIds[frameId].length - 1; tile >= 0; --tile) {
            // posZ is subtracted from screen y, so a higher z draws the sprite higher up.
            this.tileSet.drawImageAt(graphics, this.tileIds[frameId][tile] & 255, this.posX + this.offsetsX[this.transform][frameId][tile] + offsetX, this.posY + this.offsetsY[this.transform][frameId][tile] + offsetY - this.posZ, this.tileRotations[this.transform][frameId][tile]);
         }
      }

   }

   /**
    * The indices select entries in each sprite's current hitShape. With checkMask, the two masks
    * must share a bit before the boxes are compared.
    */
   public static final boolean checkCollision(Sprite first, int firstIndex, Sprite second, int secondIndex, boolean checkMask) {
      RecordTable firstShape = first.hitShape;
      RecordTable secondShape = second.hitShape;
      if (checkMask && (firstShape.ids[firstIndex] & secondShape.ids[secondIndex]) == 0) {
         return false;
      } else {
         int firstX = firstShape.data[firstIndex][0] + first.posX;
         int firstY = firstShape.data[firstIndex][1] + first.posY;
         int firstZ = firstShape.data[firstIndex][2] + first.posZ;
         int firstWidth = firstShape.data[firstIndex][3] & 255;
         int firstHeight = firstShape.data[firstIndex][4] & 255;
         int firstDepth = firstShape.data[firstIndex][5] & 255;
         int secondX = secondShape.data[secondIndex][0] + second.posX;
         int secondY = secondShape.data[secondIndex][1] + second.posY;
         int secondZ = secondShape.data[secondIndex][2] + second.posZ;
         int secondWidth = secondShape.data[secondIndex][3] & 255;
         int secondHeight = secondShape.data[secondIndex][4] & 255;
         int secondDepth = secondShape.data[secondIndex][5] & 255;
         // Z ranges must overlap strictly, and a depth of zero never collides. For example, firstZ
         // 0 with depth 10 against secondZ 10 returns false because 10 >= 10.
         if (firstDepth <= 0 || secondDepth <= 0 || firstZ >= secondZ + secondDepth || secondZ >= firstZ + firstDepth
               || !RecordTable.rectsOverlap(firstX, firstY, firstWidth, firstHeight, secondX, secondY, secondWidth, secondHeight)) {
            return false;
         } else {
            return true;
         }
      }
   }

   /**
    * Frame, geometry and hit-shape arrays and tileSet are shared. User arrays are duplicated so
    * that per-instance state stays separate. Velocities, name, timer, slot, option, hp, linked
    * and partner are left at their defaults.
    */
   public final Sprite copy() {
      Sprite copy;
      (copy = new Sprite()).tileSet = this.tileSet;
      copy.typeId = this.typeId;
      copy.listIndex = this.listIndex;
      copy.layer = this.layer;
      copy.posX = this.posX;
      copy.posY = this.posY;
      copy.posZ = this.posZ;
      copy.fixedX = this.fixedX;
      copy.fixedY = this.fixedY;
      copy.fixedZ = this.fixedZ;
      copy.boundLeft = this.boundLeft;
      copy.boundRight = this.boundRight;
      copy.boundTop = this.boundTop;
      copy.boundBottom = this.boundBottom;
      copy.transform = this.transform;
      copy.visible = this.visible;
      copy.hitShapes = this.hitShapes;
      copy.hitShape = this.hitShape;
      copy.tileIds = this.tileIds;
      copy.frameTypes = this.frameTypes;
      copy.offsetsX = this.offsetsX;
      copy.offsetsY = this.offsetsY;
      copy.tileRotations = this.tileRotations;
      copy.frames = this.frames;
      copy.animation = this.animation;
      copy.frame = this.frame;
      copy.hitIndex = this.hitIndex;
      // Each user array is copied to a new one of the same length, so writes to the copy do not
      // reach this sprite.
      if (this.userBytes != null) {
         copy.userBytes = new byte[this.userBytes.length];
         System.arraycopy(this.userBytes, 0, copy.userBytes, 0, this.userBytes.length);
      }

      if (this.vars != null) {
         copy.vars = new short[this.vars.length];
         System.arraycopy(this.vars, 0, copy.vars, 0, this.vars.length);
      }

      if (this.userInts != null) {
         copy.userInts = new int[this.userInts.length];
         System.arraycopy(this.userInts, 0, copy.userInts, 0, this.userInts.length);
      }

      copy.facing = this.facing;
      copy.mirror = this.mirror;
      return copy;
   }
}
