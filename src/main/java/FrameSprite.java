/*
 * Draws one cell of a sprite sheet image at a position and tests it against other sprites. The
 * constructor derives column and row counts from the image size, and paint uses the column count
 * to turn the frame index into a cell offset. overlaps reads the offset collision box of both
 * sprites, while containsPoint tests the whole tile.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//Sprite: A simple sprite manager

public class FrameSprite
{
    // frame properties
    int x, y;
    int frame;
    boolean visible = true;

    // sheet properties
    public Image image;
    int tileWidth;
    int tileHeight;
    int columns;
    int rows;

    //collision rects, offsets and dimensions
    public int boundsX;
    public int boundsY;
    public int boundsWidth;
    public int boundsHeight;

    // grid data shared by reference between copies
    boolean[] cellFlags;
    byte[][] byteGrid;
    short[][] shortGrid;

    // unused
    int reserved1;
    int reserved2;
    int reserved3;

    /**
     * New from image and tile dimensions
     */
    public FrameSprite(Image image, int tileWidth, int tileHeight)
    {
        this.image = image;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        // Integer division drops partial cells at the edges. An image narrower than one tile gives
        // zero columns, and then paint throws ArithmeticException on the modulo.
        this.columns = image.getWidth() / tileWidth;
        this.rows = image.getHeight() / tileHeight;
        this.boundsX = 0;
        this.boundsY = 0;
        // The box starts as the full tile until setCollisionBox changes it.
        this.boundsWidth = tileWidth;
        this.boundsHeight = tileHeight;
    }

    /**
     * Clone from an existing FrameSprite.
     * Use mutators to change location and frame.
     */
    public FrameSprite(FrameSprite copy)
    {
        this.image = copy.image;
        this.tileWidth = copy.tileWidth;
        this.tileHeight = copy.tileHeight;
        this.columns = copy.columns;
        this.rows = copy.rows;
        this.boundsX = copy.boundsX;
        this.boundsY = copy.boundsY;
        this.boundsWidth = copy.boundsWidth;
        this.boundsHeight = copy.boundsHeight;
        this.cellFlags = copy.cellFlags;
        this.byteGrid = copy.byteGrid;
        this.shortGrid = copy.shortGrid;
    }

    public int getFrame()
    {
        return frame;
    }

    public void setFrame(int frame)
    {
        this.frame = frame;
    }

    public void setPosition(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public void setVisible(boolean flag)
    {
        this.visible = flag;
    }

    public boolean isVisible()
    {
        return visible;
    }

    /**
     * Simple bounding rectangle collision test 
     */
    public boolean overlaps(FrameSprite sprite)
    {
        // Strict comparisons mean boxes that only share an edge do not overlap.
        return (sprite.getX() + sprite.boundsX + sprite.boundsWidth > this.x + this.boundsX) &&
                (this.x + this.boundsX + this.boundsWidth > sprite.getX() + sprite.boundsX) &&
                (sprite.getY() + sprite.boundsY + sprite.boundsHeight > this.y + this.boundsY) &&
                (this.y + this.boundsY + this.boundsHeight > sprite.getY() + sprite.boundsY);
    }

    public boolean containsPoint(int x, int y)
    {
        // Both edges are inclusive, so a 16-wide tile at x 10 accepts x from 10 to 26. The
        // collision box is ignored here.
        return x >= this.x && x <= this.x + tileWidth ? y >= this.y && y <= this.y + tileHeight : false;
    }

    public int getTileWidth()
    {
        return tileWidth;
    }

    public int getTileHeight()
    {
        return tileHeight;
    }

    public int getX()
    {
        return this.x;
    }

    public int getY()
    {
        return this.y;
    }

    public void setCollisionBox(int x, int y, int width, int height)
    {
        boundsX = x;
        boundsY = y;
        boundsWidth = width;
        boundsHeight = height;
    }

    public void paint(Graphics g)
    {
        paint(g, 0, 0);
    }

    public void paint(Graphics g, int tx, int ty)
    {
        if (visible == false)
        {
            return;
        }
        // store clip
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // set the drawing area
        g.setClip(x + tx, y + ty, tileWidth, tileHeight);
        // draw the actual frame aligning at the location
        g.drawImage(image, x + tx - (frame % columns * tileWidth),
                y + ty - (frame / columns * tileHeight), Graphics.TOP | Graphics.LEFT);
        // restore the clip
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
