/*
 * Base for animated effects: a position, draw layer, tick countdown and dead flag. paintLayer
 * forwards to paint only on the sprite's own layer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Sprite implements Constants{
	public int x,y,tileX,tileY;
	public int drawLayer; //layer the sprite is painted on
	public int ttl;
	public static GameScreen2 game;
	public boolean dead=false;
	public boolean active;
	public Sprite(int kind){
		this.drawLayer=kind;
		ttl=10000;
		active=true;
	}
	public void paint(Graphics g){}
	public void paintLayer(Graphics g,int layer){
		if (drawLayer==layer) paint(g);
	}
	public void onExpire(){}
	/**
	 * ttl starts at 10000, and when it reaches zero the sprite dies and onExpire runs.
	 */
	public void tick(){
		ttl--;
		if (ttl==0){
			dead=true;
			onExpire();
		}
	}
}
