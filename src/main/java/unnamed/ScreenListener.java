/*
 * Callback through which a screen reports volume, pause and quit requests as a short code plus the
 * screen itself.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

public interface ScreenListener {
	
		public static final short VOL_DOWN = 1;
		public static final short VOL_UP = 2;
		public static final short QUIT = 10;
		public static final short PAUSED = 12;
		
		public void onStateChange(short commandID, Displayable screen);
}
