/*
 * Wraps the MIDP calls the game needs behind static methods, with all state held in static fields.
 * Resources are read whole into ByteReader buffers. PNG bytes become single-image ImageSets, and
 * their palette chunk can be rewritten in a copy with a recomputed CRC. One MIDI Player is kept,
 * one save record is read and written, and key codes are mapped. Tile maps are drawn cell by cell,
 * or copied from a prerendered backdrop that setTile keeps in step. Callers must supply the sine
 * table through applyTable before any sine call, and the bit buffer through setTable before
 * readBits or writeBits.
 */
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// Platform helpers: resources by id, images and palettes, the bit buffer, the save record store,
// music, key codes, the sine table and tile maps.
final class DisplayHelper
{
    /**
     * Passed to each new Player as its listener, so the canvas class must implement
     * PlayerListener.
     */
    static GameCanvas canvas;
    static Random random;

    /**
     * Indexed by angle & 0xFF, so the array supplied must hold at least 256 entries.
     */
    static int[] sines;

    /**
     * The bit buffer shared by readBits and writeBits; bitPos counts bits from the start of table,
     * not bytes.
     */
    static byte[] table;
    static int bitPos;

    /**
     * The one player currently playing, or null after stopMusic.
     */
    static Player player;
    /**
     * Starts false, so music plays until setSound(true) is called.
     */
    static boolean soundOff;
    static boolean keepSameTrack;

    static final String SAVE_STORE = "save";

    // The screen, tile and font sizes are the game's own; here only the random source starts.
    static final void init(final MIDlet midlet, final int width, final int height, final int tileW, final int tileH, final int fonts) {
        random = new Random();
    }

    //=========================================================================
    // Sine table: angles run 0..255 per turn, values are 16.16 fixed
    //=========================================================================

    // The game only uses the sine table; the cosine is read a quarter turn on.
    static final void applyTable(final int[] sine, final int[] cosine, final int[] tangent) {
        sines = sine;
    }

    static final int sine(final int angle) {
        // Masking wraps any angle into one turn: 256 reads index 0 and -1 reads index 255.
        return sines[angle & 0xFF];
    }

    static final int sinFixed(final long radius, final int angle) {
        // With a 16.16 sine of 65536 (1.0) and a radius of 100, the result is 100 * 65536 >> 16 =
        // 100. The long multiply keeps large radii from overflowing before the shift.
        return (int)(radius * sine(angle) >> 16);
    }

    static final int cosFixed(final long radius, final int angle) {
        // Adding a quarter turn (64) turns the sine lookup into a cosine, so cosFixed(r, 0) reads
        // sines[64].
        return (int)(radius * sine(angle + 64) >> 16);
    }

    static final int absFixed(final int value) {
        return (value < 0) ? -value : value;
    }

    //=========================================================================
    // Keys
    //=========================================================================

    // Game actions for the arrows, select and keypad 2/4/6/8; the raw code for the other keys.
    static final int mapKey(final Canvas canvas, final int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM2:
                return Canvas.UP;
            case Canvas.KEY_NUM4:
                return Canvas.LEFT;
            case Canvas.KEY_NUM6:
                return Canvas.RIGHT;
            case Canvas.KEY_NUM8:
                return Canvas.DOWN;
            // These two codes, like star and pound, are returned unchanged rather than as game
            // actions.
            case -6:
            case -7:
            case Canvas.KEY_STAR:
            case Canvas.KEY_POUND:
                return keyCode;
        }
        // Any other keypad digit also stays raw, because only 2, 4, 6 and 8 are steering keys.
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            return keyCode;
        }
        try {
            // getGameAction throws IllegalArgumentException for a code that is not a valid key,
            // and 0 then means "no key".
            return canvas.getGameAction(keyCode);
        }
        catch (IllegalArgumentException e) {
            return 0;
        }
    }

    //=========================================================================
    // Music
    //=========================================================================

    static final boolean isSoundOff() {
        return soundOff;
    }

    static final void setSound(final boolean off) {
        soundOff = off;
        if (off) {
            stopMusic();
        }
    }

    // Returns the new off-state.
    static final boolean toggleSound() {
        // setSound does the stopping, so switching sound off also ends a track that is playing.
        setSound(!soundOff);
        return soundOff;
    }

    // Plays the MIDI track at url (".mid" added); without a sound device the game plays on silently.
    static final void playMusic(final MIDlet midlet, final String url) {
        if (soundOff) {
            return;
        }
        try {
            // The player is realized and prefetched before start, so it is loaded before playback
            // begins.
            final InputStream in = midlet.getClass().getResourceAsStream(url + ".mid");
            player = Manager.createPlayer(in, "audio/midi");
            player.addPlayerListener(canvas);
            player.realize();
            player.prefetch();
            player.start();
        }
        catch (Exception e) {
            // Any failure while building the player closes whatever part was created, and the game
            // then runs without music.
            stopMusic();
        }
    }

    static final void stopMusic() {
        if (player != null) {
            try {
                // A failed stop still lets close run, and player is cleared so the next play
                // starts from null.
                player.stop();
            }
            catch (Exception e) {}
            player.close();
            player = null;
        }
    }

    //=========================================================================
    // Resources
    //=========================================================================

    static final ByteReader openReader(final int id) {
        // Resources by number are named "/" followed by the decimal id, with no extension.
        return openStream("/" + id);
    }

    static final ByteReader openStream(final String name) {
        final InputStream in = DisplayHelper.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            // The buffer starts at 4096 bytes and doubles whenever it fills. For a 5000-byte
            // resource, the first read fills 4096, the buffer grows to 8192, the next read adds
            // 904, and the following read ends the loop.
            byte[] data = new byte[4096];
            int length = 0;
            int n;
            while ((n = in.read(data, length, data.length - length)) > 0) {
                length += n;
                if (length == data.length) {
                    final byte[] grown = new byte[length * 2];
                    System.arraycopy(data, 0, grown, 0, length);
                    data = grown;
                }
            }
            in.close();
            final ByteReader reader = new ByteReader();
            // The data is trimmed to the exact length, so data.length is the resource size that
            // readLength returns.
            reader.data = new byte[length];
            System.arraycopy(data, 0, reader.data, 0, length);
            reader.source = name;
            return reader;
        }
        catch (Exception e) {
            // A missing resource, or a read that fails, returns null instead of a reader.
            return null;
        }
    }

    static final int readLength(final ByteReader reader) {
        return reader.data.length;
    }

    static final byte[] readBytes(final ByteReader reader, final int count) {
        final byte[] bytes = new byte[count];
        // Copies from pos onward and advances pos. Asking for more bytes than remain throws an
        // IndexOutOfBoundsException.
        System.arraycopy(reader.data, reader.pos, bytes, 0, count);
        reader.pos += count;
        return bytes;
    }

    // Tables and palettes start with a 7-byte header.
    static final void skipHeader(final ByteReader reader) {
        reader.pos += 7;
    }

    //=========================================================================
    // Images and palettes (palette-based PNGs of 16 colours)
    //=========================================================================

    static final ImageSet loadImageSet(final int id, final int type) {
        // The image is rebuilt from the raw file bytes, and set.id records the resource so that
        // applyPalette and getPalette can read the file again.
        final ImageSet set = createSet(openStream("/" + id + ".png").data);
        set.id = id;
        return set;
    }

    static final ImageSet openFile(final MIDlet midlet, final String name, final int type) {
        final ImageSet set = createSet(openStream(name).data);
        // A set opened by name has id -1, which marks that it was not loaded by resource number.
        set.id = -1;
        return set;
    }

    static final ImageSet createSet(final byte[] png) {
        final ImageSet set = new ImageSet();
        // Each set holds exactly one image, at index 0, which is the image drawCell cuts its tiles
        // from.
        set.images = new Image[] { Image.createImage(png, 0, png.length) };
        return set;
    }

    static final void releaseImage(final ImageSet set) {
        if (set != null && set.images != null) {
            for (int i = 0; i < set.images.length; ++i) {
                // Only the entries are cleared; the array stays, so set.images.length is
                // unchanged.
                set.images[i] = null;
            }
        }
    }

    // A copy of the image with its PNG palette replaced by pal.
    static final ImageSet applyPalette(final ImageSet set, final byte[] pal, final int out) {
        // The PNG is read again from the resource, because the existing Image can't be edited.
        final byte[] png = openStream("/" + set.id + ".png").data;
        final int plte = findChunk(png, 0x504C5445);
        // A chunk's 4-byte length sits 8 bytes before its data, in front of the 4-byte type.
        final int length = readBigEndian(png, plte - 8);
        // A palette shorter than the chunk replaces only the leading entries, and a longer one is
        // cut to the chunk length.
        System.arraycopy(pal, 0, png, plte, Math.min(length, pal.length));
        // The chunk CRC covers the type and the data, so it starts 4 bytes before the data and
        // spans length + 4 bytes. It is then stored big-endian right after the data.
        final int crc = crc32(png, plte - 4, length + 4);
        for (int i = 0; i < 4; ++i) {
            png[plte + length + i] = (byte)(crc >> (24 - 8 * i));
        }
        final ImageSet copy = createSet(png);
        copy.id = set.id;
        return copy;
    }

    static final byte[] getPalette(final ImageSet set) {
        return loadImagePalette(set.id);
    }

    // The palette bytes (PLTE) of image resource id.
    static final byte[] loadImagePalette(final int id) {
        final byte[] png = openStream("/" + id + ".png").data;
        final int plte = findChunk(png, 0x504C5445);
        // Three bytes per entry, so a chunk of 48 bytes holds 16 colours.
        final byte[] pal = new byte[readBigEndian(png, plte - 8)];
        System.arraycopy(png, plte, pal, 0, pal.length);
        return pal;
    }

    static final void setPaletteEntry(final byte[] pal, final int i, final int rgb) {
        // Entry i occupies bytes 3i to 3i+2 as R, G, B. For i = 2 and rgb 0x112233, pal[6..8]
        // become 0x11, 0x22 and 0x33.
        pal[i * 3] = (byte)(rgb >> 16);
        pal[i * 3 + 1] = (byte)(rgb >> 8);
        pal[i * 3 + 2] = (byte)rgb;
    }

    static final int getPaletteEntry(final byte[] pal, final int i) {
        return (pal[i * 3] & 0xFF) << 16 | (pal[i * 3 + 1] & 0xFF) << 8 | (pal[i * 3 + 2] & 0xFF);
    }

    // Offset of the data of the first chunk of the given type.
    static final int findChunk(final byte[] png, final int type) {
        // Starts at 8, just past the PNG signature. Each chunk takes 12 bytes plus its data
        // (length, type, data and CRC), which gives the step below. The chunk must exist, since
        // the loop has no end check.
        int p = 8;
        while (readBigEndian(png, p + 4) != type) {
            p += 12 + readBigEndian(png, p);
        }
        return p + 8;
    }

    static final int readBigEndian(final byte[] g, final int p) {
        return (g[p] & 0xFF) << 24 | (g[p + 1] & 0xFF) << 16 | (g[p + 2] & 0xFF) << 8 | (g[p + 3] & 0xFF);
    }

    static final int crc32(final byte[] g, final int start, final int length) {
        // The standard CRC-32 used by PNG: reflected polynomial 0xEDB88320, starting from all ones
        // and inverted at the end.
        int crc = 0xFFFFFFFF;
        for (int i = start; i < start + length; ++i) {
            crc ^= g[i] & 0xFF;
            for (int k = 0; k < 8; ++k) {
                crc = ((crc & 1) != 0) ? (crc >>> 1) ^ 0xEDB88320 : crc >>> 1;
            }
        }
        return ~crc;
    }

    //=========================================================================
    // Bit buffer, most significant bit first
    //=========================================================================

    static final void setTable(final byte[] bytes) {
        table = bytes;
        bitPos = 0;
    }

    static final void setBitPos(final int pos) {
        bitPos = pos;
    }

    static final int readBits(final int count) {
        int value = 0;
        for (int i = 0; i < count; ++i, ++bitPos) {
            // Bits are taken most significant first within each byte. With table[0] = 0xA0 and
            // bitPos 0, readBits(3) gives 0b101 = 5 and leaves bitPos at 3.
            value = value << 1 | (table[bitPos >> 3] >> (7 - (bitPos & 7)) & 1);
        }
        return value;
    }

    static final void writeBits(final int value, final int count) {
        // Writes the low count bits of value, highest first. Each bit is set or cleared, so
        // earlier contents are overwritten rather than merged.
        for (int i = count - 1; i >= 0; --i, ++bitPos) {
            final int mask = 1 << (7 - (bitPos & 7));
            if ((value >> i & 1) != 0) {
                table[bitPos >> 3] |= mask;
            }
            else {
                table[bitPos >> 3] &= ~mask;
            }
        }
    }

    //=========================================================================
    // Save block in the record store
    //=========================================================================

    // Loads the stored block, zeros when there is none.
    static final void readRecord(final byte[] block) {
        for (int i = 0; i < block.length; ++i) {
            // The block is zeroed first, so when there is no store, no record or any failure, the
            // caller sees zeros.
            block[i] = 0;
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(SAVE_STORE, true);
            if (store.getNumRecords() > 0) {
                // The store holds one record; writeRecord creates it with addRecord, which makes
                // it record 1.
                final byte[] record = store.getRecord(1);
                // A stored record shorter than block leaves the rest zero, and a longer one is cut
                // to fit.
                System.arraycopy(record, 0, block, 0, Math.min(record.length, block.length));
            }
        }
        catch (Exception e) {}
        finally {
            try {
                // If opening failed, store is still null, and the resulting exception is caught
                // here.
                store.closeRecordStore();
            }
            catch (Exception x) {}
        }
    }

    static final void writeRecord(final byte[] block) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(SAVE_STORE, true);
            if (store.getNumRecords() > 0) {
                // Record 1 is overwritten in place, so the store never grows past one record.
                store.setRecord(1, block, 0, block.length);
            }
            else {
                store.addRecord(block, 0, block.length);
            }
        }
        catch (Exception e) {}
        finally {
            try {
                store.closeRecordStore();
            }
            catch (Exception x) {}
        }
    }

    //=========================================================================
    // Tile maps
    //=========================================================================

    static final void setTile(final Tileset ts, final int col, final int row, final int tile, final int flip, final boolean redraw) {
        // The tile number sits in the low 16 bits and the flip in the bits above. Tile 0 is an
        // empty cell, because drawCell subtracts one.
        ts.cells[row * ts.cols + col] = tile | flip << 16;
        // Without a backdrop, nothing needs redrawing: paintTileset reads the cells array on every
        // paint.
        if (redraw && ts.backdrop != null) {
            // the old tile goes first: an empty cell of the backdrop is white, as a new image is
            final Graphics g = ts.backdrop.getGraphics();
            g.setColor(0xFFFFFF);
            g.fillRect(col * ts.tileW, row * ts.tileH, ts.tileW, ts.tileH);
            drawCell(ts, g, col, row, col * ts.tileW, row * ts.tileH);
        }
    }

    static final void setWindow(final Tileset ts, final int x, final int y, final int w, final int h) {
        ts.winX = x;
        ts.winY = y;
        ts.winW = w;
        ts.winH = h;
    }

    // Draws the window of the map with its top-left corner at x, y.
    static final void paintTileset(final Tileset ts, final Graphics g, final int x, final int y) {
        // The caller's clip is saved here and restored at the end, so drawing after this call is
        // not limited to the map window.
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipW = g.getClipWidth();
        final int clipH = g.getClipHeight();
        g.clipRect(x, y, ts.winW, ts.winH);
        if (ts.backdrop != null) {
            // The whole map image is shifted so that the window's top-left pixel lands at x, y.
            g.drawImage(ts.backdrop, x - ts.winX, y - ts.winY, Graphics.LEFT | Graphics.TOP);
        }
        else {
            // Only cells that touch the window are drawn. With tileW 16, winX 20 and winW 100,
            // columns run from 20 / 16 = 1 to 119 / 16 = 7, capped at the last map column.
            final int lastCol = Math.min((ts.winX + ts.winW - 1) / ts.tileW, ts.cols - 1);
            final int lastRow = Math.min((ts.winY + ts.winH - 1) / ts.tileH, ts.rows - 1);
            for (int row = ts.winY / ts.tileH; row <= lastRow; ++row) {
                for (int col = ts.winX / ts.tileW; col <= lastCol; ++col) {
                    drawCell(ts, g, col, row, x + col * ts.tileW - ts.winX, y + row * ts.tileH - ts.winY);
                }
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    // Renders the whole map once into an image that later paints copy from.
    static final void drawBackdrop(final Tileset ts, final int x, final int y) {
        // The image covers the whole map, cols * tileW by rows * tileH pixels, and setTile keeps
        // it updated later.
        ts.backdrop = Image.createImage(ts.cols * ts.tileW, ts.rows * ts.tileH);
        final Graphics g = ts.backdrop.getGraphics();
        for (int row = 0; row < ts.rows; ++row) {
            for (int col = 0; col < ts.cols; ++col) {
                drawCell(ts, g, col, row, col * ts.tileW, row * ts.tileH);
            }
        }
    }

    // Flip bits: 2 horizontal, 1 vertical (the lcdui transform of the same value).
    static final void drawCell(final Tileset ts, final Graphics g, final int col, final int row, final int x, final int y) {
        final int cell = ts.cells[row * ts.cols + col];
        // Subtracting one maps stored tile 1 to image tile 0, and a stored 0 to -1, which means
        // empty.
        final int tile = (cell & 0xFFFF) - 1;
        if (tile < 0) {
            return;
        }
        final Image image = ts.image.images[0];
        // Tiles are laid out left to right in rows across the image. With 8 per row, tile 10 is
        // cut from column 2 and row 1 of the tile grid.
        final int perRow = image.getWidth() / ts.tileW;
        // The two flip bits are passed to drawRegion as the lcdui transform, so a value of 3 (both
        // flips) becomes a 180-degree rotation.
        g.drawRegion(image, tile % perRow * ts.tileW, tile / perRow * ts.tileH, ts.tileW, ts.tileH, cell >> 16 & 0x3, x, y, Graphics.LEFT | Graphics.TOP);
    }

    static final void freeTileset(final Tileset ts) {
        // Dropping these references leaves the cells, backdrop and image to the garbage collector;
        // the tileset can't be painted again until they are set anew.
        ts.cells = null;
        ts.backdrop = null;
        ts.image = null;
    }
}
