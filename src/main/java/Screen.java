import javax.microedition.lcdui.Graphics;

/**
 * A screen that GameCanvas drives: onEnter when its sub-screen id changes, update every frame,
 * render to draw it.
 */
public interface Screen {
   void onEnter();

   void update();

   void render(Graphics graphics);
}
