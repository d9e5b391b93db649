package com.zentevo.services.plc.plcprograms.images;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * The viewer's images, resources of this package, each loaded once.
 */
public class ImagePool
{
	private static final Map images = new HashMap();

	/**
	 * The image of that file name, or null when there is none.
	 */
	public static synchronized ImageIcon getImage(String name)
	{
		ImageIcon image = (ImageIcon) images.get(name);
		if (image == null) {
			URL url = ImagePool.class.getResource(name);
			if (url != null) {
				image = new ImageIcon(url);
				images.put(name, image);
			}
		}
		return image;
	}
}
