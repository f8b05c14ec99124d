package unnamed;

/*
 * All fixed texts of the game. The String groups are drawn with BitmapFont.drawString; the byte[][] groups
 * are encoded with the game's font (BitmapFont.encode) and drawn with drawEncoded, so the table must be
 * built after owner.gameFont has been loaded. ASCII only (the font covers 32..126).
 * Entries no code reads are "".
 */
public final class TextTable{
	/**
	 * Its gameFont encodes every byte[][] group below.
	 */
	public GameScreen2 owner;

	// misc texts; [74] is a string of one-character signs:
	// 0 better, 1 worse, 2 unchanged (stat comparisons), 3 miss, 4 life drained, 5 regeneration, 6 poison damage
	public String[] generalTexts={
		"Slot ",					// 0 save/load screen: "Slot n"
		"Overwrite this",			// 1 save over a used slot, line 1
		"saved game?",				// 2 line 2
		"","","","",
		"Rewards",					// 7 rewards box title
		"Gold",						// 8 gold found
		"Experience",				// 9 experience won
		"Found:",					// 10 heading of the list of promotions and items
		"Changes kept",				// 11 skill screen: points spent
		"Are you sure? Progress since the last save will be lost.",	// 12 main menu / quit
		"",
		"Sell this item?",			// 14 shop
		"This item is in use. Press * to sell it anyway.",	// 15 shop: selling equipped item (only * says yes)
		"Buy this item?",			// 16 shop
		"No news today.",	// 17 tavern
		"Pick a party member with LEFT and RIGHT, then press FIRE.",	// 18 skill screen
		"","","","","","","","","","","","","","","","","","","","","","","","","","","","","","","",
		"Level up!",				// 50 rewards: party member promoted
		"","","","","","","",
		"Deadly!",					// 58 instant kill
		"","","","","","","","","","","","","","","",
		"+-=~&^#"					// 74 signs (see above)
	};
	// status effects shown over a unit: [3] poisoned, [4] stunned
	public String[] effectNames={"","","","Poisoned","Stunned"};
	// screen messages
	public String[] messageTexts={
		"",
		"No gems to set",			// 1 gem screen, empty list
		"Nothing to buy",			// 2 shop, buy list empty
		"Nothing to sell",			// 3 shop, sell list empty
		"You have no items",		// 4 inventory empty
		"",
		"Cannot save now",			// 6 save screen during a battle
		"Not in the party"			// 7 item owner not in the party
	};
	// save slot preview rows (values: place, date, level, play time, gold)
	public String[] saveSlotLabels={"Place","Date","Level","Time","Gold"};
	// skill screen: [0..4] attributes (stats 9..13), [5] experience prefix, [6] level, [7] free points
	public String[] skillLabels={"Vitality","Wisdom","Strength","Agility","Luck","XP ","Level","Points"};
	// battle spell menu: name of skills 2..16 + cost + [15]
	public String[] spellNames={
		"Arrow ","Heal ","Fire ","Bolt ","Slow ","Spikes ","Frenzy ","Quake ",
		"Boulder ","Flames ","Frost ","Stone ","Haste ","Bless ","Shield ","mp"
	};
	// items by typeId: 0..11 armour (3 per hero), 12..35 weapons (6 per hero), 36..40 gems
	public String[] itemNames={
		"Leather armour","Chain mail","Plate armour",
		"Hide vest","Ranger coat","Scale vest",
		"Robe","Silk robe","Mage robe",
		"Habit","Blessed robe","Holy vestment",
		"Short sword","Long sword","Broadsword","Battle axe","War axe","Great axe",
		"Short bow","Hunting bow","Long bow","Crossbow","Heavy crossbow","Elven bow",
		"Staff","Oak staff","Rune staff","Fire wand","Ice wand","Star staff",
		"Club","Mace","Flail","Holy mace","Morning star","Sun hammer",
		"Ruby","Emerald","Sapphire","Topaz","Diamond"
	};
	// gem descriptions, typeId 36..40
	public String[] gemDescriptions={
		"Ruby. Set it in a weapon or armour for more strength.",
		"Emerald. Set it in a weapon or armour to make its bearer tougher.",
		"Sapphire. Set it in a weapon or armour to give more mana.",
		"Topaz. Set it in a weapon or armour to make its bearer quicker.",
		"Diamond. Set it in a weapon or armour to bring good luck."
	};
	// shop: [0] buy, [1] sell rows; [2] gold, [3] price captions; [5] too poor; [6]/[7] detail titles
	public String[] shopLabels={"Buy","Sell","Gold:","Price:","","Not enough gold","Buy","Sell"};
	// tavern rows
	public String[] tavernLabels={"Talk","News"};
	// unit names by kind (0..3 heroes)
	public String[] classNames={
		"Warrior","Ranger","Mage","Priest","Wolf","Goblin","Bandit","Dark Lord","Orc","Spider",
		"Skeleton","Bear","Giant","Ghost","Dark elf","Witch","Troll","Dragon","Imp"
	};
	// battle title card: [kind*2] what attacks, [kind*2+1] a line about it
	public String[] titles={
		"A warrior!","Steel against steel.",
		"A ranger!","Watch for arrows.",
		"A mage!","Beware of spells.",
		"A priest!","Hit him first.",
		"Wolves!","They hunt in packs.",
		"Goblins!","Small, but many.",
		"Bandits!","They want your gold.",
		"The Dark Lord!","The final battle.",
		"Orcs!","Strong and angry.",
		"Spiders!","Beware the poison.",
		"Skeletons!","The dead walk again.",
		"A bear!","Keep your distance.",
		"A giant!","One blow can kill.",
		"Ghosts!","Use holy magic.",
		"Dark elves!","Fast and cruel.",
		"A witch!","She casts curses.",
		"Trolls!","Hard to bring down.",
		"A dragon!","Fire from above!",
		"Imps!","Little devils."
	};
	// stat names (item comparisons), by stat index
	public String[] statNames={
		"","","","","","","","","",
		"Vitality","Wisdom","Strength","Agility","Luck",
		"Max HP","Max MP","Speed","Sight","Spell range","HP regen","MP regen",
		"Armour","Will","Holy guard","","","",
		"Melee","Magic","Holy","Attack","Spell dmg","Holy dmg",
		"Weaken","Pierce","Bow range","Poison","Stun","Drain","",
		"Swordplay","Toughness","Tactics","Archery","Hunting","Evasion","Lore",
		"Fire magic","Earth magic","Alchemy","Water magic","Air magic","Runes","Music",
		"Holy magic","Stealth","Trade"
	};
	// [0] save summary in a dungeon, [1] game over, [5] blinking prompt, [6] turn counter prefix
	public String[] labels={"Dungeon","Your party fell.","","","","Press any key","Turn "};
	// battle bar messages: [0]/[1] HP/MP captions, others set by showHint
	public String[] battleBarTexts={"HP","MP","","","Defending","","","Victory!","Journal updated","","Enemy turn"};
	// battle command menu: attack, move, defend, back, magic, shoot
	public String[] menuLabels={"Attack","Move","Defend","Back","Magic","Shoot"};
	// [13] save summary on the world map
	public String[] lines={
		"","","","","","","",
		"","","","","","","World map"
	};
	// place names: [0] town, [1..12] locations 0..11
	public String[] sceneNames={
		"Town","Old Farm","Forest Road","Dark Woods","River Ford","Mill Hill","Graveyard",
		"Swamp","Old Mine","Ruins","Mountain Pass","Castle Gate","Black Tower"
	};

	// world map point names: [0] town, [1..12] locations
	public byte[][] mapPointNames;
	// settings: [0] on, [1] off, [2] (width only), [3] volume, [4] hints
	public byte[][] settingsLabels;
	// pause menu items, in the order of GameScreen.handleInput (last one only with cheat 3)
	public byte[][] menuItems;
	// dialog speaker names (index = Constants.pageSpeakers values)
	public byte[][] speakerNames;
	// quest journal tabs
	public byte[][] questTabNames;
	// skill screen heading of category 0
	public byte[][] attributeTitles;
	// skill screen: per ability a title and its rows (GameScreen.skillTextRanges)
	public byte[][] skillTexts;
	// skill screen: [5] ability level caption
	public byte[][] miscLabels;
	// item actions (Item.applyAction 0..7)
	public byte[][] itemActionLabels;
	// town spots (tavern, shop, leave)
	public byte[][] townLabels;

	/**
	 * The encoded groups are built only once, here. Later changes to the String arrays do not
	 * reach them.
	 */
	public TextTable(GameScreen2 owner){
		this.owner=owner;
		// Encoded from sceneNames, so both share indices: [0] town, [1..12] locations 0..11.
		mapPointNames=encode(sceneNames);
		// The order gives the indices listed at settingsLabels: [0] on, [1] off, [3] volume, [4]
		// hints.
		settingsLabels=encode(new String[]{"On","Off","Music","Volume","Hints"});
		// The position of each entry is the number GameScreen.handleInput acts on. Moving an entry
		// changes what it does.
		menuItems=encode(new String[]{
			"Continue","Hints","Save game","Skills","Items","Load game",
			"Settings","Quests","Main menu","Quit","Teleport"
		});
		// The index is the value stored in Constants.pageSpeakers. Reordering changes who is named
		// as the speaker.
		speakerNames=encode(new String[]{
			"Warrior","Ranger","Mage","Priest","Elder","Innkeeper","Guard","Farmer",
			"Stranger","Dark Lord"
		});
		// [0] open quests tab, [1] finished quests tab.
		questTabNames=encode(new String[]{"Open quests","Finished quests"});
		attributeTitles=encode(new String[]{"Attributes"});
		// Each block is an ability title followed by its rows. GameScreen.skillTextRanges points
		// into this flat list, so adding or removing an entry shifts every later block. Stats 46,
		// 49, 52, 53, 55 and 56 have no block here.
		skillTexts=encode(new String[]{
			"Swordplay","Damage","Deadly blow","Skill",				// 0..3   stat 40
			"Toughness","Armour","Regen","Endurance",				// 4..7   stat 41
			"Tactics","Counter","Speed","Charge",					// 8..11  stat 42
			"Archery","Damage","Range","Aim",						// 12..15 stat 43
			"Hunting","Speed","Poison","Deadly shot",				// 16..19 stat 44
			"Evasion","Armour","Regen","Dodge",						// 20..23 stat 45
			"Fire magic","Power","Spells",							// 24..26 stat 47
			"Earth magic","Power","Spells",							// 27..29 stat 48
			"Water magic","Power","Spells","Mana",					// 30..33 stat 50
			"Air magic","Power","Spells","Range","Mana",			// 34..38 stat 51
			"Holy magic","Power","Healing","Spells","Mana"			// 39..43 stat 54
		});
		// Only [5] is read. The empty entries keep it at index 5.
		miscLabels=encode(new String[]{"","","","","","Level"});
		// The index is the action number that Item.updateActions flags and Item.applyAction
		// switches on. Labels and actions must stay in the same order.
		itemActionLabels=encode(new String[]{"Equip","Swap","Unequip","Wear","Swap","Take off","Set a gem","Take out gem"});
		// [0] tavern, [1] shop, [2] leave town.
		townLabels=encode(new String[]{"Tavern","Shop","Leave town"});
	}
	public final byte[][] encode(String[] texts){
		byte[][] out=new byte[texts.length][];
		// One encoded array per text, at the same index as its string.
		for(int n=0;n<texts.length;n++) out[n]=owner.gameFont.encode(texts[n]);
		return out;
	}
}
