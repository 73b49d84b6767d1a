/*
 * Shows timed lyrics on a full-screen canvas. A flat int array is decoded page by page into word
 * records, and two pages are on screen at once. A background thread sleeps until each word's start
 * time, then repaints to highlight it. The `state` field picks what paint draws, and paint's cases
 * fall through, so lower states redraw more. Timing counts from startTime, which waitMs pushes
 * forward by each pause; startPlayback starts the thread once and stopPlayback ends it.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class PlaybackScreen extends FullScreenCanvas implements Runnable, PlayerListener{
	
	/**
	 * Static, so every instance waits and notifies on one monitor; it guards paused and running
	 * and lets setPaused and stopPlayback cut a pending wait short.
	 */
	public static final Object lock = new Object();
	private BitmapFont sprites;
	private int[] trackData;
	private int readPos = 0;
	
	private int[][] currentTracks;
	private int[][] nextTracks;
	
	private boolean paused = false;
	private boolean running = true;
	private boolean stopped = false;
	private boolean finished = false;
	
	/**
	 * What paint draws: -1 before the first paint, 0 whole page, 1 pages and icons, 2 volume bars,
	 * 3 countdown icon, 4 highlighted current word, 5 header plus highlight.
	 */
	private short state = -1;
	
	private int trackIndex = 0;
	private Thread thread;
	
	private long startTime = -1;
	private long elapsedMs;
	
	private int[] layoutY;
	
	private Image iconsImage;
	private Image artistImage;
	
	private short volume = 5;
	private short countdown = 5;
	
	private short barWidth = 20;
	private int durationMs = 0;
	private int barX = 0;
	private int rowHeight = 0;
	
	private boolean useMediaTime = false;
	
	public Player player;
	
	public static final PlaybackScreen create(MIDlet parent, Display display, int[] data, BitmapFont sprites, short volume, int durationMs, Player player, boolean tickExact) {
		return new PlaybackScreen(display, data, sprites, volume, durationMs, Resources.loadImage(parent, "icons"), player, Resources.loadImage(parent, "artist"), tickExact);
	}
	
	public PlaybackScreen(Display display, int[] data, BitmapFont sprites, short volume, int durationMs, Image iconsImage, Player player, Image artistImage, boolean tickExact) {
		super(display);
		this.trackData = data;
		this.sprites = sprites;
		this.volume = volume;
		this.iconsImage = iconsImage;
		this.artistImage = artistImage;
		this.durationMs = durationMs;
		currentTracks = decodeTracks();
		nextTracks = decodeTracks();
		thread = new Thread(this);
		this.player = player;
		// Rows share the height left after 42 fixed pixels; example: height 160 gives rowHeight 59
		// and layoutY {2, 20, 22, 79, 81, 140, 142}.
		rowHeight = (getHeight()-42)/2;		
		layoutY = new int[]{2, 20, 22, 20+rowHeight, 20+rowHeight+2, 20+rowHeight*2+2, 20+rowHeight*2+4};
	}		

	public final void showNotify() {
		if (state == -1)
			return;
		if (paused) {
			setState(5);
			setPaused(false);
		}		
	}
	
	public final void hideNotify() {
		if (stopped)
			return;
		// Without volume control, when already paused, or before the first paint, hiding is not
		// turned into a pause; quit is reported instead, except before the first paint.
		if (volume == -1 || paused || state == -1) {
			if (state != -1)
				listener.onStateChange(ScreenListener.QUIT, this);			
			return;
		}
		setPaused(true);
	}
	
	public final void paint(Graphics g) {
		switch (state) {
		// Layout is recomputed from the canvas size at first paint, then each case falls into the
		// next, so states -1 and 0 also draw everything case 1 draws.
		case -1:
			System.out.println("X:" + getWidth() + " Y:" + getHeight());
			rowHeight = (getHeight()-42)/2;		
			layoutY = new int[]{2, 20, 22, 20+rowHeight, 20+rowHeight+2, 20+rowHeight*2+2, 20+rowHeight*2+4};
			state = 0;
			drawHeader(g);
		case 0:
			if (artistImage != null) {
				g.setClip(2, layoutY[1], getWidth()-4, layoutY[5] - layoutY[1]);
				g.drawImage(artistImage, 0, layoutY[1], Graphics.TOP|Graphics.LEFT);
				g.setClip(0, 0, getWidth(), getHeight());
				g.setColor(0xffd52a);
				g.fillRect(0, layoutY[3], getWidth(), 2);				
			} else {				
				g.setColor(0xffffff);
				g.fillRect(2, layoutY[1], getWidth()-4, layoutY[3] - layoutY[1]);	
				g.fillRect(2, layoutY[4], getWidth()-4, layoutY[5] - layoutY[4]);	
			}
		case 1:
			drawTracks(g, currentTracks, 4, layoutY[2]-1, false, true);	
			if (nextTracks != null)
				drawTracks(g, nextTracks, 4, layoutY[4]+1, false, false);
			if (durationMs > 0)
				drawProgress(g);
			drawRightIcon(g);
			break;
		case 2:
			drawVolumeBars(g);
			break;
		case 3:
			drawRightIcon(g);
			break;
		case 5:
			drawHeader(g);
		case 4:
			drawCurrentNote(g, layoutY[2]-1);			
		}		
	}
	
	/**
	 * Only records with line index 0-3 are drawn, at x plus their left offset, one line pitch
	 * (cellHeight plus lineSpacing) further down per line index.
	 */
	private final void drawTracks(Graphics g, int[][] tracks, int x, int y, boolean bold, boolean first) {
		for (int i = 0; i < tracks.length; i++) {
			// 0 start-ms
			// 1 left
			// 2 width
			// 3 line index
			// 4+ text
			int[] track = tracks[i];
			if (track[3] < 4)
				sprites.drawRun(g, track, 4, track.length, x+track[1], y+track[3]*(sprites.cellHeight + sprites.lineSpacing), bold);				
		}
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0x000000);
	}
		
	private final void drawCurrentNote(Graphics g, int y) {
		int[] track = currentTracks[trackIndex];
		if (track[3] < 4)
			sprites.drawRun(g, track, 4, track.length, 4+track[1], y+track[3]*(sprites.cellHeight + sprites.lineSpacing), true);		
	}
	
	private final void drawHeader(Graphics g) {
		g.setColor(0xffd52a);
		g.fillRect(0, 0, getWidth(), getHeight());
		
		int barStart = 2;
		if (volume > -1) {
			g.setClip(2, layoutY[0], 22, 16);
			g.drawImage(iconsImage, -130, layoutY[0], Graphics.TOP|Graphics.LEFT);
			g.setClip(0, 0, getWidth(), getHeight());
			barStart = drawVolumeBars(g) + 2;			
		}
		g.setClip(barStart, layoutY[0], 22, 16);
		g.drawImage(iconsImage, barStart-(22*6), layoutY[0]-16, Graphics.TOP|Graphics.LEFT);
		
		barStart+=22;
		
		g.setClip(0, 0, getWidth(), getHeight());
		// Example: width 176 with volume shown: bars end at 54, barStart becomes 56 then 78, the
		// outer bar is 70 wide and the inner one 66 wide from x 80.
		barWidth = (short) (getWidth() - 24 - 4 - barStart);		
		g.setColor(0xffffff);
		g.fillRect(barStart, 4, barWidth, 12);
		barStart+=2;
		barWidth-=4;
		g.setColor(0xaa9ffe);
		g.fillRect(barStart, 6, barWidth, 8);		
		barX = barStart;
		
		if (volume > -1) {
			g.setClip(2, layoutY[6], 56, 12);
			g.drawImage(iconsImage, 2, layoutY[6] - 20, Graphics.TOP | Graphics.LEFT);
		}
		int rightPos = (volume > -1) ? getWidth() - 51 - 2 : (getWidth() / 2) - 25;
		g.setClip(rightPos, layoutY[6], 51, 12);
		g.drawImage(iconsImage, rightPos - 56, layoutY[6] - 20, Graphics.TOP | Graphics.LEFT);			
		g.setClip(0, 0, getWidth(), getHeight());
	}
	
	private final int drawVolumeBars(Graphics g) {
		// Bars start right of the 22-pixel icon; the first `volume` bars are red, the rest white,
		// so for volume 0-5 it draws five bars 6 pixels apart and returns 54.
		int x = 2+22;
		g.setColor(0xA62E3E);
		for (int n = 0 ;n < volume; n++) {
			g.fillRect(x, 4, 4, 12);
			x+=4+2;
		}	
		g.setColor(0xffffff);		
		for (int n = volume; n < 5; n++) {
			g.fillRect(x, 4, 4, 12);
			x+=4+2;
		}
		return x;
	}
	
	private final void drawRightIcon(Graphics g) {
		int x = getWidth() - 2 - 22;
		g.setClip(x, layoutY[0], 22, 16);
		g.drawImage(iconsImage, x - (countdown*22), 2, Graphics.TOP|Graphics.LEFT);
	}
	
	private final void drawProgress(Graphics g) {
		// Example: 30000 of 120000 ms is 25%, so 16 of 66 inner pixels are filled (1650/100
		// truncated).
		int percent = (int)((elapsedMs * 100) / durationMs);
		int width = ((percent * barWidth) / 100);
		g.setClip(barX, 6, width, 8);
		g.setColor(0x09c200);
		g.fillRect(barX, 6, width, 8);
	}
	
	private final void setState(int state) {
		this.state = (short) state;
		repaint();	
		serviceRepaints();
	}
	
	public final void run() {		
		long offset = 0;
		while(running) {
			for (int i = 0; i < currentTracks.length; i++) {
				trackIndex = i;
				int[] currentTrack = currentTracks[i];
				if (i != 0) {
					if (stopped)
						break;
					offset = getRemaining(currentTrack[0]);					
				} else {
					// First word of a page: if more than 5 s remain after the first paint, frame 4
					// shows until 5 s before, then frames 3, 2, 1, 0 one second apart. Example:
					// 8000 ms left waits 3000, counts 4 s, then waits about 1000.
					long remaining = getRemaining(currentTrack[0]);
					if (remaining > 5000 && state != -1) {
						countdown = 4;
						setState(3);
						waitMs(remaining - 5000);
						while (countdown > 0) {
							countdown--;
							setState(3);
							waitMs(1000);
						}
						offset = getRemaining(currentTrack[0]);
					} else {
						offset = remaining;
					}
				}
				waitMs(offset);
				setState(4);
			}	
			// The preloaded page becomes current and another is decoded behind it; a third of the
			// time to its first word passes before the full redraw. Until then a repaint draws the new
			// page whole, and a resume highlights its first word, not one of the old page's index.
			trackIndex = 0;
			state = 0;
			currentTracks = nextTracks;
			if (currentTracks == null || stopped)
				break;
			nextTracks = decodeTracks();
			countdown = 5;
			offset = getRemaining(currentTracks[0][0]);
			waitMs(offset / 3);
			setState(0);
		}		
		if (durationMs > 0 && !stopped && !finished) {
			offset = getRemaining(durationMs);
			waitMs(offset);			
			listener.onStateChange(ScreenListener.QUIT, this);
		}
	}
	
	/**
	 * Returns ms left until `time` ms after startTime and stores elapsedMs for drawProgress.
	 * Example: started 1000 ms ago, time 3500 gives 2500; negative means already past.
	 */
	private final long getRemaining(long time) {
		if (useMediaTime) {
			elapsedMs = (player.getMediaTime() / 1000) - 500;
			if (elapsedMs == 0) {
				elapsedMs = System.currentTimeMillis() - startTime;
				useMediaTime = false;
			}
		} else {
			elapsedMs = (System.currentTimeMillis() - startTime);			
		}
		return time - elapsedMs;
	}
	
	/**
	 * Waits of 20 ms or less are skipped. A notify ends the timed wait early; while paused it
	 * waits in 10 s slices and adds the paused span to startTime so getRemaining leaves it out, and
	 * after the pause it waits out the rest unless playback was stopped.
	 */
	private final void waitMs(long longTime) {
		if (longTime > 20) {// time to spare
			synchronized (lock) {
				try {
					long end = System.currentTimeMillis() - startTime + longTime;
					lock.wait(longTime);
					while (paused) {						
						long mark = System.currentTimeMillis();
						lock.wait(10000);//wait for unpause
						startTime += System.currentTimeMillis() - mark;
					}
					if (running)
						waitMs(end - (System.currentTimeMillis() - startTime));
				} catch (Exception ex) {
				}
			}
		}
	}

	public final int[][] decodeTracks() {
		// format:
		// number of tracks
		// start ms of the first track
		// per track:
		//   length
		//   start ms
		//   left
		//   width
		//   line index
		//   text..
		if (readPos < trackData.length) {
			// Example: {1, 500, 2, 999, 10, 30, 0, 7, 8} gives one record {500, 10, 30, 0, 7, 8}:
			// the page's first start replaces the first record's own start slot, which is read
			// past.
			int size = trackData[readPos++];
			int[][] tracks = new int[size][];
			int firstStart = trackData[readPos++];
			for (int i = 0; i < size; i++) {
				int length = trackData[readPos++];
				int[] track = new int[4 + length];
				track[0] = (i==0) ? firstStart : trackData[readPos];
				readPos++;
				track[1] = trackData[readPos++];
				track[2] = trackData[readPos++];
				track[3] = trackData[readPos++];
				for (int n = 0, t = readPos; t < readPos+length; t++, n++) {
					track[4+n] = trackData[t]; 						
				}								
				readPos += length;
				tracks[i] = track;
			}
			return tracks;
		}
		return null;
	}
	
	public final void keyPressed(int key) {
		// Volume keys always notify the listener, but the shown level only moves within 1-5, and
		// only when volume control exists.
		switch (this.getGameAction(key)) {
			case LEFT:
				listener.onStateChange(ScreenListener.VOL_DOWN, this);
				if (volume > 1) {				
					volume--;
					state = 2;
					repaint();
				} 
				break;
			case RIGHT:
				listener.onStateChange(ScreenListener.VOL_UP, this);
				if (volume < 5 && volume != -1) {					
					volume++;
					state = 2;
					repaint();		
				}
				break;
		}		
		switch (key) {
			case KEY_POUND:
				listener.onStateChange(ScreenListener.QUIT, this);
				break; 
			case KEY_STAR:
				if (volume > -1) {
					setPaused(!paused);
					return;
				}
				break;
		}
	}	

	public final void startPlayback(long adjustedStart) {
		// Runs only once; startTime comes out equal to adjustedStart (two clock reads aside), so
		// record start times count from it.
		if (startTime == -1 && !thread.isAlive()) {
			useMediaTime = false;
			startTime = System.currentTimeMillis() - (System.currentTimeMillis() - adjustedStart);		
			thread.start();
		}
	}
		
	public final void stopPlayback() {
		// stopped is set first so the run loop's checks see it; clearing paused and notifying lets
		// a waiting thread leave waitMs and exit.
		stopped = true;
		synchronized (lock) {
			running = false;
			paused = false;
			lock.notify();
		}
		thread = null;
	}
	
	public final void setPaused(boolean flag) {
		synchronized (lock) {				
			// Pausing cuts the current wait short so waitMs enters its pause loop; unpausing ends
			// that loop.
			paused = flag;
			listener.onStateChange(ScreenListener.PAUSED, this);
			lock.notify();
		}
	}

	public final void playerUpdate(Player source, String event, Object eventData) {
		if (event.equals(PlayerListener.STARTED)) {
			return;
		}
		if (event.equals(PlayerListener.END_OF_MEDIA)) {
			listener.onStateChange(ScreenListener.QUIT, this);
		}
	}
}
