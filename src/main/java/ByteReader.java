// A whole resource read into memory, with the read position.
final class ByteReader
{
    byte[] data;
    int pos;
    String source;
}
