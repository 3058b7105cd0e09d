// Part of the replacement for felipecsl's GifImageView (not served): decodes GIF87a/89a bytes into
// full-size ARGB frames with their delays, following the GIF89a format (LZW image data, local and
// global colour tables, interlacing, transparency and frame disposal).
package com.felipecsl.gifimageview.library;

import android.graphics.Bitmap;
import java.util.ArrayList;
import java.util.List;

final class GifDecoder {
    /** Browsers show GIF delays below 20 ms as 100 ms; so does this. */
    private static final int DEFAULT_DELAY_MS = 100;

    final List<Bitmap> frames = new ArrayList<>();
    final List<Integer> delays = new ArrayList<>();

    private final byte[] data;
    private int pos;
    private int width;
    private int height;
    private int[] screen;

    // From the Graphic Control Extension that comes before an image.
    private int delayMs = DEFAULT_DELAY_MS;
    private int disposal;
    private int transparentIndex = -1;

    /** Decodes as many frames as the bytes hold; bytes that are not a GIF give no frames. */
    GifDecoder(byte[] data) {
        this.data = data;
        try {
            decode();
        } catch (ArrayIndexOutOfBoundsException truncated) {
            // A truncated file keeps the frames decoded so far.
        }
    }

    private int readByte() {
        return data[pos++] & 0xFF;
    }

    private int readShort() {
        return readByte() | (readByte() << 8);
    }

    private int[] readColorTable(int size) {
        int[] table = new int[size];
        for (int i = 0; i < size; i++) {
            table[i] = 0xFF000000 | (readByte() << 16) | (readByte() << 8) | readByte();
        }
        return table;
    }

    private void skipSubBlocks() {
        for (int size = readByte(); size > 0; size = readByte()) {
            pos += size;
        }
    }

    private void decode() {
        if (data == null || data.length < 13 || !new String(data, 0, 3).equals("GIF")) {
            return;
        }
        pos = 6;
        width = readShort();
        height = readShort();
        int packed = readByte();
        pos += 2; // background colour index and pixel aspect ratio
        int[] globalTable = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : null;
        screen = new int[width * height];

        int previousDisposal = 0;
        int[] previousRect = null;
        int[] savedScreen = null;
        while (pos < data.length) {
            int block = readByte();
            if (block == 0x21) {
                int label = readByte();
                if (label == 0xF9) {
                    readByte(); // block size, always 4
                    int flags = readByte();
                    disposal = (flags >> 2) & 7;
                    int delay = readShort() * 10;
                    delayMs = delay < 20 ? DEFAULT_DELAY_MS : delay;
                    int index = readByte();
                    transparentIndex = (flags & 1) != 0 ? index : -1;
                    readByte(); // block terminator
                } else {
                    skipSubBlocks();
                }
            } else if (block == 0x2C) {
                int left = readShort();
                int top = readShort();
                int w = readShort();
                int h = readShort();
                int imagePacked = readByte();
                int[] table = (imagePacked & 0x80) != 0 ? readColorTable(2 << (imagePacked & 7)) : globalTable;
                byte[] pixels = decodeLzw(w * h);

                // Undo the previous frame as its disposal method asks, then draw this one.
                if (previousDisposal == 2 && previousRect != null) {
                    fill(previousRect, 0);
                } else if (previousDisposal == 3 && savedScreen != null) {
                    System.arraycopy(savedScreen, 0, screen, 0, screen.length);
                }
                savedScreen = disposal == 3 ? screen.clone() : null;
                draw(pixels, table, left, top, w, h, (imagePacked & 0x40) != 0);
                frames.add(Bitmap.createBitmap(screen, width, height, Bitmap.Config.ARGB_8888));
                delays.add(delayMs);

                previousDisposal = disposal;
                previousRect = new int[] {left, top, w, h};
                delayMs = DEFAULT_DELAY_MS;
                disposal = 0;
                transparentIndex = -1;
            } else {
                return; // 0x3B trailer, or bytes that are not a block
            }
        }
    }

    private void fill(int[] rect, int color) {
        for (int y = rect[1]; y < Math.min(height, rect[1] + rect[3]); y++) {
            for (int x = rect[0]; x < Math.min(width, rect[0] + rect[2]); x++) {
                screen[y * width + x] = color;
            }
        }
    }

    private void draw(byte[] pixels, int[] table, int left, int top, int w, int h, boolean interlaced) {
        int pass = 0;
        int step = interlaced ? 8 : 1;
        int row = 0;
        for (int i = 0; i < h; i++) {
            int y = top + row;
            if (y < height) {
                for (int x = 0; x < w && left + x < width; x++) {
                    int index = pixels[i * w + x] & 0xFF;
                    if (index != transparentIndex && table != null && index < table.length) {
                        screen[y * width + left + x] = table[index];
                    }
                }
            }
            row += step;
            // Interlaced rows come in four passes: every 8th from 0, every 8th from 4, every 4th
            // from 2, then every 2nd from 1.
            while (interlaced && row >= h && pass < 3) {
                pass++;
                row = pass == 1 ? 4 : pass == 2 ? 2 : 1;
                step = pass == 1 ? 8 : pass == 2 ? 4 : 2;
            }
        }
    }

    /** Reads the image's LZW minimum code size and data sub-blocks; gives count colour indexes. */
    private byte[] decodeLzw(int count) {
        int minCodeSize = readByte();
        int length;
        byte[] block = new byte[256];
        java.io.ByteArrayOutputStream compressed = new java.io.ByteArrayOutputStream();
        while ((length = readByte()) > 0) {
            System.arraycopy(data, pos, block, 0, length);
            compressed.write(block, 0, length);
            pos += length;
        }
        byte[] input = compressed.toByteArray();

        byte[] out = new byte[count];
        int clear = 1 << minCodeSize;
        int end = clear + 1;
        int[] prefix = new int[4096];
        byte[] suffix = new byte[4096];
        byte[] stack = new byte[4097];
        for (int i = 0; i < clear; i++) {
            suffix[i] = (byte) i;
        }
        int codeSize = minCodeSize + 1;
        int next = end + 1;
        int old = -1;
        byte first = 0;
        int bits = 0;
        int bitCount = 0;
        int in = 0;
        int written = 0;
        while (written < count) {
            while (bitCount < codeSize && in < input.length) {
                bits |= (input[in++] & 0xFF) << bitCount;
                bitCount += 8;
            }
            if (bitCount < codeSize) {
                break; // out of data: the rest stays index 0
            }
            int code = bits & ((1 << codeSize) - 1);
            bits >>>= codeSize;
            bitCount -= codeSize;

            if (code == clear) {
                codeSize = minCodeSize + 1;
                next = end + 1;
                old = -1;
                continue;
            }
            if (code == end) {
                break;
            }
            if (old == -1) {
                first = suffix[code];
                out[written++] = first;
                old = code;
                continue;
            }
            int current = code;
            int sp = 0;
            if (code >= next) {
                // The code being defined right now: the previous string plus its own first byte.
                stack[sp++] = first;
                code = old;
            }
            while (code >= clear) {
                stack[sp++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code];
            stack[sp++] = first;
            if (next < 4096) {
                prefix[next] = old;
                suffix[next] = first;
                next++;
                if (next == 1 << codeSize && codeSize < 12) {
                    codeSize++;
                }
            }
            old = current;
            while (sp > 0 && written < count) {
                out[written++] = stack[--sp];
            }
        }
        return out;
    }
}
