/*
 * Column effect on a target building that opens, holds and closes over 2.5 seconds while holding
 * the pending-animation lock. The clip widens during the first second, stays at full width until
 * 1.5 s, then narrows. The image is drawn once at its base and tiled upward in 23-pixel rows to
 * the top of the screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Pillar extends Sprite implements Constants{
	public long startTime;
	public Pillar(Command order){
		super(2);
		startTime=game.clockBase;
		Building p=game.unitAt(order.tileX,order.tileY);
		x=p.posX-TILE_SIZE*1-8;
		y=p.posY-23;
		game.pendingAnimations=1;
	}
	public final void paint(Graphics g){
		if (game.clockBase-startTime>2500){
			game.pendingAnimations=0;
			dead=true;
		}
		int clipLeft=0,clipWidth=TILE_SIZE*8;
		if (game.clockBase-startTime<1000){
			// At 400 ms, step 4 gives a 40-pixel window centred 25 pixels right of x.
			clipLeft=(int)((game.clockBase-startTime)/100);
			clipWidth=clipLeft*10;
			clipLeft=x-game.camX+GRID_POSITION_X+25-5*clipLeft;
		}else if (game.clockBase-startTime>1500){
			// At 1700 ms, step 2 gives a 28-pixel window starting 10 pixels right of x.
			clipLeft=(int)((game.clockBase-startTime-1500)/100);
			clipWidth=48-clipLeft*10;
			clipLeft=x-game.camX+GRID_POSITION_X+5*clipLeft;
		}
		g.setClip(clipLeft,0,clipWidth,160);
		int iy=y-game.camY;
		g.drawImage(game.effectImages[10],x-game.camX+GRID_POSITION_X,iy+GRID_POSITION_Y,0);
		while (iy>0){
			iy-=23;
			g.setClip(clipLeft,iy+GRID_POSITION_Y,clipWidth,23);
			g.drawImage(game.effectImages[10],x-game.camX+GRID_POSITION_X,iy+GRID_POSITION_Y,0);
		}
	}
}
