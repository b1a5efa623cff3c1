import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;

public class GameCanvas extends Canvas implements Runnable {
	public static Graphics imageGraphics = null;
	Display	display; // The display for this MIDlet
	private CommandListener commandListener; // Receives the select command
												// when a sequence is done
	ChoiceGroup	choiceGroup; // The choice group for the result screen
	private Form resultForm; // The form for the result screen
	private TextBox textBox;
	private ShellSprite	player;
	private Bullet bullets[];
	private EnemyTank enemies[];
	int	enemiesLeft;
	Ticker ticker;
	Timer timer = new Timer();
	// Thread that performs the drawing and scrolling
	private volatile Thread	thread = null;
	int	state, screenWidth, screenHeight, tileGrid[] = new int[52 * 52];
	boolean	stopped;
	// Statistics:
	int	lives;
	// Current level:
	int	level;
	int	fontHeight;
	boolean	won, lost;
	// If using a big screen:
	boolean	largeScreen = false;
	// Intro images:
	Image gameLogo, companyLogo;
	int	spareCounter, spareLimit;
	int	playWidth, playHeight;
	int	offsetX, offsetY;
	int	mapColumn, mapRow;
	int	phase;
	Image currentImage;
	Image tilesImage, groundImage, brickImage,
			steelImage, waterImage, baseImage, resultImage;
	int	slideX, slideY, revealWidth, revealHeight;
	private boolean needsRedraw = true;
	private boolean	showingStage = true;
	boolean	shotFlag = false;
	boolean[] enemyAlive = new boolean[3];
	boolean[] bulletActive = new boolean[3];
	int tankCount, bulletCount;
	String statusText = null;

	public GameCanvas(Display display) {
		this.display = display;
		// Create a ticker
		ticker = new Ticker();
		// Tell the timer to call it
		timer.schedule(ticker, 50, 1000);
		// Create the player's tank
		this.player = new ShellSprite();
		this.bullets = new Bullet[3];
		this.enemies = new EnemyTank[3];
		level = 1;
		// Number of enemy tanks and bullets:
		tankCount = 3;
		bulletCount = 3;
		for (int i = 0; i < tankCount; i++) {
			enemyAlive[i] = true;
			enemies[i] = new EnemyTank();
			enemies[i].active = true;
		}
		for (int i = 0; i < bulletCount; i++) {
			bulletActive[i] = false;
			bullets[i] = new Bullet();
		}
		lives = 3;
		state = 1; // Scrolling intro.
		phase = 1; // Starting with 1st phase.
		revealWidth = 0;
		fontHeight = Font.getDefaultFont().getHeight();
		// Width of the canvas:
		screenWidth = getWidth();
		// Height of the canvas:
		screenHeight = getHeight();
		// Make sure to create a map that will fit the screen:
		playWidth = (screenWidth < screenHeight) ? screenWidth : screenHeight;
		// Ensure that the game area is perfectly divisible by 16
		playWidth = (playWidth / 16) * 16;
		// Maximum level screen is 208*208:
		if (playWidth > (4 * 13 * 4))
			playWidth = 4 * 13 * 4;
		playHeight = playWidth;
		if (playWidth >= 144) {
			largeScreen = true;
		} else {
			largeScreen = false;
		}
		stopped = true;
		try {
			if (largeScreen) {
				gameLogo = Image.createImage("/ic_logo.png");
				companyLogo = Image.createImage("/interscape.png");
			} else {
				gameLogo = Image.createImage("/ic_logo_s.png");
				companyLogo = Image.createImage("/interscape_s.png");
			}
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	// This is where the magic happens:
	public void run() {
		Thread currentThread = Thread.currentThread();
		long frameTime;
		long sleepTime = 80;
		try {
			// Obtain frame interval time:
			if (state != 3) {
				sleepTime = 20;
			} else {
				sleepTime = 80;
			}
			// The loop ends once pause() or a new start replaces the thread field. Each frame is
			// paced to at least sleepTime by waiting out the remainder.
			while (currentThread == thread) {
				frameTime = System.currentTimeMillis();
				repaint(0, 0, getWidth(), getHeight());
				serviceRepaints();
				frameTime = System.currentTimeMillis() - frameTime;
				if (frameTime < sleepTime) {
					synchronized (this) {
						this.wait(sleepTime - frameTime);
					}
				}
			}
		} catch (InterruptedException e) {
			;
		}
	}

	// This is the final drawing to the screen:
	protected void paint(Graphics g) {
		g.setFont(Font.getDefaultFont());
		switch (state) {
			case 1 :
				drawIntro(g);
				break;
			case 2 :
				drawStageIntro(g);
				break;
			case 3 :
				drawGame(g);
				break;
			case 4 :
				drawResult(g);
			default :
				;
		}
	}

	public void keyPressed(int keyCode) {//处理键盘事件
	       switch (this.getGameAction(keyCode)) {
		case UP:
			player.moveFlags = 19;
			break;
		case DOWN:
			player.moveFlags = 20;
			break;
		case LEFT:
			player.moveFlags = 17;
			break;
		case RIGHT:
			player.moveFlags = 18;
			break;
		case FIRE:
			// Fires only when no player shot is in flight, using bullet slot 0 and the low-nibble
			// direction of moveFlags.
			if (player.shotInFlight == false && player.state <= 1) {
				player.shotInFlight = true;
				player.reserved = 0;
				spawnShot(0, player.moveFlags, player.posX, player.posY, 3);
			}
			break;
		}
	}

	public void keyReleased(int keyCode) {
		switch (this.getGameAction(keyCode)) {
			case UP :
			case DOWN :
			case LEFT :
			case RIGHT :
				// No movement component/bits.
				player.moveFlags = player.moveFlags & 15;
				break;
		}
	}

	protected void pointerPressed(int x, int y) {
	}

	// Loading intro images etc:
	// Intro image display review:
	private void drawIntro(Graphics g) {
		switch (phase) {
			// Slowly wiping out the image:
			case 1 :
				// Clear the screen
				if (needsRedraw) {
					g.setColor(0xffffff);
					g.fillRect(0, 0, screenWidth, screenHeight);
					needsRedraw = false;
				}
				// Both logos are centred vertically as a stack, and the company logo is placed
				// below the game logo.
				g.translate((screenWidth - companyLogo.getWidth()) / 2, (screenHeight
						- companyLogo.getHeight() - gameLogo.getHeight())
						/ 2
						+ gameLogo.getHeight());
				// The clip grows by 8 pixels per frame, revealing the company logo from the left.
				g.setClip(0, 0, revealWidth, companyLogo.getHeight());
				g.drawImage(companyLogo, 0, 0, Graphics.TOP | Graphics.LEFT);
				if (revealWidth < (companyLogo.getWidth())) {
					revealWidth = revealWidth + 8;
				} else {
					// Proceed to next picture after a tick:
					phase = 2;
					ticker.ticks = 0;
				}
				break;
			case 2 :
				g.drawImage(gameLogo, (screenWidth - gameLogo.getWidth())
						/ 2, (screenHeight - companyLogo.getHeight() - gameLogo
						.getHeight())
						/ 2, Graphics.TOP | Graphics.LEFT);
				if (ticker.ticks >= 1) {
					phase = 3;
					ticker.ticks = 0;
				}
				break;
			case 3 :
				if (ticker.ticks < 1)
					break;
				companyLogo = null;
				gameLogo = null;
				try {
					if (screenWidth >= 160)
						currentImage = Image
								.createImage("/title.png");
					else
						currentImage = Image
								.createImage("/title_s.png");
				} catch (Exception e) {
					System.out.println(e);
				}
				phase = 4;
				needsRedraw = true;
				break;
			case 4 :
				// Slowly wiping out the image in two directions:
				if (needsRedraw) {
					g.setColor(0);
					g.fillRect(0, 0, screenWidth, screenHeight);
					// slideY moves up 4 pixels while revealHeight grows 8, so the visible band
					// stays centred. For a 100-pixel image, after 5 frames the band covers rows
					// 30..70.
					slideY = (currentImage.getHeight() / 2);
					revealHeight = 0;
					needsRedraw = false;
				}
				// White bands:
				g.setColor(0xffffff);
				g.fillRect(0, (screenHeight - revealHeight) / 2, (screenWidth -
						currentImage.getWidth()) / 2, revealHeight);
				g.fillRect((screenWidth + currentImage.getWidth()) / 2,
						(screenHeight - revealHeight) / 2, (screenWidth -
								currentImage.getWidth()) / 2, revealHeight);
				// Shift it into writing mode:
				g.translate((screenWidth - currentImage.getWidth()) /
						2, (screenHeight - currentImage.getHeight()) / 2);
				g.setClip(0, slideY, currentImage.getWidth(), revealHeight);
				g.drawImage(currentImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				if (revealHeight < currentImage.getHeight()) {
					slideY = slideY - 4;
					revealHeight = revealHeight + 8;
				} else {
					revealHeight = 0;
					phase = 5;
					ticker.ticks = 0;
				}
				break;
			case 5 :
				if (ticker.ticks < 2)
					break;
				// Wipe inwards:
				g.setColor(0);
				// Black bands grow 4 pixels per frame from the image's top and bottom edges until
				// they meet in the middle.
				g.fillRect(0, (screenHeight - currentImage.getHeight()) /
						2, screenWidth, revealHeight);
				g.fillRect(0, (screenHeight + currentImage.getHeight()) /
						2 - revealHeight, screenWidth, revealHeight);
				if (revealHeight < (currentImage.getHeight() / 2)) {
					revealHeight = revealHeight + 4;
				} else {
					currentImage = null;
					phase = 6;
				}
				break;
			case 6 :
				try {
					currentImage = Image
							.createImage("/tank_e.png");
				} catch (Exception e) {
					System.out.println(e);
				}
				revealHeight = 0;
				state = 2; // Next state: stage intro.
				phase = 1;
				needsRedraw = true;
				ticker.ticks = 0;
		}
	}

	// Tank intro - e.g. "watch out for tank t".
	private void drawStageIntro(Graphics g) {
		switch (phase) {
			case 1 :
				// Open a white band in the middle:
				g.setColor(0xffffff);
				g.fillRect(0, (screenHeight + fontHeight) / 2 - revealHeight,
						screenWidth, revealHeight * 2);
				if (revealHeight < currentImage.getHeight() / 2) {
					revealHeight = revealHeight + 2;
				} else {
					phase = 2;
				}
				break;
			case 2 :
				g.setColor(0xfffffe); // Bluish white to be sure.
				g.drawString("Enemy is coming...", screenWidth / 2, (screenHeight
						- currentImage.getHeight() - fontHeight) / 2,
						Graphics.TOP | Graphics.HCENTER);
				if (ticker.ticks >= 2) {
					ticker.ticks = 0;
					phase = 3;
					// The enemy tank slides in from off-screen left at 1 pixel per frame until it
					// is centred. Afterwards the player tank enters from the right at 2 pixels per
					// frame.
					slideX = -currentImage.getWidth(); // Start drawing enemy
														// from the left.
				}
				break;
			case 3 :
				// Draw the enemy tank in the middle of the screen:
				g.drawImage(currentImage, slideX, (screenHeight -
						currentImage.getHeight() + fontHeight) / 2,
						Graphics.TOP | Graphics.LEFT);
				if (slideX <= (screenWidth - currentImage.getWidth()) /
						2) {
					slideX++;
				} else {
					currentImage = null;
					phase = 4;
					ticker.ticks = 0;
					try {
						currentImage = Image
								.createImage("/tank_a.png");
					} catch (Exception e) {
						System.out.println(e);
					}
					// Start the player tank from the right:
					slideX = screenWidth + currentImage.getWidth();
				}
				break;
			case 4 :
				// Draw the player tank sliding in:
				g.drawImage(currentImage, slideX, (screenHeight -
						currentImage.getHeight() + fontHeight) / 2,
						Graphics.TOP | Graphics.LEFT);
				if (slideX >= (screenWidth - currentImage.getWidth()) /
						2) {
					slideX = slideX - 2;
				} else {
					// Finished drawing the tank sliding in:
					phase = 5;
					ticker.ticks = 0;
					// Clear the area above it:
					g.setColor(0);
					g.fillRect(0, 0, screenWidth, (screenHeight -
							currentImage.getHeight() + fontHeight) / 2 - 1);
				}
				break;
			case 5 :
				g.setColor(0xfffffe); // Bluish white to be 100 % sure.
				g.drawString("Let's FIGHT!", screenWidth / 2, (screenHeight
						- currentImage.getHeight() - fontHeight) / 2,
						Graphics.TOP | Graphics.HCENTER);
				if (ticker.ticks >= 2) {
					ticker.ticks = 0;
					phase = 6;
				}
				break;
			case 6 :
				if (ticker.ticks < 1)
					break;
				gameLogo = null;
				// Start the game:
				ticker.ticks = 0;
				// Hands control to the listener with SELECT_COMMAND once the intro is done.
				if (commandListener != null) {
					commandListener.commandAction(List.SELECT_COMMAND, this);
				}
				break;
		}
	}

	// Draws one frame of the game:
	private void drawGame(Graphics g) {
		boolean landscapeLayout = true;
		// Shows the "Stage n" banner until two ticks have passed. startGame resets the ticks so
		// the banner always gets its full time.
		if (showingStage) {
			if (ticker.ticks < 2) {
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setColor(0xfffffe); // Whiteish blue. Always.
				g.drawString("Stage  " + level, screenWidth / 2,
						screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
				return;
			} else {
				showingStage = false;
			}
		}
		// landscapeLayout is true when the screen is wider than tall. In that case the status goes
		// to the right of the field.
		if (screenWidth > screenHeight)
			landscapeLayout = true;
		else
			landscapeLayout = false;
		// The map and icons are drawn only on a full redraw. The status numbers are repainted
		// every frame over their dark backgrounds.
		if (needsRedraw) {
			boolean baseDrawn = false;
			// Clear the screen - this is optional but keeps the pixels tidy:
			g.setColor(0x3f3f3f); // Dark gray to make things stand out.
			g.fillRect(0, 0, screenWidth, screenHeight);
			// Steps two grid cells at a time because each tile image is 8 pixels, which covers 2x2
			// cells of 4 pixels.
			for (int i = 0; i < (playHeight / 4); i = i + 2) {
				for (int j = 0; j < (playWidth / 4); j = j + 2) {
					switch (tileGrid[j + (playWidth / 4) * i]) {
						case 0 :
							g.drawImage(groundImage, offsetX + j * 4, offsetY
									+ i * 4, Graphics.TOP | Graphics.LEFT);
							break;
						case 1 :
							g.drawImage(brickImage, offsetX + j * 4,
									offsetY + i * 4, Graphics.TOP | Graphics.LEFT);
							break;
						case 2 :
							g.drawImage(steelImage, offsetX + j * 4, offsetY
									+ i * 4, Graphics.TOP | Graphics.LEFT);
							break;
						case 3 :
							g.drawImage(waterImage, offsetX + j * 4, offsetY
									+ i * 4, Graphics.TOP | Graphics.LEFT);
							break;
						case 4 :
						case 5 :
						case 6 :
						case 7 :
							if (baseDrawn == false) {
								g.drawImage(baseImage, offsetX + j * 4,
										offsetY + i * 4, Graphics.TOP | Graphics.LEFT);
								baseDrawn = true;
							}
					}
				}
			}
			g.setColor(0);
			if (landscapeLayout == true) {
				g.drawImage(gameLogo, offsetX + playWidth + 2, offsetY + 2,
						Graphics.TOP | Graphics.LEFT);
				g.drawImage(companyLogo, offsetX + playWidth + 2, offsetY +
						playHeight / 2, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawImage(gameLogo, offsetX + 2, offsetY + playHeight + 2,
						Graphics.TOP | Graphics.LEFT);
				g.drawImage(companyLogo, offsetX + playWidth / 2, offsetY +
						playHeight + 2, Graphics.TOP | Graphics.LEFT);
			}
			needsRedraw = false;
		}
		if (landscapeLayout == true) {
			g.setColor(0x3f3f3f);
			g.fillRect(offsetX + playWidth + 1, offsetY + player.frameHeight + 3,
					20, fontHeight);
			g.fillRect(offsetX + playWidth + 1, offsetY + playHeight / 2 +
					player.frameHeight + 2, 20, fontHeight);
			g.setColor(0xfffffe);
			g.drawString(" " + lives, offsetX + playWidth + 2, offsetY +
					player.frameHeight + 1, Graphics.TOP | Graphics.LEFT);
			g.drawString(" " + enemiesLeft, offsetX + playWidth + 2, offsetY +
					playHeight / 2 + player.frameHeight, Graphics.TOP | Graphics.LEFT);
		} else {
			g.setColor(0x3f3f3f);
			g.fillRect(offsetX + player.frameWidth + 3, offsetY + playHeight +
					1, 20, fontHeight);
			g.fillRect(offsetX + playWidth / 2 + player.frameWidth + 1, offsetY +
					playHeight + 1, 20, fontHeight);
			g.setColor(0xfffffe);
			g.drawString(" " + lives, offsetX + player.frameWidth + 2, offsetY +
					playHeight + 0, Graphics.TOP | Graphics.LEFT);
			g.drawString(" " + enemiesLeft, offsetX + playWidth / 2 +
					player.frameWidth, offsetY + playHeight + 0, Graphics.TOP |
					Graphics.LEFT);
		}
		player.paint(g);
		// Draw all enemy tanks:
		for (int i = 0; i < tankCount; i++) {
			if (enemyAlive[i] == true) {
				enemies[i].paint(g);
				// Check if this tank collides with another one:
				for (int j = 0; j < tankCount; j++) {
					if (i != j && enemies[j].active == true) {
						if (enemies[i].overlapsRect(enemies[j].posX, enemies[j].posY)) {
							// Swaps the direction to its opposite: 1 becomes 2, 2 becomes 1, 4
							// becomes 3. Since 3 becomes 0, the next check turns it into 4.
							enemies[i].direction = (enemies[i].direction ^ 7) & 3;
							// Nothing equals 'None' direction.
							// Redirect a bit:
							if (enemies[i].direction == 0)
								enemies[i].direction = 4;
						}
					}
				}
				// Check if this tank collides with the hero:
				if (enemies[i].overlapsRect(player.posX, player.posY) == true &&
						player.state == 1) {
					enemies[i].direction = (enemies[i].direction ^ 7) & 3;
					// None equals 0
					// Redirect a bit:
					if (enemies[i].direction == 0)
						enemies[i].direction = 4;
					// Remove the hero:
					player.state = 7;
					// Force the hero to stop, too (without changing the firing
					// direction):
					player.moveFlags = player.moveFlags & 15;
					// The hero is removed, and its delay starts at 8.
					player.delay = 8;
				}
				// Check if this tank is hit:
				// Ignore if the bullet is not visible or has already exploded.
				if (bullets[0].active == true && bullets[0].overlapsRect(enemies[i].posX,
						enemies[i].posY, enemies[i].frameWidth, enemies[i].frameHeight) == true &&
						bullets[0].exploded == false) {
					// Center it over the tank to make it look good:
					bullets[0].posX = enemies[i].posX;
					bullets[0].posY = enemies[i].posY;
					bullets[0].exploded = true;
					bullets[0].explodeTimer = 8;
					enemies[i].active = false;
					enemyAlive[i] = false;
					enemiesLeft = enemiesLeft - 1;
					// Last enemy destroyed:
					if (enemiesLeft == 0)
						won = true;
					g.fillRect(enemies[i].posX, enemies[i].posY, enemies[i].frameWidth,
							enemies[i].frameHeight);
				}
			} else {
				// Respawn a dead tank at its start position while enough
				// enemies remain:
				if (enemiesLeft >= tankCount) {
					switch (i) {
						case 0 :
							enemies[0].posX = offsetX + (playWidth / 2)
									- (enemies[0].frameWidth / 2);
							enemies[0].posY = offsetY + 2;
							break;
						case 1 :
							enemies[1].posX = offsetX;
							enemies[1].posY = offsetY + 2;
							break;
						case 2 :
							enemies[2].posX = offsetX + playWidth - enemies[2].frameWidth;
							enemies[2].posY = offsetY + 2;
							break;
					}
					enemies[i].active = true;
					enemyAlive[i] = true;
					// If the spawn point is occupied, the slot stays dead and the spawn is retried
					// on a later frame.
					for (int j = 0; j < tankCount; j++) {
						if (enemyAlive[j] == true && i != j &&
								enemies[j].overlapsRect(enemies[i].posX,
										enemies[i].posY)) {
							// Don't draw it yet, wait till it is clear.
							enemies[i].active = false;
							enemyAlive[i] = false;
						}
					}
				}
			}
		}
		// The first bullet is only used by the player to keep things simple.
		if (bullets[0].active == true) {
			bullets[0].paint(g);
		} else {
			player.shotInFlight = false;
		}
		// Draw the rest of the bullets:
		for (int i = 1; i < bulletCount; i++) {
			if (bulletActive[i] == true) {
				bullets[i].paint(g);
				// Remove it if it is not moving anymore.
				if (bullets[i].active == false) {
					bulletActive[i] = false;
					// Free the enemy tank that has fired it:
					for (int j = 0; j < tankCount; j++) {
						// Releases the tank whose shot this was, so it may fire again.
						if (enemies[j].bulletIndex == i && enemies[j].fired == true)
							enemies[j].fired = false;
					}
				}
				// The player's bullet:
				if (bullets[0].active == true && bullets[i].overlapsRect(bullets[0].posX,
						bullets[0].posY, bullets[0].width, bullets[0].height) == true &&
						player.state == 1 && bullets[i].exploded == false &&
						bullets[0].exploded == false) {
					bullets[i].active = false;
					bullets[0].active = false;
					bulletActive[0] = false;
					bulletActive[i] = false;
					g.fillRect(bullets[i].posX, bullets[i].posY, bullets[i].width,
							bullets[i].height);
					g.fillRect(bullets[0].posX, bullets[0].posY, bullets[0].width,
							bullets[0].height);
				}
				// The player's tank:
				if (bullets[i].overlapsRect(player.posX, player.posY, player.frameWidth,
						player.frameHeight) == true && player.state == 1 &&
						bullets[i].exploded == false) {
					bullets[i].active = false;
					bulletActive[i] = false;
					g.fillRect(bullets[i].posX, bullets[i].posY, bullets[i].width,
							bullets[i].height);
					player.state = 7;
					player.moveFlags = player.moveFlags & 15;
					player.delay = 8;
				}
			}
		}
		// Switches to the result screen. Setting phase 1 and needsRedraw makes drawResult start
		// its reveal from the centre.
		if (won == true || lost == true) {
			try {
				if (won == true)
					resultImage = Image.createImage("/win.png");
				if (lost == true)
					resultImage = Image
							.createImage("/lose.png");
			} catch (Exception e) {
				System.out.println(e);
			}
			phase = 1;
			needsRedraw = true;
			state = 4;
		}
	}

	private void drawResult(Graphics g) {
		// The reveal square starts at the image centre and grows by 8 pixels per frame, 4 on each
		// side.
		if (needsRedraw) {
			needsRedraw = false;
			slideX = resultImage.getWidth() / 2;
			slideY = resultImage.getHeight() / 2;
			revealWidth = 0;
			revealHeight = 0;
		}
		switch (phase) {
			case 1 :
				g.translate((screenWidth - resultImage.getWidth()) / 2,
						(screenHeight - resultImage.getHeight()) / 3);
				g.setClip(slideX, slideY, revealWidth, revealHeight);
				g.drawImage(resultImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				if (revealWidth < resultImage.getWidth()) {
					slideX = slideX - 4;
					slideY = slideY - 4;
					revealWidth = revealWidth + 8;
					revealHeight = revealHeight + 8;
				} else {
					ticker.ticks = 0;
					// The medal sequence runs only after winning level 20. Otherwise the result
					// goes straight to the listener.
					if (won == true && level == 20) {
						try {
							currentImage = Image
									.createImage("/medal.png");
						} catch (Exception e) {
							System.out.println(e);
						}
						phase = 2;
					} else {
						phase = 4;
					}
				}
				break;
			case 2 :
				// Pause for 2 ticks.
				if (ticker.ticks >= 2) {
					ticker.ticks = 0;
					phase = 3;
					g.setColor(0);
					// Clear for next phase:
					g.fillRect(0, 0, screenWidth, screenHeight);
				}
				break;
			case 3 :
				g.drawImage(currentImage, (screenWidth - currentImage.getWidth()) /
						2, (screenHeight - currentImage.getHeight()) /
						2, Graphics.TOP | Graphics.LEFT);
				g.setColor(0xffffff);
				g.drawString("You are a HERO!", screenWidth / 2, (screenHeight +
						currentImage.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
				if (ticker.ticks >= 2) {
					ticker.ticks = 0;
					phase = 4;
				}
				break;
			case 4 :
				resultImage = null;
				if (commandListener != null) {
					commandListener.commandAction(List.SELECT_COMMAND, this);
				}
				break;
		}
	}

	private boolean loadMap(int level) {
		InputStream inputStream = null;
		int letter;
		int mapIndex = 0;
		int textMap[] = new int[52 * 52];
		String mapFilename = "/tank_map.";
		try {
			inputStream = getClass().getResourceAsStream(mapFilename + level);
			if (inputStream != null) {
				// The map file is run-length coded as byte pairs: a repeat count, then a tile
				// value. Each value fills a 2x2 block of the 52-wide grid. For example, the pair
				// 3,5 at index 0 sets columns 0..5 of rows 0 and 1.
				while ((letter = inputStream.read()) != -1) {
					// Numerical value with number of iterations:
					int repeats = letter;
					// Repeater:
					letter = inputStream.read();
					for (int i = 0; i < repeats; i++) {
						// Enter the same letter twice:
						textMap[mapIndex] = letter;
						// Bottom row:
						textMap[52 + mapIndex] = letter;
						// Right column, enlarging by a factor of 2:
						textMap[mapIndex + 1] = letter;
						textMap[(52 + mapIndex) + 1] = letter;
						mapIndex = mapIndex + 2;
						// After a full row of 52 is written, the row below is already filled by
						// the 2x2 blocks, so writing skips ahead one more row.
						if (mapIndex % 52 == 0) {
							// Jump to other row:
							mapIndex = mapIndex + 52;
						}
					}
				}
				inputStream.close();
			} else {
				System.out.println(
						"Could not find the map for level " + level);
				return false;
			}
		} catch (IOException ex) {
			return false;
		}
		// Clip the rectangular segment of the map:
		int cropStart = 0;
		// Array:
		int arrayPos = 0;
		// Position to start crop:
		cropStart = mapRow * 52 + mapColumn;
		// Copies a playWidth/4 by playHeight/4 window into tileGrid, which uses a row stride of
		// playWidth/4. For a width of 176 that is 44 cells per row, starting at row 8, column 4.
		for (int i = 0; i < (52) * (52); i++) {
			// Inside the visible part of the current row:
			if (i >= cropStart && i < (cropStart + (playWidth / 4))) {
				tileGrid[arrayPos++] = textMap[i];
			} else if (i == (cropStart + (playWidth / 4))) {
				// Move the crop start to the next row:
				cropStart = cropStart + 52;
				// This is true only when the window is the full 52 cells wide. The next row then
				// starts at this same index and must not be skipped.
				if (i == cropStart) {
					tileGrid[arrayPos++] = textMap[i];
				}
			}
		}
		return true;
	}

	// Fires bullet nr from the given position in the given direction:
	void spawnShot(int nr, int direction, int posX, int posY, int offset) {
		// Only if this bullet is not already flying:
		if (bullets[nr].active == false) {
			bulletActive[nr] = true;
			bullets[nr].active = true;
			// The low nibble gives the direction: 1 and 2 clamp x to the left and right field
			// edges, and 3 and 4 clamp y to the top and bottom. A tank with no direction fires
			// along 3.
			bullets[nr].direction = direction & 15;
			if (bullets[nr].direction == 0)
				bullets[nr].direction = 3;
			switch (bullets[nr].direction) {
				case 1 :
					// Note: add the offset to center it:
					bullets[nr].posY = posY + offset;
					shotFlag = true;
					// Don't hit the edge:
					if (posX > (offsetX + 2)) {
						bullets[nr].posX = posX;
					} else {
						bullets[nr].posX = offsetX + 2;
					}
					break;
				case 2 :
					bullets[nr].posY = posY + offset;
					shotFlag = true;
					if (posX < (offsetX + playWidth - 18)) {
						bullets[nr].posX = posX + 6;
					} else {
						bullets[nr].posX = offsetX + playWidth - 10;
					}
					break;
				case 3 :
					bullets[nr].posX = posX + offset;
					shotFlag = true;
					if (posY > (offsetY + 2)) {
						bullets[nr].posY = posY;
					} else {
						bullets[nr].posY = offsetY + 2;
					}
					break;
				case 4 :
					bullets[nr].posX = posX + offset;
					shotFlag = true;
					if (posY < (offsetY + playHeight - 18)) {
						bullets[nr].posY = posY + 6;
					} else {
						bullets[nr].posY = offsetY + playHeight - 10;
					}
					break;
			}
		}
	}

	// The way the MIDlet interfaces to the outside world:
	public void setCommandListener(CommandListener listener) {
		super.setCommandListener(listener);
		commandListener = listener;
	}

	public Screen buildResultMenu() {
		// Start building the result menu:
		String title = "Result";
		choiceGroup = new ChoiceGroup("Your choice", ChoiceGroup.EXCLUSIVE);
		resultForm = new Form(null);
		// The continue option is always appended first, followed by "Back to Menu" and "Quit".
		if (won == true) {
			if (level < 20) {
				choiceGroup.append("Next Level", null);
			} else {
				choiceGroup.append("Play Again", null);
			}
		} else {
			choiceGroup.append("Try Again", null);
		}
		// When you die you can just restart.
		choiceGroup.append("Back to Menu", null);
		choiceGroup.append("Quit", null);
		if (won == true)
			title = "You Win!";
		if (lost == true)
			title = "You lose!";
		resultForm.append(choiceGroup);
		resultForm.setTitle(title);
		return resultForm;
	}

	void prepareStage(int level) {
		needsRedraw = true;
		won = false;
		lost = false;
		tankCount = 3;
		bulletCount = 3;
		// For example, level 1 gives 6 enemies to destroy and level 20 gives 63.
		enemiesLeft = 3 + (level * 3);
		// Import images:
		try {
			tilesImage = Image.createImage("/tiles.png");
			groundImage = Image.createImage(8, 8);
			imageGraphics = groundImage.getGraphics();
			imageGraphics.drawImage(tilesImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			brickImage = Image.createImage(8, 8);
			imageGraphics = brickImage.getGraphics();
			imageGraphics.drawImage(tilesImage, -8, 0, Graphics.TOP | Graphics.LEFT);
			steelImage = Image.createImage(8, 8);
			imageGraphics = steelImage.getGraphics();
			imageGraphics.drawImage(tilesImage, 0, -8, Graphics.TOP | Graphics.LEFT);
			waterImage = Image.createImage(8, 8);
			imageGraphics = waterImage.getGraphics();
			imageGraphics.drawImage(tilesImage, -8, -8, Graphics.TOP | Graphics.LEFT);
			baseImage = Image.createImage(16, 16);
			imageGraphics = baseImage.getGraphics();
			imageGraphics.drawImage(tilesImage, -16, 0, Graphics.TOP | Graphics.LEFT);
			if (screenWidth > screenHeight) {
				// When the screen is wider than tall, one tank width of room is left to the right
				// of the field for the status icons. Otherwise that room is left below the field.
				offsetX = (screenWidth - playWidth - player.frameWidth) / 2;
				offsetY = (screenHeight - playHeight) / 2;
			} else {
				offsetX = (screenWidth - playWidth) / 2;
				offsetY = (screenHeight - playHeight - player.frameHeight) / 2;
			}
			// Position of the visible part within the full 208x208 map:
			mapColumn = ((4 * 13 * 4) - playWidth) / 2 / 4;
			mapRow = ((4 * 13 * 4) - playHeight) / 4;
			// Reuse the logo images for the tank icons of the status area:
			currentImage = Image.createImage("/tanks.png");
			// Reuses the logo fields as status icons. Each icon is a quarter of the strip's width,
			// taken from the strip's third quarter. A 64-pixel strip gives a 16-pixel icon of
			// pixels 32..47.
			gameLogo = Image.createImage(currentImage.getWidth() / 4, currentImage.getHeight());
			imageGraphics = gameLogo.getGraphics();
			imageGraphics.drawImage(currentImage, -(currentImage.getWidth() / 2),
					0, Graphics.TOP | Graphics.LEFT);
			currentImage = Image
					.createImage("/tank_enemy.png");
			companyLogo = Image.createImage(currentImage.getWidth() / 4, currentImage.getHeight());
			imageGraphics = companyLogo.getGraphics();
			imageGraphics.drawImage(currentImage, -(currentImage.getWidth() / 2),
					0, Graphics.TOP | Graphics.LEFT);
			imageGraphics = null;
			currentImage = null;
		} catch (Exception ex) {
			System.out.println(ex);
		}
		// Reads this.level, not the parameter. If that map cannot be read, play falls back to
		// level 1.
		if (loadMap(this.level) == false) {
			this.level = 1;
			loadMap(this.level);
		}
		for (int i = 0; i < tankCount; i++) {
			enemyAlive[i] = true;
			enemies[i].active = true;
			enemies[i].fired = false;
		}
		for (int i = 0; i < bulletCount; i++) {
			bulletActive[i] = false;
			bullets[i].active = false;
			bullets[i].exploded = false;
		}
		enemies[0].posX = offsetX
				+ (playWidth - enemies[0].frameWidth) / 2;
		enemies[0].posY = offsetY + 2;
		enemies[0].fireCooldown = 30;
		enemies[1].posX = offsetX + 2;
		enemies[1].posY = offsetY + 2;
		enemies[1].fireCooldown = 50;
		enemies[2].posX = offsetX + playWidth - enemies[2].frameWidth - 2;
		enemies[2].posY = offsetY + 2;
		enemies[2].fireCooldown = 40;
		// Clear the tiles at the enemy start positions:
		for (int j = 0; j < 4; j++) {
			// Top left:
			tileGrid[0 + (playWidth / 4) * j] = 0;
			tileGrid[1 + (playWidth / 4) * j] = 0;
			tileGrid[2 + (playWidth / 4) * j] = 0;
			tileGrid[3 + (playWidth / 4) * j] = 0;
			tileGrid[(((playWidth / 4) - 1) / 2) - 1 + (playWidth / 4)
					* j] = 0;
			tileGrid[(((playWidth / 4) - 1) / 2) - 0 + (playWidth / 4)
					* j] = 0;
			tileGrid[(((playWidth / 4) - 1) / 2) + 1 + (playWidth / 4)
					* j] = 0;
			tileGrid[(((playWidth / 4) - 1) / 2) + 2 + (playWidth / 4)
					* j] = 0;
			tileGrid[((playWidth / 4) - 1) + (playWidth / 4) * j] = 0;
			tileGrid[((playWidth / 4) - 2) + (playWidth / 4) * j] = 0;
			tileGrid[((playWidth / 4) - 3) + (playWidth / 4) * j] = 0;
			tileGrid[((playWidth / 4) - 4) + (playWidth / 4) * j] = 0;
		}
		// An extra life is given on every third level.
		if (this.level % 3 == 0)
			lives = lives + 1;
		player.posX = offsetX
				+ playWidth / 2 - 16 - player.frameWidth - 2;
		player.posY = offsetY + playHeight - player.frameHeight - 2;
		// moveFlags 3 makes the player start facing up and standing still.
		player.state = 0;
		// Respawn interval:
		player.delay = 40;
		player.moveFlags = 3; // Up.
		// No shot in flight.
		player.shotInFlight = false;
		showingStage = true;
	}

	void reset() {
	}

	// Boolean to obtain the state of the game engine:
	boolean isStopped() {
		return stopped;
	}

	// True while no game is being played: before the first game and once a result is reached.
	boolean isFinished() {
		return state != 3;
	}

	// Stops the frame thread and the timer for good.
	void shutdown() {
		pause();
		timer.cancel();
	}

	void pause() {
		if (!stopped) {
			stopped = true;
			// Clearing thread makes run() leave its loop on its next check.
			thread = null;
		}
		needsRedraw = true;
		// Redraw right now.
		repaint();
	}

	void resume() {
		if (stopped) {
			stopped = false;
			display.setCurrent(this);
		} else {
			needsRedraw = true;
			display.setCurrent(this);
			repaint();
		}
		thread = new Thread(this);
		thread.start();
	}

	// The phone shows the canvas again, after HELP or the about box: the next frame draws it whole.
	protected void showNotify() {
		needsRedraw = true;
	}

	void startGame() {
		// Start game sequence:
		state = 3;
		// Always start the game sequence at phase 1.
		phase = 1;
		// The stage must be prepared before the frame thread starts, because paint reads the map
		// and sprites.
		prepareStage(level);
		// Ladies and gentleman, start your engines!
		display.setCurrent(this);
		repaint();
		// Reset the tick counter:
		ticker.ticks = 0;
		stopped = false;
		thread = new Thread(this);
		thread.start();
	}

}
