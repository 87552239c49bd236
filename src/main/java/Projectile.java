/**
 * Moves a one-row TileMap strip back and forth between two tile positions, pausing at each end.
 * The constructor turns the tile endpoints into pixels and a per-tick step. advance, called once
 * per tick, moves the strip, reverses it at an end and publishes that tick's movement in deltaX
 * and deltaY.
 */
class Projectile
{
  public TileMap map;
  boolean running = true;
  public int currentX;
  public int currentY;
  public int restFrames;
  public int moveFrames;
  public int pathLength;
  public int dataLength = 0;
  protected int pauseCounter = 0;
  protected int stepCounter = 0;
  protected int direction = 1;
  protected int stepX = 0;
  protected int stepY = 0;
  protected int distance;
  public int deltaY = 0;
  public int deltaX = 0;
  protected int startX;
  protected int startY;
  protected int endX;
  protected int endY;

  public void advance()
  {
    // Movement of this tick, 0 while paused.
    deltaY = pauseCounter == 0 ? direction * stepY : 0;
    deltaX = pauseCounter == 0 ? direction * stepX : 0;
    if (pauseCounter == 0)
    {
      currentX += direction * stepX;
      currentY += direction * stepY;
      stepCounter++;
      // Reached one end of the path: pause, then travel back.
      if (((currentX <= Math.min(startX, endX)) || (currentX >= Math.max(startX, endX))) && ((currentY >= Math.max(startY, endY)) || (currentY <= Math.min(startY, endY))))
      {
        // The pause lasts restFrames after arriving at the far end and moveFrames after returning
        // to the start; the constructor sets both to restFrames.
        pauseCounter = direction == -1 ? moveFrames : restFrames;
        stepCounter = 0;
        direction *= -1;
      }
    }
    else
    {
      pauseCounter--;
    }
    map.setOffset(currentX, currentY);
  }

  public Projectile(int x0, int y0, int x1, int y1, int speed, int restFrames, int movementFrames, byte[] mapData, GameScreen displayCanvas)
  {
    startX = (x0 * displayCanvas.tileWidth);
    endX = (x1 * displayCanvas.tileWidth);
    startY = (y0 * displayCanvas.tileHeight);
    endY = (y1 * displayCanvas.tileHeight);

    // Never fewer than 2.
    int steps = Math.max(2, speed * displayCanvas.speedNum / displayCanvas.speedDen / 2);

    distance = sqrt((x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0));

    int segmentStepX = (x1 - x0) * 2 * displayCanvas.speedDen / displayCanvas.speedNum;
    int segmentStepY = (y1 - y0) * 2 * displayCanvas.speedDen / displayCanvas.speedNum;

    // With speedNum equal to speedDen, going from tile 0 to tile 8 at speed 4 gives steps 2,
    // distance 8 and a step of 16 / (8 / 2) = 4 pixels per tick. A path shorter than steps tiles
    // gets no step.
    if (distance / steps != 0)
    {
      stepX = (segmentStepX / (distance / steps));
      stepY = (segmentStepY / (distance / steps));
    }
    else
    {
      stepX = 0;
      stepY = 0;
    }

    // The end is pushed one tile beyond the target in the direction of travel, so the strip moves
    // one tile past x1, y1 before turning.
    if (stepY != 0)
    {
      endY = ((y1 + (stepY < 0 ? -1 : 1)) * displayCanvas.tileHeight);
    }
    if (stepX != 0)
    {
      endX = ((x1 + (stepX < 0 ? -1 : 1)) * displayCanvas.tileWidth);
    }

    distance *= (displayCanvas.tileHeight / steps);

    this.restFrames = restFrames;
    moveFrames = restFrames;
    // mapData is the strip's single row, one byte per column.
    dataLength = (mapData.length * displayCanvas.tileWidth);
    map = new TileMap(mapData.length, 1, displayCanvas.tileImage, displayCanvas.tileWidth, displayCanvas.tileHeight, mapData, displayCanvas.getWidth(), displayCanvas.getHeight());

    currentX = (x0 * displayCanvas.tileWidth);
    currentY = (y0 * displayCanvas.tileHeight);
  }

  public int getDeltaY()
  {
    return deltaY;
  }

  // Integer square root, computed bit by bit.
  final static int sqrt(long value)
  {
    long root = 0L;
    long bit = 32768L;
    long shift = 15L;
    do
    {
      long candidate;
      if (value >= (candidate = ((root << 1) + bit) << ((int)shift--)))
      {
        root += bit;
        value -= candidate;
      }
    }
    while ((bit >>= 1) > 0L);

    return (int)root;
  }
}
