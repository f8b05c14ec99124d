package unnamed;

import javax.microedition.lcdui.Graphics;

/*
 * Boulder (skill 10, order kind 11): a rock (effectImages[9], tile 198) flies in an arc from the caster to the
 * target tile; on impact the screen shakes and every unit on the 3x3 tiles around it takes
 * caster.applySkill(10) (the caster's own side for a class-3 skill, the other side else).
 * Holds game.pendingAnimations while it runs.
 */
public final class SiegeEffect extends Sprite implements Constants{
	public Unit caster;
	public int fromX,fromY,toX,toY,step,steps;
	public SiegeEffect(GameScreen2 game,Unit caster,int targetTileX,int targetTileY){
		super(2);
		this.caster=caster;
		tileX=targetTileX;
		tileY=targetTileY;
		fromX=caster.posX;
		fromY=caster.posY-TILE_SIZE/2;
		toX=targetTileX*TILE_SIZE+TILE_SIZE/2;
		toY=targetTileY*TILE_SIZE+TILE_SIZE/2;
		// 2 steps plus one per 8 px of distance. For example, 80 px gives 12 steps.
		steps=2+game.isqrt((toX-fromX)*(toX-fromX)+(toY-fromY)*(toY-fromY))/8;
		step=0;
		x=fromX;
		y=fromY;
		game.pendingAnimations++;
	}
	public final void paint(Graphics g){
		step++;
		x=fromX+(toX-fromX)*step/steps;
		// parabola, 40 px high in the middle of the flight
		y=fromY+(toY-fromY)*step/steps-160*step*(steps-step)/(steps*steps);
		g.drawImage(game.effectImages[9],x-game.camX+GRID_POSITION_X,y-game.camY+GRID_POSITION_Y,Graphics.HCENTER|Graphics.VCENTER);
		// On the last step step/steps is 1, so the rock lands exactly on the tile centre.
		if (step>=steps){
			dead=true;
			game.shakeFrames=8;
			game.spawnParticles(x,y,1,5,3,30);
			OrderEffect.strikeArea(caster,10,tileX,tileY);
			game.pendingAnimations--;
		}
	}
}
