/*
 * Keeps a game object's state: whole-pixel position in startX/startY, used for hit tests; world
 * position in 13-bit fixed point; heading in degrees with a 24-step direction index; and a speed
 * that eases toward a target. The static helpers advance one sprite per call, so stepAngle and
 * stepSpeed must be called each frame for currentAngle and speed to reach desiredAngle and
 * targetSpeed.
 */
import javax.microedition.lcdui.Image;

public class Sprite
{
    public byte kind;
    public byte aiState;
    public short health;
    public short iconFrame;
    public byte state = -1;
    public int startX;
    public int startY;
    // Position in fixed point (13 fractional bits)
    public int worldX;
    public int worldY;
    public int originX;
    public int originY;
    public boolean alive;
    public boolean visible;
    public static short[][][] frameTable = null;
    public byte dirIndex;
    public short speed;
    public short targetSpeed;
    public short topSpeed;
    public byte acceleration;
    public byte braking;
    public Sprite linkedSprite;
    public byte turnSpeed;
    public short currentAngle;
    public short desiredAngle;
    public byte turnStep;
    public byte strafeOffset;
    public boolean veering;
    public short veerX;
    public boolean dying;
    short tileCode;
    public Image image;
    public byte width;
    public byte height;
    public short[] outerBox;
    boolean paused;
    boolean hidden;
    boolean bumped;
    public short[] bodyBox;
    short pushAngle;
    short pushSpeed;

    /**
     * The stored kind is typeId - 1, and world coordinates are the pixel values shifted left by
     * 13; for example, x = 10 gives worldX = 81920.
     */
    public Sprite(final byte typeId, final byte imageIndex, final int x, final int y, final byte width, final byte height, final byte subType, final short health, final short topSpeed) {
        this.dying = false;
        this.paused = false;
        this.hidden = false;
        this.bumped = false;
        this.pushAngle = 0;
        this.pushSpeed = 0;
        this.image = RecordManager.images[imageIndex];
        this.kind = (byte)(typeId - 1);
        this.startX = x;
        this.originX = x;
        this.startY = y;
        this.originY = y;
        this.worldX = x << 13;
        this.worldY = y << 13;
        this.height = height;
        this.width = width;
        this.aiState = subType;
        this.health = health;
        this.iconFrame = -1;
        this.alive = true;
        this.outerBox = new short[8];
        this.bodyBox = new short[8];
        this.visible = true;
    }

    // Maps an angle in degrees to one of 24 directions (15 degrees each)
    public static final byte toDirection(final short angle) {
        // Adding 7 rounds to the nearest step: 22 gives 1 (15 degrees), 23 gives 2, and 360 wraps
        // to 0.
        return (byte)((angle + 7) / 15 % 24);
    }

    public static final short dirToAngle(final byte dir) {
        return (short)(dir * 15);
    }

    /**
     * Moves currentAngle by turnStep toward desiredAngle, clamps it so it never passes the target,
     * and updates dirIndex only when the angle changed.
     */
    public static final void stepAngle(final Sprite sprite) {
        short diff;
        if ((diff = (short)(sprite.desiredAngle - sprite.currentAngle)) > 0) {
            sprite.currentAngle += sprite.turnStep;
            if (sprite.currentAngle > sprite.desiredAngle) {
                sprite.currentAngle = sprite.desiredAngle;
            }
            sprite.dirIndex = toDirection(sprite.currentAngle);
        }
        else if (diff < 0) {
            sprite.currentAngle -= sprite.turnStep;
            if (sprite.currentAngle < sprite.desiredAngle) {
                sprite.currentAngle = sprite.desiredAngle;
            }
            sprite.dirIndex = toDirection(sprite.currentAngle);
        }
    }

    public static final void stepSpeed(final Sprite sprite) {
        if (sprite.targetSpeed != sprite.speed) {
            short diff;
            // A gap over 16 is closed by a fraction of itself. Raising speed uses braking/8 and
            // lowering it uses acceleration/8; for example, speed 0, target 100 and braking 2 adds
            // 25. A gap of 16 or less snaps to the target.
            if (Math.abs(diff = (short)(sprite.targetSpeed - sprite.speed)) > 16) {
                if (diff > 0) {
                    sprite.speed += (short)(Math.abs(diff) * sprite.braking >> 3);
                }
                else {
                    sprite.speed -= (short)(Math.abs(diff) * sprite.acceleration >> 3);
                }
            }
            else {
                sprite.speed = sprite.targetSpeed;
            }
        }
    }

    /**
     * Tests against the box at startX/startY (not worldX) of width by height, grown by the margins
     * on each side with inclusive edges. For example, startX 10, width 20 and marginX 2 accept px
     * from 8 to 32.
     */
    public static final boolean containsPoint(final Sprite sprite, final int px, final int py, final byte marginX, final byte marginY) {
        final int left = sprite.startX - marginX;
        final int top = sprite.startY - marginY;
        final int right = sprite.startX + sprite.width + marginX;
        final int bottom = sprite.startY + sprite.height + marginY;
        return px >= left && px <= right && py <= bottom && py >= top;
    }
}
