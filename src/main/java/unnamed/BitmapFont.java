package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renders text from a bitmap font image.
 *
 * <h3>Image layout</h3>
 * The source image is divided into equal-sized cells in a grid of 32 columns
 * and 14 rows; the cell size is derived from the image size.
 * A glyph index {@code i} is drawn from column {@code i % 32} and row {@code i / 32}.
 *
 * <p><b>Index 0 is the space character</b>. It is never drawn; the pen only
 * advances by {@link #spaceWidth}.
 *
 * <h3>Bold rows</h3>
 * When {@code bold} is {@code true}, {@link #drawRun} adds 7 to the grid row,
 * so each glyph is read from the corresponding cell in the lower half of the image.
 * <pre>
 * Grid row  Content
 * ─────────────────────────────
 *  0–6      Regular font
 *  7–13     Bold font     (same glyphs, bold shapes)
 * </pre>
 *
 * <h3>Character ↔ index conversion</h3>
 * {@link #toIndices} maps a {@code char[]} string to a {@code int[]} of glyph indices
 * using the formula {@code index = char - 32}.
 *
 *   - space (32)  →  index 0
 *   - 'a' (97)    →  index 65
 *   - 'ß' (223)   →  index 191
 *
 * <p>Usage:
 * <pre>
 *   BitmapFont font = new BitmapFont(fontImage);
 *
 *   // Measure & fit
 *   int[] fitted = font.fitToWidth(font.toIndices(rawChars, 0, -1), maxWidth);
 *   int   w      = font.measure(fitted);
 *
 *   // Draw — pass bold=true for the bold-row glyphs
 *   font.drawRun(g, fitted, 0, fitted.length, x, y, false); // regular
 *   font.drawRun(g, fitted, 0, fitted.length, x, y, true);  // bold
 * </pre>
 */
public final class BitmapFont {
    private Image image;
    private int   cellWidth    = 5;
    public int   cellHeight   = 8;
    private int   spaceWidth   = 5;
    private int   spacing      = 1;
    public int lineSpacing = -1;

    public BitmapFont(Image image) {
        this.image      = image;
        // Cell size comes from a 32 x 14 grid. A 160 x 112 image gives 5 x 8 cells. With no image,
        // the 5 x 8 defaults are kept.
        cellWidth       = image != null ? image.getWidth()  / 32 : 5;
        cellHeight      = image != null ? image.getHeight() / 14 : 8;
        // Integer division comes first. A cellWidth of 5 gives (5/4)*3 = 3, and a cellWidth of 8
        // gives 6.
        spaceWidth      = (cellWidth / 4) * 3;
    }


    /**
     * Returns the rendered width in pixels of the index sequence, without clipping.
     * Characters advance by {@code cellWidth+spacing}; the space character (index 0)
     * advances by {@link #spaceWidth}.
     */
    public final int measure(int[] idx) {
        int w = 0;
        for (int i = 0; i < idx.length; i++) {
            // Only index 0 gets the narrower space advance. Every other value, even an unusual
            // one, takes a full cell.
            if (idx[i] != 0)
                w += cellWidth + spacing;
            else
                w += spaceWidth;
        }
        return w;
    }
    /**
     * Truncates the index sequence so that it fits within {@code maxWidth} pixels
     * and appends "..." if any characters were dropped.
     *
     * The ellipsis occupies {@code 3 × (cellWidth+spacing)} pixels, which is
     * accounted for before deciding how many characters fit.
     * Returns the (possibly trimmed) index array; unchanged if it already fits.
     */
    public final int[] fitToWidth(int[] src, int maxWidth) {
        int[] dotsIdx    = toIndices(new char[]{'.', '.', '.'}, 0, -1);
        int   dotsWidth  = (cellWidth + spacing) * 3;

        int cw      = cellWidth + spacing;
        int totalW  = measure(src);
        int fitLen  = src.length;

        if(totalW > maxWidth){
            // Removes one character per step, a space at spaceWidth, until the kept characters plus
            // the three dots fit.
            while (totalW + dotsWidth > maxWidth) {
                totalW -= (src[fitLen - 1] != 0) ? cw : spaceWidth;
                fitLen--;
            }

            // The result is a new array: the first fitLen indices followed by the three dot
            // indices.
            return Resources.concat(Resources.copyRange(src, 0, fitLen), dotsIdx);
        }

        // The same array is returned when the text already fits.
        return src;
    }

    /**
     * Draws a sub-range {@code [from, to)} of {@code idx} starting at pixel
     * position ({@code tx}, {@code ty}), clipping each glyph to its cell.
     *
     * <ul>
     *   <li>Index {@code 0} = space character: nothing is drawn, the pen advances only
     *       by {@link #spaceWidth}.</li>
     *   <li>Any other index {@code i}: draws the cell at image column {@code i % 32},
     *       row {@code i / 32} (or that row plus 7 if {@code bold=true}).</li>
     *   <li>For non-space characters the pen advances by {@code cellWidth+spacing}.</li>
     * </ul>
     *
     * @param bold when {@code true} reads glyphs from the bold rows of the image,
     *             7 rows below the regular ones.
     * @return x coordinate after the last drawn character (for run-chaining).
     */
    public final int drawRun(Graphics g, int[] idx, int from, int to, int tx, int ty, boolean bold) {
        int cwSp = cellWidth + spacing;
        for (int i = from; i < to; i++) {
            int fi = idx[i];
            if (fi != 0) {
                // Index 65 with 5x8 cells gives row 2 and column 1, so sx = 5. In bold, the row
                // becomes 9, so sy = 72.
                int ci       = fi / 32;
                int col      = fi - ci * 32;
                // Bold glyphs sit 7 grid rows lower, in the bottom half of the 14-row image.
                int gridRow  = bold ? ci + 7 : ci;

                // source pixel position of this cell inside the image
                int sx = col * cellWidth;
                int sy = gridRow * cellHeight;

                // clip to the target cell and blit
                g.setClip(tx, ty, cellWidth, cellHeight);
                // The whole image is drawn shifted by (-sx, -sy), so cell (sx, sy) lands exactly
                // at (tx, ty). The clip set just before it hides every other cell, so the clip
                // must be set before this call.
                g.drawImage(image, tx - sx, ty - sy, Graphics.LEFT | Graphics.TOP);

                // The pen advances by a fixed amount, so every non-space glyph has the same width.
                tx += cwSp;
            } else {
                tx += spaceWidth;
            }
        }

        return tx;
    }

    /**
     * Maps a {@code char[]} range {@code [from, to)} to a {@code int[]} of glyph
     * indices using the formula {@code index = char - 32}.
     *
     * <ul>
     *   <li>{@code ' '} (char 32)  → 0</li>
     *   <li>{@code 'A'} (char 65)  → 33</li>
     *   <li>{@code 'ß'} (char 223) → 191</li>
     * </ul>
     *
     * The resulting array can be passed to {@link #measure}, {@link #fitToWidth},
     * and {@link #drawRun} using {@code from=0, to=resultingArray.length}.
     *
     * @param chars  array of characters
     * @param from   start index (inclusive)
     * @param to     end index   (exclusive), or {@code -1} for end-of-array
     */
    public final int[] toIndices(char[] chars, int from, int to) {
        // A to of -1 means the end of the array. The result has end - from entries.
        int   end = to == -1 ? chars.length : to;
        int[] out = new int[end - from];

        int indx = 0;
        for (int i = from; i < end; i++) {
            // Characters below 32 produce negative indices.
            out[indx++] = chars[i] - 32;
        }

        return out;
    }
}
