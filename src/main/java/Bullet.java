/*
 * Moves a bullet across a tile-based play area by speed pixels per paint call (4 as set in the
 * constructor), erasing only the strip it leaves behind, and turns a collision into a short
 * explosion. Each paint call first asks hitsWall whether the next step meets the play-area edge or
 * a nonzero tile. hitsWall stores the explosion position and the first tile to destroy in fields
 * that paint then reads. Paint clears up to four tiles in a line across the impact and raises the
 * canvas lost flag on tiles of value 4 or more. It then shows the explosion for several calls
 * before setting active to false.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Direction codes used throughout are 1 left, 2 right, 3 up and 4 down. Paint both advances and
 * draws, so each call is one step of motion.
 */
class Bullet implements Runnable
{
    /**
     * posX and posY are the screen coordinates of the sprite's top-left corner. explosionX and
     * explosionY are where hitsWall places the explosion image, pinned to the play-area border
     * when the bullet reaches it.
     */
    int posX, posY, direction, speed, spare, explosionX, explosionY;
    /**
     * Four frame-sized images are cut from the sprite sheet, one per direction; currentFrame is
     * the one paint last drew.
     */
    Image spriteSheet, frameLeft, frameRight, frameUp, frameDown, explosionImage, currentFrame;
    int width, height;
    /**
     * exploded is true while the explosion is on screen, and active becomes false only after the
     * explosion has been erased.
     */
    boolean exploded = false, active;
    /**
     * tileIndex is the first tile paint tries to destroy, set by hitsWall; 0xFFFF marks an edge
     * hit where no tile is touched. explodeTimer counts the paint calls left while the explosion
     * is shown.
     */
    int tileIndex, explodeTimer;
    /**
     * Scratch context used only inside the constructor to copy frames; being static it is shared
     * by all instances, and it is set back to null after use.
     */
    private static Graphics drawGraphics = null;

    Bullet()
    {
        speed = 4;
        try
        {
            spriteSheet = Image.createImage("/bullet.png");
            // The sheet holds four equal frames side by side, so a frame is a quarter of the
            // sheet's width and its full height.
            width = spriteSheet.getWidth() / 4;
            height = spriteSheet.getHeight();
            //get sprite for moving left
            frameLeft = Image.createImage(width, height);
            drawGraphics = frameLeft.getGraphics();
            // Drawing the whole sheet at a negative x offset into a frame-sized image keeps only
            // the frame that lands at 0: offset 0 for frame 0, -width for frame 1, and so on.
            drawGraphics.drawImage(spriteSheet, 0, 0, Graphics.TOP|Graphics.LEFT);
            //get sprite for moving right
            frameRight = Image.createImage(width, height);
            drawGraphics = frameRight.getGraphics();
            drawGraphics.drawImage(spriteSheet, -width, 0, Graphics.TOP|Graphics.LEFT);
            //get sprite for moving up
            frameUp = Image.createImage(width, height);
            drawGraphics = frameUp.getGraphics();
            drawGraphics.drawImage(spriteSheet, -width * 2, 0, Graphics.TOP|Graphics.LEFT);
            //get sprite for moving down
            frameDown = Image.createImage(width, height);
            drawGraphics = frameDown.getGraphics();
            drawGraphics.drawImage(spriteSheet, -width * 3, 0, Graphics.TOP|Graphics.LEFT);
            drawGraphics = null;

            // The up frame is the one shown until paint first moves the bullet.
            currentFrame = frameUp;
            explosionImage = Image.createImage("/explode_s.png");
        }
        catch (Exception e)
        {
            // A load failure is only printed, and any image not yet created stays null.
            System.out.println(e);
        }
    }

    public void run()
    {
    }

    /**
     * Advances the bullet one step and redraws it, so it is meant to be called once per frame on
     * the play-area Graphics. The collision test runs before moving, on the position the step
     * would reach. Being synchronized on the bullet, two paint calls cannot overlap.
     */
    synchronized void paint(Graphics g)
    {
        int clearX, clearY, clearWidth, clearHeight;

        // These defaults cover the whole sprite and are replaced below by the vacated strip once a
        // direction matches.
        clearX = posX;
        clearY = posY;
        clearWidth = width;
        clearHeight = height;
        // The exploded check comes first so hitsWall is not rerun, and no tiles are destroyed
        // again, while an explosion is playing.
        if (!exploded && hitsWall())
        { //bullet hits wall, draw explosion
            // Erases the bullet sprite with whatever colour the context currently holds, before
            // any tiles are cleared.
            g.fillRect(posX, posY, width, height);
            // 0xFFFF is the edge-hit marker from hitsWall, so tile clearing is skipped for hits on
            // the play-area border.
            if(tileIndex < 0xFFFF) {
            	switch (direction) 
            	{
	            	case 1:
	                    // For a sideways hit, tileIndex starts one row above the bullet (at the
	                    // top row, on it) at the impact column. Up to four tiles are cleared going
	                    // down, making a 16 px tall gap.
	                    for(int i = 0; i < 4; i ++){
	                    	// Tile values 1 to 3 are destructible: each one is blacked out as a 4
	                    	// by 4 pixel square and set to 0 in the grid.
	                    	if(Tank.canvas.tileGrid[tileIndex] > 0 && Tank.canvas.tileGrid[tileIndex] < 4){
	                    		int x, y;
	                    		// Row and column come from the linear index. With 44 columns,
	                    		// index 185 is row 4 and column 9, so it is drawn at the offsets
	                    		// plus 36 and 16 pixels.
	                    		y = tileIndex / (Tank.canvas.playWidth / 4);
	                    		x = tileIndex - y * (Tank.canvas.playWidth / 4);
	                    		g.setColor(0);
	                    		
	                    		g.fillRect(x * 4 + Tank.canvas.offsetX, y * 4 + Tank.canvas.offsetY,
	                    				   4, 4);
	                    		Tank.canvas.tileGrid[tileIndex] = 0;
	                    	}else if(Tank.canvas.tileGrid[tileIndex] >= 4){
	                    		// A tile of 4 or more sets the canvas lost flag and blacks out the
	                    		// 16 by 16 block centred on the bottom edge of the play area.
	                    		Tank.canvas.lost = true;
	                    		g.setColor(0);
	                    		
	                    		g.fillRect(Tank.canvas.offsetX + Tank.canvas.playWidth/2 - 8, Tank.canvas.offsetY + Tank.canvas.playHeight - 16,
	                    				   16, 16);
	                    	}
	                        // Moves one row down. Stopping at the total tile count keeps the index
	                        // inside tileGrid when the strip starts near the bottom row.
	                        tileIndex += Tank.canvas.playWidth / 4;
	                    	if(tileIndex >= Tank.canvas.playWidth / 4 * (Tank.canvas.playHeight / 4)) break;
	                    }
	                    break;
	                // Uses the same vertical strip as case 1, starting from the index hitsWall
	                // computed for a rightward hit.
	                case 2:
	                	for(int i = 0; i < 4; i ++){
	                		if(Tank.canvas.tileGrid[tileIndex] > 0 && Tank.canvas.tileGrid[tileIndex] < 4){
	                    		int x, y;
	                    		y = tileIndex / (Tank.canvas.playWidth / 4);
	                    		x = tileIndex - y * (Tank.canvas.playWidth / 4);
	                    		g.setColor(0);
	                    		
	                    		g.fillRect(x * 4 + Tank.canvas.offsetX, y * 4 + Tank.canvas.offsetY,
	                    				   4, 4);
	                    		Tank.canvas.tileGrid[tileIndex] = 0;
	                    	}else if(Tank.canvas.tileGrid[tileIndex] >= 4){
	                    		Tank.canvas.lost = true;
	                    		g.setColor(0);
	                    		
	                    		g.fillRect(Tank.canvas.offsetX + Tank.canvas.playWidth/2 - 8, Tank.canvas.offsetY + Tank.canvas.playHeight - 16,
	                    				   16, 16);
	                    	}
                        tileIndex += Tank.canvas.playWidth / 4;
                    	if(tileIndex >= Tank.canvas.playWidth / 4 * (Tank.canvas.playHeight / 4)) break;
                    }
                    break;
                case 3:
                	// For a vertical hit, tileIndex starts one column left (at the left column,
                	// on it) and steps right, stopping at the row end so it cannot wrap. With 44
                	// columns, a start at 86 clears 86 and 87, then stops at 88.
                	for(int i = 0; i < 4; i ++){
	                	if(Tank.canvas.tileGrid[tileIndex] > 0 && Tank.canvas.tileGrid[tileIndex] < 4){
                    		int x, y;
                    		y = tileIndex / (Tank.canvas.playWidth / 4);
                    		x = tileIndex - y * (Tank.canvas.playWidth / 4);
                    		g.setColor(0);
                    		
                    		g.fillRect(x * 4 + Tank.canvas.offsetX, y * 4 + Tank.canvas.offsetY,
                    				   4, 4);
                    		Tank.canvas.tileGrid[tileIndex] = 0;
                    	}else if(Tank.canvas.tileGrid[tileIndex] >= 4){
                    		Tank.canvas.lost = true;
                    		g.setColor(0);
                    		
                    		g.fillRect(Tank.canvas.offsetX + Tank.canvas.playWidth/2 - 8, Tank.canvas.offsetY + Tank.canvas.playHeight - 16,
                    				   16, 16);
                    	}
                        tileIndex ++;
                    	if(tileIndex % (Tank.canvas.playWidth / 4) == 0) break;
	                }
                    break;
                // Uses the same horizontal strip as case 3, for a downward hit.
                case 4:
                	for(int i = 0; i < 4; i ++){
                		if(Tank.canvas.tileGrid[tileIndex] > 0 && Tank.canvas.tileGrid[tileIndex] < 4){
	                    	int x, y;
	                    	y = tileIndex / (Tank.canvas.playWidth / 4);
	                    	x = tileIndex - y * (Tank.canvas.playWidth / 4);
	                    	g.setColor(0);
	                    		
	                    	g.fillRect(x * 4 + Tank.canvas.offsetX, y * 4 + Tank.canvas.offsetY,
	                    			   4, 4);
	                    	Tank.canvas.tileGrid[tileIndex] = 0;
	                    }else if(Tank.canvas.tileGrid[tileIndex] >= 4){
	                    	Tank.canvas.lost = true;
	                    	g.setColor(0);
	                    		
	                    	g.fillRect(Tank.canvas.offsetX + Tank.canvas.playWidth/2 - 8, Tank.canvas.offsetY + Tank.canvas.playHeight - 16,
	                    			   16, 16);
		               	}
                        tileIndex ++;
                    	if(tileIndex % (Tank.canvas.playWidth / 4) == 0) break;
	                }
	                break;
            }
            }
            // A timer of 4 with the decrement below shows the explosion on the hit call and three
            // more calls (4 to 3, 3 to 2, 2 to 1, 1 to 0). The fifth call finds 0 and erases it.
            exploded = true;
            explodeTimer = 4;
        }

        if (exploded)
        {
            // While exploded, each call repaints the bullet area and the explosion instead of
            // moving, so the bullet stays where it hit.
            g.fillRect(posX, posY, width, height);
            g.drawImage(explosionImage, explosionX, explosionY, Graphics.TOP | Graphics.LEFT);
            if (explodeTimer > 0)
            {
                explodeTimer --;
            }
            else
            {
                // Erases the explosion's whole image area before marking the bullet inactive. The
                // return below means no move or redraw follows.
                g.fillRect(explosionX, explosionY, explosionImage.getWidth(), explosionImage.getHeight());
                exploded = false;
                active = false;
            }
            return;
        }

        // Moves speed pixels and sets the clear rectangle to the strip just vacated. Moving up
        // from y 100 with speed 4 and height 4 puts the sprite at 96 and clears y 100 to 103. Any
        // other direction value matches no case, so the defaults erase and redraw the sprite in
        // place.
        switch (direction)
        {
            case 3:
                posY -= speed;
                currentFrame = frameUp;

                clearX = posX;
                clearY = posY + height;
                clearWidth = width;
                clearHeight = speed;
                break;
            case 2:
                posX += speed;
                currentFrame = frameRight;

                clearX = posX - speed;
                clearY = posY;
                clearWidth = speed;
                clearHeight = height;
                break;
            case 4:
                posY += speed;
                currentFrame = frameDown;

                clearX = posX;
                clearY = posY - speed;
                clearWidth = width;
                clearHeight = speed;
                break;
            case 1:
                posX -= speed;
                currentFrame = frameLeft;

                clearX = posX + width;
                clearY = posY;
                clearWidth = speed;
                clearHeight = height;
                break;
        }
        // The strip is filled before the sprite is drawn, so the new frame is never painted over.
        g.fillRect(clearX, clearY, clearWidth, clearHeight);
        g.drawImage(currentFrame, posX, posY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Tests the position the next step would reach, in play-area coordinates. As side effects it
     * sets explosionX, explosionY and tileIndex for paint. It returns true for a step past the
     * border or onto any nonzero tile, including tiles of 4 or more.
     */
    boolean hitsWall()
    {
        boolean wallHit = false;
        int startX, startY;

        startX = posX - Tank.canvas.offsetX;
        startY = posY - Tank.canvas.offsetY;
        // Only the low four bits select the direction, so higher bits in direction do not change
        // the test.
        switch (direction & 0xF)
        {
            case 1:
                // Looks speed pixels past the left edge. A result below speed means the left
                // border is within one step.
                startX -= speed;
                // Centres the explosion on the bullet: the image is shifted left and up by half
                // its size, then back by 3 pixels.
                explosionX = posX - explosionImage.getWidth() / 2 + 3;
                explosionY = posY - explosionImage.getHeight() / 2 + 3;
                if (startX < speed)
                {
                    wallHit = true;
                    tileIndex = 0xFFFF;//no tile destroyed
                    // For an edge hit the explosion is pinned to the left border so it stays
                    // inside the play area.
                    explosionX = Tank.canvas.offsetX;
                }
                else
                {
                    wallHit = false;
                    // Starts one row above the bullet, or at the top row, so paint can clear a
                    // strip that covers it.
                    tileIndex = (startY < 4 ? 0 : startY / 4 - 1) * (Tank.canvas.playWidth / 4) +
                                (startX / 4);
                    // Checks the column just ahead, from the row of the bullet's top pixel to the
                    // row of its bottom pixel. With 44 columns, startX 36, startY 20 and height 4,
                    // it tests only index 229 (row 5, column 9), while tileIndex is 185, one row
                    // higher.
                    for (int y = (startY / 4) * (Tank.canvas.playWidth / 4) +
                                    (startX / 4); y <=
                                    ((startY + height - 1) / 4) * (Tank.canvas.playWidth / 4) +
                                    (startX / 4) + 1; y += Tank.canvas.playWidth / 4)
                    {
                        if (Tank.canvas.tileGrid[y] != 0)
                        {
                            wallHit = true;
                            break;
                        }
                    }
                }

                break;
            case 2:
                // Adding width moves the test point to one step past the right edge; the border
                // test mirrors case 1 against playWidth.
                startX += width + speed;
                explosionX = posX - explosionImage.getWidth() / 2 + 3;
                explosionY = posY - explosionImage.getHeight() / 2 + 3;
                if (startX > Tank.canvas.playWidth - speed)
                {
                    wallHit = true;
                    tileIndex = 0xFFFF;
                    // Aligns the explosion's right edge with the play area's right edge.
                    explosionX = Tank.canvas.offsetX + Tank.canvas.playWidth - explosionImage.getWidth();
                }
                else
                {
                    wallHit = false;
                    tileIndex = (startY < 4 ? 0 : startY / 4 - 1) * (Tank.canvas.playWidth / 4) +
                                (startX / 4);
                    for (int y = (startY / 4) * (Tank.canvas.playWidth / 4) +
                                    (startX / 4);
                                    y <= ((startY + height - 1) / 4) * (Tank.canvas.playWidth / 4) +
                                    (startX / 4) + 1;
                                    y += Tank.canvas.playWidth / 4)
                    {
                        if (Tank.canvas.tileGrid[y] != 0)
                        {
                            wallHit = true;
                            break;
                        }
                    }
                }

                break;
            case 3:
                // Looks one step above the top edge. A result below speed means the top border is
                // within one step.
                startY -= speed;
                explosionX = posX - explosionImage.getWidth() / 2 + 3;
                explosionY = posY - explosionImage.getHeight() / 2 + 3;
                if (startY < speed)
                {
                    wallHit = true;
                    tileIndex = 0xFFFF;
                    // Pins the explosion to the top border.
                    explosionY = Tank.canvas.offsetY;
                }
                else
                {
                    wallHit = false;
                    // Starts one column left of the bullet, or at the left column, so paint can
                    // clear a strip that covers it.
                    tileIndex = (startY / 4) * (Tank.canvas.playWidth / 4) +
                                (startX < 4 ? 0 : startX / 4 - 1);
                    // Scans the row just ahead across each column the bullet's width covers, from
                    // startX/4 to (startX+width-1)/4. With width 4 and startX 36, that is column 9
                    // only.
                    for (int x = (startY / 4) * (Tank.canvas.playWidth / 4) +
                                    (startX / 4); x <=
                                    (startY / 4) * (Tank.canvas.playWidth / 4) +
                                    ((startX + width - 1) / 4);
                                    x++)
                    {
                        if (Tank.canvas.tileGrid[x] != 0)
                        {
                            wallHit = true;
                            break;
                        }
                    }
                }

                break;
            case 4:
                // The test point is one step past the bottom edge; the border and tile checks
                // mirror case 3.
                startY += height + speed;
                explosionX = posX - explosionImage.getWidth() / 2 + 3;
                explosionY = posY - explosionImage.getHeight() / 2 + 3;
                if (startY > Tank.canvas.playHeight - speed)
                {
                    wallHit = true;
                    tileIndex = 0xFFFF;
                    // Aligns the explosion's bottom edge with the play area's bottom edge.
                    explosionY = Tank.canvas.offsetY + Tank.canvas.playHeight - explosionImage.getHeight();
                }
                else
                {
                    wallHit = false;
                    tileIndex = (startY / 4) * (Tank.canvas.playWidth / 4) +
                                (startX < 4 ? 0 : startX / 4 - 1);
                    for (int x = (startY / 4) * (Tank.canvas.playWidth / 4) +
                                    (startX / 4); x <=
                                    (startY / 4) * (Tank.canvas.playWidth / 4) +
                                    ((startX + width - 1) / 4);
                                    x++)
                    {
                        if (Tank.canvas.tileGrid[x] != 0)
                        {
                            wallHit = true;
                            break;
                        }
                    }
                }
                break;
        }

        return wallHit;
    }

    /**returns true if the bullet overlaps the given rectangle*/
    boolean overlapsRect(int x, int y, int width, int height)
    {
        boolean overlapped = false;

        // The width and height parameters shadow the fields, so this.width and this.height are the
        // bullet's own size. The comparisons are strict, so shared edges do not count: a bullet at
        // x 10 with width 4 covers 10 to 13, and a rectangle starting at x 14 fails posX +
        // this.width > x.
        if (posX < x + width &&
                        posX + this.width > x &&
                        posY < y + height &&
                        posY + this.height > y
           ) overlapped = true;
        return overlapped;
    }
}
