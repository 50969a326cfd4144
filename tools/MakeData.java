import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Data maker: reads tools/data.txt and writes every data pack the game opens into
 * src/main/resources. Run from the project root: java tools/MakeData.java
 * (not game code; plain Java 17). The file formats are described in data.txt.
 */
public class MakeData {
    static Path outDir = Path.of("src/main/resources");
    static String packName;
    static List<byte[]> entries = new ArrayList<>();
    static Map<String, Map<Integer, String>> texts = new HashMap<>();
    static Sprite lastFont;
    static List<String> lines;
    static int at;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        lines = joinContinued(Files.readAllLines(Path.of(args.length > 0 ? args[0] : "tools/data.txt")));
        Files.createDirectories(outDir);
        for (at = 0; at < lines.size(); at++) {
            String line = lines.get(at);
            String[] t = split(line);
            if (t.length == 0) continue;
            switch (t[0]) {
                case "pack" -> { flush(); packName = t[1]; }
                case "empty" -> entries.add(new byte[0]);
                case "raw" -> entries.add(raw(t));
                case "bytes", "shorts", "ints" -> entries.add(table(t[0]));
                case "sprite" -> entries.add(sprite(t).bytes());
                case "font" -> entries.add((lastFont = font(t)).bytes());
                case "charmap" -> entries.add(charMap());
                case "costable" -> entries.add(cosTable());
                case "midi" -> entries.add(midi());
                case "wav" -> entries.add(wav());
                case "text" -> readText(t[1]);
                case "strings" -> entries.add(strings(t));
                case "image" -> image(t);
                default -> throw new IllegalArgumentException("line " + (at + 1) + ": " + line);
            }
        }
        flush();
    }

    // A line ending in a backslash goes on in the next line; '#' starts a comment outside text blocks.
    static List<String> joinContinued(List<String> in) {
        List<String> out = new ArrayList<>();
        StringBuilder b = new StringBuilder();
        for (String l : in) {
            if (l.endsWith("\\")) { b.append(l, 0, l.length() - 1).append(' '); continue; }
            out.add(b.append(l).toString());
            b.setLength(0);
        }
        return out;
    }

    static String[] split(String line) {
        int hash = line.indexOf('#');
        if (hash >= 0) line = line.substring(0, hash);
        line = line.trim();
        return line.isEmpty() ? new String[0] : line.split("\\s+");
    }

    // Pack container (GameCanvas openPack/readEntry): u16 count = entries + 1, then count i32
    // offsets relative to the header end (first 0, last = data length), then the entry data.
    static void flush() throws Exception {
        if (packName == null) return;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        le(o, entries.size() + 1, 2);
        int off = 0;
        for (byte[] e : entries) { le(o, off, 4); off += e.length; }
        le(o, off, 4);
        for (byte[] e : entries) o.write(e);
        Files.write(outDir.resolve(packName), o.toByteArray());
        StringBuilder sizes = new StringBuilder();
        for (int i = 0; i < entries.size(); i++) sizes.append(' ').append(i).append(':').append(entries.get(i).length);
        System.out.println("/" + packName + " " + entries.size() + " entries," + sizes);
        entries.clear();
        packName = null;
    }

    static void le(ByteArrayOutputStream o, long v, int n) {
        for (int i = 0; i < n; i++) o.write((int) (v >> (8 * i)));
    }

    // Numbers: decimal or 0x hex; "v*n" repeats v n times; "a..b" counts from a to b.
    static List<Long> numbers(String[] t, int from) {
        List<Long> out = new ArrayList<>();
        for (int i = from; i < t.length; i++) {
            String s = t[i];
            if (s.equals("-")) continue;
            int star = s.indexOf('*');
            int dots = s.indexOf("..");
            if (star > 0) {
                long v = num(s.substring(0, star));
                for (int k = Integer.parseInt(s.substring(star + 1)); k > 0; k--) out.add(v);
            } else if (dots > 0) {
                for (long v = num(s.substring(0, dots)); v <= num(s.substring(dots + 2)); v++) out.add(v);
            } else out.add(num(s));
        }
        return out;
    }

    static long num(String s) {
        return s.startsWith("0x") ? Long.parseLong(s.substring(2), 16) : s.startsWith("-0x") ? -Long.parseLong(s.substring(3), 16) : Long.parseLong(s);
    }

    // raw [u8|u16|i16|i32] values...: the width words switch the size of the values that follow.
    static byte[] raw(String[] t) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        int width = 1;
        for (int i = 1; i < t.length; i++) {
            switch (t[i]) {
                case "u8", "i8" -> width = 1;
                case "u16", "i16" -> width = 2;
                case "i32" -> width = 4;
                default -> { for (long v : numbers(new String[] {t[i]}, 0)) le(o, v, width); }
            }
        }
        return o.toByteArray();
    }

    // Tables for readByteTable/readShortTable/readIntTable: u8 rows, then per row u16 length and
    // the cells. One row per line until "end"; a lone "-" is an empty row.
    static byte[] table(String kind) {
        int width = kind.equals("bytes") ? 1 : kind.equals("shorts") ? 2 : 4;
        List<List<Long>> rows = new ArrayList<>();
        for (at++; !lines.get(at).trim().equals("end"); at++) {
            String[] t = split(lines.get(at));
            if (t.length == 0) continue;
            boolean times = t[0].matches("\\d+x");
            for (int n = times ? Integer.parseInt(t[0].substring(0, t[0].length() - 1)) : 1; n > 0; n--) rows.add(numbers(t, times ? 1 : 0));
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(rows.size());
        for (List<Long> r : rows) {
            le(o, r.size(), 2);
            for (long v : r) le(o, v, width);
        }
        return o.toByteArray();
    }

    /** One sprite in the layout of notes/sprites.md section 5. */
    static class Sprite {
        int flags, lineHeight;
        List<int[]> palettes = new ArrayList<>();
        List<int[]> modules = new ArrayList<>();        // w, h, sheet x, sheet y (set by pack)
        List<byte[]> pixels = new ArrayList<>();
        Map<String, Integer> rects = new HashMap<>();
        List<List<int[]>> frames = new ArrayList<>();   // placements: module, ox, oy
        List<int[]> boxes = new ArrayList<>();          // explicit frame box or null
        List<int[]> anims = new ArrayList<>();

        int rectModule(int w, int h, int c) {
            return rects.computeIfAbsent(w + "x" + h + "c" + c, k -> {
                byte[] p = new byte[w * h];
                java.util.Arrays.fill(p, (byte) c);
                return addModule(w, h, p);
            });
        }

        int addModule(int w, int h, byte[] p) {
            modules.add(new int[] {w, h, 0, 0});
            pixels.add(p);
            return modules.size() - 1;
        }

        byte[] bytes() {
            // shelf-pack the modules into one sheet of palette indices
            int sheetW = 0, total = 0, x = 0, y = 0, rowH = 0;
            for (int[] m : modules) { sheetW = Math.max(sheetW, m[0]); total += m[0]; }
            sheetW = Math.max(sheetW, Math.min(256, total));
            for (int[] m : modules) {
                if (x + m[0] > sheetW) { x = 0; y += rowH; rowH = 0; }
                m[2] = x; m[3] = y;
                x += m[0];
                rowH = Math.max(rowH, m[1]);
            }
            int sheetH = y + rowH;
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            le(o, flags, 4);
            o.write(lineHeight);
            le(o, modules.size(), 2);
            for (int[] m : modules) { le(o, m[2], 2); le(o, m[3], 2); le(o, m[0], 2); le(o, m[1], 2); }
            le(o, frames.size(), 2);
            for (int f = 0; f < frames.size(); f++) {
                int[] box = boxes.get(f);
                if (box == null) {
                    int l = 0, tp = 0, r = 0, b = 0;
                    boolean first = true;
                    for (int[] p : frames.get(f)) {
                        int[] m = modules.get(p[0]);
                        if (first) { l = p[1]; tp = p[2]; r = p[1] + m[0]; b = p[2] + m[1]; first = false; }
                        l = Math.min(l, p[1]); tp = Math.min(tp, p[2]);
                        r = Math.max(r, p[1] + m[0]); b = Math.max(b, p[2] + m[1]);
                    }
                    box = new int[] {l, tp, r - l, b - tp};
                }
                for (int v : box) le(o, v, 2);
                o.write(frames.get(f).size());
                for (int[] p : frames.get(f)) { le(o, p[0], 2); le(o, p[1], 2); le(o, p[2], 2); o.write(0); }
            }
            le(o, anims.size(), 2);
            for (int[] a : anims) {
                o.write(a.length);
                for (int fr : a) { le(o, fr, 2); o.write(4); le(o, 0, 2); le(o, 0, 2); o.write(0); }
            }
            o.write(palettes.size());
            le(o, palettes.get(0).length, 2);
            for (int[] p : palettes) for (int c : p) le(o, c, 4);
            le(o, sheetW, 2);
            le(o, sheetH, 2);
            byte[] sheet = new byte[sheetW * sheetH];
            for (int i = 0; i < modules.size(); i++) {
                int[] m = modules.get(i);
                for (int r = 0; r < m[1]; r++) System.arraycopy(pixels.get(i), r * m[0], sheet, (m[3] + r) * sheetW + m[2], m[0]);
            }
            o.writeBytes(sheet);
            return o.toByteArray();
        }
    }

    // pal=RRGGBB,RRGGBB|RRGGBB,...: palettes split by '|'; index 0 is always transparent (alpha 0).
    static void palettes(Sprite s, String spec) {
        for (String p : spec.split("\\|")) {
            String[] c = p.split(",");
            int[] argb = new int[c.length + 1];
            for (int i = 0; i < c.length; i++) argb[i + 1] = (int) Long.parseLong(c[i], 16) | (c[i].length() <= 6 ? 0xFF000000 : 0);
            s.palettes.add(argb);
        }
    }

    static String opt(String[] t, String key, String def) {
        for (String s : t) if (s.startsWith(key + "=")) return s.substring(key.length() + 1);
        return def;
    }

    // sprite pal=.. [flags=..] [frames=NxWxH] [anims=N] [:]  -- with ':' a body follows until "end":
    //   f[*N] W H [c=C] [at=X,Y]   N frames, each one rect module (default colour 1, centred on the anchor)
    //   m W H [c=C] [at=X,Y]       one more module in the last frame
    //   a F F ...                  one animation of these frames
    static Sprite sprite(String[] t) {
        Sprite s = new Sprite();
        palettes(s, opt(t, "pal", "808080"));
        s.flags = (int) num(opt(t, "flags", "0"));
        String fr = opt(t, "frames", null);
        if (fr != null) {
            String[] d = fr.split("x");
            for (int i = Integer.parseInt(d[0]); i > 0; i--) addFrame(s, new String[] {"f", d[1], d[2]}, true);
        }
        if (t[t.length - 1].equals(":")) {
            for (at++; !lines.get(at).trim().equals("end"); at++) {
                String[] b = split(lines.get(at));
                if (b.length == 0) continue;
                if (b[0].equals("a")) {
                    List<Long> f = numbers(b, 1);
                    s.anims.add(f.stream().mapToInt(Long::intValue).toArray());
                } else if (b[0].startsWith("f")) {
                    int n = b[0].startsWith("f*") ? Integer.parseInt(b[0].substring(2)) : 1;
                    for (int i = 0; i < n; i++) addFrame(s, b, true);
                } else addFrame(s, b, false);
            }
        }
        // anims=N: animation i shows frame i (mod frame count) twice, 4 ticks each
        for (int i = 0, n = Integer.parseInt(opt(t, "anims", "0")); i < n; i++) {
            int f = i % s.frames.size();
            s.anims.add(new int[] {f, f});
        }
        return s;
    }

    static void addFrame(Sprite s, String[] b, boolean newFrame) {
        int w = Integer.parseInt(b[1]), h = Integer.parseInt(b[2]);
        int c = Integer.parseInt(opt(b, "c", "1"));
        String[] pos = opt(b, "at", -(w / 2) + "," + -(h / 2)).split(",");
        if (newFrame) { s.frames.add(new ArrayList<>()); s.boxes.add(null); }
        s.frames.get(s.frames.size() - 1).add(new int[] {s.rectModule(w, h, c), Integer.parseInt(pos[0]), Integer.parseInt(pos[1])});
    }

    // font FAMILY SIZE pal=..: one frame per glyph for codes 32..126 and 160..255, each a module of
    // advance x line height, drawn 1-bit with palette index 1; the frame box is the advance cell.
    static List<Integer> fontCodes = new ArrayList<>();

    static Sprite font(String[] t) {
        Sprite s = new Sprite();
        palettes(s, opt(t, "pal", "FFFFFF"));
        Font f = new Font(t[1], Font.PLAIN, Integer.parseInt(t[2]));
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_BINARY);
        FontMetrics fm = probe.createGraphics().getFontMetrics(f);
        int h = fm.getHeight();
        s.lineHeight = h;
        fontCodes.clear();
        for (int c = 32; c < 256; c++) {
            if (c >= 127 && c < 160) continue;
            int w = Math.max(1, fm.charWidth(c));
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY);
            Graphics2D g = img.createGraphics();
            g.setFont(f);
            g.drawString(String.valueOf((char) c), 0, fm.getAscent());
            byte[] p = new byte[w * h];
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) p[y * w + x] = (byte) ((img.getRGB(x, y) & 0xFFFFFF) != 0 ? 1 : 0);
            List<int[]> frame = new ArrayList<>();
            frame.add(new int[] {s.addModule(w, h, p), 0, 0});
            s.frames.add(frame);
            s.boxes.add(new int[] {0, 0, w, h});
            fontCodes.add(c);
        }
        return s;
    }

    // Char map for "/c" entry 3: 3 header bytes (unused by the reader), then u16 glyph frame for
    // each char code 0..255; codes without a glyph map to the space glyph (frame 0).
    static byte[] charMap() {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes(new byte[3]);
        for (int c = 0; c < 256; c++) le(o, Math.max(0, fontCodes.indexOf(c)), 2);
        return o.toByteArray();
    }

    // "/a": 256 x i32, 256 * cos(2 pi i / 256). A cosine, not a sine: angleOf's binary search
    // needs cotangent() = table[64-a] / table[a] to rise with a, which holds only for a cosine
    // table (so GameCanvas.sin(a) = table[a] is the cosine and cos(a) the sine).
    static byte[] cosTable() {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int i = 0; i < 256; i++) le(o, Math.round(256 * Math.cos(2 * Math.PI * i / 256)), 4);
        return o.toByteArray();
    }

    // Silent standard MIDI file: format 0, one track holding only end-of-track.
    static byte[] midi() {
        return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
    }

    // Silent PCM wav: 8 kHz, 8-bit mono, 100 samples of 0x80.
    static byte[] wav() {
        int n = 100;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes("RIFF".getBytes()); le(o, 36 + n, 4);
        o.writeBytes("WAVEfmt ".getBytes()); le(o, 16, 4);
        le(o, 1, 2); le(o, 1, 2); le(o, 8000, 4); le(o, 8000, 4); le(o, 1, 2); le(o, 8, 2);
        o.writeBytes("data".getBytes()); le(o, n, 4);
        for (int i = 0; i < n; i++) o.write(0x80);
        return o.toByteArray();
    }

    // text NAME ... end: lines "INDEX text" or "FIRST..LAST text with %d" (%d = 1, 2, ...);
    // "\n" in a text is a line break.
    static void readText(String name) {
        Map<Integer, String> m = texts.computeIfAbsent(name, k -> new HashMap<>());
        for (at++; !lines.get(at).trim().equals("end"); at++) {
            String l = lines.get(at).trim();
            if (l.isEmpty() || l.startsWith("#")) continue;
            int sp = l.indexOf(' ');
            String key = sp < 0 ? l : l.substring(0, sp);
            String text = sp < 0 ? "" : l.substring(sp + 1).replace("\\n", "\n");
            int dots = key.indexOf("..");
            int first = Integer.parseInt(dots < 0 ? key : key.substring(0, dots));
            int last = dots < 0 ? first : Integer.parseInt(key.substring(dots + 2));
            for (int i = first; i <= last; i++) m.put(i, text.replace("%d", String.valueOf(i - first + 1)));
        }
    }

    // strings COUNT NAME...: COUNT zero-terminated UTF-8 strings from the named text lists (later
    // lists win); indices not given are empty.
    static byte[] strings(String[] t) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        int count = Integer.parseInt(t[1]);
        for (int i = 0; i < count; i++) {
            String s = "";
            for (int k = 2; k < t.length; k++) s = texts.get(t[k]).getOrDefault(i, s);
            o.writeBytes(s.getBytes(StandardCharsets.UTF_8));
            o.write(0);
        }
        return o.toByteArray();
    }

    // image FILE W H RRGGBB: a plain PNG written beside the packs.
    static void image(String[] t) throws Exception {
        BufferedImage img = new BufferedImage(Integer.parseInt(t[2]), Integer.parseInt(t[3]), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new java.awt.Color(Integer.parseInt(t[4], 16)));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        ImageIO.write(img, "png", new File(outDir.toFile(), t[1]));
        System.out.println("/" + t[1] + " " + t[2] + "x" + t[3] + " png");
    }
}
