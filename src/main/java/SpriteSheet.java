/*
 * Builds images for every frame of a sheet resource. Byte 0 gives the frame count, then each frame
 * has three header bytes: width, height and a signed spacing. After the headers come the frames'
 * pixels back to back, one palette index per pixel. The palette resource supplies three RGB bytes
 * per index.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// frames of one sheet resource, coloured from palette resource "/p<palette>.hex"
public final class SpriteSheet {
    public int[] frameWidths;
    private int[] spacing;
    private Image[] images;

    public SpriteSheet(int palette, String path) {
        byte[] colours = MainMidlet.readPalette("/p" + palette + ".hex");
        byte[] data = MainMidlet.readResourceBytes(path, false);
        int count = data[0] & 0xFF;
        this.frameWidths = new int[count];
        this.spacing = new int[count];
        this.images = new Image[count];
        // Pixel data starts after the count byte and three header bytes per frame; offset carries
        // on from one frame to the next.
        int offset = 1 + count * 3;
        for (int i = 0; i < count; ++i) {
            int width = this.frameWidths[i] = data[1 + i * 3] & 0xFF;
            int height = data[2 + i * 3] & 0xFF;
            this.spacing[i] = data[3 + i * 3];
            int[] rgb = new int[width * height];
            for (int p = 0; p < rgb.length; ++p) {
                // Index 0 leaves the pixel 0, fully transparent. Index 2, say, takes its colour
                // from palette bytes 6, 7 and 8 with full alpha.
                int c = (data[offset++] & 0xFF) * 3;
                if (c > 0)
                    rgb[p] = 0xFF000000 | (colours[c] & 0xFF) << 16 | (colours[c + 1] & 0xFF) << 8 | colours[c + 2] & 0xFF;
            }
            this.images[i] = Image.createRGBImage(rgb, width, height, true);
        }
    }

    public static final SpriteSheet load(String path) {
        // Every sheet loaded this way uses palette 0, /p0.hex.
        return new SpriteSheet(0, path);
    }

    public static final void readFully(InputStream in, byte[] buffer) throws IOException {
        int done = 0;
        // read may return fewer bytes than asked, so it loops until the buffer is full. The stream
        // ending first throws instead of leaving a partly filled buffer.
        while (done < buffer.length) {
            int n = in.read(buffer, done, buffer.length - done);
            if (n < 0)
                throw new IOException("end of resource");
            done += n;
        }
    }

    public final int frameSpacing(int frame) {
        return this.spacing[frame];
    }

    public final Image getImage(int frame) {
        return this.images[frame];
    }

    public final void drawFrame(Graphics g, int frame, int x, int y) {
        g.drawImage(this.images[frame], x, y, Graphics.TOP | Graphics.LEFT);
    }
}
