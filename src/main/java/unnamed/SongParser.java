/*
 * Parses a Standard MIDI file from a stream. The header sets the tick division, and tracks are
 * read event by event while ticks are converted to ms through a tempo map. Text events become
 * lyric words, laid out into centred lines of a given pixel width. Lines collect in a buffer that
 * flushLine appends to the public layout array as a count followed by word records; an "@T" event
 * fills titleLayout instead. All parsing happens in the constructor, after which the results can
 * be read.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class SongParser {
	
	// Reads lyric text and timing from a Standard MIDI file
	
	private int format = -1;
	private int trackCount = -1;
	private int division = -1;
	private int divisionType = -1;
	private DataInputStream input;
		
	public int[] layout;
	public boolean tickExact = false;
	private long[] tempoMap;		
	private boolean chunkReady = false;
	public int[] titleLayout;
	private BitmapFont sprites;
	private int[] lineBuffer;
	private int lineWidth = 0;
	private int lineIndex = 0;
	private int pos = 0;
	private int wordCount = 0;
	private int maxWidth = 128;
	private long totalDuration = 0;
	
	public SongParser(DataInputStream input, BitmapFont sprites, int width) {
		this.input = input;
		this.sprites = sprites;
		this.maxWidth = width;
		layout = new int[0];
		// Flat pairs of start tick and microseconds per quarter note; the 500000 default applies
		// until a tempo event replaces or extends it.
		tempoMap = new long[]{0, 500000};// tick, tempo in microseconds per quarter note
		readHeader();
		int tracks = 0;
		// Tracks are read whole; reading stops after the first track in which a separator flushed
		// a line (flushLine sets chunkReady). A bad header leaves trackCount at -1, so no track is
		// read.
		while(tracks++ < trackCount && !chunkReady)
			readTrack();
		if (lineBuffer != null)
			flushLine();
	}
	
	public final long getDuration() {
		return ticksToMs(totalDuration);
	}
	
	private final byte readHeader() {
		try {
			if (input.readInt() != 0x4d546864)// MThd
				return 1;
			int headerLength = input.readInt();
			if (headerLength < 6)
				return 2;// invalid header length
			this.format = input.readShort();// 2 bytes format
			if (format > 2)
				return 3;// invalid format
			this.trackCount = input.readShort();// 2 bytes tracks
			if (trackCount <= 0) {
				return 4;
			}
			this.division = input.readUnsignedShort();// 2 bytes ppqn or smpte			
			// With the top bit set, divisionType holds the negated high byte and division the low
			// byte; otherwise division is ticks per quarter note.
			if ((division & 0x8000) != 0) {
				// SMPTE
				divisionType = -((division >>> 8) & 0xff);
				division &= 0xff;
			} else {
				// PPQN
				divisionType = 0;
				division &= 0x7fff;
			}
			input.skip(headerLength - 6);
		} catch (IOException ex) {
			ex.printStackTrace();			
		}
		return 0;
	}
	
	private final void readTrack() {
		try {
			int length = 0;			
			while (input.readInt() != 0x4d54726b) { // MTrk				
				length = input.readInt();
				if (length % 2 != 0)
					length++;// pad byte
				input.skip(length);
			}
			int trackLength = input.readInt();
			long[] trackLeft = new long[]{trackLength};			
			int[] status = new int[]{-1};
			long ticks = 0;
			long elapsed = 0;
			long delta = 0;
			// trackLeft is a one-element array so readByte counts down the bytes left across
			// calls; delta keeps its value for events with zero delta time.
			while (trackLeft[0] > 0) {
				long deltaTicks = readVarLen(trackLeft);
				if (deltaTicks > 0) {
					ticks += deltaTicks;
					long mark = elapsed;
					elapsed = ticksToMs(ticks);
					delta = elapsed - mark;
				}
				readEvent(trackLeft, status, delta, ticks, elapsed);
			}
			if (totalDuration < ticks)
				totalDuration = ticks;
		} catch (Exception ex) {			
		}
	}
		
	private final void readEvent(long[] trackLeft, int[] status, long delta, long pulse, long ms) 
		throws Exception {		
		int lead = readByte(trackLeft);		
		boolean useStatus = false;
		if (lead < 0x80) { 
			// 7f or below = running status
			if (status[0] == -1) { // no status yet...
				return;
			} 
			lead = status[0];
			useStatus = true;
		} else if (lead < 0xf0) {
			status[0] = lead; // a channel message's status runs on to the data bytes after it
		}
		
		// 1 and 2 are channel-message data bytes to skip, one fewer under running status, where the
		// lead byte was the first; 3 a system-exclusive block with a variable-length size, 4 a meta
		// event; 0 skips nothing.
		switch (getMessageLength(lead)) {
			case 1:					
				if (!useStatus) {
					input.skip(1);
					trackLeft[0] -= 1;
				}
				break;
			case 2:				
				if (!useStatus) {
					input.skip(2);
					trackLeft[0] -= 2;
				} else {
					input.skip(1);
					trackLeft[0] -= 1;
				}
				break;
			case 3:
				int length = (int) readVarLen(trackLeft);
				input.skip(length);
				trackLeft[0] -= length;
				break;
			case 4:
				int type = readByte(trackLeft);	
				length = (int) readVarLen(trackLeft);
				if (length < 0 || length > trackLeft[0])
					throw new Exception("Meta length error.");
				if (length > 0) {
					if (type >= 0x80 || type < 0)
						throw new Exception("Meta byte error.");
					type &= 0xff;
					// Only tempo (0x51), text (0x01) and lyric (0x05) meta events are read into
					// data; others are skipped by their length.
					if (type == 0x51) {
						
					} else if (type != 0x01 && type != 0x05) {
							trackLeft[0] -= length;
							input.skip(length);
							break;
					}
					
					byte[] data = new byte[length];
					for (int i = 0; i < data.length; i++) {
						data[i] = (byte) (readByte(trackLeft));
					}
					
					switch (type & 0xff) {
						case 0x01:
							char[] text = bytesToChars(data);
							if ((delta > 0) && text[0] != '@') {
								addWord(ms, delta, text);								
							}
							// check for title info
							if (data[0] == '@' && titleLayout == null) {
								titleLayout = layoutText(text);
							}
							break;
						case 0x51:
							// Three big-endian bytes of microseconds per quarter note, stored
							// against the current tick; 07 A1 20 gives 500000.
							long tempo = (data[2] & 0xff) + 
											((data[1] & 0xff)<<8) + 
											((data[0] & 0xff)<<16);
							addTempoChange(pulse, tempo);							
							break;
					}					
				}
				break;
		}
	}	
	
	public static final char[] bytesToChars(byte[] bytes) {
		char[] chars = new char[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			chars[i] = (char) (0xff & bytes[i]);
		}		
		return chars;
	}
	
	private final int[] layoutText(char[] title) throws Exception {
		if (title.length <= 2) {
			return null;
		}
		switch (title[1]) {
			case 'T':
				// text from the first quote up to the last quote
				int start = 2, end = title.length;
				for (int i = 0; i < title.length; i++) {					
					if (title[i] == '"') {
						if (start == 2) {
							start = i+1;
						}
						if (start != 2) {
							end = i;
						}
					}
				}
				char[] text = new char[end-start];
				System.arraycopy(title, start, text, 0, text.length);					
				return sprites.toIndices(text, 0, text.length);
		}
		return null;
	}	
	
	private final void addWord(long ms, long delta, char[] text) {
		int start = -1;
		int end = text.length;
		for (int i = 0; i < text.length; i++) {
			// A separator flushes the words gathered so far and moves the word start past it; a
			// zero char cuts the word short. Example: "/Hi" flushes, then adds "Hi".
			if (text[i] == '/' || text[i] == '\\' || text[i] == '\r') {				
				if (lineBuffer != null && lineBuffer.length > 1)
					flushLine();
				start = i;
			} else if (text[i] == 0) {
				end = i;
			}
		}					
		if (lineBuffer == null) {					
			lineBuffer = new int[1000];
			lineBuffer[pos++] = (int) ms;
		}
		if (start < text.length-1) {
			int[] cells = sprites.toIndices(text, start+1, end);
			int width = (sprites != null) ? sprites.measure(cells) : 20;							
			// If the word no longer fits, the pending words are centred and it starts the next
			// line index. Example: maxWidth 128, words 30 and 20 wide give left 39, placing them
			// at 39 and 69.
			if (lineWidth+width > maxWidth) {
				int left = (maxWidth/2) - (lineWidth/2);
				for (int ii = 0; ii < lineBuffer.length; ii++) {
					if (lineBuffer[ii] == -111111) {
						lineBuffer[ii] = left;
						left += lineBuffer[ii+1];
					}
				}
				lineIndex++;
				lineWidth = 0;
			}
			
			lineWidth += width;
			
			// The record shape matches what PlaybackScreen.decodeTracks reads; the left
			// placeholder is filled when the line is centred.
			ensureLineCapacity(pos + 5 + cells.length);
			// fill line buffer
			lineBuffer[pos] = cells.length;
			lineBuffer[pos+1] = (int) ms;
			lineBuffer[pos+2] = -111111; 		// left - (fill in at flush)
			lineBuffer[pos+3] = width; 	// track width
			lineBuffer[pos+4] = lineIndex; 		// lineIndex
			pos += 5;
			for (int i = 0; i < cells.length; i++) {
				lineBuffer[pos] = cells[i];						
				pos++;
			}
			wordCount++;
		}
	}

	private final void ensureLineCapacity(int needed) {
		if (needed > lineBuffer.length) {
			int[] grown = new int[Math.max(needed, lineBuffer.length * 2)];
			System.arraycopy(lineBuffer, 0, grown, 0, pos);
			lineBuffer = grown;
		}
	}

	private final void flushLine() {
		if (lineWidth > 0) {
			int left = (maxWidth/2) - (lineWidth/2);
			for (int i = 0; i < pos; i++) {
				if (lineBuffer[i] == -111111) {
					lineBuffer[i] = left;
					left += lineBuffer[i+1];
				}
			}
		}
		// Stored as word count, then the first word's start ms from lineBuffer[0], then the
		// records; the buffer is dropped so the next word starts a fresh one.
		layout = Resources.concat(layout, new int[]{wordCount});			
		layout = Resources.append(layout, lineBuffer, pos);						
		lineWidth = 0;
		lineIndex = 0;
		pos = 0;
		wordCount = 0;
		lineBuffer = null;
		chunkReady = true;
	}
		
	private final long[] divide(long x, long y)
	{
	  long result = x / y;
	  long remainder = x % y;
	  
	  if (remainder > 0)
	  {
	    while (remainder > 10)
	    {
	      long last = remainder % 10;
	      remainder /= 10;
	      if (last > 4)
	      {
	        remainder = remainder + 1;
	      }
	    }
	    // Any remainder rounds the quotient up.
	    result += 1;
	  }
	  return new long[]{result, remainder};
	}
	
	private final void addTempoChange(long tick, long tempo) {
		// True when 60,000,000 over the tempo gives whole beats per minute, e.g. 500000 gives 120.
		tickExact  = (60000000 % tempo == 0);
		if (tick == 0) {
			tempoMap = new long[]{tick, tempo};
			return;
		}		
		long[] newMap = new long[tempoMap.length+2];
		System.arraycopy(tempoMap, 0, newMap, 0, tempoMap.length);
		newMap[newMap.length-2] = tick;
		newMap[newMap.length-1] = tempo;
		tempoMap = newMap;
	}
		
	private final long ticksToMs(long ticks) {
		long ms = 0;
		if (ticks > 0) {
			long ticksAtSum = ticks;	
			// Walks the pairs last to first, converting ticks from each pair's start to the
			// current end at that pair's tempo, then moving the end back. Example: {0, 500000} at
			// division 480 turns 960 ticks into 1000 ms.
			for (int i = tempoMap.length; i > 0; i-=2) {
				long tick = tempoMap[i-2];				
				long tempo = tempoMap[i-1]; 
				if (ticksAtSum >= tick) {
					ms += scaleTicks(ticksAtSum-tick, tempo);
					ticksAtSum = tick;
				}
			}
		}
		
		return ms;
	}
	
	private final long scaleTicks(long ticks, long tempo) {
		// Example: 1 tick at 500000 and division 480 is 1041 microseconds, rounded up to 2 ms.
		return divide((ticks * tempo)/division, 1000L)[0];
	}
		
	private final int getMessageLength(int status) {
		if (status < 0xf0) {
			status &= 0xf0;
			switch (status) {
				case 0x80:
				case 0x90:
				case 0xa0:
				case 0xb0:
				case 0xe0:
					return 2;
				case 0xC0:
				case 0xD0:
					return 1;
				default:
					return 0;
			}
		} else {
			switch (status) {				
				case 0xf0:
				case 0xf7:
					return 3;
				case 0xff:// meta event
					return 4;
				default:
					return 0;				
			}
		}		
	}
	
	private final long readVarLen(long[] trackLeft) throws IOException {
		long value = 0;		
		// Up to four 7-bit groups, most significant first, ending at a byte below 0x80; 81 00
		// gives 128, four continuation bytes give -1.
		for (int i = 0; i < 4; i++) {
			int b = readByte(trackLeft);
			value <<= 7;
			value |= (b & 0x7f);
			if (b < 0x80) {
				return value;
			}
		}
		return -1;
	}
	
	private final int readByte(long[] trackLeft) throws IOException {
		trackLeft[0]--;
		return input.readUnsignedByte();
	}
	
	public final String toString() {		
		return "Format: " + this.format + " "
			+ "Track count: " + this.trackCount + " "
			+ "Division: " + this.division + " "
			+ "Division type: " + divisionType;
	}
}
