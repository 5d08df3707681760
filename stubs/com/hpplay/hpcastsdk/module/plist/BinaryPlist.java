// Part of the stand-in for the screen-cast SDK's plist classes (com.hpplay.hpcastsdk.module.plist):
// reads and writes the binary property list format (bplist00).
package com.hpplay.hpcastsdk.module.plist;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class BinaryPlist {
    private BinaryPlist() {
    }

    // ---- reading ----

    static PlistObject read(byte[] b) throws IOException {
        if (b.length < 40) {
            throw new IOException("binary plist too short");
        }
        int t = b.length - 32;
        int offsetSize = b[t + 6] & 0xff;
        int refSize = b[t + 7] & 0xff;
        int count = (int) be(b, t + 8, 8);
        int top = (int) be(b, t + 16, 8);
        int tableStart = (int) be(b, t + 24, 8);
        int[] offsets = new int[count];
        for (int i = 0; i < count; i++) {
            offsets[i] = (int) be(b, tableStart + i * offsetSize, offsetSize);
        }
        return new Reader(b, offsets, refSize).object(top, 0);
    }

    private static long be(byte[] b, int off, int n) throws IOException {
        if (off < 0 || off + n > b.length) {
            throw new IOException("binary plist out of bounds");
        }
        long v = 0;
        for (int i = 0; i < n; i++) {
            v = (v << 8) | (b[off + i] & 0xff);
        }
        return v;
    }

    private static final class Reader {
        final byte[] b;
        final int[] offsets;
        final int refSize;

        Reader(byte[] b, int[] offsets, int refSize) {
            this.b = b;
            this.offsets = offsets;
            this.refSize = refSize;
        }

        /** Length of a sized object at off (low nibble, or a following int when 0xF); returns {length, start}. */
        int[] size(int off) throws IOException {
            int low = b[off] & 0x0f;
            if (low != 0x0f) {
                return new int[]{low, off + 1};
            }
            int n = 1 << (b[off + 1] & 0x0f);
            return new int[]{(int) be(b, off + 2, n), off + 2 + n};
        }

        PlistObject object(int ref, int depth) throws IOException {
            if (ref < 0 || ref >= offsets.length || depth > 64) {
                throw new IOException("bad binary plist reference");
            }
            int off = offsets[ref];
            int marker = b[off] & 0xff;
            int high = marker >> 4;
            switch (high) {
                case 0x0:
                    return marker == 0x09 ? new PlistBoolean(true) : marker == 0x08 ? new PlistBoolean(false) : null;
                case 0x1: {
                    int n = 1 << (marker & 0x0f);
                    long v = be(b, off + 1, n);
                    if (n == 1) {
                        v &= 0xff;
                    } else if (n == 2) {
                        v &= 0xffff;
                    } else if (n == 4) {
                        v &= 0xffffffffL;
                    }
                    return new PlistNumber(v);
                }
                case 0x2:
                case 0x3: {
                    int n = 1 << (marker & 0x0f);
                    long bits = be(b, off + 1, n);
                    return new PlistNumber(n == 4 ? Float.intBitsToFloat((int) bits) : Double.longBitsToDouble(bits));
                }
                case 0x4: {
                    int[] s = size(off);
                    byte[] d = new byte[s[0]];
                    System.arraycopy(b, s[1], d, 0, s[0]);
                    return new PlistData(d);
                }
                case 0x5: {
                    int[] s = size(off);
                    return new PlistString(new String(b, s[1], s[0], StandardCharsets.US_ASCII));
                }
                case 0x6: {
                    int[] s = size(off);
                    return new PlistString(new String(b, s[1], s[0] * 2, StandardCharsets.UTF_16BE));
                }
                case 0xA: {
                    int[] s = size(off);
                    PlistObject[] items = new PlistObject[s[0]];
                    for (int i = 0; i < s[0]; i++) {
                        items[i] = object((int) be(b, s[1] + i * refSize, refSize), depth + 1);
                    }
                    return new PlistArray(items);
                }
                case 0xD: {
                    int[] s = size(off);
                    PlistDictionary d = new PlistDictionary();
                    for (int i = 0; i < s[0]; i++) {
                        PlistObject key = object((int) be(b, s[1] + i * refSize, refSize), depth + 1);
                        PlistObject value = object((int) be(b, s[1] + (s[0] + i) * refSize, refSize), depth + 1);
                        d.put(String.valueOf(key), value);
                    }
                    return d;
                }
                default:
                    throw new IOException("unsupported binary plist object 0x" + Integer.toHexString(marker));
            }
        }
    }

    // ---- writing ----

    static byte[] write(PlistObject root) {
        List<PlistObject> objects = new ArrayList<>();
        collect(root, objects);
        int count = objects.size();
        int refSize = count < 256 ? 1 : count < 65536 ? 2 : 4;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] magic = "bplist00".getBytes(StandardCharsets.US_ASCII);
        out.write(magic, 0, magic.length);
        long[] offsets = new long[count];
        for (int i = 0; i < count; i++) {
            offsets[i] = out.size();
            writeObject(out, objects.get(i), objects, refSize);
        }
        long tableStart = out.size();
        int offsetSize = tableStart < 256 ? 1 : tableStart < 65536 ? 2 : 4;
        for (long o : offsets) {
            writeBe(out, o, offsetSize);
        }
        byte[] trailer = new byte[32];
        trailer[6] = (byte) offsetSize;
        trailer[7] = (byte) refSize;
        putBe(trailer, 8, count);
        putBe(trailer, 16, 0);
        putBe(trailer, 24, tableStart);
        out.write(trailer, 0, trailer.length);
        return out.toByteArray();
    }

    /** Every object once, the root first; a dictionary's keys become string objects. */
    private static void collect(PlistObject o, List<PlistObject> objects) {
        objects.add(o);
        if (o instanceof PlistArray) {
            for (PlistObject item : ((PlistArray) o).items()) {
                collect(item, objects);
            }
        } else if (o instanceof PlistDictionary) {
            Map<String, PlistObject> entries = ((PlistDictionary) o).entries();
            for (String key : entries.keySet()) {
                objects.add(new PlistString(key));
            }
            for (PlistObject value : entries.values()) {
                collect(value, objects);
            }
        }
    }

    private static int indexOf(List<PlistObject> objects, Object o, int from) {
        for (int i = from; i < objects.size(); i++) {
            if (objects.get(i) == o) {
                return i;
            }
        }
        throw new IllegalStateException("plist object not collected");
    }

    private static void writeObject(ByteArrayOutputStream out, PlistObject o, List<PlistObject> objects, int refSize) {
        if (o == null) {
            out.write(0x00);
        } else if (o instanceof PlistBoolean) {
            out.write(((PlistBoolean) o).boolValue() ? 0x09 : 0x08);
        } else if (o instanceof PlistNumber) {
            PlistNumber n = (PlistNumber) o;
            if (n.isReal()) {
                out.write(0x23);
                writeBe(out, Double.doubleToLongBits(n.doubleValue()), 8);
            } else {
                out.write(0x13);
                writeBe(out, n.longValue(), 8);
            }
        } else if (o instanceof PlistData) {
            byte[] d = ((PlistData) o).bytes();
            writeHeader(out, 0x4, d.length);
            out.write(d, 0, d.length);
        } else if (o instanceof PlistString) {
            String s = ((PlistString) o).getValue();
            if (StandardCharsets.US_ASCII.newEncoder().canEncode(s)) {
                byte[] d = s.getBytes(StandardCharsets.US_ASCII);
                writeHeader(out, 0x5, d.length);
                out.write(d, 0, d.length);
            } else {
                byte[] d = s.getBytes(StandardCharsets.UTF_16BE);
                writeHeader(out, 0x6, d.length / 2);
                out.write(d, 0, d.length);
            }
        } else if (o instanceof PlistArray) {
            List<PlistObject> items = ((PlistArray) o).items();
            writeHeader(out, 0xA, items.size());
            int from = indexOf(objects, o, 0);
            for (PlistObject item : items) {
                int ref = indexOf(objects, item, from + 1);
                writeBe(out, ref, refSize);
                from = Math.max(from, ref);
            }
        } else if (o instanceof PlistDictionary) {
            Map<String, PlistObject> entries = ((PlistDictionary) o).entries();
            writeHeader(out, 0xD, entries.size());
            int self = indexOf(objects, o, 0);
            for (int i = 0; i < entries.size(); i++) {
                writeBe(out, self + 1 + i, refSize);
            }
            int from = self + entries.size();
            for (PlistObject value : entries.values()) {
                int ref = indexOf(objects, value, from + 1);
                writeBe(out, ref, refSize);
                from = Math.max(from, ref);
            }
        }
    }

    private static void writeHeader(ByteArrayOutputStream out, int type, int length) {
        if (length < 15) {
            out.write((type << 4) | length);
        } else {
            out.write((type << 4) | 0x0f);
            out.write(0x13);
            writeBe(out, length, 8);
        }
    }

    private static void writeBe(ByteArrayOutputStream out, long v, int n) {
        for (int i = n - 1; i >= 0; i--) {
            out.write((int) (v >>> (8 * i)) & 0xff);
        }
    }

    private static void putBe(byte[] b, int off, long v) {
        for (int i = 7; i >= 0; i--) {
            b[off + 7 - i] = (byte) (v >>> (8 * i));
        }
    }
}
