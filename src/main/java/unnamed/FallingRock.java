/*
 * Rock that waits a random delay, then falls with constant acceleration from 80 pixels above its
 * tile. It bursts into particles when it lands and counts as one pending animation until then.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class FallingRock extends Sprite implements Constants{
	public int landY,velocity,acceleration;
	public long dropTime;
	public FallingRock(int dropTileX,int dropTileY){
		super(2);
		game.pendingAnimations++;
		x=dropTileX*TILE_SIZE+TILE_SIZE/2+game.randomInt(20)-10;
		y=dropTileY*TILE_SIZE-80;
		landY=dropTileY*TILE_SIZE+TILE_SIZE/2-20;
		velocity=0;
		acceleration=2;
		// The delay is 0 to 7 quarter-seconds; a random value of 3 gives 750 ms.
		dropTime=game.clockBase+game.randomInt(8)*250;
	}
	public final void paint(Graphics g){
		if (game.clockBase>dropTime){
			velocity+=acceleration;
			y+=velocity;
			if (y>landY){
				game.pendingAnimations--;
				dead=true;
				game.spawnParticles(x,y+10,0,1,2,20);
			}
			g.drawImage(game.effectImages[8],x-12-game.camX+GRID_POSITION_X,y-game.camY+GRID_POSITION_Y,0);
		}
	}
}
