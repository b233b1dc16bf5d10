/*
 * Shows full-screen logos from /logo.pak, one per screen id, each on its own background colour. It
 * moves on after 200 updates or when GameCanvas.isPressed(-1) is true; after the last logo, it
 * reads the title from the pak and goes to screen 2.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoScreen implements Screen {
    private int frameCount;
    private byte[] backgroundColors;
    private Image logoImage;
    private int backgroundColor;
    private int frameTimer;
    private String logoPath = "/logo.pak";

    public LogoScreen() {
        GameCanvas.frameDelay = 0;
        GameUtils.loadResourceTable(this.logoPath);
        // The last two pak entries are the title string and an RGB table, so every earlier entry
        // is a logo image.
        this.frameCount = GameUtils.resources.length - 2;
        this.backgroundColors = GameUtils.getResource(this.frameCount + 1);
    }

    public final void onEnter() {
        this.logoImage = GameUtils.loadImage(GameCanvas.screenId);
        int offset = GameCanvas.screenId * 3;
        // Three colour bytes per screen id; when the table is too short, the previous background
        // colour stays.
        if (this.backgroundColors.length > offset) {
            this.backgroundColor = -16777216 | (this.backgroundColors[offset] & 0xff) << 16 | (this.backgroundColors[offset + 1] & 0xff) << 8 | (this.backgroundColors[offset + 2] & 0xff);
        }
        this.frameTimer = 0;
    }

    public final void update() {
        if (this.frameTimer >= 200 || GameCanvas.isPressed(-1)) {
            if (GameCanvas.screenId < this.frameCount - 1) {
                GameCanvas.queueScreen(GameCanvas.screenId + 1);
            } else {
                // The title is decoded before clearResources discards the pak's entries.
                GameCanvas.title = GameUtils.decodeModifiedUtf8(GameUtils.getResource(this.frameCount));
                GameUtils.clearResources();
                GameCanvas.gotoScreen(2);
            }
        }
        this.frameTimer++;
    }

    public final void render(Graphics graphics) {
        if (this.logoImage != null) {
            GameCanvas.fillScreen(graphics, this.backgroundColor);
            GameUtils.drawImageIn(graphics, this.logoImage, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 3);
        }
    }
}
