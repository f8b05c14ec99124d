/*
 * Inventory item. Gear in categories 0 and 1 has up to three gem slots, and gems in category 2
 * attach into those slots; category and slot count come from the type id alone. updateActions
 * builds the menu indices for the item, and applyAction carries out the chosen one on the selected
 * party member or the gem screen. save and load use a fixed 47-byte record that stores each slot
 * as an index into the shared gem list.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Item implements Constants{
	public Item[] slots;
	public byte itemCategory;
	public byte slotCount;
	public int typeId;
	public byte[] actions;
	public boolean attached;
	public Item(){
		slots=new Item[10];
		attached=false;
	}
	public Item(int archetype){
		this.typeId=archetype;
		slots=new Item[10];
		// Type ids 0-11 are category 0, 12-35 category 1, 36-40 category 2, and 41 and up category
		// 3.
		itemCategory=(byte)(typeId<12  ? 0 : (typeId<36 ? 1 : (typeId<41 ? 2 : 3)));
		attached=false;
		switch(itemCategory){
			case 0: case 1:
				// Type 14 gives 14%3+1 = 3 slots.
				slotCount=(byte)(typeId%3+1);
			break;
			case 2: case 3:
				slotCount=0;
			break;
		}
		for(int i=0;i<slotCount;i++) slots[i]=null;
	}
	/**
	 * Sums the item's own value and the value of every gem in its slots.
	 */
	public final int totalValue(){
		int sum=0;
		for(int i=0;i<slots.length;i++){
			if (slots[i]!=null) sum+=itemValues[slots[i].typeId];
		}
		return itemValues[typeId]+sum;
	}
	public final int ownerCharacterId(){
		// Ids 0-11 map three per character and ids from 12 map six per character; type 20 gives
		// (20-12)/6 = 1.
		if (typeId<12) return typeId/3;
		return (typeId-12)/6;
	}
	public final void draw(Graphics g,int x,int y,GameScreen2 scr){
		if (typeId<36){
			g.setClip(x,y,50,50);
			g.setColor(99,63,0);
			g.drawRect(x,y,49,49);
			g.drawImage(scr.tileImages[220+typeId],x+1,y+1,0);
			for(int i=0;i<slotCount;i++){
				// Each slot is a 5x5 cell down the right edge, and a gem's frame in the strip is
				// offset by its type id minus 36.
				g.setClip(x+43,y+1+5*i,5,5);
				if (slots[i]==null) g.drawImage(scr.tileImages[256],x+43,y+1+5*i,0);
				else g.drawImage(scr.tileImages[256],x+43-(slots[i].typeId-36)*5-5,y+1+5*i,0);
			}
		}
		if (typeId<41){
			g.setClip(x+17,y+17,16,16);
			// The 16-pixel frame in the strip is chosen by typeId-36.
			g.drawImage(scr.tileImages[257],x+17-16*(typeId-36),y+17,0);
		}
	}
	/**
	 * 1 category byte + 4 type bytes + 1 slot count + 1 attached flag + 10 four-byte slot indices
	 * = 47.
	 */
	public final static int recordSize(){
		return 47;
	}
	public final void save(byte[] buf,int pos,GameScreen2 s){
		int p=pos;
		buf[p]=itemCategory;
		p++;
		s.writeIntRaw(typeId,buf,p);
		p+=4;
		buf[p]=slotCount;
		p++;
		buf[p]= (byte)(attached ? 1 : 0);
		p++;
		for(int j=0;j<10;j++){
			// A slot that is empty or not in the gem list is written as indexOf's -1.
			s.writeIntRaw(s.gemItems.indexOf(slots[j]),buf,p);
			p+=4;
		}
	}
	public final void load(byte[] buf,int pos,GameScreen2 s){
		int p=pos;
		itemCategory=buf[p];
		p++;
		typeId=s.readIntRaw(buf,p);
		p+=4;
		slotCount=buf[p];
		p++;
		attached=buf[p]!=0;
		p++;
		for(int j=0;j<10;j++){
			try{
				// A -1 or out-of-range index throws, and the slot is left empty.
				slots[j]=(Item)s.gemItems.elementAt(s.readIntRaw(buf,p));
			}catch(Exception e){slots[j]=null;}
			p+=4;
		}
	}
	public final void attachTo(Item hostItem){
		// Takes the first free slot among all ten; if there is none, nothing changes and attached
		// stays false.
		for(int s=0;s<hostItem.slots.length;s++){
			if (hostItem.slots[s]==null){
				hostItem.slots[s]=this;
				attached=true;
				return;
			}
		}
	}
	public final void detachFrom(Item gemHolder){
		for(int s=0;s<gemHolder.slots.length;s++){
			if (gemHolder.slots[s]==this){
				gemHolder.slots[s]=null;
				attached=false;
				return;
			}
		}
	}
	public final void applyAction(int i,GameScreen scr){
		scr.screenLoaded=false;
		// actions holds indices built by updateActions, so updateActions must run first.
		switch(actions[i]){
			case 0:
			case 1:
				scr.selectedMember.primaryItem=this;
			break;
			case 2:
				scr.selectedMember.primaryItem=null;
			break;
			case 3:
			case 4:
				scr.selectedMember.secondaryItem=this;
			break;
			case 5:
				scr.selectedMember.secondaryItem=null;
			break;
			case 6:
				GameScreen.canvas.gemScreen.listMode=0;
				GameScreen.canvas.gemScreen.ownerItem=this;
				GameScreen.canvas.gemScreen.enterScreen();
			break;
			case 7:
				GameScreen.canvas.gemScreen.listMode=1;
				GameScreen.canvas.gemScreen.ownerItem=this;
				GameScreen.canvas.gemScreen.enterScreen();
			break;
		}
	}
	// builds the list of action indices available for this item
	public final void updateActions(GameScreen2 scr){
		// Flags array sized to the label table; each set flag becomes one entry of actions, in
		// index order.
		byte[] availableActions=new byte[scr.textTable.itemActionLabels.length];
		byte total=0;
		boolean found=false,freeItem=false;
		for(int i=0;i<availableActions.length;i++) availableActions[i]=0;
		int ownerId=ownerCharacterId();
		Unit wielder=scr.findPartyUnit(ownerId);
		if (wielder!=null){
			// Category 1 uses the primary slot and category 0 the secondary: equip when empty,
			// swap when another item is held, unequip when this item is held.
			if (itemCategory==1){
				if (wielder.primaryItem==null){
					availableActions[0]=1;
					total=1;
				}else if (wielder.primaryItem!=this){
					availableActions[1]=1;
					total=1;
				}else{
					availableActions[2]=1;
					total=1;
				}
			}else if (itemCategory==0){
				if (wielder.secondaryItem==null){
					availableActions[3]=1;
					total=1;
				}else if (wielder.secondaryItem!=this){
					availableActions[4]=1;
					total=1;
				}else{
					availableActions[5]=1;
					total=1;
				}
			}
		}
		for(int i=0;i<slotCount;i++){
			if (slots[i]==null){
				found=true;
				break;
			}
		}
		// Attach is offered only when a slot is free and at least one gem is unattached.
		if (found){
			for(int i=0;i<scr.gemItems.size();i++){
				Item spareGem=((Item)scr.gemItems.elementAt(i));
				if (!spareGem.attached){
					freeItem=true;
					break;
				}
			}
			if (freeItem){
				availableActions[6]=1;
				total++;
			}
		}
		// Detach is offered when any slot holds a gem.
		if (slots!=null){
			for(int i=0;i<slotCount;i++){
				if (slots[i]!=null){
					availableActions[7]=1;
					total++;
					break;
				}
			}
		}
		// For example, an equipped category-1 item with one gem, a free slot and a spare gem gets
		// actions {2,6,7}.
		actions=new byte[total];
		byte count=0;
		for(int i=0;i<availableActions.length;i++){
			if (availableActions[i]==0) continue;
			actions[count]=(byte)i;
			count++;
		}
	}
}
