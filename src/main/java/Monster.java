/*
 * Models one enemy or projectile moving over the game's tile map, driven by static per-type
 * tables. loadMonsterData must fill these tables before any instance is built, because the
 * constructor already reads heightTable. The constructor places the monster on a tile; setup
 * derives its horizontal limits from game.tileData, creates its sprites and adds them to the
 * game's sprite layer, and update is then called once per tick. update moves it by type, fires new
 * Monster projectiles into game.enemies, resolves contact with the player, advances the animation
 * and returns false once the instance should be discarded. changeState and takeDamage move it into
 * the dying phases, and deactivate takes its sprite off the layer.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class Monster
{
  /**
   * Type index 0 to 8, used as the row into every static table below.
   */
  public int monsterType;
  public int posX;
  public int posY;
  public int tileColumn;
  public int tileRow;
  /**
   * Animation state: 0 and 1 are alive and equal facing, while 2 and 3 are dying states entered
   * through changeState.
   */
  public int phase;
  public int mapCell;
  GameScreen game;
  /**
   * Changed by show, updateVisibility, setup and deactivate; while this is false, update only
   * rechecks visibility.
   */
  boolean visible = false;
  /**
   * Pixel range for posX, filled by setup from the surrounding tiles; walkers turn and projectiles
   * start dying when they pass it.
   */
  int leftLimit;
  int rightLimit;
  /**
   * Ground height that type 8 returns to after a jump.
   */
  int startY;
  /**
   * Vertical speed of a type 8 jump, negative while rising and 0 on the ground.
   */
  int recoil;
  /**
   * 0 faces left, 1 faces right.
   */
  int facing;
  /**
   * Current frame, running from frameTable[type][phase] to frameCountTable[type][phase] inclusive.
   */
  int frameNumber;
  int hitPoints;
  FrameSprite sprite;
  /**
   * Used for the dying phases when death sprites are enabled; stays null otherwise and for
   * projectile types.
   */
  FrameSprite altSprite = null;
  FrameSprite mainSprite;
  byte velocityX;
  byte velocityY;
  static final int FRAME_SIZE = 20;
  /**
   * Knockback set by takeDamage; update adds it to posX and moves it one step toward 0 per tick.
   */
  int pushOffset = 0;
  /**
   * Remaining frames of the spawn animation that types 7 and 8 play after firing their special
   * projectile.
   */
  int spawnCount = 0;
  static final int ATTACK_RANGE = 30;
  static final int TYPE_BASIC = 0;
  static final int TYPE_SLIME = 1;
  static final int TYPE_FLYER = 2;
  static final int TYPE_SHOOTER = 3;
  static final int TYPE_ARROW = 4;
  static final int TYPE_BOLT = 5;
  static final int TYPE_FIREBALL = 6;
  static final int TYPE_SUMMONER = 7;
  /**
   * Per type and phase: first frame, last frame, and four collision-box values passed to
   * setCollisionBox.
   */
  static byte[][] frameTable;
  static byte[][] frameCountTable;
  static byte[][] hitboxTable;
  public static boolean deathSprites = false;
  static final int MONSTER_TYPES = 9;
  static final int SUMMONER_TYPE = 7;
  static byte[] widthTable;
  static byte[] heightTable;
  static byte[] speedTable;
  static byte[] damageTable;
  static byte[] altSpriteFrames;
  static byte[] altSpriteWidth;
  static byte[] altSpriteHeight;
  /**
   * Starting hit points per type; projectile types 4 to 6 are defeated by any damage of at least
   * 1.
   */
  static final int[] hitPointsTable = { 30, 40, 20, 50, 1, 1, 1, 200, 400 };
  /**
   * Added to game.score on every changeState call, including when a projectile reaches its limit.
   */
  static final int[] scoreTable = { 25, 50, 75, 100, 5, 5, 5, 1500, 5000 };
  static Image[] frontImages;
  static Image[] altImages;
  /**
   * Ticks left before types 2, 7 and 8 may fire again.
   */
  int attackCooldown = 0;
  int idleTimer = 0;
  /**
   * Sprite centre in screen coordinates, refreshed by updateVisibility.
   */
  int screenCenterX;
  int screenCenterY;

  public Monster()
  {
  }

  /**
   * Places the monster on tile (column, row) with its bottom edge on the bottom of that tile: with
   * tileHeight 16 and height 24, row 5 gives posY 5*16 - 24 + 16 = 72. Exceptions, such as tables
   * not yet loaded, are only printed.
   */
  public Monster(GameScreen displayCanvas, int type, int column, int row)
  {
    try
    {
      game = displayCanvas;
      monsterType = type;
      tileColumn = column;
      tileRow = row;
      posX = (column * displayCanvas.tileWidth);
      posY = (row * displayCanvas.tileHeight - heightTable[type] + displayCanvas.tileHeight);
    }
    catch (Exception e1) {
      e1.printStackTrace();
    }
  }

  /**
   * For projectiles, facing must be set before this runs, because it chooses which limit is
   * computed. The monster is left hidden until updateVisibility finds it on screen.
   */
  public void setup()
  {
    int column = tileColumn;
    int i = 0;

    if ((monsterType == 4) || (monsterType == 5) || (monsterType == 6))
    {
      // Projectiles fly until the next solid tile within one screen width.
      int cellIndex = tileRow * game.mapStride + tileColumn;
      i = 0;
      if (facing == 1)
      {
        // Counts free cells to the right, starting with the monster's own cell, and stops at a
        // tile in [solidMin, solidMax] or after one screen of tiles: with tileWidth 16, column 10
        // and a wall at i = 5, rightLimit = 15*16 - 1 - width.
        for (i = 0; (i < game.getWidth() / game.tileWidth) && ((game.tileData[(cellIndex + i)] < game.solidMin) || (game.tileData[(cellIndex + i)] > game.solidMax)); i++);
        rightLimit = ((i + tileColumn) * game.tileWidth - 1 - widthTable[monsterType]);
        rightLimit = Math.min(rightLimit, game.mapWidth);
      }
      else
      {
        // Same scan leftward; the limit is the left edge of the last cell checked, clamped at 0.
        for (i = 0; (i < game.getWidth() / game.tileWidth) && ((game.tileData[(cellIndex - i)] < game.solidMin) || (game.tileData[(cellIndex - i)] > game.solidMax)); i++);
        leftLimit = ((-i + tileColumn) * game.tileWidth);
        leftLimit = Math.max(leftLimit, 0);
      }
    }
    else
    {
      // Walkers patrol the stretch of solid ground they stand on.
      visible = false;
      while ((game.tileData[(column + (tileRow + 1) * game.mapStride)] >= game.solidMin) && (game.tileData[(column + (tileRow + 1) * game.mapStride)] <= game.solidMax) && ((game.tileData[(column + tileRow * game.mapStride)] < game.solidMin) || (game.tileData[(column + tileRow * game.mapStride)] > game.solidMax))) column--;

      // The scan above walked left while the cell below was solid and the monster's own cell was
      // free, so column is the first unwalkable one: with ground under columns 5 to 9 and the
      // monster at 7, it stops at 4, giving leftLimit 5*tileWidth.
      leftLimit = ((column + 1) * game.tileWidth);
      int column1 = tileColumn;
      while ((game.tileData[(column1 + (tileRow + 1) * game.mapStride)] >= game.solidMin) && (game.tileData[(column1 + (tileRow + 1) * game.mapStride)] <= game.solidMax) && ((game.tileData[(column1 + tileRow * game.mapStride)] < game.solidMin) || (game.tileData[(column1 + tileRow * game.mapStride)] > game.solidMax))) column1++;

      // column1 stops at the first unwalkable column to the right, 10 in the same example, so the
      // sprite's right edge stays within column 9.
      rightLimit = (column1 * game.tileWidth - 1 - widthTable[monsterType]);
      // Walkers start out facing game.cameraX.
      if (game.cameraX < posX) facing = 0; else facing = 1;
    }
    // Living phases equal facing, so frameTable[type][0] and [1] hold the left and right walking
    // frames.
    phase = (0 + facing);
    frameNumber = frameTable[monsterType][phase];
    try
    {
      mainSprite = new FrameSprite(frontImages[monsterType], widthTable[monsterType], heightTable[monsterType]);
      sprite = mainSprite;
      // The alt sprite is only built for non-projectiles when deathSpritesEnabled is set.
      if ((monsterType >= 4) && (monsterType <= 6) || (!game.deathSpritesEnabled))
        altSprite = null;
      else altSprite = new FrameSprite(altImages[monsterType], altSpriteWidth[monsterType], altSpriteHeight[monsterType]);
    } catch (Exception e1) {
      System.out.println(new StringBuffer().append("Monster geht nicht (monster ").append(monsterType).append(" ) ").append(e1).toString());
    }
    sprite.setVisible(false);
    sprite.setFrame(frameNumber);
    sprite.setPosition(posX, posY);
    // hitboxTable index 1 is also read as the box top in update's stomp test.
    sprite.setCollisionBox(hitboxTable[monsterType][0], hitboxTable[monsterType][1], hitboxTable[monsterType][2], hitboxTable[monsterType][3]);
    game.addSprite(game.spriteLayer, sprite);
    startY = posY;
    recoil = 0;
    hitPoints = hitPointsTable[monsterType];
    visible = false;
  }

  /**
   * Also restarts the walking animation at the first frame of the new phase.
   */
  private void turnRight()
  {
    facing = 1;
    phase = 1;
    frameNumber = frameTable[monsterType][phase];
  }

  private void turnLeft()
  {
    facing = 0;
    phase = 0;
    frameNumber = frameTable[monsterType][phase];
  }

  /**
   * Returns false when the caller should drop this monster: after a dying animation ends, for an
   * arrow that is off screen, or on any exception.
   */
  public boolean  update()
  {
    try
    {
      if (visible)
      {
        // Only living phases move, shoot and collide; dying phases just animate.
        if (phase <= 1)
        {
          // Types 2, 7 and 8 turn toward game.cameraX while game.cameraY lies between posY and
          // posY + height + viewHeight, but only if room is left inside their limits.
          if (((monsterType == 2) || (monsterType >= 7)) && (posY + heightTable[monsterType] > game.cameraY - game.viewHeight) && (posY < game.cameraY)) {
            if (game.cameraX > posX) {
              if ((facing != 1) && (posX < rightLimit))
                turnRight();
            }
            else if ((facing != 0) && (posX > leftLimit))
              turnLeft();
          }
          // Types 0, 1 and 3 to 6 take this branch, where only 1 and 4 to 6 move; types 2, 7 and 8
          // take the shooting branch.
          if ((monsterType != 2) && (monsterType < 7)) {
            if (monsterType == 1) {
              // Drift towards the camera with some random jitter.
              if (game.cameraX < posX)
                velocityX = (byte)(-1 * Math.max(1, game.speedNum / game.speedDen));
              else
                velocityX = (byte)Math.max(1, game.speedNum / game.speedDen);
              if (game.cameraY - game.viewHeight < posY)
                velocityY = (byte)(-1 * Math.max(1, game.speedNum / game.speedDen));
              else
                velocityY = (byte)Math.max(1, game.speedNum / game.speedDen);
              // Math.max(1, speedNum / speedDen) is the per-tick step, never below 1 pixel; the
              // jitter adds 2 - random(5) more steps on each axis.
              velocityX = (byte)(velocityX + (2 - GameData.random(5)) * Math.max(1, game.speedNum / game.speedDen));
              velocityY = (byte)(velocityY + (2 - GameData.random(5)) * Math.max(1, game.speedNum / game.speedDen));
              // A move that would leave the map on an axis is cancelled on that axis.
              if (posY + velocityY < 0)
                velocityY = 0;
              if (posY + velocityY + heightTable[monsterType] > game.mapHeight)
                velocityY = 0;
              if (posX + velocityX < 0)
                velocityX = 0;
              if (posX + velocityX + widthTable[monsterType] > game.mapWidth)
                velocityX = 0;
              // Checks the cells covering the destination box; any solid tile cancels both axes
              // for this tick, which also ends the outer loop.
              int rowOffset = (posY + velocityY) / game.tileHeight * game.mapWidth;
              for (int row = 0; (row < heightTable[monsterType] / game.tileHeight + 1) && ((velocityX != 0) || (velocityY != 0)); row++) {
                int cellIndex = (posX + velocityX + rowOffset + row * game.mapWidth) / game.tileWidth;
                for (int column = 0; column < widthTable[monsterType] / game.tileWidth + 1; column++, cellIndex++) {
                  if ((game.tileData[cellIndex] >= game.solidMin) && (game.tileData[cellIndex] <= game.solidMax)) {
                    velocityX = 0;
                    velocityY = 0;
                    break;
                  }
                }
              }
              posX += velocityX;
              posY += velocityY;
            }
            else if ((monsterType == 4) || (monsterType == 5) || (monsterType == 6)) {
              // Types 5 and 6 also sink by speedNum / speedDen each tick, which is 0 when speedNum
              // < speedDen.
              if ((monsterType == 5) || (monsterType == 6))
                posY += game.speedNum / game.speedDen;
              if (facing == 0) {
                // Projectiles move four steps per tick and start dying once past the limit found
                // by setup.
                posX -= 4 * Math.max(1, game.speedNum / game.speedDen);
                if (posX < leftLimit)
                  changeState(2);
              }
              else {
                posX += 4 * Math.max(1, game.speedNum / game.speedDen);
                if (posX > rightLimit)
                  changeState(2);
              }
            }
          }
          else if (attackCooldown == 0) {
            // Fires only when the camera point is in the same vertical band as the turn test, is
            // less than 10 tiles away horizontally, and is on the side the monster faces.
            if ((posY + heightTable[monsterType] > game.cameraY - game.viewHeight) && (posY < game.cameraY) && (Math.abs(game.cameraX - posX) < 10 * game.tileWidth) && (((game.cameraX < posX) && (facing == 0)) || ((game.cameraX > posX) && (facing == 1)))) {
              int spawnX;
              if (facing == 0)
                spawnX = posX;
              else {
                // Right-facing shots start at the right edge, pulled back by game.shotOffsets[0].
                spawnX = posX + widthTable[monsterType] - game.shotOffsets[0];
              }
              int spawnY;
              if (monsterType >= 7)
                spawnY = posY + 7 * game.speedNum / game.speedDen;
              else {
                spawnY = posY + 5 * game.speedNum / game.speedDen;
              }
              Monster spawned;
              // Types 7 and 8 fire a type 5 or type 6 shot when no spawn animation is running,
              // then start a three-frame spawn animation; otherwise, and always for type 2, a type
              // 4 arrow is fired.
              if ((monsterType >= 7) && (spawnCount == 0)) {
                spawned = new Monster(game, monsterType == 7 ? 5 : 6, spawnX / game.tileWidth, spawnY / game.tileHeight);
                if (monsterType > 6)
                  spawnCount = 3;
              }
              else
              {
                spawned = new Monster(game, 4, spawnX / game.tileWidth, spawnY / game.tileHeight);
              }
              // facing must be set before setup, which uses it to choose the flight limit; show
              // then makes the shot visible at once.
              spawned.facing = facing;
              spawned.setup();
              spawned.show();
              game.enemies.addElement(spawned);
              // Cooldown in ticks: 25 for type 2, 15 for type 7, 13 for type 8.
              attackCooldown = 25;
              if (monsterType == 7)
                attackCooldown = 15;
              else if (monsterType > 7)
                attackCooldown = 13;
            }
          }
          else
          {
            attackCooldown -= 1;
          }
          if (monsterType == 8)
          {
            // Occasional jump, falling back to the start height.
            if (recoil != 0) {
              posY += recoil;
              recoil += 2 * Math.max(1, game.speedNum / game.speedDen);
              if (posY > startY) {
                recoil = 0;
                posY = startY;
              }
            }
            else {
              // Jumps from the ground when GameData.random(5) returns 1; starting a jump also sets
              // attackCooldown to 5.
              int i = GameData.random(5);
              if (i == 1) {
                recoil = (-9 * Math.max(1, game.speedNum / game.speedDen));
                attackCooldown = 5;
              }
            }
          }

          // Types 0, 2, 3, 7 and 8 patrol: one step along facing, turning around once past a
          // limit.
          if ((monsterType != 4) && (monsterType != 5) && (monsterType != 6) && (monsterType != 1))
          {
            if (facing == 0) {
              if ((monsterType != 6) || (game.frozen == 0))
                posX -= Math.max(1, game.speedNum / game.speedDen);
              if (posX < leftLimit)
                turnRight();
            }
            else {
              if ((monsterType != 6) || (game.frozen == 0))
                posX += Math.max(1, game.speedNum / game.speedDen);
              if (posX > rightLimit) {
                turnLeft();
              }
            }
          }

          // A falling player defeats monsters whose damage is below 30 when its previous y,
          // cameraY - velocityY, is at or above the hitbox top. Any other contact hurts the
          // player, costs the monster 4 hit points and knocks the player along the monster's
          // facing.
          if (sprite.overlaps(game.playerSprite))
            if ((damageTable[monsterType] < 30) && (game.cameraY - game.velocityY <= posY + hitboxTable[monsterType][1]) && (game.velocityY > 0))
              changeState(3);
            else {
              game.damage(damageTable[monsterType]);
              hitPoints -= 4;
              game.velocityX += (facing == 0 ? -(4 * game.speedNum / game.speedDen) : 4 * game.speedNum / game.speedDen);
              if (hitPoints <= 0)
                changeState(2);
            }
        }
        // Knockback applies only to a living monster at least 2 pixels inside its limits; a push
        // of 3 moves it 3, 2 and 1 pixels over three ticks.
        if ((hitPoints > 0) && (posX < rightLimit - 2) && (posX > leftLimit + 2)) {
          if (pushOffset < 0) posX += pushOffset++; else if (pushOffset > 0) posX += pushOffset--;
        }
        sprite.setPosition(posX, posY);

        // Past the last frame, living phases loop, while dying phases remove the sprite and tell
        // the caller to drop the monster.
        if (frameNumber > frameCountTable[monsterType][phase])
        {
          if (phase <= 1)
            frameNumber = frameTable[monsterType][phase];
          if (phase >= 2) {
            deactivate();
            return false;
          }
        }
        // A right-facing alt sprite counts frames from the other end: with last frame 5, frame 3
        // shows 2*5 - 3 + 1 = 8. Type 2 uses the frame as is.
        if ((sprite != mainSprite) && (facing != 0))
        {
          sprite.setFrame(monsterType == 2 ? frameNumber : frameCountTable[monsterType][phase] * 2 - frameNumber + 1);
        }
        else if ((monsterType >= 7) && (spawnCount != 0))
        {
          // Spawn animation: spawnCount 3, 2, 1 shows frames 4, 5, 6 facing left, or 9, 8, 7
          // facing right.
          sprite.setFrame(facing == 0 ? 7 - spawnCount-- : 6 + spawnCount--);
        }
        else
        {
          sprite.setFrame(frameNumber = Math.max(0, frameNumber));
        }
        // The effect appears on the next-to-last frame of a dying phase.
        if ((game.hasEffectImage) && (phase >= 2) && (frameNumber == frameCountTable[monsterType][phase] - 1))
          game.spawnEffect(posX + widthTable[monsterType] / 3, posY + heightTable[monsterType] / 3);
        frameNumber += 1;
      }
      // Runs even while hidden, so an off-screen monster reappears when it comes into view.
      updateVisibility();

      // Only arrows are dropped on leaving view; other types stay in the caller's list.
      if ((monsterType == 4) && (!visible))
        return false;
      return true;
    }
    catch (Exception e) {
      System.out.println(new StringBuffer().append("Monster.update()").append(e).toString());
      return false;
    }
  }

  /**
   * Every call scores and redraws the HUD. With an alt sprite, the alt sprite replaces the main
   * one, and posY moves up by the height difference so both share a bottom edge. With death
   * sprites disabled, the effect is spawned and the monster is removed at once. game.playOnce(166)
   * is called only for non-projectile types.
   */
  public void changeState(int state)
  {
    game.score += scoreTable[monsterType];
    game.redrawHud();
    phase = state;
    frameNumber = frameTable[monsterType][phase];

    if (altSprite != null) {
      sprite = altSprite;
      posY -= (altSprite.getTileHeight() - mainSprite.getTileHeight());
      game.removeSprite(game.spriteLayer, mainSprite);
      game.addSprite(game.spriteLayer, altSprite);
    } 
    else if (!game.deathSpritesEnabled)
    {
      game.spawnEffect(posX + widthTable[monsterType] / 3, posY + heightTable[monsterType] / 3);
      deactivate();
    }

    if ((monsterType < 4) || (monsterType > 6))
      game.playOnce(166);
  }

  /**
   * Removes whichever sprite is current, main or alt.
   */
  public void deactivate() {
    visible = false;
    sprite.setVisible(false);
    game.removeSprite(game.spriteLayer, sprite);
  }

  private void show() {
    visible = true;
    sprite.setPosition(posX, posY);
    sprite.setVisible(true);
  }

  /**
   * Hides the sprite while its centre is 20 or more pixels outside the screen, and shows it again
   * once back inside. On a 176-pixel wide screen, the centre must lie strictly between -20 and
   * 196.
   */
  private void updateVisibility() {
    screenCenterX = (posX + game.screenX + (widthTable[monsterType] >> 1));
    screenCenterY = (posY + game.screenY + (heightTable[monsterType] >> 1));

    if ((screenCenterX <= -20) || (screenCenterX >= game.getWidth() + 20) || (screenCenterY <= -20) || (screenCenterY >= game.getHeight() + 20))
    {
      if (visible) {
        visible = false;
        sprite.setVisible(false);
      }
    }
    else if (!visible)
      show();
  }

  /**
   * push becomes the knockback handled in update. Dropping below 1 hit point defeats the monster:
   * type 7 first zeroes six fixed tileData cells spaced 40 apart, and type 8 sets game.countdown
   * to 40.
   */
  public void takeDamage(int damage, int push)
  {
    pushOffset = push;
    hitPoints -= damage;
    if (hitPoints < 1) {
      if (monsterType == 7) {
        game.tileData[(33 + 7 * 40)] = 0;
        game.tileData[(33 + 8 * 40)] = 0;
        game.tileData[(33 + 9 * 40)] = 0;
        game.tileData[(33 + 10 * 40)] = 0;
        game.tileData[(33 + 11 * 40)] = 0;
        game.tileData[(33 + 12 * 40)] = 0;
      } else if (monsterType == 8) {
        game.countdown = 40;
      }
      changeState(2);
    }
  }

  /**
   * Ignores its argument and only requests a garbage collection.
   */
  public static void collectGarbage(GameData data) {
    System.gc();
  }

  /**
   * Reads rowCount rows of exactly rowSize bytes; readFully throws EOFException if the stream ends
   * early.
   */
  private static byte[][] readByteRows(InputStream stream, int rowSize, int rowCount) throws IOException
  {
    byte[][] bytes = new byte[rowCount][rowSize];
    DataInputStream data = new DataInputStream(stream);
    for (int row = 0;row < rowCount;row++) {
      data.readFully(bytes[row]);
    }
    return bytes;
  }

  /**
   * Reads exactly size bytes, throwing EOFException on a short stream.
   */
  private static byte[] readBytes(InputStream stream, int size) throws IOException
  {
    byte[] bytes = new byte[size];
    new DataInputStream(stream).readFully(bytes);
    return bytes;
  }

  /**
   * Must run before any Monster is constructed, since the constructor and setup read these tables.
   */
  public static void loadMonsterData(GameData gameData)
    throws Exception
  {
    frontImages = new Image[9];
    altImages = new Image[9];
    // Every type gets its front image.
    for (int i = 0; i < MONSTER_TYPES; i++) {
      // Front images come from loadImage(64) upward, one per type.
      frontImages[i] = gameData.loadImage(64 + i);
    }
    frameTable = new byte[9][4];
    frameCountTable = new byte[9][4];
    hitboxTable = new byte[9][4];
    widthTable = new byte[9];
    altSpriteFrames = new byte[9];
    altSpriteWidth = new byte[9];
    altSpriteHeight = new byte[9];
    heightTable = new byte[9];
    speedTable = new byte[9];
    damageTable = new byte[9];

    // 16 bytes per monster type.
    for (int i = 0; i < 9; i++) {
      for (int i1 = 0; i1 < 4; i1++) {
        // Record layout: bytes 0 to 3 hold the first frame per phase, 4 to 7 the last frame, 8 to
        // 11 the collision box, then width, height, speed and damage. Type 2 reads bytes 32 to 47.
        frameTable[i][i1] = (byte)gameData.readByte(i * 16 + i1);
        frameCountTable[i][i1] = (byte)gameData.readByte(i * 16 + i1 + 4);
        hitboxTable[i][i1] = (byte)gameData.readByte(i * 16 + i1 + 8);
      }
      widthTable[i] = (byte)gameData.readByte(i * 16 + 12);
      heightTable[i] = (byte)gameData.readByte(i * 16 + 13);
      speedTable[i] = (byte)gameData.readByte(i * 16 + 14);
      damageTable[i] = (byte)gameData.readByte(i * 16 + 15);
    }

    // Alt images and their sizes load only when deathSprites is set, for non-projectile types,
    // reading three bytes each from offset 400.
    if (deathSprites) {
      // The six alt images come from loadImage(32) upward for types 0 to 3, 7 and 8, and their
      // size bytes occupy offsets 400 to 417.
      int i = 400;
      int imageIndex = 0;
      for (int monster = 0; monster < 9; monster++) {
        if ((monster < 4) || (monster > 6)) {
          altImages[monster] = gameData.loadImage(32 + imageIndex++);
          System.out.println(new StringBuffer().append("free memory: ").append(Runtime.getRuntime().freeMemory()).append(" after monster ").append(imageIndex).append(" is loaded ").toString());

          
          altSpriteFrames[monster] = (byte)gameData.readByte(i++);
          altSpriteWidth[monster] = (byte)gameData.readByte(i++);
          altSpriteHeight[monster] = (byte)gameData.readByte(i++);
        }
      }
    }
    System.out.println("monsters loaded");
  }
}
