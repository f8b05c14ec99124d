package unnamed;

import javax.microedition.lcdui.Graphics;

/*
 * Picture of a spell laid on one unit; the spell's modifiers are added by the caller.
 * mode 1 (skill 13, cast on an enemy): power+2 (2..8) glows spiral in onto the target, which then gives
 * off grey dust. mode 0 (skill 16, cast on an ally): a blue ring grows round the target and pulses.
 * Holds game.pendingAnimations while it runs.
 */
public final class ConvertEffect extends Sprite implements Constants{
	public byte mode;
	public int frame,count;
	public ConvertEffect(Unit target,Unit caster,byte mode,int power){
		super(2);
		this.mode=mode;
		x=target.posX;
		y=target.posY;
		// mode 1: power 0 gives 2 glows, power 5 gives 7, and the count is capped at 8. Mode 0
		// stores 8 but draws a ring instead.
		count=mode==1?Math.max(2,Math.min(8,power+2)):8;
		frame=0;
		game.pendingAnimations++;
	}
	public final void paint(Graphics g){
		frame++;
		int sx=x-game.camX+GRID_POSITION_X;
		int sy=y-game.camY+GRID_POSITION_Y;
		if (mode==1){
			// The radius shrinks 3 px a frame from 37 and stays at 0 from frame 14, when the dust
			// starts.
			int r=40-frame*3;
			if (r<0) r=0;
			for(int n=0;n<count;n++){
				// The glows are spread evenly round the circle and turn 25 per frame.
				int a=frame*25+n*360/count;
				g.drawImage(game.effectImages[4],sx+game.trig.cos((short)a)*r/game.trig.getScale(),sy+game.trig.sin((short)a)*r/game.trig.getScale(),Graphics.HCENTER|Graphics.VCENTER);
			}
			if (frame==14) game.spawnParticles(x,y,0,5,2,15);
		}else{
			// The ring grows 2 px a frame up to 14, then alternates between 14 and 15.
			int r=frame<8?frame*2:14+(frame%2);
			g.setColor(96,152,224);
			g.drawArc(sx-r,sy-r,2*r,2*r,0,360);
			g.drawArc(sx-r-1,sy-r-1,2*r+2,2*r+2,0,360);
			if (frame==14) game.spawnParticles(x,y,0,4,1,10);
		}
		// Lasts 16 frames.
		if (frame>=16){
			dead=true;
			game.pendingAnimations--;
		}
	}
}
