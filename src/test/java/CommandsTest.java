/*
 * Tests for the commands on the game screen, each run against the emulated MIDlet that Phone
 * starts and keeps between tests. A test reaches a screen with Phone.launch or Phone.play and
 * checks through Phone.offered that the canvas carries the command. It fires the command on the
 * event thread with Phone.act, then polls with Phone.waitFor for the new screen, the canvas state
 * or the share of white pixels. The MIDlet outlives each test, so a test puts back any key or
 * field it changed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** One test a command that the game screen carries. */
public class CommandsTest {

    @Test
    public void selectDuringTheIntroShowsTheGameList() throws Exception {
        // Ending first forces a fresh launch, so the canvas is still in its intro, state 1, when
        // SELECT is tried.
        Phone.end();
        Phone.launch();
        assertEquals(1, Tank.canvas.state);
        assertTrue(Phone.offered("selectCommand"));
        Phone.act("selectCommand");
        Phone.waitFor(() -> Phone.current() instanceof List);
    }

    @Test
    public void helpInAGameShowsHelpAndDoneBringsTheRunningGameBackWhole() throws Exception {
        GameCanvas canvas = Phone.play(1);
        ShellSprite player = Phone.player();
        int y = player.posY;
        // UP stays held through the help screen, so movement after Done shows that the game runs
        // again; it is released at the end.
        Phone.key(Canvas.UP, true);
        Phone.waitFor(() -> player.posY < y);
        assertTrue(Phone.offered("helpCommand"));
        Phone.act("helpCommand");
        // More than half the screen white is taken as the help form having been drawn.
        Phone.waitFor(() -> Phone.current() instanceof Form && Phone.whitePercent() > 50);
        assertTrue(canvas.isStopped());
        // The frame that pause() asks for, painted while the game screen is still up.
        Phone.frames(1);
        // Read after that paint, so any later rise of the player can only come from the resumed
        // game.
        int back = player.posY;
        Phone.act("doneCommand");
        Phone.waitFor(() -> Phone.current() == canvas);
        assertEquals(3, canvas.state);
        assertFalse(canvas.isStopped());
        Phone.waitFor(() -> player.posY < back && Phone.whitePercent() < 50);
        Phone.key(Canvas.UP, false);
    }

    @Test
    public void aboutOnTheGameScreenShowsTheAboutBoxWithTheSmallLogoOnASmallScreenAndOkBringsTheGameBackWhole()
            throws Exception {
        GameCanvas canvas = Phone.play(1);
        Phone.waitFor(() -> canvas.ticker.ticks > 2); // Past the stage banner.
        assertTrue(Phone.offered("aboutCommand"));
        // Changed only around the command and restored in finally, so later tests see a large
        // screen again.
        Tank.canvas.largeScreen = false;
        try {
            Phone.act("aboutCommand");
            Phone.waitFor(() -> Phone.current() instanceof Alert);
        } finally {
            Tank.canvas.largeScreen = true;
        }
        assertNotNull(((Alert) Phone.current()).getImage());
        Phone.waitFor(() -> Phone.whitePercent() > 50);
        Phone.dismiss();
        Phone.waitFor(() -> Phone.current() == canvas && Phone.whitePercent() < 50);
        assertEquals(3, canvas.state);
    }

    @Test
    public void restartInAGameBuildsTheStageAfresh() throws Exception {
        GameCanvas canvas = Phone.play(1);
        EnemyTank enemy = Phone.enemies()[1];
        ShellSprite player = Phone.player();
        // Waiting until enemy 1 has left its start row, and changing the count and the player's x,
        // makes the reset visible: 6 enemies, enemy 1 back at offsetY + 2 and the player at
        // offsetX + 58, the stage-one values.
        Phone.waitFor(() -> enemy.posY > canvas.offsetY + 2);
        canvas.enemiesLeft = 2;
        player.posX = canvas.offsetX + 100;
        assertTrue(Phone.offered("restartCommand"));
        Phone.act("restartCommand");
        assertEquals(6, canvas.enemiesLeft);
        assertEquals(canvas.offsetY + 2, enemy.posY);
        assertEquals(canvas.offsetX + 58, player.posX);
        assertEquals(3, canvas.state);
    }

    @Test
    public void showScoresShowsTheResultFormAndOkOnItsFirstChoicePlaysOn() throws Exception {
        GameCanvas canvas = Phone.play(1);
        assertTrue(Phone.offered("showScoresCommand"));
        Phone.act("showScoresCommand");
        Phone.waitFor(() -> Phone.current() instanceof Form);
        assertEquals("Result", Phone.current().getTitle());
        assertEquals("Try Again", canvas.choiceGroup.getString(0));
        // Choice 0 is Try Again here, as checked above.
        canvas.choiceGroup.setSelectedIndex(0, true);
        Phone.act("okCommand");
        Phone.waitFor(() -> Phone.current() == canvas);
        assertEquals(3, canvas.state);
    }
}
