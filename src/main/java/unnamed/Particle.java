package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Particle extends Sprite{
	public int speed,velocityX,velocityY,life;
	public int frameIndex,kind2,imageIndex;
	public int[] wobble={0,-1,-2,-3,-3,-2,0,2,3,3,2,1};
	public String text="";
	public Particle(int paX,int paY,int imageIndex,int kind2){
		super(2);
		this.imageIndex=imageIndex;
		this.kind2=kind2;
		int angle;
		switch(this.kind2){
			case 0:
				x=paX*100;
				y=paY*100;
				speed=game.randomInt(16)+8;
				speed*=25;
				angle=(short)game.randomInt(360);
				velocityX= (speed*game.inventory.cos((short)angle))/game.inventory.getScale();
				velocityY=(speed*game.inventory.sin((short)angle))/game.inventory.getScale();
				life=15;
				frameIndex=0;
			break;
			case 1:
				frameIndex=game.randomInt(wobble.length);
				x=(paX+game.randomInt(50)-25)*100;
				y=paY*100;
				speed=game.randomInt(16)+8;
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
		kind2=2;
		life=20;
		x=_x;
		y=_y;
	}
	public Particle(int _x,int _y){
		super(2);
		kind2=3;
		life=20;
		x=_x;
		y=_y;
	}
	public final void paint(Graphics g){
		switch(kind2){
			case 0: case 1:
				if (kind2==1){
					frameIndex++;
					if (frameIndex==wobble.length) frameIndex=0;
				}
				if (life>15) g.drawImage(game.images[imageIndex],x/100-game.cameraX2+wobble[frameIndex]+GRID_POSITION_X,y/100-game.cameraY3+GRID_POSITION_Y,Graphics.HCENTER|Graphics.VCENTER);
				else if (life>7) g.drawImage(game.images[imageIndex+1],x/100-game.cameraX2+wobble[frameIndex]+GRID_POSITION_X,y/100-game.cameraY3+GRID_POSITION_Y,Graphics.HCENTER|Graphics.VCENTER);
				else g.drawImage(game.images[imageIndex+2],x/100-game.cameraX2+wobble[frameIndex]+GRID_POSITION_X,y/100-game.cameraY3+GRID_POSITION_Y,Graphics.HCENTER|Graphics.VCENTER);
				life--;
				if (life==0) dead=true;
				x+=velocityX;
				y+=velocityY;
			break;
			case 2:
				g.setColor(255,200,10);
				game.gridState.drawString(text,(x-game.cameraX2+GRID_POSITION_X),(y-game.cameraY3+GRID_POSITION_Y),1);
				y--;
				life--;
				if (life==0){
					dead=true;
					return;
				}
			break;
			case 3:
				if (life>10) g.drawImage(game.images[1],(x-game.cameraX2),(y-game.cameraY3),Graphics.HCENTER|Graphics.VCENTER);
				else if (life>5) g.drawImage(game.images[2],(x-game.cameraX2),(y-game.cameraY3),Graphics.HCENTER|Graphics.VCENTER);
				else g.drawImage(game.images[3],(x-game.cameraX2),(y-game.cameraY3),Graphics.HCENTER|Graphics.VCENTER);
				life--;
				if (life==0){
					dead=true;
					return;
				}
			break;
		}
	}
}
