package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Barricade extends Sprite implements Constants{
	public Unit tile;
	public int rise,phase;
	public Barricade(Unit owner,int tx2,int ty2){
		super(1);
		tile=owner;
		Unit c=game.unitAt(tx2,ty2);
		if (c!=null){
			if (c.state==owner.state){
				dead=true;
			}
		}else{
			if (game.collision[ty2][tx2]==1) dead=true;
		}
		c=game.unitAt(tx2+1,ty2);
		if (c!=null){
			if (c.state==owner.state){
				dead=true;
			}
		}else{
			if (game.collision[ty2][tx2+1]==1) dead=true;
		}
		if (dead) return;
		game.projectileCount++;
		x=tx2*TILE_SIZE+GRID_POSITION_X+TILE_SIZE;
		y=ty2*TILE_SIZE+TILE_SIZE/2+GRID_POSITION_Y;
		tileX=tx2;
		tileY=ty2-1;
		phase=0;
		rise=-game.randomInt(20);
	}
	public final void paintLayer(Graphics g,int layer){
		switch(layer){
			case 0:
				int paX=x-game.cameraX2-imageSizes[4]/2;
				int paY=y-game.cameraY3-imageSizes[4]/2;
				g.drawImage(game.images[4],paX,paY,0);
			break;
			case 1:
				Image img2=game.tileImages[193];
				int iw=img2.getWidth();
				int ih=img2.getHeight();
				int xr=x-game.cameraX2-(iw/2+game.randomInt(3)-1);
				int yr=y-game.cameraY3;
				if (phase==0){
					rise+=4;
					if (rise>ih){
						Unit u=null;
						u=game.unitAt(tileX,tileY+1);
						if (u!=null && u.state!=tile.state){
							Command order=null;
							PlayerStats tpx=tile.effectiveStats.applySkill(7);
							u.effectiveStats.resolveAttack(tpx);
						}
						Unit u2=game.unitAt(tileX+1,tileY+1);
						if (u2!=null && u2!=u && u2.state!=tile.state){
							PlayerStats tpx=tile.effectiveStats.applySkill(7);
							u2.effectiveStats.resolveAttack(tpx);
						}
						phase=1;
					}
				}else{
					rise-=4;
					if (rise<-10){
						dead=true;
						game.projectileCount--;
					}
				}
				g.setClip(xr,yr-rise,35,rise);
				g.drawImage(img2,xr,yr-rise,0);
				if (rise>0) game.spawnParticles(x,y,0,0,2,10);
			break;
		}
	}
}
