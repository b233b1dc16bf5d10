import javax.microedition.midlet.MIDlet;

/**
 * The start: runs GameCanvas's main loop on a thread of its own and ends the program when the loop
 * returns.
 */
public final class GameMIDlet extends MIDlet implements Runnable {
   private GameCanvas canvas;

   protected void startApp() {
      if (this.canvas == null) {
         GameUtils.midlet = this;
         this.canvas = new GameCanvas();
         new Thread(this).start();
      }
   }

   public void run() {
      this.canvas.update();
      this.notifyDestroyed();
   }

   protected void pauseApp() {
      GameCanvas.setPaused(true);
   }

   protected void destroyApp(boolean unconditional) {
   }
}
