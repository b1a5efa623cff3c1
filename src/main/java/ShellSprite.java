/*
 * Draws and moves one sprite on the shared game canvas, reading the play area, tile grid, lives
 * and lost flag through Tank.canvas. Each paint call first steps the sprite by speed pixels in the
 * direction held in moveFlags and blacks out the strip it left behind. It then draws the frame
 * that fits its state: state 0 flashes shell frames while delay counts down and then swaps in tank
 * frames, state 7 shows an explosion and then respawns or sets the lost flag, and any other state
 * just draws the current frame. isBlocked decides each step by checking 4-pixel tiles ahead of the
 * leading edge.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Represents a shell sprite that can be moved around on the screen.
 */
//===================================================================
class ShellSprite
    implements Runnable
{
    //~ Instance/static variables ..................................................................
    
    /** X coordinate */
    int posX;
    /** Y coordinate */
    int posY;
    /** State of the sprite (0 flashing start, 7 exploded) */
    int state;
    
    /** Movement info (0x10 set while moving, low 4 bits hold the direction 1-4) */
    int moveFlags;
    /** Movement speed */
    int speed;
    
    /** True while this tank's shot is in flight */
    boolean shotInFlight = false;
    
    /** Unused */
    int reserved;
    /** Frame countdown for flashing and explosion */
    int delay;
    
    /**
     * Holds the most recently loaded sprite sheet, which frames are cut from: the shell sheet at
     * construction and on respawn, and the tank sheet once flashing ends.
     */
    Image sheet;
    /** Image */
    Image currentImage, leftImage, rightImage, upImage, downImage;
    /**
     * Frames from the sheet's second row, shown on odd delay counts while state is 0 to make the
     * sprite flash; they are only ever cut from the shell sheet.
     */
    Image altLeftImage, altRightImage, altUpImage, altDownImage;
    /** Explosion */
    Image explosionImage;
    /** Frame width and height (subdivision of image) */
    int frameWidth, frameHeight;
    
    /**
     * Static scratch Graphics shared by all instances and used only to copy cells out of the
     * sheet; it is reset to null after each batch.
     */
    private static Graphics g = null;
    
    //~ Constructors ...............................................................................
    
    //===============================================================
    /**
     * Constructor. Sets the start position and loads the images.
     */
    //===============================================================
    ShellSprite()
    {
        // The start position is fixed here, while a respawn computes its position from the canvas
        // geometry instead.
        posX = 70;
        posY = 190;
        speed = 2;
        state = 0;
        // 40 paints of flashing; moveFlags 3 means facing up with the 0x10 moving bit clear, so
        // the sprite stays still until that bit is set.
        delay = 40;
        moveFlags = 3;
        // Load images
        try {
            sheet = Image.createImage("/tank_shell.png");
            // The sheet is read as 4 columns (left, right, up, down) by 2 rows (normal,
            // alternate), so a 64x32 sheet gives 16x16 frames.
            frameWidth = sheet.getWidth()/4;
            frameHeight = sheet.getHeight()/2;
            // Each frame is a mutable frame-sized image into which the whole sheet is drawn at a
            // negative offset, so only the wanted cell falls inside it; the right frame, for
            // example, is drawn at -frameWidth.
            leftImage = Image.createImage(frameWidth, frameHeight);
            g = leftImage.getGraphics();
            g.drawImage(sheet, 0, 0, Graphics.TOP | Graphics.LEFT);
            rightImage = Image.createImage(frameWidth, frameHeight);
            g = rightImage.getGraphics();
            g.drawImage(sheet, -frameWidth, 0, Graphics.TOP | Graphics.LEFT);
            upImage = Image.createImage(frameWidth, frameHeight);
            g = upImage.getGraphics();
            g.drawImage(sheet, -frameWidth*2, 0, Graphics.TOP | Graphics.LEFT);
            downImage = Image.createImage(frameWidth, frameHeight);
            g = downImage.getGraphics();
            g.drawImage(sheet, -frameWidth*3, 0, Graphics.TOP | Graphics.LEFT);
            altLeftImage = Image.createImage(frameWidth, frameHeight);
            g = altLeftImage.getGraphics();
            // A vertical offset of -frameHeight selects the second row for the alternate frames.
            g.drawImage(sheet, 0, -frameHeight, Graphics.TOP | Graphics.LEFT);
            altRightImage = Image.createImage(frameWidth, frameHeight);
            g = altRightImage.getGraphics();
            g.drawImage(sheet, -frameWidth, -frameHeight, Graphics.TOP | Graphics.LEFT);
            altUpImage = Image.createImage(frameWidth, frameHeight);
            g = altUpImage.getGraphics();
            g.drawImage(sheet, -frameWidth*2, -frameHeight, Graphics.TOP | Graphics.LEFT);
            altDownImage = Image.createImage(frameWidth, frameHeight);
            g = altDownImage.getGraphics();
            g.drawImage(sheet, -frameWidth*3, -frameHeight, Graphics.TOP | Graphics.LEFT);
            g = null;
            // Up matches the direction 3 set in moveFlags above.
            currentImage = upImage;
            explosionImage = Image.createImage("/explode.png");
        } catch (Exception e) {
            System.out.println(e);
        }
    }
    
    //~ Methods ....................................................................................
    
    //===============================================================
    /**
     * Run method called from an instance of Thread.
     */
    //===============================================================
    public void run()
    {
    }
    
    //===============================================================
    /**
     * Draw the sprite with the given <code>Graphics.</code>
     * Movement is based on the direction of the sprite.
     * @param  graphics  The graphics that the sprite should be drawn to
     */
    //===============================================================
    synchronized void paint( Graphics graphics )
    {
        // These default to the whole frame at the old position. A successful step narrows them to
        // the strip it uncovered: moving left from posX 50 with speed 2 and width 16 gives posX 48
        // and a 2-pixel erase at x 64. A blocked step keeps the full frame, which the draw below
        // repaints.
        int sx = posX, sy = posY;
        int sw = frameWidth, sh = frameHeight;
        
        // black, used to erase the old position
        graphics.setColor(0);
        // Tank is moving and not exploded, so change its position
        if (((moveFlags & 0x10) > 0) && (state < 7)) {
            // Directions are 1 left, 2 right, 3 up, 4 down; any other value neither moves the
            // sprite nor changes its frame.
            switch (moveFlags & 0xf) {
                case 1 :
                    currentImage = leftImage;
                    if (posX > Tank.canvas.offsetX && !isBlocked()) {
                        posX -= speed;
                        sx = posX + frameWidth;
                        sy = posY;
                        sw = speed;
                        sh = frameHeight;
                    }
                    break;
                case 2 :
                    currentImage = rightImage;
                    // offsetX + playWidth - frameWidth is the largest x at which the whole frame
                    // still fits in the play area.
                    if (posX < Tank.canvas.offsetX + Tank.canvas.playWidth-frameWidth
                      && !isBlocked()) {
                        posX += speed;
                        sx = posX - speed;
                        sy = posY;
                        sw = speed;
                        sh = frameHeight;
                    }
                    break;
                case 3 :
                    currentImage = upImage;
                    if (posY > Tank.canvas.offsetY && !isBlocked()) {
                        posY -= speed;
                        sx = posX;
                        sy = posY + frameHeight;
                        sw = frameWidth;
                        sh = speed;
                    }
                    break;
                case 4 :
                    currentImage = downImage;
                    if (posY < Tank.canvas.offsetY + Tank.canvas.playHeight-frameHeight
                      && !isBlocked()) {
                        posY += speed;
                        sx = posX;
                        sy = posY - speed;
                        sw = frameWidth;
                        sh = speed;
                    }
                    break;
            }
            // erase old shell position
            graphics.fillRect(sx, sy, sw, sh);
        }
        
        // With delay starting at 40, odd counts show the alternate frame and even counts the
        // normal one, so the sprite alternates for 40 paints. The tank sheet is loaded on the
        // paint where delay reaches 0.
        if (state == 0) { // starting
            if (delay > 0) { // a brief time to flash when starting
                if ((delay & 1) > 0) {
                    switch (moveFlags & 0xf) {
                        case 1 :
                            currentImage = altLeftImage;
                            break;
                        case 2 :
                            currentImage = altRightImage;
                            break;
                        case 3 :
                            currentImage = altUpImage;
                            break;
                        case 4 :
                            currentImage = altDownImage;
                            break;
                    }
                } else {
                    switch (moveFlags & 0xf) {
                        case 1 :
                            currentImage = leftImage;
                            break;
                        case 2 :
                            currentImage = rightImage;
                            break;
                        case 3 :
                            currentImage = upImage;
                            break;
                        case 4 :
                            currentImage = downImage;
                            break;
                    }
                }
                --delay;
            } else {
                // end flashing status, load the tank images
                try {
                    // The tank sheet is cut with the frame size measured from the shell sheet, so
                    // both sheets must use the same cell size; only its first row is taken.
                    sheet = Image.createImage("/tanks.png");
                    leftImage = Image.createImage(frameWidth, frameHeight);
                    g = leftImage.getGraphics();
                    g.drawImage(sheet, 0, 0, Graphics.TOP | Graphics.LEFT);
                    rightImage = Image.createImage(frameWidth, frameHeight);
                    g = rightImage.getGraphics();
                    g.drawImage(sheet, -frameWidth, 0, Graphics.TOP | Graphics.LEFT);
                    upImage = Image.createImage(frameWidth, frameHeight);
                    g = upImage.getGraphics();
                    g.drawImage(sheet, -frameWidth*2, 0, Graphics.TOP | Graphics.LEFT);
                    downImage = Image.createImage(frameWidth, frameHeight);
                    g = downImage.getGraphics();
                    g.drawImage(sheet, -frameWidth*3, 0, Graphics.TOP | Graphics.LEFT);
                    g = null;
                } catch (Exception e) {
                    System.out.println(e);
                }
                // Leaving state 0 ends flashing, and from now on the final else branch draws the
                // sprite.
                state = 1;
                switch (moveFlags & 0xf) {
                    case 1 :
                        currentImage = leftImage;
                        break;
                    case 2 :
                        currentImage = rightImage;
                        break;
                    case 3 :
                        currentImage = upImage;
                        break;
                    case 4 :
                        currentImage = downImage;
                        break;
                }
            }
            graphics.drawImage(currentImage, posX, posY, Graphics.TOP | Graphics.LEFT);
        } else if (state == 7) {
            graphics.drawImage(explosionImage, posX, posY, Graphics.TOP | Graphics.LEFT);
            if (delay > 0) {
                --delay;
            } else {
                // delay is done so draw it gone
                graphics.fillRect(posX, posY, explosionImage.getWidth(), explosionImage.getHeight());
                // Respawning needs more than one life left. At exactly one life lost is set
                // instead, and state stays 7 with delay 0, so every later paint redraws and blacks
                // out the explosion and sets lost again.
                if (Tank.canvas.lives > 1) {
                    --Tank.canvas.lives;  // decrement a life
                    // reload the shell images
                    try {
                        // The shell frames, including the alternate row, are rebuilt because the
                        // tank sheet replaced the normal frames when flashing ended.
                        sheet = Image.createImage("/tank_shell.png");
                        leftImage = Image.createImage(frameWidth, frameHeight);
                        g = leftImage.getGraphics();
                        g.drawImage(sheet, 0, 0, Graphics.TOP | Graphics.LEFT);
                        rightImage = Image.createImage(frameWidth, frameHeight);
                        g = rightImage.getGraphics();
                        g.drawImage(sheet, -frameWidth, 0, Graphics.TOP | Graphics.LEFT);
                        upImage = Image.createImage(frameWidth, frameHeight);
                        g = upImage.getGraphics();
                        g.drawImage(sheet, -frameWidth*2, 0, Graphics.TOP | Graphics.LEFT);
                        downImage = Image.createImage(frameWidth, frameHeight);
                        g = downImage.getGraphics();
                        g.drawImage(sheet, -frameWidth*3, 0, Graphics.TOP | Graphics.LEFT);
                        altLeftImage = Image.createImage(frameWidth, frameHeight);
                        g = altLeftImage.getGraphics();
                        g.drawImage(sheet, 0, -frameHeight, Graphics.TOP | Graphics.LEFT);
                        altRightImage = Image.createImage(frameWidth, frameHeight);
                        g = altRightImage.getGraphics();
                        g.drawImage(sheet, -frameWidth, -frameHeight, Graphics.TOP | Graphics.LEFT);
                        altUpImage = Image.createImage(frameWidth, frameHeight);
                        g = altUpImage.getGraphics();
                        g.drawImage(sheet, -frameWidth*2, -frameHeight, Graphics.TOP | Graphics.LEFT);
                        altDownImage = Image.createImage(frameWidth, frameHeight);
                        g = altDownImage.getGraphics();
                        g.drawImage(sheet, -frameWidth*3, -frameHeight, Graphics.TOP | Graphics.LEFT);
                        g = null;
                    } catch (Exception e) {
                        System.out.println(e);
                    }
                    // This centres the sprite near the middle of the bottom edge: with offsetX 0,
                    // playWidth 176 and frameWidth 16, x is 88 - 16 - 16 - 2 = 54, and y sits 2
                    // pixels above the bottom.
                    posX = Tank.canvas.offsetX + Tank.canvas.playWidth/2 - 16 - frameWidth - 2;
                    posY = Tank.canvas.offsetY + Tank.canvas.playHeight - frameHeight - 2;
                    // These restore the constructor's values, so the respawned sprite flashes
                    // again for 40 paints, facing up and not moving.
                    state = 0;
                    delay = 40;
                    moveFlags = 3;
                    currentImage = upImage;
                } else {
                    Tank.canvas.lost = true;
                }
            }
        } else { // any other state
            graphics.drawImage(currentImage, posX, posY, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    //===============================================================
    /**
     * Checks for collisions between the sprite and any non-empty tiles
     * in the canvas tile grid, in the sprite's direction.
     * @return true if the sprite will collide with something at its next move
     */
    //===============================================================
    boolean isBlocked()
    {
        // Positions are made relative to the play area, which is treated as a grid of 4x4-pixel
        // cells with playWidth/4 cells per row, stored row by row in tileGrid.
        int blockChk = 0;
        int fixX = posX - Tank.canvas.offsetX;
        int fixY = posY - Tank.canvas.offsetY;
        
        switch (moveFlags & 0xf) {
            case 1 :
                // Hitting the edge returns at once, before any grid index is computed, so the scan
                // below never starts from a column left of the play area.
                if ((fixX-speed) <= 0) {
                    return true;
                }
                // Scans one column, the one just left of the sprite after a step, from row fixY/4
                // to row (fixY+frameHeight)/4, moving one grid row per pass. With fixX 20, speed
                // 2, fixY 40, height 16 and playWidth 176, that is column 4, rows 10 to 14,
                // indices 444 to 620 in steps of 44.
                for (int i=(fixY/4)*(Tank.canvas.playWidth/4)+
                  ((fixX-speed)/4);
                  i<=((fixY+frameHeight)/4)*(Tank.canvas.playWidth/
                  4)+((fixX-speed)/4);
                  i+=(Tank.canvas.playWidth/4)) {
                    if (Tank.canvas.tileGrid[i] != 0) {
                        blockChk =1;
                        break;
                    }
                }
                break;
            case 2 :
                // The column checked lies speed pixels past the right edge of the frame.
                if ((fixX+frameWidth+speed) >= Tank.canvas.playWidth) {
                    return true;
                }
                for (int i=(fixY/4)*(Tank.canvas.playWidth/4)+
                  ((fixX+frameWidth+speed)/4);
                  i<=((fixY+frameHeight)/4)*(Tank.canvas.playWidth/
                  4)+((fixX+frameWidth+speed)/4);
                  i+=Tank.canvas.playWidth/4) {
                    if (Tank.canvas.tileGrid[i] != 0) {
                        blockChk = 1;
                        break;
                    }
                }
                break;
            case 3 :
                if ((fixY-speed) <= 0) {
                    return true;
                }
                // Up and down scan a single grid row, stepping one cell at a time from column
                // fixX/4 to column (fixX+frameWidth)/4.
                for (int i=((fixY-speed)/4)*(Tank.canvas.playWidth/4)+
                  (fixX/4);
                  i<=((fixY-speed)/4)*(Tank.canvas.playWidth/4)+
                  ((fixX+frameWidth)/4);i++) {
                    if (Tank.canvas.tileGrid[i] != 0) {
                        blockChk = 1;
                        break;
                    }
                }
                break;
            case 4 :
                // The row checked lies speed pixels below the frame's bottom edge.
                if ((fixY+frameHeight+speed) >= Tank.canvas.playHeight) {
                    return true;
                }
                for (int i=((fixY+frameHeight+speed)/4)*(Tank.canvas.playWidth/
                  4)+(fixX/4);
                  i<=((fixY+frameHeight+speed)/4)*(Tank.canvas.playWidth/
                  4)+((fixX+frameWidth)/4);i++) {
                    if (Tank.canvas.tileGrid[i] != 0) {
                        blockChk = 1;
                        break;
                    }
                }
                break;
        }
        // The break inside each loop only leaves the for loop. The flag records whether any
        // scanned cell was non-zero.
        return (blockChk>0);
    }
}
