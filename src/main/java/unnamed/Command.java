/*
 * Record of one action: the acting unit, the action kind and the target tile.
 */
package unnamed;

public final class Command{
	public byte kind;
	public Unit actingUnit;
	public int tileX,tileY;
	public Command(Unit t,int k,int x,int y){
		kind=(byte)k;
		actingUnit=t;
		tileX=x;
		tileY=y;
	}
}
