import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Palette-indexed sprite: modules cut from one pixel sheet, frames made of modules, animations
 * made of frames. The same class is the bitmap font (one frame per glyph). All coordinates are
 * on the 400x240 picture, which is drawn turned by 90 degrees onto the 240x400 canvas.
 */
final class Sprite
{
    // Size of the last measured or wrapped text.
    static int textWidth;
    static int textHeight;

    // Lazily built images, as palette << 10 | module, so the oldest can be freed when a queue is
    // full and all of them when a level is torn down.
    static short[][] queuedImages;
    static Sprite[][] queuedOwners;
    static int[] nextSlots;

    // Drawing transform by flip bits (bit 0 = x, bit 1 = y), already turned by 90 degrees:
    // ROT90, MIRROR_ROT90, MIRROR_ROT270, ROT270.
    private static final int[] TRANSFORMS = { 5, 7, 4, 6 };

    int flags;
    int paletteCount;
    int cachedPalette = -1;

    private int palette;
    private int cacheQueue = -1;
    private int lineHeight;
    private int lineSpacing;
    private int[] charMap;

    private short[] modules;      // sx, sy, w, h per module
    private short[] frameBoxes;   // rx, ry, rw, rh per frame
    private short[][] frames;     // module, ox, oy, flags per placed module
    private short[][] animations; // frame, duration, ox, oy, flags per animation frame
    private int[][] palettes;
    private Image[][] images;

    private byte[] data;
    private int position;
    private int sheetWidth;
    private int pixelOffset;

    static void initQueues(int n) {
        queuedImages = new short[n][];
        queuedOwners = new Sprite[n][];
        nextSlots = new int[n];
    }

    static void setQueueSize(int i, int v) {
        queuedImages[i] = new short[v];
        queuedOwners[i] = new Sprite[v];
    }

    // Reads an unsigned little-endian value of 1, 2 or 4 bytes (4 bytes come out signed).
    private int read(int bytes) {
        int value = 0;
        for (int i = 0; i < bytes; i++)
            value |= (data[position++] & 0xFF) << (i << 3);
        return value;
    }

    void load(byte[] data, int offset) {
        this.data = data;
        position = offset;
        flags = read(4);
        lineHeight = read(1);
        int count = read(2);
        modules = new short[count * 4];
        for (int i = 0; i < modules.length; i++)
            modules[i] = (short) read(2);
        count = read(2);
        frameBoxes = new short[count * 4];
        frames = new short[count][];
        int tallest = 0;
        for (int f = 0; f < count; f++) {
            for (int i = 0; i < 4; i++)
                frameBoxes[f * 4 + i] = (short) read(2);
            tallest = Math.max(tallest, frameBoxes[f * 4 + 3]);
            short[] parts = frames[f] = new short[read(1) * 4];
            for (int i = 0; i < parts.length; i += 4) {
                parts[i] = (short) read(2);
                parts[i + 1] = (short) read(2);
                parts[i + 2] = (short) read(2);
                parts[i + 3] = (short) read(1);
            }
        }
        // A font with line height 0 uses its tallest glyph.
        if (lineHeight == 0)
            lineHeight = tallest;
        count = read(2);
        animations = new short[count][];
        for (int a = 0; a < count; a++) {
            short[] parts = animations[a] = new short[read(1) * 5];
            for (int i = 0; i < parts.length; i += 5) {
                parts[i] = (short) read(2);
                parts[i + 1] = (short) read(1);
                parts[i + 2] = (short) read(2);
                parts[i + 3] = (short) read(2);
                parts[i + 4] = (short) read(1);
            }
        }
        paletteCount = read(1);
        count = read(2);
        palettes = new int[paletteCount][count];
        for (int p = 0; p < paletteCount; p++)
            for (int c = 0; c < count; c++)
                palettes[p][c] = read(4);
        sheetWidth = read(2);
        read(2);
        pixelOffset = position;
        images = new Image[paletteCount][modules.length / 4];
    }

    private void buildImage(int palette, int m) {
        int w = modules[m * 4 + 2];
        int h = modules[m * 4 + 3];
        int[] argb = new int[w * h];
        int[] colors = palettes[palette];
        int source = pixelOffset + modules[m * 4 + 1] * sheetWidth + modules[m * 4];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                argb[y * w + x] = colors[data[source + y * sheetWidth + x] & 0xFF];
        images[palette][m] = Image.createRGBImage(argb, w, h, true);
    }

    void buildImages(int palette, int first, int last, int reserved) {
        // Once the pixels are released the images stand as they were built; callers that load a
        // sprite once still call this on every pass.
        if (data == null)
            return;
        if (last < 0)
            last = modules.length / 4 - 1;
        for (int m = first; m <= last; m++)
            buildImage(palette, m);
        cachedPalette = palette;
    }

    void releaseData() {
        data = null;
        palettes = null;
    }

    void unload() {
        releaseData();
        images = null;
    }

    // From now on images are built when first drawn and queued, so the queue can free them.
    void setCacheMode(int queue) {
        cacheQueue = queue;
        cachedPalette = palette;
    }

    void releaseImage(int palette, int index) {
        // Only an image that can be built again is freed.
        if (data != null)
            images[palette][index] = null;
    }

    void setPalette(int p) {
        palette = p;
    }

    int getFrameWidth(int f) {
        return frameBoxes[f * 4 + 2];
    }

    int getFrameHeight(int f) {
        return frameBoxes[f * 4 + 3];
    }

    int getModuleCount(int f) {
        return frames[f].length / 4;
    }

    int getModuleX(int f, int i) {
        return frames[f][i * 4 + 1];
    }

    int getModuleY(int f, int i) {
        return frames[f][i * 4 + 2];
    }

    int getAnimationCount() {
        return animations.length;
    }

    int getFrameCount(int anim) {
        return animations[anim].length / 5;
    }

    int getFrameDuration(int anim, int af) {
        return animations[anim][af * 5 + 1];
    }

    // Frame box in pixels as {left, top, right, bottom}; flips mirror it around (x, y).
    void getBounds(int[] r, int frame, int x, int y, int flags) {
        int w = frameBoxes[frame * 4 + 2];
        int h = frameBoxes[frame * 4 + 3];
        r[0] = (flags & 1) != 0 ? x - frameBoxes[frame * 4] - w : x + frameBoxes[frame * 4];
        r[1] = (flags & 2) != 0 ? y - frameBoxes[frame * 4 + 1] - h : y + frameBoxes[frame * 4 + 1];
        r[2] = r[0] + w;
        r[3] = r[1] + h;
    }

    // Box of an animation frame; x, y and the result are in 1/256 pixels.
    void getBounds(int[] r, int anim, int af, int x, int y, int flags) {
        short[] parts = animations[anim];
        int i = af * 5;
        getBounds(r, parts[i], (flags & 1) != 0 ? -parts[i + 2] : parts[i + 2],
                (flags & 2) != 0 ? -parts[i + 3] : parts[i + 3], flags ^ parts[i + 4]);
        r[0] = (r[0] << 8) + x;
        r[1] = (r[1] << 8) + y;
        r[2] = (r[2] << 8) + x;
        r[3] = (r[3] << 8) + y;
    }

    void drawModule(Graphics g, int m, int x, int y, int fl, int hx, int hy) {
        Image image = images[palette][m];
        if (image == null && data == null) {
            // The pixels are gone, so a palette that was never built draws as the built one.
            image = images[cachedPalette][m];
        } else if (image == null) {
            buildImage(palette, m);
            image = images[palette][m];
            if (cacheQueue >= 0) {
                // The queue is a ring: the oldest image in the slot is freed first.
                int slot = nextSlots[cacheQueue];
                Sprite owner = queuedOwners[cacheQueue][slot];
                short frame = queuedImages[cacheQueue][slot];
                if (owner != null && frame != -1)
                    owner.releaseImage(frame >> 10, frame & 0x3ff);
                queuedImages[cacheQueue][slot] = (short) (palette << 10 | m);
                queuedOwners[cacheQueue][slot] = this;
                nextSlots[cacheQueue] = (slot + 1) % queuedImages[cacheQueue].length;
            }
        }
        int w = modules[m * 4 + 2];
        int h = modules[m * 4 + 3];
        x += hx;
        y += hy;
        g.drawRegion(image, 0, 0, w, h, TRANSFORMS[fl & 3], 240 - y - h, x, Graphics.TOP | Graphics.LEFT);
    }

    // Flips mirror every module around (x, y) and toggle its own flip bits.
    void drawFrame(Graphics g, int f, int x, int y, int fl, int hx, int hy) {
        short[] parts = frames[f];
        for (int i = 0; i < parts.length; i += 4) {
            int m = parts[i];
            int mx = (fl & 1) != 0 ? x - parts[i + 1] - modules[m * 4 + 2] : x + parts[i + 1];
            int my = (fl & 2) != 0 ? y - parts[i + 2] - modules[m * 4 + 3] : y + parts[i + 2];
            drawModule(g, m, mx, my, fl ^ parts[i + 3], hx, hy);
        }
    }

    void drawFrame(Graphics g, int f, int x, int y, int fl) {
        drawFrame(g, f, x, y, fl, 0, 0);
    }

    void drawAnimFrame(Graphics g, int anim, int af, int x, int y, int fl, int hx, int hy) {
        short[] parts = animations[anim];
        int i = af * 5;
        drawFrame(g, parts[i], (fl & 1) != 0 ? x - parts[i + 2] : x + parts[i + 2],
                (fl & 2) != 0 ? y - parts[i + 3] : y + parts[i + 3], fl ^ parts[i + 4], hx, hy);
    }

    void drawAnimation(Graphics g, int anim, int x, int y, int fl) {
        drawAnimFrame(g, anim, 0, x, y, fl, 0, 0);
    }

    void setCharMap(int[] map) {
        charMap = map;
    }

    void setLineSpacing(int spacing) {
        lineSpacing = spacing;
    }

    int getLineSpacing() {
        return lineSpacing;
    }

    int getLineHeight() {
        return lineHeight;
    }

    // Unknown characters use the glyph of the space.
    private int glyph(char c) {
        if (c < charMap.length && charMap[c] < frames.length)
            return charMap[c];
        return charMap[' '];
    }

    // "\<digit>" picks a palette and takes no room.
    private static boolean isEscape(String text, int i, int end) {
        return text.charAt(i) == '\\' && i + 1 < end && Character.isDigit(text.charAt(i + 1));
    }

    private int width(String text, int start, int end) {
        int width = 0;
        for (int i = start; i < end; i++) {
            if (isEscape(text, i, end))
                i++;
            else
                width += getFrameWidth(glyph(text.charAt(i)));
        }
        return width;
    }

    void measure(String text) {
        wrapText(text, Integer.MAX_VALUE, -1);
    }

    // Appends a line unless it would make the text taller than maxHeight (-1 = no limit).
    private boolean addLine(short[] lines, int start, int end, int width, int maxHeight) {
        int count = lines[0];
        int height = (count + 1) * lineHeight + count * lineSpacing;
        if (maxHeight >= 0 && height > maxHeight)
            return false;
        lines[count * 2 + 1] = (short) start;
        lines[count * 2 + 2] = (short) end;
        lines[0]++;
        textWidth = Math.max(textWidth, width);
        textHeight = height;
        return true;
    }

    // Breaks at spaces, at '\n', and inside a word that is wider than a line.
    short[] wrapText(String text, int maxWidth, int maxHeight) {
        int length = text.length();
        short[] lines = new short[length * 2 + 3];
        textWidth = 0;
        textHeight = 0;
        int start = 0;
        int space = -1;
        int widthBeforeSpace = 0;
        int widthAfterSpace = 0;
        int width = 0;
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            if (isEscape(text, i, length)) {
                i++;
                continue;
            }
            if (c == '\n') {
                if (!addLine(lines, start, i, width, maxHeight))
                    return lines;
                start = i + 1;
                space = -1;
                width = 0;
                continue;
            }
            int w = getFrameWidth(glyph(c));
            if (c == ' ') {
                space = i;
                widthBeforeSpace = width;
                widthAfterSpace = width + w;
            }
            if (width + w > maxWidth && i > start) {
                // An overflowing space is itself the break; a word wider than a line is cut.
                boolean atSpace = space > start;
                if (!addLine(lines, start, atSpace ? space : i, atSpace ? widthBeforeSpace : width, maxHeight))
                    return lines;
                start = atSpace ? space + 1 : i;
                width = atSpace ? width - widthAfterSpace : 0;
                space = -1;
            }
            width += w;
        }
        addLine(lines, start, length, width, maxHeight);
        return lines;
    }

    private void drawLine(Graphics g, String text, int start, int end, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0)
            x -= width(text, start, end) / 2;
        else if ((anchor & Graphics.RIGHT) != 0)
            x -= width(text, start, end);
        for (int i = start; i < end; i++) {
            if (isEscape(text, i, end)) {
                palette = text.charAt(++i) - '0';
                continue;
            }
            int f = glyph(text.charAt(i));
            drawFrame(g, f, x, y, 0, 0, 0);
            x += getFrameWidth(f);
        }
    }

    // One line; anchor 0 means TOP | LEFT, and BASELINE counts as BOTTOM.
    void drawString(Graphics g, String text, int x, int y, int anchor) {
        int saved = palette;
        if ((anchor & Graphics.VCENTER) != 0)
            y -= lineHeight / 2;
        else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0)
            y -= lineHeight;
        drawLine(g, text, 0, text.length(), x, y, anchor);
        palette = saved;
    }

    // Draws lines firstLine onward (lineCount -1 = all the rest); the anchor places the block.
    void drawWrapped(Graphics g, String text, short[] lines, int x, int y, int firstLine, int lineCount, int anchor) {
        int saved = palette;
        // A later page keeps the palette that the escapes on earlier pages picked.
        for (int i = 0; firstLine > 0 && i < lines[firstLine * 2 + 1]; i++)
            if (isEscape(text, i, text.length()))
                palette = text.charAt(++i) - '0';
        int count = lines[0] - firstLine;
        if (lineCount >= 0 && lineCount < count)
            count = lineCount;
        int height = count * lineHeight + (count - 1) * lineSpacing;
        if ((anchor & Graphics.VCENTER) != 0)
            y -= height / 2;
        else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0)
            y -= height;
        for (int n = firstLine; n < firstLine + count; n++) {
            drawLine(g, text, lines[n * 2 + 1], lines[n * 2 + 2], x, y, anchor);
            y += lineHeight + lineSpacing;
        }
        palette = saved;
    }
}
