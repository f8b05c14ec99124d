/*
 * Delayed hazard on a tile. It stays hidden until its activation time, then draws a flickering
 * glow and flame. On each tick it hits any unit on its hit tile with the owner's skill 11.
 * Placement fails, marking it dead, on a collision tile with no unit or when a lookup runs off the
 * map; otherwise it lives four ticks.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Mine extends Sprite implements Constants{
	public int hitTileX,hitTileY,frame,subFrame;
	public long activateAt;
	public Unit owner;
	public Mine(Unit owner,int tileCenterX,int tileCenterY,int delay){
		super(1);
		this.owner=owner;
		frame=game.randomInt(2);
		subFrame=game.randomInt(2);
		x=tileCenterX;
		// Moving y up half a tile puts the point on the tile's top edge.
		y=tileCenterY-TILE_SIZE/2;
		hitTileX=x/TILE_SIZE;
		hitTileY=y/TILE_SIZE;
		try{
			Unit occupant=game.unitAt(hitTileX,hitTileY);
			if (occupant==null){
				if (game.collision[hitTileY][hitTileX]==1) dead=true;
			}
			// The tile below or to the right is checked only when the point does not sit on that
			// tile edge.
			if (hitTileY*TILE_SIZE<y){
				if (occupant==null){
					if (game.collision[hitTileY+1][hitTileX]==1) dead=true;
				}
			}
			if (hitTileX*TILE_SIZE<x-TILE_SIZE/2){
				if (occupant==null){
					if (game.collision[hitTileY][hitTileX+1]==1) dead=true;
				}
			}
		}catch(Exception e){dead=true;}
		if (dead) return;
		tileX=x/TILE_SIZE;
		tileY=y/TILE_SIZE-1;
		ttl=4;
		// Each delay step is 150 ms, so delay 4 activates after 600 ms.
		activateAt=game.clockBase+delay*150;
	}
	public final void paintLayer(Graphics g,int layer){
		if (activateAt<game.clockBase){
			switch(layer){
				case 0:
					// frame alternates between 0 and 1, shifting the glow two pixels up and left
					// on alternate frames.
					g.drawImage(game.effectImages[0],x-game.camX+GRID_POSITION_X-frame*2,y-game.camY+GRID_POSITION_Y-frame*2+TILE_SIZE/2,Graphics.HCENTER|Graphics.VCENTER);
					frame++;
					if (frame==2) frame=0;
				break;
				case 1:
					subFrame++;
					// Every second frame spawns particles and draws the flame unmirrored; the
					// other frames draw it mirrored.
					if (subFrame==2){
						subFrame=0;
						game.spawnParticles(x,y,0,3,1,2);
					}
					if (subFrame==0) g.drawImage(game.tileImages[199],x-game.camX+GRID_POSITION_X,y-game.camY+GRID_POSITION_Y,Graphics.HCENTER|Graphics.VCENTER);
					else{
						Image timg=game.tileImages[199];
						g.drawRegion(timg,0,0,timg.getWidth(),timg.getHeight(),javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,x-game.camX+GRID_POSITION_X,y-game.camY+GRID_POSITION_Y,Graphics.HCENTER|Graphics.VCENTER);
					}
				break;
			}
		}
	}
	public final void onExpire(){
		
	}
	public final void tick(){
		// Damage still lands on the tick that kills it, and this override does not call onExpire.
		ttl--;
		if (ttl==0) dead=true;
		Unit u=game.unitAt(hitTileX,hitTileY);
		if (u!=null){
			PlayerStats hitStats=owner.effectiveStats.applySkill(11);
			u.effectiveStats.resolveAttack(hitStats);
		}
	}
}
