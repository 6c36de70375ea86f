/*
 * Drives the player character: a Sprite whose companion shadow sprite is stepped, animated and
 * painted together with it each frame. update() is the per-frame entry point. It handles the hurt,
 * dying, invulnerable and low-health states, then turns TextRenderer.keyFlags into steps through
 * moveBy, attacks through updateAttack and checkCollision, region effects through
 * updateTerrainFlags and touch effects through interactNearby, and ends with updateAnimation
 * choosing body and shadow frames. Positions are fixed point with 8 fractional bits: enterLevel
 * shifts shape coordinates left by 8 and drawing shifts right by 8. Hit points live as a short at
 * offset 2 of Game.saveState, and the flags bitmask is the state that all methods share.
 */
import javax.microedition.lcdui.Graphics;

final class PlayerSprite extends Sprite
{
    /**
     * Cap for the hit points stored in Game.saveState. takeDamage clamps to it and the low-health
     * test in update compares against half of it.
     */
    int maxHp;
    /**
     * Knockback velocity in fixed point. takeDamage sets it to plus or minus 1536 on one axis, and
     * moveBy adds it to each step while flag 0x40 is set, decaying it on each call.
     */
    int knockX;
    int knockY;
    /**
     * Direction, 0 to 3, that takeDamage pushes the player toward. The player then faces the
     * opposite way. interactNearby copies it from the touching entity's playerDir before calling
     * takeDamage.
     */
    int knockDir;
    /**
     * Position inside the last shape reported by updateTerrainFlags, scaled 0 to 255 on each axis.
     * enterLevel reuses it to place the player at the same relative spot on the matching side of
     * the next area.
     */
    int fracX;
    int fracY;
    /**
     * Row index into Game.itemBytes, which uses 9 bytes per row. Values 0, 1, 3, 5 and 7 have
     * special cases in attacking, wall breaking, speed and turning.
     */
    int weapon;
    /**
     * Set to 16 when walking or attacking and decremented by updateAnimation. While it is
     * positive, the weapon index is added to the body animation row, so the weapon stays visible
     * for 16 frames after use.
     */
    int stateTimer;
    /**
     * Counts frames while hit points are at or below half. Values 77 to 80 shake the sprite, and a
     * value above 80 spawns a particle and restarts the count at 0.
     */
    int blinkTimer;
    /**
     * Tile under the player, packed as column shifted left 16 plus the row as a short. It is used
     * only to detect tile changes while walking with flag 0x1000, and is cleared when that flag is
     * off.
     */
    int lastTile;
    /**
     * Whole-unit position of the last low-health particle, packed x shifted left 16 plus y in the
     * low 16 bits. It is set to 0 when no such position applies.
     */
    int lastTileCell;
    /**
     * Held-direction bits: 1 up (dir 0), 2 right (dir 1), 4 down (dir 2), 8 left (dir 3). Two bits
     * may be set for a diagonal. updateCamera looks it up in Game.dirBytes to get the target
     * angle.
     */
    int dirMask;
    /**
     * Heading on a 256-step circle as used by the cosFixed and sinFixed calls: 0 points to +x
     * (right), 64 down, 128 left, 192 up. update derives dir from it.
     */
    int angle;
    /**
     * Camera offset from the player in fixed point, which is what TextRenderer.moveSprite
     * receives. updateCamera copies the eased target into it, so the offset trails the target by
     * one call.
     */
    int camOffsetX;
    int camOffsetY;
    int camTargetX;
    int camTargetY;
    /**
     * Second sprite drawn with the player. It gets its own animation row and frame but shares the
     * image data that paint loads.
     */
    Sprite shadow;

    PlayerSprite() {
        // Default facing is 2, which is down, matching angle 64 in enterLevel.
        this.entityId = 0;
        this.shadow = new Sprite();
        this.dir = 2;
    }

    public final void setPosition(final int[] array) {
        this.posX = array[0];
        this.posY = array[1];
        // Replaces the whole flags word, leaving only bits 0 and 3 set. Coordinates are stored as
        // given, without the shift by 8 that enterLevel applies.
        this.flags = 9;
    }

    public final void release() {
        // After this the shadow field is null, so init, updateAnimation and paint must not be
        // called again on this object, since they all dereference the shadow.
        this.detach();
        if (this.shadow != null) {
            this.shadow.detach();
            this.shadow = null;
        }
    }

    public final void reset(final boolean b) {
        this.clear();
        if (b) {
            this.release();
        }
    }

    public final void init() {
        // Bit 0 must be set for paint to draw anything.
        this.flags |= 0x1;
        this.mode = 0;
        this.shadow.frameData = (byte[])TextRenderer.getSlot(Game.slotImages[0]);
        this.shadow.setTint(-65536);
        this.shakeY = 0;
        this.shakeX = 0;
        this.screenY = 0;
        this.screenX = 0;
        // Must run before the write below so hit points are refilled to the freshly computed
        // maximum.
        this.updateMaxHp();
        TextRenderer.writeShort(Game.saveState, 2, (short)this.maxHp);
    }

    final void updateMaxHp() {
        // Reads byte 1 of the save data as unsigned (0 to 255) and passes it through Game.plus3.
        this.maxHp = Game.plus3(Game.saveState[1] & 0xFF);
    }

    public final void enterLevel() {
        // Side the player left the previous area through, taken from bits 9 to 10 of Game.lastPos.
        // It is compared with the found shape's side below.
        final int entryDir = Game.lastPos >> 9 & 0x3;
        final int slotValue = Game.stageIdAt(7);
        int foundIndex = -1;
        int foundType = 0;
        this.deadTimer = 0;
        // Clears flags 0x20 and 0x200 and sets bit 0, so the player starts visible without
        // leftover invulnerability.
        this.flags &= 0xFFFFFDDF;
        this.flags |= 0x1;
        this.mode = 0;
        int i = 0;
        int offset = 0;
        // Walks the shape table, 5 shorts per shape. In the first short the top 3 bits give the
        // kind and the low 13 bits the info. A kind 0x4000 shape with info bit 0x1000 whose low 9
        // bits equal slotValue wins at once. Otherwise the last kind 0x8000 shape whose bits 5 to
        // 12 equal 17 is kept as a fallback.
        while (i < TextRenderer.shapeCount) {
            final int shapeInfo = TextRenderer.shapes[offset] & 0x1FFF;
            final int shapeKind = TextRenderer.shapes[offset] & 0xE000;
            if (shapeKind == 16384 && (shapeInfo & 0x1000) != 0x0) {
                if ((shapeInfo & 0x1FF) == slotValue) {
                    foundIndex = i;
                    foundType = 0;
                    break;
                }
            }
            else if (shapeKind == 32768 && (shapeInfo & 0x1FE0) >> 5 == 17) {
                foundIndex = i;
                foundType = 1;
            }
            ++i;
            offset += 5;
        }
        if (foundIndex != -1) {
            int cursor = foundIndex * 5;
            // Each shape record is the header short (side in bits 9 to 10), then left, top, right
            // and bottom in whole units.
            final int side = TextRenderer.shapes[cursor++] >> 9 & 0x3;
            final int left = TextRenderer.shapes[cursor++];
            final int top = TextRenderer.shapes[cursor++];
            final int right = TextRenderer.shapes[cursor++];
            final int bottom = TextRenderer.shapes[cursor];
            if (foundType == 1) {
                // Multiplying by 128 and shifting right by 8 takes half the span. For left 100 and
                // right 140 this gives 100 + 20 = 120, the centre.
                this.posX = left + ((right - left) * 128 >> 8);
                this.posY = top + ((bottom - top) * 128 >> 8);
            }
            else {
                // Only when entering through the same side as the exit are the saved fractions
                // used. For example, fracX 64 on 100..140 gives 100 + (40 * 64 >> 8) = 110. A
                // mismatched side falls back to the centre.
                if (side != entryDir) {
                    this.posX = left + ((right - left) * 128 >> 8);
                    this.posY = top + ((bottom - top) * 128 >> 8);
                }
                else {
                    this.posX = left + ((right - left) * this.fracX >> 8);
                    this.posY = top + ((bottom - top) * this.fracY >> 8);
                }
                this.dir = side;
            }
        }
        // The fallback shape leaves dir, angle and camera as they were. A found entry faces its
        // side and puts the camera 8192 (32 whole units) ahead of the player, with offset and
        // target equal so no easing is left over.
        if (foundType != 1) {
            this.dirMask = 1 << this.dir;
            if ((this.dirMask & 0x8) != 0x0) {
                this.angle = 128;
                this.camOffsetX = -8192;
                this.camTargetX = -8192;
                this.camOffsetY = 0;
                this.camTargetY = 0;
            }
            else if ((this.dirMask & 0x2) != 0x0) {
                this.angle = 0;
                this.camOffsetX = 8192;
                this.camTargetX = 8192;
                this.camOffsetY = 0;
                this.camTargetY = 0;
            }
            else if ((this.dirMask & 0x1) != 0x0) {
                this.angle = 192;
                this.camOffsetX = 0;
                this.camTargetX = 0;
                this.camOffsetY = -8192;
                this.camTargetY = -8192;
            }
            else {
                this.angle = 64;
                this.camOffsetX = 0;
                this.camTargetX = 0;
                this.camOffsetY = 8192;
                this.camTargetY = 8192;
            }
        }
        // From here on position is fixed point. Every later shift by 8 converts back to whole
        // units.
        this.posX <<= 8;
        this.posY <<= 8;
        this.updateSpeed();
        this.drawOffX = TextRenderer.spriteLeftTile(0, this.posX);
        this.drawOffY = TextRenderer.spriteTopTile(0, this.posY);
        // updateCamera moves the sprite using the old offsets and then eases them, so the move
        // below repeats the call with the updated offsets. The 8192 subtracted from y raises the
        // view point by 32 units, as in updateCamera.
        this.updateCamera(false);
        TextRenderer.moveSprite(0, this.posX + this.camOffsetX >> 8, this.posY + this.camOffsetY - 8192 >> 8, false, true);
        this.mode = 0;
        this.lastTileCell = 0;
    }

    /**
     * Returns true once the swing is over, which update treats as permission to walk. Weapon 5, or
     * playState 9, never attacks and returns true at once.
     */
    final boolean updateAttack() {
        if (this.weapon == 5 || Game.playState == 9) {
            return true;
        }
        boolean finished = false;
        this.stateTimer = 16;
        // Entries 4 to 7 of hitBox are the reach box in front of the player. Mode 3 in
        // checkCollision handles interaction with whatever that box touches.
        final int left = this.posX + this.hitBox[4];
        final int top = this.posY + this.hitBox[5];
        final int right = this.posX + this.hitBox[6];
        final int bottom = this.posY + this.hitBox[7];
        if (this.checkCollision(left, top, right, bottom, null, 3)) {
            // Touching something cancels the swing back to weapon 0, except for weapons 1 and 7.
            if (this.weapon != 1 && this.weapon != 7) {
                this.weapon = 0;
            }
        }
        else if (this.weapon == 0 && (this.flags & 0x10) == 0x0) {
            finished = true;
        }
        // Runs only on the first frame of a swing, before flag 0x80 is set, and only for weapons
        // whose row has byte 6 not equal to -1. The stock for the selected weapon is saveState[10
        // + selected]. If it is empty, useQuickItem is tried once. If it is still empty, weapon 1
        // is forced and selected. Otherwise one unit is spent unless bit 1 of saveState[31] is
        // set.
        if (Game.itemBytes[this.weapon * 9 + 6] != -1 && (this.flags & 0x80) == 0x0) {
            if (Game.saveState[10 + Game.saveState[5]] == 0) {
                Game.useQuickItem(false);
            }
            if (Game.saveState[10 + Game.saveState[5]] == 0) {
                this.weapon = (Game.saveState[5] = 1);
            }
            else {
                this.weapon = Game.saveState[5];
                if ((this.flags & 0x80) == 0x0 && (Game.saveState[31] & 0x2) == 0x0) {
                    --Game.saveState[10 + this.weapon];
                }
            }
        }
        // After the first frame, the swing ends when the current animation settles.
        if ((this.flags & 0x80) != 0x0 && isSettled(this)) {
            finished = true;
        }
        // Flag 0x10 marks the swing and 0x80 marks the button as consumed. 0x80 is cleared only
        // when update sees the attack key released, so holding the key does not restart the swing.
        if ((this.flags & 0x90) == 0x0) {
            this.flags |= 0x90;
            this.mode = 2;
        }
        updateAnimation();
        // On the animation's event frame, item byte 1 equal to 1 spawns an object (id from byte 2)
        // at the player's position and facing. A nonzero byte 8 calls Game.markAllEntities.
        if (hasEvent(this)) {
            if (Game.itemBytes[this.weapon * 9 + 1] == 1) {
                Game.moveEntity(Game.itemBytes[this.weapon * 9 + 2], this.posX, this.posY, this.dir, null, this.weapon, false, 0);
                Game.useQuickItem(false);
            }
            if (Game.itemBytes[this.weapon * 9 + 8] != 0) {
                Game.markAllEntities();
            }
        }
        // Mode 0 with no source entity applies the weapon's damage to kind 1 entities overlapping
        // the body box (hitBox 8 to 11).
        this.checkCollision(this.posX + this.hitBox[8], this.posY + this.hitBox[9], this.posX + this.hitBox[10], this.posY + this.hitBox[11], null, 0);
        if (finished) {
            // Restores the selected weapon. This also undoes the forced 0 or 1 set above.
            this.weapon = Game.saveState[5];
            this.mode = 0;
            this.flags &= 0xFFFFFFEF;
        }
        return finished;
    }

    /**
     * Box edges are fixed point and inclusive. checkMode selects filtering and effects: 3
     * interacts and returns at the first hit, 1 and 0 damage kind 1 entities with aimMode 5 or 2,
     * 5 hits kind 1 entities for the given entity, 7 also includes entities with hitFlags bit
     * 0x10, and 8 tests only map cells.
     */
    public final boolean checkCollision(final int left, final int top, final int right, final int bottom, final Entity entity, final int checkMode) {
        boolean hit = false;
        // A zero-width box never hits.
        if (left == right) {
            return false;
        }
        if (checkMode != 8) {
            for (int i = 0; i < 16; ++i) {
                final Entity other = (Entity)Game.entityList[1 + i];
                // Mode 1 ignores entities with flag 0x400000, only mode 7 includes entities with
                // hitFlags 0x10, and the source entity is never tested against itself.
                if ((checkMode != 1 || (other.flags & 0x400000) == 0x0) && (checkMode == 7 || (other.hitFlags & 0x10) == 0x0) && entity != other) {
                    // An entity counts if it has flag 0x8 and either trait 0x8, trait 0x20 with
                    // canReach, or the mode is 3 or 5.
                    if ((other.flags & 0x8) != 0x0 && ((other.traits & 0x8) != 0x0 || ((other.traits & 0x20) != 0x0 && this.canReach(other)) || checkMode == 3 || checkMode == 5)) {
                        int boxOffset = 0;
                        // Picks which 4-entry slice of the other entity's hitBox to test: 4..7 for
                        // kind 11 in modes 3 and 0, 8..11 for trait 0x20 entities, otherwise 0..3.
                        // A zero-width slice is skipped.
                        if (other.kind == 11 && (checkMode == 3 || checkMode == 0)) {
                            boxOffset = 4;
                        }
                        else if ((other.traits & 0x20) != 0x0) {
                            boxOffset = 8;
                        }
                        if (other.posX + other.hitBox[2 + boxOffset] != other.posX + other.hitBox[0 + boxOffset]) {
                            if (other.posX + other.hitBox[2 + boxOffset] >= left && other.posY + other.hitBox[3 + boxOffset] >= top && other.posX + other.hitBox[0 + boxOffset] <= right && other.posY + other.hitBox[1 + boxOffset] <= bottom) {
                                hit = true;
                                if (entity != null && checkMode == 5 && other.kind == 1) {
                                    // The hit strength is 50 when the source entity is in mode 12
                                    // and 250 otherwise.
                                    other.takeHit((entity.mode == 12) ? 50 : 250, false, 0, 1, entity.dir);
                                }
                                // Mode 3 stops at the first overlap, so later entities and the map
                                // cell pass are not checked. Kind 3 and pushable (flagsEx 0x10000)
                                // entities are handled by interact and report a hit. Kind 11
                                // reports no hit, and anything else reports a hit.
                                if (checkMode == 3) {
                                    if (other.kind == 3 || (other.flagsEx & 0x10000) != 0x0) {
                                        this.weapon = 0;
                                        this.interact(other);
                                        return true;
                                    }
                                    return other.kind != 11;
                                }
                                else if ((other.flagsEx & 0x10000) == 0x0) {
                                    if (entity != null) {
                                        if ((other.hitFlags & 0x10) != 0x0) {
                                            // Reached only with a source entity in mode 7, since
                                            // only that mode admits hitFlags 0x10 entities. Each
                                            // such overlap adds one to saveState[9].
                                            ++Game.saveState[9];
                                        }
                                    }
                                    else if (other.kind == 1) {
                                        if (checkMode == 1) {
                                            other.aimMode = 5;
                                        }
                                        else {
                                            other.aimMode = 2;
                                        }
                                        // Damage comes from Game.attackValue for this mode.
                                        // Knockback is item byte 5 negated and shifted into fixed
                                        // point, and direction comes from targetFor with the
                                        // player's position.
                                        other.takeHit(Game.attackValue(0, checkMode), this.weapon >= 0, -Game.itemBytes[this.weapon * 9 + 5] << 8, Game.entityDefs[other.defIndex * 5 + 0], other.targetFor(this.posX, this.posY));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // collectCells puts the first overlapped cell index in the high bits of flagArray[0]. Bits
        // 2 and up of that grid entry give the cell type, while moveBy uses the low 2 bits for
        // blocking.
        if (checkMode != 3 && TextRenderer.collectCells(0, Game.flagArray, left, top, right, bottom) > 0) {
            final int cellIndex = Game.flagArray[0] >> 8;
            final int cellType = TextRenderer.cellGrid[cellIndex] >> 2;
            // Weapons 3 and 7 break cell types 3 and 27, and weapons 5 and 7 break types 5 and 18.
            if (((this.weapon == 3 || this.weapon == 7) && (cellType == 3 || cellType == 27)) || ((this.weapon == 5 || this.weapon == 7) && (cellType == 5 || cellType == 18))) {
                Game.breakWalls(0, cellIndex);
            }
            // Touching any map cell reports no hit, even if an entity was hit above.
            hit = false;
        }
        return hit;
    }

    public final boolean takeDamage(final int amount, final boolean knockback, final int dir) {
        // 0x40 starts the hurt state, used by moveBy knockback and update mode 5. 0x20 makes
        // interactNearby ignore harmful contact until update clears it.
        this.flags |= 0x40;
        this.flags |= 0x20;
        // Only positive amounts change hit points. The result is clamped to 0..maxHp, so HP 10
        // with amount 3 becomes 7, and amount 15 becomes 0. An amount of 0 still runs the death
        // check below.
        if (amount > 0) {
            int hp = TextRenderer.readShort(Game.saveState, 2) - amount;
            if (hp < 0) {
                hp = 0;
            }
            else if (hp > this.maxHp) {
                hp = this.maxHp;
            }
            TextRenderer.writeShort(Game.saveState, 2, (short)hp);
            Game.stateBits |= 0x2;
            if ((Game.vibration & 0x1) != 0x0) {
                GameCanvas.display.vibrate(1000);
            }
        }
        // Called on every hit, including zero-damage ones.
        Game.useQuickItem(true);
        // At 0 hit points the player enters mode 3 with deadTimer 32, and true is returned before
        // any knockback is set up.
        if (TextRenderer.readShort(Game.saveState, 2) <= 0) {
            Game.stateBits |= 16;
            Game.checkPending();
            this.deadTimer = 32;
            this.mode = 3;
            Game.stateBits |= 67108864;
            return true;
        }
        // Pushes 1536 (6 whole units per step at first) toward knockDir and turns the player to
        // face the opposite side. For example, knockDir 0 gives knockY -1536 (upward) with dir 2
        // and dirMask 4. A knockDir outside 0..3 leaves both velocities at 0.
        if (knockback) {
            this.knockY = (this.knockX = 0);
            if (this.knockDir == 0) {
                this.knockY = -1536;
                this.dir = 2;
                this.dirMask = 4;
            }
            else if (this.knockDir == 2) {
                this.knockY = 1536;
                this.dir = 0;
                this.dirMask = 1;
            }
            else if (this.knockDir == 3) {
                this.knockX = -1536;
                this.dir = 1;
                this.dirMask = 2;
            }
            else if (this.knockDir == 1) {
                this.knockX = 1536;
                this.dir = 3;
                this.dirMask = 8;
            }
        }
        return false;
    }

    /**
     * Handles three kinds of objects chosen by flagsEx bits, tested in priority order 0x4000000,
     * 0x10000, then 0x8000. Entities with none of these bits are ignored.
     */
    public final void interact(final Entity entity) {
        if ((entity.flagsEx & 0x4000000) != 0x0) {
            // These objects react only while flag 0x10000 is set. They then stop being solid and a
            // particle spawns at their whole-unit position.
            if ((this.flags & 0x10000) != 0x0) {
                entity.setSolid(false, false);
                Game.spawnParticle(entity.posX >> 8, entity.posY >> 8, 2, 261, 0, 4, 0);
                return;
            }
        }
        else if ((entity.flagsEx & 0x10000) != 0x0) {
            if (entity.mode != 12) {
                entity.push(this.dir);
            }
        }
        else if ((entity.flagsEx & 0x8000) != 0x0) {
            // Object rows use 5 bytes. Byte 3 is a requirement: -2 always queues event 290, -1
            // means none, and any other value is a saveState index that must be nonzero. Byte 4
            // selects the open value in Game.entityTable, whose low byte is compared with the
            // current animation.
            final byte defTrigger = Game.objectBytes[entity.defIndex * 5 + 3];
            final byte defValue = Game.objectBytes[entity.defIndex * 5 + 4];
            short triggerValue = -1;
            if (defTrigger != -2) {
                triggerValue = Game.entityTable[defValue];
            }
            if (defTrigger == -2) {
                Game.pendingEvent = 290;
                return;
            }
            if (defTrigger != -1) {
                if (Game.saveState[defTrigger] != 0) {
                    // Comparing against the current animation keeps repeated touches from
                    // reopening an object that is already open.
                    if (triggerValue != -1 && getAnim(entity) != (triggerValue & 0xFF)) {
                        entity.open(triggerValue);
                        // Objects at y of 6144 (24 whole units) or more also clear their grid
                        // cell.
                        if (entity.posY >= 6144) {
                            TextRenderer.setCell(0, TextRenderer.alignTileX(0, entity.posX), TextRenderer.alignTileY(0, entity.posY), (byte)0);
                        }
                    }
                }
                else {
                    Game.pendingEvent = 290;
                }
            }
            else if (triggerValue != -1 && getAnim(entity) != (triggerValue & 0xFF)) {
                entity.open(triggerValue);
                if (entity.posY >= 6144) {
                    TextRenderer.setCell(0, TextRenderer.alignTileX(0, entity.posX), entity.posY - 6144, (byte)0);
                }
            }
        }
    }

    /**
     * Always returns 0. Collected items raise counters in saveState, and the entity is used up at
     * the end.
     */
    public final int collect(final Entity entity) {
        if (entity.linkId != -1) {
            // The first linked pickup opens dialog 339 once, with saveState[26] recording that it
            // has been shown. Every linked pickup sets its linkId bit in the save bit area at
            // offset 33.
            if (Game.saveState[26] == 0) {
                Game.saveState[26] = 1;
                Game.openDialog(339);
            }
            TextRenderer.setBit(Game.saveState, entity.linkId, 0, 1, 33);
        }
        // For each i from 0 to 6, the item row at 88 + i * 5 is checked before weapon row i * 9,
        // and the first match stops the search. An item adds to saveState[18 + i] and mirrors it
        // into Game.itemCount. A weapon adds to saveState[10 + i] and refreshes the weapon mask.
        for (int i = 0; i < 7; ++i) {
            if (Game.itemBytes[88 + i * 5 + 0] == entity.defIndex) {
                ++Game.saveState[i + 18];
                Game.itemCount = Game.saveState[i + 18];
                break;
            }
            if (Game.itemBytes[i * 9 + 0] == entity.defIndex) {
                ++Game.saveState[i + 10];
                Game.refreshWeaponMask();
                break;
            }
        }
        Game.advanceStory(2, entity.defIndex);
        Game.hideClearedEntities();
        entity.useUp();
        return 0;
    }

    /**
     * Tests the player's body box (hitBox 0 to 3) against each entity's hitBox 8 to 11. It returns
     * true when the player's mode changed during the scan, for example to 3 through a fatal
     * takeDamage, or when harmful contact occurred. update then ends its frame early.
     */
    public final boolean interactNearby() {
        final int left = this.posX + this.hitBox[0];
        final int top = this.posY + this.hitBox[1];
        final int right = this.posX + this.hitBox[2];
        final int bottom = this.posY + this.hitBox[3];
        final int mode = this.mode;
        boolean hit = false;
        for (int i = 0; i < 16; ++i) {
            final Entity entity = (Entity)Game.entityList[1 + i];
            if ((entity.hitFlags & 0x10) == 0x0 && (entity.flags & 0x8) != 0x0 && this.canReach(entity) && entity.posX + entity.hitBox[10] >= left && entity.posY + entity.hitBox[11] >= top && entity.posX + entity.hitBox[8] <= right && entity.posY + entity.hitBox[9] <= bottom) {
                // Harm (trait 0x2) applies only while the player is not invulnerable (flag 0x20
                // clear). Under flag 0x10000 the player takes no damage, but the recoil below
                // still happens.
                if ((this.flags & 0x20) == 0x0 && (entity.traits & 0x2) != 0x0) {
                    this.knockDir = entity.playerDir;
                    if ((this.flags & 0x10000) == 0x0) {
                        this.takeDamage(entity.getTypeValue(0), true, Game.lastHitDir);
                    }
                    if (entity.kind == 1) {
                        // A kind 1 attacker is thrown back with -2560 and no damage, in its own
                        // playerDir.
                        entity.takeHit(0, true, -2560, Game.entityDefs[entity.defIndex * 5 + 0], entity.playerDir);
                    }
                    else if (entity.kind == 11) {
                        // A kind 11 entity vanishes on contact and lowers the count of the entity
                        // whose entityId equals bits 26 to 31 of its packed field.
                        entity.remove();
                        for (int j = 0; j < 16; ++j) {
                            final Entity other = (Entity)Game.entityList[1 + j];
                            if (other.entityId == (entity.packed >> 26 & 0x3F)) {
                                --other.count;
                                break;
                            }
                        }
                    }
                    // Scanning stops at the first harmful contact. Pickups (trait 0x4) do not stop
                    // it, so several can be collected in one frame.
                    hit = true;
                    break;
                }
                if ((entity.traits & 0x4) == 0x0) {
                    continue;
                }
                this.collect(entity);
            }
        }
        return this.mode != mode || hit;
    }

    /**
     * Always returns false. Its effects are pendingEvent, fracX and fracY, and the region flags
     * 0x100, 0x400, 0x800 and 0x1000.
     */
    public final boolean updateTerrainFlags(final int left, final int top, final int right, final int bottom) {
        if (TextRenderer.countHits(left, top, right, bottom) != 0) {
            // Targets with bit 0x1000 queue event (low 12 bits + 262), so 0x1005 gives 267, unless
            // stateBits 0x80 blocks events. findLink returning -2, or the event's save bit already
            // being set, cancels it. Any other result except -1 replaces the event.
            if (TextRenderer.hitTarget != -1 && (Game.stateBits & 0x80) == 0x0 && (TextRenderer.hitTarget & 0x1000) != 0x0) {
                Game.eventDelay = 0;
                Game.pendingEvent = (TextRenderer.hitTarget & 0xFFF) + 262;
                final int link = Game.findLink(0, Game.pendingEvent);
                if (link == -2 || TextRenderer.getBit(Game.saveState, Game.pendingEvent - 262, 0, 1, Game.saveOffsetN)) {
                    Game.pendingEvent = -1;
                }
                else if (link != -1) {
                    Game.pendingEvent = link;
                }
            }
            final short hitIndex = (short)TextRenderer.hitIndex;
            if (hitIndex != -1) {
                // When tryGoal takes the hit, the method returns before the region flags are
                // touched.
                if (Game.tryGoal(hitIndex)) {
                    return false;
                }
                // The high 16 bits of hitIndex give the shape number, and the cursor skips its
                // header short to read left, top, right and bottom.
                final int base = (short)(TextRenderer.hitIndex >> 16 & 0xFFFF) * 5;
                final int cursor = base + 1;
                final short shapeLeft = TextRenderer.shapes[cursor + 0];
                final short shapeTop = TextRenderer.shapes[cursor + 1];
                final short shapeRight = TextRenderer.shapes[cursor + 2];
                final short shapeBottom = TextRenderer.shapes[cursor + 3];
                // Relative position as a 0..255 fraction. With x 110 on a shape from 100 to 140:
                // (10 << 8) / 40 = 64. Positions outside the shape clamp to 0 or 255.
                this.fracX = (this.posX >> 8) - shapeLeft << 8;
                this.fracX /= shapeRight - shapeLeft;
                this.fracY = (this.posY >> 8) - shapeTop << 8;
                this.fracY /= shapeBottom - shapeTop;
                if (this.fracY > 255) {
                    this.fracY = 255;
                }
                if (this.fracY < 0) {
                    this.fracY = 0;
                }
                if (this.fracX > 255) {
                    this.fracX = 255;
                }
                if (this.fracX < 0) {
                    this.fracX = 0;
                }
            }
            // Clears 0x100, 0x400, 0x800 and 0x1000 so at most one is set. hitAux 5, 4, 7 and 8
            // map to them in that order, and any other value leaves none set.
            this.flags &= 0xFFFFE2FF;
            if (TextRenderer.hitAux != -1) {
                switch (TextRenderer.hitAux) {
                    case 5: {
                        this.flags |= 0x100;
                        break;
                    }
                    case 4: {
                        this.flags |= 0x400;
                        break;
                    }
                    case 7: {
                        this.flags |= 0x800;
                        break;
                    }
                    case 8: {
                        this.flags |= 0x1000;
                        break;
                    }
                }
            }
        }
        else {
            this.flags &= 0xFFFFE2FF;
        }
        return false;
    }

    /**
     * Always returns 0. The early returns (inactive, shake frame, contact handled) skip the rest
     * of the frame, including updateAnimation.
     */
    public final int update() {
        boolean canMove = true;
        if (this.isInactive(this)) {
            return 0;
        }
        int dx = 0;
        int dy = 0;
        if (this.mode != 3) {
            // While flag 0x10000 is set, weapon 7 is forced and hit points are rewritten to maxHp
            // every frame. If the current rule row (8 entries per row, selected by saveState[8])
            // has bit 0x2000, Game.bonusTimer counts down except in 0x400 regions. Once it goes
            // below 0, hit points are written as 0, and takeDamage(0) then sees 0 and starts
            // death.
            if ((this.flags & 0x10000) != 0x0) {
                this.weapon = (Game.saveState[5] = 7);
                TextRenderer.writeShort(Game.saveState, 2, (short)this.maxHp);
                this.updateMaxHp();
                if ((Game.ruleTable[Game.saveState[8] * 8 + 3] & 0x2000) != 0x0 && (this.flags & 0x400) == 0x0) {
                    --Game.bonusTimer;
                }
                if (Game.bonusTimer < 0) {
                    TextRenderer.writeShort(Game.saveState, 2, (short)(Game.bonusTimer = 0));
                    this.takeDamage(0, false, 0);
                }
            }
            else if (this.weapon == 7) {
                this.weapon = (Game.saveState[5] = 0);
            }
            else if ((this.flags & 0x40) != 0x0) {
                this.mode = 5;
            }
        }
        // Walking in a 0x1000 region spawns a particle each time the player enters a new tile.
        if ((this.flags & 0x1000) != 0x0) {
            if (this.mode == 1) {
                final int tileX = TextRenderer.alignTileX(0, this.posX) >> 8;
                final int tileY = TextRenderer.alignTileY(0, this.posY) >> 8;
                if (tileX != this.lastTile >> 16 || (short)tileY != (short)this.lastTile) {
                    Game.spawnParticle(this.posX >> 8, this.posY >> 8, 2, 111, 0, 4, 0);
                    this.lastTile = (tileX << 16) + (short)tileY;
                }
                dx = 0;
                dy = 0;
            }
        }
        else {
            this.lastTile = 0;
        }
        // stateBits 0x200 cancels knockback but keeps invulnerability. Otherwise a hurt player
        // moves only by knock velocity through moveBy(0, 0). Once hurt has ended, invulnerability
        // is dropped.
        if ((Game.stateBits & 0x200) != 0x0) {
            this.flags &= 0xFFFFFFBF;
            this.flags |= 0x20;
        }
        else if ((this.flags & 0x40) != 0x0) {
            this.moveBy(0, 0, this.dir, true);
        }
        else {
            this.flags &= 0xFFFFFFDF;
        }
        // The threshold is half of maxHp rounded down, so maxHp 12 gives 6. Flag 0x4000 selects
        // the low-health body animation in updateAnimation.
        if (TextRenderer.readShort(Game.saveState, 2) <= (short)(this.maxHp >> 1) && this.mode != 3) {
            this.flags |= 0x4000;
            if (++this.blinkTimer > 80) {
                // The particle id depends on region flag 0x400. Only outside such regions is the
                // particle position remembered in lastTileCell.
                if ((Game.player.flags & 0x400) == 0x0) {
                    Game.spawnParticle(this.posX >> 8, this.posY >> 8, 2, 151, 0, 4, 0);
                    this.lastTileCell = (this.posX >> 8 << 16) + (this.posY >> 8 & 0xFFFF);
                }
                else {
                    Game.spawnParticle(this.posX >> 8, this.posY >> 8, 2, 172, 0, 4, 0);
                    this.lastTileCell = 0;
                }
                this.blinkTimer = 0;
            }
            else {
                // Toggling bit 0x8000 alternates the direction, so each pair of frames returns
                // shakeX to where it started: counts 77 and 78 move by 512, counts 79 and 80 by
                // 256. The early return freezes the player for those frames.
                if (this.blinkTimer > 76) {
                    // low health: jitter the sprite sideways for a few frames
                    if (this.blinkTimer > 78) {
                        this.flags ^= 0x8000;
                        if ((this.flags & 0x8000) != 0x0) {
                            this.shakeX += 256;
                        }
                        else {
                            this.shakeX -= 256;
                        }
                    }
                    else {
                        this.flags ^= 0x8000;
                        if ((this.flags & 0x8000) != 0x0) {
                            this.shakeX += 512;
                        }
                        else {
                            this.shakeX -= 512;
                        }
                    }
                    this.shadow.shakeX = this.shakeX;
                    return 0;
                }
            }
        }
        else {
            this.lastTileCell = 0;
            this.flags &= 0xFFFFBFFF;
            this.blinkTimer = 0;
        }
        switch (this.mode) {
            case 3: {
                // Clears 0x10, 0x20, 0x40, 0x100 and 0x2000, so no attack, hurt or slow state
                // survives into death.
                this.flags &= 0xFFFFDE8F;
                this.dir = 1;
                // takeDamage enters this mode with deadTimer 32. The first frame clears stateBits
                // 0x4000000, and the following frames set it again. Dialog 291 opens from the
                // frame deadTimer reaches 0 onward.
                if (this.deadTimer >= 32) {
                    Game.stateBits &= 0xFBFFFFFF;
                }
                else {
                    Game.stateBits |= 67108864;
                }
                if (this.deadTimer <= 0) {
                    Game.openDialog(291);
                }
                this.weapon = (Game.saveState[5] = 0);
                --this.deadTimer;
                break;
            }
            case 4: {
                // Counts deadTimer down, then returns to mode 0 with deadTimer 16.
                --this.deadTimer;
                if (this.deadTimer <= 0) {
                    this.deadTimer = 16;
                    this.mode = 0;
                    break;
                }
                break;
            }
            case 5: {
                // Hurt recovery cancels any swing and stays invulnerable until the hurt animation
                // for the current direction (row 58, frames from index 232) has settled.
                this.flags &= 0xFFFFFFEF;
                this.flags |= 0x20;
                if (getAnim(this) == Game.tileDefs[232 + this.dir] && isSettled(this)) {
                    this.flags &= 0xFFFFFF9F;
                    this.mode = 0;
                    break;
                }
                break;
            }
            default: {
                // With weapon 5, touching an entity in mode 1 pushes the player 4096 (16 whole
                // units) opposite to the way it faces. For example, facing up (0) gives dy +4096.
                if (this.weapon == 5 && this.checkCollision(this.posX + this.hitBox[8], this.posY + this.hitBox[9], this.posX + this.hitBox[10], this.posY + this.hitBox[11], null, 1)) {
                    switch (this.dir) {
                        case 0: {
                            dy = 4096;
                            break;
                        }
                        case 2: {
                            dy = -4096;
                            break;
                        }
                        case 1: {
                            dx = -4096;
                            break;
                        }
                        case 3: {
                            dx = 4096;
                            break;
                        }
                    }
                    this.moveBy(dx, dy, this.dir, true);
                }
                // In 0x800 regions only left or right facing is possible: angles in 65..192 face
                // left (3), others face right.
                if ((this.flags & 0x800) != 0x0) {
                    if (this.angle > 64 && this.angle <= 192) {
                        this.dir = 3;
                    }
                    else {
                        this.dir = 1;
                    }
                }
                else {
                    // Rounds the angle to the nearest quarter and maps it to dir. Angle 0 gives 32
                    // >> 6 = 0, plus 1, which is 1 (right). 64 gives 2 (down), 128 gives 3 (left),
                    // and 192 gives 224 >> 6 = 3, plus 1 is 4, which wraps to 0 (up).
                    int dir = this.angle + 32;
                    if (dir > 256) {
                        dir -= 256;
                    }
                    this.dir = dir >> 6;
                    ++this.dir;
                    if (this.dir > 3) {
                        this.dir = 0;
                    }
                    if (this.angle < 0) {
                        this.dir = 1;
                    }
                }
                // Walking is allowed while the attack key is up and no swing runs, or while
                // Game.cooldown is positive. Otherwise updateAttack runs and its result decides.
                if (Game.cooldown > 0 || ((TextRenderer.keyFlags & 0x1) == 0x0 && (this.flags & 0x10) == 0x0)) {
                    canMove = true;
                }
                else {
                    canMove = this.updateAttack();
                }
                if (canMove) {
                    // Releasing the attack key clears 0x80, so the next press starts a new swing.
                    if ((TextRenderer.keyFlags & 0x1) == 0x0) {
                        this.flags &= 0xFFFFFF7F;
                    }
                    int moveDir = -1;
                    int stepY = 0;
                    int stepX = 0;
                    // Up (0x2) beats down (0x4), and left (0x8) beats right (0x10). Each press
                    // sets its dirMask bit and clears the opposite one. With no key on the other
                    // axis, that axis's bits are cleared too, which keeps diagonals only while
                    // both keys are held. The horizontal axis is handled last, so it decides
                    // moveDir on diagonals.
                    if (Game.playState != 9) {
                        if ((TextRenderer.keyFlags & 0x2) != 0x0) {
                            this.dirMask |= 1;
                            this.dirMask &= 0xFFFFFFFB;
                            if ((TextRenderer.keyFlags & 0x10) == 0x0 && (TextRenderer.keyFlags & 0x8) == 0x0) {
                                this.dirMask &= 0xFFFFFFF5;
                            }
                            moveDir = 0;
                            stepY = -this.speedH;
                        }
                        else if ((TextRenderer.keyFlags & 0x4) != 0x0) {
                            this.dirMask |= 4;
                            this.dirMask &= 0xFFFFFFFE;
                            if ((TextRenderer.keyFlags & 0x10) == 0x0 && (TextRenderer.keyFlags & 0x8) == 0x0) {
                                this.dirMask &= 0xFFFFFFF5;
                            }
                            moveDir = 2;
                            stepY = this.speedH;
                        }
                        if ((TextRenderer.keyFlags & 0x8) != 0x0) {
                            this.dirMask |= 8;
                            this.dirMask &= 0xFFFFFFFD;
                            if ((TextRenderer.keyFlags & 0x2) == 0x0 && (TextRenderer.keyFlags & 0x4) == 0x0) {
                                this.dirMask &= 0xFFFFFFFA;
                            }
                            moveDir = 3;
                            stepX = -this.speedV;
                        }
                        else if ((TextRenderer.keyFlags & 0x10) != 0x0) {
                            this.dirMask |= 2;
                            this.dirMask &= 0xFFFFFFF7;
                            if ((TextRenderer.keyFlags & 0x2) == 0x0 && (TextRenderer.keyFlags & 0x4) == 0x0) {
                                this.dirMask &= 0xFFFFFFFA;
                            }
                            moveDir = 1;
                            stepX = this.speedV;
                        }
                    }
                    // With no direction held the player goes idle. While a swing runs (0x10), held
                    // keys update dirMask but do not move the player.
                    if (moveDir == -1) {
                        this.mode = 0;
                        this.updateSpeed();
                    }
                    else if ((this.flags & 0x10) == 0x0) {
                        this.mode = 1;
                        this.stateTimer = 16;
                        this.moveBy(stepX, stepY, moveDir, true);
                    }
                    if ((this.flags & 0x40) == 0x0) {
                        // The region test box extends 1280 (5 whole units) each way from the
                        // centre and is skipped while knocked back.
                        this.updateTerrainFlags(this.posX - 1280, this.posY - 1280, this.posX + 1280, this.posY + 1280);
                    }
                }
                if (this.interactNearby()) {
                    return 0;
                }
                break;
            }
        }
        // Flag 0x2000 latches the last state of 0x100. Entering or leaving a 0x100 region
        // therefore recomputes speed and spawns one particle per change, not every frame.
        if ((this.flags & 0x100) != 0x0) {
            if ((this.flags & 0x2000) == 0x0) {
                this.updateSpeed();
                Game.spawnParticle(this.posX >> 8, this.posY >> 8, 2, 66, 0, 4, 0);
                this.flags |= 0x2000;
            }
        }
        else if ((this.flags & 0x2000) != 0x0) {
            this.updateSpeed();
            Game.spawnParticle(this.posX >> 8, this.posY >> 8, 2, 66, 0, 4, 0);
            this.flags &= 0xFFFFDFFF;
        }
        updateAnimation();
        return 0;
    }

    public final void updateSpeed() {
        // Fixed-point speed per frame: 768 (3 units) normally, 384 with weapon 5 or in a 0x100
        // region, and 192 with both.
        if (this.weapon == 5 || (this.flags & 0x100) != 0x0) {
            this.speedV = ((this.weapon == 5 && (this.flags & 0x100) != 0x0) ? 192 : 384);
            this.speedH = ((this.weapon == 5 && (this.flags & 0x100) != 0x0) ? 192 : 384);
        }
        else {
            this.speedV = 768;
            this.speedH = 768;
        }
    }

    /**
     * Returns false without moving when a solid entity blocks the new box or when the blocked
     * corners form a pattern with no push rule. Otherwise it stores the corrected position and
     * returns true.
     */
    public final boolean moveBy(int dx, int dy, final int dir, final boolean checkEntities) {
        final int oldLeft = this.posX + this.hitBox[0];
        final int oldTop = this.posY + this.hitBox[1];
        final int oldRight = this.posX + this.hitBox[2];
        final int oldBottom = this.posY + this.hitBox[3];
        // While hurt, the knock velocity is added first and then shrunk by 768, X before Y.
        // Starting from knockY -1536, the calls add -1536, then -768, then -256 every time after,
        // because a value falling below 256 in size is held at plus or minus 256.
        if ((this.flags & 0x40) != 0x0) {
            // knockback decays toward zero
            dx += this.knockX;
            dy += this.knockY;
            if (Math.abs(this.knockX) > 256) {
                this.knockX -= ((this.knockX > 0) ? 768 : -768);
                if (Math.abs(this.knockX) < 256) {
                    this.knockX = ((this.knockX > 0) ? 256 : -256);
                }
            }
            else if (Math.abs(this.knockY) > 256) {
                this.knockY -= ((this.knockY > 0) ? 768 : -768);
                if (Math.abs(this.knockY) < 256) {
                    this.knockY = ((this.knockY > 0) ? 256 : -256);
                }
            }
        }
        int newX = this.posX + dx;
        int newY = this.posY + dy;
        // Clamps against spriteData[4] and [5] in whole units. Going past the limit puts the
        // position one unit inside it.
        if (newX < 0) {
            newX = 0;
        }
        else if (newX > TextRenderer.spriteData[4] << 8) {
            newX = TextRenderer.spriteData[4] - 1 << 8;
        }
        if (newY < 0) {
            newY = 0;
        }
        else if (newY > TextRenderer.spriteData[5] << 8) {
            newY = TextRenderer.spriteData[5] - 1 << 8;
        }
        int left = newX + this.hitBox[0];
        int top = newY + this.hitBox[1];
        int right = newX + this.hitBox[2];
        int bottom = newY + this.hitBox[3];
        if (checkEntities) {
            for (int i = 0; i < 16; ++i) {
                final Entity entity = (Entity)Game.entityList[1 + i];
                // Only entities with status 0x2, flag 0x8, trait 0x1 and hitFlags 0x10 clear are
                // solid. A solid entity already overlapping the old box only cancels this step's
                // delta, so scanning continues. A newly touched one stops the move unless it has
                // flagsEx 0x10000000, and kind 1 entities are marked with 0x80 first.
                if ((entity.status & 0x2) != 0x0 && (entity.flags & 0x8) != 0x0 && (entity.traits & 0x1) != 0x0 && (entity.hitFlags & 0x10) == 0x0 && entity.posX + entity.hitBox[2] >= left && entity.posY + entity.hitBox[3] >= top && entity.posX + entity.hitBox[0] <= right && entity.posY + entity.hitBox[1] <= bottom) {
                    if (entity.posX + entity.hitBox[2] >= oldLeft && entity.posY + entity.hitBox[3] >= oldTop && entity.posX + entity.hitBox[0] <= oldRight && entity.posY + entity.hitBox[1] <= oldBottom) {
                        newX -= dx;
                        newY -= dy;
                    }
                    else {
                        if (entity.kind == 1) {
                            entity.flags |= 0x80;
                            if (!checkEntities) {
                                continue;
                            }
                        }
                        if ((entity.flagsEx & 0x10000000) == 0x0 || (entity.hitFlags & 0x10) == 0x0) {
                            return false;
                        }
                    }
                }
            }
        }
        final int cols = TextRenderer.spriteData[1];
        final int rows = TextRenderer.spriteData[2];
        final int tileW = TextRenderer.spriteData[6];
        final int tileH = TextRenderer.spriteData[7];
        // Map size in fixed point. A box outside it is shifted back inside whole, keeping its
        // size, before tile tests.
        final int mapW = cols * tileW << 8;
        final int mapH = rows * tileH << 8;
        if (left < 0) {
            final int shift = left - 0;
            newX -= shift;
            left -= shift;
            right -= shift;
        }
        else if (right >= mapW) {
            final int shift = right - mapW + 1;
            newX -= shift;
            left -= shift;
            right -= shift;
        }
        if (top < 0) {
            final int shift = top - 0;
            newY -= shift;
            top -= shift;
            bottom -= shift;
        }
        else if (bottom >= mapH) {
            final int shift = bottom - mapH + 1;
            newY -= shift;
            top -= shift;
            bottom -= shift;
        }
        // Each corner's tile is found by dividing its whole-unit coordinate by the tile size. A
        // tile blocks when the low 2 bits of its grid entry are 1 or 2.
        final int leftCol = (left >> 8) / tileW;
        final int topRow = (top >> 8) / tileH;
        final int rightCol = (right >> 8) / tileW;
        final int bottomRow = (bottom >> 8) / tileH;
        // one bit per blocked corner: 1 top-left, 2 top-right, 4 bottom-left, 8 bottom-right
        int blocked = 0;
        final int topLeft;
        if ((topLeft = TextRenderer.cellGrid[topRow * cols + leftCol] & 0x3) == 1 || topLeft == 2) {
            blocked = 1;
        }
        final int topRight;
        if ((topRight = TextRenderer.cellGrid[topRow * cols + rightCol] & 0x3) == 1 || topRight == 2) {
            blocked |= 2;
        }
        final int bottomLeft;
        if ((bottomLeft = TextRenderer.cellGrid[bottomRow * cols + leftCol] & 0x3) == 1 || bottomLeft == 2) {
            blocked |= 4;
        }
        final int bottomRight;
        if ((bottomRight = TextRenderer.cellGrid[bottomRow * cols + rightCol] & 0x3) == 1 || bottomRight == 2) {
            blocked |= 8;
        }
        int pushY = 0;
        int pushX = 0;
        // For one blocked corner, the old box edge shows which side the player came from. The push
        // puts the box one unit clear of that tile on the other axis. If the penetration along the
        // sliding axis is at most 12 units, an extra 512 (2 units) nudge slides the player around
        // the corner.
        if (blocked != 0) {
            if (blocked == 8) {
                final int edge = rightCol * tileW << 8;
                // Example with tileW 16 and rightCol 5: the edge is 80 << 8. An old right edge
                // already past 80 means the player came from above, so the bottom is set to the
                // last unit of the row above.
                if (oldRight > edge) {
                    final int depth = right - edge;
                    pushY = bottom - (bottomRow * tileH - 1 << 8);
                    if (depth >> 8 <= 12) {
                        pushX = 512;
                    }
                }
                else {
                    final int depth = bottom - (bottomRow * tileH << 8);
                    pushX = right - (rightCol * tileW - 1 << 8);
                    if (depth >> 8 <= 12) {
                        pushY = 512;
                    }
                }
            }
            else if (blocked == 4) {
                final int edge = leftCol * tileW + tileW - 1 << 8;
                if (oldLeft < edge) {
                    final int depth = edge - left;
                    pushY = bottom - (bottomRow * tileH - 1 << 8);
                    if (depth >> 8 <= 12) {
                        pushX = -512;
                    }
                }
                else {
                    final int depth = bottom - (bottomRow * tileH << 8);
                    pushX = left - (leftCol * tileW + tileW << 8);
                    if (depth >> 8 <= 12) {
                        pushY = 512;
                    }
                }
            }
            else if (blocked == 2) {
                final int edge = rightCol * tileW << 8;
                if (oldRight > edge) {
                    final int depth = right - edge;
                    pushY = top - (topRow * tileH + tileH << 8);
                    if (depth >> 8 <= 12) {
                        pushX = 512;
                    }
                }
                else {
                    final int depth = (topRow * tileH + tileH - 1 << 8) - top;
                    pushX = right - (rightCol * tileW - 1 << 8);
                    if (depth >> 8 <= 12) {
                        pushY = -512;
                    }
                }
            }
            else if (blocked == 1) {
                final int edge = leftCol * tileW + tileW - 1 << 8;
                if (oldLeft < edge) {
                    final int depth = edge - left;
                    pushY = top - (topRow * tileH + tileH << 8);
                    if (depth >> 8 <= 12) {
                        pushX = -512;
                    }
                }
                else {
                    final int depth = (topRow * tileH + tileH - 1 << 8) - top;
                    pushX = left - (leftCol * tileW + tileW << 8);
                    if (depth >> 8 <= 12) {
                        pushY = -512;
                    }
                }
            }
            else if (blocked == 12) {
                pushY = bottom - (bottomRow * tileH - 1 << 8);
            }
            else if (blocked == 10) {
                pushX = right - (rightCol * tileW - 1 << 8);
            }
            else if (blocked == 5) {
                pushX = left - (leftCol * tileW + tileW << 8);
            }
            else if (blocked == 3) {
                pushY = top - (topRow * tileH + tileH << 8);
            }
            else if (blocked == 11) {
                pushY = top - (topRow * tileH + tileH << 8);
                pushX = right - (rightCol * tileW - 1 << 8);
            }
            else if (blocked == 14) {
                pushY = bottom - (bottomRow * tileH - 1 << 8);
                pushX = right - (rightCol * tileW - 1 << 8);
            }
            else if (blocked == 13) {
                pushY = bottom - (bottomRow * tileH - 1 << 8);
                pushX = left - (leftCol * tileW + tileW << 8);
            }
            else {
                if (blocked != 7) {
                    return false;
                }
                pushY = top - (topRow * tileH + tileH << 8);
                pushX = left - (leftCol * tileW + tileW << 8);
            }
        }
        this.posX = newX - pushX;
        this.posY = newY - pushY;
        return true;
    }

    public final void updateAnimation() {
        // Flags 0x4 and 0x2 freeze animation. Rows in Game.tileDefs hold 4 frames, one per dir.
        if ((this.flags & 0x4) == 0x0 && (this.flags & 0x2) == 0x0) {
            int bodyAnim = 0;
            // Dying uses row 48 or 49 depending on flag 0x10000, and hurt uses row 58. Neither
            // adds the weapon index.
            if (this.mode == 3) {
                if ((this.flags & 0x10000) != 0x0) {
                    bodyAnim = 48;
                }
                else {
                    bodyAnim = 49;
                }
            }
            else if ((this.flags & 0x40) != 0x0) {
                bodyAnim = 58;
            }
            else {
                // During a swing, row 74 shows only after the first frame (0x80). Otherwise the
                // row is 0 plus the weapon index.
                if (this.mode == 2) {
                    if ((this.flags & 0x80) != 0x0) {
                        bodyAnim = 74;
                    }
                }
                else if ((this.flags & 0x800) != 0x0) {
                    bodyAnim = ((this.mode == 1) ? 98 : 90);
                }
                else if ((this.flags & 0x4000) != 0x0 && (this.stateTimer <= 0 || this.weapon == 0 || this.weapon == 3) && this.weapon != 5) {
                    bodyAnim = 106;
                }
                else {
                    bodyAnim = ((this.mode == 1) ? 66 : 50);
                }
                // stateTimer counts down here each frame, so the weapon-specific rows show for 16
                // frames after use. Weapon 5 and flag 0x10000 always show them. For example, idle
                // row 50 with weapon 3 becomes row 53.
                --this.stateTimer;
                if (this.stateTimer > 0 || this.weapon == 5 || (this.flags & 0x10000) != 0x0) {
                    bodyAnim += this.weapon;
                }
            }
            int shadowAnim;
            if ((this.flags & 0x100) != 0x0) {
                shadowAnim = 37;
            }
            else if ((this.flags & 0x800) != 0x0) {
                shadowAnim = ((this.mode == 1) ? 40 : 39);
            }
            else {
                shadowAnim = ((this.mode == 1) ? 36 : 35);
            }
            short bodyFrame = Game.tileDefs[bodyAnim * 4 + this.dir];
            short shadowFrame = Game.tileDefs[shadowAnim * 4 + this.dir];
            // A frame of -1 falls back to the idle body row 50 (index 200) or the idle shadow row
            // 35 (index 140) for the same direction.
            if (bodyFrame == -1) {
                bodyFrame = Game.tileDefs[200 + this.dir];
            }
            if (shadowFrame == -1) {
                shadowFrame = Game.tileDefs[140 + this.dir];
            }
            Game.setLayoutEntry(this, bodyFrame, this.dir);
            Game.setLayoutEntry(this.shadow, shadowFrame, this.dir);
        }
    }

    /**
     * snap jumps the camera target straight to the point 8192 away at the target angle. Otherwise
     * the target eases by a quarter of the remaining distance, capped at 1536 per call. From 0
     * toward -8192 the target moves to -1536, then -3072, and so on, with smaller steps once
     * within 6144.
     */
    public final void updateCamera(final boolean snap) {
        int targetAngle = Game.dirBytes[this.dirMask + 40] & 0xFF;
        // Positions the view with the offsets from before this call, 8192 above the player plus
        // offset.
        TextRenderer.moveSprite(0, this.posX + this.camOffsetX >> 8, this.posY + this.camOffsetY - 8192 >> 8, false, true);
        if (targetAngle < 0) {
            targetAngle = 256 + targetAngle;
        }
        if (targetAngle > 256) {
            targetAngle -= 256;
        }
        // The offset takes the previous target, so the visible camera lags the eased target by one
        // call.
        this.camOffsetX = this.camTargetX;
        this.camOffsetY = this.camTargetY;
        final int cos = DisplayHelper.cosFixed(8192L, targetAngle);
        final int sin = DisplayHelper.sinFixed(8192L, targetAngle);
        if (snap) {
            this.camTargetX = cos;
        }
        else {
            int stepX;
            if ((stepX = DisplayHelper.absFixed(this.camTargetX - cos >> 2)) > 1536) {
                stepX = 1536;
            }
            if (this.camOffsetX < cos) {
                this.camTargetX += stepX;
            }
            else if (this.camOffsetX > cos) {
                this.camTargetX -= stepX;
            }
        }
        if (snap) {
            this.camTargetY = sin;
        }
        else {
            int stepY;
            if ((stepY = DisplayHelper.absFixed(this.camTargetY - sin >> 2)) > 1536) {
                stepY = 1536;
            }
            if (this.camOffsetY < sin) {
                this.camTargetY += stepY;
            }
            else if (this.camOffsetY > sin) {
                this.camTargetY -= stepY;
            }
        }
        // Heading turns 18 steps per call, or 9 with weapon 5, along the shorter way round the
        // 256-step circle. Within one step of the target it snaps. Example: angle 250 toward 0 has
        // forward distance 6, so it becomes 268, wraps to 12, and snaps to 0 on the next call.
        int turnStep = 18;
        if (this.weapon == 5) {
            turnStep = 9;
        }
        if (this.angle > targetAngle + turnStep || this.angle < targetAngle - turnStep) {
            int forward = targetAngle - this.angle;
            int backward = this.angle - targetAngle;
            if (forward < 0) {
                forward += 256;
            }
            if (backward < 0) {
                backward += 256;
            }
            if (forward < backward) {
                this.angle += turnStep;
            }
            else {
                this.angle -= turnStep;
            }
        }
        else {
            this.angle = targetAngle;
        }
        // Keeps angle within 0..256 after turning.
        if (this.angle < 0) {
            this.angle = 256 + this.angle;
        }
        if (this.angle > 256) {
            this.angle -= 256;
        }
        Game.updateVisibility();
    }

    /**
     * Image slot 3 is used in 0x400 regions and slot 0 elsewhere, and body and shadow share it.
     * Nothing is drawn while playState is 9 or flag bit 0 is clear.
     */
    public final void paint(final Graphics graphics) {
        int slot = 0;
        if ((this.flags & 0x400) != 0x0) {
            slot = 3;
        }
        this.shadow.frameData = this.frameData = (byte[])TextRenderer.getSlot(Game.slotImages[slot]);
        if (Game.playState != 9) {
            if ((this.flags & 0x1) != 0x0) {
                // Draws the first image of sprite set 0 at the centre of the body box (hitBox 0 to
                // 3) plus the draw offsets, moved 7 left and 3 up.
                graphics.drawImage(Game.spriteSets[0].images[0], Game.scrollX + TextRenderer.viewX + ((this.hitBox[0] + this.hitBox[2] >> 1) + this.drawOffX >> 8) - 7, Game.scrollY + TextRenderer.viewY + ((this.hitBox[1] + this.hitBox[3] >> 1) + this.drawOffY >> 8) - 3, Graphics.LEFT | Graphics.TOP);
                this.screenX = Game.scrollX;
                this.screenY = Game.scrollY;
                // screenX and screenY hold the scroll position plus the shadow's point 0, whose
                // high 16 bits are x and low 16 bits are y. When that point is 0, the centre top
                // of the shadow's hitBox 8 to 11 is used instead. In 0x100 regions they stay at
                // the scroll position.
                if (this.mode != 3) {
                    if ((this.flags & 0x100) == 0x0) {
                        if (this.shadow.getPoint(0) == 0) {
                            this.screenX += (this.shadow.hitBox[8] + this.shadow.hitBox[10] >> 1 >> 8);
                            this.screenY += (this.shadow.hitBox[9] >> 8);
                        }
                        else {
                            this.screenX += (this.shadow.getPoint(0) >> 16);
                            this.screenY += (short)this.shadow.getPoint(0);
                        }
                    }
                    // The shadow is drawn with the shake offsets so it jitters with the player,
                    // and its frame advances unless flag 0x2 freezes it.
                    this.shadow.paintAt(graphics, Game.scrollX + (TextRenderer.spriteLeftTile(0, this.posX + this.shadow.shakeX) >> 8), Game.scrollY + (TextRenderer.spriteTopTile(0, this.posY + this.shadow.shakeY) >> 8));
                    if ((this.flags & 0x2) == 0x0) {
                        this.shadow.updateFrame();
                    }
                }
                // Drawn last, so the body appears over the shadow and the marker.
                super.paint(graphics);
            }
        }
    }
}
