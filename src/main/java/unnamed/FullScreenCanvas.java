/*
 * Canvas base that turns on full-screen mode and holds the screen listener.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

public abstract class FullScreenCanvas extends Canvas
{

    public ScreenListener listener;

    public FullScreenCanvas(Display parent)
    {
        setFullScreenMode(true);
    }
}
