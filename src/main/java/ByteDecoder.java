/**
 * Turns the name bytes of the map data files into text: one byte per character, ASCII below
 * 0x80 and the Bulgarian Cyrillic letters at 0xC0..0xFF in the Windows-1251 layout.
 */
public final class ByteDecoder {
    static String decode(byte[] bytes) {
        StringBuffer text = new StringBuffer(bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            // Masking stops sign extension, so byte 0xC0 reads as 192 rather than -64 and reaches
            // the Cyrillic branch.
            int b = bytes[i] & 0xff;
            // 0xC0 is А and 0xFF is я, in the same order as U+0410..U+044F.
            text.append((char) (b >= 0xc0 ? b - 0xc0 + 0x410 : b));
        }
        return text.toString();
    }
}
