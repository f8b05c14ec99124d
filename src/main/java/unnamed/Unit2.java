package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Unit2 implements Constants{
	public Unit2[] slots;
	public byte tier;
	public byte slotCount;
	public int typeId;
	public byte[] actions;
	public boolean deployed;
	public Unit2(){
		slots=new Unit2[10];
		deployed=false;
	}
	public Unit2(int archetype){
		this.typeId=archetype;
		slots=new Unit2[10];
		tier=(byte)(typeId<12  ? 0 : (typeId<36 ? 1 : (typeId<41 ? 2 : 3)));
		deployed=false;
		switch(tier){
			case 0: case 1:
				slotCount=(byte)(typeId%3+1);
			break;
			case 2: case 3:
				slotCount=0;
			break;
		}
		for(int i=0;i<slotCount;i++) slots[i]=null;
	}
	public final int totalValue(){
		int sum=0;
		for(int i=0;i<slots.length;i++){
			if (slots[i]!=null) sum+=itemValues[slots[i].typeId];
		}
		return itemValues[typeId]+sum;
	}
	public final int level(){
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
				g.setClip(x+43,y+1+5*i,5,5);
				if (slots[i]==null) g.drawImage(scr.tileImages[256],x+43,y+1+5*i,0);
				else g.drawImage(scr.tileImages[256],x+43-(slots[i].typeId-36)*5-5,y+1+5*i,0);
			}
		}
		if (typeId<41){
			g.setClip(x+17,y+17,16,16);
			g.drawImage(scr.tileImages[257],x+17-16*(typeId-36),y+17,0);
		}
	}
	public final static int width(){
		return 47;
	}
	public final void save(byte[] buf,int pos,GameScreen2 s){
		int p=pos;
		buf[p]=tier;
		p++;
		s.writeIntRaw(typeId,buf,p);
		p+=4;
		buf[p]=slotCount;
		p++;
		buf[p]= (byte)(deployed ? 1 : 0);
		p++;
		for(int j=0;j<10;j++){
			s.writeIntRaw(s.effectList.indexOf(slots[j]),buf,p);
			p+=4;
		}
	}
	public final void load(byte[] buf,int pos,GameScreen2 s){
		int p=pos;
		tier=buf[p];
		p++;
		typeId=s.readIntRaw(buf,p);
		p+=4;
		slotCount=buf[p];
		p++;
		deployed=buf[p]!=0;
		p++;
		for(int j=0;j<10;j++){
			try{
				slots[j]=(Unit2)s.effectList.elementAt(s.readIntRaw(buf,p));
			}catch(Exception e){slots[j]=null;}
			p+=4;
		}
	}
	public final void attachTo(Unit2 tile){
		for(int s=0;s<tile.slots.length;s++){
			if (tile.slots[s]==null){
				tile.slots[s]=this;
				deployed=true;
				return;
			}
		}
	}
	public final void detachFrom(Unit2 tile){
		for(int s=0;s<tile.slots.length;s++){
			if (tile.slots[s]==this){
				tile.slots[s]=null;
				deployed=false;
				return;
			}
		}
	}
	public final void applyAction(int i,GameScreen scr){
		scr.needsRedraw=false;
		switch(actions[i]){
			case 0:
			case 1:
				scr.selectedEntry.primaryItem=this;
			break;
			case 2:
				scr.selectedEntry.primaryItem=null;
			break;
			case 3:
			case 4:
				scr.selectedEntry.secondaryItem=this;
			break;
			case 5:
				scr.selectedEntry.secondaryItem=null;
			break;
			case 6:
				GameScreen.canvas.helpPanel.listMode=0;
				GameScreen.canvas.helpPanel.ownerItem=this;
				GameScreen.canvas.helpPanel.enterScreen();
			break;
			case 7:
				GameScreen.canvas.helpPanel.listMode=1;
				GameScreen.canvas.helpPanel.ownerItem=this;
				GameScreen.canvas.helpPanel.enterScreen();
			break;
		}
	}
	// builds the list of action indices available for this item
	public final void updateActions(GameScreen2 scr){
		byte[] thisActions=new byte[scr.activeEffect.slotLabels.length];
		byte total=0;
		boolean found=false,freeItem=false;
		for(int i=0;i<thisActions.length;i++) thisActions[i]=0;
		int atk=level();
		Unit ptx=scr.findPartyUnit(atk);
		if (ptx!=null){
			if (tier==1){
				if (ptx.primaryItem==null){
					thisActions[0]=1;
					total=1;
				}else if (ptx.primaryItem!=this){
					thisActions[1]=1;
					total=1;
				}else{
					thisActions[2]=1;
					total=1;
				}
			}else if (tier==0){
				if (ptx.secondaryItem==null){
					thisActions[3]=1;
					total=1;
				}else if (ptx.secondaryItem!=this){
					thisActions[4]=1;
					total=1;
				}else{
					thisActions[5]=1;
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
		if (found){
			for(int i=0;i<scr.effectList.size();i++){
				Unit2 s=((Unit2)scr.effectList.elementAt(i));
				if (!s.deployed){
					freeItem=true;
					break;
				}
			}
			if (freeItem){
				thisActions[6]=1;
				total++;
			}
		}
		if (slots!=null){
			for(int i=0;i<slotCount;i++){
				if (slots[i]!=null){
					thisActions[7]=1;
					total++;
					break;
				}
			}
		}
		actions=new byte[total];
		byte count=0;
		for(int i=0;i<thisActions.length;i++){
			if (thisActions[i]==0) continue;
			actions[count]=(byte)i;
			count++;
		}
	}
}
