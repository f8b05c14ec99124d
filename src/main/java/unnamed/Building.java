package unnamed;

import java.util.Vector;

/*
 * Something standing on the map (superclass of Unit): its pixel centre posX/posY and the box its
 * picture covers around that centre (posX-spriteOffsetX, posY-spriteOffsetY, spriteWidth x spriteHeight).
 * Objects are registered with addToRegister(); beginRegister()...endRegister() rebuild the register in one go (a level
 * is loaded). Every frame clearView() + collectInView(l,t,r,b) put the registered objects whose box
 * meets the camera rectangle into inView, which the foreground pass draws cell by cell.
 */
public class Building{
	public int posX,posY;
	public int spriteOffsetX=24,spriteOffsetY=24,spriteWidth=48,spriteHeight=48;
	public static Vector inView=new Vector();
	public static Vector placed=new Vector();
	public static Vector pending=null;
	public Building(){
	}
	// registers this object (into the new register while beginRegister() is open)
	public final void addToRegister(){
		// While a rebuild is open, objects go to pending. The old register stays in use for
		// drawing until endRegister swaps the two.
		Vector list=pending!=null?pending:placed;
		// Registering the same object twice has no effect.
		if (!list.contains(this)) list.addElement(this);
	}
	public static final void beginRegister(){
		pending=new Vector();
	}
	public static final void endRegister(){
		placed=pending;
		pending=null;
		// inView may still hold objects from the old register, so it is emptied.
		inView.removeAllElements();
	}
	public static final void clearView(){
		inView.removeAllElements();
	}
	public static final void collectInView(int l,int t,int r,int b){
		for(int n=0;n<placed.size();n++){
			Building o=(Building)placed.elementAt(n);
			int x=o.posX-o.spriteOffsetX;
			int y=o.posY-o.spriteOffsetY;
			// The comparisons are strict, so a box that only touches the rectangle's edge is left
			// out.
			if (x<r && x+o.spriteWidth>l && y<b && y+o.spriteHeight>t) inView.addElement(o);
		}
	}
}
