package com.surfrecon.common;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class ImageLoader {

	/**
	 * Decodes the image in the stream and closes it; null when the bytes are no image.
	 */
	public static BufferedImage load(InputStream in) {
		// try (in) closes the stream on every path. ImageIO.read returns null when no reader knows
		// the format.
		try (in) {
			return ImageIO.read(in);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
