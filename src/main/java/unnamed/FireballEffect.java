package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/*
 * One flame of the fire cross (skill 4, order kind 5): bursts on its tile at startTime (the rings of the
 * cross start 200 ms apart), burns the unit standing there once (caster.applySkill(4)) and dies down.
 * A tile off the map throws (the caller skips it); a wall tile gives a dead flame.
 * Holds game.pendingAnimations while it runs.
 */
public final class FireballEffect extends Sprite implements Constants{
	public Unit caster;
	public long startTime;
	public int frame;
	// units already burnt by the flames of the current cast (a big unit stands on several tiles)
	public static Vector burnt=new Vector();
	public static long castTime;
	public FireballEffect(Unit caster,int flameTileX,int flameTileY,long startTime){
		super(2);
		this.caster=caster;
		this.startTime=startTime;
		// A wall tile with no unit on it gives a dead flame. A unit standing on a wall tile still
		// burns.
		if (game.collision[flameTileY][flameTileX]==1 && game.unitAt(flameTileX,flameTileY)==null) dead=true;
		// A dead flame never increments pendingAnimations, so it never decrements it either.
		if (dead) return;
		// Flames created while clockBase has the same value share one burnt list. A new value
		// starts a fresh list.
		if (castTime!=game.clockBase){
			castTime=game.clockBase;
			burnt.removeAllElements();
		}
		tileX=flameTileX;
		tileY=flameTileY;
		x=flameTileX*TILE_SIZE+TILE_SIZE/2;
		y=flameTileY*TILE_SIZE+TILE_SIZE/2;
		frame=0;
		game.pendingAnimations++;
	}
	public final void paint(Graphics g){
		// Before startTime the flame neither counts frames nor draws.
		if (game.clockBase<startTime) return;
		frame++;
		if (frame==1){
			Unit u=game.unitAt(tileX,tileY);
			// A class-3 skill burns the caster's own side, any other skill burns the other side.
			// Each unit burns at most once per cast, even if it stands on several flame tiles.
			if (u!=null && !burnt.contains(u) && (u.team==caster.team)==(skills[4][0]==3)){
				burnt.addElement(u);
				PlayerStats hitStats=caster.effectiveStats.applySkill(4);
				u.effectiveStats.resolveAttack(hitStats);
			}
			game.spawnParticles(x,y,0,1,2,12);
		}
		int sx=x-game.camX+GRID_POSITION_X;
		int sy=y-game.camY+GRID_POSITION_Y;
		// For the first 5 frames a burst image is drawn, cycling through effectImages 1..3.
		if (frame<6) g.drawImage(game.effectImages[1+frame%3],sx,sy,Graphics.HCENTER|Graphics.VCENTER);
		for(int n=0;n<3;n++){
			// The smoke rises 2 px per frame.
			g.drawImage(game.effectImages[0],sx+game.randomInt(9)-4,sy-frame*2-n*4+game.randomInt(3),Graphics.HCENTER|Graphics.VCENTER);
		}
		if (frame%3==0) game.spawnParticles(x,y-frame*2,0,3,1,3);
		// Lasts 12 frames from startTime.
		if (frame>=12){
			dead=true;
			game.pendingAnimations--;
		}
	}
}
