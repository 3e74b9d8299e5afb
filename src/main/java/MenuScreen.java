/*
 * Runs one level of a brick-breaking game. The constructor lays out the level's bricks and starts
 * one ball above the paddle. Each draw call then advances the game by one frame: it moves the
 * paddle from the held keys, updates the balls and capsules, ticks Ball.activeList and paints the
 * field and HUD. Balls report brick contacts back through hitBrick and paddle contacts through
 * onPaddleHit. A caught capsule reaches onBonusCaught. tiles holds a precomputed push-back code
 * for every pixel near a brick, and setTile keeps it in step with bricks.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// the game itself (screen 5): walls, bricks, paddle, balls and falling bonus capsules
public final class MenuScreen {
    public static final int fieldWidth = 176;
    public static final int fieldHeight = 208;
    // brick type that never breaks; type 7 grows back 10 s after it broke
    private static final int SOLID = 8;
    /**
     * Per-pixel collision codes from tileCode, indexed [x][y]; 0 means no brick within 2 px.
     */
    public byte[][] tiles = new byte[fieldWidth][112];
    public byte[][] bricks = new byte[22][24];
    public int paddleWidth = 24;
    /**
     * Paddle x in 16.16 fixed point: (176 - 24) << 15 equals 76 << 16, so the paddle starts
     * centred at x 76.
     */
    public int paddleX = fieldWidth - this.paddleWidth << 15;
    public int paddleY = fieldHeight - 12;
    public int paddleHeight = 4;
    public SpriteSheet ballSprite = MenuScreen.sheet("/k51.hex");
    public SpriteSheet bonusSprite = MenuScreen.sheet("/k52.hex");
    private SpriteSheet fieldSprite = MenuScreen.sheet("/k50.hex");
    private Ball[] balls = new Ball[3];
    private Ball[] capsules = new Ball[2];
    // LEVEL, COINS, LIVES, PAUSED
    private String[] labels = new String[4];
    /**
     * Counts only breakable bricks (above 0 and not SOLID), so solid bricks never hold back the
     * level clear in draw.
     */
    private int bricksLeft = 0;
    /**
     * Bricks broken since the paddle or a lost ball last reset it; each break pays its new value
     * in coins.
     */
    private int combo = 0;
    private int lives = 3;
    private int next = 0;
    private boolean leftHeld = false;
    private boolean rightHeld = false;
    private boolean fire = false;

    public MenuScreen() {
        for (int i = 0; i < this.labels.length; ++i)
            this.labels[i] = MainMidlet.readText(6 + i);
        byte[] table = Ball.loadTable(MainMidlet.score);
        for (int k = 0; k < table.length; ++k)
            this.setTile(2 + k % 18, 2 + k / 18, table[k]);
        Ball.clearPools();
        Ball.resetCount();
        for (int i = 0; i < this.balls.length; ++i)
            this.balls[i] = new Ball(this);
        for (int i = 0; i < this.capsules.length; ++i)
            this.capsules[i] = new Ball(this);
        // Paddle centre in 16.16: 76 << 16 plus 12 << 16 puts the first ball at x 88.
        this.balls[0].posX = this.paddleX + (this.paddleWidth << 15);
        this.balls[0].activate();
    }

    // a sheet from MainMidlet's cache, loaded on first use
    private static SpriteSheet sheet(String path) {
        SpriteSheet sheet = MainMidlet.findSheet(path, 0);
        if (sheet == null) {
            // A sheet not yet cached goes in at index n, the old table length, so
            // growSheetTables(n) must make room there before the store.
            int n = MainMidlet.sheets.length;
            MainMidlet.growSheetTables(n);
            sheet = MainMidlet.sheets[n] = SpriteSheet.load(path);
            MainMidlet.sheetPaths[n] = path;
        }
        return sheet;
    }

    /**
     * Inverts the 5 + 3 * dirX + dirY code: code 6 gives (5) / 3 - 1 = 0, and tileDirY gives 5 % 3
     * - 1 = 1. Code 0 yields -1 here and -2 in tileDirY, so test for 0 first.
     */
    public static final int tileDirX(byte tile) {
        return (tile - 1) / 3 - 1;
    }

    public static final int tileDirY(byte tile) {
        return (tile - 1) % 3 - 1;
    }

    // sets a brick cell and marks the pixels within 2 px of it again
    public final void setTile(int i, int j, byte type) {
        if (this.bricks[i][j] > 0 && this.bricks[i][j] != SOLID)
            --this.bricksLeft;
        this.bricks[i][j] = type;
        if (type > 0 && type != SOLID)
            ++this.bricksLeft;
        // Brick (i, j) covers x -12 + 9i to -5 + 9i and y 5j to 5j + 3. The loops recompute that
        // box plus a 2 px margin; for i = 5 that is x 31 to 42.
        for (int x = -14 + 9 * i; x <= -3 + 9 * i; ++x)
            for (int y = 5 * j - 2; y <= 5 * j + 5; ++y)
                this.tiles[x][y] = this.tileCode(x, y);
    }

    // 0 when no brick is within 2 px, else 5 + 3 * dirX + dirY of the sides it lies on
    private byte tileCode(int x, int y) {
        boolean near = false;
        int dirX = 0;
        int dirY = 0;
        // (x + 12) / 9 is the column under x; scanning it and both neighbours, across three rows,
        // finds every brick whose margin can reach the pixel.
        for (int i = (x + 12) / 9 - 1; i <= (x + 12) / 9 + 1; ++i) {
            for (int j = y / 5 - 1; j <= y / 5 + 1; ++j) {
                int left = -12 + 9 * i;
                int top = 5 * j;
                if (this.bricks[i][j] > 0 && x >= left - 2 && x <= left + 9 && y >= top - 2 && y <= top + 5) {
                    near = true;
                    // Each nearby brick votes -1, 0 or +1 on each axis. At x 41, y 35 brick 5 (x
                    // 33 to 40) votes +1 and brick 6 (from 42) votes -1, so below a gap the sum is
                    // 0.
                    dirX += x < left ? -1 : x > left + 7 ? 1 : 0;
                    dirY += y < top ? -1 : y > top + 3 ? 1 : 0;
                }
            }
        }
        if (!near)
            return 0;
        // Only the sign of each sum counts. At x 36, y 35 the pixel is below brick (5, 6), so dirX
        // 0 and dirY 1 give code 6.
        return (byte) (5 + 3 * (dirX > 0 ? 1 : dirX < 0 ? -1 : 0) + (dirY > 0 ? 1 : dirY < 0 ? -1 : 0));
    }

    // returns true when the brick still stands
    public final boolean hitBrick(Ball ball, int i, int j, int x, int y) {
        // Solid bricks stay and pay nothing, so combo and coins are untouched.
        if (this.bricks[i][j] == SOLID)
            return true;
        if (this.bricks[i][j] == 7)
            Ball.spawn(this, i, j);
        this.setTile(i, j, (byte) 0);
        // Pre-increment pays 1 for the first brick after a reset, then 2, 3 and so on.
        MainMidlet.coins += ++this.combo;
        // When randomInt(5) returns 0, the first idle capsule falls from the hit point; with both
        // capsules in flight none is added.
        if (MainMidlet.randomInt(5) == 0) {
            for (int k = 0; k < this.capsules.length; ++k) {
                if (!this.capsules[k].isActive()) {
                    this.capsules[k].launch(x, y);
                    break;
                }
            }
        }
        return false;
    }

    public final void onPaddleHit() {
        this.combo = 0;
    }

    // the balls not in play go up from the paddle
    public final void onBonusCaught() {
        // Alternates sides, so the first idle ball is placed with true and the second with false.
        boolean alignLeft = true;
        for (int i = 0; i < this.balls.length; ++i) {
            if (!this.balls[i].isActive()) {
                this.balls[i].placeAt(alignLeft);
                alignLeft = !alignLeft;
            }
        }
    }

    public final int nextScreen() {
        return this.next;
    }

    public final void draw(Graphics g) {
        // Frame time in 16.16 seconds: a 50 ms delay gives 50 * 65536 / 1000 = 3276. While paused
        // dt is 0, so nothing moves.
        long dt = MainMidlet.paused ? 0L : ((long) GameCanvas.getFrameDelay() << 16) / 1000L;
        g.setColor(0);
        g.fillRect(0, 0, MainMidlet.getScreenWidth(), MainMidlet.getScreenHeight());
        this.fieldSprite.drawFrame(g, 9, 0, 6);
        this.fieldSprite.drawFrame(g, 9, fieldWidth - 2, 6);
        this.fieldSprite.drawFrame(g, 10, 0, 6);
        for (int i = 0; i < this.bricks.length; ++i)
            for (int j = 0; j < this.bricks[i].length; ++j)
                if (this.bricks[i][j] > 0)
                    this.fieldSprite.drawFrame(g, this.bricks[i][j] - 1, -12 + 9 * i, 5 * j);
        if (this.leftHeld)
            this.paddleX -= (int) (dt * 120L);
        if (this.rightHeld)
            this.paddleX += (int) (dt * 120L);
        // dt * 120 moves the paddle 120 px a second (3276 * 120 is about 6 px a frame). The clamp
        // keeps its left edge between x 2 and 176 - 2 - 24 = 150.
        this.paddleX = Math.max(2 << 16, Math.min(this.paddleX, fieldWidth - 2 - this.paddleWidth << 16));
        for (int i = 0; i < this.balls.length; ++i) {
            // Whenever update reports true, the combo restarts and a life is lost; the third loss
            // sends the game to screen 6.
            if (this.balls[i].update(g, dt, this.fire)) {
                this.combo = 0;
                if (--this.lives == 0)
                    this.next = 6;
            }
        }
        // FIRE is a one-frame signal: it reaches every ball's update once and is then dropped.
        this.fire = false;
        for (int i = 0; i < this.capsules.length; ++i)
            this.capsules[i].animate(g, dt);
        if (Ball.activeList != null)
            Ball.activeList.tick(dt);
        this.fieldSprite.drawFrame(g, 8, this.paddleX >> 16, this.paddleY);
        for (int i = 0; i < this.balls.length; ++i)
            this.balls[i].draw(g);
        MainMidlet.drawString(g, this.labels[0] + " " + MainMidlet.score + " " + this.labels[1] + " " + MainMidlet.coins
                + " " + this.labels[2] + " " + this.lives, 2, 0);
        if (MainMidlet.paused)
            MainMidlet.drawString(g, this.labels[3], 10000, 130);
        // With no breakable brick left, the level number rises and is saved. Screen 8 follows past
        // the last level, else screen 7.
        if (this.bricksLeft == 0) {
            MainMidlet.score++;
            MainMidlet.saveProgress();
            this.next = MainMidlet.score > GameCanvas.levelCount ? 8 : 7;
        }
    }

    public final void onKeyPressed(int keyCode, int gameAction) {
        // While paused, any key only resumes, and that key is otherwise ignored.
        if (MainMidlet.paused) {
            MainMidlet.paused = false;
            return;
        }
        if (keyCode == GameCanvas.menuKey)
            this.next = 2;
        if (gameAction == Canvas.LEFT)
            this.leftHeld = true;
        if (gameAction == Canvas.RIGHT)
            this.rightHeld = true;
        if (gameAction == Canvas.FIRE)
            this.fire = true;
    }

    public final void onKeyReleased(int keyCode, int gameAction) {
        if (gameAction == Canvas.LEFT)
            this.leftHeld = false;
        if (gameAction == Canvas.RIGHT)
            this.rightHeld = false;
    }
}
