/*
 * A full-screen canvas whose painting and key handling depend on state: loading, splash, menu or
 * resume. Static factories build each state with the images it paints; loadSplash also reads the
 * song resource and rejects it if its check value fails. In the menu it draws the title, a
 * three-item menu cut from one strip image and a five-bar volume meter, and reports select and
 * volume keys to the listener. The dirty flag limits the full background to the first paint; later
 * partial repaints redraw only the menu band or the volume strip.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MenuScreen extends FullScreenCanvas
{

    public final static short STATE_LOADING = 0;

    public final static short STATE_MENU = 2;

    public final static short STATE_RESUME = 3;

    public final static short STATE_SPLASH = 1;

    // Flags
    public short state = -1; // Screen state

    /**
     * Cleared after the first full background paint and never set back, so later paints leave the
     * background as drawn.
     */
    private boolean dirty = true;

    /**
     * Menu index 0 to 2 in the menu state; in the loading state setImages stores half the image
     * height here.
     */
    public short selected = 0; // Used also for item index

    /**
     * Copy of the MIDlet's volume step; -1 hides the meter and blocks the left and right keys.
     */
    public short volume = 5;

    private int[] title;

    // Renderers
    public BitmapFont renderer;

    // Images
    private Image[] images;

    // Data
    public int songId; // Required for splash screen

    public MenuScreen(Display parent, short state)
    {
        super(parent);
        this.state = state;
    }

    public static final MenuScreen createLoading(MIDlet parent, Display display)
    {
        MenuScreen menuScreen = new MenuScreen(display, STATE_LOADING);
        menuScreen.setImages(new Image[] { Resources.loadImage(parent, "screen-loading") });
        return menuScreen;
    }

    /**
     * Same image and painting as loading; only the state differs, so a key press returns to the
     * menu.
     */
    public static final MenuScreen createResume(MIDlet parent, Display display)
    {
        MenuScreen m = createLoading(parent, display);
        m.state = STATE_RESUME;
        return m;
    }

    /**
     * Reads two integers from application properties, a key and the song id; a missing or
     * non-numeric one makes parseInt throw.
     */
    public static final MenuScreen loadSplash(MIDlet parent, Display display) throws Exception
    {
        int obfKey = Integer.parseInt(parent.getAppProperty(new String(new char[] {})));
        int songId = Integer.parseInt(parent.getAppProperty(new String(new char[] {})));
        DataInputStream dos = new DataInputStream(Resources.openStream(parent, "/" + songId));

        int[] data = new int[1024 * 2];

        // A song resource shorter than 2048 bytes makes readUnsignedByte throw before the check.
        for (int i = 0; i < data.length; i++)
        {
            data[i] = dos.readUnsignedByte();
        }
        dos.close();

        // the song id must match the checksum of the first 2048 bytes
        int checksum = 0;
        // Each of the first 1024 bytes is XORed with the byte 1024 further on and with the key,
        // and the sum must equal the song id; e.g. bytes 3 and 5 with key 1 add 3^5^1 = 7.
        for (int i = 0; i < data.length / 2; i++)
        {
            checksum += ((data[i] ^ data[1024 + i] ^ obfKey));
        }
        if (songId != checksum)
        {
            throw new Exception();
        }
        MenuScreen m;
        (m = new MenuScreen(display, STATE_SPLASH)).setImages(new Image[] { Resources.loadImage(parent, "screen-splash") });
        m.songId = songId;
        return m;
    }

    public static final MenuScreen createMenu(MIDlet parent, Display display, short volume, int[] title, BitmapFont renderer)
    {
        MenuScreen m = new MenuScreen(display, STATE_MENU);
        // paint reads these by index: 0 is the menu item strip, 1 the background, 2 the icon
        // sheet.
        m.setImages(new Image[] { Resources.loadImage(parent, "menus"), Resources.loadImage(parent, "screen-menu"), Resources.loadImage(parent, "icons") });
        m.volume = volume;
        m.renderer = renderer;
        m.setTitle(title);
        return m;
    }

    public final void setTitle(int[] title)
    {
        // A null title gets a fallback from the renderer; renderer must be set before this, as
        // createMenu does.
        this.title = title == null ? renderer.toIndices(new char[] {}, 0, -1) : title;
        // Trimmed to the screen width less 10 so the centred title fits.
        this.title = renderer.fitToWidth(this.title, getWidth() - 10);
    }

    public final void setImages(Image[] images)
    {
        this.images = images;
        if (state == STATE_LOADING)
        {
            // Only the loading state uses this slot; paint for that state does not read it.
            selected = (short) (images[0].getHeight() / 2);
        }
    }

    public final void paint(Graphics g)
    {
        switch (state)
        {
            case STATE_LOADING:
            case STATE_RESUME:
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.drawImage(images[0], getWidth() / 2 - images[0].getWidth() / 2, getHeight() / 2 - images[0].getHeight() / 2, Graphics.LEFT | Graphics.TOP);
            break;
            case STATE_SPLASH:
                if (dirty)
                {
                    g.setColor(255, 213, 42);
                    g.fillRect(0, 0, getWidth(), getHeight());
                    // The splash image sits at the bottom centre over a filled background.
                    g.drawImage(images[0], getWidth() / 2 - images[0].getWidth() / 2, getHeight() - images[0].getHeight(), Graphics.LEFT | Graphics.TOP);
                    dirty = false;
                }
            break;
            case STATE_MENU:
                int y;
                int itemHeight;
                if (dirty)
                {
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 0, getWidth(), getHeight());
                    g.drawImage(images[1], getWidth() / 2 - images[1].getWidth() / 2, getHeight() - images[1].getHeight(), Graphics.LEFT | Graphics.TOP); // Menu

                    int x = getWidth() / 2 - renderer.measure(title) / 2;
                    // The title sits at y 20 when the volume meter takes the top strip, or 10
                    // without it.
                    renderer.drawRun(g, title, 0, title.length, x, volume != -1 ? 20 : 10, false);
                    g.setClip(0, 0, getWidth(), getHeight());
                    if (volume != -1)
                    {
                        // The clip is a 22 by 16 window; the icon sheet is shifted 132 px left, so
                        // only the sheet's slice starting at x 132 shows as the speaker icon.
                        g.setClip(getWidth() / 2 - 26, 2, 22, 16);
                        g.drawImage(images[2], getWidth() / 2 - 26 - 132, 2, Graphics.LEFT | Graphics.TOP);
                        g.setClip(0, 0, getWidth(), getHeight());
                    }
                    dirty = false;
                }
                // draw the menu items
                y = getHeight() - images[0].getHeight() / 2;
                itemHeight = images[0].getHeight() / 6;

                g.setClip(getWidth() / 2 - images[0].getWidth() / 2, y, images[0].getWidth(), itemHeight * 3);

                // Clearing visible menu item (from dirty focus item).
                g.drawImage(images[0], getWidth() / 2 - images[0].getWidth() / 2, y, Graphics.LEFT | Graphics.TOP);

                // Draw dirty focus item
                g.setClip(getWidth() / 2 - images[0].getWidth() / 2, y + (itemHeight * selected), images[0].getWidth(), itemHeight);

                // Drawing the strip half its height higher puts band 3 plus selected under the
                // clip, e.g. selected 1 shows strip rows 80 to 100.
                g.drawImage(images[0], getWidth() / 2 - images[0].getWidth() / 2, y - images[0].getHeight() / 2, Graphics.LEFT | Graphics.TOP);

                // X position of the next volume bar
                int x;

                // If user not mute, draw
                if (volume != -1)
                {
                    g.setClip(0, 0, getWidth(), 20);
                    // Draw volume level
                    x = getWidth() / 2 - 26 + 22;
                    // Draw red bar by level
                    g.setColor(166, 46, 62);
                    for (int i = 0; i < volume; ++i)
                    {
                        g.fillRect(x, 4, 4, 12);
                        x += 6;
                    }
                    // Draw white bar
                    g.setColor(255, 255, 255);
                    for (int i = volume; i < 5; ++i)
                    {
                        g.fillRect(x, 4, 4, 12);
                        x += 6;
                    }
                }
                break;
        }
    }

    /**
     * The resume state sends select on any key. The menu wraps UP and DOWN over 0 to 2 and
     * repaints only the menu band. LEFT and RIGHT change this copy of the volume, with the same
     * bounds as the MIDlet, before notifying, so both stay in step.
     */
    public final void keyPressed(int keyCode)
    {
        switch (state)
        {
            case STATE_RESUME:
                // Execute Select command
                listener.onStateChange((short) 0, this);
            break;

            case STATE_MENU:
                switch (getGameAction(keyCode))
                {
                    case UP:
                        selected = (short) (selected > 0 ? selected - 1 : 2);
                        repaint(getWidth() / 2 - images[0].getWidth() / 2, getHeight() - images[0].getHeight() / 2, images[0].getWidth(), images[0].getHeight());
                        break;

                    case DOWN:
                        selected = (short) (selected < 2 ? selected + 1 : 0);
                        repaint(getWidth() / 2 - images[0].getWidth() / 2, getHeight() - images[0].getHeight() / 2, images[0].getWidth(), images[0].getHeight());
                        break;

                    case LEFT:
                        // If Volume Minus is Pressed and user not mute
                        if (this.volume > 1)
                        {
                            --this.volume;
                            listener.onStateChange(ScreenListener.VOL_DOWN, this);
                            repaint(0, 0, getWidth(), 20);
                        }
                        break;

                    case RIGHT:
                        // If Volume Plus is Pressed and user not mute
                        if (this.volume < 5 && this.volume != -1)
                        {
                            ++this.volume;
                            listener.onStateChange(ScreenListener.VOL_UP, this);
                            repaint(0, 0, getWidth(), 20);
                        }
                    break;

                    case FIRE:
                    // Execute Select command
                        listener.onStateChange((short) 0, this);
                    break;
                }
            break;
        }
    }
}
