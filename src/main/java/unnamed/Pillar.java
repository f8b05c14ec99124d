package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Pillar extends Sprite implements Constants{
	public long startTime;
	public Pillar(Command order){
		super(2);
		startTime=game.clockBase;
		Building p=game.unitAt(order.tileX,order.tileY);
		x=p.posX-TILE_SIZE*1-8;
		y=p.posY-23;
		game.projectileCount=1;
	}
	public final void paint(Graphics g){
		if (game.clockBase-startTime>2500){
			game.projectileCount=0;
			dead=true;
		}
		int cliTop=0,cliWidth=TILE_SIZE*8;
		if (game.clockBase-startTime<1000){
			cliTop=(int)((game.clockBase-startTime)/100);
			cliWidth=cliTop*10;
			cliTop=x-game.cameraX2+GRID_POSITION_X+25-5*cliTop;
		}else if (game.clockBase-startTime>1500){
			cliTop=(int)((game.clockBase-startTime-1500)/100);
			cliWidth=48-cliTop*10;
			cliTop=x-game.cameraX2+GRID_POSITION_X+5*cliTop;
		}
		g.setClip(cliTop,0,cliWidth,160);
		int iy=y-game.cameraY3;
		g.drawImage(game.images[10],x-game.cameraX2+GRID_POSITION_X,iy+GRID_POSITION_Y,0);
		while (iy>0){
			iy-=23;
			g.setClip(cliTop,iy+GRID_POSITION_Y,cliWidth,23);
			g.drawImage(game.images[10],x-game.cameraX2+GRID_POSITION_X,iy+GRID_POSITION_Y,0);
		}
	}
}
