/*
 * Rule tests on a stage-one canvas from Phone.stage, with the frame thread paused, the banner
 * skipped and every tile cleared. A test sets tiles, places tanks or spawns shots, and presses
 * keys with Phone.key. Time moves on only when the test paints frames with Phone.frames or paints
 * one enemy, so each result depends on the number of frames painted. Seeding EnemyTank.generator
 * fixes the enemies' random choices. Headings are 1 left, 2 right, 3 up and 4 down; an enemy's
 * direction holds its heading in the low four bits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.Test;

/**
 * The game rules under the jobs, on a stage prepared by startGame whose frames the test paints:
 * the walls are cleared, and positions and tiles are set where a case needs them.
 */
public class RulesTest {
    private GameCanvas canvas;
    private ShellSprite player;
    private EnemyTank[] enemies;
    private Bullet[] bullets;

    @Before
    public void prepareStage() throws Exception {
        canvas = Phone.stage(1);
        player = Phone.player();
        enemies = Phone.enemies();
        bullets = Phone.bullets();
    }

    /**
     * Tiles are 4-pixel squares in rows of playWidth / 4, which is 44 on the 176-pixel field, so
     * (column, row) is index row * 44 + column.
     */
    private void tile(int column, int row, int value) {
        canvas.tileGrid[row * (canvas.playWidth / 4) + column] = value;
    }

    private int tile(int column, int row) {
        return canvas.tileGrid[row * (canvas.playWidth / 4) + column];
    }

    private static void place(EnemyTank enemy, int x, int y, int direction) {
        enemy.posX = x;
        enemy.posY = y;
        enemy.direction = direction;
    }

    @Test
    public void thePlayerMovesByItsSpeedOnAnArrowKeyAndStopsOnRelease() {
        // One frame moves the tank left by exactly its speed; after the release, another frame
        // leaves it where it is.
        int x = player.posX;
        Phone.key(Canvas.LEFT, true);
        Phone.frames(1);
        assertEquals(x - player.speed, player.posX);
        Phone.key(Canvas.LEFT, false);
        Phone.frames(1);
        assertEquals(x - player.speed, player.posX);
    }

    @Test
    public void aWallTileOrTheFieldsEdgeBlocksThePlayer() {
        // From the start row y = 162, (162 - 4) / 4 = 39, so the wall covers pixels 156..159 of
        // column 15, inside the tank's width from x 58; moving up, the tank stops at 160.
        int y = player.posY - canvas.offsetY;
        tile(15, (y - 4) / 4, 1);
        Phone.key(Canvas.UP, true);
        Phone.frames(3);
        assertEquals(canvas.offsetY + y - 2, player.posY);
        // At offsetX + 2 the tank is at the field's left edge, so LEFT must not move it.
        player.posX = canvas.offsetX + 2;
        Phone.key(Canvas.LEFT, true);
        Phone.frames(1);
        assertEquals(canvas.offsetX + 2, player.posX);
        Phone.key(Canvas.LEFT, false);
    }

    @Test
    public void whileThePlayerFlashesNoShotOrEnemyHitsIt() {
        // An enemy shot and an enemy 12 pixels above, heading down, both reach the player in state
        // 0, the state a new stage and a spent life leave it in; it stays in state 0, and the shot
        // stays active.
        canvas.spawnShot(1, 3, player.posX, player.posY, 3);
        place(enemies[0], player.posX, player.posY - 12, 0x14);
        Phone.frames(1);
        assertEquals(0, player.state);
        assertTrue(bullets[1].active);
    }

    @Test
    public void fireMakesOneShotInTheTanksDirectionAndNoSecondWhileItFlies() {
        // LEFT turns the tank with no frame painted. The shot starts at the tank's x and 3 below
        // its y, and after one frame a second FIRE leaves it 4 pixels left.
        Phone.key(Canvas.LEFT, true);
        Phone.key(Canvas.LEFT, false);
        Phone.key(Canvas.FIRE, true);
        assertTrue(bullets[0].active);
        assertEquals(1, bullets[0].direction);
        assertEquals(player.posX, bullets[0].posX);
        assertEquals(player.posY + 3, bullets[0].posY);
        Phone.frames(1);
        Phone.key(Canvas.FIRE, true);
        assertEquals(player.posX - 4, bullets[0].posX);
    }

    @Test
    public void spawnShotKeepsTheShotInsideTheFieldAndFiresUpWithNoDirection() {
        int left = canvas.offsetX, top = canvas.offsetY;
        int right = left + canvas.playWidth, bottom = top + canvas.playHeight;
        // For each of the four headings, the shot's coordinate along its own axis is the given one
        // plus 2, and the other is plus 3; heading 0 gives x plus 3, leaves y as it is, and is
        // stored as 3.
        int[][] shots = {
            // direction, x, y, then the shot's x and y
            {1, left, 100, left + 2, 103},
            {2, right - 12, 100, right - 10, 103},
            {3, 50, top, 53, top + 2},
            {4, 50, bottom - 12, 53, bottom - 10},
            {0, 50, 100, 53, 100},
        };
        for (int[] shot : shots) {
            bullets[1].active = false;
            canvas.spawnShot(1, shot[0], shot[1], shot[2], 3);
            assertEquals(shot[3], bullets[1].posX);
            assertEquals(shot[4], bullets[1].posY);
        }
        assertEquals(3, bullets[1].direction);
    }

    @Test
    public void aShotBreaksTheWallTilesItHitsAndExplodes() {
        // Row 39 lies just above the tank; from column % 3 + 1, columns 14..18 get 3, 1, 2, 3, 1,
        // so each of the values 1 to 3 is tried.
        int row = (player.posY - canvas.offsetY - 4) / 4;
        for (int column = 14; column <= 18; column++) {
            tile(column, row, column % 3 + 1);
        }
        Phone.key(Canvas.FIRE, true);
        Phone.frames(1);
        assertTrue(bullets[0].exploded);
        // One frame clears columns 14..17, pixels 56..71 around the shot at x 61, but not column
        // 18; after five more frames the shot is gone.
        for (int column = 14; column <= 17; column++) {
            assertEquals(0, tile(column, row));
        }
        assertEquals(1, tile(18, row));
        Phone.frames(5);
        assertFalse(bullets[0].active);
    }

    @Test
    public void aShotInTheTopRowOrLeftColumnBreaksTheWallItHits() {
        int lastColumn = canvas.playWidth / 4 - 1;
        tile(14, 0, 1);
        tile(14, 1, 1);
        // Heading 1 adds 3 to y, so this shot moves left along row 0 from x 60 and meets column
        // 14, pixels 56..59, where rows 0 and 1 are both cleared.
        canvas.spawnShot(1, 1, canvas.offsetX + 60, canvas.offsetY - 3, 3);
        Phone.frames(1);
        assertTrue(bullets[1].exploded);
        assertEquals(0, tile(14, 0));
        assertEquals(0, tile(14, 1));
        tile(0, 14, 1);
        tile(lastColumn, 13, 1);
        // Heading 3 puts this shot at x offsetX, in column 0, rising from y 60 into row 14.
        // tile(lastColumn, 13) is the grid index just before tile(0, 14), and it must stay whole.
        canvas.spawnShot(2, 3, canvas.offsetX - 3, canvas.offsetY + 60, 3);
        Phone.frames(1);
        assertTrue(bullets[2].exploded);
        assertEquals(0, tile(0, 14));
        assertEquals(1, tile(lastColumn, 13));
    }

    @Test
    public void atTheFieldsBorderAShotExplodesAndTouchesNoTile() {
        tile(10, 0, 1);
        tile(11, 0, 1);
        // Rising from x 43, y 6, the shot explodes on the top border at explosionY = offsetY, and
        // the row-0 tiles below its path keep their value.
        canvas.spawnShot(1, 3, canvas.offsetX + 40, canvas.offsetY + 6, 3);
        Phone.frames(1);
        assertTrue(bullets[1].exploded);
        assertEquals(canvas.offsetY, bullets[1].explosionY);
        assertEquals(1, tile(10, 0));
        assertEquals(1, tile(11, 0));
    }

    @Test
    public void aShotIntoTheBaseLosesTheGame() {
        // Value 4 is the base tile, as the map in JobsTest shows; the shot rising into row 14 sets
        // lost, and the base tile stays.
        tile(11, 14, 4);
        canvas.spawnShot(1, 3, canvas.offsetX + 40, canvas.offsetY + 60, 3);
        Phone.frames(1);
        assertTrue(canvas.lost);
        assertEquals(4, tile(11, 14));
    }

    @Test
    public void thePlayersShotOnAnEnemyTakesOneFromThoseLeftAndTheLastWins() {
        // Each enemy is stopped 16 pixels above the player and given 12 frames to be hit; the
        // count goes from 2 to 1 to 0, and won turns true only at 0.
        canvas.enemiesLeft = 2;
        for (int i = 0; i < 2; i++) {
            enemies[i].speed = 0;
            place(enemies[i], player.posX, player.posY - 16, 0x14);
            Phone.key(Canvas.FIRE, true);
            Phone.frames(12);
            assertFalse(canvas.enemyAlive[i]);
            assertEquals(1 - i, canvas.enemiesLeft);
            assertEquals(i == 1, canvas.won);
        }
    }

    @Test
    public void aDeadEnemyComesBackAtItsStartWhileEnoughRemainAndNotWhileItsStartIsTaken() {
        int top = canvas.offsetY + 2;
        // With 5 left, dead enemy 0 comes back after one frame at its start, offsetX + 82 on the
        // top row, wherever it lay before.
        canvas.enemiesLeft = 5;
        canvas.enemyAlive[0] = false;
        place(enemies[0], 20, 80, 0x14);
        Phone.frames(1);
        assertTrue(canvas.enemyAlive[0]);
        assertEquals(canvas.offsetX + 82, enemies[0].posX);
        assertEquals(top, enemies[0].posY);
        canvas.enemyAlive[1] = false;
        // Enemy 2 on enemy 1's start, offsetX + 2, keeps enemy 1 dead. Once moved away, with
        // enemiesLeft 2 and enemies 0 and 2 alive, enemy 1 still stays dead.
        place(enemies[2], canvas.offsetX + 2, top, 0x14);
        Phone.frames(1);
        assertFalse(canvas.enemyAlive[1]);
        place(enemies[2], canvas.offsetX + 100, 80, 0x14);
        canvas.enemiesLeft = 2;
        Phone.frames(1);
        assertFalse(canvas.enemyAlive[1]);
    }

    @Test
    public void anEnemyShotOnThePlayerSpendsALifeAndOnTheLastLifeLosesTheGame() {
        int startX = player.posX;
        // State 1 makes the player open to hits, and the shift of 20 makes its return to startX
        // visible. One frame after the shot sets state 7; nine more spend a life and bring the
        // tank back at startX in state 0.
        canvas.lives = 2;
        player.state = 1;
        player.posX += 20;
        canvas.spawnShot(1, 4, player.posX, player.posY - 14, 3);
        Phone.frames(1);
        assertEquals(7, player.state);
        Phone.frames(9);
        assertEquals(1, canvas.lives);
        assertEquals(0, player.state);
        assertEquals(startX, player.posX);
        assertFalse(canvas.lost);
        player.state = 1;
        // On the last life the same hit sets lost, and lives stays 1.
        canvas.spawnShot(1, 4, player.posX, player.posY - 14, 3);
        Phone.frames(10);
        assertTrue(canvas.lost);
        assertEquals(1, canvas.lives);
    }

    @Test
    public void anEnemyRunningIntoThePlayerExplodesIt() {
        player.state = 1;
        // An enemy 13 pixels above, heading down, runs into the tank: the player gets state 7 with
        // delay 8, and the enemy turns up.
        place(enemies[0], player.posX, player.posY - 13, 0x14);
        Phone.frames(1);
        assertEquals(7, player.state);
        assertEquals(8, player.delay);
        assertEquals(3, enemies[0].direction & 0xF);
    }

    @Test
    public void thePlayersShotAndAnEnemyShotThatMeetBothVanishAndASpentShotStopsNone() {
        player.state = 1;
        Phone.key(Canvas.FIRE, true);
        // The enemy shot falls from 30 pixels above while the player's shot rises, so both are
        // gone within four frames.
        canvas.spawnShot(1, 4, player.posX, player.posY - 30, 3);
        Phone.frames(4);
        assertFalse(bullets[0].active);
        assertFalse(bullets[1].active);
        // the player's next shot ends on a wall; an enemy shot then flies through that place
        tile(15, 30, 1);
        Phone.key(Canvas.FIRE, true);
        Phone.frames(20);
        assertFalse(bullets[0].active);
        canvas.spawnShot(1, 4, player.posX, bullets[0].posY - 40, 3);
        Phone.frames(9);
        assertTrue(bullets[1].active);
    }

    @Test
    public void anEnemyFiresOnlyOnceItsCooldownIsOverAndASlotIsFreeButNeverSlotZero() {
        EnemyTank enemy = enemies[0];
        Graphics g = Phone.graphics();
        // The seed makes the enemy's random choices the same on every run.
        EnemyTank.generator = new Random(1);
        // From a cooldown of 10, nine paints of this enemy alone fire nothing, though slots 1 and
        // 2 are free.
        enemy.fireCooldown = 10;
        for (int i = 0; i < 9; i++) {
            enemy.paint(g);
        }
        assertFalse(canvas.bulletActive[1] || canvas.bulletActive[2]);
        // A slot counts as taken in two places, the bullet and canvas.bulletActive; with slots 1
        // and 2 both taken, ten paints must not use slot 0.
        bullets[1].active = bullets[2].active = true;
        canvas.bulletActive[1] = canvas.bulletActive[2] = true;
        for (int i = 0; i < 10; i++) {
            enemy.paint(g);
        }
        assertFalse(canvas.bulletActive[0] || bullets[0].active);
        // Once slot 2 is free, the next shot goes there, and bulletIndex records it.
        bullets[2].active = canvas.bulletActive[2] = false;
        for (int i = 0; i < 10; i++) {
            enemy.paint(g);
        }
        assertTrue(canvas.bulletActive[2]);
        assertEquals(2, enemy.bulletIndex);
    }

    /** Walls in, or opens, each side of a 12-pixel tank at (40, 40) of the field. */
    private void walls(int below, int left, int right, int above) {
        // The tank covers columns and rows 10..12, pixels 40..51; row 13 lies below it, column 9
        // to its left, column 13 to its right and row 9 above; a value of 0 opens that side.
        for (int i = 10; i <= 12; i++) {
            tile(i, 13, below);
            tile(9, i, left);
            tile(13, i, right);
            tile(i, 9, above);
        }
    }

    @Test
    public void aBlockedEnemyTriesBothSidesThenTurnsBackAndKeepsItsWayWhenBoxedIn() {
        EnemyTank enemy = enemies[0];
        Graphics g = Phone.graphics();
        int x = canvas.offsetX + 40, y = canvas.offsetY + 40;
        EnemyTank.generator = new Random(1);
        // Heading down and blocked below, the enemy takes whichever side is open, and turns up
        // when both sides are shut. Heading left with below and above shut, it turns right; walled
        // in on all sides, it keeps heading 4.
        int[][] cases = {
            // walls below, left, right, above; the direction it moves in; the direction it takes
            {1, 0, 1, 0, 0x14, 1},
            {1, 1, 0, 0, 0x14, 2},
            {1, 1, 1, 0, 0x14, 3},
            {1, 1, 0, 1, 0x11, 2},
            {1, 1, 1, 1, 0x14, 4},
        };
        for (int[] walled : cases) {
            walls(walled[0], walled[1], walled[2], walled[3]);
            for (int i = 0; i < 10; i++) { // either side may be tried first
                place(enemy, x, y, walled[4]);
                enemy.paint(g);
                assertEquals(walled[5], enemy.direction & 0xF);
            }
        }
        // boxed in, it keeps its way and stands
        assertEquals(0x14, enemy.direction);
        assertEquals(y, enemy.posY);
    }

    @Test
    public void twoEnemiesThatMeetTurnBackAndAKilledOneTurnsNone() {
        // Enemy 0 spans x 40..51 heading right, and enemy 1 at x 53 heads left, one pixel apart;
        // one frame turns both back.
        place(enemies[0], canvas.offsetX + 40, canvas.offsetY + 60, 0x12);
        place(enemies[1], canvas.offsetX + 53, canvas.offsetY + 60, 0x11);
        Phone.frames(1);
        assertEquals(1, enemies[0].direction & 0xF);
        assertEquals(2, enemies[1].direction & 0xF);
        canvas.enemiesLeft = 2;
        enemies[1].speed = 0;
        place(enemies[1], player.posX, player.posY - 16, 0x14);
        Phone.key(Canvas.FIRE, true);
        Phone.frames(3);
        assertFalse(canvas.enemyAlive[1]);
        // 13 pixels left of the dead enemy 1, and heading right toward it, enemy 0 keeps its
        // heading.
        place(enemies[0], player.posX - 13, player.posY - 16, 0x12);
        Phone.frames(1);
        assertEquals(2, enemies[0].direction & 0xF);
    }

    @Test
    public void loadMapDecodesTheBytePairsIntoBlocksAndCropsTheWindowForTheScreen() throws Exception {
        // play reloads stage one's map over the cleared grid.
        Phone.play(1);
        // tank_map.1: a brick pillar at blocks 4..5, rows 7..12 of the 26x26 map, whose window
        // for a 176-pixel field starts at block 2, row 4
        assertEquals(1, tile(4, 6));
        // Block 4 minus the window's start 2 is 2; at two tiles a block that gives columns 4..7,
        // and rows 7..12 give tile rows 6..17. Each zero check is one tile outside a side.
        assertEquals(1, tile(7, 17));
        assertEquals(0, tile(3, 6));
        assertEquals(0, tile(4, 5));
        assertEquals(0, tile(8, 17));
        assertEquals(0, tile(7, 18));
    }

    @Test
    public void aLevelWithNoMapSaysSoAndFallsBackToLevelOne() throws Exception {
        // Filling with 1 shows any tile that the fallback load leaves unset.
        java.util.Arrays.fill(canvas.tileGrid, 1);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Phone.play(21);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("Could not find the map for level 21"));
        assertEquals(3, canvas.state);
        // Level 1's map is loaded instead: the pillar at (4, 6) is there, and (3, 6) is back to 0
        // after the fill.
        assertEquals(1, canvas.level);
        assertEquals(1, tile(4, 6));
        assertEquals(0, tile(3, 6));
    }

    @Test
    public void everyThirdLevelGivesAnExtraLife() throws Exception {
        // At level 3, 3 lives become 4; level 4 adds none.
        canvas.lives = 3;
        Phone.play(3);
        assertEquals(4, canvas.lives);
        Phone.play(4);
        assertEquals(4, canvas.lives);
    }
}
