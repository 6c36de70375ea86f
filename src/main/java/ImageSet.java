import javax.microedition.lcdui.Image;

// Images loaded from one resource: images[0] is the picture, id the resource it came from.
final class ImageSet
{
    Image[] images;
    int id;
}
