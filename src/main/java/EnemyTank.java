/*
 * Drives one computer tank across the same tile grid the bullets use. On each paint call it may
 * fire, turns when the way ahead is blocked, moves one step and redraws only the strip it vacates.
 * Firing looks for a free bullet slot in Tank.canvas, hands it to spawnShot, then waits out a
 * cooldown. blockedAhead checks one step ahead against the play-area edges and nonzero tiles, and
 * chooseDirection tries perpendicular turns in random order before reversing. Directions use the
 * low four bits (1 left, 2 right, 3 up, 4 down), and every test in this class masks off the 0x10
 * bit that chooseDirection adds.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class EnemyTank implements Runnable
{
    /**
     * posX and posY are the screen coordinates of the sprite's top-left corner; speed is the
     * number of pixels moved per paint call.
     */
    int posX, posY, direction, speed = 1;
    Image spriteSheet, currentImage, frameLeft, frameRight, frameUp, frameDown;
    /**
     * The slot in the canvas bullet arrays that this tank's last shot used.
     */
    int bulletIndex;
    /**
     * Shared by all enemy tanks; only single low bits of its output decide whether to fire and
     * which way to turn.
     */
    static Random generator = new Random();
    /**
     * Once fired is set it stops further shots, and nothing in this class clears it.
     */
    boolean fired = false, active;
    int frameWidth, frameHeight;
    /**
     * The number of paint calls left before another shot may be tried.
     */
    int fireCooldown;
    /**
     * Scratch context used only while the constructor copies frames; being static it is shared by
     * all instances.
     */
    private static Graphics drawGraphics = null;

    EnemyTank()
    {
        // 20 is 0x14: its low bits, 4, mean down, and bit 0x10 is the same flag chooseDirection
        // adds.
        direction = 20; //moving down
        try
        {
            spriteSheet = Image.createImage("/tank_enemy.png");
            // The sheet layout is left, right, up and down frames side by side, each a quarter of
            // the width.
            frameWidth = spriteSheet.getWidth() / 4;
            frameHeight = spriteSheet.getHeight();
            //get sprite for moving left
            frameLeft = Image.createImage(frameWidth, frameHeight);
            drawGraphics = frameLeft.getGraphics();
            drawGraphics.drawImage(spriteSheet, 0, 0, Graphics.TOP|Graphics.LEFT);
            //get sprite for moving right
            frameRight = Image.createImage(frameWidth, frameHeight);
            drawGraphics = frameRight.getGraphics();
            drawGraphics.drawImage(spriteSheet, -frameWidth, 0, Graphics.TOP|Graphics.LEFT);
            //get sprite for moving up
            frameUp = Image.createImage(frameWidth, frameHeight);
            drawGraphics = frameUp.getGraphics();
            drawGraphics.drawImage(spriteSheet, -frameWidth * 2, 0, Graphics.TOP|Graphics.LEFT);
            //get sprite for moving down
            frameDown = Image.createImage(frameWidth, frameHeight);
            drawGraphics = frameDown.getGraphics();
            drawGraphics.drawImage(spriteSheet, -frameWidth * 3, 0, Graphics.TOP|Graphics.LEFT);
            drawGraphics = null;

            currentImage = frameDown;
        }
        catch (Exception e)
        {
            System.out.println(e);
        }
    }

    public void run()
    {
    }

    /**
     * One call is one game step: an optional shot, a turn if blocked, then at most one step of
     * movement. Being synchronized, two paint calls on the same tank cannot overlap.
     */
    synchronized void paint(Graphics g)
    { //use clear rect in X or Y direction to erase while moving
        int clearX, clearY, clearWidth, clearHeight;

        // These defaults cover the whole sprite, so a tank that cannot move erases and redraws
        // itself in place.
        clearX = posX;
        clearY = posY;
        clearWidth = frameWidth;
        clearHeight = frameHeight;

        // (nextInt() & 2) == 0 tests one random bit, so about half of the eligible calls try to
        // fire.
        if (!fired && (generator.nextInt() & 2)==0 && fireCooldown == 0)
        { //fire shot
            int slot;
            // Scans from slot 1 for the first inactive bullet, so slot 0 is never picked here.
            for (slot = 1; slot < Tank.canvas.bulletCount && Tank.canvas.bulletActive[slot]; slot++)
            {
            }
            // If every slot is busy, slot equals bulletCount: no shot is made, no cooldown
            // starts and the tank may try again.
            if (slot > 0 && slot < Tank.canvas.bulletCount)
            {
                fired = true;
                // The cooldown starts at 50 and is decremented later in the same call, so 50 paint
                // calls pass before it is back to 0.
                fireCooldown = 50;
                bulletIndex = slot;
                // The shot starts at the tank's top-left corner and gets its raw direction, flag
                // bit included.
                Tank.canvas.spawnShot(bulletIndex, direction, posX, posY, 3);
            }
        }
        if (fireCooldown > 0) fireCooldown --;
        // chooseDirection changes direction while it probes, so its return value is assigned back.
        // When no way is free it returns the old direction.
        if (blockedAhead()) direction = chooseDirection();

        // Black is the erase colour for the vacated strip.
        g.setColor(0);
        switch (direction & 0xF)
        {
            case 1:
                // blockedAhead runs again because the direction may have just changed. If the new
                // way is also closed, the tank stays put and keeps its previous sprite.
                if (posX > Tank.canvas.offsetX && !blockedAhead())
                {
                    posX -= speed;
                    currentImage = frameLeft;

                    // Moving left by speed uncovers a speed-wide strip at the old right edge,
                    // which begins at the new posX plus frameWidth.
                    clearX = posX + frameWidth;
                    clearY = posY;
                    clearWidth = speed;
                    clearHeight = frameHeight;
                }
                break;
            case 2:
                // The right bound keeps the whole sprite inside the play area.
                if (posX < Tank.canvas.offsetX + Tank.canvas.playWidth - frameWidth && !blockedAhead())
                {
                    posX += speed;
                    currentImage = frameRight;

                    clearX = posX - speed;
                    clearY = posY;
                    clearWidth = speed;
                    clearHeight = frameHeight;
                }
                break;
            case 3:
                if (posY > Tank.canvas.offsetY && !blockedAhead())
                {
                    posY -= speed;
                    currentImage = frameUp;

                    clearX = posX;
                    clearY = posY + frameHeight;
                    clearWidth = frameWidth;
                    clearHeight = speed;
                }
                break;
            case 4:
                if (posY < Tank.canvas.offsetY + Tank.canvas.playHeight - frameHeight && !blockedAhead())
                {
                    posY += speed;
                    currentImage = frameDown;

                    clearX = posX;
                    clearY = posY - speed;
                    clearWidth = frameWidth;
                    clearHeight = speed;
                }
                break;
        }
        // The strip is erased before the sprite is drawn, so the new frame is never painted over.
        g.fillRect(clearX, clearY, clearWidth, clearHeight);
        g.drawImage(currentImage, posX, posY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Returns true if one step in the current direction would leave the play area or enter a
     * nonzero tile. It changes no fields, and it counts the border as reached only at 0 or at the
     * full width or height.
     */
    boolean blockedAhead()
    {
        boolean blocked = false;
        int startX, startY;

        startX = posX - Tank.canvas.offsetX;
        startY = posY - Tank.canvas.offsetY;
        switch (direction & 0xF)
        {
            case 1:
                startX -= speed;
                // A startX at or below 0 means the step would reach or cross the left border.
                if (startX <= 0) blocked = true;
                else
                {
                    blocked = false;
                    // Checks the column ahead from row startY/4 through row
                    // (startY+frameHeight)/4. With startY 8 and frameHeight 16, that is rows 2 to
                    // 6.
                    for (int y = (startY / 4) * (Tank.canvas.playWidth / 4) +
                                    (startX / 4); y <=
                                    ((startY + frameHeight) / 4) * (Tank.canvas.playWidth / 4) +
                                    (startX / 4); y += Tank.canvas.playWidth / 4)
                    {
                        if (Tank.canvas.tileGrid[y] != 0)
                        {
                            blocked = true;
                            break;
                        }
                    }
                }

                break;
            case 2:
                // Adding frameWidth plus speed puts the test point one step past the right edge,
                // and reaching playWidth counts as blocked.
                startX += frameWidth + speed;
                if (startX >= Tank.canvas.playWidth) blocked = true;
                else
                {
                    blocked = false;
                    for (int y = (startY / 4) * (Tank.canvas.playWidth / 4) +
                                    (startX / 4);
                                    y <= ((startY + frameHeight) / 4) * (Tank.canvas.playWidth / 4) +
                                    (startX / 4);
                                    y += Tank.canvas.playWidth / 4)
                    {
                        if (Tank.canvas.tileGrid[y] != 0)
                        {
                            blocked = true;
                            break;
                        }
                    }
                }

                break;
            case 3:
                startY -= speed;
                if (startY <= 0) blocked = true;
                else
                {
                    blocked = false;
                    // Scans the row ahead from column startX/4 through column
                    // (startX+frameWidth)/4.
                    for (int x = (startY / 4) * (Tank.canvas.playWidth / 4) +
                                    (startX / 4); x <=
                                    (startY / 4) * (Tank.canvas.playWidth / 4) +
                                    ((startX + frameWidth) / 4);
                                    x++)
                    {
                        if (Tank.canvas.tileGrid[x] != 0)
                        {
                            blocked = true;
                            break;
                        }
                    }
                }
                break;
            case 4:
                // The test point is one step below the bottom edge, and reaching playHeight counts
                // as blocked.
                startY += frameHeight + speed;
                if (startY >= Tank.canvas.playHeight) blocked = true;
                else
                {
                    blocked = false;
                    for (int x = (startY / 4) * (Tank.canvas.playWidth / 4) +
                                    (startX / 4); x <=
                                    (startY / 4) * (Tank.canvas.playWidth / 4) +
                                    ((startX + frameWidth) / 4);
                                    x++)
                    {
                        if (Tank.canvas.tileGrid[x] != 0)
                        {
                            blocked = true;
                            break;
                        }
                    }
                }
                break;
        }

        return blocked;
    }

    /**
     * Tests whether the tank, moved one step ahead in its direction, would overlap a box of this
     * tank's own frame size whose top-left corner is X, Y; shared edges do not count.
     */
    boolean overlapsRect(int X, int Y)
    {
        boolean overlapped = false;
        int tankLeft, tankRight, tankTop, tankBottom;

        tankLeft = posX;
        tankRight = posX + frameWidth;
        tankTop = posY;
        tankBottom = posY + frameHeight;
        switch (direction & 0xF)
        {
            case 1:
                tankLeft -= speed;
                tankRight -= speed;
                break;
            case 2:
                tankLeft += speed;
                tankRight += speed;
                break;
            case 3:
                tankTop -= speed;
                tankBottom -= speed;
                break;
            case 4:
                tankTop += speed;
                tankBottom += speed;
                break;
        }
        // Example: a tank at x 10 with width 16, moving right at speed 1, spans 11 up to 27. A box
        // at X 27 fails tankRight > X, while a box at X 26 overlaps.
        if (tankLeft < X + frameWidth &&
                        tankRight > X &&
                        tankTop < Y + frameHeight &&
                        tankBottom > Y) overlapped = true;

        return overlapped;
    }

    /**
     * Picks a new direction after a block. From vertical it tries left and right in random order,
     * from horizontal it tries down and up, and only then the reverse of the previous direction.
     * Each probe sets direction and calls blockedAhead, so the field is left at the last value
     * tried. The first free direction is returned with bit 0x10 set; if all three are blocked,
     * previousDirection comes back unchanged.
     */
    int chooseDirection()
    {
        int previousDirection = direction;

        // Both checks use the masked value, so a direction carrying 0x10 is still recognised as
        // vertical.
        if((direction & 0xF) == 4 | (direction & 0xF) == 3)
        {
        	if((generator.nextInt() & 1) == 0)
        	{
	            direction = 1;
	            if (!blockedAhead())
	            {
	                return direction | 0x10;
	            }
	            else
	            {
	                direction = 2;
	                if (!blockedAhead())
	                {
	                    return direction | 0x10;
	                }
	            }
        	}
            else
            {
                direction = 2;
                if (!blockedAhead())
                {
                    return direction | 0x10;
                }
                else
                {
		            direction = 1;
		            if (!blockedAhead())
		            {
		                return direction | 0x10;
		            }
                }
            }

            // Both side turns are blocked, so the reverse is tried: up becomes down, and down
            // becomes up.
            if((previousDirection & 0xF) == 3)
	        {
	            direction = 4;
	            if (!blockedAhead())
	            {
	                return direction | 0x10;
	            }
            }
	        else
            {
                direction = 3;
                if (!blockedAhead())
                {
                    return direction | 0x10;
                }
            }
        }

        // After the vertical branch falls through, direction is 3 or 4 and this test fails, so
        // this branch only handles tanks that were moving horizontally.
        if((direction & 0xF) == 2 | (direction & 0xF) == 1)
        {
        	if((generator.nextInt() & 1) == 0)
        	{
	            direction = 4;
	            if (!blockedAhead())
	            {
	                return direction | 0x10;
	            }
	            else
	            {
	                direction = 3;
	                if (!blockedAhead())
	                {
	                    return direction | 0x10;
	                }
	            }
        	}
            else
            {
                direction = 3;
                if (!blockedAhead())
                {
                    return direction | 0x10;
                }
                else
                {
		            direction = 4;
		            if (!blockedAhead())
		            {
		                return direction | 0x10;
		            }
                }
            }

            // This tries the reverse of the horizontal direction: left becomes right, and right
            // becomes left.
            if((previousDirection & 0xF) == 1)
	        {
	            direction = 2;
	            if (!blockedAhead())
	            {
	                return direction | 0x10;
	            }
            }
	        else
            {
                direction = 1;
                if (!blockedAhead())
                {
                    return direction | 0x10;
                }
            }
        }

        // Example: a tank moving down (0x14) with left, right and up all blocked gets 0x14 back
        // and stays pointed down.
        return previousDirection;
    }
}
