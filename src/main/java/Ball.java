/*
 * Moves the ball in 16.16 fixed point, with posX/posY holding the position and tileX/tileY its
 * whole-unit parts, and also runs a pooled chain of timed nodes. A ball rests on the paddle in
 * state 1, where clampPosition keeps it. update moves it to state 2 when fire is set, and advance
 * then splits elapsed time into slices for step. step reflects the ball off the walls, reacts to
 * tiles and bricks, and calls bounce on paddle contact. Nodes move between the static activeList
 * and freeList chains: spawn takes one from freeList and appends it, and tick counts timers down
 * and returns expired nodes. animate drives a falling bonus item until the paddle catches it or it
 * leaves the field.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class Ball {
    /**
     * Read in bounce from both ends, masked with 255 to an unsigned speed: with 65 entries, index
     * k gives the vertical speed and index 64-k the horizontal one.
     */
    public static final byte[] wave = { -116, -117, -117, -117, -117, -118, -118, -119, -119, -120, -121, -122, -123,
                                        -124, -125, -126, -127,
                                         127,  126,  125,  123,  121,  120,  118,  116,
                                         114,  112,  110,  108,  106,  103,  101,   98,
                                          96,   94,   91,   88,   86,   83,   80,   77,
                                          74,   71,   69,   65,   62,   59,   56,   53,
                                          50,   47,   43,   40,   37,   34,   30,   27,
                                          23,   20,   17,   13,   10,    6,    3 };
    // right wall in 16.16 fixed point
    public static final int maxPosX = (MenuScreen.fieldWidth << 16) - 262144;
    /**
     * Head of the chain of spawned nodes still ticking, linked through next; spawn appends at the
     * tail.
     */
    public static Ball activeList;
    /**
     * Raised by activate and lowered by deactivate; update reads it to decide whether a lost ball
     * is removed or returned to the paddle.
     */
    public static int activeCount;
    /**
     * Recycled nodes: tick pushes expired nodes here and spawn pops from here.
     */
    public static Ball freeList;
    public MenuScreen  level;
    public  int  posX;
    public  int  posY;
    public  int  velocityX;
    public  int  velocityY;
    /**
     * Frame index passed to the ball sprite in draw.
     */
    public  int  frame;
    public  int  phase;
    public  int  tileX;
    public  int  tileY;
    /**
     * Counted down by tick; spawn starts it at 655360 (10 << 16).
     */
    public  int  timer;
    public  Ball next;
    /**
     * 0 is off, 1 is resting on the paddle, and 2 is moving (or falling, for a bonus item driven
     * by animate).
     */
    public  int  state;
    /**
     * Number of times bounce multiplies the velocity by 72089/65536 (about 1.1); set by loadTable.
     */
    public static int loopCount;
    /**
     * Alternates the axis of the occasional nudge after a brick hit.
     */
    public static boolean bounceToggle;

    /**
     * Pushes itself onto freeList, so spawn always has a node to pop.
     */
    private Ball() {
        this.next = freeList;
        freeList  = this;
    }

    public Ball(MenuScreen screen) {
        this.level  = screen;
        this.phase  = 0;
        this.frame  = 0;
        this.tileX  = -100;
        this.state  = 0;
    }

    public final void activate() {
        this.state = 1;
        activeCount++;
    }

    public final boolean isActive() {
        return this.state != 0;
    }

    public final void deactivate() {
        this.state = 0;
        Ball.activeCount--;
    }

    /**
     * Pins the ball 2 units above the paddle row and keeps posX between 2 units left of the paddle
     * and 1 unit past its right edge; paddleX is already 16.16, while paddleY and paddleWidth are
     * whole units and are converted here.
     */
    public final void clampPosition() {
        this.posY = (level.paddleY << 16) - 131072;
        if (level.paddleX - 131072 > this.posX)
            this.posX = level.paddleX - 131072;
        if (level.paddleX + level.paddleWidth * 65536 + 65536 < this.posX)
            this.posX = level.paddleX + level.paddleWidth * 65536 + 65536;
        this.tileX = this.posX >> 16;
        this.tileY = this.posY >> 16;
    }

    /**
     * Returns true only when the last moving ball is lost, after returning it to state 1. If other
     * balls are still active, the lost ball is deactivated instead and false is returned.
     */
    public final boolean update(Graphics g, long dt, boolean fire) {
        switch (this.state) {
        case 0 :
        default:
            return false;
        case 1 :
            if (fire) {
                this.state = 2;
                this.bounce();
            } else
                this.clampPosition();
            break;
        case 2 :
            if (this.advance(g, dt)) {
                if (Ball.activeCount > 1) {
                    this.deactivate();
                } else {
                    this.state = 1;
                    return true;
                }
            }
        }
        return false;
    }

    public static final void resetCount() {
        Ball.activeCount = 0;
    }

    /**
     * Finds the tail of activeList and links the free head there before popping it, so new nodes
     * are ticked last; the popped node's next is cleared to end the chain.
     */
    public static final void spawn(MenuScreen screen, int tileX, int tileY) {
        if (Ball.freeList == null)
            new Ball();
        if (Ball.activeList != null) {
            Ball ball;
            for (ball = Ball.activeList; ball.next != null; ball = ball.next);
            ball.next = Ball.freeList;
        } else
            Ball.activeList = Ball.freeList;
        Ball.freeList.level  = screen;
        Ball.freeList.tileX  = tileX;
        Ball.freeList.tileY  = tileY;
        Ball.freeList.timer  = 655360;
        Ball ball  = Ball.freeList;
        Ball.freeList  = Ball.freeList.next;
        ball.next  = null;
    }

    public final void launch(int tileX, int tileY) {
        this.state = 2;
        // Because + binds tighter than <<, posY becomes (tileY + 0..2) whole units, while tileX
        // gets its own random offset and posX is not changed.
        this.tileX = tileX + MainMidlet.randomInt(3);
        this.posY  = tileY + MainMidlet.randomInt(3) << 16;
    }

    /**
     * Feeds step slices of at most 655 so each move stays short; for example, dt 1500 runs steps
     * of 655, 655 and 190, and stops early when a step reports the ball lost.
     */
    public final boolean advance(Graphics g, long dt) {
        long remaining = dt;
        while (remaining > 655L) {
            if (this.step(g, 655L))
                return true;
            remaining -= 655L;
        }
        if (remaining > 0L) {
            if (this.step(g, remaining))
                return true;
        }
        return false;
    }

    // moves the ball one time slice; returns true when it fell out at the bottom
    public final boolean step(Graphics g, long dt) {
        // Both velocity and dt are scaled by 65536, so shifting the long product right by 16 gives
        // the 16.16 position change without int overflow.
        this.posX += (int) (this.velocityX * dt >> 16);
        this.posY += (int) (this.velocityY * dt >> 16);
        // Walls mirror the overshoot: x at 3.5 units becomes 4.5 units and velocityX flips; the
        // top wall sits at 10 units (655360).
        if (this.posX < 262144) {
            this.posX = 262144 + (262144 - this.posX);
            this.velocityX = 0 - this.velocityX;
        }
        if (this.posY < 655360) {
            this.posY = 655360 + (655360 - this.posY);
            this.velocityY = 0 - this.velocityY;
        }
        if (this.posX > maxPosX) {
            this.posX = maxPosX - (this.posX - maxPosX);
            this.velocityX = 0 - this.velocityX;
        }
        this.tileX = this.posX >> 16;
        this.tileY = this.posY >> 16;
        // Since + binds before <<, the ball counts as lost only once it is 10 whole units below
        // fieldHeight.
        if (this.posY >= MenuScreen.fieldHeight + 10 << 16)
            return true;
        // Only rows above 112 units (7340032 >> 16) consult the tile map; a non-zero tile forces
        // the ball's direction after any brick hits.
        if (this.posY < 7340032 && level.tiles[this.tileX][this.tileY] != 0) {
            byte tile = level.tiles[this.tileX][this.tileY];
            int dirX = MenuScreen.tileDirX(tile);
            int dirY = MenuScreen.tileDirY(tile);
            // Bricks are 9 units wide (offset by 12) and 5 tall. cellX/cellY pick the cell up and
            // left of the ball, so the 3x3 loop covers its neighbours with hit boxes widened by 2;
            // for example, tileX 40 gives cell 4, with boxes starting at x 22, 31 and 40.
            int cellX = (this.tileX + 12) / 9 - 1;
            int cellY = this.tileY / 5 - 1;
            for (int col = 0; col < 3; ++col) {
                for (int row = 0; row < 3; ++row) {
                    int cellLeft = -12 + cellX * 9 + col * 9 - 2;
                    int cellTop = cellY * 5 + row * 5 - 2;
                    if (level.bricks[cellX + col][cellY + row] > 0 && this.tileX >= cellLeft && this.tileX <= cellLeft + 9 + 2 && this.tileY >= cellTop && this.tileY <= cellTop + 5 + 2) {
                        if (level.hitBrick(this, cellX + col, cellY + row, cellLeft + 2, cellTop + 2)) {
                            // One in three successful hits moves the ball 2 units in the tile's
                            // direction, alternating between the x and y axes.
                            if (MainMidlet.randomInt(3) == 0) {
                                // occasionally nudge the ball so it does not loop on the same path
                                if (Ball.bounceToggle) {
                                    if (dirX > 0) {
                                        this.tileX += 2;
                                        this.posX += 131072;
                                    } else {
                                        this.tileX -= 2;
                                        this.posX -= 131072;
                                    }
                                } else if (dirY > 0) {
                                    this.tileY += 2;
                                    this.posY += 131072;
                                } else {
                                    this.tileY -= 2;
                                    this.posY -= 131072;
                                }
                                Ball.bounceToggle = !Ball.bounceToggle;
                            }
                        }
                    }
                }
            }
            // Tile direction overrides the velocity signs whether or not a brick was hit, keeping
            // their magnitudes; a zero component leaves that axis as it is.
            if (dirX > 0)
                this.velocityX = Math.abs(this.velocityX);
            if (dirX < 0)
                this.velocityX = 0 - Math.abs(this.velocityX);
            if (dirY > 0)
                this.velocityY = Math.abs(this.velocityY);
            if (dirY < 0)
                this.velocityY = 0 - Math.abs(this.velocityY);
            return false;
        }
        // The paddle box is widened by 2 units at the left and covers rows paddleY-2 to paddleY+1.
        // It is tested only while the ball moves down, so a ball just launched upward is not
        // bounced again.
        int paddleLeft  = (level.paddleX >> 16) - 2;
        int paddleRight = paddleLeft + level.paddleWidth + 2;
        if (this.velocityY > 0) {
            if (this.tileX >= paddleLeft && this.tileX <= paddleRight
                    && this.tileY >= level.paddleY - 2 && this.tileY < level.paddleY + 2) {
                this.bounce();
                level.onPaddleHit();
            }
        }
        return false;
    }

    /**
     * Puts a fresh ball at a quarter (alignLeft) or three quarters of the paddle width
     * (paddleWidth << 14 is width/4 in 16.16), then fires it at once. The left ball is shifted 1
     * unit left only after bounce has taken its velocity from the unshifted spot.
     */
    public final void placeAt(boolean alignLeft) {
        this.activate();
        if (alignLeft)
            this.posX = level.paddleX + (level.paddleWidth << 14);
        else
            this.posX = level.paddleX + (level.paddleWidth * 3 << 14);
        this.clampPosition();
        this.update(null, 0L, true);
        if (alignLeft)
            this.posX -= 65536;
    }

    public final void draw(Graphics g) {
        if (this.state != 0) {
            level.ballSprite.drawFrame(g, this.frame, this.tileX - 2, this.tileY - 2);
        }
    }

    public final void tick(long dt) {
        // Saved first because an expired node is relinked onto freeList; recursion then visits the
        // rest of the chain, one call deep per node.
        Ball next = this.next;
        this.timer = (int) (this.timer - dt);
        if (this.timer < 0) {
            // On expiry, writes tile 7 at the node's cell and unlinks the head of activeList.
            this.level.setTile(this.tileX, this.tileY, (byte) 7);
            Ball.activeList = Ball.activeList.next;
            this.next = Ball.freeList;
            Ball.freeList = this;
        }
        if (next != null)
            next.tick(dt);
    }

    public final void animate(Graphics g, long dt) {
        if (this.state == 2) {
            // Falls 30 per dt unit of 16.16 position, ignoring velocity; the catch test overlaps
            // the paddle rectangle with a 7x7 box at tileX/tileY.
            this.posY = (int) (this.posY + dt * 30L);
            this.tileY = this.posY >> 16;
            this.level.bonusSprite.drawFrame(g, 0, this.tileX, this.tileY);
            int left   = this.level.paddleX >> 16;
            int right  = left + this.level.paddleWidth;
            int top    = this.level.paddleY;
            int bottom = top + this.level.paddleHeight;
            if (right > this.tileX && left < this.tileX + 7
                    && top < this.tileY + 7 && bottom > this.tileY) {
                this.state = 0;
                this.level.onBonusCaught();
            }
            // Leaving the bottom switches the item off without calling back into level.
            if (this.posY >> 16 > MenuScreen.fieldHeight)
                this.state = 0;
        }
    }

    // sets the velocity from where the ball hit the paddle
    public final void bounce() {
        // deflect is the paddle centre minus the ball x, scaled so a hit at the paddle edge gives
        // 32. For example, width 20 with the ball 5 units left of centre gives 5*32/10 = 16,
        // reading wave[48] for x and wave[16] for y. Hits left of centre go left, and y is always
        // upward; speeds shifted by 15 become half-units in 16.16.
        int deflect = (this.level.paddleX >> 16) + (this.level.paddleWidth >> 1) - this.tileX;
        int absDeflect = Math.abs(deflect * 32 / (this.level.paddleWidth >> 1));
        int speedX = Ball.wave[Ball.wave.length - 1 - absDeflect] & 255;
        int speedY = Ball.wave[absDeflect] & 255;
        int passes = Ball.loopCount;
        if (deflect > 0)
            this.velocityX = 0 - (speedX << 15);
        else
            this.velocityX = speedX << 15;
        this.velocityY = 0 - (speedY << 15);
        while (passes > 0) {
            --passes;
            this.velocityX = (int) (this.velocityX * 72089L >> 16);
            this.velocityY = (int) (this.velocityY * 72089L >> 16);
        }
    }

    /**
     * The first byte is a chunk size. index is reduced by it until it fits, each reduction adding
     * 1 to loopCount, and then that many tables, each with a little-endian 16-bit length, are read
     * and the last one is returned. For example, chunk size 10 and index 23 give loopCount 2 and
     * the third table; index 0 returns null.
     */
    public static final byte[] loadTable(int index) {
        byte[] table = null;
        try {
            InputStream in = MainMidlet.openResource("/k30.hex");
            int totalEntries = 0;
            int chunkSize = in.read() & 255;
            Ball.loopCount = 0;
            while (index > chunkSize) {
                index -= chunkSize;
                Ball.loopCount++;
            }
            while (index > 0) {
                totalEntries = in.read() & 255;
                totalEntries |= in.read() << 8;
                table = new byte[totalEntries];
                SpriteSheet.readFully(in, table);
                --index;
            }
            in.close();
        } catch (Exception e) {
            // table stays as read so far
        }
        return table;
    }

    public static final void clearPools() {
        Ball.activeList = null;
        Ball.freeList   = null;
    }
}
