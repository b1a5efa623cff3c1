import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

//===================================================================

/**
*  MIDlet which creates the main <code>GameCanvas</code> for the program.
*  It is used here to create the main menu and respond to user commands.
*/
//===================================================================
public class Tank extends MIDlet
	implements CommandListener
{
	//~ Instance/static variables ..................................................................

	   // Main display
	 public static Display display;
	   // Main canvas
	 public static GameCanvas canvas;

	private Screen currentScreen;
	private Screen pendingScreen;
	private Screen spareScreen;
		// menu commands common to many menus
	private Command exitCommand = new Command("EXIT", Command.EXIT, 99);
	private Command doneCommand = new Command("DONE", Command.SCREEN, 1);
	private Command helpCommand = new Command("HELP", Command.HELP, 2);
	private Command aboutCommand = new Command("ABOUT", Command.HELP, 30);
	private Command restartCommand = new Command("RESTART", Command.HELP, 1);
		// menu-specific commands
	private Command selectCommand = new Command("SELECT", Command.SCREEN, 1);
	private Command okCommand = new Command("OK", Command.OK, 30);
	private Command startCommand = new Command("START", Command.OK, 2);
	private Command showScoresCommand = new Command("SHOW SCORES", Command.SCREEN, 25);

	private List gameList = null;
	private Form helpForm = null;


	private String menuState = null;
	private boolean scoresShown = false;


	//~ Methods ....................................................................................

	//===============================================================
	/**
	 *	Constructor method.  Initializes the display and program canvas.
	 */
	//===============================================================
	public Tank()
	{
		// Static so AboutAlert and ShellSprite can reach the display and canvas through Tank.
		Tank.display = Display.getDisplay(this);
		canvas = new GameCanvas(display);
		canvas.setCommandListener(this);
		canvas.addCommand(selectCommand);
		canvas.addCommand(helpCommand);
		canvas.addCommand(aboutCommand);
		canvas.addCommand(restartCommand);
		canvas.addCommand(showScoresCommand);
	}

	//===============================================================
	/**
	 *	Lifecycle event
	 */
	//===============================================================
	public void startApp( ) throws MIDletStateChangeException
	{
		// signal the canvas to resume
		canvas.resume();
	}

	//===============================================================
	/**
	 *	Lifecycle event
	 */
	//===============================================================
	public void pauseApp() {
		// signal the canvas to pause execution
		canvas.pause();
	}

	//===============================================================
	/**
	 *	Lifecycle event
	 */
	//===============================================================
	public void destroyApp( boolean unconditional )
		throws MIDletStateChangeException
	{
		// signal the canvas to shut down
		canvas.shutdown();
	}

	//===============================================================
	/**
	 *	Command event handler.  Handles all of the commands necessary
	 *	for the menu system.
	 *	@param	c	The command
	 *	@param	s	The screen involved
	 */
	//===============================================================
	public void commandAction(Command c, Displayable s)
	{
		if (c == doneCommand)  { 			// user exits help screen
			// DONE returns to the game list once the game has finished. Otherwise the game comes
			// back and runs on.
			if (canvas.isFinished()) {
				showMenu();
			} else {
				canvas.resume();
			}
		} else if (c == helpCommand) { 		// user hits Help
			canvas.pause();
			showHelp();
		} else if (c == selectCommand) { 	// user hits select
			showMenu();
		} else if (c == startCommand) {  	// start the game, or access help or about
			// Check which item was selected on the list
			List l = (List)display.getCurrent();
			// Indices follow the order of entries built in showMenu: 0 is "Game Start", 1 "How to
			// play", 2 "About". Any other index, including -1, starts the game.
			if (l.getSelectedIndex() == 1) {
				canvas.pause();
				showHelp();
			} else if (l.getSelectedIndex() == 2) {
				canvas.pause();
				AboutAlert.showAbout(display);
			} else {
				// State 3 is set before startGame. The canvas SELECT branch treats only state 2 as
				// the cue for the menu.
				canvas.state = 3;
				// SELECT is swapped for EXIT so the running game screen offers a way out.
				canvas.removeCommand(selectCommand);
				canvas.addCommand(exitCommand);
				canvas.startGame();
			}
		} else if (c == exitCommand) {   	// user exits application
			// destroyApp is called here before notifyDestroyed. If it throws, notifyDestroyed is
			// skipped and the application keeps running.
			try {
				destroyApp(false);
				this.notifyDestroyed();
			} catch (MIDletStateChangeException e) {}
		} else if (c == aboutCommand) { 	// user hits About
			AboutAlert.showAbout(display);
		} else if (c == restartCommand) {	// restart the game
			canvas.startGame();
		} else if (c == showScoresCommand) { // 	show the high scores
			// OK is attached so the okCommand branch can read the result screen's choice.
			currentScreen = canvas.buildResultMenu();
			currentScreen.addCommand(okCommand);
			currentScreen.setCommandListener(this);
			display.setCurrent(currentScreen);
		}
		else if (c == List.SELECT_COMMAND && s == canvas) { // user hits select during game
			if (canvas.state == 2) {
				showMenu();
			} else {
				// show the result menu
				currentScreen = canvas.buildResultMenu();
				currentScreen.addCommand(okCommand);
				currentScreen.setCommandListener(this);
				display.setCurrent(currentScreen);
			}
		}
		else if (c == okCommand) {
			// The result menu's choice group decides what OK does: 0 plays on, 1 returns to the
			// game list, any other index exits.
			if (canvas.choiceGroup.getSelectedIndex() == 0) {
				canvas.addCommand(exitCommand);
				if (canvas.won) {
					// Winning moves up one level, to at most 20. Winning level 20 wraps to level 1
					// with 3 lives. Losing keeps the level and only restores 3 lives.
					if (canvas.level < 20) {
						canvas.level++;
					} else {
						canvas.level = 1;
						canvas.lives = 3;
					}
				} else {
					canvas.lives = 3;
				}
				canvas.state = 3;
				canvas.startGame();
			} else if (canvas.choiceGroup.getSelectedIndex() == 1) {
				scoresShown = true;
				showMenu();
			} else {
				try {
					destroyApp(false);
					this.notifyDestroyed();
				} catch (MIDletStateChangeException e) {}
			}
		} else if (menuState.equals("select")) {
			// Check which item was selected on the list
			List l2 = (List)display.getCurrent();
			// Any other command while the game list is current lands here. It repeats the START
			// dispatch, so both branches must keep the same index meanings.
			if (l2.getSelectedIndex() == 1) {
				canvas.pause();
				showHelp();
			} else if (l2.getSelectedIndex() == 2) {
				canvas.pause();
				AboutAlert.showAbout(display);
			} else {
				canvas.state = 3;
				canvas.removeCommand(selectCommand);
				canvas.addCommand(exitCommand);
				canvas.startGame();
			}
		}
	}

	//===============================================================
	/**
	 *	Display the game select menu.
	 */
	//===============================================================
	void showMenu()
	{
		gameList = new List("Game select", Choice.IMPLICIT);
		gameList.append("Game Start", null);
		gameList.append("How to play", null);
		gameList.append("About", null);

		gameList.addCommand(startCommand);
		gameList.addCommand(exitCommand);
		gameList.setCommandListener(this);

		display.setCurrent(gameList);
		// The final branch of commandAction depends on this marker being set once the game list is
		// shown.
		menuState = "select";
	}

	//===============================================================
	/**
	 *	Display the help screen.
	 */
	//===============================================================
	void showHelp()
	{
		// The help form is built once and reused. Adding DONE again to the same form has no
		// effect.
		if (helpForm == null) {
			helpForm = new Form("Tank Impact Help");
			helpForm.append("1.Move Tank\n");
			helpForm.append("2.Fire to the enemies\n");
			helpForm.append("3.Kill all the enemies to win the level\n");
		}

		helpForm.addCommand(doneCommand);
		helpForm.setCommandListener(this);
		display.setCurrent(helpForm);
	}


} // end of Tank class
