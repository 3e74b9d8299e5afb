/*
 * Draws and steers every screen except the game itself, with the screen id picking the texts,
 * layout and key handling. The constructor loads what that screen shows. Key presses set next, or
 * for the title ticks passing 120 does; the caller reads the target screen id from nextScreen. The
 * menu and level select write MainMidlet.score to pick the level the game will play.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// every screen but the game: 1 title, 2 main menu, 3 level select, 4 help,
// 6 game over, 7 level cleared, 8 all levels done
public final class PlayScreen {
    public int ticks = 0;
    private int screenId;
    private int next = 0;
    // menu item, chosen level or first help line shown
    private int choice = 0;
    private String[] lines;
    private Image logo;

    public PlayScreen(int screenId) {
        this.screenId = screenId;
        if (screenId == 1) {
            this.logo = MainMidlet.getImage("/k53.hex", 0, 0);
            this.lines = PlayScreen.readTexts(0, 2);
        } else if (screenId == 2)
            this.lines = PlayScreen.readTexts(2, 4);
        else if (screenId == 3) {
            this.lines = PlayScreen.readTexts(6, 1);
            // Opens on the current level, held no higher than the last selectable one.
            this.choice = Math.min(MainMidlet.score, PlayScreen.lastLevel());
        } else if (screenId == 4)
            this.lines = MainMidlet.wrapText(MainMidlet.readText(13), MainMidlet.getScreenWidth() - 8);
        else
            this.lines = PlayScreen.readTexts(4 + screenId, 1);
    }

    private static String[] readTexts(int first, int count) {
        String[] texts = new String[count];
        for (int i = 0; i < count; ++i)
            texts[i] = MainMidlet.readText(first + i);
        return texts;
    }

    // the highest level that may be chosen
    private static int lastLevel() {
        return Math.min(MainMidlet.unlockedLevel, GameCanvas.levelCount);
    }

    public final int nextScreen() {
        // The title advances to the menu once ticks passes 120, even without a key.
        return this.screenId == 1 && this.ticks > 120 ? 2 : this.next;
    }

    public final void draw(Graphics g) {
        int width = MainMidlet.getScreenWidth();
        g.setColor(0);
        g.fillRect(0, 0, width, MainMidlet.getScreenHeight());
        switch (this.screenId) {
        case 1:
            g.drawImage(this.logo, width >> 1, 40, Graphics.TOP | Graphics.HCENTER);
            MainMidlet.drawString(g, this.lines[0], 10000, 100);
            MainMidlet.drawString(g, this.lines[1], 10000, 180);
            break;
        case 2:
            g.setColor(0x303080);
            // Highlight bar for the chosen item: 3 px above its text at 60 + 20 * i and 12 px
            // high.
            g.fillRect(0, 57 + 20 * this.choice, width, 12);
            for (int i = 0; i < this.lines.length; ++i)
                MainMidlet.drawString(g, this.lines[i], 10000, 60 + 20 * i);
            break;
        case 3:
            MainMidlet.drawString(g, this.lines[0] + " " + this.choice, 10000, 100);
            break;
        case 4:
            // Drawing starts at line choice, so scrolling down moves the first shown line up to y
            // 4, with 10 px between lines.
            for (int i = this.choice; i < this.lines.length; ++i)
                MainMidlet.drawString(g, this.lines[i], 4, 4 + 10 * (i - this.choice));
            break;
        default:
            MainMidlet.drawString(g, this.lines[0], 10000, 100);
        }
    }

    public final void onKeyPressed(int keyCode, int gameAction) {
        // -6 and -7 are taken as the two soft keys; -6 alone also confirms in the menu.
        boolean softKey = keyCode == -6 || keyCode == -7;
        switch (this.screenId) {
        case 2:
            if (gameAction == Canvas.UP)
                this.choice = (this.choice + 3) % 4;
            else if (gameAction == Canvas.DOWN)
                this.choice = (this.choice + 1) % 4;
            else if (gameAction == Canvas.FIRE || keyCode == -6) {
                if (this.choice == 0) {
                    // Play keeps the saved level but never past the last level.
                    MainMidlet.score = Math.min(MainMidlet.score, GameCanvas.levelCount);
                    this.next = 5;
                } else if (this.choice == 3)
                    MainMidlet.exit();
                else
                    this.next = 2 + this.choice;
            }
            break;
        case 3:
            // The level stays within 1 and lastLevel; FIRE plays it by writing it into score.
            if (gameAction == Canvas.LEFT && this.choice > 1)
                --this.choice;
            else if (gameAction == Canvas.RIGHT && this.choice < PlayScreen.lastLevel())
                ++this.choice;
            else if (gameAction == Canvas.FIRE) {
                MainMidlet.score = this.choice;
                this.next = 5;
            } else if (softKey)
                this.next = 2;
            break;
        case 4:
            if (gameAction == Canvas.UP && this.choice > 0)
                --this.choice;
            else if (gameAction == Canvas.DOWN && this.choice < this.lines.length - 1)
                ++this.choice;
            else if (softKey)
                this.next = 2;
            break;
        default:
            // After a cleared level (7) any key starts the game again; score was already raised,
            // so that is the next level. The title and the other end screens lead to the menu.
            this.next = this.screenId == 7 ? 5 : 2;
        }
    }

    public final void onKeyReleased(int keyCode, int gameAction) {
    }
}
