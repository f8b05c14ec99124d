package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/*
 * Battle command menu, drawn in the black bar at the bottom of the screen while it has the focus (active).
 * One item is shown at a time: its icon (20x20 at cell iconFrame of an icon strip with cells 21 px apart,
 * the same strips the HUD draws through Constants.iconTable: tile 188 commands, 189 spells),
 * its label, and arrows to the left/right when there are other items. RIGHT = selectNextItem(),
 * LEFT = selectPreviousItem() (GameScreen2.handleAction).
 * A submenu (the spells) keeps its parent in next; the root menu's next is itself.
 */
public final class BattleMap extends Sprite implements Constants{
	public static final int ICON_SIZE=20,ICON_STEP=21;
	public BattleMap parentMenu;
	public MenuItem focusedItem;
	public int menuId;
	public Vector choices;
	public int index;
	public int left,top,labelX,width;
	public BattleMap(GameScreen2 owner,int menuId){
		super(2);
		this.menuId=menuId;
		// A new menu is its own parent, which marks it as a root menu.
		parentMenu=this;
		choices=new Vector();
		index=0;
		focusedItem=null;
		active=false;
		// Default layout: icon at x 13, bar at y 140, label centred on x 64, bar ending at x 128.
		setBounds(13,140,64,128);
	}
	// left: x of the icon, top: y of the bar, labelX: centre of the label, width: right end of the bar
	public final void setBounds(int left,int top,int labelX,int width){
		this.left=left;
		this.top=top;
		this.labelX=labelX;
		this.width=width;
	}
	public final void addItem(int iconTile,int iconFrame,String label,int kind,int delay,int target,BattleMap menu,boolean enabled){
		MenuItem item=new MenuItem();
		item.icon=iconTile;
		item.iconFrame=iconFrame;
		item.label=label;
		item.kind=kind;
		// The delay and target arguments are kept in actionIcon and orderKind.
		item.actionIcon=delay;
		item.orderKind=target;
		item.menu=menu;
		item.enabled=enabled;
		choices.addElement(item);
		// Only the first item added takes the focus. Later additions leave the focus where it is.
		if (focusedItem==null){
			index=0;
			focusedItem=item;
		}
	}
	// next item
	public final void selectNextItem(){
		// With no items, index and focusedItem stay as they are.
		if (choices.size()==0) return;
		index++;
		// Wraps round: with 3 items, index 2 goes back to 0.
		if (index>=choices.size()) index=0;
		focusedItem=(MenuItem)choices.elementAt(index);
	}
	// previous item
	public final void selectPreviousItem(){
		if (choices.size()==0) return;
		index--;
		if (index<0) index=choices.size()-1;
		focusedItem=(MenuItem)choices.elementAt(index);
	}
	public final void paint(Graphics g){
		// Nothing is drawn until an item has been added.
		if (focusedItem==null) return;
		BitmapFont.setGraphics(g);
		g.setClip(0,0,128,160);
		int iy=top;
		if (choices.size()>1){
			g.setColor(255,238,170);
			g.fillTriangle(left-4,iy+5,left-4,iy+15,left-9,iy+10);
			// Mirror of the left arrow about the bar. With the default bounds it spans x 119..124.
			g.fillTriangle(width-left+4,iy+5,width-left+4,iy+15,width-left+9,iy+10);
		}
		try{
			g.setClip(left,iy,ICON_SIZE,ICON_SIZE);
			// The clip shows one 20x20 cell, and the strip is shifted left by iconFrame*21. For
			// example, frame 2 draws the strip from x left-42.
			g.drawImage(game.tileImages[focusedItem.icon],left-focusedItem.iconFrame*ICON_STEP,iy,0);
		}catch(Exception e){}
		g.setClip(0,0,128,160);
		if (!focusedItem.enabled){
			g.setColor(160,0,0);
			// A disabled item gets a red cross over its icon but can still take the focus.
			g.drawLine(left,iy,left+ICON_SIZE-1,iy+ICON_SIZE-1);
			g.drawLine(left+ICON_SIZE-1,iy,left,iy+ICON_SIZE-1);
		}
		if (focusedItem.label!=null){
			int w=game.gameFont.getStringWidth(focusedItem.label);
			int lx=labelX;
			// If the label's left half would run into the icon, the label is moved right. Example:
			// w 80 gives 64-40=24, which is below 35, so lx becomes 35+40=75.
			if (lx-w/2<left+ICON_SIZE+2) lx=left+ICON_SIZE+2+w/2;
			game.gameFont.drawString(focusedItem.label,lx,iy+(ICON_SIZE-game.gameFont.getLineHeight())/2,1);
		}
	}
	public static final class MenuItem{
		public boolean enabled;
		public int kind;
		public int actionIcon;
		public int orderKind;
		public BattleMap menu;
		public int icon,iconFrame;
		public String label;
	}
}
