/**
 * Writes fillValue into every cell of the inclusive rectangle minX..maxX by minY..maxY, both in
 * the canvas TileMap and in canvas.tileData with stride mapStride, so drawn tiles and solidity
 * checks agree. The caller sets the bounds and fillValue before calling fill, which does nothing
 * once finished is set.
 */
class TileRegionFiller
{
  public static int instanceCount = 0;
  public int index;
  public int minX;
  public int minY;
  public int maxX;
  public int maxY;
  public int fillValue;
  public int column;
  public int row;
  public GameScreen canvas;
  boolean finished = false;

  public TileRegionFiller(GameScreen canvas, int index, int column, int row)
  {

    this.index = index;
    this.column = column;
    this.row = row;
    this.canvas = canvas;
  }

  public void fill()
  {
    if (finished) return;
    for (int y = minY; y < maxY + 1; y++)
      for (int x = minX; x < maxX + 1; x++)
      {
        canvas.tileMap.setCell(x, y, fillValue);
        canvas.tileData[(x + y * canvas.mapStride)] = (byte)fillValue;
      }
  }
}
