/*
 * Container sprite that paints a set of particles and dies once all of them have expired. The
 * Command-based form holds the pending-animation lock while four particles play. It then applies
 * skill 3 from the acting unit to the unit on the target tile.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class EffectGroup extends Sprite implements Constants{
	public int mode,lifetime=40;
	public Vector particles;
	public Command order;
	public EffectGroup(int x,int y){
		super(2);
		particles=new Vector();
		mode=0;
		for(int n=0;n<20;n++) particles.addElement(new Particle(x,y,1,0));
	}
	public EffectGroup(Command order){
		super(2);
		particles=new Vector();
		this.order=order;
		mode=1;
		Building victim=game.unitAt(order.tileX,order.tileY);
		game.pendingAnimations=1;
		for(int n=0;n<4;n++) particles.addElement(new Particle(victim.posX,victim.posY,5,1));
	}
	public final void paint(Graphics g){
		Sprite p;
		for(int n=0;n<particles.size();n++){
			p=(Sprite)particles.elementAt(n);
			// A particle that throws while painting is dropped instead of stopping the whole
			// group.
			try{
				p.paint(g);
			}catch(Exception e){p.dead=true;}
			// Removal shifts later elements down, so n-- keeps the next particle from being
			// skipped.
			if (p.dead){
				particles.removeElementAt(n);
				n--;
			}
		}
		if (particles.size()==0){
			dead=true;
			if (mode==1){
				game.pendingAnimations=0;
				Command order=null;
				Unit u=game.unitAt(this.order.tileX,this.order.tileY);
				PlayerStats hitStats=this.order.actingUnit.effectiveStats.applySkill(3);
				u.effectiveStats.resolveAttack(hitStats);
			}
		}
	}
}
