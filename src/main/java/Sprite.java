import javax.microedition.lcdui.Image;

public class Sprite
{
    public byte kind;
    public byte hitBottom;
    public short mass;
    public short lastIndex;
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
    public short displayAngle;
    public short targetAngle;
    public short speed;
    public byte deceleration;
    public byte turnRate;
    public Sprite linkedSprite;
    public byte velocity;
    public short currentAngle;
    public short desiredAngle;
    public byte turnStep;
    public byte frame;
    public boolean flipped;
    public short hp;
    public boolean dying;
    short timer;
    public Image image;
    public byte width;
    public byte height;
    public short[] xHistory;
    boolean paused;
    boolean hidden;
    boolean armed;
    public short[] yHistory;
    short waitTimer;
    short cooldown;

    public Sprite(final byte typeId, final byte imageIndex, final int x, final int y, final byte width, final byte height, final byte subType, final short mass, final short speed) {
        this.dying = false;
        this.paused = false;
        this.hidden = false;
        this.armed = false;
        this.waitTimer = 0;
        this.cooldown = 0;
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
        this.hitBottom = subType;
        this.mass = mass;
        this.lastIndex = -1;
        this.alive = true;
        this.xHistory = new short[8];
        this.yHistory = new short[8];
        this.visible = true;
    }

    // Maps an angle in degrees to one of 24 directions (15 degrees each)
    public static final byte toDirection(final short angle) {
        return (byte)((angle + 7) / 15 % 24);
    }

    public static final short dirToAngle(final byte dir) {
        return (short)(dir * 15);
    }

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

    public static final void stepDisplayAngle(final Sprite sprite) {
        if (sprite.targetAngle != sprite.displayAngle) {
            short diff;
            if (Math.abs(diff = (short)(sprite.targetAngle - sprite.displayAngle)) > 16) {
                if (diff > 0) {
                    sprite.displayAngle += (short)(Math.abs(diff) * sprite.turnRate >> 3);
                }
                else {
                    sprite.displayAngle -= (short)(Math.abs(diff) * sprite.deceleration >> 3);
                }
            }
            else {
                sprite.displayAngle = sprite.targetAngle;
            }
        }
    }

    public static final boolean containsPoint(final Sprite sprite, final int px, final int py, final byte marginX, final byte marginY) {
        final int left = sprite.startX - marginX;
        final int top = sprite.startY - marginY;
        final int right = sprite.startX + sprite.width + marginX;
        final int bottom = sprite.startY + sprite.height + marginY;
        return px >= left && px <= right && py <= bottom && py >= top;
    }
}
