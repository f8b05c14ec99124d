package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/*
 * Shock ring of the spells cast by order kinds 10 and 13 (skills 9 and 12, skill = order.kind-1):
 * eight glows spin out from the order's tile; when the ring is full every unit on the 3x3 tiles around
 * it takes caster.applySkill(skill) (the caster's own side for a class-3 skill, the other side else).
 * Holds game.projectileCount while it runs.
 * Queued on its own by checkTurnEnd in the last battle (the fallen boss's last blow, game.endTriggered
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
		skill=order.kind-1;
		finale=game.endTriggered;
		x=order.tileX*TILE_SIZE+TILE_SIZE/2;
		y=order.tileY*TILE_SIZE+TILE_SIZE/2;
		radius=0;
		angle=0;
		game.projectileCount++;
	}
	public final void paint(Graphics g){
		radius+=3;
		angle+=20;
		int sx=x-game.cameraX2+GRID_POSITION_X;
		int sy=y-game.cameraY3+GRID_POSITION_Y;
		int img=skill==9?0:4;
		for(int n=0;n<8;n++){
			int a=angle+n*45;
			g.drawImage(game.images[img],sx+game.inventory.cos((short)a)*radius/game.inventory.getScale(),sy+game.inventory.sin((short)a)*radius/game.inventory.getScale(),Graphics.HCENTER|Graphics.VCENTER);
		}
		if (radius>=TILE_SIZE*3/2){
			dead=true;
			strike();
			game.projectileCount--;
			if (finale){
				Unit t=game.unitAt(order.tileX,order.tileY);
				game.endTriggered=false;
				game.messages.insertElementAt(new Command(null,20,t!=null?t.state:0,0),0);
			}
		}
	}
	public final void strike(){
		strikeArea(order.tile,skill,order.tileX,order.tileY);
		game.spawnParticles(x,y,1,skill==9?3:4,2,20);
	}
	// every unit on the 3x3 tiles around (tileX,tileY) takes caster.applySkill(skill): the caster's own
	// side for a class-3 skill, the other side else (also SiegeEffect's impact)
	public static final void strikeArea(Unit caster,int skill,int tileX,int tileY){
		boolean friendly=skills[skill][0]==3;
		Vector hit=new Vector();
		for(int ty2=tileY-1;ty2<=tileY+1;ty2++){
			for(int tx2=tileX-1;tx2<=tileX+1;tx2++){
				Unit u=game.unitAt(tx2,ty2);
				if (u!=null && !hit.contains(u) && (u.state==caster.state)==friendly){
					hit.addElement(u);
					PlayerStats tpx=caster.effectiveStats.applySkill(skill);
					u.effectiveStats.resolveAttack(tpx);
				}
			}
		}
	}
}
