package unnamed;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen2 extends GameCanvas implements Runnable, GameConstants
{
  public int gameState;
  public byte state = 0;
  public boolean running = false;
  public Image[] images = new Image[15];
  public int frame;
  public Actor actor;
  public Actor otherActor;
  public Vector drawables;
  public int mapWidth2;
  public byte[][] mapGrid;
  public byte[][] collision;
  public int timer;
  public final int tileSize;
  public int viewX;
  public int viewY;
  public int viewWidth;
  public int viewHeight;
  public int scrollX;
  public int scrollY;
  public int cursorX;
  public int cursorY;
  public int targetX;
  public int targetY;
  public byte[] layoutChoice;
  public final byte[] tileTypes;
  public int playerX;
  public int playerY;
  public int level;
  public int[][][] cellData;
  public Random random3;

public final void setupStageA()
{
  switch (level)
  {
    case 0:

      // player starting coordinate
      playerX=34;
      playerY=24;
      state=(byte)0;

    break;

    case 1:

      // player starting coordinate
      playerX=22;
      playerY=5;
      state=(byte)3;


    break;

    case 2:

      // player starting coordinate
      playerX=3;
      playerY=24;
      state=(byte)1;

    break;
  }

}

public final void setupStageB()
{
  switch (level)
  {
    case 0:
      // player starting coordinate
      playerX=28;
      playerY=37;
      state=(byte)2;
    
    break;

    case 1:

      // player starting coordinate
      playerX=32;
      playerY=7;
      state=(byte)0;

    break;

    case 2:

      // player starting coordinate
      playerX=33;
      playerY=28;
      state=(byte)0;

    break;
  }

}

public final void setupStageC()
{
  switch (level)
  {
    case 0:

      // player starting coordinate
      playerX=5;
      playerY=35;
      state=(byte)1;

    break;

    case 1:

      // player starting coordinate
      playerX=40;
      playerY=28;
      state=(byte)0;

    break;
  }

  queueMessage(new Message(180000));
  queueMessage(new Message(180000));
}

public final void setupStageD()
{
  switch (level)
  {
    case 0:

      // player starting coordinate
      playerX=10;
      playerY=47;
      state=(byte)2;

    break;

    case 1:

      // player starting coordinate
      playerX=40;
      playerY=40;
      state=(byte)1;

    break;
  }

  queueMessage(new Message(180000));
  queueMessage(new Message(180000));
}

public final void setupStageE()
{
  switch (level)
  {
    case 0:

      // player starting coordinate
      playerX=4;
      playerY=29;
      state=(byte)1;

    break;

    case 1:

      // player starting coordinate
      playerX=43;
      playerY=31;
      state=(byte)0;

    break;
  }
}

public final void setupStageF()
{
  switch (level)
  {
    case 0:

      // player starting coordinate
      playerX=3;
      playerY=40;
      state=(byte)1;

    break;

    case 1:

      // player starting coordinate
      playerX=2;
      playerY=15;
      state=(byte)0;

    break;
  }

}

public final void buildSpawnLists()
{
  int j;

  switch (level)
  {
    case 0:

      // player starting coordinate
      playerX=2;
      playerY=19;
      state=(byte)1;

    break;

    case 1:

      // player starting coordinate
      playerX=25;
      playerY=20;
      state=(byte)0;

    break;
  }

  // choose once which entry of each group is left out
  if (layoutChoice.length==0)
  {
    layoutChoice=new byte[5];

    layoutChoice[0]=(byte) randomInt(3);
    layoutChoice[1]=(byte) randomInt(2);
    layoutChoice[2]=(byte) randomInt(4);
    layoutChoice[3]=(byte) randomInt(3);
    layoutChoice[4]=(byte) randomInt(4);
  }

  int blockers[][];

  blockers = new int[][]{
    {68,   128, 384 , 144,432},
    {68,   128, 512 , 144,576},
    {68,   128, 640 , 144,704}
    };

  for(j=0; j<blockers.length; j++)
  {
    // add not selected
    if (layoutChoice[0]!=j)
      drawables.addElement(blockers[j]);
  }


  int doors[][];

  doors = new int[][]{
    {69,   288, 112 , 304,  192},
    {69,   272, 528 , 304,  592}
    };

  for(j=0; j<doors.length; j++)
  {
    // add not selected
    if (layoutChoice[1]!=j)
      drawables.addElement(doors[j]);
  }

  int xwalls[][];

  xwalls = new int[][]{
    {70,   448, 32 , 464,  96},
    {70,   448, 192 , 464, 256},
    {70,   448, 336 , 464, 400},
    {70,   448, 560 , 464, 624}
    };

  for(j=0; j<xwalls.length; j++)
  {
    // add not selected
    if (layoutChoice[2]!=j)
      drawables.addElement(xwalls[j]);
  }

  int yellowkeys[][];

  yellowkeys = new int[][]{
    {71,  608,   224,  624,  288},
    {71,  608,   368,  624,  432},
    {71,  608,   624,  624,  688}
    };

  for(j=0; j<yellowkeys.length; j++)
  {
    // add not selected
    if (layoutChoice[3]!=j)
      drawables.addElement(yellowkeys[j]);
  }

    queueMessage(new Message(180000));
}

public final void setupStageH()
{
  switch (level)
  {
    case 0:
      // player starting coordinate
      playerX=25;
      playerY=10;
      state=(byte)1;

    break;

    case 1:
      // player starting coordinate
      playerX=4;
      playerY=18;
      state=(byte)0;

    break;
  }

  queueMessage(new Message(180000));
  queueMessage(new Message(180000));
}

public final void setupStageI()
{
  switch (level)
  {
    case 0:
      // player starting coordinate
      playerX=55;
      playerY=15;
      state=(byte)1;

    break;

    case 1:
      // player starting coordinate
      playerX=8;
      playerY=5;
      state=(byte)0;

    break;

    case 2:
      // player starting coordinate
      playerX=36;
      playerY=29;
      state=(byte)0;

    break;
  }
  
  queueMessage(new Message(180000));
}

public final void setupStageJ()
{
  switch (level)
  {
    case 0:

      // player starting coordinate
      playerX=52;
      playerY=6;
      state=(byte)1;

    break;

    case 1:

      // player starting coordinate
      playerX=4;
      playerY=6;
      state=(byte)0;

    break;

    case 2:

      // player starting coordinate
      playerX=48;
      playerY=52;
      state=(byte)0;

    break;
  }
}

public final void setupStageK()
{
  switch (level)
  {
    case 0:

      // player starting coordinate
      playerX=52;
      playerY=52;
      state=(byte)1;

    break;

    case 1:

      // player starting coordinate
      playerX=40;
      playerY=13;
      state=(byte)0;

    break;
  }
}

public final void setupStageL()
{
  switch (level)
  {
    case 0:

      // player starting coordinate
      playerX=2;
      playerY=57;
      state=(byte)1;

    break;

    case 1:

      // player starting coordinate
      playerX=53;
      playerY=56;
      state=(byte)0;

    break;
  }

  queueMessage(new Message(180000));
}

// mark the surrounding area of the specified object
public final void markCollision(int column, int row)
{
  switch (tileTypes[mapGrid[column][row]])
  {
    case ' ':
      collision[column][row-1]=1;
      collision[column][row+4]=1;
      break;

    case '!':
      collision[column][row]=1;
      if ((row+1) < mapWidth2)
        collision[column][row+1]=1;
      break;

    case '#':

      // cells outside the map are skipped
      try
      {
        collision[column-1][row-2]=1;
        collision[column-1][row-1]=1;
        collision[column-1][row]=1;
        collision[column-1][row+1]=1;

        collision[column][row-2]=1;
        collision[column][row-1]=1;
        collision[column][row]=1;
        collision[column][row+1]=1;

      }
      catch(Exception e)
      {

      }

      break;

    case '$':

      collision[column][row]=1;

      if ((row+1) < collision[0].length)
        collision[column][row+1]=1;

      if ((column+1) < collision.length)
      {
        collision[column+1][row]=1;

        if ((row+1) < collision[0].length)
          collision[column+1][row+1]=1;
      }

      break;

    case ',':
      collision[column][row]=1;
      collision[column][row+1]=1;
      collision[column][row+2]=1;
      break;

    case '.':
      collision[column][row]=1;
      break;

    case '/':
      collision[column][row]=1;
      if ((row+1) < mapWidth2)
        collision[column][row+1]=1;
      if ((row+2) < mapWidth2)
        collision[column][row+2]=1;

      break;

    case '0':
      if (column > 0)
      {
        collision[column][row]=1;
        collision[column][row+3]=1;
      }
      if ((column-1) > 0)
      {
        collision[column-1][row]=1;
        collision[column-1][row+1]=1;
        collision[column-1][row+2]=1;
        collision[column-1][row+3]=1;
      }
      break;

    case '1':
    case '2':
    case '3':
    case '4':
    case '5':
      collision[column][row]=1;
      break;

    case '6':

      collision[column][row-1]=1;
      collision[column][row]=1;
      collision[column][row+1]=1;
      collision[column][row+2]=1;

      collision[column+1][row-1]=1;
      collision[column+1][row]=1;
      collision[column+1][row+1]=1;
      collision[column+1][row+2]=1;

      collision[column+2][row-1]=1;
      collision[column+2][row]=1;
      collision[column+2][row+1]=1;
      collision[column+2][row+2]=1;
      break;

    case '7':

      collision[column-2][row]=1;
      collision[column-2][row+1]=1;

      collision[column-1][row-2]=1;
      collision[column-1][row-1]=1;
      collision[column-1][row]=1;
      collision[column-1][row+1]=1;
      collision[column-1][row+2]=1;

      collision[column][row-3]=1;
      collision[column][row-2]=1;
      collision[column][row-1]=1;
      collision[column][row]=1;
      collision[column][row+1]=1;
      collision[column][row+2]=1;

      collision[column+1][row-2]=1;
      collision[column+1][row-1]=1;
      collision[column+1][row]=1;
      break;

    case '8':

      collision[column][row]=1;
      collision[column][row+1]=1;
      collision[column][row+2]=1;

      collision[column+1][row-1]=1;
      collision[column+1][row]=1;
      collision[column+1][row+1]=1;
      collision[column+1][row+2]=1;
      break;

    case '9':

      collision[column-1][row-1]=1;
      collision[column-1][row]=1;
      collision[column-1][row+1]=1;

      collision[column][row-1]=1;
      collision[column][row]=1;
      collision[column][row+1]=1;
      collision[column][row+2]=1;

      collision[column+1][row-1]=1;
      collision[column+1][row]=1;
      collision[column+1][row+1]=1;
      collision[column+1][row+2]=1;
      break;

    case ':':

      collision[column-1][row-1]=1;
      collision[column-1][row]=1;
      collision[column-1][row+1]=1;

      collision[column][row-1]=1;
      collision[column][row]=1;
      collision[column][row+1]=1;
      break;

    case ';':

      collision[column-1][row]=1;
      collision[column][row]=1;
      collision[column+1][row]=1;

      collision[column-2][row-1]=1;
      collision[column-1][row-1]=1;
      collision[column][row-1]=1;


      collision[column-2][row-2]=1;
      collision[column-1][row-2]=1;
      collision[column][row-2]=1;

      collision[column-2][row-3]=1;
      collision[column-1][row-3]=1;
      collision[column][row-3]=1;

      collision[column-1][row+1]=1;
      collision[column][row+1]=1;
      collision[column+1][row+1]=1;

      collision[column-1][row+2]=1;
      collision[column][row+2]=1;
      collision[column+1][row+2]=1;

      collision[column][row+3]=1;

      break;

    default: break;
  }

  // tile 42 always blocks its own cell
  if (mapGrid[column][row]==42)
    collision[column][row]=1;
}

// move object to the nearest free spot around its current tile
public final void snapToFreeSpot(final GameObject obj)
{
  placeAt(obj,obj.tileX,obj.tileY);
}

// place object on the nearest free spot around the specified location
public final void placeAt(final GameObject obj, int x1, int y1)
{
  final byte p[]=findFreeSpot(obj,x1,y1);

  obj.tileX=p[0];
  obj.tileY=p[1];

  obj.placeOnTile();
}

// locate the first free spot - if none found, just return 0,0
public final byte[] findFreeSpot(final GameObject obj, int x1, int y1)
{
  int r;

  int x,y;

  final byte[] p={(byte)0,(byte)0};

  int x_left=x1;
  int x_right=x1;
  int y_top=y1;
  int y_bottom=y1;

  int i2,j2;
  int width1=obj.width;
  int height1=obj.height;
  boolean fail;

  // search surrounding area
  for (r=0; r<100; r++)
  {
    for (y=y_top; y<=y_bottom; y++)
    {
      for (x=x_left; x<=x_right; x++)
      {
        if (((Math.abs(y-y1)+Math.abs(x-x1))==r))
        {
          fail=true;

          for (j2=0; j2<height1 && fail; j2++)
          {
            for (i2=0; i2<width1 && fail; i2++)
            {
              // occupied cell
              if (collision[y+j2][x+i2]!=0)
                fail=false;
            }
          }

          if (fail)
          {
            p[0]=(byte)x;
            p[1]=(byte)y;

            return p;
          }
        }
      }
    }

    x_left=Math.max(x_left-1,0);
    y_top=Math.max(y_top-1,0);

    x_right=Math.min(x_right+1,collision[0].length-1);
    y_bottom=Math.min(y_bottom+1,collision.length-1);
  }

  return p;
}

// block the area covered by each large object of the object map
public final void markObjectAreas(byte[][] grid, byte[][] objects)
{
  int width=objects[0].length;
  int height=objects.length;

  for (int y=0; y<height; y++)
  {
    for (int x=0; x<width; x++)
    {
      switch (objects[y][x])
      {
        case 17:
          fillArea(grid,x-3,y-4,4,5);
          break;

        case 19:
          fillArea(grid,x-1,y-3,2,4);
          break;

        case 20:
          fillArea(grid,x-2,y-2,3,3);
          break;

        case 22:
          fillArea(grid,x-2,y-2,3,3);
          grid[y-2][x-2]=0;
          break;

        default: break;
      }
    }
  }
}

// set a rectangle of cells to 1, skipping cells outside the grid
public final void fillArea(byte[][] grid, int x1, int y1, int width, int height)
{
  int x2=x1+width;
  int y2=y1+height;

  for (int y=y1; y<y2; y++)
  {
    for (int x=x1; x<x2; x++)
    {
      try
      {
        grid[y][x]=1;
      }
      catch(Exception e)
      {

      }
    }
  }
}

// builds a random lattice of linked rooms on a rows x columns grid and
// repeats until at least minRooms rooms remain
public final int generateMap(int rows, int columns, int minRooms, int maxRooms)
{
  int x;
  int y;
  int k;

  int packed;

  int blocks;

  boolean found;
  boolean changed;

  do
  {
    // per cell: 0 room flag, 1-2 x range, 3-4 y range,
    // 5 west, 6 north, 7 east, 8 south link, 9 reached, 10 visited
    cellData=new int[rows][columns][14];

    for (y=0; y<rows; y++)
    {
      for (x=0; x<columns; x++)
      {
        if (Math.abs(random3.nextInt()%100)<60)
        {
          cellData[y][x][0]=1;

          // x1
          packed=Math.abs(random3.nextInt()%3);
          cellData[y][x][1]=packed;

          // x2
          packed=Math.abs(random3.nextInt()%(3-cellData[y][x][1]));
          cellData[y][x][2]=cellData[y][x][1]+2+packed+x*6;

          // x1 + column
          cellData[y][x][1]+=x*6;

          // y1
          packed=Math.abs(random3.nextInt()%1);
          cellData[y][x][3]=packed+1;

          // y2
          packed=Math.abs(random3.nextInt()%(2-cellData[y][x][3]));
          cellData[y][x][4]=cellData[y][x][3]+3+packed+y*6;

          // y1 + row
          cellData[y][x][3]+=y*6;

          cellData[y][x][5]=-1;

          for (k=-1; x+k>=0; k--)
          {
            // if room in the left exists
            if (cellData[y][x+k][0]!=0)
            {
              // set west link
              packed=Math.abs(random3.nextInt()%(cellData[y][x][4]-cellData[y][x][3]-2+1));

              cellData[y][x][5]=(cellData[y][x][3]+packed);
              cellData[y][x+k][7]=cellData[y][x][5];

              if (cellData[y][x+k][3]>cellData[y][x+k][7])
                cellData[y][x+k][3]=cellData[y][x+k][7];

              if (cellData[y][x+k][4]<cellData[y][x+k][7]+2)
                cellData[y][x+k][4]=cellData[y][x+k][7]+2;

              break;
            }
          }

          cellData[y][x][6]=-1;

          for (k=-1; y+k>=0; k--)
          {
            // if room exists at the north
            if (cellData[y+k][x][0]!=0)
            {
              // set north link
              packed=Math.abs(random3.nextInt()%(cellData[y][x][2]-cellData[y][x][1]-1+1));

              cellData[y][x][6]=(cellData[y][x][1]+packed);
              cellData[y+k][x][8]=cellData[y][x][6];

              if (cellData[y+k][x][1]>cellData[y+k][x][8])
                cellData[y+k][x][1]=cellData[y+k][x][8];

              if (cellData[y+k][x][2]<cellData[y+k][x][8]+1)
                cellData[y+k][x][2]=cellData[y+k][x][8]+1;

              break;
            }
          }

          // east and south
          cellData[y][x][7]=-1;
          cellData[y][x][8]=-1;
        }
      }
    }

    for (y=0; y<(rows-1); y++)
    {
      for (x=0; x<(columns-1); x++)
      {
        // if not empty
        if (cellData[y][x][0]!=0)
        {
          // if no connections
          if ((cellData[y][x][5]<0) &&
              (cellData[y][x][7]<0) &&
              (cellData[y][x][8]<0) &&
              (cellData[y][x][6]<0))
          {
            // erase room
            cellData[y][x][0]=0;
          }
        }
      }
    }

    // delete some east or south connections
    for (y=0; y<(rows-1); y++)
    {
      for (x=0; x<(columns-1); x++)
      {
        // if not empty and both east and south connections exist
        if ((cellData[y][x][0]!=0) && (cellData[y][x][7]>=0) && (cellData[y][x][8]>=0))
        {
          // probability of deletion
          if (Math.abs(random3.nextInt()%100)<40)
          {
            // random way
            packed=Math.abs(random3.nextInt()%2);

            // east
            if (packed!=0)
            {
              for (k=1; cellData[y][x+k][0]==0; k++);

              // disconnect
              cellData[y][x][7]=-1;
              cellData[y][x+k][5]=-1;
            }
            // south
            else
            {
              for (k=1; cellData[y+k][x][0]==0; k++);

              // disconnect
              cellData[y][x][8]=-1;
              cellData[y+k][x][6]=-1;
            }
          }
        }
      }
    }

    // mark the first room as reached
    found=false;

    for (y=0; y<rows && !found; y++)
    {
      for (x=0; x<columns; x++)
      {
        if (cellData[y][x][0]!=0)
        {
          cellData[y][x][9]=1;

          found=true;
          break;
        }
      }
    }

    // spread through the links until nothing changes
    do
    {
      changed=false;

      for (y=0; y<rows; y++)
      {
        for (x=0; x<columns; x++)
        {
          // if room is reached and not visited
          if ((cellData[y][x][0]!=0) && (cellData[y][x][9]!=0) && (cellData[y][x][10]==0))
          {
            changed=true;

            cellData[y][x][10]=1;

            // check left
            if (cellData[y][x][5]>=0)
            {
              for (k=-1; cellData[y][x+k][0]==0; k--);

              cellData[y][x+k][9]=1;
            }

            // check right
            if (cellData[y][x][7]>=0)
            {
              for (k=1; cellData[y][x+k][0]==0; k++);

              cellData[y][x+k][9]=1;
            }

            // check up
            if (cellData[y][x][6]>=0)
            {
              for (k=-1; cellData[y+k][x][0]==0; k--);

              cellData[y+k][x][9]=1;
            }

            // check down
            if (cellData[y][x][8]>=0)
            {
              for (k=1; cellData[y+k][x][0]==0; k++);

              cellData[y+k][x][9]=1;
            }
          }
        }
      }
    }
    while (changed);

    // erase rooms that were not reached
    for (y=0; y<rows; y++)
    {
      for (x=0; x<columns; x++)
      {
        if (cellData[y][x][9]==0)
        {
          cellData[y][x][0]=0;
        }
      }
    }

    // count how many rooms exist
    blocks=0;

    for (y=0; y<(rows-1); y++)
    {
      for (x=0; x<(columns-1); x++)
      {
        if (cellData[y][x][0]!=0)
        {
          blocks++;
        }
      }
    }
  }
  while (blocks<minRooms);

  return blocks;
}

}
