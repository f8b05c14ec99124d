package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/*
 * Shock ring of the spells cast by order kinds 10 and 13 (skills 9 and 12, skill = order.kind-1):
 * eight glows spin out from the order's tile; when the ring is full every unit on the 3x3 tiles around
 * it takes caster.applySkill(skill) (the caster's own side for a class-3 skill, the other side else).
 * Holds game.pendingAnimations while it runs.
 * Queued on its own by checkBattleOver in the last battle (the fallen boss's last blow, game.endTriggered
 * set): when it is over it clears endTriggered and puts the end-of-battle order (kind 20) for the
 * side of the unit it struck ahead of the orders still queued (else these run first and fell the
 * boss a second time), so the battle goes on to the ending.
 */
public final class OrderEffect extends Sprite implements Constants{
	public Command order;
	public int skill,radius,angle;
	public boolean finale;
	public OrderEffect(Command order){
		super(2);
		this.order=order;
		// Order kind 10 gives skill 9, and kind 13 gives skill 12.
		skill=order.kind-1;
		// endTriggered is read at creation, so only the ring queued while it was set ends the
		// battle.
		finale=game.endTriggered;
		x=order.tileX*TILE_SIZE+TILE_SIZE/2;
		y=order.tileY*TILE_SIZE+TILE_SIZE/2;
		radius=0;
		angle=0;
		game.pendingAnimations++;
	}
	public final void paint(Graphics g){
		radius+=3;
		angle+=20;
		int sx=x-game.camX+GRID_POSITION_X;
		int sy=y-game.camY+GRID_POSITION_Y;
		// Skill 9 uses glow image 0. Every other skill uses image 4.
		int img=skill==9?0:4;
		for(int n=0;n<8;n++){
			int a=angle+n*45;
			g.drawImage(game.effectImages[img],sx+game.trig.cos((short)a)*radius/game.trig.getScale(),sy+game.trig.sin((short)a)*radius/game.trig.getScale(),Graphics.HCENTER|Graphics.VCENTER);
		}
		// The strike happens once, on the frame the ring reaches 1.5 tiles.
		if (radius>=TILE_SIZE*3/2){
			dead=true;
			strike();
			// The counter is released only after the strike, so anything waiting on
			// pendingAnimations sees the damage already dealt.
			game.pendingAnimations--;
			if (finale){
				// The unit is looked up after the strike. If nobody is left on the tile, side 0 is
				// used.
				Unit t=game.unitAt(order.tileX,order.tileY);
				game.endTriggered=false;
				game.orderQueue.insertElementAt(new Command(null,20,t!=null?t.team:0,0),0);
			}
		}
	}
	public final void strike(){
		strikeArea(order.actingUnit,skill,order.tileX,order.tileY);
		game.spawnParticles(x,y,1,skill==9?3:4,2,20);
	}
	// every unit on the 3x3 tiles around (tileX,tileY) takes caster.applySkill(skill): the caster's own
	// side for a class-3 skill, the other side else (also SiegeEffect's impact)
	public static final void strikeArea(Unit caster,int skill,int tileX,int tileY){
		boolean friendly=skills[skill][0]==3;
		// A unit standing on several of the 9 tiles is struck only once.
		Vector hit=new Vector();
		for(int hitTileY=tileY-1;hitTileY<=tileY+1;hitTileY++){
			for(int hitTileX=tileX-1;hitTileX<=tileX+1;hitTileX++){
				Unit u=game.unitAt(hitTileX,hitTileY);
				if (u!=null && !hit.contains(u) && (u.team==caster.team)==friendly){
					hit.addElement(u);
					PlayerStats hitStats=caster.effectiveStats.applySkill(skill);
					u.effectiveStats.resolveAttack(hitStats);
				}
			}
		}
	}
}
