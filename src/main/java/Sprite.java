import javax.microedition.lcdui.Graphics;

// An animated sprite placed on the map: the player, its shadow, entities and the loading animation.
// frameData is an animation blob as TextRenderer.drawFrame reads it; the current frame's boxes go to
// hitBox (0-3 body, 4-7 attack, 8-11 hurt/reach, 8.8 fixed) and its points to getPoint.
class Sprite
{
    int kind;
    int dir;
    int flags;
    int mode;
    int posX;
    int posY;
    int shakeY;
    int shakeX;
    int screenX;
    int screenY;
    int height;
    int entityId;
    int deadTimer;
    int speedH;
    int speedV;
    int drawOffX;
    int drawOffY;
    byte[] frameData;
    int[] hitBox = new int[12];
    int anim = -1;
    int animFrame;
    int frameTime;
    int tint = -1;
    int layerBits;
    int flip;
    boolean settled;
    boolean event;

    public void setPosition(final int[] array) {
        this.posX = array[0];
        this.posY = array[1];
    }

    public void release() {
        this.detach();
    }

    // Draws the current frame at the sprite's map position, then advances it unless frozen.
    public void paint(final Graphics graphics) {
        // The offsets are 8.8 fixed point; only their pixel part is used, plus the screen origin.
        this.drawOffX = TextRenderer.spriteLeftTile(0, this.posX + this.shakeX);
        this.drawOffY = TextRenderer.spriteTopTile(0, this.posY + this.shakeY);
        this.paintAt(graphics, (this.drawOffX >> 8) + this.screenX, (this.drawOffY >> 8) + this.screenY);
        // Flag 2 freezes the animation, as it does while a dialog is open.
        if ((this.flags & 0x2) == 0x0) {
            this.updateFrame();
        }
    }

    public final void paintAt(final Graphics graphics, final int x, final int y) {
        if (this.frameData != null && this.anim >= 0) {
            TextRenderer.drawFrame(graphics, x, y, this.anim, this.animFrame, this.tint | this.layerBits, true, this.flip, this.frameData);
        }
    }

    public final void setAnim(final int anim) {
        this.anim = anim;
        this.animFrame = 0;
        this.frameTime = 0;
        this.settled = false;
        this.loadFrame();
    }

    // Counts the ticks of the frame's duration; after the last frame the animation is settled and loops.
    public final void updateFrame() {
        if (this.frameData == null || this.anim < 0) {
            return;
        }
        // The counter rises before the test, so a duration of 1 or less advances every call.
        if (++this.frameTime < TextRenderer.getFrameDuration(this.animFrame, this.anim, this.frameData)) {
            return;
        }
        this.frameTime = 0;
        if (this.animFrame + 1 < TextRenderer.getFrameCount(this.anim, this.frameData)) {
            ++this.animFrame;
            this.loadFrame();
        }
        else {
            this.settled = true;
            this.animFrame = 0;
            // loadFrame sets the event from frame 0; restore an event that hasEvent has not read
            // yet instead.
            final boolean pending = this.event;
            this.loadFrame();
            this.event = pending;
        }
    }

    // Reads the boxes and the event flag of the current frame.
    final void loadFrame() {
        // Clear all twelve slots so a frame with fewer boxes never keeps the previous frame's
        // boxes.
        for (int i = 0; i < 12; ++i) {
            this.hitBox[i] = 0;
        }
        this.event = false;
        final byte[] g = this.frameData;
        if (g == null || this.anim < 0) {
            return;
        }
        int p = framePointer(this);
        this.event = (g[p] & 0x1) != 0x0;
        final int boxes = g[p + 2] & 0xFF;
        // A frame starts with 4 bytes: flags (bit 0 is the event), a count of 7-byte records, the
        // box count and the point count. Skip the 7-byte records to reach the 5-byte boxes.
        p += 4 + (g[p + 1] & 0xFF) * 7;
        for (int i = 0; i < boxes; ++i, p += 5) {
            final int type = g[p] & 0x3;
            for (int k = 0; k < 4; ++k) {
                // Box bytes are signed and become 8.8 fixed point, so -3 is stored as -768.
                this.hitBox[type * 4 + k] = g[p + 1 + k] << 8;
            }
        }
    }

    public final void setTint(final int tint) {
        this.tint = tint;
    }

    public final void setFlagBits(final byte layerMask, final byte flip) {
        this.layerBits = layerMask & 0xFF;
        this.flip = flip;
    }

    // Point i of the current frame as x << 16 | y, 0 when the frame has none.
    public final int getPoint(final int i) {
        if (i >= countPoints(this)) {
            return 0;
        }
        // Mask y to 16 bits so a negative y leaves x intact; x keeps its sign in the top half, so
        // (-2, 5) gives 0xFFFE0005.
        return offsetX(this, i) << 16 | (offsetY(this, i) & 0xFFFF);
    }

    public final void detach() {
        this.frameData = null;
        this.anim = -1;
    }

    public final void clear() {
        this.flags = 0;
        this.anim = -1;
        this.settled = false;
        this.event = false;
    }

    // Only what stands within 8 pixels of the sprite's height can be touched or hit.
    public final boolean canReach(final Entity entity) {
        return Math.abs(entity.height - this.height) <= 8;
    }

    /**
     * Flag 8 marks an active sprite; this reads the argument, not this.
     */
    public final boolean isInactive(final Sprite sprite) {
        return (sprite.flags & 0x8) == 0x0;
    }

    static final int getAnim(final Sprite sprite) {
        return sprite.anim;
    }

    static final boolean isSettled(final Sprite sprite) {
        return sprite.settled;
    }

    // True once for each frame that carries an event (flag 1), when it is reached.
    static final boolean hasEvent(final Sprite sprite) {
        final boolean event = sprite.event;
        sprite.event = false;
        return event;
    }

    static final int countPoints(final Sprite sprite) {
        if (sprite.frameData == null || sprite.anim < 0) {
            return 0;
        }
        return sprite.frameData[framePointer(sprite) + 3] & 0xFF;
    }

    static final int offsetX(final Sprite sprite, final int i) {
        return sprite.frameData[pointAt(sprite, i) + 1];
    }

    static final int offsetY(final Sprite sprite, final int i) {
        return sprite.frameData[pointAt(sprite, i) + 2];
    }

    static final int pointAt(final Sprite sprite, final int i) {
        final byte[] g = sprite.frameData;
        final int p = framePointer(sprite);
        // Points come after the 7-byte records and the 5-byte boxes, 3 bytes each, with signed x
        // at +1 and y at +2.
        return p + 4 + (g[p + 1] & 0xFF) * 7 + (g[p + 2] & 0xFF) * 5 + i * 3;
    }

    static final int framePointer(final Sprite sprite) {
        final byte[] g = sprite.frameData;
        // Each animation has a 4-byte entry after the 1-byte count and 2 bytes per unit of g[0].
        // For example, with g[0] = 3 and anim 1, the entry is at 1 + 6 + 4 = 11.
        final int entry = 1 + ((g[0] & 0xFF) << 1) + (sprite.anim << 2);
        // The frame offsets follow the entry's first 2 bytes, 2 bytes per frame. Frame 2 of the
        // example reads its offset at 11 + 2 + 4 = 17.
        final int at = entry + 2 + (sprite.animFrame << 1);
        // The offset is little-endian and relative to the entry: 11 + (g[18] << 8 | g[17]).
        return entry + ((g[at + 1] & 0xFF) << 8) + (g[at] & 0xFF);
    }
}
