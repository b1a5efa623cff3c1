/*
 * Tests for the MIDlet's jobs: running the intro to the game list, showing help and about from the
 * list, starting a stage, and answering the result form after a win or a loss. The private helpers
 * win and lose set up a position on the event thread and press FIRE, so the stage ends in real
 * play. The helpers result, assertChoices, choose and playOn then read the form and answer its
 * choice group. The last test checks pauseApp and startApp by watching an enemy's y stop and go
 * again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test a job of the MIDlet: its screens and choices, played through the emulator. */
public class JobsTest {

    @Test
    public void startRunsTheIntroAndStageIntroToTheGameList() throws Exception {
        Phone.end();
        Phone.start();
        // "12" means the canvas was seen in state 1 and then state 2 before the list appeared.
        assertEquals("12", Phone.statesSeen);
        List list = (List) Phone.current();
        assertEquals("Game select", list.getTitle());
        assertEquals(3, list.size());
        assertEquals("Game Start", list.getString(0));
        assertEquals("How to play", list.getString(1));
        assertEquals("About", list.getString(2));
    }

    @Test
    public void howToPlayShowsHelpAndDoneBringsTheListBack() throws Exception {
        // idle, not menu, so a game left running by an earlier test is ended first; item 1 is How
        // to play.
        Phone.idle().setSelectedIndex(1, true);
        Phone.act("startCommand");
        Phone.waitFor(() -> Phone.current() instanceof Form);
        assertEquals("Tank Impact Help", Phone.current().getTitle());
        Phone.act("doneCommand");
        Phone.waitFor(() -> Phone.current() instanceof List);
    }

    @Test
    public void aboutShowsTheCopyrightAndLogo() throws Exception {
        Phone.menu().setSelectedIndex(2, true);
        Phone.act("startCommand");
        Phone.waitFor(() -> Phone.current() instanceof Alert);
        Alert about = (Alert) Phone.current();
        assertTrue(about.getString().startsWith("Copyright 2002"));
        assertNotNull(about.getImage());
    }

    @Test
    public void gameStartByStartOrByTheListsSelectPlaysStageOne() throws Exception {
        // The list is reselected and the level reset on each pass, because the first pass leaves
        // stage one running.
        for (Command start : new Command[] {Phone.command("startCommand"), List.SELECT_COMMAND}) {
            List list = Phone.menu();
            list.setSelectedIndex(0, true);
            Tank.canvas.level = 1;
            // Called directly because List.SELECT_COMMAND is not a field of Tank, and Phone.act
            // looks commands up by field name.
            Phone.onPhone(() -> Phone.midlet.commandAction(start, list));
            GameCanvas canvas = Tank.canvas;
            Phone.waitFor(() -> Phone.current() == canvas);
            assertEquals(3, canvas.state);
            assertEquals(6, canvas.enemiesLeft);
            // tank_map.1 puts the base at the bottom centre, walled with brick
            assertEquals(4, canvas.tileGrid[40 * 44 + 20]);
            assertEquals(1, canvas.tileGrid[38 * 44 + 18]);
            ShellSprite player = Phone.player();
            assertEquals(canvas.offsetX + 58, player.posX);
            assertEquals(canvas.offsetY + 162, player.posY);
            EnemyTank[] enemies = Phone.enemies();
            assertEquals(canvas.offsetX + 82, enemies[0].posX);
            assertEquals(canvas.offsetX + 2, enemies[1].posX);
            assertEquals(canvas.offsetX + 162, enemies[2].posX);
            int y = enemies[1].posY;
            assertEquals(canvas.offsetY + 2, y);
            // The enemy leaving its row shows that frames run after the start.
            Phone.waitFor(() -> enemies[1].posY > y);
        }
    }

    @Test
    public void aWonGameOffersTheNextLevelAndOkPlaysIt() throws Exception {
        win(1);
        Form result = result();
        assertEquals("You Win!", result.getTitle());
        assertChoices("Next Level");
        playOn();
        assertEquals(2, Tank.canvas.level);
    }

    @Test
    public void aLostGameOffersTryAgainWhichKeepsTheLevelWithThreeLives() throws Exception {
        Form result = lose(2);
        assertEquals("You lose!", result.getTitle());
        assertChoices("Try Again");
        // Lowered so that the 3 after Try Again shows the lives being reset.
        Tank.canvas.lives = 1;
        playOn();
        assertEquals(2, Tank.canvas.level);
        assertEquals(3, Tank.canvas.lives);
    }

    @Test
    public void levelTwentyWonShowsTheMedalThenPlayAgainStartsLevelOne() throws Exception {
        // Lowered so that the 3 after Play Again shows a reset.
        Tank.canvas.lives = 1;
        GameCanvas canvas = Tank.canvas;
        win(20);
        // The result form is read only once the canvas has reached phase 3 of state 4.
        Phone.waitFor(() -> canvas.state == 4 && canvas.phase == 3);
        assertEquals("You Win!", result().getTitle());
        assertChoices("Play Again");
        playOn();
        assertEquals(1, canvas.level);
        assertEquals(3, canvas.lives);
    }

    @Test
    public void backToMenuShowsTheListAndQuitAndExitEndTheMidlet() throws Exception {
        lose(1);
        // Choice 1 is Back to Menu; the second loss then starts from that list, and choice 2,
        // Quit, ends the MIDlet.
        choose(1);
        Phone.waitFor(() -> Phone.current() instanceof List);
        Tank midlet = Phone.midlet;
        GameCanvas canvas = Tank.canvas;
        lose(1);
        choose(2);
        assertEnded(midlet, canvas);
        // After Quit the bridge no longer holds that MIDlet, so start launches a new one and EXIT
        // is tried on it.
        midlet = Phone.start();
        canvas = Tank.canvas;
        Phone.act("exitCommand");
        assertEnded(midlet, canvas);
    }

    @Test
    public void pauseAppAndStartAppPauseAndResumeTheCanvasAfterHelp() throws Exception {
        Phone.idle().setSelectedIndex(1, true);
        Phone.act("startCommand");
        Phone.waitFor(() -> Phone.current() instanceof Form);
        Phone.act("doneCommand");
        GameCanvas canvas = Phone.play(1);
        EnemyTank enemy = Phone.enemies()[1];
        int start = enemy.posY;
        Phone.waitFor(() -> enemy.posY > start);
        Phone.midlet.pauseApp();
        assertTrue(canvas.isStopped());
        // The first sleep lets any frame already under way finish; after that the y must not
        // change for 500 ms.
        Thread.sleep(300);
        int paused = enemy.posY;
        Thread.sleep(500);
        assertEquals(paused, enemy.posY);
        Phone.midlet.startApp();
        assertFalse(canvas.isStopped());
        Phone.waitFor(() -> enemy.posY > paused);
    }

    /** Wins the stage in real play: the last enemy is put in the path of the player's shot. */
    private void win(int level) throws Exception {
        GameCanvas canvas = Phone.play(level);
        ShellSprite player = Phone.player();
        EnemyTank enemy = Phone.enemies()[0];
        // Set on the event thread, between paints: a count of 1 makes this enemy the last, and
        // speed 0 keeps it 16 pixels above the player.
        Phone.onPhone(() -> {
            canvas.enemiesLeft = 1;
            enemy.speed = 0;
            enemy.posX = player.posX;
            enemy.posY = player.posY - 16;
        });
        Phone.key(Canvas.FIRE, true);
    }

    /** Loses the stage in real play: the player turns right and shoots through the brick into the base. */
    private Form lose(int level) throws Exception {
        Phone.play(level);
        // Pressing and releasing RIGHT turns the tank. FIRE is pressed again on each poll, because
        // a shot in flight blocks the next one, until a shot reaches the base and sets lost.
        Phone.key(Canvas.RIGHT, true);
        Phone.key(Canvas.RIGHT, false);
        Phone.waitFor(() -> {
            Phone.key(Canvas.FIRE, true);
            return Tank.canvas.lost;
        });
        return result();
    }

    private Form result() throws Exception {
        // The state check keeps the help form, which is also a Form, from being taken for the
        // result.
        Phone.waitFor(() -> Phone.current() instanceof Form && Tank.canvas.state == 4);
        return (Form) Phone.current();
    }

    private void assertChoices(String first) {
        assertEquals(3, Tank.canvas.choiceGroup.size());
        assertEquals(first, Tank.canvas.choiceGroup.getString(0));
        assertEquals("Back to Menu", Tank.canvas.choiceGroup.getString(1));
        assertEquals("Quit", Tank.canvas.choiceGroup.getString(2));
    }

    private void choose(int choice) throws Exception {
        Tank.canvas.choiceGroup.setSelectedIndex(choice, true);
        Phone.act("okCommand");
    }

    private void playOn() throws Exception {
        choose(0);
        Phone.waitFor(() -> Phone.current() == Tank.canvas);
        assertEquals(3, Tank.canvas.state);
    }

    private void assertEnded(Tank midlet, GameCanvas canvas) {
        // Another MIDlet in the bridge, a stopped canvas and a timer that rejects new tasks, as a
        // cancelled java.util.Timer does, together show that the MIDlet has ended.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        assertTrue(canvas.isStopped());
        try {
            canvas.timer.schedule(new Ticker(), 1);
            fail("the timer still runs");
        } catch (IllegalStateException expected) {
        }
    }
}
