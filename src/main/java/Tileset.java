import javax.microedition.lcdui.Image;

// A tile map drawn from one image: cells hold the 1-based tile (0 = none) and its flip bits << 16.
final class Tileset
{
    int cols;
    int rows;
    ImageSet image;
    int tileW;
    int tileH;
    int[] cells;
    int winX;
    int winY;
    int winW;
    int winH;
    Image backdrop;

    Tileset(final int cols, final int rows, final ImageSet image, final int tileW, final int tileH) {
        this.cols = cols;
        this.rows = rows;
        this.image = image;
        this.tileW = tileW;
        this.tileH = tileH;
        this.cells = new int[cols * rows];
        this.winW = cols * tileW;
        this.winH = rows * tileH;
    }
}
