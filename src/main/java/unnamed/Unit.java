/*
 * Models a map actor, either a player-side character or an enemy, through its stats, tile
 * footprint, movement, animation, drawing and save format. The constructor picks stats, size and
 * items from kind and, for enemy kinds, from the scene level. Each frame, moveByKeys, chase or
 * followPath moves the unit. While it moves, its cells in world.collision are cleared before the
 * move and marked -1 after it, so every unit blocks others but never itself. Pixel position (posX,
 * posY) and tile position (tileX, tileY) are kept in step through updateTile and placeOnTile. The
 * static world must be assigned before any unit is built, because construction reads it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** Enemies and playable units. */
public final class Unit extends Building implements Constants
{
	/**
	 * facing 0 to 3 means left, right, up and down, as getDx and getDy decode it. Values of 4 or
	 * more play a one-shot animation that animate folds back into 0 to 3. width and height are the
	 * footprint in tiles.
	 */
	public int		facing, lastFacing, characterId, width, height, stepDelay = 3, pulseRadius = 0, hopOffset;
	public boolean	hidden = false, moving, alerted, boundedToView, invisible;
	public byte[]	path, targetPath;

	/**
	 * Shared by all units: input flags, camera, collision grid, path costs and sprite lists are
	 * all read through this reference.
	 */
	public static GameScreen2 world;

	public Unit( int x, int y, int kind, int level, byte group, boolean aggressive, int limitX, int limitY, int limitZ ) {
		initialize( x, y, kind, level, group, aggressive, limitX, limitY, limitZ );
	}

	/**
	 * The limitY argument is stored in afterBattleScript. team starts at 1, and kind 0 later
	 * overrides it to 0.
	 */
	private void initialize( int x, int y, int kind, int level, byte group, boolean aggressive, int limitX, int limitY, int limitZ ) {
		this.group = group;
		this.alerted = false;
		this.dead = false;
		this.kind = kind;
		this.characterId = level;
		this.facing = (byte)0;
		this.frame = 0;
		this.aggressive = aggressive;
		this.limitX = limitX;
		this.afterBattleScript = limitY;
		this.limitZ = limitZ;
		team = 1;
		effectiveStats = new PlayerStats( this );
		stats = new PlayerStats( this );
		stats.applyTo( this );

		// A negative location maps to a non-negative level as -n-1, so -3 becomes level 2.
		int sceneLevel = world.currentLocation;
		if ( sceneLevel < 0 )
			sceneLevel = -sceneLevel - 1;

		switch ( kind ) {
			case 0:
			case 1:
			case 2:
			case 3:
				break;

			// Enemy kinds scale with the scene level. stats[8] becomes the level, stats 9 to 13
			// rise by step*growth, and stats 40 to 56 rise by growth only where they are already
			// positive. For example, level 4 gives step 3 and growth 4, so +12 and +4. Level 10
			// gives step 1 and growth 8.
			default:
				{
					int levelOffset = 0;
					stats.stats[ 8 ] = sceneLevel;
					int attributeStep = 2;
					if ( sceneLevel == 4 ) {
						attributeStep = 3;
					}
					if ( sceneLevel >= 9 ) {
						attributeStep = 1;
						levelOffset = -2;
					}

					// At scene level 0, growth is 0, so the base stats stay unchanged.
					int growthLevel = sceneLevel + levelOffset;
					
					for ( int i = 9; i <= 13; i++ )
						stats.stats[ i ] += attributeStep * growthLevel;

					for ( int i = 40; i <= 56; i++ )
						if ( stats.stats[ i ] > 0 )
							stats.stats[ i ] += growthLevel;
				}
				break;
		}

		// halfWidth and halfHeight form the pixel collision box that canMoveTo tests. width and
		// height set how many grid cells markOccupied claims.
		switch ( kind ) {
			case 0:
				halfWidth = halfHeight = 10;
				posX = x;
				posY = y;
				width = height = 1;
				team = 0;
				secondaryItem = new Item( 0 );
				primaryItem = new Item( 12 );
				break;

			case 1:
				halfWidth = halfHeight = 10;
				posX = x;
				posY = y;
				width = height = 1;
				secondaryItem = new Item( 3 );
				primaryItem = new Item( 18 );
				break;

			case 2:
				halfWidth = halfHeight = 10;
				posX = x;
				posY = y;
				width = height = 1;
				secondaryItem = new Item( 6 );
				primaryItem = new Item( 24 );
				break;

			case 3:
				halfWidth = halfHeight = 10;
				posX = x;
				posY = y;
				width = height = 1;
				secondaryItem = new Item( 9 );
				primaryItem = new Item( 30 );
				break;

			case 4:
			case 17:
				halfWidth = 33;
				halfHeight = 10;
				posX = x;
				posY = y;
				facing = (byte)world.randomInt(4);
				width = height = 3;
				break;

			case 5:
				halfWidth = 20;
				halfHeight = 10;
				posX = x;
				posY = y;
				facing = 3;
				width = height = 1;
				break;

			case 9:
				halfWidth = 33;
				halfHeight = 10;
				posX = x;
				posY = y;
				facing = (byte)world.randomInt(4);
				width = height = 2;
				break;

			case 12:
				halfWidth = 33;
				halfHeight = 10;
				posX = x;
				posY = y;
				facing = (byte)world.randomInt(4);
				moving = true;
				frame = (byte)world.randomInt(3);
				width = height = 2;
				break;

			case 16:
				halfWidth = 33;
				halfHeight = 10;
				posX = x;
				posY = y;
				facing = 0;
				width = height = 1;
				break;

			default:
				halfWidth = 33;
				halfHeight = 10;
				posX = x;
				posY = y;
				facing = (byte)world.randomInt(4);
				width = height = 2;
				break;
		}

		// This must run after both items are assigned, since derive folds them into the effective
		// stats. frameTimer needs the final facing.
		effectiveStats = stats.derive( this, primaryItem, secondaryItem );
		frameTimer = frameDurations[kind][facing];
	}

	/**
	 * Does not read world. kind, position and items keep their default values until they are set,
	 * for example by load.
	 */
	public Unit() {
		alerted = false;
		frame = 0;
		halfWidth = halfHeight = 10;
		team = 0;
		effectiveStats = new PlayerStats( this );
		stats = new PlayerStats( this );
	}

	/**
	 * The -1 makes a position exactly on a tile's right or bottom edge count toward the lower
	 * tile. For example, posX == TILE_SIZE gives gridX 0.
	 */
	public final void updateGrid() {
		gridX = ( posX - 1 ) / TILE_SIZE;
		gridY = ( posY - 1 ) / TILE_SIZE;
	}

	/**
	 * The footprint is marked and gridX/gridY refreshed only while the unit's group state is 0.
	 * Cells marked under the previous tile position are not cleared here.
	 */
	public final void update() {
		updateTile();
		if ( world.groupStates[group] == 0 ) {
			markOccupied();
			updateGrid();
		}
	}

	/**
	 * When the flag is set, the call consumes it and does nothing. followPath sets the flag on
	 * each frame in which it is walking a path.
	 */
	public final void moveByKeys() {
		int newX, newY;

		if ( world.scriptRunning ) {
			world.scriptRunning = false;
			return;
		}

		newX = posX;
		newY = posY;
		moving = true;

		// Left takes priority over right, then up, then down. With no direction key held, the unit
		// stops and keeps its old facing.
		if ( world.leftJustPressed || world.leftHeld ) {
			facing = (byte)0;
		} else {
			if ( world.rightJustPressed || world.rightHeld ) {
				facing = (byte)1;
			} else {
				if ( world.upJustPressed || world.upHeld ) {
					facing = (byte)2;
				} else {
					if ( world.downJustPressed || world.downHeld ) {
						facing = (byte)3;
					} else {
						moving = false;
						return;
					}
				}
			}
		}

		// Each accepted key press moves the unit 4 pixels along the facing direction.
		newX += getDx( facing ) * 4;
		newY += getDy( facing ) * 4;

		// The unit's own cells are -1, so they must be cleared before canMoveTo, or the unit would
		// always block itself. They are re-marked whether or not the move succeeds.
		unmarkOccupied();
		if ( canMoveTo( newX, newY ) ) {
			posX = newX;
			posY = newY;
			updateTile();
		} else
			moving = false;
		markOccupied();
	}

	/** Snaps the unit onto the centre of its tile area. */
	public final void placeOnTile() {
		// Inverse of updateTile for centred positions. For example, width 2 puts posX at
		// tileX*TILE_SIZE + TILE_SIZE.
		posX = tileX * TILE_SIZE + width * TILE_SIZE / 2;
		posY = tileY * TILE_SIZE + height * TILE_SIZE / 2;
	}

	/** Derives the tile position from the pixel position. */
	public final void updateTile() {
		// Integer division truncates toward zero, so an off-centre position still maps to the tile
		// whose footprint contains its centre.
		tileX = ( posX - width * TILE_SIZE / 2 ) / TILE_SIZE;
		tileY = ( posY - height * TILE_SIZE / 2 ) / TILE_SIZE;
	}

	/** Clears the collision cells covered by this unit. */
	public final void unmarkOccupied() {
		// The grid is indexed [row][column]. The footprint is assumed to lie inside the map.
		for ( int i = 0; i < width; i++ )
			for ( int k = 0; k < height; k++ )
				world.collision[ tileY + k ][ tileX + i ] = 0;
	}

	/** Marks the collision cells covered by this unit as blocked. */
	public final void markOccupied() {
		for ( int i = 0; i < width; i++ )
			for ( int k = 0; k < height; k++ )
				world.collision[ tileY + k ][ tileX + i ] = -1;
	}

	/** Places range markers around the given cell, spreading sideways from the direction of this unit. */
	public final void placeMarkers( int cellX, int cellY ) {
		// +8 targets the middle of the cell in pixels. angle is the table angle whose cosine is
		// nearest the normalised x-offset toward that point.
		int centerX = cellX * TILE_SIZE + 8;
		int centerY = cellY * TILE_SIZE + 8;
		int startX = cellX;
		int startY = cellY;
		int dx = centerX - posX;
		int dy = centerY - posY;
		int dist = world.isqrt( dx * dx + dy * dy );
		short angle = (short)world.trig.findNearest( ( centerX - posX ) * world.trig.getScale() / dist );
		int baseX = startX * TILE_SIZE + 8;
		int baseY = startY * TILE_SIZE + 8;

		Mine marker;
		// A marker that is already dead right after construction is not added to the scene.
		if ( !( marker = new Mine( this, baseX, baseY, 0 ) ).dead )
			world.sceneSprites.addElement( marker );

		// count comes from the stat named in skills[11][3], stepped by skills[11][4]. One side
		// gets steps 1 to count/2-1 with even ids, and the other side gets steps 1 to
		// (count-1)/2-1 with odd ids. For count 7, both loops place 2 markers. For count 6, the
		// second loop places only 1.
		int count = ( effectiveStats.stats[ skills[11][3] ] - 1 ) / skills[11][4];
		for ( int step = 1; step < count / 2; step++ ) {
			int mx = baseX + step * TILE_SIZE * world.trig.cos( (short)( angle + 90 ) ) / world.trig.getScale();
			int my = baseY + step * TILE_SIZE * world.trig.sin( (short)( angle + 90 ) ) / world.trig.getScale();
			Mine side;
			if ( !( side = new Mine( this, mx, my, ( step - 1 ) * 2 ) ).dead )
				world.sceneSprites.addElement( side );
		}
		for ( int step = 1; step < ( count - 1 ) / 2; step++ ) {
			int mx = baseX + step * TILE_SIZE * world.trig.cos( (short)( angle - 90 ) ) / world.trig.getScale();
			int my = baseY + step * TILE_SIZE * world.trig.sin( (short)( angle - 90 ) ) / world.trig.getScale();
			Mine side;
			if ( !( side = new Mine( this, mx, my, ( step - 1 ) * 2 + 1 ) ).dead )
				world.sceneSprites.addElement( side );
		}
	}

	/**
	 * When another unit occupies (x, y), the target moves to the cheapest reachable cell from
	 * which this unit's footprint would overlap that unit, clamped to the path-cost grid.
	 */
	public final void setTarget( int x, int y ) {
		Unit unitAt;
		if ( ( unitAt = world.unitAt( x, y ) ) != null && unitAt != this ) {
			int bestGridX = 0, bestGridY = 0, lowestCost = 30000;
			int gx = Math.max( unitAt.tileX - ( width - 1 ) - world.gridOriginXBase, 0 );
			int maxGX = Math.min( unitAt.tileX + ( unitAt.width - 1 ) - world.gridOriginXBase, world.pathCosts[0].length - 1 );
			int gy = Math.max( unitAt.tileY - ( height - 1 ) - world.gridOriginYBase, 0 );
			
			for ( int maxGY = Math.min( unitAt.tileY + ( unitAt.height - 1 ) - world.gridOriginYBase,
					world.pathCosts.length - 1 ); gy <= maxGY; gy++ )
				for ( int cx = gx; cx <= maxGX; cx++ ) {
					pathCost = world.pathCosts[ gy ][ cx ];
					// A strict comparison means ties keep the first cell in row-major order. A
					// cell must cost less than 30000 to be chosen.
					if ( pathCost < lowestCost ) {
						lowestCost = pathCost;
						bestGridX = cx;
						bestGridY = gy;
					}
				}
			// pathCosts is indexed relative to the grid origin, so the winner is converted back to
			// map tiles here.
			x = bestGridX + world.gridOriginXBase;
			y = bestGridY + world.gridOriginYBase;
		}
		// pathCost is overwritten while scanning. This line sets it to the chosen cell's cost.
		pathCost = world.pathCosts[ y - world.gridOriginYBase ][ x - world.gridOriginXBase ];
		targetPath = world.buildPath( x, y );
	}

	/**
	 * Only dead units draw here. Kind 7 is drawn like a live sprite, which drawAt allows for that
	 * kind.
	 */
	public final void drawCorpse( Graphics g ) {
		if ( dead ) {
			if ( kind == 7 )
				draw( g );
			else {
				if ( invisible )
					return;
				
				byte[] comboDone = world.comboDone;
				// When comboDone[8] is set, corpses whose sprite data flag is 1 or 2 get a red or
				// green ellipse. The ellipse grows one pixel per call up to
				// max(width,2)*TILE_SIZE, until resetEffects sets it back to 0.
				if ( comboDone[ 8 ] != 0 ) {
					switch ( spriteData[ kind ][ 11 ] ) {
						case 1: {
								g.setColor( 150, 0, 0 );
								break;
							}
						case 2: {
								g.setColor( 0, 100, 0 );
								break;
						}
					}

					g.setClip( 0, 0, 128, 160 );
					
					if ( spriteData[ kind ][ 11 ] == 1
							|| spriteData[ kind ][ 11 ] == 2 ) {
						// The ellipse is half as tall as it is wide. Offsets of r/2 and r/4 centre
						// it on the unit's position.
						g.fillArc( posX - pulseRadius / 2 - world.camX + GRID_POSITION_X,
								posY - world.camY + GRID_POSITION_Y - pulseRadius / 4,
								pulseRadius, pulseRadius / 2, 0, 360 );
						if ( pulseRadius < Math.max( width, 2 ) * TILE_SIZE )
							pulseRadius++;
					}
					
				}
				
				// Anchor 3 is Graphics.HCENTER|VCENTER, so the corpse image is centred on posX,
				// posY.
				g.drawImage( world.tileImages[ spriteData[ kind ][ 8 ] ],
						posX - world.camX + GRID_POSITION_X,
						posY - world.camY + GRID_POSITION_Y, 3 );
			}
		}
	}

	/**
	 * Alerts the unit when the player unit comes within its sensor range.
	 */
	public final void checkDetection() {
		// Non-player units in an inactive group neither move nor detect.
		if ( team != 0
				&& world.groupStates[group] != 0 )
			return;

		if ( dead )
			return;

		int dx = posX - world.player.posX;
		int dy = posY - world.player.posY;

		// Detection is checked only when no path is being walked. The squared-distance test means
		// distance below 16*sensors pixels: sensors 3 alerts within 48 pixels.
		if ( followPath( stepDelay ) ) {
			int sensors = effectiveStats.stats[17];
			if ( world.gameState == 5 && aggressive
					&& dx * dx + dy * dy < 256 * sensors * sensors ) {
				alerted = true;
				world.battlePending = true;
				world.alarmKind = kind;
			}
		}
	}

	/**
	 * pathIndex -2 makes the first increment land on 0. pathDelay 0 makes the next followPath call
	 * take a step at once. toX/toY start at the current position, so the first step begins from
	 * where the unit stands.
	 */
	public final void setPath( byte[] path ) {
		this.path = path;
		pathIndex = -2;
		pathDelay = 0;
		toX = posX;
		toY = posY;
	}

	/**
	 * Advances the unit along its path over several frames.
	 *
	 * @return <code>true</code> if there is no path to follow.
	 */
	public final boolean followPath( int duration ) {
		// The path is a byte array of signed (dx, dy) tile deltas. Each tile takes `duration`
		// calls. Tracing duration 3: the step call sets delay 3, the next calls draw at 1/3 and
		// 2/3 of the way, and the third snaps onto the tile and starts the next step. The call
		// that finishes the path still returns false.
		if ( dead )
			return true;

		moving = true;
		if ( path == null ) {
			updateGrid();
			// Kind 12 keeps moving true even without a path, so it animates while idle.
			if ( kind != 12 )
				moving = false;
			return true;
		}

		// Makes the next moveByKeys call skip, so keyboard input does not fight scripted movement.
		world.scriptRunning = true;

		if ( --pathDelay <= 0 ) {
			pathDelay = duration;
			pathIndex += 2;

			if ( pathIndex >= path.length ) {
				posX = toX;
				posY = toY;
				path = null;
				return false;
			}

			// Snapping to the previous target first removes any rounding left over from
			// interpolation.
			fromX = toX;
			fromY = toY;
			posX = fromX;
			posY = fromY;

			unmarkOccupied();

			// A unit whose tile lies within the 128x160 view, widened by its footprint (plus two
			// extra rows below), walks step by step. Off-screen, all remaining deltas are applied
			// at once, and the unit snaps to the end and stops.
			if ( boundedToView ) {
				int tx = tileX;
				int ty = tileY;
				int minTileX = world.camX / TILE_SIZE - width;
				int maxTileX = ( world.camX + 128 ) / TILE_SIZE + width;
				int minTileY = world.camY / TILE_SIZE - height;
				int maxTileY = ( world.camY + 160 ) / TILE_SIZE + height + 2;

				if ( !( tx < minTileX )
						&& !( tx > maxTileX )
						&& !( ty < minTileY )
						&& !( ty > maxTileY ) ) {
							// The new cells are marked at the start of the step, so the
							// destination is reserved while the unit is still sliding toward it.
							tileX += path[pathIndex];
							tileY += path[pathIndex + 1];
							toX = width * TILE_SIZE / 2 + tileX * TILE_SIZE;
							toY = height * TILE_SIZE / 2 + tileY * TILE_SIZE;
							markOccupied();
							updateGrid();
							// Horizontal deltas decide facing first. A zero dx with a non-negative
							// dy faces down.
							if ( path[pathIndex] < 0 )
								facing = (byte)0;
							else {
								if ( path[pathIndex] > 0 )
									facing = (byte)1;
								else {
									if ( path[pathIndex + 1] < 0 )
										facing = (byte)2;
									else
										facing = (byte)3;
								}
							}
				} else {
					while ( pathIndex < path.length ) {
						tileX += path[pathIndex];
						tileY += path[pathIndex + 1];
						pathIndex += 2;
					}
					path = null;
					placeOnTile();
					markOccupied();
					updateGrid();
					pathDelay = 0;
					return false;
				}
			} else {
				tileX += path[pathIndex];
				tileY += path[pathIndex + 1];
				toX = width * TILE_SIZE / 2 + tileX * TILE_SIZE;
				toY = height * TILE_SIZE / 2 + tileY * TILE_SIZE;
				markOccupied();
				updateGrid();
				if ( path[pathIndex] < 0 )
					facing = (byte)0;
				else {
					if ( path[pathIndex] > 0 )
						facing = (byte)1;
					else {
						if ( path[pathIndex + 1] < 0 )
							facing = (byte)2;
						else
							facing = (byte)3;
					}
				}
			}
		} else {
			// Linear interpolation between tile centres. For example, from 0 to 16 with duration 4
			// and delay 3 gives a position of 4.
			posX = fromX + ( toX - fromX ) * ( duration - pathDelay ) / duration;
			posY = fromY + ( toY - fromY ) * ( duration - pathDelay ) / duration;
		}
		return false;
	}

	/**
	 * First keeps the sprite rectangle, from boundsOffset and boundsSize for this kind and facing,
	 * inside the map's pixel size. Then every grid cell touched by cx±halfWidth, cy±halfHeight
	 * must be 0. Callers clear their own cells first.
	 */
	public final boolean canMoveTo( int cx, int cy ) {
		if ( cx < boundsOffset[ kind ][ facing ][ 0 ]
				|| cx + boundsSize[ kind ][ facing ][ 0 ] - boundsOffset[ kind ][ facing ][ 0 ] >= world.mapWidth * TILE_SIZE
				|| cy < boundsOffset[ kind ][ facing ][ 1 ]
				|| cy + boundsSize[ kind ][ facing ][ 1 ] - boundsOffset[ kind ][ facing ][ 1 ] >= world.mapHeight * TILE_SIZE )
					return false;

		for ( int cellRow = ( cy - halfHeight ) / TILE_SIZE; cellRow <= ( cy + halfHeight ) / TILE_SIZE; cellRow++ )
			for ( int cellCol = ( cx - halfWidth ) / TILE_SIZE; cellCol <= ( cx + halfWidth ) / TILE_SIZE; cellCol++ )
				if ( world.collision[ cellRow ][ cellCol ] != 0 )
					return false;

		return true;
	}

	/**
	 * The sprite's top-left corner on screen. hopOffset shifts it along facing: facing 2 with hop
	 * 4 draws it 4 pixels higher.
	 */
	public final int getScreenX() {
		return posX - world.camX - boundsOffset[ kind ][ facing ][0]
				+ GRID_POSITION_X + getDx( facing ) * hopOffset;
	}

	public final int getScreenY() {
		return posY - world.camY - boundsOffset[ kind ][ facing ][1]
				+ GRID_POSITION_Y + getDy( facing ) * hopOffset;
	}

	public final int getSpriteWidth() {
		return boundsSize[ kind ][ facing ][ 0 ];
	}

	public final int getSpriteHeight() {
		return boundsSize[ kind ][ facing ][ 1 ];
	}

	public final void draw( Graphics g ) {
		drawAt( g, getScreenX(), getScreenY() );
	}

	/** Draws the sprite at a given position. */
	public final void drawAt( Graphics g, int x, int y ) {
		if ( hidden || dead && kind != 7 )
			return;

		if ( team != 0 && world.groupStates[group] != 0 )
			return;

		int width = getSpriteWidth();
		int height = getSpriteHeight();
		g.setClip( x, y, width, height );

		// Facing 1 or 5 reuses the offsets for facing-1 and draws with transform 2
		// (Sprite.TRANS_MIRROR).
		if ( facing == 1 || facing == 5 ) {
			g.drawRegion( world.tileImages[ spriteData[ kind ][ facing ] ],
					frameOffsetX[ kind ][ facing - 1 ][ frame ] * width,
					frameOffsetY[ kind ][ facing - 1 ][ frame ] * height,
					width, height, 2, x, y, 20 );
		} else if ( ( kind == 0 || kind == 8 || kind == 16 )
				&& facing == 3 && !moving )
			g.drawImage( world.tileImages[ spriteData[ kind ][ facing ] ], x, y, 20 );
		else
			g.drawImage( world.tileImages[ spriteData[ kind ][ facing ] ],
					x - frameOffsetX[ kind ][ facing ][ frame ] * width,
					y - frameOffsetY[ kind ][ facing ][ frame ] * height, 20 );
	}

	/**
	 * Shadows are skipped for dead units and inactive enemy groups. shadowIndex -1 means no
	 * shadow. Index 2 sits 16 pixels lower.
	 */
	public final void drawShadow( Graphics g ) {
		int index;
		if ( dead
				|| team != 0 && world.groupStates[group] != 0 )
			return;

		shadowOffsetY = 0;
		if ( ( index = shadowIndex[kind] ) != -1 ) {
			if ( index == 2 )
				shadowOffsetY = 16;
			// Coordinates are made absolute by adding the translation, clipped to 128x160, then
			// made relative again. For example, x -5 and width 20 skip 5 mask columns and draw 15.
			int x = 0 + posX - world.camX - (shadowSizes[index][0] / 2) + g.getTranslateX();
			int y = 0 + posY - world.camY - 3 + shadowOffsetY + g.getTranslateY();
			// MicroEmulator's drawRGB does not clip: draw the part inside the 128x160 screen
			int left = Math.max( 0, -x ), top = Math.max( 0, -y );
			int right = Math.min( shadowSizes[index][0], 128 - x ), bottom = Math.min( shadowSizes[index][1], 160 - y );
			if ( right > left && bottom > top )
				g.drawRGB( world.shadowMasks[index],
						top * shadowSizes[index][0] + left, shadowSizes[index][0],
						x + left - g.getTranslateX(), y + top - g.getTranslateY(),
						right - left, bottom - top,
						true );
		}
	}

	/**
	 * Changing facing resets the frame to the rest frame in spriteData[kind][12] and restarts the
	 * timer.
	 */
	public final void animate() {
		if ( dead && kind != 7 )
			return;

		if ( facing != lastFacing ) {
			frame = (byte)spriteData[ kind ][ 12 ];
			lastFacing = facing;
			frameTimer = frameDurations[ kind ][ facing ];
		}

		if ( moving ) {
			frameTimer--;
			// After a facing's last frame the frame wraps to 0. A one-shot facing of 4 or more
			// then returns to its base direction and stops.
			if ( frameTimer <= 0 ) {
				frame++;
				if ( frame == frameOffsetX[ kind ][ facing ].length ) {
					if ( facing >= 4 ) {
						facing -= 4;
						moving = false;
					}
					frame = 0;
				}
				frameTimer = frameDurations[ kind ][ facing ];
			}
		} else {
			// When stopped, the unit holds its rest frame. Kind 12 is set moving again, so its
			// loop continues on the next call.
			if ( kind == 12 )
				moving = true;
			
			frame = (byte)spriteData[ kind ][ 12 ];
			frameTimer = frameDurations[ kind ][ facing ];
		}
	}

	public final void computeLabelY() {
		// Half the sprite's vertical anchor offset above posY.
		labelY = posY - boundsOffset[ kind ][ facing ][ 1 ] / 2;
	}

	public final void resetEffects() {
		pulseRadius = 0;
		hopOffset = 0;
		computeLabelY();
	}

	/**
	 * Turns a one-shot facing of 4 to 7 back into its base direction.
	 */
	public final void resetPose() {
		facing %= 4;
	}

	/**
	 * Mode 1 walks the path at 6 calls per tile. When no path remains, the unit stops and clears
	 * world.pendingAnimations. If the current side's control value is 0 and exactly one order is
	 * queued, it starts selection. Mode 2 snaps kind 12 to its tile and lowers its hop by 2 per
	 * call until the animation stops.
	 */
	public final void handleAction( int mode, int back, int select ) {
		switch ( mode ) {
			case 1: {
					if ( followPath( 6 ) ) {
						stopMoving();
						world.pendingAnimations = 0;
						if ( world.sideControl[ world.currentSide ] == 0
								&& world.orderQueue.size() == 1 )
							world.startSelection();
					}
					break;
			}

			case 2: {
					if ( kind == 12 ) {
						placeOnTile();
						if ( hopOffset > 0 )
							hopOffset -= 2;
					}
					if ( !moving ) {
						if ( kind == 12 )
							hopOffset = 0;
						world.pendingAnimations = 0;
						facing %= 4;
					}
					break;
			}
		}
	}

	/** Called once the object comes to a halt. */
	public final void stopMoving() {
		moving = false;
		path = null;
		targetPath = null;
		// The reach display is reset from stat 2 and shown from zero, with the cursor hidden.
		world.fullReach = getStat( 2 );
		world.shownReach = 0;
		world.showCursor = false;
	}

	/**
	 * updateTile then placeOnTile snaps the unit to its tile centre. Stats are rebuilt from base
	 * stats and items before activate refills stat 2.
	 */
	public final void reset() {
		dead = false;
		hidden = false;
		invisible = false;
		effectiveStats = stats.derive( this, primaryItem, secondaryItem );
		updateTile();
		placeOnTile();
		updateGrid();
		activate();
	}

	public final String toString() {
		return names[ kind ];
	}

	public final void activate() {
		stepsMoved = 0;
		hasActionLeft = true;
		// Stat 2 is refilled from stat 16 on each activation.
		effectiveStats.stats[ 2 ] = effectiveStats.stats[ 16 ];
	}

	public final void refreshStats() {
		effectiveStats = stats.derive( this, primaryItem, secondaryItem );
	}

	/**
	 * Modifies the unit's health level.
	 * @param delta Change in health.
	 * @return Health points actually lost or gained.
	 */
	public final int changeHealth( int delta ) {
		int initial = effectiveStats.stats[0];

		effectiveStats.stats[0] += delta;
		if ( effectiveStats.stats[0] > effectiveStats.stats[14] )
			effectiveStats.stats[0] = effectiveStats.stats[14];
		if ( effectiveStats.stats[0] <= 0 )
			effectiveStats.stats[0] = 0;

		return effectiveStats.stats[0] - initial;
	}

	public final void addExperience( int addXP ) {
		stats.stats[7] += addXP;

		int levelUp = 0;
		int hpIncrease = 0;

		// The threshold for level L is 50 plus L steps, each 3/2 of the last with truncation: 50,
		// 125, 237, 405. Several levels can be gained in one call. For example, 130 XP at level 0
		// reaches level 2, giving 10 attribute points and 2 skill points.
		while ( true ) {
			int	limit = 50;
			int xpStep = 50;
			for ( int i = 0; i < stats.stats[8]; i++ ) {
				xpStep = xpStep * 3 / 2;
				limit += xpStep;
			}

			if ( stats.stats[7] < limit )
				break;

			stats.stats[8]++;
			attributePoints += 5;
			skillPoints++;
		}
	}

	/**
	 * The unit needs an action left, stat 2 above 0, to be alive and shown, and stat 4 equal to 0.
	 */
	public final boolean canAct() {
		return hasActionLeft
				&& getStat( 2 ) > 0
				&& !dead && !hidden
				&& getStat( 4 ) == 0;
	}

	/**
	 * 45 counts the fixed fields that save writes (eighteen fields of 1 or 4 bytes), followed by
	 * the stats block.
	 */
	public final int byteSize() {
		return 45 + PlayerStats.getSize();
	}

	/**
	 * load reads the same layout, so both methods must change together. Items are stored as
	 * indices into world.equipmentItems, and Vector.indexOf gives -1 for an item not in the list.
	 * kind, characterId, skillPoints, facing, width and height are cast to byte, so they must fit
	 * in a byte.
	 */
	public final void save( byte[] storage, int offset ) {
		int itemIndex;
		storage[offset++] = (byte)kind;
		storage[offset++] = (byte)characterId;

		world.writeIntRaw( attributePoints, storage, offset );
		offset += 4;
		storage[offset++] = (byte)skillPoints;

		itemIndex = world.equipmentItems.indexOf( primaryItem );
		world.writeIntRaw( itemIndex, storage, offset );
		offset += 4;

		itemIndex = world.equipmentItems.indexOf( secondaryItem );
		world.writeIntRaw( itemIndex, storage, offset );
		offset += 4;

		storage[offset++] = (byte)( dead ? 1 : 0 );
		storage[offset++] = (byte)facing;

		world.writeIntRaw( posX, storage, offset );
		offset += 4;
		world.writeIntRaw( posY, storage, offset );
		offset += 4;
		storage[offset++] = (byte)( aggressive ? 1 : 0 );
		storage[offset++] = group;
		world.writeIntRaw( team, storage, offset );
		offset += 4;
		world.writeIntRaw( limitX, storage, offset );
		offset += 4;
		world.writeIntRaw( afterBattleScript, storage, offset );
		offset += 4;
		world.writeIntRaw( limitZ, storage, offset );
		offset += 4;
		storage[offset++] = (byte)width;
		storage[offset++] = (byte)height;

		stats.saveTo( storage, offset );
	}

	public final void load( byte[] storage, int offset ) {
		kind = storage[offset++];
		characterId = storage[offset++];

		attributePoints = world.readIntRaw( storage, offset );
		offset += 4;
		skillPoints = storage[offset++];

		try {
			// An index of -1 or out of range throws from elementAt, and the slot becomes null.
			primaryItem = (Item)world.equipmentItems.elementAt( world.readIntRaw( storage, offset ) );
		} catch ( Exception e ) {
			primaryItem = null;
		}

		offset += 4;

		try {
			secondaryItem = (Item)world.equipmentItems.elementAt( world.readIntRaw( storage, offset ) );
		} catch ( Exception e ) {
			secondaryItem = null;
		}

		offset += 4;
		dead = storage[offset++] != 0;
		// Stored bytes are signed, so any value above 127 reads back negative.
		facing = storage[offset++];
		posX = world.readIntRaw( storage, offset );
		offset += 4;
		posY = world.readIntRaw( storage, offset );

		offset += 4;
		aggressive = storage[offset++] != 0;
		group = storage[offset++];
		team = world.readIntRaw( storage, offset );
		offset += 4;
		limitX = world.readIntRaw( storage, offset );
		offset += 4;
		afterBattleScript = world.readIntRaw( storage, offset );
		offset += 4;
		limitZ = world.readIntRaw( storage, offset );
		offset += 4;
		width = storage[offset++];
		height = storage[offset++];

		stats.loadFrom( storage, offset );
		// Only base stats are stored. Effective values, such as a spent stat 2, are rebuilt by
		// derive.
		effectiveStats = stats.derive( this, primaryItem, secondaryItem );
	}

	/** Returns the effective value for a given stat, as modified by equipment. */
	public final int getStat( int index ) {
		return effectiveStats.stats[index];
	}

	/** Sets the effective value for a given stat. */
	public final void setStat( int index, int value ) {
		effectiveStats.stats[index] = value;
	}

	/** Instructs the unit to chase an object. */
	public final void chase( Unit target ) {
		recordPosition();

		if ( followPath( stepDelay ) ) {
			if ( target == null ) {
				moveByKeys();
				return;
			}

			stepTowards( target );
		}
	}

	/**
	 * dir % 4 lets the one-shot facings 4 to 7 move the same way as 0 to 3.
	 */
	public final int getDx( int dir ) {
		switch ( dir % 4 ) {
			case 1: return 1;
			case 0:	return -1;
			default: return 0;
		}
	}

	public final int getDy( int dir ) {
		switch ( dir % 4 ) {
			case 2: 		return -1;
			case 3: return 1;
			default: return 0;
		}
	}

	/** Used in chase() for target searches. */
	public final void stepTowards( Unit target ) {
		int x = target.history[target.historyIndex * 2] - posX;
		int y = target.history[target.historyIndex * 2 + 1] - posY;

		moving = true;

		if ( x != 0 ) {
			if ( x < 0 ) {
				facing = 0;
				x = Math.max( x, -4 );
			} else {
				facing = 1;
				x = Math.min( x, 4 );
			}
			y = 0;
		} else if ( y != 0 ) {
			if ( y < 0 ) {
				facing = 2;
				y = Math.max( y, -4 );
			} else {
				facing = 3;
				y = Math.min( y, 4 );
			}
		}
		else
			moving = false;

		posX += x;
		posY += y;
	}

	/**
	 * A ring buffer of 10 (x, y) pairs.
	 */
	public int[]	history;
	public int		historyIndex;

	/**
	 * Fills the first world.trailLength pairs with the current position, so trailLength must not
	 * exceed 10.
	 */
	public final void initHistory() {
		history = new int[ 20 ];
		historyIndex = 0;
		for ( int i = 0; i < world.trailLength; i++ ) {
			history[i * 2] = posX;
			history[i * 2 + 1] = posY;
		}
	}

	/** Used in chase() for target searches. */
	public final void recordPosition() {
		// A point is added only when the position differs from the last one, so standing still
		// uses no entries. The index wraps from 9 to 0, and prevIndex wraps from -1 to 9.
		if ( history != null ) {
			int prevIndex;
			if ( ( prevIndex = historyIndex - 1 ) < 0 )
				prevIndex = 9;
			
			if ( history[prevIndex * 2] != posX
					|| history[prevIndex * 2 + 1] != posY ) {
				history[historyIndex * 2] = posX;
				history[historyIndex * 2 + 1] = posY;
				if ( ( ++historyIndex ) >= 10 )
					historyIndex = 0;
			}
		} else
			initHistory();
	}

	public int			halfWidth, halfHeight;
	public int			gridX, gridY;
	public boolean		aggressive;
	public boolean		dead;
	public int			pathIndex, pathDelay;
	public int			fromX, fromY;
	public int			toX, toY;
	public int			kind;
	public byte			frame;
	public int			frameTimer;
	public int			team;
	public int			tileX, tileY;
	public int			skillPoints;
	public int			attributePoints;
	public PlayerStats	stats, effectiveStats;
	public Item		primaryItem, secondaryItem;
	public byte			group;
	/**
	 * The 10000 defaults stay only for units made with the no-argument constructor. initialize and
	 * load overwrite them.
	 */
	public int			limitX = 10000, afterBattleScript = 10000, limitZ = 10000;
	public int			labelY;
	public boolean		hasActionLeft;

	public int			stepsMoved;
	public int			shadowOffsetY;
	public int			pathCost;
}
