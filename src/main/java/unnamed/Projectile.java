/*
 * Shot from the acting unit to the target unit, moving in fixed steps each frame and holding the
 * pending-animation lock. On the last step it applies the acting unit's skill 2 to the target,
 * releases the lock and adds a burst effect. The constructor picks one of four frames from the
 * direction of travel.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Projectile extends Sprite implements Constants{
	public int stepX,stepY,stepsLeft;
	public Command order;
	public int direction;
	public Projectile(Command order){
		super(2);
		this.order=order;
		game.pendingAnimations=1;
		direction=-1;
		Unit victim=game.unitAt(this.order.tileX,this.order.tileY);
		int tileDeltaX;
		// The deltas run between unit centres in tiles, using half the width and height.
		tileDeltaX=(victim.tileX+victim.width/2-this.order.actingUnit.tileX-this.order.actingUnit.width/2);
		int tileDeltaY=(victim.tileY+victim.height/2-this.order.actingUnit.tileY-this.order.actingUnit.height/2);
		x=this.order.actingUnit.posX*100;
		y=this.order.actingUnit.posY*100;
		// Two steps per tile of integer distance: delta (3,4) gives 10 steps.
		stepsLeft=2*game.isqrt(tileDeltaX*tileDeltaX+tileDeltaY*tileDeltaY);
		// Steps are in hundredths of a pixel; for (3,4), stepX is 100*3*TILE_SIZE/10 =
		// 30*TILE_SIZE.
		stepX=(((100*tileDeltaX)*TILE_SIZE)/stepsLeft);
		stepY=((100*tileDeltaY)*TILE_SIZE)/stepsLeft;
		// Frame 0 is horizontal, 1 vertical, and 2 and 3 the two diagonals; a ratio of 3 or more
		// snaps to the nearer axis, so delta (1,-4) gives frame 1.
		if (tileDeltaX==0) direction=1;
		if (tileDeltaY==0) direction=0;
		if (tileDeltaX>0 && tileDeltaY<0){
			direction=2;
			if (Math.abs(tileDeltaY)/tileDeltaX>=3) direction=1;
			if (tileDeltaX/Math.abs(tileDeltaY)>=3) direction=0;
		}
		if (tileDeltaX>0 && tileDeltaY>0){
			direction=3;
			if (tileDeltaY/tileDeltaX>=3) direction=1;
			if (tileDeltaX/tileDeltaY>=3) direction=0;
		}
		if (tileDeltaX<0 && tileDeltaY>0){
			direction=2;
			if (tileDeltaY/Math.abs(tileDeltaX)>=3) direction=1;
			if (Math.abs(tileDeltaX)/tileDeltaY>=3) direction=0;
		}
		if (tileDeltaX<0 && tileDeltaY<0){
			direction=3;
			if (Math.abs(tileDeltaY)/Math.abs(tileDeltaX)>=3) direction=1;
			if (Math.abs(tileDeltaX)/Math.abs(tileDeltaY)>=3) direction=0;
		}
	}
	public final void paint(Graphics g){
		x+=stepX;
		y+=stepY;
		stepsLeft--;
		game.spawnParticles(x/100,y/100,0,3,2,10);
		// The tile position is refreshed from the pixel position on each step.
		tileX=x/100/TILE_SIZE;
		tileY=y/100/TILE_SIZE;
		if (stepsLeft<=0){
			Unit hitUnit=null;
			hitUnit=game.unitAt(order.tileX,order.tileY);
			dead=true;
			game.pendingAnimations=0;
			Command order=null;
			PlayerStats hitStats=this.order.actingUnit.effectiveStats.applySkill(2);
			hitUnit.effectiveStats.resolveAttack(hitStats);
			game.addSprite(new EffectGroup(hitUnit.posX,hitUnit.posY));
		}
		g.drawImage(game.effectImages[0],x/100-game.camX+GRID_POSITION_X,y/100-game.camY+GRID_POSITION_Y,Graphics.HCENTER|Graphics.VCENTER);
		int iconX=(x/100-game.camX-10+GRID_POSITION_X);
		int iconY=(y/100-game.camY-10+GRID_POSITION_Y);
		g.setClip(iconX,iconY,20,20);
		// Each direction frame sits 20 pixels further along the strip.
		g.drawImage(game.tileImages[190],iconX-20*direction,iconY,0);
	}
}
