/*
 * Runs the Karamoke MIDlet inside a MicroEmulator with no window and checks its screens by reading
 * pixels from the emulator's display image. host sets up the emulator once for the class, and
 * create builds a fresh MIDlet for each test. startBehindCheck copies the loading steps into the
 * MIDlet's fields through reflection, so most tests begin at the menu. Keys go onto the display's
 * event queue, and painting happens on other threads, so every check polls through await. destroy
 * ends a MIDlet that is still running after each test.
 */
package com.daldanor.karamoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

import unnamed.BitmapFont;
import unnamed.MenuScreen;
import unnamed.PlaybackScreen;
import unnamed.Resources;
import unnamed.SongParser;

/**
 * Karamoke in MicroEmulator without a window, on its 176 x 220 screen, with the placeholder art's
 * flat colours. The song check refuses, so every job but the start begins behind it.
 */
public class KaramokeTest {

    /**
     * Plain 24-bit RGB values, because pixel masks off the alpha byte before comparing.
     */
    private static final int REGULAR = 0x1a237e, BOLD = 0xc62828, ITEM = 0x3949ab, FOCUS = 0xffa000,
                    LOADING = 0x888888, ICON = 0x555555, BAR = 0xa62e3e, PROGRESS = 0x09c200, WHITE = 0xffffff,
                    YELLOW = 0xffd52a;

    /**
     * One static component shared by every test; host registers it as the emulator's display
     * component, and pixel reads its image.
     */
    private static final NoUiDisplayComponent screen = new NoUiDisplayComponent();

    private Karamoke karamoke;

    private Display display;

    /**
     * Collects each level given to the VolumeControl from recordVolume, in order; JUnit makes a
     * new instance for each test, so the list starts empty.
     */
    private final List<Integer> levels = new ArrayList<Integer>();

    /** Does MicroEmulator's part, as org.microemu.app.Headless does, with the jar's descriptor. */
    @BeforeClass
    public static void host() throws Exception
    {
        // Builds the emulator's display, input and font pieces from its J2SE implementations, with
        // the shared screen as the display component.
        EmulatorContext context = new EmulatorContext()
        {
            private final InputMethod inputMethod = new J2SEInputMethod();

            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);

            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return screen; }

            public InputMethod getDeviceInputMethod() { return inputMethod; }

            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }

            public FontManager getDeviceFontManager() { return fontManager; }

            public InputStream getResourceAsStream(String name)
            {
                // Loads resources through the current MIDlet's class, so this only works once
                // create has called setCurrentMIDlet.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) { return false; }
        };
        // The instance initializer reads the manifest into the descriptor before initParams runs;
        // the path is relative, so tests must run from the project root.
        Common emulator = new Common(context)
        {
            {
                jad.read(new FileInputStream("src/main/resources/META-INF/MANIFEST.MF"));
            }
        };
        // Passes the options the emulator would take on its command line, with record stores kept
        // in memory.
        emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system")),
                        new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
    }

    /** Creates the MIDlet in a context of its own, as the emulator's Common.startMidlet does. */
    private void create()
    {
        // The MIDlet constructor runs with a thread context set, and the context is cleared
        // afterwards so that later lookups go through the MIDlet itself.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        karamoke = new Karamoke();
        MIDletBridge.setThreadMIDletContext(null);
        MIDletBridge.setCurrentMIDlet(karamoke);
        display = Display.getDisplay(karamoke);
    }

    /** Begins behind the song check, with the state that Karamoke.run leaves after MenuScreen.loadSplash. */
    private MenuScreen startBehindCheck() throws Exception
    {
        create();
        // Set directly here because Karamoke.run is never called on this path.
        karamoke.display = display;
        BitmapFont font = new BitmapFont(Resources.loadImage(karamoke, "font"));
        set("lyricRenderer", font);
        MenuScreen splash = new MenuScreen(display, MenuScreen.STATE_SPLASH);
        splash.setImages(new Image[] { Resources.loadImage(karamoke, "screen-splash") });
        // The returned level is also what the menu shows as volume bars; a player without
        // VolumeControl gives -1.
        short volume = karamoke.loadMusic(Resources.openStream(karamoke, "/song.kar"));
        set("volumeLevel", volume);
        display.setCurrent(splash);
        SongParser parser = new SongParser(new DataInputStream(Resources.openStream(karamoke, "/song.kar")), font, splash.getWidth() - 8);
        set("lines", parser.layout);
        set("minDuration", parser.getDuration());
        set("title", parser.titleLayout);
        set("tickExact", parser.tickExact);
        // Prefetches the player so that choosing Sing! can start it at once.
        player().prefetch();
        MenuScreen menu = MenuScreen.createMenu(karamoke, display, volume, parser.titleLayout, font);
        menu.listener = karamoke;
        display.setCurrent(menu);
        set("loaded", true);
        // The Sing! item in FOCUS shows the menu has been painted; 109 is the fifth volume bar (85
        // + 4 × 6).
        awaitPixel(88, 190, FOCUS);
        awaitPixel(109, 10, BAR); // the menu's paint draws the volume bars last
        return menu;
    }

    @After
    public void destroy() throws Exception
    {
        // The exit and refused-check tests have already cleared the context, so destroyApp is only
        // called on a MIDlet that is still running.
        if (MIDletBridge.getMIDletContext(karamoke) != null)
        {
            MIDletBridge.getMIDletAccess(karamoke).destroyApp(true);
        }
    }

    @Test
    public void startShowsLoadingScreenThenSongCheckRefusesAndMidletEnds() throws Exception
    {
        create();
        // A one-element array lets the lambda record a result; the |= keeps it true once any
        // repaint has shown the loading screen.
        final boolean[] loadingShown = new boolean[1];
        DisplayRepaintListener loading = image -> loadingShown[0] |= display.getCurrent() instanceof MenuScreen
                        && pixel(88, 110) == LOADING && pixel(20, 110) == WHITE;
        screen.addDisplayRepaintListener(loading);
        MIDletBridge.getMIDletAccess(karamoke).startApp();

        // Startup runs on another thread, so the test waits for the error Alert to become current.
        await(() -> display.getCurrent() instanceof Alert);
        Alert alert = (Alert) display.getCurrent();
        assertEquals(AlertType.ERROR, alert.getType());
        assertNotNull(alert.getString());
        assertTrue(loadingShown[0]);
        // The MIDlet ends on its own after the Alert, which clears its context.
        await(() -> MIDletBridge.getMIDletContext(karamoke) == null);
        screen.removeDisplayRepaintListener(loading);
    }

    @Test
    public void menuShowsCentredTitleVolumeAndFocusedItem() throws Exception
    {
        startBehindCheck();
        // "Test Song" is 51 pixels wide: centred on 88, from 63 to 113
        assertEquals(REGULAR, pixel(63, 20));
        assertEquals(REGULAR, pixel(112, 27));
        assertEquals(WHITE, pixel(62, 20));
        assertEquals(WHITE, pixel(113, 27));
        assertEquals(ICON, pixel(70, 10));
        // Five bars 6 pixels apart at x 85, 91, 97, 103 and 109, all filled at the starting level
        // of five.
        for (int bar = 0; bar < 5; bar++)
        {
            assertEquals(BAR, pixel(85 + bar * 6, 10));
        }
        assertEquals(FOCUS, pixel(88, 190)); // Sing!
        assertEquals(ITEM, pixel(88, 202)); // Resume
        assertEquals(ITEM, pixel(88, 214)); // Exit
    }

    @Test
    public void upAndDownMoveFocusWrappingAtBothEnds() throws Exception
    {
        MenuScreen menu = startBehindCheck();
        // UP from Sing!, item 0, wraps to Exit, item 2, at y 214.
        press(Canvas.UP);
        awaitPixel(88, 214, FOCUS);
        assertEquals(2, menu.selected);
        assertEquals(ITEM, pixel(88, 190));
        press(Canvas.DOWN);
        awaitPixel(88, 190, FOCUS);
        assertEquals(0, menu.selected);
        press(Canvas.DOWN);
        awaitPixel(88, 202, FOCUS);
        assertEquals(1, menu.selected);
        assertEquals(ITEM, pixel(88, 190));
    }

    @Test
    public void leftAndRightSetVolumeOnMenuAndWhileSinging() throws Exception
    {
        startBehindCheck();
        recordVolume();
        press(Canvas.LEFT);
        // One LEFT drops five bars to four, so x 109 turns white while 103 stays filled; four bars
        // give level 4 × 20 = 80.
        awaitPixel(109, 10, WHITE);
        assertEquals(BAR, pixel(103, 10));
        assertEquals(Arrays.asList(80), levels);

        // Waiting for "Sing" in BOLD means the song is playing when RIGHT is pressed; five bars
        // then set 100.
        sing(BOLD);
        press(Canvas.RIGHT);
        awaitPixel(49, 10, BAR); // the fifth of the playback screen's bars
        assertEquals(Arrays.asList(80, 100), levels);
        // KEY_POUND leaves playback, and waiting for the menu keeps destroy from running in the
        // middle of that change.
        pressKey(Canvas.KEY_POUND);
        await(() -> display.getCurrent() instanceof MenuScreen);
    }

    @Test
    public void volumeStaysWithinOneAndFiveAndWithoutVolumeControlNeverChanges() throws Exception
    {
        startBehindCheck();
        recordVolume();
        // RIGHT at five bars records nothing; six LEFTs record 80, 60, 40 and 20, and the last two
        // stop at one bar.
        press(Canvas.RIGHT);
        for (int i = 0; i < 6; i++)
        {
            press(Canvas.LEFT);
        }
        awaitPixel(85, 10, BAR);
        await(() -> pixel(91, 10) == WHITE);
        assertEquals(Arrays.asList(80, 60, 40, 20), levels);
        assertEquals((short) 1, get(karamoke, "volumeLevel"));

        // a player without VolumeControl: loadMusic gives -1
        set("volumeControl", null);
        set("volumeLevel", (short) -1);
        // Resume, then any key, rebuilds the menu from volumeLevel, which is now -1.
        press(Canvas.DOWN);
        press(Canvas.FIRE); // Resume, and back to a menu made with level -1
        awaitPixel(88, 110, LOADING);
        press(Canvas.FIRE);
        awaitPixel(88, 190, FOCUS);
        assertEquals(WHITE, pixel(85, 5)); // no bars
        // With no VolumeControl, LEFT and RIGHT on the menu and during playback must add nothing
        // to levels.
        press(Canvas.LEFT);
        press(Canvas.RIGHT);
        press(Canvas.FIRE);
        await(() -> display.getCurrent() instanceof PlaybackScreen);
        press(Canvas.RIGHT);
        press(Canvas.LEFT);
        pressKey(Canvas.KEY_POUND);
        await(() -> display.getCurrent() instanceof MenuScreen);
        assertEquals((short) -1, get(karamoke, "volumeLevel"));
        assertEquals(Arrays.asList(80, 60, 40, 20), levels);
    }

    @Test
    public void singShowsTwoPagesBoldensWordsAtTheirTimesAndReturnsRewound() throws Exception
    {
        startBehindCheck();
        // Taken before FIRE, so each elapsed time below is at least the real time since the song
        // started.
        long sing = System.currentTimeMillis();
        press(Canvas.FIRE);
        await(() -> display.getCurrent() instanceof PlaybackScreen);
        PlaybackScreen playback = (PlaybackScreen) display.getCurrent();
        awaitPixel(60, 24, REGULAR); // "Sing" on the current page
        awaitPixel(68, 115, REGULAR); // "of" on the next page
        await(() -> player().getState() == Player.STARTED);

        // The three words of the first line: each must turn BOLD no sooner than its start time
        // after Sing!.
        int[][] words = { { 60, 500 }, { 86, 1000 }, { 95, 1500 } }; // x on the first line, start ms
        for (int[] word : words)
        {
            awaitPixel(word[0], 24, BOLD);
            assertTrue(System.currentTimeMillis() - sing >= word[1]);
        }
        // Waiting for REGULAR first tells page 2's "of" apart from page 1's bold pixels at the
        // same spot.
        awaitPixel(68, 24, REGULAR); // page 2 has become current
        awaitPixel(68, 24, BOLD);
        assertTrue(System.currentTimeMillis() - sing >= 2000);

        // page 3 starts 10 s after the last word: the countdown runs out before its first word
        awaitPixel(65, 24, REGULAR);
        // 5.8 s of 13.5 s have passed: the progress bar, 66 pixels from x 80, is partly filled
        assertEquals(PROGRESS, pixel(81, 10));
        assertNotEquals(PROGRESS, pixel(145, 10));
        // countdown is read from the screen's own field; it must reach 0 while page 3's first word
        // is still REGULAR.
        await(() -> (Short) get(playback, "countdown") == 0);
        assertEquals(REGULAR, pixel(65, 24));
        awaitPixel(65, 24, BOLD);
        assertTrue(System.currentTimeMillis() - sing >= 12500);

        // The song ends at 13500 ms, and the screen then returns to the menu by itself.
        await(() -> display.getCurrent() instanceof MenuScreen);
        assertTrue(System.currentTimeMillis() - sing >= 13500);
        assertRewound();
    }

    @Test
    public void starPausesAndResumesMusicAndWordsAndPoundReturnsRewound() throws Exception
    {
        startBehindCheck();
        PlaybackScreen playback = sing(REGULAR);
        // startTime stays -1 until playback has begun timing the words.
        await(() -> (Long) get(playback, "startTime") != -1);
        long start = (Long) get(playback, "startTime");
        pressKey(Canvas.KEY_STAR);
        await(() -> player().getState() != Player.STARTED);
        Thread.sleep(200); // a word that was already due is drawn
        // Snapshots the word pixels after pausing; two seconds later they must be unchanged, so no
        // word advanced while paused.
        int[] sung = { pixel(60, 24), pixel(86, 24), pixel(95, 24), pixel(68, 115) };
        Thread.sleep(2000);
        // Comparing as strings puts both arrays in the failure message.
        assertEquals(Arrays.toString(sung), Arrays.toString(new int[] { pixel(60, 24), pixel(86, 24), pixel(95, 24), pixel(68, 115) }));
        assertNotEquals(Player.STARTED, player().getState());

        pressKey(Canvas.KEY_STAR);
        await(() -> player().getState() == Player.STARTED);
        awaitPixel(95, 24, BOLD);
        assertTrue((Long) get(playback, "startTime") - start >= 1000); // the paused span is left out

        // Pausing before POUND checks that a paused song still returns to the menu rewound.
        pressKey(Canvas.KEY_STAR); // paused, the song cannot end by itself
        await(() -> player().getState() != Player.STARTED);
        pressKey(Canvas.KEY_POUND);
        await(() -> display.getCurrent() instanceof MenuScreen);
        assertRewound();
    }

    @Test
    public void hidingPausesShowingResumesAndHidingWhilePausedQuits() throws Exception
    {
        startBehindCheck();
        PlaybackScreen playback = sing(REGULAR);
        await(() -> (Long) get(playback, "startTime") != -1);
        playback.hideNotify(); // before the first word
        await(() -> player().getState() != Player.STARTED);
        playback.showNotify();
        await(() -> player().getState() == Player.STARTED);

        // page 3 waits behind the last word of page 2 for a third of its 10 s: shown again then, the
        // screen highlights no word of page 3 but its first
        awaitPixel(95, 24, BOLD);
        awaitPixel(68, 24, REGULAR);
        // x 82 is the second word of page 2, so page 3 is now waiting behind its last word.
        awaitPixel(82, 24, BOLD);
        playback.hideNotify();
        playback.showNotify();
        awaitPixel(68, 115, YELLOW);
        assertNotEquals(BOLD, pixel(91, 24));

        pressKey(Canvas.KEY_STAR);
        await(() -> player().getState() != Player.STARTED);
        // Hiding while paused leaves playback and returns to a rewound menu.
        playback.hideNotify();
        await(() -> display.getCurrent() instanceof MenuScreen);
        assertRewound();
    }

    @Test
    public void resumeItemShowsResumeScreenUntilAnyKey() throws Exception
    {
        startBehindCheck();
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        awaitPixel(88, 110, LOADING);
        // Grey at the centre but white at x 20 tells the resume screen apart from the loading
        // screen, which has the same centre colour.
        assertEquals(WHITE, pixel(20, 110));
        assertEquals(MenuScreen.STATE_RESUME, ((MenuScreen) display.getCurrent()).state);
        // NUM5 stands for any key that leaves the resume screen.
        pressKey(Canvas.KEY_NUM5);
        awaitPixel(88, 190, FOCUS);
        assertEquals(MenuScreen.STATE_MENU, ((MenuScreen) display.getCurrent()).state);
    }

    @Test
    public void exitItemReleasesPlayerAndEndsMidlet() throws Exception
    {
        startBehindCheck();
        press(Canvas.UP);
        press(Canvas.FIRE);
        await(() -> MIDletBridge.getMIDletContext(karamoke) == null);
        // Below PREFETCHED means the player has been deallocated or closed, not just stopped.
        assertTrue(player().getState() < Player.PREFETCHED);
    }

    /** Chooses Sing! and waits for the first word, "Sing", drawn in the given colour. */
    private PlaybackScreen sing(int colour)
    {
        press(Canvas.FIRE);
        awaitPixel(60, 24, colour);
        return (PlaybackScreen) display.getCurrent();
    }

    private void assertRewound() throws Exception
    {
        // After the song ends or POUND is pressed, the player must be stopped and at media time 0.
        assertNotEquals(Player.STARTED, player().getState());
        assertEquals(0, player().getMediaTime());
    }

    /** Puts a VolumeControl that records its levels where loadMusic put the player's. */
    private void recordVolume() throws Exception
    {
        set("volumeControl", new VolumeControl()
        {
            // Records each level and returns it unchanged; getLevel always reports 0.
            public int setLevel(int level) { levels.add(level); return level; }

            public int getLevel() { return 0; }

            public void setMute(boolean mute) { }

            public boolean isMuted() { return false; }
        });
    }

    private void press(int gameAction)
    {
        // Turns the game action into the current Canvas's own key code, so the current screen must
        // be a Canvas.
        pressKey(((Canvas) display.getCurrent()).getKeyCode(gameAction));
    }

    /** Presses a key the way the emulator does: onto the display's event queue. */
    private void pressKey(int code)
    {
        // The key goes onto the display's queue, not straight to keyPressed, so its effects show
        // up later and tests await them.
        MIDletBridge.getMIDletAccess(karamoke).getDisplayAccess().keyPressed(code);
    }

    private Player player()
    {
        return (Player) get(karamoke, "player");
    }

    private void set(String field, Object value) throws Exception
    {
        // Looks only at fields declared by Karamoke itself, not by MIDlet or its superclasses.
        Field f = Karamoke.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(karamoke, value);
    }

    private static Object get(Object owner, String field)
    {
        try
        {
            // Uses the runtime class of owner, so the field must be declared on that exact class.
            Field f = owner.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.get(owner);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    private static int pixel(int x, int y)
    {
        J2SEMutableImage image = (J2SEMutableImage) screen.getDisplayImage();
        // Gives -1 until the display has painted once; the mask drops alpha so results compare
        // with the colour constants.
        return image == null ? -1 : ((BufferedImage) image.getImage()).getRGB(x, y) & 0xffffff;
    }

    private static void awaitPixel(int x, int y, int colour)
    {
        await(() -> pixel(x, y) == colour);
    }

    /** Waits for a condition with a generous bound: these machines are shared and noisy. */
    private static void await(BooleanSupplier condition)
    {
        // Tests the condition before the clock, so a condition that comes true passes even on the
        // last poll; otherwise it fails "timed out" after 30 s, polling every 10 ms.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                // Wraps the interrupt so that await can be used in lambdas and in methods that
                // declare no checked exceptions.
                throw new RuntimeException(e);
            }
        }
    }
}
