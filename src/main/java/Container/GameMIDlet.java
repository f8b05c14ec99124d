/*
 * Entry point that owns the single GameScreen2 canvas: the first startApp builds it, links it back
 * to this MIDlet, shows it and starts the game, while destroyApp stops it.
 */
package Container;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen2;

public class GameMIDlet extends MIDlet {

    public GameScreen2 canvas = null;

    public void startApp() {
        if (this.canvas == null) {
            this.canvas = new GameScreen2();
            this.canvas.midlet = this;
            Display.getDisplay(this).setCurrent(this.canvas);
            this.canvas.startGame();
        } else {
            // A resume after a pause shows the existing canvas again instead of building a new
            // one.
            Display.getDisplay(this).setCurrent(this.canvas);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        if (this.canvas != null) {
            this.canvas.stopGame();
        }
    }

    public void quit() {
        // destroyApp runs first because notifyDestroyed does not make the platform call it.
        destroyApp(true);
        notifyDestroyed();
    }
}
