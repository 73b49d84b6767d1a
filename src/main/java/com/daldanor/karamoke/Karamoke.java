/*
 * Starts a karaoke MIDlet: it shows a loading screen, then on a background thread loads a font,
 * checks and opens the song resource, builds a MIDI player and the lyric layout, and shows the
 * menu. It then acts as listener for the menu and playback screens, swapping screens, moving the
 * shared player between start, stop and rewind, and keeping a volume step of 1 to 5 that maps to
 * the player's 0 to 100 level. run is entered twice: once from a new thread to load, and later
 * through display.callSerially to start a song. A loading failure goes to showError, which frees
 * the player, briefly shows an alert and ends the MIDlet.
 */
package com.daldanor.karamoke;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.BitmapFont;
import unnamed.MenuScreen;
import unnamed.PlaybackScreen;
import unnamed.Resources;
import unnamed.ScreenListener;
import unnamed.SongParser;

public class Karamoke extends MIDlet implements ScreenListener, Runnable
{

    /**
     * One player serves every play of the song: quitting rewinds it rather than creating a new
     * one.
     */
    private Player player;

    /**
     * Null when the device offers no volume control; setLevel is only reached when volumeLevel is
     * 1 to 5, which loadMusic only allows when this is non-null.
     */
    private VolumeControl volumeControl;

    public Display display;

    /**
     * Step 1 to 5, times 20 gives the 0 to 100 level; -1 means no volume control and blocks both
     * volume keys.
     */
    private short volumeLevel = 5;

    private BitmapFont lyricRenderer;

    private int[] lines;

    private int[] title;

    /**
     * Picks which branch run takes; set only after loading succeeds, so a failed load never
     * reaches the playback branch.
     */
    private boolean loaded = false;

    /**
     * Duration in ms reported by the parser; getDurationMs uses it when the player's own duration
     * is shorter or unknown.
     */
    private long minDuration = -1;

    private boolean tickExact = false;

    public final void startApp() throws MIDletStateChangeException
    {
        // Stored before anything else because run, onStateChange and showError all use it.
        display = Display.getDisplay(this);

        MenuScreen loadingScreen = MenuScreen.createLoading(this, display);
        display.setCurrent(loadingScreen);

        // Loading runs on its own thread so startApp returns and the loading screen can paint.
        new Thread(this).start();

        // reduce memory by running GC
        System.gc();
    }

    public final void run()
    {
        if (!loaded)
        {
            try
            {
                // Any exception from here on, including the song check in loadSplash, ends in the
                // catch below.
                lyricRenderer = new BitmapFont(Resources.loadImage(this, "font"));
                // load splash screen with the song
                MenuScreen splashScreen = MenuScreen.loadSplash(this, display);

                // open the audio resource
                InputStream musicIS = Resources.openStream(this, "/" + splashScreen.songId);

                // load audio stream
                volumeLevel = loadMusic(musicIS);

                // show splash screen
                display.setCurrent(splashScreen);

                // lyrics display parser
                SongParser parser = new SongParser(new DataInputStream(Resources.openStream(this, "/" + splashScreen.songId)),
                                lyricRenderer, splashScreen.getWidth() - 8);
                // Lyric layout, title and timing come from a second stream over the same resource,
                // since the first one was handed to the player.
                this.lines = parser.layout;
                this.minDuration = parser.getDuration();
                this.title = parser.titleLayout;
                this.tickExact = parser.tickExact;

                // Prefetching now means the player has its resources ready when Sing! is chosen.
                player.prefetch();

                // create the main menu
                MenuScreen menuScreen = MenuScreen.createMenu(this, display, volumeLevel, title, lyricRenderer);
                menuScreen.listener = this;

                // show the menu
                display.setCurrent(menuScreen);

                loaded = true;
            }
            catch (Exception e)
            {
                // loadSplash throws an Exception with no message, so the alert then shows toString
                // instead of null.
                showError(e.getMessage() != null ? e.getMessage() : e.toString());
            }
            return;
        }
        else
        {
            // flush pending repaints of the playback screen
            PlaybackScreen playbackScreen = (PlaybackScreen) display.getCurrent();
            // Flushing pending paints first keeps repaint time out of the interval between the
            // timestamp and the audio start.
            playbackScreen.serviceRepaints();
            try
            {
                // start playback
                long now = System.currentTimeMillis();
                // The time is read right before start so the screen measures lyric progress from
                // the moment the audio begins.
                player.start();
                playbackScreen.startPlayback(now);
            }
            catch (Exception e)
            {
            // ignore
            }
            return;
        }
    }

    /**
     * Creates and realizes a MIDI player from the stream, then returns 5 when a VolumeControl
     * exists and -1 otherwise; the device's level is not set here, only on later volume changes.
     */
    public final short loadMusic(InputStream inputStream) throws Exception
    {
        // create the player from input stream
        player = Manager.createPlayer(inputStream, "audio/midi");

        player.realize();
        volumeControl = (VolumeControl) player.getControl("VolumeControl");
        return (short) (volumeControl != null ? 5 : -1);
    }

    public final void pauseApp()
    {
    }

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
    }

    /**
     * Command 0 is the select command from a menu screen; its meaning depends on the screen's
     * state and, in the menu, on selected.
     */
    public final void onStateChange(short commandID, Displayable source)
    {
        // When menu screen invokes a command
        if (source instanceof MenuScreen)
        {
            MenuScreen menuScreen = (MenuScreen) source;
            switch (menuScreen.state)
            {
                case MenuScreen.STATE_MENU:
                {
                    // selected is always 0 to 2 because MenuScreen wraps it.
                    if (commandID == 0)
                    {
                        switch (menuScreen.selected)
                        {
                            case 0: // Sing!
                            {
                                PlaybackScreen playbackScreen = PlaybackScreen.create(this,
                                                display,
                                                lines,
                                                lyricRenderer,
                                                volumeLevel,
                                                getDurationMs(),
                                                player,
                                                tickExact);
                                playbackScreen.listener = this;
                                // Added per play and removed on QUIT, so only the current playback
                                // screen gets player events.
                                player.addPlayerListener(playbackScreen);

                                display.setCurrent(playbackScreen);

                                // Runs run on the event thread after the screen switch; loaded is
                                // already true, so it takes the playback branch.
                                display.callSerially(this);
                            }
                                break;
                            case 1: // Resume
                            {
                                MenuScreen resumeScreen = MenuScreen.createResume(this, display);
                                resumeScreen.listener = this;
                                display.setCurrent(resumeScreen);
                            }
                            break;

                            case 2: // Exit
                                // A null reason means a normal exit: no alert, no delay.
                                showError(null);
                            break;
                        }
                    }
                    else if (commandID == ScreenListener.VOL_DOWN)
                    {
                        // If Volume Minus is Pressed and user not mute
                        if (volumeLevel > 1)
                        {
                            --volumeLevel;
                            volumeControl.setLevel(volumeLevel * 20); // Range
                            // 0 ~ 100
                        }
                    }
                    else if (commandID == ScreenListener.VOL_UP)
                    {
                        // If Volume Plus is Pressed and user not mute
                        if (volumeLevel != -1 && volumeLevel < 5)
                        {
                            ++volumeLevel;
                            volumeControl.setLevel(volumeLevel * 20); // Range
                            // 0 ~ 100
                        }
                    }
                }
                break;

                // Any key on the resume screen leads here and rebuilds the main menu.
                case MenuScreen.STATE_RESUME:
                {
                    MenuScreen mainMenu = MenuScreen.createMenu(this, display, volumeLevel, title, lyricRenderer);
                    mainMenu.listener = this;
                    display.setCurrent(mainMenu);
                }
                break;
            }
        }
        else if (source instanceof PlaybackScreen)
        {
            if (commandID == ScreenListener.QUIT)
            {
                PlaybackScreen playbackScreen = (PlaybackScreen) source;
                playbackScreen.stopPlayback();
                player.removePlayerListener(playbackScreen);

                // Rewinding after removing the listener means the playback screen gets no events
                // from the stop.
                rewind();

                MenuScreen menuScreen = MenuScreen.createMenu(this, display, volumeLevel, title, lyricRenderer);
                menuScreen.listener = this;
                display.setCurrent(menuScreen);
            }
            else if (commandID == ScreenListener.PAUSED)
            {
                togglePlayback();
            }
            else if (commandID == ScreenListener.VOL_DOWN)
            {
                // If Volume Minus is Pressed
                if (volumeLevel > 1)
                {
                    --volumeLevel;
                    volumeControl.setLevel(volumeLevel * 20); // Range 0 ~
                    // 100
                }
            }
            else if (commandID == ScreenListener.VOL_UP)
            {
                // If Volume Plus is Pressed and
                // user not mute
                if (volumeLevel != -1 && volumeLevel < 5)
                {
                    ++volumeLevel;
                    volumeControl.setLevel(volumeLevel * 20); // Range 0 ~
                    // 100
                }
            }
        }
    }

    /**
     * getDuration gives microseconds, or -1 when unknown; -1 / 1000 is 0, so the parser's minimum
     * wins. E.g. 180,000,000 µs gives 180,000 ms, kept if above minDuration.
     */
    public final int getDurationMs()
    {
        long duration = player.getDuration() / 1000L;
        duration = Math.max(duration, minDuration);
        return (int) duration;
    }

    public final void togglePlayback()
    {
        try
        {
            // if player is currently playing stop it
            if (player.getState() >= Player.STARTED)
            {
                player.stop();
            }
            else
            {
                // start playback
                player.start();
            }
        }
        catch (Exception e)
        {
        // ignore
        }
    }

    /**
     * Stops first if playing, then seeks to 0; a failing seek is ignored so the menu is still
     * shown.
     */
    public final void rewind()
    {
        try
        {
            // If player is currently playing stop it.
            if (player.getState() >= Player.STARTED)
            {
                player.stop();
            }
            try
            {
                player.setMediaTime(0L);
            }
            catch (Exception e)
            {
            // ignore
            }
        }
        catch (Exception e)
        {
        // ignore
        }
    }

    /**
     * Frees the player and ends the MIDlet; with a reason, it shows the alert over the current
     * screen and waits one second so the alert can appear before the MIDlet is destroyed.
     */
    private final void showError(String reason)
    {
        if (player != null)
        {
            player.deallocate();
        }

        if (reason != null)
        {
            Alert alert = new Alert("", reason, null, AlertType.ERROR);
            display.setCurrent(alert, display.getCurrent());

        try {
        Thread.sleep(1000); } catch(Exception e) { }
        }

        notifyDestroyed();
    }

}
