/*
 * Checks MainMidlet's text measuring against the raw font bytes and checks that its line wrapping
 * keeps to a width. Both tests run in a started host and call drawString with a null Graphics for
 * its return value, the text width in pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

// the default font (SpriteSheet /k13.hex) as MainMidlet measures and wraps with it
public class FontTest {
    @Before
    public void start() throws Exception {
        Host.start();
    }

    @Test
    public void stringWidthIsTheSumTheFontDataGives() {
        byte[] font = MainMidlet.readResourceBytes("/k13.hex", false);
        String chars = MainMidlet.readText(19);
        String text = "LIVES: 3 I.";
        int expected = 0;
        for (int i = 0; i < text.length(); ++i) {
            // Text 19 lists the font's characters in frame order; a character missing from it
            // counts as a space.
            int frame = chars.indexOf(text.charAt(i));
            if (frame < 0)
                expected += MainMidlet.spaceWidth;
            else
                expected += font[1 + 3 * frame] + font[3 + 3 * frame] + MainMidlet.letterSpacing;
        }
        // no letter spacing after the last glyph
        assertEquals(expected - MainMidlet.letterSpacing, MainMidlet.drawString(null, text, 0, 0));
    }

    @Test
    public void wrapTextKeepsEveryLineWithinTheWidth() {
        String help = MainMidlet.readText(13);
        String[] lines = MainMidlet.wrapText(help, 100);
        assertTrue(lines.length > 5);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; ++i) {
            assertTrue(lines[i], MainMidlet.drawString(null, lines[i], 0, 0) <= 100);
            joined.append(i == 0 ? "" : " ").append(lines[i]);
        }
        // Joining the lines with single spaces gives back the help text, so wrapping may break
        // only at spaces and drops just those.
        assertEquals(help, joined.toString());
    }
}
