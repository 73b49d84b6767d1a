package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class SongParserTest {

	/** The test song read into lines 40 pixels wide, in the 5 x 8 cells of a font without image. */
	private static SongParser parse() {
		return new SongParser(new DataInputStream(SongParserTest.class.getResourceAsStream("/song.kar")),
				new BitmapFont(null), 40);
	}

	@Test
	public void layoutHoldsPagesOfCentredLinesTimedThroughTheTempoChange() {
		// record: glyph count, start ms, left, width, line index, glyphs; a word that overflows
		// the width starts the next line index, and each line is centred on its own width
		assertArrayEquals(new int[] {
				3, 500, 4, 500, 4, 24, 0, 51, 73, 78, 71, 2, 1000, 28, 9, 0, 0, 65,
				5, 1500, 7, 27, 1, 0, 83, 79, 78, 71,
				// "/of" starts page 2 at the tempo change to 240 bpm: 960 ticks are 500 ms now
				2, 2000, 2, 2000, 14, 12, 0, 79, 70, 6, 2500, 4, 33, 1, 0, 87, 79, 82, 68, 83,
				// "\Last" starts page 3
				2, 12500, 4, 12500, 8, 24, 0, 44, 65, 83, 84, 5, 13000, 7, 27, 1, 0, 76, 73, 78, 69 },
				parse().layout);
	}

	/** A one-track song at the default 120 bpm and 480 ticks a beat, read into lines 40 pixels wide. */
	private static SongParser parse(int... track) {
		byte[] song = new byte[22 + track.length];
		System.arraycopy(new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 1, (byte) 0xe0, 'M', 'T', 'r', 'k', 0, 0, 0,
				(byte) track.length }, 0, song, 0, 22);
		for (int i = 0; i < track.length; i++)
			song[22 + i] = (byte) track[i];
		return new SongParser(new DataInputStream(new ByteArrayInputStream(song)), new BitmapFont(null), 40);
	}

	@Test
	public void notesUnderRunningStatusKeepTheWordsInStep() {
		// a note on, a second note on and a note off under running status, then "Hi" one beat later
		assertArrayEquals(new int[] { 1, 500, 2, 500, 14, 12, 0, 40, 73 },
				parse(0, 0x90, 60, 64, 0, 62, 64, 0, 60, 0, 0x83, 0x60, 0xff, 1, 2, 'H', 'i', 0, 0xff, 0x2f, 0).layout);
	}

	@Test
	public void songWithoutWordsGivesAnEmptyLayout() {
		assertArrayEquals(new int[0], parse(0, 0x90, 60, 64, 0x83, 0x60, 0x80, 60, 0, 0, 0xff, 0x2f, 0).layout);
	}

	@Test
	public void titleAndLengthComeFromTheTracksReadUpToTheFirstPage() {
		SongParser parser = parse();
		assertArrayEquals(new int[] { 52, 69, 83, 84, 0, 51, 79, 78, 71 }, parser.titleLayout); // "Test Song"
		// the words track ends at 13500 ms; the music track, which ends later, is not read
		assertEquals(13500, parser.getDuration());
	}
}
