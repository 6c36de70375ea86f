import javax.microedition.lcdui.Graphics;

// One of Game.entityList[1..16]. kind 1 enemy, 2 NPC (entityBytes/entityDefs row defIndex),
// 3 object (objectBytes/objectDefs row defIndex), 6 quick-item effect, 10 effect, 11 projectile.
// mode: 0 stand, 1 walk, 2 knocked back, 4 attack, 5 stunned, 12 sliding block.
// flags: 8 active, 2 frozen, 0x80 alerted, 0x200 owned child, 0x100000 chasing (kept off-screen),
// 0x400000 flashing after a hit. status 2: solid to the player.
final class Entity extends Sprite
{
    int flags2;
    int flagsEx;
    int traits;
    int hitFlags;
    int typeFlags;
    int speed;
    int dirX;
    int dirY;
    int hp;
    int trackSlot;
    int saveBit;
    int linkId;
    int playerDir;
    int defIndex;
    int owner;
    int timer;
    int status;
    int state;
    int aimMode;
    int count;
    int packed;

    /**
     * trackSlot -1 means no track; aimMode 2 makes plain knockback the default reaction to a hit.
     */
    Entity(final int n) {
        this.entityId = n;
        this.trackSlot = -1;
        this.aimMode = 2;
        this.dir = 2;
    }

    public final void reset(final boolean all) {
        this.clear();
        if (all) {
            this.release();
        }
    }

    // Puts a track's enemy, NPC or object (kind 1/2/3) of row type on the map, or an owner's child (kind 1).
    public final void place(final int x, final int y, final int kind, final int type) {
        if (kind == 3) {
            this.init(3, type, Game.objectBytes[type * 5 + 0] & 0xFF, x, y);
            this.flagsEx = Game.objectDefs[type * 2 + 0];
            this.traits = this.flagsEx & 0xFF;
            this.hitFlags = Game.objectBytes[type * 5 + 2] & 0xFF;
            this.speed = this.getTypeValue(2) << 4;
            if ((this.traits & 0x4) != 0x0) {
                // pick-ups are not remembered; a key takes its save bit in update
                this.linkId = -1;
            }
        }
        else {
            final int base = type * 17;
            this.init(kind, type, Game.entityBytes[base + 0] & 0xFF, x, y);
            this.traits = Game.entityBytes[base + 12] & 0xFF;
            this.flags2 = Game.entityDefs[type * 5 + 1];
            this.typeFlags = Game.entityDefs[type * 5 + 4];
            if ((this.typeFlags & 0x2) != 0x0) {
                // the kill of a lock enemy is remembered and opens the gates
                this.typeFlags |= 0x80000;
            }
            // Speeds are stored times 16.
            this.speed = (Game.entityBytes[base + 6] & 0xFF) << 4;
            this.height = Game.entityBytes[base + 16];
            // Hit points double while saveState[31] has 0x4 set.
            this.hp = (Game.entityBytes[base + 5] & 0xFF) * (((Game.saveState[31] & 0x4) != 0x0) ? 2 : 1);
            this.timer = TextRenderer.randomRange(8, 32);
        }
        // restart runs last, after kind and defIndex are set, because it picks the starting
        // animation from them.
        this.setSolid((this.traits & 0x1) != 0x0, true);
        this.restart();
    }

    // Effects and projectiles: 6 (a = draw state, b = item), 10 (a = owner, b = animation, c = blob slot),
    // 11 (a = owner, b = projectile type, c = direction).
    public final void placeEffect(final int kind, final int x, final int y, final int a, final int b, final int c) {
        if (kind == 6) {
            this.init(6, b, 2, x, y);
            this.state = a;
        }
        else if (kind == 10) {
            final int ownerDir = Game.entityList[a].dir;
            this.init(10, b, c, x, y);
            this.setDir(ownerDir);
        }
        else {
            final int base = b * 17;
            this.init(11, b, Game.entityBytes[base + 0] & 0xFF, x, y);
            // The owner's slot goes in the top 6 bits (0 to 63); update reads it back to return
            // the shot.
            this.packed = (a & 0x3F) << 26;
            this.traits = Game.entityBytes[base + 12] & 0xFF;
            this.speed = (Game.entityBytes[base + 6] & 0xFF) << 4;
            this.height = Game.entityBytes[base + 16];
            this.setDir(c);
            this.playerDir = c;
        }
        this.linkId = -1;
        this.start();
    }

    private void init(final int kind, final int type, final int slot, final int x, final int y) {
        this.clear();
        Game.spawnEntityAt(kind, this.entityId, Game.slotImages[slot]);
        this.flags = 0x8;
        this.posX = x;
        this.posY = y;
        this.defIndex = type;
        this.linkId = type;
        this.flags2 = 0;
        this.flagsEx = 0;
        this.traits = 0;
        this.hitFlags = 0;
        this.typeFlags = 0;
        this.status = 0;
        this.state = 0;
        this.count = 0;
        this.packed = 0;
        this.owner = 0;
        this.saveBit = 0;
        this.hp = 0;
        this.speed = 0;
        this.timer = 0;
        this.height = 0;
        this.deadTimer = 0;
        this.speedH = 0;
        this.speedV = 0;
        this.aimMode = 2;
        this.trackSlot = -1;
        this.setDir(2);
    }

    // Sets the entity going: it runs even while the rest of the world is frozen.
    public final void start() {
        // Clears frozen (2) and sets active (8).
        this.flags = (this.flags & 0xFFFFFFFD) | 0x8;
        this.restart();
    }

    // Back to the first state of its kind; timer is kept (Game.resetTimedEntities sets it first).
    public final void restart() {
        // Clears alerted (0x80), chasing (0x100000) and flashing (0x400000); the active and frozen
        // bits stay.
        this.flags &= 0xFFAFFF7F;
        this.mode = 0;
        this.deadTimer = 0;
        this.speedH = 0;
        this.speedV = 0;
        switch (this.kind) {
            case 3: {
                Game.setLayoutEntry(this, Game.objectBytes[this.defIndex * 5 + 1] & 0xFF, 2);
                break;
            }
            case 6: {
                Game.setLayoutEntry(this, Game.itemBytes[88 + this.defIndex * 5 + 3], this.dir);
                break;
            }
            case 10: {
                Game.setLayoutEntry(this, this.defIndex, this.dir);
                break;
            }
            case 11: {
                // A projectile starts moving at once.
                this.mode = 1;
                this.animate(2);
                break;
            }
            default: {
                this.animate(1);
                break;
            }
        }
    }

    // Off-screen: the track keeps position and hp, the entity leaves play.
    public final void despawn() {
        this.flags &= 0xFFFFFFF7;
        this.mode = 0;
    }

    // A projectile that hit the player leaves play; packed still names its owner for the caller.
    public final void remove() {
        this.flags &= 0xFFFFFFF7;
    }

    // A collected pick-up is used up.
    public final void useUp() {
        this.hp = 0;
        this.die();
    }

    // solid: the player can't walk through it (status 2); keep false: it is gone for this visit.
    public final void setSolid(final boolean solid, final boolean keep) {
        if (solid) {
            this.status |= 0x2;
        }
        else {
            this.status &= 0xFFFFFFFD;
        }
        if (!keep) {
            Game.disableTrack(this);
            this.flags &= 0xFFFFFFF7;
        }
    }

    // Chest or door opened by the player.
    public final void open(final int anim) {
        Game.setLayoutEntry(this, anim & 0xFF, 2);
    }

    // A pushed block slides the way the player faces, up to getTypeValue(1) tiles, stopping at walls.
    public final void push(final int dir) {
        // true means the first step is already blocked, so the block doesn't move at all.
        if (Game.moveEntity(1, this.posX, this.posY, dir, this, 0, false, 0)) {
            return;
        }
        final int tileW = TextRenderer.spriteData[6];
        final int tileH = TextRenderer.spriteData[7];
        final int tileX = (this.posX >> 8) / tileW;
        final int tileY = (this.posY >> 8) / tileH;
        this.setDir(dir);
        final int stop = Game.findStop(tileX + this.dirX, tileY + this.dirY, tileX, tileY, dir, this.getTypeValue(1));
        // findStop packs the stop tile as x in the high 16 bits and y in the low 16; the short
        // cast reads y signed.
        final int tiles = Math.abs((stop >> 16) - tileX) + Math.abs((short)stop - tileY);
        // The slide distance in 8.8 units: 3 tiles of width 16 give 3 * 16 << 8 = 12288. The
        // multiply binds before the shift.
        this.timer = tiles * ((this.dirX != 0) ? tileW : tileH) << 8;
        this.mode = 12;
    }

    // Value i of the type row: 0 touch damage; enemies 2 sight range, 3 attack period, 4 children cap;
    // objects 1 slide range, 2 slide speed.
    public final int getTypeValue(final int i) {
        if (this.kind == 3) {
            // Objects pack four values in one int, value i in bits 8i to 8i+7: i = 2 is bits 16 to
            // 23.
            return Game.objectDefs[this.defIndex * 2 + 1] >> (i << 3) & 0xFF;
        }
        // Entity values start at byte 7 of the 17-byte row.
        return Game.entityBytes[this.defIndex * 17 + 7 + i] & 0xFF;
    }

    // Direction (0 up, 1 right, 2 down, 3 left) from the entity toward x, y.
    public final int targetFor(final int x, final int y) {
        final int dx = x - this.posX;
        final int dy = y - this.posY;
        // A tie between dx and dy goes vertical.
        if (Math.abs(dx) > Math.abs(dy)) {
            return (dx > 0) ? 1 : 3;
        }
        return (dy > 0) ? 2 : 0;
    }

    // Hit for damage; flag (or a kill) knocks it back along dir by knock / weight, and stuns it for
    // longer when the player set aimMode 5 (a ranged weapon or the shield).
    public final void takeHit(final int damage, final boolean flag, final int knock, final int weight, final int dir) {
        if (damage > 0) {
            // While the entity flashes after a hit, no further damage lands. updateActor clears
            // the flag when deadTimer reaches 0.
            if ((this.flags & 0x400000) != 0x0) {
                return;
            }
            this.hp -= damage;
            // A hit also alerts the entity (0x80).
            this.flags |= 0x400080;
            this.deadTimer = 16;
        }
        if (flag || this.hp <= 0) {
            this.mode = this.aimMode;
            // A stun (mode 5) lasts 48 ticks, a knockback 16.
            this.deadTimer = (this.mode == 5) ? 48 : 16;
            this.speedH = 0;
            this.speedV = 0;
            // Weight 0 means no knockback, which also keeps the division from dividing by zero.
            if (weight > 0) {
                this.speedH = knock * Game.dirBytes[16 + dir * 6 + 0] / weight;
                this.speedV = knock * Game.dirBytes[16 + dir * 6 + 1] / weight;
            }
        }
        // Back to plain knockback, so a stun needs aimMode set again before each hit.
        this.aimMode = 2;
    }

    public final void update() {
        // A frozen entity (flag 2) skips its whole update.
        if ((this.flags & 0x2) != 0x0) {
            return;
        }
        switch (this.kind) {
            case 1:
            case 2: {
                this.updateActor();
                break;
            }
            case 3: {
                this.updateObject();
                break;
            }
            case 11: {
                if (!this.moveStep(this.speed * this.dirX, this.speed * this.dirY)) {
                    // A projectile that hits a wall returns its owner's shot count, so the owner
                    // can fire again.
                    --((Entity)Game.entityList[this.packed >> 26 & 0x3F]).count;
                    this.remove();
                    this.vanish();
                }
                break;
            }
            default: {
                // effects play one animation
                if (isSettled(this) || getAnim(this) < 0) {
                    this.flags &= 0xFFFFFFF7;
                    if (this.kind == 6) {
                        Game.setBlocked(false, 0, false);
                    }
                }
                break;
            }
        }
    }

    private void updateActor() {
        final PlayerSprite player = Game.player;
        final int behaviour = Game.entityBytes[this.defIndex * 17 + 14];
        final int sight = this.getTypeValue(2);
        this.playerDir = this.targetFor(player.posX, player.posY);
        // deadTimer counts down both the flashing after a hit and the knockback or stun.
        if (this.deadTimer > 0 && --this.deadTimer == 0) {
            this.flags &= 0xFFBFFFFF;
        }
        if (this.mode == 2 || this.mode == 5) {
            this.moveStep(this.speedH, this.speedV);
            // The knockback speed loses a quarter each tick: 256, 192, 144.
            this.speedH -= this.speedH >> 2;
            this.speedV -= this.speedV >> 2;
            if (this.deadTimer > 0) {
                this.animate(4);
                return;
            }
            this.mode = 0;
            this.setDir(this.playerDir);
        }
        if (this.kind == 2) {
            // an NPC turns to the player it sees
            if (sight > 0 && Game.isClear(this, 3, sight, this.playerDir, player.posX, player.posY)) {
                this.setDir(this.playerDir);
            }
        }
        else {
            if (this.hp <= 0) {
                this.die();
                return;
            }
            // An enemy is alerted only by seeing the player in the direction it faces, and stays
            // alerted until restart.
            if ((this.flags & 0x80) == 0x0 && sight > 0 && Game.isClear(this, 3, sight, this.dir, player.posX, player.posY)) {
                this.flags |= 0x80;
            }
            // Only behaviour bit 2 turns an alerted enemy into a chaser.
            if ((this.flags & 0x80) != 0x0 && (behaviour & 0x2) != 0x0) {
                this.flags |= 0x100000;
            }
        }
        if (this.mode == 4) {
            if (hasEvent(this)) {
                this.fire(behaviour);
            }
            if (!isSettled(this)) {
                this.animate(3);
                return;
            }
            this.mode = 0;
            // After an attack, the next decision waits for the type's attack period.
            this.timer = this.getTypeValue(3);
        }
        if (--this.timer <= 0) {
            // Between decisions the entity keeps its mode for a random 16 to 48 ticks.
            this.timer = TextRenderer.randomRange(16, 48);
            if ((this.flags & 0x80) != 0x0) {
                this.setDir(this.playerDir);
            }
            if (this.kind == 1 && this.canAttack(behaviour, sight)) {
                this.mode = 4;
                this.animate(3);
                return;
            }
            if ((this.flags & 0x100000) != 0x0) {
                this.mode = 1;
            }
            else if ((behaviour & 0x1) != 0x0) {
                this.setDir(TextRenderer.randomRange(0, 3));
                this.mode = TextRenderer.randomRange(0, 1);
            }
            else {
                this.mode = 0;
            }
        }
        if (this.mode == 1 && !this.moveStep(this.speed * this.dirX, this.speed * this.dirY)) {
            this.turn();
        }
        this.animate((this.mode == 1) ? 2 : 1);
    }

    // Shooters (behaviour 4) fire at a player in line of sight, spawners (8) send children.
    private boolean canAttack(final int behaviour, final int sight) {
        // An entity can't attack if its type has no child or projectile (-1 at byte 8), its
        // children count is full, or no entity slot is free.
        if (Game.entityBytes[this.defIndex * 17 + 8] == -1 || this.count >= this.getTypeValue(4) || !Game.hasInactiveEntity()) {
            return false;
        }
        if ((behaviour & 0x8) != 0x0) {
            // Spawners wait while Game.countFlagged() is 4 or more. Shooters allow at most 4
            // projectiles (kind 11) in play.
            return Game.countFlagged() < 4;
        }
        return (behaviour & 0x4) != 0x0 && sight > 0 && Game.countActiveEntities(11) < 4 && Game.isClear(this, 1, sight, this.dir, Game.player.posX, Game.player.posY);
    }

    // On the attack's event frame: the child or projectile starts at point 0 of the frame.
    private void fire(final int behaviour) {
        int x = this.posX;
        int y = this.posY;
        if (countPoints(this) > 0) {
            // Frame points are in pixels; << 8 turns them into 8.8 positions.
            x += offsetX(this, 0) << 8;
            y += offsetY(this, 0) << 8;
        }
        final int spawned;
        if ((behaviour & 0x8) != 0x0) {
            spawned = Game.spawnSprite(x, y, 1, this.defIndex, 0, this.entityId, 1);
        }
        else {
            spawned = Game.spawnSprite(x, y, 11, Game.entityBytes[this.defIndex * 17 + 8] & 0xFF, this.dir, this.entityId, 0);
        }
        // count rises only for a spawn that got a slot (-1 means none). die and a projectile
        // hitting a wall take it back.
        if (spawned != -1) {
            ++this.count;
        }
    }

    private void updateObject() {
        if ((this.flagsEx & 0x20000) != 0x0) {
            // a key is remembered by its track's save bit
            this.linkId = this.saveBit;
        }
        // The box is taken before the slide step, so collisions use the position at the start of
        // the tick.
        final int left = this.posX + this.hitBox[0];
        final int top = this.posY + this.hitBox[1];
        final int right = this.posX + this.hitBox[2];
        final int bottom = this.posY + this.hitBox[3];
        if (this.mode == 12) {
            // Taking the min with the remaining distance makes the block stop exactly on the tile
            // it aimed for.
            final int step = Math.min(this.speed, this.timer);
            this.posX += step * this.dirX;
            this.posY += step * this.dirY;
            this.timer -= step;
            // a sliding block hits the enemies in its way
            Game.player.checkCollision(left, top, right, bottom, this, 5);
            if (this.timer <= 0) {
                this.mode = 0;
            }
        }
        else if ((this.flagsEx & 0x10000) != 0x0) {
            // a resting block counts the switches under it (saveState[9])
            Game.player.checkCollision(left, top, right, bottom, this, 7);
        }
    }

    // Takes a free direction other than the blocked one, or stops.
    private void turn() {
        final int first = TextRenderer.randomRange(0, 3);
        // Starts at a random direction and tries all four in turn, wrapping with & 3.
        for (int i = 0; i < 4; ++i) {
            final int d = first + i & 0x3;
            if (d != this.dir && !Game.moveEntity(1, this.posX, this.posY, d, this, 0, false, 0)) {
                this.setDir(d);
                return;
            }
        }
        this.mode = 0;
    }

    // Moves unless a corner of the body box would enter a wall (cell type 1 or 2).
    private boolean moveStep(final int dx, final int dy) {
        final int x = this.posX + dx;
        final int y = this.posY + dy;
        // All four corners of the body box are tested; a blocked move leaves the position
        // unchanged.
        if (isWall(x + this.hitBox[0], y + this.hitBox[1]) || isWall(x + this.hitBox[2], y + this.hitBox[1]) || isWall(x + this.hitBox[0], y + this.hitBox[3]) || isWall(x + this.hitBox[2], y + this.hitBox[3])) {
            return false;
        }
        this.posX = x;
        this.posY = y;
        return true;
    }

    private static boolean isWall(final int x, final int y) {
        final int cell = TextRenderer.getCell(0, x, y);
        return cell == 1 || cell == 2;
    }

    private void setDir(final int dir) {
        this.dir = dir;
        // dirBytes holds 6-byte rows from offset 16; the first two bytes are the step in x and y.
        this.dirX = Game.dirBytes[16 + dir * 6 + 0];
        this.dirY = Game.dirBytes[16 + dir * 6 + 1];
    }

    // Animation of the type row's column (1 stand, 2 walk/fly, 3 attack, 4 hurt): a tileDefs row of
    // four animation ids by direction; none (0xFF or -1) falls back to the stand row.
    private void animate(final int column) {
        final int base = this.defIndex * 17;
        final int row = Game.entityBytes[base + column] & 0xFF;
        short anim = -1;
        if (row != 0xFF) {
            anim = Game.tileDefs[row * 4 + this.dir];
        }
        // A column whose row has no animation for this direction also falls back to the stand row.
        if (anim == -1) {
            anim = Game.tileDefs[(Game.entityBytes[base + 1] & 0xFF) * 4 + this.dir];
        }
        Game.setLayoutEntry(this, anim, this.dir);
    }

    // Killed or used up: remembered kills open the gates, lock kills stop the timed entities.
    private void die() {
        Game.setSaveBit(-1, this);
        Game.disableTrack(this);
        // An owned child frees a place in its owner's children count.
        if ((this.flags & 0x200) != 0x0) {
            --((Entity)Game.entityList[this.owner]).count;
        }
        if ((this.typeFlags & 0x2) != 0x0) {
            Game.resetTimedEntities();
        }
        this.vanish();
    }

    // Leaves play, leaving the type's death animation (column 15) as an effect.
    private void vanish() {
        this.flags &= 0xFFFFFFF7;
        // Objects leave no death effect.
        if (this.kind == 3) {
            return;
        }
        final int base = this.defIndex * 17;
        final int row = Game.entityBytes[base + 15] & 0xFF;
        if (row != 0xFF && Game.tileDefs[row * 4 + this.dir] != -1) {
            // The effect uses this type's image slot (byte 0) and takes this entity's direction
            // through its owner.
            Game.spawnSprite(this.posX, this.posY, 10, Game.tileDefs[row * 4 + this.dir], Game.entityBytes[base + 0] & 0xFF, this.entityId, 0);
        }
    }

    // Game.tick has set screenX/screenY (8.8 screen position).
    public final void paint(final Graphics graphics) {
        this.paintAt(graphics, Game.scrollX + (this.screenX >> 8), Game.scrollY + (this.screenY >> 8));
        // A frozen entity is still drawn but holds its frame.
        if ((this.flags & 0x2) == 0x0) {
            this.updateFrame();
        }
    }
}
