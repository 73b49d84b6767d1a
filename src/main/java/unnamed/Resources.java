/*
 * Static helpers: loading an image whose path is an application property (null on any failure),
 * opening a resource relative to the MIDlet's class, and building new int arrays by copying or
 * joining.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Resources {

	public static final Image loadImage(MIDlet parent, String property) {
		try {
			return Image.createImage(parent.getAppProperty(property));		
		} catch (Exception ex) {
		}
		return null;
	}

	public static final InputStream openStream(MIDlet parent, String file) {
		return parent.getClass().getResourceAsStream(file);
	}
	
	public static final int[] copyRange(int[] src, int start, int length) {
		int[] newSrc = new int[length];
		System.arraycopy(src, start, newSrc, 0, length);
		return newSrc;
	}
	
	public static final int[] concat(int[] array1, int[] array2) {
		int[] newBuffer = new int[array1.length+array2.length];
		System.arraycopy(array1, 0, newBuffer, 0, array1.length);
		System.arraycopy(array2, 0, newBuffer, array1.length, array2.length);
		return newBuffer;
	}
	
	/**
	 * Unlike concat, takes only the first `end` entries of array2, so a partly filled buffer can
	 * be appended.
	 */
	public static final int[] append(int[] array1, int[] array2, int end) {
		int[] newBuffer = new int[array1.length+end];
		System.arraycopy(array1, 0, newBuffer, 0, array1.length);
		System.arraycopy(array2, 0, newBuffer, array1.length, end);
		return newBuffer;
	}
}
