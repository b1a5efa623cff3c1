import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
*   The <code>AboutAlert</code> is invoked when the user chooses the 
*   About command from the game menu.
*/
//===================================================================
public class AboutAlert
{
	//~ Instance/static variables .......................................

		/** A brief 'about' string */
	private static String copyrightText = 
                "Copyright 2002 Example Games All Rights Reserved.\n";
    
    static Graphics g = null;

	private Displayable currentDisplayable;

	//~ Constructors ....................................................

	//===============================================================
	/**
	 *  Constructor method. Made private so that it cannot be called
	 *  outside the class.
	 */
	//===============================================================
	private AboutAlert()
	{
	}

	//===============================================================
	/**
	 *  Show the alert to the user.
	 *	@param display The main MIDlet display.
	 */
	//===============================================================
	public static void showAbout(Display display) {
		Alert alert = new Alert("Example Games" );
		// FOREVER keeps the alert up until the user dismisses it.
		alert.setTimeout(Alert.FOREVER);
        // The logo is only tried on displays with more than two colours. Two-colour screens show
        // text only.
        if (display.numColors() > 2) {
            String fileName = null;
            // The larger logo is used only when the canvas reports a large screen.
            if (Tank.canvas.largeScreen) {
                fileName = "/ic_logo.png";
            } else {
                fileName = "/ic_logo_s.png";
            }
            // A missing or unreadable logo leaves a text-only alert instead of aborting.
            try { alert.setImage(Image.createImage(fileName)); }
            catch(IOException e) {}
        }
		alert.setString(copyrightText);
		display.setCurrent(alert);
	}

}
