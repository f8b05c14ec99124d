package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Effect extends Sprite implements Constants {

    public int type;
    public int angle;
    public int progress;
    public int screenX;
    public int screenY;

    public Effect(Unit source, Unit target, int newangle, int newtype) {
        super(2);
        Sprite.game.projectileCount++;
        super.x = target.tileX * 16 + target.width * 16 / 2;
        super.y = target.tileY * 16 + target.height * 16 / 2;
        this.angle = newangle;
        this.type = newtype;
        switch (this.type) {
            case 2:
                this.progress = 64;
                break;
            case 3:
                this.progress = -3;
                break;
        }
    }

    public final void paint(Graphics graphics) {
        this.screenX = super.x + Sprite.game.inventory.cos((short) this.angle) * this.progress / Sprite.game.inventory.getScale() - Sprite.game.cameraX2 + 0;
        this.screenY = super.y + Sprite.game.inventory.sin((short) this.angle) * this.progress / Sprite.game.inventory.getScale() - Sprite.game.cameraY3 + 0;
        this.angle += 30;
        switch (this.type) {
            case 2:
                this.progress -= 3;
                if (this.progress <= 0) {
                    super.dead = true;
                    Sprite.game.projectileCount--;
                }
                graphics.drawImage(Sprite.game.images[0], this.screenX, this.screenY, 3);
                break;
            case 3:
                this.progress += 3;
                if (this.progress >= 64) {
                    super.dead = true;
                    Sprite.game.projectileCount--;
                }
                graphics.drawImage(Sprite.game.images[4], this.screenX, this.screenY, 3);
                break;
        }
    }
}
