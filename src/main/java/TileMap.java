/*
 * Draws a grid of byte cells as tiles cut from one sheet image, scrolled by setOffset. paintAt
 * skips the columns and rows that lie before the graphics clip or the scroll offset. drawTiles
 * then draws each non-empty cell by clipping to that cell and drawing the whole sheet shifted
 * under it, and paintAt restores the caller's clip afterwards. Drawing stops at the bound width
 * and height passed to the constructor.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap
{
  int offsetX;
  int offsetY;
  int tileWidth;
  int tileHeight;
  /**
   * Tiles per row and per column in the sheet image.
   */
  int columnsInImage;
  int rowsInImage;
  int pixelHeight;
  int pixelWidth;
  boolean visible = true;
  public Image tileImage;
  Graphics graphics;
  int scratchX;
  int scratchY;
  int cellCursor;
  int rowCursor;
  int totalCells;
  int lastColumn;
  int cursorX;
  int cursorY;
  int lastUpdate;
  int spareFlag;
  int columns;
  int rows;
  byte[] cells;
  /**
   * Drawing limit in pixels: the width and height passed to the constructor.
   */
  int boundX;
  int boundY;
  /**
   * Caller's clip rectangle, saved by paintAt for drawTiles and restored after drawing.
   */
  int clipX;
  int clipY;
  int clipRight;
  int clipBottom;

  public TileMap(int columns, int rows, Image image, int tileWidth, int tileHeight, byte[] data, int width, int height)
  {
    tileImage = image;
    this.tileWidth = tileWidth;
    this.tileHeight = tileHeight;
    columnsInImage = (image.getWidth() / tileWidth);
    rowsInImage = (image.getHeight() / tileHeight);
    this.columns = columns;
    this.rows = rows;
    // A null array is replaced by an all-empty grid; a given array is kept without copying, so
    // later writes by its owner show up in the drawing.
    if (data == null) data = new byte[rows * this.columns];
    cells = data;
    boundX = width;
    boundY = height;
    pixelHeight = (tileHeight * rows);
    pixelWidth = (tileWidth * columns);
  }

  public void setVisible(boolean visible)
  {
    this.visible = visible;
  }

  public boolean isVisible()
  {
    return visible;
  }

  public int getOffsetX()
  {
    return offsetX;
  }

  public int getOffsetY()
  {
    return offsetY;
  }

  public void setCell(int c, int r, int tile)
  {
    // Row-major like cells, with no bounds check; values are stored as a byte and read back as 0
    // to 255.
    this.cells[(r * columns + c)] = (byte)tile;
  }

  public int getColumns()
  {
    return this.columns;
  }

  public int getPixelWidth()
  {
    return tileWidth * columns;
  }

  public int getPixelHeight()
  {
    return tileHeight * rows;
  }

  public void paint(Graphics graphics)
  {
    paintAt(graphics, 0, 0);
  }

  /**
   * Each cell's clip is intersected with the saved clip, so tiles partly outside it are cut.
   */
  void drawTiles(Graphics graphics, int x, int y, int column, int row, int colCount, int rowCount)
  {
    int cellIndex = row * this.columns + column;
    int drawX;
    for (int rowIndex = 0; rowIndex < rowCount; rowIndex++)
    {
      drawX = x;
      for (int colIndex = 0; colIndex < colCount; colIndex++)
      {
        // Cell values are 1-based tile indices; 0 means empty.
        int tile = (this.cells[cellIndex] & 0xFF) - 1;
        if (tile != -1)
        {
          int clipLeft = Math.max(clipX, Math.min(clipRight, drawX));
          int clipTop = Math.max(clipY, Math.min(clipBottom, y));
          graphics.setClip(clipLeft, clipTop, Math.max(clipX, Math.min(clipRight, drawX + this.tileWidth)) - clipLeft, Math.max(clipY, Math.min(clipBottom, y + this.tileHeight)) - clipTop);
          // With a four-tile-wide sheet and 16-pixel tiles, tile 5 is row 1, column 1, so the
          // sheet is drawn at drawX - 16, y - 16.
          int tileRow = tile / this.columnsInImage;
          // The whole sheet is drawn shifted so the wanted tile lands at drawX,y.
          graphics.drawImage(this.tileImage, drawX - (tile - tileRow * this.columnsInImage) * this.tileWidth, y - tileRow * this.tileHeight, Graphics.TOP | Graphics.LEFT);
        }

        drawX += this.tileWidth;
        cellIndex++;
      }

      // Skips the undrawn rest of the row to reach the next row's first column.
      cellIndex += (this.columns - colCount);
      y += this.tileHeight;
    }
  }

  public void setOffset(int x, int y)
  {
    offsetX = x;
    offsetY = y;
  }

  public void paintAt(Graphics graphics, int x, int y)
  {
    try
    {
      int offsetXRemaining = x += offsetX;
      int offsetYRemaining = y += offsetY;

      // With offsetX -40 and 16-pixel tiles, column 2 is the first drawn, at x = -40 % 16 = -8.
      int startColumn = Math.max(0, -offsetXRemaining / tileWidth);
      int startRow = Math.max(0, -offsetYRemaining / tileHeight);
      int nextColumn = startColumn;
      
      
      if (offsetXRemaining < 0)
        offsetXRemaining %= tileWidth;
      if (offsetYRemaining < 0)
        offsetYRemaining %= tileHeight;

      clipX = graphics.getClipX();
      clipY = graphics.getClipY();
      clipRight = (clipX + graphics.getClipWidth());
      clipBottom = (clipY + graphics.getClipHeight());
      // Further whole tiles left of or above the clip are skipped.
      int skipX = (clipX - offsetXRemaining) / tileWidth;
      if (skipX > 0)
      {
        offsetXRemaining += skipX * tileWidth;
        nextColumn += skipX;
      }
      int skipY = (clipY - offsetYRemaining) / tileHeight;
      if (skipY > 0)
      {
        offsetYRemaining += skipY * tileHeight;
        startRow += skipY;
      }

      // Draws up to the right and bottom of the clip or the bound, whichever is smaller, plus one
      // tile for the partial edge, but never past the grid.
      drawTiles(graphics, offsetXRemaining, offsetYRemaining, nextColumn, startRow, Math.min(columns - nextColumn, (Math.min(clipRight, boundX) - offsetXRemaining + tileWidth + 1) / tileWidth), Math.min(rows - startRow, (Math.min(clipBottom, boundY) - offsetYRemaining + tileHeight + 1) / tileHeight));
      // Restores the caller's clip, which drawTiles changed per tile.
      graphics.setClip(clipX, clipY, clipRight - clipX, clipBottom - clipY);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  public int getHeight()
  {
    return getPixelHeight();
  }

  public int getWidth()
  {
    return getPixelWidth();
  }
}
