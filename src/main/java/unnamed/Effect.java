/*
 * Draws a short effect that spirals around the centre of a target unit, turning 30 degrees per
 * paint: type 2 starts 64 pixels out and closes in, and type 3 starts just past the centre and
 * spreads outwards. The constructor raises the game's pendingAnimations counter. paint lowers it
 * and marks the sprite dead once the radius passes its end value.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Effect extends Sprite implements Constants {

    public int type;
    public int angle;
    public int orbitRadius;
    public int screenX;
    public int screenY;

    public Effect(Unit source, Unit target, int newangle, int newtype) {
        super(2);
        Sprite.game.pendingAnimations++;
        super.x = target.tileX * TILE_SIZE + target.width * TILE_SIZE / 2;
        super.y = target.tileY * TILE_SIZE + target.height * TILE_SIZE / 2;
        this.angle = newangle;
        this.type = newtype;
        switch (this.type) {
            case 2:
                this.orbitRadius = 64;
                break;
            case 3:
                this.orbitRadius = -3;
                break;
        }
    }

    public final void paint(Graphics graphics) {
        // The offset is cos times radius divided by the table scale; the camera and grid origin
        // then shift it from world to screen pixels.
        this.screenX = super.x + Sprite.game.trig.cos((short) this.angle) * this.orbitRadius / Sprite.game.trig.getScale() - Sprite.game.camX + GRID_POSITION_X;
        this.screenY = super.y + Sprite.game.trig.sin((short) this.angle) * this.orbitRadius / Sprite.game.trig.getScale() - Sprite.game.camY + GRID_POSITION_Y;
        this.angle += 30;
        switch (this.type) {
            case 2:
                // The radius changes after the draw position is taken, so type 2 draws at radii
                // 64, 61 and down to 1, and dies when the radius reaches -2.
                this.orbitRadius -= 3;
                if (this.orbitRadius <= 0) {
                    super.dead = true;
                    Sprite.game.pendingAnimations--;
                }
                // Anchor 3 combines the horizontal and vertical centre flags, so the image is
                // centred on the point.
                graphics.drawImage(Sprite.game.effectImages[0], this.screenX, this.screenY, 3);
                break;
            case 3:
                this.orbitRadius += 3;
                if (this.orbitRadius >= 64) {
                    super.dead = true;
                    Sprite.game.pendingAnimations--;
                }
                graphics.drawImage(Sprite.game.effectImages[4], this.screenX, this.screenY, 3);
                break;
        }
    }
}
