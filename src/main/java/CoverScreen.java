/*
 * Shows the title screen. The constructor loads two cover images from a resource pack and sets up
 * menu 0. On screen 0 the art is drawn with a flashing prompt until a key press queues screen 1,
 * which runs the menu. onEnter applies a stored volume setting, starts music and sets sprite
 * visibility; update and render both branch on GameCanvas.screenId.
 */
import javax.microedition.lcdui.Graphics;

public final class CoverScreen implements Screen, GameConstants
{
	private String anyKeyLabel;

	private ImageList coverArt;

	public CoverScreen()
	{
		// Load the cover screen bitmaps

        if (!GameCanvas.loading)
        {
            // Loading starts here only if it is not already running, and state is then set to 30,
            // which is later passed to enterMenu.
            GameCanvas.startLoading();
            GameUtils.state = 30;
        }

        GameUtils.loadResourceTable ("/cover.pak");

		coverArt = new ImageList();

		coverArt.addImage (GameUtils.loadImage (0));

		coverArt.addImage (GameUtils.loadImage (1));

		anyKeyLabel = "\u6309\u4efb\u610f\u952e";

		// Both images are now held by coverArt, so the loaded resources can be released before the
		// menu is set up.
		GameUtils.clearResources();

		GameCanvas.enterMenu (0, GameUtils.state, 100);
    }

	public final void onEnter()
	{
        // Stored byte 0 values 9, 10 and 11 set the volume to 33, 66 and 100; any other value
        // leaves the volume as it is.
        switch (GameCanvas.getByteValue (0))
        {
            case 9:
                Sound.setVolume (33);
                break;

            case 10:
                Sound.setVolume (66);
                break;

            case 11:
                Sound.setVolume (100);
                break;
        }

		Sound.playMusic (1);

		switch (GameCanvas.screenId)
		{
			case 0:
				GameCanvas.spritesVisible = false;
				break;

			case 1:
				GameCanvas.spritesVisible = true;
				break;
		}
	}
	
    public final void update()
    {
		switch (GameCanvas.screenId)
		{
            case 0:

                if (GameCanvas.isPressed (-1))
                {
					GameCanvas.queueScreen (1);
                }

                break;

            case 1:
				switch (GameCanvas.updateMenu())
				{
			        case -2:
				    	GameCanvas.queueScreen (0);
					break;
					// Choice 3 resets store 1 and then falls through to choice 4, so both stop the
					// sound and go to screen 10.
					case 3:
						GameCanvas.resetStore (1);
					case 4:
					{
						Sound.stop();

						GameCanvas.gotoScreen(10);

					    break;
					}
                }

				break;
		}
	}
	
    public final void render (Graphics g)
    {
		// The mask 0x19 has bits 0, 3 and 4 set, so on screen 1 the art is drawn only in states 0,
		// 3 and 4; for state 3, 1 << 3 = 8 and 8 & 0x19 = 8.
		if (GameCanvas.screenId == 0 || (GameCanvas.screenId == 1 && (1 << GameCanvas.state & 0x19) != 0))
		{
			// Clear the screen

			GameCanvas.fillScreen (g, -1);

			// Draw cover art

			coverArt.drawImageIn (g, 0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 3);
			coverArt.drawImageIn (g, 1, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 33);
		}

		switch (GameCanvas.screenId)
		{
            // The prompt is drawn when the frame number mod 10 is 0 to 6, so it shows for 7 of
            // every 10 frames.
            case 00:

        		//Draw flashing label

				if (GameUtils.frame % 10 < 7)
					GameUtils.drawStringAligned (g, anyKeyLabel, -16777216, -1, 0,0, GameCanvas.screenWidth, GameCanvas.screenHeight, 495, 3);

				break;

	        case 1:
		
				// Draw menu
				GameCanvas.renderMenu (g);
        }
	}
}
