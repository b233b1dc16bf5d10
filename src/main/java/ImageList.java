/*
 * Holds an array of images addressed by index and forwards each draw call to Graphics or GameUtils
 * with the image chosen by that index.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageList
{
	public Image[] images;
	
	public ImageList()
	{
		this.images = new Image[0];
	}
	
	public final int getImageWidth(final int index)
	{
		return this.images[index].getWidth();
	}
	
	public final int getImageHeight(final int index)
	{
		return this.images[index].getHeight();
	}
	
	/**
	 * Grows the array by exactly one slot per call, so each image's index equals its insertion
	 * order, which callers use as fixed sprite numbers.
	 */
	public final void addImage(final Image image)
	{
		final int length = this.images.length;
		final Image[] oldImages = this.images;
		this.images = new Image[length + 1];
		System.arraycopy(oldImages, 0, this.images, 0, length);
		this.images[length] = image;
	}
	
	public final void drawImage(final Graphics graphics, final int index, final int x, final int y)
	{
		// Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y place the image's top-left corner.
		graphics.drawImage(this.images[index], x, y, 20);
	}
	
	public final void drawImageAt(final Graphics graphics, final int index, final int x, final int y, final int transform)
	{
		GameUtils.drawImageTransformed(graphics, this.images[index], x, y, transform);
	}
	
	public final void drawImageTiled(final Graphics graphics, final int index, final int x, final int y, final int w, final int h, final int transform)
	{
		GameUtils.tileImage(graphics, this.images[index], x, y, w, h, transform);
	}
	
	public final void drawImageIn(final Graphics graphics, final int index, final int x, final int y, final int w, final int h, final int transform, final int anchor)
	{
		GameUtils.drawImageIn(graphics, this.images[index], x, y, w, h, transform, anchor);
	}

}
