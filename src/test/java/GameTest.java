/*
 * Plays the game screen in a running host. The tests start levels from the menu and press keys,
 * then wait on the frame loop with short sleeps. They read or set private fields by reflection and
 * call MenuScreen's hooks directly. Level 1 has rows 4 to 6 full; level 2 has a solid brick at (2,
 * 3) and a type 7 brick at (4, 5).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Before;
import org.junit.Test;

// the game screen (MenuScreen) as the MIDlet runs it
public class GameTest {
    @Before
    public void start() throws Exception {
        Host.start();
    }

    /**
     * Counts solid bricks too, unlike bricksLeft.
     */
    private static int bricksStanding(MenuScreen game) {
        int n = 0;
        for (int i = 0; i < game.bricks.length; ++i)
            for (int j = 0; j < game.bricks[i].length; ++j)
                if (game.bricks[i][j] > 0)
                    ++n;
        return n;
    }

    private static Ball ball(MenuScreen game) throws Exception {
        return ((Ball[]) Host.field(game, "balls"))[0];
    }

    @Test
    public void launchedBallBreaksBricksAndEarnsCoins() throws Exception {
        MenuScreen game = Host.play(1);
        int bricks = bricksStanding(game);
        int coins = MainMidlet.coins;
        Host.press(Host.FIRE);
        // Waits up to 200 * 50 ms, 10 s, for the first coin.
        for (int i = 0; i < 200 && MainMidlet.coins == coins; ++i)
            Thread.sleep(50);
        assertTrue(MainMidlet.coins > coins);
        assertTrue(bricksStanding(game) < bricks);
    }

    @Test
    public void coinsGrowWithEachBrickUntilThePaddleIsHit() throws Exception {
        MenuScreen game = Host.play(1);
        int coins = MainMidlet.coins;
        game.hitBrick(ball(game), 5, 6, 33, 30);
        game.hitBrick(ball(game), 6, 6, 42, 30);
        // The combo pays 1 for the first brick and 2 for the second; after onPaddleHit the next
        // brick pays 1 again.
        assertEquals(coins + 1 + 2, MainMidlet.coins);
        game.onPaddleHit();
        game.hitBrick(ball(game), 7, 6, 51, 30);
        assertEquals(coins + 1 + 2 + 1, MainMidlet.coins);
    }

    @Test
    public void bricksMarkTheSideTheBallIsPushedBackTo() throws Exception {
        MenuScreen game = Host.play(1);
        // level 1: rows 4 to 6 full, cell (i, j) at x = -12 + 9i, y = 5j
        assertEquals(1, MenuScreen.tileDirY(game.tiles[36][35]));
        assertEquals(0, MenuScreen.tileDirX(game.tiles[36][35]));
        // y 18 is above row 4 (top 20), x 4 left of column 2 (from 6), and x 168 right of column
        // 19 (to 166).
        assertEquals(-1, MenuScreen.tileDirY(game.tiles[36][18]));
        assertEquals(-1, MenuScreen.tileDirX(game.tiles[4][25]));
        assertEquals(1, MenuScreen.tileDirX(game.tiles[168][25]));
        // below the gap between two bricks the ball goes straight down
        assertEquals(0, MenuScreen.tileDirX(game.tiles[41][35]));
        game.setTile(19, 6, (byte) 0);
        assertEquals(0, game.tiles[164][35]);
        // With (19, 6) gone, x 164 at y 30 is below row 5 (25 to 28), so the push is down.
        assertEquals(1, MenuScreen.tileDirY(game.tiles[164][30]));
    }

    @Test
    public void lostLastBallCostsALifeAndTheLastLifeEndsTheGame() throws Exception {
        MenuScreen game = Host.play(1);
        for (int lives = 3; lives > 0; --lives) {
            assertEquals(lives, ((Integer) Host.field(game, "lives")).intValue());
            Host.press(Host.FIRE);
            Ball ball = ball(game);
            // Sending the first ball below the field with a downward speed makes the next frames
            // lose it.
            ball.velocityY = 50 << 16;
            ball.posY = MenuScreen.fieldHeight + 8 << 16;
            for (int i = 0; i < 40 && ((Integer) Host.field(game, "lives")).intValue() == lives; ++i)
                Thread.sleep(50);
            assertEquals(lives - 1, ((Integer) Host.field(game, "lives")).intValue());
        }
        Host.waitForScreen(6);
    }

    @Test
    public void caughtCapsuleSendsTheOtherBallsUp() throws Exception {
        MenuScreen game = Host.play(1);
        assertEquals(1, Ball.activeCount);
        ((Ball[]) Host.field(game, "capsules"))[0].launch((game.paddleX >> 16) + 8, game.paddleY - 10);
        for (int i = 0; i < 40 && Ball.activeCount == 1; ++i)
            Thread.sleep(50);
        // Catching the capsule puts both idle balls into play, so three are active.
        assertEquals(3, Ball.activeCount);
    }

    @Test
    public void clearingALevelSavesProgressAndGoesOnToTheNext() throws Exception {
        MenuScreen game = Host.play(1);
        for (int i = 0; i < game.bricks.length; ++i)
            for (int j = 0; j < game.bricks[i].length; ++j)
                if (game.bricks[i][j] > 0)
                    game.hitBrick(ball(game), i, j, -12 + 9 * i, 5 * j);
        Host.waitForScreen(7);
        assertEquals(2, MainMidlet.score);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(MainMidlet.readRecord("rms_data")));
        assertEquals(2, saved.readInt());
        assertEquals(MainMidlet.coins, saved.readInt());
        // The record holds three ints, checked here as 2, the coins and 2.
        assertEquals(2, saved.readInt());
        Host.press(Host.FIRE);
        Host.waitForScreen(5);
        // level 2 starts with a row of bricks that never break
        assertEquals(8, Host.game().bricks[2][3]);
    }

    @Test
    public void solidBrickStandsAndType7BrickComesBack() throws Exception {
        MenuScreen game = Host.play(2);
        // The solid brick reports that it still stands and stays type 8.
        assertTrue(game.hitBrick(ball(game), 2, 3, 6, 15));
        assertEquals(8, game.bricks[2][3]);
        assertEquals(7, game.bricks[4][5]);
        assertFalse(game.hitBrick(ball(game), 4, 5, 24, 25));
        assertEquals(0, game.bricks[4][5]);
        // Still empty after 5 s, then waits up to 15 s more for the type 7 brick to return.
        Thread.sleep(5000);
        assertEquals(0, game.bricks[4][5]);
        for (int i = 0; i < 300 && game.bricks[4][5] == 0; ++i)
            Thread.sleep(50);
        assertEquals(7, game.bricks[4][5]);
        // x 28, y 30 lies in the margin of brick (4, 5), so its return also refreshed tiles.
        assertTrue(game.tiles[28][30] != 0);
    }

    @Test
    public void whilePausedNothingMoves() throws Exception {
        MenuScreen game = Host.play(1);
        Host.press(Host.FIRE);
        Thread.sleep(300);
        MainMidlet.pause();
        Thread.sleep(100);
        Ball ball = ball(game);
        // Position taken after pausing; with dt 0 it must stay the same 500 ms later.
        int x = ball.posX, y = ball.posY;
        Thread.sleep(500);
        assertEquals(x, ball.posX);
        assertEquals(y, ball.posY);
        Host.press(Host.RIGHT);
        // The key only resumed the game, and the ball then moves again.
        assertFalse(MainMidlet.paused);
        Thread.sleep(300);
        assertTrue(ball.posY != y);
    }
}
