package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Mine extends Sprite implements Constants{
	public int tileX2,tileY2,frame,subFrame;
	public long activateAt;
	public Unit owner;
	public Mine(Unit owner,int paX,int paY,int delay){
		super(1);
		this.owner=owner;
		frame=game.randomInt(2);
		subFrame=game.randomInt(2);
		x=paX;
		y=paY-TILE_SIZE/2;
		tileX2=x/TILE_SIZE;
		tileY2=y/TILE_SIZE;
		try{
			Unit n=game.unitAt(tileX2,tileY2);
			if (n==null){
				if (game.collision[tileY2][tileX2]==1) dead=true;
			}
			if (tileY2*TILE_SIZE<y){
				if (n==null){
					if (game.collision[tileY2+1][tileX2]==1) dead=true;
				}
			}
			if (tileX2*TILE_SIZE<x-TILE_SIZE/2){
				if (n==null){
					if (game.collision[tileY2][tileX2+1]==1) dead=true;
				}
			}
		}catch(Exception e){dead=true;}
		if (dead) return;
		tileX=x/TILE_SIZE;
		tileY=y/TILE_SIZE-1;
		ttl=4;
		activateAt=game.clockBase+delay*150;
	}
	public final void paintLayer(Graphics g,int layer){
		if (activateAt<game.clockBase){
			switch(layer){
				case 0:
					g.drawImage(game.images[0],x-game.cameraX2+GRID_POSITION_X-frame*2,y-game.cameraY3+GRID_POSITION_Y-frame*2+TILE_SIZE/2,Graphics.HCENTER|Graphics.VCENTER);
					frame++;
					if (frame==2) frame=0;
				break;
				case 1:
					subFrame++;
					if (subFrame==2){
						subFrame=0;
						game.spawnParticles(x,y,0,3,1,2);
					}
					if (subFrame==0) g.drawImage(game.tileImages[199],x-game.cameraX2+GRID_POSITION_X,y-game.cameraY3+GRID_POSITION_Y,Graphics.HCENTER|Graphics.VCENTER);
					else{
						Image timg=game.tileImages[199];
						g.drawRegion(timg,0,0,timg.getWidth(),timg.getHeight(),javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,x-game.cameraX2+GRID_POSITION_X,y-game.cameraY3+GRID_POSITION_Y,Graphics.HCENTER|Graphics.VCENTER);
					}
				break;
			}
		}
	}
	public final void onExpire(){
		
	}
	public final void tick(){
		ttl--;
		if (ttl==0) dead=true;
		Unit u=game.unitAt(tileX2,tileY2);
		if (u!=null){
			PlayerStats tpx=owner.effectiveStats.applySkill(11);
			u.effectiveStats.resolveAttack(tpx);
		}
	}
}
