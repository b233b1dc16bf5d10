/*
 * Runs the high-score flow as a small state machine keyed on GameCanvas.screenId. Screen 0 builds
 * a name of up to six letters from a 7-by-4 letter grid, screens 1 and 6 show the five-row table,
 * 2 and 4 send the score over HTTP, 3 pauses before a retry, and 5, 7 and 8 show reply or error
 * text. The constructor loads every sprite group and the label strings from one resource pack,
 * then frees the pack. Names and scores are read and written in GameCanvas slot group 0 at an
 * offset plus a row index, and parseScoreReply overwrites those same slots from the server reply.
 * update moves between screens through changeScreen, queueScreen or gotoScreen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen for high-score name entry, the score table and online submission, driven by
 * GameCanvas.screenId. onEnter() draws each screen's static layer into an offscreen image and sets
 * frameDelay; render() copies that image and adds the parts that change per frame. selectedRow, the
 * offsets and nameBuffer are static, so they outlast any one instance.
 */
public final class HighScoreScreen implements Screen
{
	/**
	 * Layout values computed once in the static initializer from the screen size; gridX and gridY
	 * place the letter grid of 20-by-21 cells, and the row fields place the five table rows.
	 */
	private static final int textWidth;
	private static final int gridX;
	private static final int gridY;
	private static final int panelWidth;
	private static final int rowHeight;
	private static final int firstRowY;
	private static final int[] gridColors = {-8775, -986896, -3014709, -986896, -13365};
	private static final int rowY;
	private static final int rowWidth;
	private static final int rowInnerHeight;
	private static final int scoreY;
	private static final int scoreWidth;
	private static final int scoreHeight;
	private TextBlock dialog;
	private HttpFetcher request;
	/**
	 * Added to a row index to address score slots; this class only ever sets it to 0, on entering
	 * screen 6.
	 */
	private static int scoreSlotOffset;
	private static int nameSlotOffset;
	/**
	 * Row of the player's entry in the five-row table, or -1 for none; starts at -1, and screen 0
	 * falls through to the table when it is negative.
	 */
	private static int selectedRow;
	/**
	 * Grid cursor for screen 0: column 0 to 6 and row 0 to 3, wrapping at each edge in update.
	 */
	private int cursorCol;
	private int cursorRow;
	private String[] labels;
	private Image background;
	private Graphics backBuffer;
	/**
	 * Name typed on screen 0; update caps it at six letters, and being static it survives a new
	 * instance of the screen.
	 */
	private static StringBuffer nameBuffer;
	private ImageList headerSprites;
	private ImageList menuSprites;
	private ImageList letterSprites;
	private ImageList digitSprites;
	private ImageList titleSprites;
	private ImageList iconSprites;
	private ImageList selectorSprites;
	
	/**
	 * Both soft-key icons are laid out in the screen inset by 1 pixel, boxWidth and boxHeight being
	 * that box's width and height: anchor 36 puts the left one in its bottom-left corner and 40 the
	 * right one in its bottom-right. With showAll the icons are 0 and 1; otherwise they are 3 and
	 * 2.
	 */
	private final void addSoftKeyIcons(boolean showAll, boolean showLeft, boolean showRight)
	{
		int boxWidth = GameCanvas.screenWidth - 2;
		int boxHeight = GameCanvas.screenHeight - 2;
		if (showAll || showLeft)
		{
			int iconIndex = showAll ? 0 : 3;
			Image icon = iconSprites.images[iconIndex];
			GameCanvas.addSprite(new ButtonIcon(ButtonIcon.LEFT_SOFT_KEY, icon), icon.getWidth(), icon.getHeight(), 1, 1, boxWidth, boxHeight, 36);
		}
		if (showAll || showRight)
		{
			int iconIndex = showAll ? 1 : 2;
			Image icon = iconSprites.images[iconIndex];
			GameCanvas.addSprite(new ButtonIcon(ButtonIcon.RIGHT_SOFT_KEY, icon), icon.getWidth(), icon.getHeight(), 1, 1, boxWidth, boxHeight, 40);
		}
	}

	/**
	 * Pulls images by resource index into seven sprite lists, splits resource 57 on newlines into
	 * labels, and allocates one screen-sized offscreen image; GameUtils.state steps from 10 up to
	 * 100 as each group finishes.
	 */
	public HighScoreScreen()
	{
		this.cursorCol = 0;
		this.cursorRow = 0;
		this.background = null;
		this.backBuffer = null;
		// Dialog box 22 pixels narrower and 24 pixels shorter than the screen; render paints it at
		// 11,11.
		this.dialog = new TextBlock(0, GameCanvas.screenWidth - 22, GameCanvas.screenHeight - 11 - 13, -16777216, -16777216, 0, 0);
		GameCanvas.startLoading();
		GameUtils.state = 10;
		GameUtils.loadResourceTable("/highscore.pak");
		GameUtils.state = 40;
		this.headerSprites = new ImageList();
		this.headerSprites.addImage(GameUtils.loadImage(40));
		this.headerSprites.addImage(GameUtils.loadImage(49));
		this.headerSprites.addImage(GameUtils.loadImage(48));
		this.headerSprites.addImage(GameUtils.loadImage(39));
		GameUtils.state = 50;
		this.menuSprites = new ImageList();
		this.menuSprites.addImage(GameUtils.loadImage(42));
		this.menuSprites.addImage(GameUtils.loadImage(41));
		this.menuSprites.addImage(GameUtils.loadImage(38));
		this.menuSprites.addImage(GameUtils.loadImage(54));
		this.menuSprites.addImage(GameUtils.loadImage(55));
		this.menuSprites.addImage(GameUtils.loadImage(51));
		this.menuSprites.addImage(GameUtils.loadImage(52));
		this.menuSprites.addImage(GameUtils.loadImage(53));
		this.menuSprites.addImage(GameUtils.loadImage(46));
		GameUtils.state = 60;
		this.letterSprites = new ImageList();
		// Resources 1 to 26 become letter sprites 0 to 25, so sprite i is drawn for the character
		// 'A' + i, matching the 'A' base passed to drawBitmapStringAligned.
		for (int index = 1; index <= 26; ++index) {
			this.letterSprites.addImage(GameUtils.loadImage(index));
		}
		this.titleSprites = new ImageList();
		this.titleSprites.addImage(GameUtils.loadImage(37));
		this.digitSprites = new ImageList();
		// Resources 27 to 36 become digit sprites 0 to 9, matched to the '0' base used when
		// drawing scores.
		for (int index = 27; index <= 36; ++index) {
			this.digitSprites.addImage(GameUtils.loadImage(index));
		}
		GameUtils.state = 70;
		this.iconSprites = new ImageList();
		this.iconSprites.addImage(GameUtils.loadImage(45));
		this.iconSprites.addImage(GameUtils.loadImage(43));
		this.iconSprites.addImage(GameUtils.loadImage(0));
		this.iconSprites.addImage(GameUtils.loadImage(47));
		this.iconSprites.addImage(GameUtils.loadImage(44));
		GameUtils.state = 80;
		this.selectorSprites = new ImageList();
		this.selectorSprites.addImage(GameUtils.loadImage(50));
		GameUtils.state = 85;
		this.labels = GameUtils.splitString(GameUtils.decodeModifiedUtf8(GameUtils.copyDefaultResource(57)), '\n');
		// Every image and the label text have been taken from the pack before this call.
		GameUtils.clearResources();
		// Allocated once here and redrawn by each onEnter, so screens share one buffer.
		this.background = GameUtils.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
		this.backBuffer = this.background.getGraphics();
		GameUtils.state = 100;
	}
	
	/**
	 * Redraws the static layer for the current screen into the offscreen image. Every screen
	 * starts from the same frame: a fill, a header strip tiled across the top, a side strip down
	 * each edge (the right one drawn with transform 2) and image 3 in both top corners. Each case
	 * then adds its own panels and soft-key icons.
	 */
	public final void onEnter()
	{
		// Cleared so the request-polling screens only see a request started by this entry.
		this.request = null;
		// Drops the previous screen's icons; each case below adds the icons it needs.
		GameCanvas.clearSprites();
		GameCanvas.frameDelay = 66;
		this.backBuffer.setColor(-1);
		this.backBuffer.fillRect(0, 0, this.background.getWidth(), this.background.getHeight());
		this.headerSprites.drawImageTiled(this.backBuffer, 0, 0, 0, GameCanvas.screenWidth, this.headerSprites.getImageHeight(0), 0);
		this.headerSprites.drawImageTiled(this.backBuffer, 1, 0, 0, this.headerSprites.getImageWidth(1), GameCanvas.screenHeight, 0);
		this.headerSprites.drawImageTiled(this.backBuffer, 1, GameCanvas.screenWidth - this.headerSprites.getImageWidth(1), 0, this.headerSprites.getImageWidth(1), GameCanvas.screenHeight, 2);
		this.headerSprites.drawImageIn(this.backBuffer, 3, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 20);
		this.headerSprites.drawImageIn(this.backBuffer, 3, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 2, 24);
		switch (GameCanvas.screenId)
		{
			case 0:
			{
				// This branch draws the name-entry layout: a score box showing 0, the name box and
				// the letter grid.
				if (HighScoreScreen.selectedRow >= 0)
				{
					for (int offset = -1; offset > HighScoreScreen.selectedRow; --offset)
					{
						GameCanvas.setIntValue(0, HighScoreScreen.scoreSlotOffset + offset, GameCanvas.getIntValue(0, HighScoreScreen.scoreSlotOffset + offset - 1));
						GameCanvas.setStringValue(0, HighScoreScreen.nameSlotOffset + offset, GameCanvas.getStringValue(0, HighScoreScreen.nameSlotOffset + offset - 1));
					}
					GameCanvas.setIntValue(0, HighScoreScreen.scoreSlotOffset + HighScoreScreen.selectedRow, 0);
					this.menuSprites.drawImageTiled(this.backBuffer, 5, 67, 38, 98, this.menuSprites.getImageHeight(5), 0);
					this.menuSprites.drawImageIn(this.backBuffer, 2, 10, 40, HighScoreScreen.textWidth, 19, 0, 36);
					this.menuSprites.drawImageTiled(this.backBuffer, 5, 67, 57, 98, this.menuSprites.getImageHeight(5), 0);
					this.menuSprites.drawImageIn(this.backBuffer, 4, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 33);
					this.menuSprites.drawImageIn(this.backBuffer, 0, 10, 10, HighScoreScreen.textWidth, 30, 0, 6);
					String scoreText = String.valueOf(0);
					GameUtils.drawBitmapStringAligned(this.backBuffer, this.digitSprites, '0', 1, scoreText, 67, 40, 98, 17, 33);
					// Cells are numbered row-major as row * 7 + col, so letters 0 to 25 fill the
					// first 26 cells and cells 26 and 27 at the end of row 3 stay blank; update
					// uses the same numbering.
					for (int col = 0; col < 7; ++col)
					{
						for (int row = 0; row < 4; ++row)
						{
							int index;
							if ((index = row * 7 + col) < this.letterSprites.images.length) {
								this.letterSprites.drawImageIn(this.backBuffer, index, HighScoreScreen.gridX + col * 20, HighScoreScreen.gridY + row * 21, 20, 21, 0, 3);
							}
						}
					}
					this.addSoftKeyIcons(true, false, false);
					break;
				}
				else
				{
					// With no selected row there is nothing to enter, so screenId becomes 1 and
					// control falls into the table case below.
					GameCanvas.screenId = 1;
				}
			}
			case 1:
			case 6:
			{
				if (GameCanvas.screenId == 6)
				{
					HighScoreScreen.nameSlotOffset = 0;
					HighScoreScreen.scoreSlotOffset = 0;
					// The stored rank in int slot 0 becomes the selected row only if a row was
					// already selected and the rank is 0 to 4; for example a rank of 7, or a prior
					// -1, gives -1 and no row is highlighted.
					HighScoreScreen.selectedRow = ((HighScoreScreen.selectedRow < 0 || GameCanvas.getIntValue(0, 0) < 0 || GameCanvas.getIntValue(0, 0) >= 5) ? -1 : GameCanvas.getIntValue(0, 0));
				}
				this.menuSprites.drawImageIn(this.backBuffer, 3, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 24);
				this.menuSprites.drawImageTiled(this.backBuffer, 6, 10, 48, 104, this.menuSprites.getImageHeight(6), 0);
				this.menuSprites.drawImage(this.backBuffer, 7, 10 - this.menuSprites.getImageWidth(7), 48);
				this.menuSprites.drawImageIn(this.backBuffer, 1, 10, 10, 104, 38, 0, (GameCanvas.screenId == 1) ? 3 : 10);
				if (GameCanvas.screenId == 6) {
					this.menuSprites.drawImageIn(this.backBuffer, 8, 10, 10, 104, 38, 0, 6);
				}
				// Screen 1 shows both soft keys, icons 3 and 2; screen 6 shows only the right one.
				this.addSoftKeyIcons(false, GameCanvas.screenId == 1, true);
				break;
			}
			case 4:
			{
				// Switch to the other server, then submit again
				GameCanvas.setByteValue(3, 1 - GameCanvas.getByteValue(3));
				GameCanvas.saveStore(0);
			}
			case 2:
			{
				// Slow frame rate while the request is pending; update polls its state each
				// frame.
				GameCanvas.frameDelay = 1000;
				if (HighScoreScreen.selectedRow < 0)
				{
					// With no row selected, the request sends an empty name and score 1.
					this.submitScore("", 1, GameCanvas.getByteValue(3));
					break;
				}
				// Sends the name and score stored at the selected row, each addressed through its
				// slot offset.
				this.submitScore(GameCanvas.getStringValue(0, HighScoreScreen.nameSlotOffset + HighScoreScreen.selectedRow), GameCanvas.getIntValue(0, HighScoreScreen.scoreSlotOffset + HighScoreScreen.selectedRow), GameCanvas.getByteValue(3));
				break;
			}
			case 3:
			{
				this.request = null;
				// Long pause on screen 3. update then queues screen 4, which retries on the
				// other server.
				GameCanvas.frameDelay = 5000;
				break;
			}
			case 5:
			case 7:
			{
				// Screen 5 shows the name and score, then labels 6, 3, the stored rank + 1 and
				// label 4. The +1 undoes the -1 that parseScoreReply applies to "ui". Screen 7
				// shows label 8 followed by stored string 0.
				this.dialog.setText((GameCanvas.screenId == 5) ? (new StringBuffer(String.valueOf('\n'))).append(GameCanvas.getStringValue(0, HighScoreScreen.nameSlotOffset + HighScoreScreen.selectedRow)).append("\n").append(GameCanvas.getIntValue(0, HighScoreScreen.scoreSlotOffset + HighScoreScreen.selectedRow)).append(((GameCanvas.screenId == 5) ? '\n' : '\0')).append(('\n')).append(this.labels[6]).append('\n').append(this.labels[3]).append(GameCanvas.getIntValue(0, 0) + 1).append(this.labels[4]).toString() : new StringBuffer(String.valueOf(this.labels[8])).append('\n').append('\n').append(GameCanvas.getStringValue(0, 0)).toString());
				this.dialog.anchor = 3;
				this.addSoftKeyIcons(false, false, true);
				break;
			}
			case 8:
			{
				this.addSoftKeyIcons(false, false, true);
				break;
			}
		}
	}
	
	/**
	 * Reads input once per frame for the current screen and picks the next screen; the submission
	 * screens instead poll the pending request.
	 */
	public final void update()
	{
		switch (GameCanvas.screenId)
		{
			case 0:
			{
				// A tap on a grid cell moves the cursor there; a tap on the cell already under the
				// cursor also types its letter, so typing by touch takes two taps on a new cell.
				if (GameCanvas.isPressed(134217728))
				{
					for (int col = 0; col < 7; ++col)
					{
						for (int row = 0; row < 4; ++row)
						{
							if (GameCanvas.isPointerIn(HighScoreScreen.gridX + col * 20, HighScoreScreen.gridY + row * 21, 20, 21))
							{
								if (this.cursorCol == col && this.cursorRow == row)
								{
									final int index = col + row * 7;
									// For example col 3, row 1 gives index 10 and the letter 'K';
									// the blank cells 26 and 27 and a full six-letter name add
									// nothing.
									if (HighScoreScreen.nameBuffer.length() < 6 && index < 26) {
										HighScoreScreen.nameBuffer.append((char)(index + 65));
									}
								}
								this.cursorCol = col;
								this.cursorRow = row;
							}
						}
					}
				}
				// Only one key is handled per frame because each branch breaks; moving left from
				// column 0 wraps to 6, and moving down from row 3 wraps to 0.
				if (GameCanvas.isPressed(16400))
				{
					--this.cursorCol;
					if (this.cursorCol < 0)
					{
						this.cursorCol = 6;
						break;
					}
					break;
				}
				else if (GameCanvas.isPressed(32832))
				{
					++this.cursorCol;
					if (this.cursorCol >= 7)
					{
						this.cursorCol = 0;
						break;
					}
					break;
				}
				else if (GameCanvas.isPressed(4100))
				{
					--this.cursorRow;
					if (this.cursorRow < 0)
					{
						this.cursorRow = 3;
						break;
					}
					break;
				}
				else if (GameCanvas.isPressed(8448))
				{
					++this.cursorRow;
					if (this.cursorRow >= 4)
					{
						this.cursorRow = 0;
						break;
					}
					break;
				}
				else if (GameCanvas.isPressed(4456480))
				{
					// Types the letter under the cursor, with the same six-letter and blank-cell
					// limits as a touch.
					final int index = this.cursorCol + this.cursorRow * 7;
					if (HighScoreScreen.nameBuffer.length() < 6 && index < 26) {
						HighScoreScreen.nameBuffer.append((char)(index + 65));
					}
					break;
				}
				else if (GameCanvas.isPressed(2228224) || GameCanvas.isSpriteIdTouched(ButtonIcon.RIGHT_SOFT_KEY))
				{
					// Deletes the last letter; on an empty name it fills in the default string
					// instead.
					if (HighScoreScreen.nameBuffer.length() == 0) {
						HighScoreScreen.nameBuffer.append("SOTODO");
					} else {
						HighScoreScreen.nameBuffer.setLength(HighScoreScreen.nameBuffer.length() - 1);
					}
					break;
				}
				else
				{
					if (!GameCanvas.isPressed(65536) && !GameCanvas.isSpriteIdTouched(ButtonIcon.LEFT_SOFT_KEY))
					{
						break;
					}
					// Confirming an empty name fills in the default and stays on screen 0;
					// otherwise the name is stored at the selected row, saved, and the table
					// screen 1 follows.
					if (HighScoreScreen.nameBuffer.length() == 0)
					{
						HighScoreScreen.nameBuffer.append("SOTODO");
						break;
					}
					GameCanvas.setStringValue(0, HighScoreScreen.nameSlotOffset + HighScoreScreen.selectedRow, HighScoreScreen.nameBuffer.toString());
					GameCanvas.saveStore(0);
					GameCanvas.changeScreen(1);
					break;
				}
			}
			case 1:
			{
				// Left soft key starts submission on screen 2; right soft key quits: gotoScreen(0)
				// asks for screen 0, which ends the main loop.
				if (!GameCanvas.isPressed(131072) && !GameCanvas.isSpriteIdTouched(ButtonIcon.RIGHT_SOFT_KEY))
				{
					if (!GameCanvas.isPressed(65536) && !GameCanvas.isSpriteIdTouched(ButtonIcon.LEFT_SOFT_KEY))
					{
						break;
					}
					GameCanvas.setTransitionType(-1);
					GameCanvas.changeScreen(2);
					break;
				}
				else
				{
					GameCanvas.gotoScreen(0);
					break;
				}
			}
			case 2:
			case 4:
			{
				// request is set by onEnter for screens 2 and 4. States 0 and 1 mean still waiting,
				// and 3 goes to screen 8. State 2 with a parsed board opens screen 5 if a row is
				// selected, otherwise screen 6. Any other result on the first server queues the
				// retry screen 3; on the second server it goes to screen 8.
				switch (this.request.state)
				{
					case 0:
					case 1:
					{
						break;
					}
					case 3:
					{
						GameCanvas.changeScreen(8);
						break;
					}
					default:
					{
						// Only state 2 with a reply containing a board counts as success; a reply
						// without a bg entry is handled like a failure.
						if (this.request.state == 2 && parseScoreReply(this.request.getText()))
						{
							GameCanvas.setTransitionType(-2);
							GameCanvas.changeScreen((HighScoreScreen.selectedRow >= 0) ? 5 : 6);
							break;
						}
						if (GameCanvas.screenId == 2)
						{
							GameCanvas.queueScreen(3);
							break;
						}
						GameCanvas.changeScreen(8);
						break;
					}
				}
				// When screenId no longer equals prevScreenId, the 1000 ms polling delay from
				// onEnter is replaced by the normal 66.
				if (GameCanvas.screenId != GameCanvas.prevScreenId)
				{
					GameCanvas.frameDelay = 66;
				}
				break;
			}
			case 3:
			{
				// Runs on the first frame after the 5000 ms pause, so the retry on the other
				// server starts about five seconds after the failure.
				GameCanvas.queueScreen(4);
				break;
			}
			case 5:
			case 6:
			{
				if (GameCanvas.screenId == 5)
				{
					this.dialog.tick();
				}
				if (!GameCanvas.isPressed(131072) && !GameCanvas.isSpriteIdTouched(ButtonIcon.RIGHT_SOFT_KEY))
				{
					break;
				}
				// The right soft key advances 5 to the table screen 6, and 6 to the message screen
				// 7.
				GameCanvas.changeScreen(GameCanvas.screenId + 1);
				break;
			}
			case 7:
			{
				this.dialog.tick();
				if (!GameCanvas.isPressed(131072) && !GameCanvas.isSpriteIdTouched(ButtonIcon.RIGHT_SOFT_KEY))
				{
					break;
				}
				GameCanvas.gotoScreen(0);
				break;
			}
			case 8:
			{
				this.dialog.tick();
				if (!GameCanvas.isPressed(131072) && !GameCanvas.isSpriteIdTouched(ButtonIcon.RIGHT_SOFT_KEY))
				{
					break;
				}
				// The error screen returns to table screen 1, where the player can submit again or
				// quit.
				GameCanvas.setTransitionType(-2);
				GameCanvas.changeScreen(1);
				break;
			}
		}
	}
	
	/**
	 * Copies the prebuilt background at the top-left, then draws only what changes: the typed name
	 * and cursor on 0, the player's highlighted row on 1 and 6, label text on 2 to 4 and 8, and
	 * the dialog on 5 and 7.
	 */
	public final void render(Graphics graphics)
	{
		graphics.drawImage(this.background, 0, 0, 20);
		switch (GameCanvas.screenId)
		{
			case 0:
			{
				// With no letters typed, the title image fills the name box instead.
				if (HighScoreScreen.nameBuffer.length() <= 0) {
					this.titleSprites.drawImageIn(graphics, 0, 67, 10, 98, 28, 0, 33);
				} else {
					GameUtils.drawBitmapStringAligned(graphics, this.letterSprites, 'A', 1, HighScoreScreen.nameBuffer.toString(), 67, 10, 98, 28, 33);
				}
				// The cursor is drawn 8 pixels lower than its grid cell; frame modulo the image
				// count picks the selector image.
				this.selectorSprites.drawImageIn(graphics, GameUtils.frame % this.selectorSprites.images.length, HighScoreScreen.gridX + this.cursorCol * 20, HighScoreScreen.gridY + this.cursorRow * 21 + 8, 20, 21, 0, 3);
				break;
			}
			case 1:
			case 6:
			{
				if (HighScoreScreen.selectedRow >= 0 && HighScoreScreen.selectedRow < 5)
				{
					graphics.setColor(GameUtils.frameColor(255, 255, 255, 23, 198, 254, 4));
					// Row i's band starts at firstRowY + rowHeight * i; text lines step by
					// rowInnerHeight + 2, which equals rowHeight, so name and score stay inside
					// the band, for example a 24-pixel band with 22-pixel text and a 24-pixel
					// step.
					graphics.fillRect(10, HighScoreScreen.firstRowY + HighScoreScreen.rowHeight * HighScoreScreen.selectedRow, HighScoreScreen.panelWidth, HighScoreScreen.rowHeight);
					GameUtils.drawBitmapStringAligned(graphics, this.letterSprites, 'A', 1, GameCanvas.getStringValue(0, HighScoreScreen.nameSlotOffset + HighScoreScreen.selectedRow), 10, HighScoreScreen.rowY + (HighScoreScreen.rowInnerHeight + 2) * HighScoreScreen.selectedRow, HighScoreScreen.rowWidth, HighScoreScreen.rowInnerHeight, 6);
					String scoreText = String.valueOf(GameCanvas.getIntValue(0, HighScoreScreen.scoreSlotOffset + HighScoreScreen.selectedRow));
					GameUtils.drawBitmapStringAligned(graphics, this.digitSprites, '0', 1, scoreText, 11, HighScoreScreen.scoreY + (HighScoreScreen.scoreHeight + 2) * HighScoreScreen.selectedRow, HighScoreScreen.scoreWidth, HighScoreScreen.scoreHeight, 10);
				}
				break;
			}
			case 2:
			case 3:
			case 4:
			{
				GameUtils.setFontSize(8);
				// Label 5 is shown on all three submission screens, 2 to 4, in a box inset 10
				// pixels on each side and 13 more from the bottom.
				GameUtils.drawStringAligned(graphics, this.labels[5], -16777216, -16777216, 10, 10, GameCanvas.screenWidth - 20, GameCanvas.screenHeight - 10 - 13, 0, 3);
				break;
			}
			case 5:
			case 7:
			{
				this.dialog.paint(graphics, 11, 11);
				break;
			}
			case 8:
			{
				GameUtils.setFontSize(8);
				GameUtils.drawStringAligned(graphics, this.labels[9], -16777216, -16777216, 10, 10, GameCanvas.screenWidth - 20, GameCanvas.screenHeight - 10 - 13, 0, 3);
				break;
			}
		}
	}
	
	/**
	 * Builds the score request. The score is XORed with a random nonce of 0 to 9999 and sent in
	 * hex as en, while the nonce's decimal digits sit at the odd positions of key k between random
	 * filler. Reading the nonce back from k and XORing it with en therefore gives the score again.
	 */
	private void submitScore(final String name, final int score, final int server)
	{
		// The unsigned shift clears the sign bit, so the remainder is always 0 to 9999 and never
		// negative.
		final int nonce = (GameUtils.random.nextInt() >>> 1) % 10000;
		// For example, nonce 4821 and score 1 give 4821 ^ 1 = 4820, sent as hex "12d4".
		final String encodedNonce = Integer.toHexString(nonce ^ score);
		// Key: a random letter, then each nonce digit followed by a random digit
		final char[] nonceChars;
		// Two characters per nonce digit plus a leading letter; for example nonce 4821 gives 9
		// characters such as K47802513, with 4, 8, 2 and 1 at positions 1, 3, 5 and 7.
		final char[] keyChars = new char[((nonceChars = String.valueOf(nonce).toCharArray()).length << 1) + 1];
		keyChars[0] = HttpFetcher.randomChar('A', 'Z');
		for (int index = 0; index < nonceChars.length; ++index)
		{
			keyChars[(index << 1) + 1] = nonceChars[index];
			keyChars[(index << 1) + 2] = HttpFetcher.randomChar('0', '9');
		}
		final String key = String.valueOf(keyChars);
		this.request = new HttpFetcher();
		// ts carries stored string 0, the same slot that st and ni in the reply overwrite, and l
		// is always 0.
		final String path = new StringBuffer("/gs/gamescore.php?v=21&cd=YOUR_CD_ID&pd=YOUR_PD_ID&ud=").append(name).append("&pn=").append(score).append("&ts=").append(GameCanvas.getStringValue(0, 0)).append("&en=").append(encodedNonce).append("&k=").append(key).append("&l=").append(0).toString();
		// Server 0 selects the first host, any other value the second; screen 4 flips this byte.
		// The MIDlet properties Score-Server-0 and Score-Server-1 replace the two hosts.
		final String host = GameUtils.midlet.getAppProperty((server == 0) ? "Score-Server-0" : "Score-Server-1");
		// With no property set, the built-in host for the chosen server is used.
		this.request.fetch((host != null) ? new StringBuffer(host).append(path).toString() : (server == 0) ? new StringBuffer("http://www.scores.example:8008").append(path).toString() : new StringBuffer("http://10.0.0.172").append(path).toString());
	}
	
	/**
	 * Parses '#'-separated key=value lines, trimming each part and lower-casing the key. bg holds
	 * ';'-separated entries of at least three comma fields, and entry i writes its upper-cased
	 * second field and numeric third field into slot i. ui stores its value minus 1 in int slot 0;
	 * st sets string slot 0, and so does ni unless it is empty. Because bg entry 0 writes the same
	 * slots, whichever line comes later in the reply wins. Returns true only if a bg value split
	 * into at least one piece.
	 */
	private static boolean parseScoreReply(String reply)
	{
		boolean hasBoard = false;
		try
		{
			// A null reply is parsed as empty, which yields no board and a false result.
			if (reply == null)
			{
				reply = "";
			}
			final String[] lines = GameUtils.splitString(reply, '#');
			int rank = -1;
			for (int lineIndex = 0; lineIndex < lines.length; ++lineIndex)
			{
				final String[] parts;
				// Lines without an '=' are skipped.
				if ((parts = GameUtils.splitString(lines[lineIndex], '=')).length >= 2)
				{
					for (int partIndex = 0; partIndex < parts.length; ++partIndex)
					{
						parts[partIndex] = parts[partIndex].trim();
					}
					parts[0] = parts[0].toLowerCase();
					if (parts[0].equals("bg"))
					{
						final String[] values;
						if ((values = GameUtils.splitString(parts[1], ';')).length > 0)
						{
							hasBoard = true;
						}
						for (int valueIndex = 0; valueIndex < values.length; ++valueIndex)
						{
							final String[] valueParts;
							// Entries with fewer than three comma fields are skipped without
							// moving later entries to other slots.
							if ((valueParts = GameUtils.splitString(values[valueIndex], ',')).length >= 3)
							{
								if (valueIndex == -1)
								{
									try
									{
										rank = Integer.valueOf(valueParts[0]).intValue() - 1;
									}
									catch (Exception ignored) {}
								}
								else
								{
									GameCanvas.setStringValue(0, valueIndex, valueParts[1].toUpperCase());
									try
									{
										// A non-numeric score keeps the previous value in that
										// slot while the name is still replaced.
										GameCanvas.setIntValue(0, valueIndex, Integer.valueOf(valueParts[2]).intValue());
									}
									catch (Exception ignored) {}
								}
							}
						}
					}
					else if (parts[0].equals("ui")) {
                        try
                        {
                        	// Stores the 1-based rank as 0-based; for example ui=3 stores 2, which
                        	// screen 5 shows as 3 again.
                        	GameCanvas.setIntValue(0, 0, Integer.valueOf(parts[1]).intValue() - 1);
                        }
                        catch (final Exception ignored) {}
                    }
                    else if (parts[0].equals("st"))
                    {
                    	GameCanvas.setStringValue(0, 0, parts[1]);
                    }
                    else if (parts[0].equals("ni"))
                    {
                        if (!parts[1].equals("")) {
                        	GameCanvas.setStringValue(0, 0, parts[1]);
                        }
                    }
                    else
                    {
                        parts[0].equals("ip");
                    }
				}
			}
			if (rank >= 0)
			{
				GameCanvas.setIntValue(0, 0, rank);
			}
		}
		catch (Exception ignored) {}
		return hasBoard;
	}
	
	/**
	 * Worked for a 176 by 208 screen: gridX = (176 - 140) >> 1 = 18, centring the 140-pixel grid,
	 * and gridY = ((208 - 201) >> 1) + 59 = 62. rowHeight = min(139 / 5, 24) = 24, and firstRowY =
	 * 53 + ((140 - 120) >> 1) = 63.
	 */
	static
	{
		textWidth = GameCanvas.screenWidth - 20;
		gridX = (GameCanvas.screenWidth - 140 >> 1);
		gridY = (GameCanvas.screenHeight - 59 - 58 - 84 >> 1) + 59;
		panelWidth = GameCanvas.screenWidth - 20;
		rowHeight = Math.min((GameCanvas.screenHeight - 10 - 38 - 6 - 15) / 5, 24);
		firstRowY = 53 + (GameCanvas.screenHeight - 10 - 38 - 5 - 15 - HighScoreScreen.rowHeight * 5 >> 1);
		rowY = HighScoreScreen.firstRowY + 1;
		rowWidth = HighScoreScreen.panelWidth - 2;
		rowInnerHeight = HighScoreScreen.rowHeight - 2;
		scoreY = HighScoreScreen.firstRowY + 1;
		scoreWidth = HighScoreScreen.panelWidth - 2;
		scoreHeight = HighScoreScreen.rowHeight - 2;
		selectedRow = -1;
		nameBuffer = new StringBuffer("");
	}
}
