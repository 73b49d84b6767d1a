package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class BitmapFontTest {

	@Test
	public void fitToWidthTrimsTextToThreeDotsOrKeepsTextThatFits() {
		BitmapFont font = new BitmapFont(null);
		int[] title = font.toIndices("Test Song".toCharArray(), 0, -1);
		// nine 6-pixel cells do not fit in 40: three glyphs and three dots do
		assertArrayEquals(font.toIndices("Tes...".toCharArray(), 0, -1), font.fitToWidth(title, 40));
		assertSame(title, font.fitToWidth(title, 54));
	}
}
