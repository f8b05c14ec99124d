/*
 * Spawns a two-tile spike that rises from the ground, hits enemy units on both tiles once, then
 * sinks and removes itself. The constructor cancels placement by marking the sprite dead when
 * either tile holds a same-team unit, or is an empty collision tile. Otherwise it adds one to the
 * shared pending-animation count, and paintLayer takes that one away when the spike has sunk.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Barricade extends Sprite implements Constants{
	public Unit casterUnit;
	public int rise,phase;
	public Barricade(Unit owner,int spikeTileX,int spikeTileY){
		super(1);
		casterUnit=owner;
		Unit occupant=game.unitAt(spikeTileX,spikeTileY);
		if (occupant!=null){
			if (occupant.team==owner.team){
				dead=true;
			}
		}else{
			if (game.collision[spikeTileY][spikeTileX]==1) dead=true;
		}
		occupant=game.unitAt(spikeTileX+1,spikeTileY);
		if (occupant!=null){
			if (occupant.team==owner.team){
				dead=true;
			}
		}else{
			if (game.collision[spikeTileY][spikeTileX+1]==1) dead=true;
		}
		if (dead) return;
		game.pendingAnimations++;
		// x is one tile past the left tile's edge, the seam between the two tiles; y is the
		// vertical middle of the tile.
		x=spikeTileX*TILE_SIZE+GRID_POSITION_X+TILE_SIZE;
		y=spikeTileY*TILE_SIZE+TILE_SIZE/2+GRID_POSITION_Y;
		tileX=spikeTileX;
		tileY=spikeTileY-1;
		phase=0;
		// A negative start delays the visible rise: from -12 it takes four frames to get above
		// zero.
		rise=-game.randomInt(20);
	}
	public final void paintLayer(Graphics g,int layer){
		switch(layer){
			case 0:
				int glowX=x-game.camX-imageSizes[4]/2;
				int glowY=y-game.camY-imageSizes[4]/2;
				g.drawImage(game.effectImages[4],glowX,glowY,0);
			break;
			case 1:
				Image spikeImage=game.tileImages[193];
				int iw=spikeImage.getWidth();
				int ih=spikeImage.getHeight();
				// A random offset of -1 to 1 makes the spike shake sideways.
				int spikeX=x-game.camX-(iw/2+game.randomInt(3)-1);
				int spikeBaseY=y-game.camY;
				if (phase==0){
					rise+=4;
					// Damage is applied once, on the frame the rise passes the image height, and
					// phase 1 then sinks the spike.
					if (rise>ih){
						Unit u=null;
						u=game.unitAt(tileX,tileY+1);
						if (u!=null && u.team!=casterUnit.team){
							Command order=null;
							PlayerStats hitStats=casterUnit.effectiveStats.applySkill(7);
							u.effectiveStats.resolveAttack(hitStats);
						}
						Unit u2=game.unitAt(tileX+1,tileY+1);
						// The u2!=u check stops a unit that covers both tiles from being hit
						// twice.
						if (u2!=null && u2!=u && u2.team!=casterUnit.team){
							PlayerStats hitStats=casterUnit.effectiveStats.applySkill(7);
							u2.effectiveStats.resolveAttack(hitStats);
						}
						phase=1;
					}
				}else{
					rise-=4;
					if (rise<-10){
						dead=true;
						game.pendingAnimations--;
					}
				}
				// Clip height equals rise, so only the emerged part shows, and a non-positive rise
				// draws nothing.
				g.setClip(spikeX,spikeBaseY-rise,35,rise);
				g.drawImage(spikeImage,spikeX,spikeBaseY-rise,0);
				if (rise>0) game.spawnParticles(x,y,0,0,2,10);
			break;
		}
	}
}
