/*
 * Produces a falling-rain effect as a sprite. While the game clock is before rainEndTime, each
 * paint adds five particles placed around the camera. Each particle draws a shrinking streak for
 * several frames, then for one frame draws a splash tile where it landed. It is then dropped, and
 * the sprite marks itself dead once the rain has ended and no particles are left.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Message
        extends Sprite
        implements Constants {

    private static final class Particle {

        public int x;
        public int y;
        public int timer;
        public int tileX;
        public int tileY;

        Particle() {
            // Positions are world coordinates, offset from the camera, so drawing later subtracts
            // camX and camY.
            x = (Sprite.game.randomInt(208) - 32) + Sprite.game.camX;
            y = (Sprite.game.randomInt(240) - 82) + Sprite.game.camY;
            timer = 1600;
        }

        // Falls while timer is positive, then leaves a mark on the tile it landed on
        public final void paint(Graphics g) {
            // Starting at 1600 and losing 250 per frame, the streak is drawn for 7 frames; the
            // timer then reaches -150, so the splash branch runs once and Message.paint drops the
            // particle at -400.
            if (timer > 0) {
                g.setColor(255, 255, 255);
                x += 4;
                y += 8;
                timer -= 250;
                g.drawLine(x - Sprite.game.camX, y - Sprite.game.camY, x - Sprite.game.camX + timer / 200, y - Sprite.game.camY + timer / 100);
            } else {
                timer -= 250;
                if ((x > 0) && (y > 0) && (x < Sprite.game.mapWidth * TILE_SIZE) && (y < Sprite.game.mapHeight * TILE_SIZE)) {
                    tileX = x / TILE_SIZE;
                    tileY = y / TILE_SIZE;
                    // The splash appears only on tiles whose mapAux entry is nonzero.
                    if (Sprite.game.mapAux[tileY][tileX] != 0) {
                        g.drawImage(Sprite.game.tileImages[63], x - Sprite.game.camX, y - Sprite.game.camY, 0);
                    }
                }
            }
        }
    }
    public Vector particles = new Vector();
    public long rainEndTime;

    public Message(int delay) {
        super(2);
        active = false;
        rainEndTime = game.clockBase + delay * 1000;
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, 128, 160);
        for (int i = 0; i < particles.size(); i++) {
            Particle particle = (Particle) particles.elementAt(i);
            if (particle.timer <= -250) {
                // Stepping i back keeps the element that shifted into this slot from being
                // skipped.
                particles.removeElementAt(i);
                i--;
            } else {
                particle.paint(g);
            }
        }
        if (game.clockBase < rainEndTime) {
            for (int i = 0; i < 5; i++) {
                particles.addElement(new Particle());
            }
        } else if (particles.size() == 0) {
            dead = true;
        }
    }
}
