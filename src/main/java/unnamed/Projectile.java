package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Projectile extends Sprite implements Constants{
	public int stepX,stepY,distance;
	public Command order;
	public int direction;
	public Projectile(Command order){
		super(2);
		this.order=order;
		game.projectileCount=1;
		direction=-1;
		Unit u=game.unitAt(this.order.tileX,this.order.tileY);
		int st;
		st=(u.tileX+u.width/2-this.order.tile.tileX-this.order.tile.width/2);
		int sn=(u.tileY+u.height/2-this.order.tile.tileY-this.order.tile.height/2);
		x=this.order.tile.posX*100;
		y=this.order.tile.posY*100;
		distance=2*game.isqrt(st*st+sn*sn);
		stepX=(((100*st)*16)/distance);
		stepY=((100*sn)*16)/distance;
		if (st==0) direction=1;
		if (sn==0) direction=0;
		if (st>0 && sn<0){
			direction=2;
			if (Math.abs(sn)/st>=3) direction=1;
			if (st/Math.abs(sn)>=3) direction=0;
		}
		if (st>0 && sn>0){
			direction=3;
			if (sn/st>=3) direction=1;
			if (st/sn>=3) direction=0;
		}
		if (st<0 && sn>0){
			direction=2;
			if (sn/Math.abs(st)>=3) direction=1;
			if (Math.abs(st)/sn>=3) direction=0;
		}
		if (st<0 && sn<0){
			direction=3;
			if (Math.abs(sn)/Math.abs(st)>=3) direction=1;
			if (Math.abs(st)/Math.abs(sn)>=3) direction=0;
		}
	}
	public final void paint(Graphics g){
		x+=stepX;
		y+=stepY;
		distance--;
		game.spawnParticles(x/100,y/100,0,3,2,10);
		tileX=x/100/TILE_SIZE;
		tileY=y/100/TILE_SIZE;
		if (distance<=0){
			Unit t=null;
			t=game.unitAt(order.tileX,order.tileY);
			dead=true;
			game.projectileCount=0;
			Command order=null;
			PlayerStats tpx=this.order.tile.effectiveStats.applySkill(2);
			t.effectiveStats.resolveAttack(tpx);
			game.queueEvent(new EffectGroup(t.posX,t.posY));
		}
		g.drawImage(game.images[0],x/100-game.cameraX2+GRID_POSITION_X,y/100-game.cameraY3+GRID_POSITION_Y,Graphics.HCENTER|Graphics.VCENTER);
		int x2=(x/100-game.cameraX2-10+GRID_POSITION_X);
		int y2=(y/100-game.cameraY3-10+GRID_POSITION_Y);
		g.setClip(x2,y2,20,20);
		g.drawImage(game.tileImages[190],x2-20*direction,y2,0);
	}
}
