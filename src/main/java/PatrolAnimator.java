/*
 * Slides a four-frame strip sprite sideways by twice speed pixels per update in the given
 * direction, stepping its animation backward or forward with that direction.
 */
import javax.microedition.lcdui.Image;

class PatrolAnimator
{
  public static final int DIR_REVERSE = -1;
  public static final int DIR_FORWARD = 1;
  int direction;
  int posX;
  int posY;
  public int speed;
  public int frameCounter;
  public FrameSprite frame;

  public void update()
  {
    posX = (posX + this.speed * 2 * this.direction);
    this.frameCounter -= 1;
    this.frame.setPosition(posX, posY);
    // frameCounter starts at speed*10 and drops by one per update; reverse shows counter % 4,
    // forward shows 3 - counter % 4.
    this.frame.setFrame(this.direction == DIR_REVERSE ? this.frameCounter % 4 : 3 - this.frameCounter % 4);
  }

  public PatrolAnimator(int direction, int speed, int x, int y, Image image)
  {
    this.direction = direction;
    this.speed = speed;
    this.posX = x;
    this.posY = y;
    this.frameCounter = (speed * 10);
    this.frame = new FrameSprite(image, image.getWidth() / 4, image.getHeight());
  }
}
