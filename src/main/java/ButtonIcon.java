import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A touch area on the canvas: an image or a text label, or nothing for a plain hit area. kind
 * identifies it; GameCanvas keeps the icons in its sprites list and draws them over the screen.
 */
public final class ButtonIcon {
   // GameCanvas menu, beside CONFIRM (bottom left) and BACK (bottom right).
   public static final byte ICON_PREV = 22;
   public static final byte ICON_NEXT = 23;
   public static final byte ICON_NONE = 24;
   // GameCanvas menu and StageScreen.
   public static final byte CONFIRM = 20;
   public static final byte BACK = 21;
   public static final byte TAB_STATS = 25;
   public static final byte TAB_LIST = 26;
   public static final byte SCROLL_UP = 27;
   public static final byte SCROLL_DOWN = 28;
   // HighScoreScreen.
   public static final byte LEFT_SOFT_KEY = 20;
   public static final byte RIGHT_SOFT_KEY = 21;
   // BattleScreen pause.
   public static final byte CONTINUE = 21;
   public static final byte PAUSE = 29;
   public byte kind;
   public boolean enabled = true;
   public short left;
   public short top;
   public short width;
   public short height;
   private Image icon;
   private String label;
   private int layoutX;
   private int layoutY;
   private int layoutWidth;
   private int layoutHeight;
   private int anchor;

   public ButtonIcon(int kind, Image icon) {
      this.kind = (byte)kind;
      this.icon = icon;
   }

   public ButtonIcon(int kind, String label) {
      this.kind = (byte)kind;
      this.label = label;
   }

   // Sets the size of the icon.
   public final void setSize(int width, int height) {
      this.width = (short)width;
      this.height = (short)height;
   }

   // Places the icon inside the rectangle x, y, w, h by the anchor.
   public final void setLayout(int x, int y, int w, int h, int anchor) {
      this.layoutX = x;
      this.layoutY = y;
      this.layoutWidth = w;
      this.layoutHeight = h;
      this.anchor = anchor;
      this.left = (short)GameUtils.alignX(this.width, x, w, anchor);
      this.top = (short)GameUtils.alignY(this.height, y, h, anchor);
   }

   public final void setOffset(int y) {
      this.setLayout(this.layoutX, y, this.layoutWidth, this.layoutHeight, this.anchor);
   }

   public final void paint(Graphics graphics) {
      if (this.enabled) {
         if (this.icon != null) {
            graphics.drawImage(this.icon, this.left, this.top, 20);
         } else if (this.label != null) {
            GameUtils.drawStringAligned(graphics, this.label, -1, -16777216, this.left, this.top, this.width, this.height, 495, 3);
         }
      }
   }

   public static final ButtonIcon[] resizeArray(ButtonIcon[] icons, int index, int delta) {
      int length = icons.length;
      ButtonIcon[] result = new ButtonIcon[length + delta];
      System.arraycopy(icons, 0, result, 0, index);
      if (delta > 0) {
         System.arraycopy(icons, index, result, index + delta, length - index);
      } else {
         System.arraycopy(icons, index - delta, result, index, length + delta - index);
      }

      return result;
   }
}
