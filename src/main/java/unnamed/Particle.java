/*
 * Short-lived effect with four modes: 0 bursts outward at a random angle, 1 drifts upward with a
 * side-to-side wobble, 2 is floating text and 3 is a fixed three-frame flash. Modes 0 and 1 keep
 * positions in hundredths of a pixel so that slow speeds still move. Each mode counts life down
 * once per paint and marks itself dead at zero.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Particle extends Sprite{
	public int speed,velocityX,velocityY,life;
	public int frameIndex,particleMode,imageIndex;
	/**
	 * Horizontal offsets used per frame in mode 1; mode 0 stays at index 0, so it gets no wobble.
	 */
	public int[] wobble={0,-1,-2,-3,-3,-2,0,2,3,3,2,1};
	public String text="";
	public Particle(int spawnX,int spawnY,int imageIndex,int mode){
		super(2);
		this.imageIndex=imageIndex;
		this.particleMode=mode;
		int angle;
		switch(this.particleMode){
			case 0:
				x=spawnX*100;
				y=spawnY*100;
				speed=game.randomInt(16)+8;
				// Speed 8 to 23 times 25 gives 200 to 575 hundredths, or 2 to 5.75 pixels per
				// frame.
				speed*=25;
				angle=(short)game.randomInt(360);
				// The trig values are scaled integers, and dividing by the scale leaves the
				// velocity components in hundredths.
				velocityX= (speed*game.trig.cos((short)angle))/game.trig.getScale();
				velocityY=(speed*game.trig.sin((short)angle))/game.trig.getScale();
				life=15;
				frameIndex=0;
			break;
			case 1:
				frameIndex=game.randomInt(wobble.length);
				x=(spawnX+game.randomInt(50)-25)*100;
				y=spawnY*100;
				speed=game.randomInt(16)+8;
				// Upward speed of 96 to 276 hundredths, about 1 to 2.8 pixels per frame.
				speed*=12;
				velocityX=0;
				velocityY=-speed;
				life=30;
			break;
		}
	}
	public Particle(int _x,int _y,String text){
		super(2);
		this.text=text;
		particleMode=2;
		life=20;
		x=_x;
		y=_y;
	}
	public Particle(int _x,int _y){
		super(2);
		particleMode=3;
		life=20;
		x=_x;
		y=_y;
	}
	public final void paint(Graphics g){
		switch(particleMode){
			case 0: case 1:
				if (particleMode==1){
					frameIndex++;
					if (frameIndex==wobble.length) frameIndex=0;
				}
				// Frames imageIndex, +1 and +2 show the three stages; mode 0 starts at life 15, so
				// it skips the first stage.
				if (life>15) g.drawImage(game.effectImages[imageIndex],x/100-game.camX+wobble[frameIndex]+GRID_POSITION_X,y/100-game.camY+GRID_POSITION_Y,Graphics.HCENTER|Graphics.VCENTER);
				else if (life>7) g.drawImage(game.effectImages[imageIndex+1],x/100-game.camX+wobble[frameIndex]+GRID_POSITION_X,y/100-game.camY+GRID_POSITION_Y,Graphics.HCENTER|Graphics.VCENTER);
				else g.drawImage(game.effectImages[imageIndex+2],x/100-game.camX+wobble[frameIndex]+GRID_POSITION_X,y/100-game.camY+GRID_POSITION_Y,Graphics.HCENTER|Graphics.VCENTER);
				life--;
				if (life==0) dead=true;
				x+=velocityX;
				y+=velocityY;
			break;
			case 2:
				g.setColor(255,200,10);
				// The text rises one pixel per frame for 20 frames.
				game.gameFont.drawString(text,(x-game.camX+GRID_POSITION_X),(y-game.camY+GRID_POSITION_Y),1);
				y--;
				life--;
				if (life==0){
					dead=true;
					return;
				}
			break;
			case 3:
				// Mode 3 draws without the grid offset that the other modes add.
				if (life>10) g.drawImage(game.effectImages[1],(x-game.camX),(y-game.camY),Graphics.HCENTER|Graphics.VCENTER);
				else if (life>5) g.drawImage(game.effectImages[2],(x-game.camX),(y-game.camY),Graphics.HCENTER|Graphics.VCENTER);
				else g.drawImage(game.effectImages[3],(x-game.camX),(y-game.camY),Graphics.HCENTER|Graphics.VCENTER);
				life--;
				if (life==0){
					dead=true;
					return;
				}
			break;
		}
	}
}
