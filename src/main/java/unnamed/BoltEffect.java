/*
 * Draws a jagged lightning bolt from half a tile above the caster to the target and applies the
 * caster's skill-5 hit. The end point is the unit found on the order tile at construction, or that
 * tile's centre if none stood there. pendingAnimations is raised here and lowered on frame 10,
 * when the sprite dies.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/*
 * Lightning (skill 5, order kind 6): a jagged bolt from the caster to the unit on the order's tile,
 * which takes caster.applySkill(5) when the bolt strikes. Holds game.pendingAnimations while it runs.
 */
public final class BoltEffect extends Sprite implements Constants{
	public Command order;
	public Unit target;
	public int fromX,fromY,frame;
	public BoltEffect(Command order){
		super(2);
		this.order=order;
		target=game.unitAt(order.tileX,order.tileY);
		fromX=order.actingUnit.posX;
		fromY=order.actingUnit.posY-TILE_SIZE/2;
		if (target!=null){
			x=target.posX;
			y=target.posY;
		}else{
			x=order.tileX*TILE_SIZE+TILE_SIZE/2;
			y=order.tileY*TILE_SIZE+TILE_SIZE/2;
		}
		frame=0;
		game.pendingAnimations++;
	}
	public final void paint(Graphics g){
		frame++;
		// The hit lands once, on frame 3, and only when a unit was found at construction; the
		// particles burst either way.
		if (frame==3){
			if (target!=null){
				PlayerStats hitStats=order.actingUnit.effectiveStats.applySkill(5);
				target.effectiveStats.resolveAttack(hitStats);
			}
			game.spawnParticles(x,y,0,4,2,20);
		}
		// Frames 1-3 and 5-7 draw the bolt and frames 4 and 8 skip it, so it flickers.
		if (frame<=8 && frame%4!=0){
			int ox=-game.camX+GRID_POSITION_X;
			int oy=-game.camY+GRID_POSITION_Y;
			int px=fromX,py=fromY;
			for(int n=1;n<=6;n++){
				int nx=fromX+(x-fromX)*n/6;
				int ny=fromY+(y-fromY)*n/6;
				if (n<6){
					nx+=game.randomInt(13)-6;
					ny+=game.randomInt(13)-6;
				}
				g.setColor(96,152,224);
				g.drawLine(px+ox-1,py+oy,nx+ox-1,ny+oy);
				g.drawLine(px+ox+1,py+oy,nx+ox+1,ny+oy);
				g.setColor(255,255,255);
				g.drawLine(px+ox,py+oy,nx+ox,ny+oy);
				px=nx;
				py=ny;
			}
			g.drawImage(game.effectImages[4],x+ox,y+oy,Graphics.HCENTER|Graphics.VCENTER);
		}
		if (frame>=10){
			dead=true;
			game.pendingAnimations--;
		}
	}
}
