package ru.taltenor.eksisandroidlab;

/**
 * The ESC/POS commands the printer exchanges send: codepage, text, newline and the raster image
 * header.
 */
public class ESCPOS
{
    public static class Image
    {
        public int mWidthBytes;
        public int mHeight;
        public byte[] mData;

        public Image(int widthBytes, int height, byte[] data)
        {
            mWidthBytes = widthBytes;
            mHeight = height;
            mData = data;
        }
    }

    // ESC t n: selects the character code table n.
    public static byte[] Codepage(byte codepage)
    {
        return new byte[] { 0x1B, 0x74, codepage };
    }

    public static byte[] Text(String text)
    {
        return Utility.ToBytes1251(text);
    }

    public static byte[] Newline()
    {
        return new byte[] { 0x0A };
    }

    // GS v 0 m xL xH yL yH: a raster image in normal mode, x in bytes, y in dots.
    public static byte[] ImageHeader(Image image)
    {
        return new byte[] { 0x1D, 0x76, 0x30, 0x00,
                (byte) (image.mWidthBytes & 0xFF), (byte) ((image.mWidthBytes >> 8) & 0xFF),
                (byte) (image.mHeight & 0xFF), (byte) ((image.mHeight >> 8) & 0xFF) };
    }
}
