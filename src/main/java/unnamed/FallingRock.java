package unnamed;

import javax.microedition.lcdui.Graphics;

public final class FallingRock extends Sprite implements Constants{
	public int landY,velocity,acceleration;
	public long dropTime;
	public FallingRock(int tx2,int ty2){
		super(2);
		game.projectileCount++;
		x=tx2*TILE_SIZE+TILE_SIZE/2+game.randomInt(20)-10;
		y=ty2*TILE_SIZE-80;
		landY=ty2*TILE_SIZE+TILE_SIZE/2-20;
		velocity=0;
		acceleration=2;
		dropTime=game.clockBase+game.randomInt(8)*250;
	}
	public final void paint(Graphics g){
		if (game.clockBase>dropTime){
			velocity+=acceleration;
			y+=velocity;
			if (y>landY){
				game.projectileCount--;
				dead=true;
				game.spawnParticles(x,y+10,0,1,2,20);
			}
			g.drawImage(game.images[8],x-12-game.cameraX2+GRID_POSITION_X,y-game.cameraY3+GRID_POSITION_Y,0);
		}
	}
}
