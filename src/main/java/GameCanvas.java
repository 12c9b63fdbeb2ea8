import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Time of the last shop countdown tick; selectMenuItem sets it and drawTextBox compares it
     * against the clock so the countdown drops once per second.
     */
    long lastTickMillis;
    /**
     * Seconds left on the shop screen: selectMenuItem starts it at 9, drawTextBox lowers it each
     * second and, once it goes below zero, sets coins to -10 and switches to menu 12.
     */
    byte countdown;
    /**
     * Set at the end of initLayout; showNotify restarts music only after this, so music is not
     * started while resources are still loading.
     */
    boolean started = false;
    /**
     * Top of the HUD strip, which is images[10] pinned to the bottom of the screen; hudHeight is
     * that image's height.
     */
    public int hudY;
    public int hudHeight;
    int hudX;
    int rightBarX;
    /**
     * Two pixels above the screen bottom; the energy blanking and the reverse gauge are both
     * measured upward from here.
     */
    int bottomY;
    int leftBarX;
    /**
     * X of the reverse-speed fill inside the right bar, three pixels in from rightBarX.
     */
    int rightBarFillX;
    /**
     * Baseline for the fuel column, which drawHud grows upward from this Y.
     */
    int digitY;
    /**
     * Menu palette used by drawFrame, drawRow, drawTicks, drawTextBox and drawLabel; the disabled
     * pair marks rows that cannot be chosen yet.
     */
    protected int colorHeader = 16721408;
    protected int colorBackground = 16747264;
    protected int colorItem = 16721408;
    protected int colorSelected = 13964800;
    protected int colorText = 9639680;
    protected int colorSelectedText = 16747264;
    protected int colorBarFill = 16776960;
    protected int colorBarBack = 0;
    protected int colorBarEmpty = 6710886;
    protected int colorDisabled = 13964800;
    protected int colorDisabledSelected = 16721408;
    /**
     * Spacing in pixels: pad surrounds text inside a row, gap separates rows and bar segments,
     * innerPad frames icons in icon rows.
     */
    protected byte pad = 1;
    protected byte gap = 2;
    protected byte innerPad = 2;
    /**
     * Set in initLayout; borderH is the header band height and footerH the soft-key band drawn by
     * drawFrame.
     */
    protected int borderH;
    protected int footerH;
    protected int keyHeight;
    protected int midY;
    protected int menuWidth;
    protected int lineH;
    /**
     * Number of rows that fit in the list area, recomputed by drawFrame on every menu paint and
     * used for scrolling in keyPressed.
     */
    protected int visibleCount;
    /**
     * Row index of the first list row drawn; row 0 is the title, so 1 is the lowest value
     * scrolling uses.
     */
    protected int scrollIndex;
    protected int listX;
    protected int listY;
    protected int listWidth;
    protected int listHeight;
    protected int titleX;
    protected int titleY;
    protected int titleWidth;
    protected int titleHeight;
    protected int footerX;
    protected int footerY;
    protected int footerWidth;
    protected int footerHeight;
    protected int scrollBarX;
    /**
     * Half the default font height; it is the scroll bar width and also trims itemWidth so boxes
     * leave room for the bar.
     */
    protected int halfFontH;
    protected int scrollThumbX;
    protected int scrollThumbY;
    protected int scrollThumbWidth;
    protected int scrollThumbHeight;
    /**
     * textHeight is the total wrapped height in pixels of statusText as measureText reports it,
     * textLines the number of font lines that fit in the box, and textScroll the pixel offset of
     * the first visible line; scrollUp and scrollDown move it by one font height.
     */
    protected int textHeight;
    protected int textLines;
    protected int textScroll;
    protected int inset;
    protected int itemWidth;
    /**
     * Character codes offered by the name grid, charEnd exclusive, so 65 to 92: 'A' to 'Z' plus
     * '[' and '\\', which drawGrid and keyPressed treat as space and delete.
     */
    protected int charStart = 65;
    protected int charEnd = 93;
    /**
     * Code of the highlighted grid cell; startGame resets it to charStart.
     */
    protected int cursorCode = 0;
    /**
     * Grid geometry from drawList: columns and rows that fit, widest glyph, glyph height, first
     * visible row and total rows needed for all codes.
     */
    protected int charCols = 0;
    protected int charRows = 0;
    protected int charMaxW = 0;
    protected int charH = 0;
    protected int scrollRow = 0;
    protected int charRowsTotal = 0;
    protected int cellPadY = 0;
    protected int cellPadX = 0;
    /**
     * Three-slot name typed in the grid; '_' marks an empty slot and ends the name when it is
     * submitted.
     */
    protected char[] buffer = new char[3];
    /**
     * Next buffer slot to fill, from 0 to 3; 3 means the buffer is full and only delete works.
     */
    protected byte cursorPos = 0;
    /**
     * Widths of the three blocks drawRow paints behind a plain row; initLayout recomputes the last
     * so the blocks plus two gaps span the screen.
     */
    protected short[] columnWidths = {6, 8, 158};
    /**
     * Five blocks behind an adjustable (type 2) row; blocks 1 and 3 are drawn as the left and
     * right arrows by drawTicks, and initLayout stretches block 2 to fill the width.
     */
    protected short[] barSegments = {6, 8, 140, 8, 6};
    /**
     * Filled by drawIconRow for image 12 and read by drawLabel for text id -30, so each price is
     * centered under its icon; the icon row must be drawn before the price row.
     */
    protected short slotWidth = 0;
    protected short[] slotX = {0, 0, 0};
    /**
     * Text id shown by the overlay state, set through setPendingState before a level loads.
     */
    protected byte pendingState = 0;
    /**
     * Cleared at the start of startLevel and set again once the level is loaded; run leaves the
     * overlay state for the game only after it is true.
     */
    protected boolean menuReady = false;
    /**
     * Width in pixels of the loading bar fill; the outline drawn in paint is 90 wide, and the last
     * value set is 90.
     */
    public static int loadProgress = 0;
    public static long levelStartMillis = 0L;
    /**
     * lastFpsMillis marks the start of the current one-second window; run zeroes frameCount when a
     * second has passed and paint counts each frame.
     */
    public static long lastFpsMillis = 0L;
    public static byte frameCount = 0;
    /**
     * The menu is painted only while this is false; key presses and each menu pass of run clear
     * it, and paint sets it after drawing.
     */
    public static boolean menuDrawn = false;
    /**
     * Frame time of the last key press; run autoscrolls text only when more than 500 ms have
     * passed since it.
     */
    public long lastKeyMillis = 0L;
    /**
     * Set at the end of the constructor; before that, run and paint skip all state handling.
     */
    protected static boolean ready = false;
    // Menus are rows of four bytes: text id, row type, parameter, value; row 0 is the title.
    public final byte[] menuMain = {-93, 3, 0, 0, -118, 1, 0, 0, -117, 1, 0, 0, -114, 1, 0, 0, -97, 1, 0, 0, -112, 1, 0, 0,
            -113, 1, 0, 0};
    /**
     * Row type (second byte of each row) decides handling: 1 plain selectable row, 2 adjustable
     * row whose third byte is the highest text id and fourth the current offset, 3 and 8 boxed
     * labels, 4 scrolling text box, 5 icon row with image index and selected id, 7 character grid.
     */
    public byte[] menuOptions = {-22, 3, 0, 0, -115, 1, 0, 0, 30, 1, 0, 0, -104, 1, 0, 0, -103, 1, 0, 0, -112, 1, 0, 0, -93,
            1, 0, 0};
    public byte[] menuPause = {-97, 3, 0, 0, -104, 1, 0, 0, -103, 1, 0, 0};
    /**
     * Rows 2 and 4 are adjustable: the level offset lives in byte 11 (text ids -90 to -71, so
     * offset 0 to 19 gives level 1 to 20) and the difficulty offset in byte 19 (ids -70 to -67,
     * difficulty 1 to 4).
     */
    public byte[] menuSettings = {-117, 3, 0, 0, 36, 3, 0, 0, -90, 2, -71, 0, 37, 3, 0, 0, -70, 2, -67, 0};
    /**
     * Byte 7 holds the id selected in the icon row (-66 or -65), and byte 11 is the offset of the
     * adjustable row below; left and right copy text id plus offset into byte 7.
     */
    public byte[] menuSound = {-91, 3, 0, 0, -128, 5, 11, -66, -66, 2, -65, 0};
    public byte[] menuLevels = {-92, 3, 0, 0, -94, 1, 0, 0, -66, 1, 0, 0, -65, 1, 0, 0};
    public byte[] menuConfirm = {-90, 3, 0, 0, -63, 4, 0, 0};
    public byte[] menuTitle = {-113, 3, 0, 0, -121, 4, 0, 0};
    public byte[] menuScores = {-112, 3, 0, 0, -96, 4, 0, 0};
    public byte[] menuSoundToggle = {-43, 3, 0, 0, -41, 1, 0, 0, -42, 1, 0, 0};
    public byte[] menuShop = {-40, 3, 0, 0, -39, 4, 0, 0};
    public byte[] menuBuyMain = {-38, 3, 0, 0, -37, 4, 0, 0};
    public byte[] menuBuy = {-36, 3, 0, 0, -15, 4, 0, 0};
    /**
     * Shop layout: byte 11 holds the selected item id (-33 to -31, item 0 to 2) shown by the image
     * 12 icon row, row 3 prints prices, and the adjustable row's offset sits in byte 19.
     */
    public byte[] menuNameEntry = {-35, 3, 0, 0, -34, 3, 0, 0, -128, 5, 12, -33, -30, 3, 0, 0, -33, 2, -31, 0};
    public byte[] menuQuitConfirm = {-29, 3, 0, 0, -15, 4, 0, 0};
    public byte[] menuHelp = {-100, 3, 0, 0, -27, 4, 0, 0};
    /**
     * Row 1 (type 8, id -20) shows the typed buffer, and row 2 is the type 7 character grid.
     */
    public byte[] menuCode = {-19, 3, 0, 0, -20, 8, 0, 0, -128, 7, 0, 0};
    /**
     * Byte 7 is the offset of the adjustable row (-118 or -117) and byte 11 the text id the type 4
     * box below shows; finishRun presets both and left/right keep them in step.
     */
    public byte[] menuChoice = {-18, 3, 0, 0, -118, 2, -117, 0, -114, 4, 0, -118};
    /**
     * True when selectMenuItem was called with a non-zero reason; it decides whether the shop with
     * its countdown or menu 12 follows a level.
     */
    public boolean resumeFlag;
    /**
     * Chosen by the -118 and -117 main rows; it selects the save path in startLevel, the score
     * table passed to insertScore and the branches in applyChoice.
     */
    public static boolean newGameMode;
    // Soft key pairs: left key id, right key id, last pressed action.
    public final byte[] keysMain = {-126, -124, 0};
    /**
     * Each key table is indexed as softKeys: byte 0 is dispatched on select, byte 1 on the
     * right-hand key, byte 2 is the last action recorded.
     */
    public final byte[] keysSelectBack = {-126, -125, 0};
    public final byte[] keysBackOnly = {-128, -125, 0};
    public final byte[] keysConfirmBack = {-127, -125, 0};
    public final byte[] keysRetryQuit = {-26, -25, 0};
    public final byte[] keysProceed = {-24, -128, 0};
    public final byte[] keysBuy = {-23, -24, 0};
    public final byte[] keysBuyDisabled = {-128, -24, 0};
    public final byte[] keysNameEntry = {-126, -21, 0};
    /**
     * Table currently shown and soft-key table currently used; both are swapped by startGame and
     * restoreSavedState.
     */
    public byte[] currentMenu;
    public byte[] softKeys;
    /**
     * Menu history, four bytes per entry (menu code, keys code, selected row, scroll row) with the
     * newest entry first; null when empty.
     */
    public byte[] savedState;
    /**
     * Row index of the highlighted row in currentMenu; findNextSelectable and findPrevSelectable
     * keep it on type 1 or 2 rows.
     */
    public byte selectedIndex = 1;
    /**
     * Values compared against state; run, paint and keyPressed branch on them.
     */
    public byte stateGame = 0;
    public byte stateLoading = 1;
    public byte stateMenu = 2;
    public byte stateOverlay = 3;
    /**
     * Time paint slept last game frame; paint resets it before drawing.
     */
    public static long sleepMillis;
    /**
     * Loading step run executes next, from 0 to 10.
     */
    public short loadStep = 0;
    public byte state = 0;
    public static int fullWidth;
    public static int fullHeight;
    /**
     * Top-left of the view in map pixels; camRight and camBottom are its far edges, all set by
     * updateCamera and read by updateVisibility and drawSprite.
     */
    public static int camX;
    public static int camY;
    public static int camRight;
    public static int camBottom;
    public static int width;
    public static int rightLimit;
    public static int nitroIconsRight;
    public static int height;
    public static int bottomLimit;
    public static int centerX;
    private Game game;
    public static Font smallFont;
    public Font defaultFont;
    public Font boldFont;
    /**
     * Created in initLayout; keyReleased returns early while it is still null.
     */
    public static Player2 player;
    /**
     * Loaded by startGame for menu 15 and drawn by text lines tagged 99; startLevel drops it.
     */
    private static Image outroImage;
    private static short outroHeight;
    private static short outroWidth;
    /**
     * Text shown in a type 4 box; null makes drawTextBox rebuild it, which startGame,
     * restoreSavedState and the shop countdown do.
     */
    String statusText = null;
    /**
     * Quarter and half of the screen size, used by updateCamera to place the player and lead the
     * view.
     */
    public static short quarterW;
    public static short quarterH;
    public static short halfW;
    public static short halfH;
    /**
     * Low-fuel warning blink: flashTick counts frames and flashOn flips after four of them.
     */
    private static boolean flashOn;
    private static byte flashTick;
    /**
     * Extra radar cursors, each an {x, y, color} row; paint draws the first markerCount rows.
     */
    public int[][] markers = null;
    public byte markerCount = 0;
    /**
     * The camera lead is quarterW or quarterH plus zoom; updateCamera moves zoom 3 toward
     * targetZoom per call.
     */
    public static byte targetZoom;
    public static byte zoom;
    /**
     * While above zero, run skips all game updates and shows a countdown banner instead.
     */
    public static byte bannerCountdown;
    public static long frameTimeMillis;
    protected byte tickCursor = 0;
    /**
     * A banner shows for bannerTotal frames (two per character); drawMessage advances bannerStep,
     * so the negative start value keeps it hidden until showBanner.
     */
    static short bannerTotal;
    static short bannerStep;
    /**
     * Black box with an outline, built once in initLayout, behind which drawMessage scrolls
     * message.
     */
    public static Image messageImage;
    public static String message;
    public static short messageX;

    static {
        // fullWidth and fullHeight are still 0 here, so the quarter and half sizes below start at
        // 0 until the constructor recomputes them.
        sleepMillis = 0L;
        camX = 0;
        camY = 0;
        camRight = camX;
        camBottom = camX;
        // MIDP constants: monospace face, plain style, small size; paint sets this font before
        // drawing each frame.
        smallFont = Font.getFont(32, 0, 8);
        quarterW = (short) (fullWidth >> 2);
        quarterH = (short) (fullHeight >> 2);
        halfW = (short) (fullWidth >> 1);
        halfH = (short) (fullHeight >> 1);
        flashOn = false;
        flashTick = 0;
        targetZoom = 0;
        zoom = 0;
        bannerCountdown = 0;
        frameTimeMillis = 0L;
        // Negative so bannerStep, starting at 0, is never below it and drawMessage draws nothing
        // before the first showBanner.
        bannerTotal = -150;
        messageImage = null;
        message = "";
        messageX = -200;
    }

    public GameCanvas(Game game) {
        this.game = game;
        // Full-screen mode is set before reading the size so width and height cover the whole
        // display.
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        // Right-hand anchors for the HUD: rightLimit ends the boost bar, nitroIconsRight is where
        // nitro icons start to the left.
        rightLimit = width - 10;
        nitroIconsRight = width - 20;
        bottomLimit = height - 30;
        centerX = width >> 1;
        fullHeight = height;
        fullWidth = width;
        quarterW = (short) (fullWidth >> 2);
        quarterH = (short) (fullHeight >> 2);
        halfW = (short) (fullWidth >> 1);
        halfH = (short) (fullHeight >> 1);
        defaultFont = Font.getDefaultFont();
        boldFont = Font.getFont(defaultFont.getFace(), Font.STYLE_BOLD, defaultFont.getSize());
        // Row height is the bold font height plus pad above and below; every list row uses it.
        lineH = boldFont.getHeight() + (pad << 1);
        halfFontH = defaultFont.getHeight() >> 1;
        // ready lets run start; with state set to loading and loadStep 0, run begins loading
        // images on its next pass.
        ready = true;
        state = stateLoading;
        loadStep = 0;
    }

    /**
     * Called by run at load step 9, after sprites and tiles are loaded, because it reads
     * RecordManager.images[10] and creates the player that later steps and menus use.
     */
    public final void initLayout() {
        player = new Player2((byte) 1, this);
        borderH = 2;
        footerH = 17;
        keyHeight = 26;
        // With borderH 2 the header line sits at y 1.
        midY = borderH >> 1;
        footerX = 0;
        footerHeight = footerH;
        footerY = height - footerHeight;
        footerWidth = width;
        titleX = 0;
        titleY = borderH + gap;
        titleWidth = width;
        titleHeight = lineH;
        listX = 0;
        listWidth = width;
        // List area height: the screen minus the soft-key band, header, title row and two gaps;
        // with height 320 and lineH 18 it is 320 - 26 - 2 - 18 - 4 + 1 = 271.
        listHeight = height - keyHeight - borderH - titleHeight - (gap << 1) + 1;
        // X of left-aligned labels, 27 percent across; on a 176-wide screen 176 * 27 / 100 = 47.
        menuWidth = width * 27 / 100;
        // Scroll bar sits at the right edge, one gap in; the thumb is one pixel narrower on each
        // side.
        scrollBarX = width - gap - halfFontH;
        scrollThumbWidth = halfFontH - 2;
        scrollThumbX = scrollBarX + 1;
        inset = gap;
        // Width of text and grid boxes, leaving the inset on the left and the scroll bar plus two
        // gaps on the right.
        itemWidth = width - inset - halfFontH - (gap << 1);
        cellPadY = 2;
        cellPadX = 2;
        charMaxW = maxCharWidth();
        charH = boldFont.getHeight();
        cursorCode = charStart;
        // Middle bar block fills what the two outer blocks, two arrows and four gaps leave; for
        // width 176 that is 176 - 12 - 16 - 8 = 140.
        barSegments[2] = (short) (width - (barSegments[0] << 1) - (barSegments[1] << 1) - (gap << 2));
        // Last row column takes the rest of the width; for 176 pixels, 176 - 6 - 8 - 4 = 158.
        columnWidths[2] = (short) (width - columnWidths[0] - columnWidths[1] - (gap << 1));
        // HUD placement follows the strip image height, so the strip sits flush at the screen
        // bottom.
        hudHeight = RecordManager.images[10].getHeight();
        hudY = height - RecordManager.images[10].getHeight();
        bottomY = height - 2;
        // Fuel column base 36 pixels below the HUD top.
        digitY = hudY + 36;
        hudX = 0;
        rightBarX = width - 12;
        leftBarX = hudX + 2;
        rightBarFillX = rightBarX + 3;
        player.setLevelParams((byte) 0, (byte) 0);
        // Banner box 30 pixels narrower than the screen; drawMessage draws it at x 15, leaving 15
        // pixels on each side.
        messageImage = Image.createImage(width - 30, 16);
        Graphics graphics;
        (graphics = messageImage.getGraphics()).setColor(0);
        graphics.fillRect(0, 0, messageImage.getWidth(), messageImage.getHeight());
        graphics.setColor(16777215);
        graphics.drawRect(0, 0, messageImage.getWidth() - 1, messageImage.getHeight() - 1);
        // From here on showNotify may start music, and the first menu paint is forced.
        started = true;
        menuDrawn = false;
    }

    /**
     * Loads a level; restore true brings back the score, money, radar and power counts saved when
     * the level was first entered (a retry), restore false saves them as that snapshot.
     */
    public final void startLevel(byte level, boolean restore) {
        // Records how far the method got; the catch prints it, and several steps reuse 20.
        int step = 0;
        try {
            // Retry path: copies the snapshot made on the first attempt back into the live values.
            if (restore) {
                step = 10;
                Player2.score = Player2.savedScore;
                step = 20;
                Player2.money = Player2.savedMoney;
                step = 30;
                Player2.hasRadar = Player2.savedRadar;
                step = 40;
                for (int i1 = 0; i1 < player.powerCounts.length; i1++) {
                    player.powerCounts[i1] = player.reserves[i1];
                }
            } else {
                // First attempt: saves the live values so a retry can restart from them; reserves
                // receives each power count.
                step = 50;
                Player2.savedScore = Player2.score;
                step = 20;
                Player2.savedMoney = Player2.money;
                step = 20;
                Player2.savedRadar = Player2.hasRadar;
                step = 20;
                for (int i1 = 0; i1 < player.powerCounts.length; i1++) {
                    player.reserves[i1] = player.powerCounts[i1];
                }
            }
            // menuReady stays false while loading so run keeps the overlay state up.
            menuReady = false;
            if (outroImage != null) {
                outroImage = null;
            }
            step = 20;
            // The camera is placed right after loading so the first game frame starts on the
            // player.
            LevelMap.loadLevel(level);
            updateCamera(Player2.displayHeading);
            try {
                // Only the new-game mode writes a save; a failing save is ignored and loading
                // carries on.
                if (newGameMode) {
                    RecordManager.saveGame(player, level);
                }
            } catch (Exception e1) {}
            menuReady = true;
            // After a retry in new-game mode, the player shows a floating "-1" followed by string
            // 38.
            if (newGameMode && restore) {
                player.showFloatText((byte) 0, "-1 " + RecordManager.getString((short) 38), 65535);
            }
            return;
        } catch (Exception e1) {
            // Only the step number is reported; the method returns without setting menuReady, so
            // run stays in the overlay state.
            System.out.println("Vrsta napake v NewGame : " + step);
            return;
        }
    }

    /**
     * Opens the screen after a level ends; reason is stored in LevelMap.lastLoaded and a non-zero
     * reason sets resumeFlag.
     */
    public final void selectMenuItem(byte reason) {
        LevelMap.lastLoaded = reason;
        int locked = 0;
        // A level listed in lockedLevels gets special handling below.
        for (byte b1 = 0; b1 < LevelMap.lockedLevels.length; b1++) {
            if (LevelMap.levelIndex == LevelMap.lockedLevels[b1]) {
                locked = 1;
                break;
            }
        }
        resumeFlag = reason != 0;
        // On a listed level, reason 0 adds 100 score through addScore, and a non-zero reason
        // clears resumeFlag instead.
        if (locked != 0) {
            if (!resumeFlag) {
                player.addScore((short) 100, (byte) 1);
            } else {
                resumeFlag = false;
            }
        }
        LevelMap.defaultLevel = 1;
        // defaultLevel becomes 2 when the next level number is 6 to 10 or 16 and above; for
        // levelIndex 5 the next is 6, so 2, while levelIndex 10 gives 11 and stays 1.
        if (LevelMap.levelIndex + 1 <= 10 && LevelMap.levelIndex + 1 >= 6 || LevelMap.levelIndex + 1 >= 16) {
            LevelMap.defaultLevel = 2;
        }
        // The condition reduces to resumeFlag set and coins above 0: then the shop (menu 11, keys
        // 25) opens with a 9-second countdown, otherwise menu 12 with the proceed keys.
        if (resumeFlag && (!resumeFlag || Player2.coins > 0)) {
            startGame((byte) 11, (byte) 25, true, true);
            lastTickMillis = System.currentTimeMillis();
            countdown = 9;
        } else {
            startGame((byte) 12, (byte) 24, true, true);
        }
        // Plays music and switches to the menu state with row 1 highlighted.
        restoreState(true);
    }

    /**
     * Enters the menu state, optionally restarting the music, and records pausedAt when the level
     * timer is shown.
     */
    public final void restoreState(boolean playMusic) {
        if (playMusic) {
            RecordManager.playSound((byte) 15);
        }
        state = stateMenu;
        selectedIndex = 1;
        if (Player2.timerShown) {
            Player2.pausedAt = frameTimeMillis;
        }
    }

    /**
     * Every key press counts for autoscroll timing and forces a menu repaint.
     */
    public final void keyPressed(int keyCode) {
        lastKeyMillis = frameTimeMillis;
        menuDrawn = false;
        // Stores the last action in the soft-key table; negative device codes are mapped with
        // getGameAction, and positive key codes fit a byte as they are.
        if (softKeys != null) {
            int action = keyCode;
            if (keyCode < 0) {
                action = getGameAction(keyCode);
            }
            softKeys[2] = (byte) action;
        }
        // In play, -1 or -4 opens the pause menu (menu 2, keys 20); the raw code then matches no
        // case below, so no control bit is set.
        if (state == stateGame) {
            if (keyCode != -1 && keyCode != -4) {
                if (keyCode < 0) {
                    keyCode = getGameAction(keyCode);
                }
            } else {
                startGame((byte) 2, (byte) 20, true, true);
                restoreState(true);
            }
            // Control bits: 1 right, 2 left, 4 up, 8 down, 0x10 fire; the corner keys set two
            // bits, e.g. KEY_NUM1 gives 6, up plus left.
            switch (keyCode) {
                case UP:
                case KEY_NUM2:
                    Player2.controlInput |= 4;
                    break;
                case LEFT:
                case KEY_NUM4:
                    Player2.controlInput |= 2;
                    break;
                case RIGHT:
                case KEY_NUM6:
                    Player2.controlInput |= 1;
                    break;
                case DOWN:
                case KEY_NUM8:
                    Player2.controlInput |= 8;
                    break;
                case FIRE:
                case KEY_NUM5:
                    Player2.controlInput |= 0x10;
                    break;
                case KEY_NUM1:
                    Player2.controlInput |= 6;
                    break;
                case KEY_NUM3:
                    Player2.controlInput |= 5;
                    break;
                case KEY_NUM7:
                    Player2.controlInput |= 0xa;
                    break;
                case KEY_NUM9:
                    Player2.controlInput |= 9;
                    break;
                default:
                    break;
            }
            return;
        }
        if (state == stateMenu) {
            // Text id and row type of the highlighted row; both drive the branches below.
            byte itemA = currentMenu[selectedIndex << 2];
            byte itemB = currentMenu[(selectedIndex << 2) + 1];
            // -1 and -26 are treated as select; other negative codes except -4 go through
            // getGameAction, while -4 stays raw so it reaches the right-key case.
            if (keyCode != -1 && keyCode != -26) {
                if (keyCode != -1 && keyCode != -4 && keyCode < 0) {
                    keyCode = getGameAction(keyCode);
                }
            } else {
                keyCode = FIRE;
            }
            // A menu with a type 4 text box uses up and down to scroll its text instead of moving
            // the selection.
            boolean hasText = hasChoices(currentMenu);
            switch (keyCode) {
                // Right-hand key: the action depends on the id in softKeys[1], not on the row.
                case -4:
                    switch (softKeys[1]) {
                        // Back: from the pause menu it resumes play and stops the music, elsewhere
                        // it pops the menu history.
                        case -125:
                            if (currentMenu == menuOptions) {
                                state = stateGame;
                                RecordManager.stopSound();
                                return;
                            }
                            restoreSavedState();
                            return;
                        case -124:
                            RecordManager.stopSound();
                            game.quit();
                            return;
                        // Giving up the continue: coins set to -10, which menu 12's proceed branch
                        // checks, then menu 12 opens.
                        case -25:
                            Player2.coins = -10;
                            startGame((byte) 12, (byte) 24, true, true);
                            return;
                        // Leaving the shop opens the confirm menu 7 and pushes the shop onto the
                        // history.
                        case -24:
                            if (currentMenu == menuNameEntry) {
                                startGame((byte) 7, (byte) 22, false, true);
                            }
                            break;
                        // Submits the typed name from the grid.
                        case -21:
                            if (currentMenu == menuCode) {
                                int length;
                                // Name length runs up to the first '_' or the buffer end: "AB_"
                                // gives "AB", "___" gives an empty name that becomes "---".
                                for (length = 0; length < buffer.length && buffer[length] != '_'; length++) {}
                                String name = new String(buffer, 0, length);
                                int table = 0;
                                if (name.length() == 0) {
                                    name = "---";
                                }
                                // Levels 11 to 20 go into score table 1, the rest into table 0.
                                if (LevelMap.levelIndex >= 11 && LevelMap.levelIndex <= 20) {
                                    table = 1;
                                }
                                RecordManager.insertScore(newGameMode, Player2.score, (byte) table, LevelMap.levelIndex,
                                        name);
                                // Outside new-game mode the score is cleared once it is stored.
                                if (!newGameMode) {
                                    Player2.score = 0;
                                }
                                // Passing -1000 as the score hands over to the score list view
                                // through finishRun.
                                finishRun(-1000, true, newGameMode);
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // Select: the action depends on the id in softKeys[0].
                case -1:
                case FIRE:
                case KEY_NUM5:
                    switch (softKeys[0]) {
                        // Confirm: outside new-game mode the stats are reset, then the overlay
                        // with text -105 shows while the level loads as a first attempt.
                        case -127:
                            if (currentMenu == menuConfirm) {
                                if (!newGameMode) {
                                    player.resetStats();
                                }
                                RecordManager.stopSound();
                                setPendingState((byte) -105);
                                startLevel(LevelMap.levelIndex, false);
                            }
                            break;
                        // Generic select: acts on the text id of the highlighted row.
                        case -126:
                            switch (itemA) {
                                // New game: if loadGame returns 0 or more the saved-game level
                                // list (menu 5) opens; otherwise menu 6 opens with -66 preselected
                                // and applyChoice picks level 1.
                                case -118: {
                                    newGameMode = true;
                                    byte loaded;
                                    try {
                                        // Frees memory before reading the save.
                                        System.gc();
                                        loaded = RecordManager.loadGame(player);
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                        loaded = -1;
                                    }
                                    if (loaded > -1) {
                                        startGame((byte) 5, (byte) 20, false, true);
                                        break;
                                    }
                                    menuSound[7] = -66;
                                    startGame((byte) 6, (byte) 20, false, true);
                                    applyChoice(newGameMode);
                                    break;
                                }
                                // The other mode: loads the player, opens the settings menu, then
                                // restores the level and difficulty offsets that startGame zeroed,
                                // and refreshOptions picks the soft keys.
                                case -117: {
                                    newGameMode = false;
                                    try {
                                        RecordManager.loadGame(player);
                                    } catch (Exception e1) {}
                                    byte savedLevel = menuSettings[11];
                                    byte savedSpeed = menuSettings[19];
                                    startGame((byte) 4, (byte) 20, false, true);
                                    menuSettings[11] = savedLevel;
                                    menuSettings[19] = savedSpeed;
                                    refreshOptions();
                                    break;
                                }
                                // Resume from the pause menu.
                                case -115:
                                    state = stateGame;
                                    RecordManager.stopSound();
                                    break;
                                // Shows the score view with showMain false, so the current history
                                // is kept.
                                case -114:
                                    finishRun(-1000, false, true);
                                    break;
                                case -113:
                                    startGame((byte) 8, (byte) 21, false, true);
                                    break;
                                case -112:
                                    startGame((byte) 9, (byte) 21, false, true);
                                    break;
                                // Sound effects and music toggles are saved at once; turning music
                                // off stops playback, turning it on restarts sound 15.
                                case -104:
                                    RecordManager.sfxOn = !RecordManager.sfxOn;
                                    RecordManager.saveRecords();
                                    break;
                                case -103:
                                    RecordManager.musicOn = !RecordManager.musicOn;
                                    RecordManager.saveRecords();
                                    if (!RecordManager.musicOn) {
                                        RecordManager.stopSound();
                                        break;
                                    }
                                    RecordManager.playSound((byte) 15);
                                    break;
                                case -97:
                                    startGame((byte) 3, (byte) 20, false, true);
                                    break;
                                case -94: {
                                    menuSound[7] = -66;
                                    startGame((byte) 6, (byte) 20, false, true);
                                    applyChoice(newGameMode);
                                    break;
                                }
                                // Returns to the main menu and clears all history.
                                case -93:
                                    startGame((byte) 1, (byte) 19, true, true);
                                    break;
                                case -40:
                                    startGame((byte) 11, (byte) 25, true, true);
                                    break;
                                // Retry from the pause menu. In new-game mode it needs a coin: the
                                // save is reloaded, the level's stats restored and one coin spent;
                                // otherwise health 1000 and zero score and money. The level then
                                // restarts from its snapshot.
                                case 30:
                                    // With no coins left nothing happens; drawLabel greys this row
                                    // in that case.
                                    if (newGameMode) {
                                        if (Player2.coins == 0) {
                                            break;
                                        }
                                        try {
                                            RecordManager.loadGame(player);
                                        } catch (Exception e1) {}
                                        applyLevelStats();
                                        Player2.coins--;
                                    } else {
                                        player.health = 1000;
                                        Player2.score = 0;
                                        Player2.money = 0;
                                    }
                                    RecordManager.stopSound();
                                    setPendingState((byte) -105);
                                    startLevel(LevelMap.levelIndex, true);
                                    break;
                                // Rows with no own case: in the grid menu select types a
                                // character, in the three choice menus it confirms the choice.
                                default:
                                    if (currentMenu != menuSound && currentMenu != menuSettings && currentMenu != menuLevels) {
                                        if (currentMenu == menuCode) {
                                            // Code 92 deletes: the cursor steps back (never below
                                            // 0) and that slot becomes '_' again.
                                            if (cursorCode == 92) {
                                                cursorPos = (byte) (cursorPos > 0 ? cursorPos - 1 : 0);
                                                buffer[cursorPos] = '_';
                                            } else if (cursorPos < 3 && buffer[cursorPos] == '_') {
                                                // A free slot receives the highlighted code, 91
                                                // typing a space; e.g. buffer "A__" with cursorPos 1
                                                // and 'B' highlighted becomes "AB_" with cursorPos
                                                // 2, capped at 3.
                                                char typed = (char) cursorCode;
                                                if (cursorCode == 91) {
                                                    typed = ' ';
                                                }
                                                buffer[cursorPos] = typed;
                                                cursorPos = (byte) (cursorPos + 1 >= 3 ? 3 : cursorPos + 1);
                                            }
                                        }
                                        break;
                                    }
                                    // Rows -66 and -65 of the level list continue saved progress;
                                    // every other choice goes through the branches inside.
                                    if (itemA != -66 && itemA != -65 || currentMenu != menuLevels) {
                                        // The settings choice leads to the confirm menu only when
                                        // applyChoice accepts the level and difficulty.
                                        if (currentMenu == menuSettings) {
                                            int level;
                                            if ((level = applyChoice(newGameMode)) > -1) {
                                                startGame((byte) 7, (byte) 22, false, true);
                                            }
                                            break;
                                        }
                                        // For the other menus, setupLevel runs before the confirm
                                        // menu opens.
                                        player.setupLevel();
                                        startGame((byte) 7, (byte) 22, false, true);
                                        break;
                                    }
                                    // -66 resumes the first run's saved level and -65 the
                                    // second's; stageIndex is the zero-based level and the stats
                                    // of that run are restored.
                                    LevelMap.levelIndex = itemA == -66 ? player.savedLevels[0] : player.savedLevels[1];
                                    LevelMap.stageIndex = (byte) (LevelMap.levelIndex - 1);
                                    applyLevelStats();
                                    startGame((byte) 7, (byte) 22, false, true);
                                    break;
                            }
                            break;
                        // Continue from the shop: spends a coin and restarts the level from its
                        // snapshot; startLevel runs before the state is set back to game.
                        case -26:
                            Player2.coins--;
                            RecordManager.stopSound();
                            setPendingState((byte) -105);
                            startLevel(LevelMap.levelIndex, true);
                            state = stateGame;
                            break;
                        // Proceed; the outcome depends on the menu and on resumeFlag and coins.
                        case -24:
                            if (currentMenu == menuBuyMain) {
                                // Reduces to: not a resume and coins 0 or more.
                                if (!resumeFlag && (resumeFlag || Player2.coins >= 0)) {
                                    if (newGameMode) {
                                        // Between levels in new-game mode: the buy menu (13) opens
                                        // and the stage's reward from moveDeltas adds one to that
                                        // power count unless it is -1.
                                        if (LevelMap.levelIndex != 10 && LevelMap.levelIndex != 20) {
                                            startGame((byte) 13, (byte) 24, true, true);
                                            if (LevelMap.moveDeltas[LevelMap.stageIndex] != -1) {
                                                player.powerCounts[LevelMap.moveDeltas[LevelMap.stageIndex]]++;
                                            }
                                            break;
                                        }
                                        // Levels 10 and 20 end a run: the outro menu (15) opens
                                        // and the game is saved to slot 1 or 11.
                                        startGame((byte) 15, (byte) 24, true, true);
                                        int slot = 1;
                                        if (LevelMap.levelIndex == 20) {
                                            slot = 11;
                                        }
                                        try {
                                            if (newGameMode) {
                                                RecordManager.saveGame(player, (byte) slot);
                                            }
                                            break;
                                        } catch (Exception e1) {
                                            break;
                                        }
                                    }
                                    // Outside new-game mode the run ends and the score is offered
                                    // to the table.
                                    finishRun(Player2.score, true, newGameMode);
                                    break;
                                }
                                // After a resume or negative coins, new-game mode opens menu 16
                                // unless coins were set to -10 by giving up; otherwise the run
                                // ends.
                                if (newGameMode && Player2.coins != -10) {
                                    startGame((byte) 16, (byte) 24, true, true);
                                    break;
                                }
                                finishRun(Player2.score, true, newGameMode);
                                break;
                            }
                            // Help and quit screens end the run; from the buy menu play moves to
                            // the next level's shop unless the run just ended.
                            if (currentMenu != menuHelp && currentMenu != menuQuitConfirm) {
                                if (currentMenu == menuBuy) {
                                    if (LevelMap.levelIndex != 10 && LevelMap.levelIndex != 20) {
                                        // advanceLevel runs first so the shop prices and
                                        // defaultLevel refer to the coming level; byte 11 resets
                                        // the shop selection to item 0.
                                        advanceLevel();
                                        startGame((byte) 14, (byte) 26, true, true);
                                        menuNameEntry[11] = -33;
                                        updateOptions();
                                        break;
                                    }
                                    startGame((byte) 15, (byte) 24, true, true);
                                }
                                break;
                            }
                            finishRun(Player2.score, true, newGameMode);
                            break;
                        // Buy the selected shop item.
                        case -23:
                            if (currentMenu == menuNameEntry) {
                                // Item index from the selected id: -33 gives 0, -31 gives 2.
                                byte item = (byte) (currentMenu[11] - -33);
                                // The cap is 4 when defaultLevel is 2 or the item is 2 (nitro
                                // count), else 2; the Math.max keeps it at least 2.
                                int max = Math.max(2, LevelMap.defaultLevel != 2 && item != 2 ? 2 : 4);
                                // A purchase needs enough money and a count below the cap;
                                // updateOptions then refreshes prices and whether buying stays
                                // enabled.
                                if (Player2.money - player.prices[item] >= 0 && player.powerCounts[item] < max) {
                                    Player2.money -= player.prices[item];
                                    player.powerCounts[item]++;
                                }
                                updateOptions();
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                case UP:
                case KEY_NUM2:
                    if (hasText) {
                        scrollUp();
                        return;
                    }
                    if (currentMenu == menuCode) {
                        // Moving up one grid row clamps at the first code; with 7 columns, code 72
                        // (row 1) becomes 65 (row 0) and the view scrolls up when that row is
                        // above scrollRow.
                        cursorCode = cursorCode - charCols < charStart ? charStart : cursorCode - charCols;
                        if ((cursorCode - charStart) / charCols < scrollRow) {
                            scrollRow--;
                        }
                        return;
                    }
                    // Moves to the previous type 1 or 2 row, wrapping from the first to the last.
                    selectedIndex = findPrevSelectable(selectedIndex, (byte) (selectedIndex - 1), currentMenu);
                    // After wrapping to the last row, the view jumps to show the list tail:
                    // menuMain has 6 item rows, so with visibleCount 4 scrollIndex becomes 6 - 4 +
                    // 1 = 3.
                    if (selectedIndex == (currentMenu.length >> 2) - 1) {
                        scrollIndex = (currentMenu.length - 4 >> 2) - visibleCount <= 0 ? 1
                                : (currentMenu.length - 4 >> 2) - visibleCount + 1;
                        return;
                    }
                    // Otherwise the view scrolls up one row when the selection moves above it.
                    if (selectedIndex < scrollIndex) {
                        scrollIndex--;
                        return;
                    }
                    break;
                case LEFT:
                case KEY_NUM4:
                    // Adjustable row: its fourth byte is the offset added to its text id, and the
                    // third byte holds the highest allowed id.
                    if (itemB == 2) {
                        byte max = currentMenu[(selectedIndex << 2) + 2];
                        byte step = currentMenu[(selectedIndex << 2) + 3];
                        // Stepping below offset 0 wraps to the top: in menuSettings row 2 (id -90,
                        // highest -71) offset 0 becomes 19, i.e. level 20.
                        currentMenu[(selectedIndex << 2) + 3] = (byte) (itemA + step - 1 < itemA ? max - itemA : step - 1);
                        // Each menu then mirrors the new id into its own byte or re-checks its
                        // choice: menuSound applies the level, menuChoice resets the text scroll,
                        // the shop refreshes prices, settings refreshes the soft keys.
                        if (currentMenu == menuSound) {
                            currentMenu[7] = (byte) (itemA + currentMenu[(selectedIndex << 2) + 3]);
                            applyChoice(newGameMode);
                        } else if (currentMenu == menuChoice) {
                            currentMenu[11] = (byte) (itemA + currentMenu[(selectedIndex << 2) + 3]);
                            textScroll = 0;
                        } else if (currentMenu == menuNameEntry) {
                            currentMenu[11] = (byte) (itemA + currentMenu[(selectedIndex << 2) + 3]);
                            updateOptions();
                        } else if (currentMenu == menuSettings) {
                            refreshOptions();
                        }
                        return;
                    }
                    // In the grid, left moves back one code, stopping at the first.
                    if (currentMenu == menuCode) {
                        cursorCode = cursorCode - 1 < charStart ? charStart : cursorCode - 1;
                        if ((cursorCode - charStart) / charCols < scrollRow) {
                            scrollRow--;
                        }
                        return;
                    }
                    break;
                case RIGHT:
                case KEY_NUM6:
                    if (itemB == 2) {
                        byte max = currentMenu[(selectedIndex << 2) + 2];
                        byte step = currentMenu[(selectedIndex << 2) + 3];
                        // Stepping past the highest id wraps to offset 0: offset 19 in
                        // menuSettings row 2 gives -90 + 20 = -70, above -71, so 0.
                        currentMenu[(selectedIndex << 2) + 3] = (byte) (itemA + step + 1 > max ? 0 : step + 1);
                        if (currentMenu == menuSound) {
                            currentMenu[7] = (byte) (itemA + currentMenu[(selectedIndex << 2) + 3]);
                            applyChoice(newGameMode);
                        } else if (currentMenu == menuChoice) {
                            currentMenu[11] = (byte) (itemA + currentMenu[(selectedIndex << 2) + 3]);
                            textScroll = 0;
                        } else if (currentMenu == menuNameEntry) {
                            currentMenu[11] = (byte) (itemA + currentMenu[(selectedIndex << 2) + 3]);
                            updateOptions();
                        } else if (currentMenu == menuSettings) {
                            refreshOptions();
                        }
                        return;
                    }
                    if (currentMenu == menuCode) {
                        // Right moves forward one code, stopping at the last code, charEnd - 1.
                        cursorCode = cursorCode + 1 >= charEnd ? charEnd - 1 : cursorCode + 1;
                        int row;
                        // Scrolls the grid when the cursor row passes the visible rows: with 7
                        // columns and 3 visible rows, moving to code 86 gives row 3, above 0 + 3 -
                        // 1, so scrollRow becomes 1.
                        if ((row = (cursorCode - charStart) / charCols) > charRows - 1 && row > scrollRow + charRows - 1) {
                            scrollRow++;
                        }
                        return;
                    }
                    break;
                case DOWN:
                case KEY_NUM8:
                    if (hasText) {
                        scrollDown();
                        return;
                    }
                    if (currentMenu == menuCode) {
                        // Down moves one grid row, clamped to the last code.
                        cursorCode = cursorCode + charCols >= charEnd ? charEnd - 1 : cursorCode + charCols;
                        int row;
                        if ((row = (cursorCode - charStart) / charCols) > charRows - 1 && row > scrollRow + charRows - 1) {
                            scrollRow++;
                        }
                        return;
                    }
                    // Moves to the next type 1 or 2 row, wrapping from the last back to the first;
                    // wrapping to row 1 resets the view.
                    selectedIndex = findNextSelectable(selectedIndex, (byte) (selectedIndex + 1), currentMenu);
                    if (selectedIndex == 1) {
                        scrollIndex = 1;
                        return;
                    }
                    // Scrolls down one row when the selection moves just below the visible rows.
                    if (selectedIndex >= scrollIndex + visibleCount && selectedIndex - visibleCount <= scrollIndex) {
                        scrollIndex++;
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Undoes keyPressed's control bits; it does nothing until initLayout has created the player.
     */
    public final void keyReleased(int keyCode) {
        if (player == null) {
            return;
        }
        // Clearing the recorded action stops run's held-key autoscroll.
        if (softKeys != null) {
            softKeys[2] = 0;
        }
        player.clearTurnedAround();
        // Negative device codes map through getGameAction as in keyPressed.
        if (keyCode < 0) {
            keyCode = getGameAction(keyCode);
        }
        switch (keyCode) {
            case UP:
            case KEY_NUM2:
                Player2.controlInput &= ~4;
                return;
            case LEFT:
            case KEY_NUM4:
                Player2.controlInput &= ~2;
                return;
            case RIGHT:
            case KEY_NUM6:
                Player2.controlInput &= ~1;
                return;
            case DOWN:
            case KEY_NUM8:
                Player2.controlInput &= ~8;
                return;
            // Releasing select, star or pound clears the fire bit and sets boostTimer to -1.
            case FIRE:
            case KEY_POUND:
            case KEY_STAR:
            case KEY_NUM5:
                Player2.controlInput &= ~0x10;
                player.boostTimer = -1;
                return;
            // Corner keys clear both bits they set.
            case KEY_NUM1:
                Player2.controlInput = (byte) (Player2.controlInput & ~4 & ~2);
                return;
            case KEY_NUM3:
                Player2.controlInput = (byte) (Player2.controlInput & ~4 & ~1);
                return;
            case KEY_NUM7:
                Player2.controlInput = (byte) (Player2.controlInput & ~8 & ~2);
                return;
            case KEY_NUM9:
                Player2.controlInput = (byte) (Player2.controlInput & ~8 & ~1);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the HUD by copying parts of the single strip images[10] through clip windows; the
     * strip's own layout fixes the offsets used below.
     */
    public final void drawHud(Graphics graphics) {
        if (Player2.hasRadar) {
            graphics.setClip(hudX, hudY, 13, hudHeight);
        } else {
            graphics.setClip(hudX, hudY, 13, hudHeight);
        }
        // Left edge of the strip, 13 pixels wide, holding the energy and fuel columns.
        graphics.drawImage(RecordManager.images[10], hudX, hudY, 20);
        int energyGap;
        // Pixels of the 24-pixel energy column to blank from the top, health being 0 to 1000:
        // health 750 gives 24 - 18 = 6, which are covered with the part of the strip 32 pixels
        // further right.
        if ((energyGap = 24 - 24 * player.health / 1000) != 0) {
            graphics.setClip(leftBarX, bottomY - energyGap, 7, energyGap);
            graphics.drawImage(RecordManager.images[10], leftBarX - 32, hudY, 20);
        }
        // Fuel is on a 0 to 100000 scale: 50000 gives a 12-pixel column and 50 percent.
        int fuelHeight = player.fuel * 24 / 100000;
        // needleOffset picks which part of the strip the two-pixel fuel marker is copied from; it
        // changes below 25 and 15 percent.
        int needleOffset = 58;
        int fuelPercent;
        if ((fuelPercent = player.fuel * 100 / 100000) < 25) {
            // Below 15 percent a warning string is drawn with a one-pixel shadow; fuel 0 shows
            // string -16, otherwise -17.
            if (fuelPercent < 15) {
                graphics.setClip(0, 0, width, height);
                graphics.setColor(0);
                String warning;
                if (fuelPercent == 0) {
                    warning = RecordManager.getString((short) -16);
                } else {
                    warning = RecordManager.getString((short) -17);
                }
                graphics.drawString(warning, (width >> 1) + 1, 23, 17);
                // The warning colour and the marker alternate every four frames, driven by flashOn
                // and flashTick.
                if (!flashOn) {
                    graphics.setColor(16711680);
                    needleOffset = 13;
                } else {
                    graphics.setColor(65280);
                    needleOffset = 33;
                }
                flashTick++;
                if (flashTick > 3) {
                    flashOn = !flashOn;
                    flashTick = 0;
                }
                graphics.drawString(warning, width >> 1, 22, 17);
            } else {
                needleOffset = 33;
            }
        }
        // The fuel column grows upward from digitY.
        int fuelY = digitY - fuelHeight;
        graphics.setClip(leftBarX, fuelY, 13, fuelHeight + 1);
        graphics.drawImage(RecordManager.images[10], leftBarX - 32, hudY, 20);
        // The two-pixel marker sits on top of the fuel column.
        graphics.setClip(leftBarX, fuelY, 7, 2);
        graphics.drawImage(RecordManager.images[10], leftBarX - 32, fuelY - needleOffset, 20);
        // Right strip piece 12 pixels wide; an icon is added when the player is carrying
        // something.
        graphics.setClip(rightBarX, hudY, 12, hudHeight);
        graphics.drawImage(RecordManager.images[10], rightBarX - 13, hudY, 20);
        if (player.carrying) {
            graphics.setClip(rightBarX + 3, hudY + 3, 12, 7);
            graphics.drawImage(RecordManager.images[10], rightBarX - 25 + 3, hudY + 3, 20);
        }
        // Reverse gauge height in pixels is the speed's share of reverseLimit times 67: speed -20
        // with reverseLimit 40 gives 33; Math.abs keeps it positive.
        if (player.speed < 0) {
            int reverse = Math.abs(player.speed * 67 / player.reverseLimit);
            graphics.setClip(rightBarFillX, bottomY - reverse, 7, reverse);
            graphics.drawImage(RecordManager.images[10], rightBarFillX - 25, hudY, 20);
        }
        // Boost bar two pixels tall and two pixels per boostTimer unit, ending at rightLimit.
        if (player.boostTimer > 0) {
            graphics.setClip(0, 0, width, height);
            graphics.setColor(0, 120, 255);
            int boost = player.boostTimer << 1;
            graphics.fillRect(rightLimit - boost, 22, boost, 2);
        }
        // One nitro icon per powerCounts[2], 15 pixels apart, leftward from nitroIconsRight.
        for (byte b1 = 0; b1 < player.powerCounts[2]; b1++) {
            int iconX = nitroIconsRight - b1 * 15 - 2;
            graphics.setClip(iconX, 7, 18, 14);
            graphics.drawImage(RecordManager.images[10], iconX - 33, -32, 20);
        }
        graphics.setClip(0, 0, width, height);
        graphics.setColor(0);
        // Score and money are right-aligned (anchor 24 is TOP|RIGHT) with a black copy one pixel
        // lower-left as a shadow.
        String scoreText = Integer.toString(Player2.score);
        String moneyText = "$" + Integer.toString(Player2.money);
        graphics.drawString(scoreText, width - 13, 25, 24);
        graphics.drawString(moneyText, width - 13, 38, 24);
        graphics.setColor(16776960);
        graphics.drawString(scoreText, width - 12, 24, 24);
        graphics.setColor(65280);
        graphics.drawString(moneyText, width - 12, 37, 24);
    }

    /**
     * synchronized with startGame and restoreSavedState, so a menu swap cannot happen halfway
     * through a paint.
     */
    public final synchronized void paint(Graphics graphics) {
        sleepMillis = 0L;
        int step = 0;
        try {
            step = 1;
            graphics.setFont(smallFont);
            step = 2;
            // Nothing but the banner is drawn before the constructor finishes.
            if (ready) {
                if (state == stateGame) {
                    step = 3;
                    long frameStart = System.currentTimeMillis();
                    step = 4;
                    LevelMap.drawLevel(graphics);
                    step = 5;
                    graphics.setColor(0);
                    step = 10;
                    // Draw order sets layering: minimap objects, then visible actors, the player,
                    // turrets, floating texts and the HUD on top.
                    for (short s = 0; s < LevelMap.minimapObjectCount; s++) {
                        Sprite sprite;
                        if ((sprite = (Sprite) LevelMap.minimapObjects.elementAt(s)).alive) {
                            drawSprite(graphics, sprite);
                        }
                    }
                    step = 20;
                    // Actors need both alive (in view, set by updateVisibility) and visible.
                    for (short s = 0; s < LevelMap.actorCount; s++) {
                        Sprite sprite;
                        if ((sprite = (Sprite) LevelMap.actors.elementAt(s)).alive && sprite.visible) {
                            drawSprite(graphics, sprite);
                        }
                    }
                    step = 30;
                    player.render(graphics, camX, camY);
                    step = 40;
                    // LevelMap.turrets is walked as 11 slots; empty slots are null.
                    for (short s = 0; s < 11; s++) {
                        if (LevelMap.turrets[s] != null && ((Sprite) LevelMap.turrets[s]).alive) {
                            drawSprite(graphics, LevelMap.turrets[s]);
                        }
                    }
                    step = 50;
                    player.drawFloatTexts(graphics, camX, camY);
                    step = 55;
                    drawHud(graphics);
                    step = 60;
                    // Radar: a divider line at x 10 and the minimap clipped to the strip left of
                    // it, with turret 0 and each marker shown as cursors.
                    if (Player2.hasRadar) {
                        graphics.setClip(0, 0, width, height);
                        graphics.setColor(0);
                        graphics.drawLine(10, 0, 10, 75);
                        graphics.setClip(0, 0, 10, 76);
                        LevelMap.drawMinimap(graphics, player.startX, player.startY);
                        if (LevelMap.spawnCount == 1) {
                            LevelMap.drawMinimapCursor(graphics, ((Sprite) LevelMap.turrets[0]).startX,
                                    ((Sprite) LevelMap.turrets[0]).startY, 16711680);
                        }
                        for (byte b1 = 0; b1 < markerCount; b1++) {
                            LevelMap.drawMinimapCursor(graphics, markers[b1][0], markers[b1][1], markers[b1][2]);
                        }
                        graphics.setClip(0, 0, width, height);
                    }
                    step = 70;
                    // During the start countdown, the level name (string 52 plus stageIndex) is
                    // shown with a shadow 30 pixels above turret 0.
                    if (bannerCountdown > 0 && LevelMap.spawnCount == 1) {
                        int labelX = ((Sprite) LevelMap.turrets[0]).startX - camX;
                        int labelY = ((Sprite) LevelMap.turrets[0]).startY - camY - 30;
                        graphics.setColor(0);
                        graphics.drawString(RecordManager.getString((short) (52 + LevelMap.stageIndex)), labelX + 1,
                                labelY + 1, 17);
                        graphics.setColor(16776960);
                        graphics.drawString(RecordManager.getString((short) (52 + LevelMap.stageIndex)), labelX, labelY, 17);
                    }
                    step = 90;
                    // Frame pacing: sleeps whatever is left of 60 ms, so a frame drawn in 45 ms
                    // sleeps 15 ms and a slower frame does not sleep.
                    sleepMillis = 60L - (System.currentTimeMillis() - frameStart);
                    if (sleepMillis > 0L) {
                        try {
                            Thread.sleep(sleepMillis);
                        } catch (InterruptedException e1) {}
                    }
                    step = 100;
                } else if (state == stateLoading) {
                    // Loading screen: the title and intro images once loaded, and below them a
                    // 90-pixel bar filled to loadProgress.
                    if (RecordManager.introImage != null) {
                        graphics.setColor(colorBackground);
                        graphics.fillRect(0, 0, width, height);
                        graphics.setColor(colorHeader);
                        graphics.fillRect(0, 0, width, 12);
                        graphics.drawLine(0, 14, width, 14);
                        graphics.drawImage(RecordManager.introImage, width >> 1,
                                (height >> 1) + (2 + RecordManager.titleImage.getHeight() >> 1), 3);
                        graphics.drawImage(RecordManager.titleImage, width >> 1, 2, 17);
                        System.gc();
                    }
                    graphics.setColor(colorText);
                    graphics.drawRect(width - 110, height - 20, 90, 10);
                    graphics.fillRect(width - 110, height - 20, loadProgress, 10);
                } else if (state == stateMenu && !menuDrawn) {
                    // Menus are redrawn only when menuDrawn is false, and marked drawn afterwards.
                    step = 130;
                    drawFrame(graphics, false);
                    drawOptionList(graphics);
                    drawSoftKeys(graphics);
                    step = 133;
                    menuDrawn = true;
                } else if (state == stateOverlay) {
                    // Overlay: the frame plus one boxed row showing pendingState, at y half the
                    // screen width; menuDrawn is cleared so the menu repaints afterwards.
                    drawFrame(graphics, true);
                    drawRowBox(graphics, pendingState, (short) 0, 0, width >> 1);
                    menuDrawn = false;
                }
                step = 140;
                frameCount++;
                step = 156;
            }
            step = 170;
            // drawMessage runs in every state but draws only during play.
            drawMessage(graphics);
            step = 180;
            return;
        } catch (Exception e1) {
            new StringBuffer().append("GaCan.Paint: ").append(step).append(" :").append(e1.toString()).toString();
            return;
        }
    }

    /**
     * Marks each sprite alive only while its position lies within 48 pixels outside the view on
     * every side; paint draws only alive ones. With camX 100 and camRight 276, x must be between
     * 52 and 324 exclusive.
     */
    public static final void updateVisibility(Vector elements) {
        for (short s = 0; s < elements.size(); s++) {
            Sprite sprite;
            if ((sprite = (Sprite) elements.elementAt(s)).startY > camY - 48 && sprite.startY < camBottom + 48
                    && sprite.startX > camX - 48 && sprite.startX < camRight + 48) {
                sprite.alive = true;
            } else {
                sprite.alive = false;
            }
        }
    }

    /**
     * frameTable rows per kind and direction hold: 0-1 offset of the frame in the sprite image,
     * 2-3 frame size, 4-5 an extra shift, 6-13 four x/y points used for lights.
     */
    private final void drawSprite(Graphics graphics, Sprite sprite) {
        int x = sprite.startX - camX;
        int y = sprite.startY - camY;
        // Kinds below 7 are centered on their position and then shifted by entries 4 and 5.
        if (sprite.kind < 7) {
            int centeredX = x - (Sprite.frameTable[sprite.kind][sprite.dirIndex][2] >> 1);
            int centeredY = y - (Sprite.frameTable[sprite.kind][sprite.dirIndex][3] >> 1);
            x = centeredX - Sprite.frameTable[sprite.kind][sprite.dirIndex][4];
            y = centeredY - Sprite.frameTable[sprite.kind][sprite.dirIndex][5];
        }
        // The clip is cut to the screen while drawX and drawY keep the true origin: x -5 with
        // width 20 gives a clip of 15 from x 0, while the image still draws at -5.
        int clipW = Sprite.frameTable[sprite.kind][sprite.dirIndex][2];
        int clipH = Sprite.frameTable[sprite.kind][sprite.dirIndex][3];
        int drawX = x;
        int drawY = y;
        if (x < 0) {
            clipW += x;
            x = 0;
        }
        if (y < 0) {
            clipH += y;
            y = 0;
        }
        if (x + clipW > width) {
            clipW = (short) (width - x);
        }
        if (y + clipH > height) {
            clipH = (short) (height - y);
        }
        // Kind 5 gets two 5x5 markers, each at the average of three light points; in aiState 2 or
        // 5 one of them changes colour in alternating halves of a 511 ms cycle.
        if (sprite.kind == 5) {
            int frontX = sprite.startX - Sprite.frameTable[sprite.kind][sprite.dirIndex][4]
                    + (Sprite.frameTable[sprite.kind][sprite.dirIndex][10] + Sprite.frameTable[sprite.kind][sprite.dirIndex][4]
                    + Sprite.frameTable[sprite.kind][sprite.dirIndex][8]) / 3;
            int frontY = sprite.startY - Sprite.frameTable[sprite.kind][sprite.dirIndex][5]
                    + (Sprite.frameTable[sprite.kind][sprite.dirIndex][11] + Sprite.frameTable[sprite.kind][sprite.dirIndex][5]
                    + Sprite.frameTable[sprite.kind][sprite.dirIndex][9]) / 3;
            int backX = sprite.startX - Sprite.frameTable[sprite.kind][sprite.dirIndex][4]
                    + (Sprite.frameTable[sprite.kind][sprite.dirIndex][12] + Sprite.frameTable[sprite.kind][sprite.dirIndex][4]
                    + Sprite.frameTable[sprite.kind][sprite.dirIndex][6]) / 3;
            int backY = sprite.startY - Sprite.frameTable[sprite.kind][sprite.dirIndex][5]
                    + (Sprite.frameTable[sprite.kind][sprite.dirIndex][13] + Sprite.frameTable[sprite.kind][sprite.dirIndex][5]
                    + Sprite.frameTable[sprite.kind][sprite.dirIndex][7]) / 3;
            int backColor = 85;
            int frontColor = 5570560;
            if (sprite.aiState == 2 || sprite.aiState == 5) {
                if ((frameTimeMillis + 128L) % 511L >= 255L) {
                    backColor = 35071;
                } else {
                    frontColor = 16724787;
                }
            }
            graphics.setColor(backColor);
            graphics.fillRect(backX - camX - 1, backY - camY - 1, 5, 5);
            graphics.setColor(frontColor);
            graphics.fillRect(frontX - camX - 2, frontY - camY - 2, 5, 5);
        }
        // The frame's offset within the image places the right frame inside the clip; an icon
        // frame, when set, is drawn over it.
        graphics.setClip(x, y, clipW, clipH);
        short offsetX = Sprite.frameTable[sprite.kind][sprite.dirIndex][0];
        short offsetY = Sprite.frameTable[sprite.kind][sprite.dirIndex][1];
        graphics.drawImage(sprite.image, drawX - offsetX, drawY - offsetY, 20);
        if (sprite.iconFrame > -1) {
            Player2.drawIcon(graphics, drawX, drawY, (byte) sprite.iconFrame);
        }
        graphics.setClip(0, 0, width, height);
        // Lights blink in the second half of each 511 ms cycle: strafeOffset below 0 lights points
        // 6/7 and 12/13, above 0 points 8/9 and 10/11, and topSpeed 0 lights all four.
        if (sprite.kind < 7 && frameTimeMillis % 511L >= 255L) {
            graphics.setColor(16759552);
            if (sprite.strafeOffset < 0 || sprite.topSpeed == 0) {
                int lightX = sprite.startX - Sprite.frameTable[sprite.kind][sprite.dirIndex][4]
                        + Sprite.frameTable[sprite.kind][sprite.dirIndex][6];
                int lightY = sprite.startY - Sprite.frameTable[sprite.kind][sprite.dirIndex][5]
                        + Sprite.frameTable[sprite.kind][sprite.dirIndex][7];
                graphics.drawRect(lightX - camX - 1, lightY - camY, 1, 1);
                int lightX2 = sprite.startX - Sprite.frameTable[sprite.kind][sprite.dirIndex][4]
                        + Sprite.frameTable[sprite.kind][sprite.dirIndex][12];
                int lightY2 = sprite.startY - Sprite.frameTable[sprite.kind][sprite.dirIndex][5]
                        + Sprite.frameTable[sprite.kind][sprite.dirIndex][13];
                graphics.drawRect(lightX2 - camX - 1, lightY2 - camY, 1, 1);
            }
            if (sprite.strafeOffset > 0 || sprite.topSpeed == 0) {
                int lightX = sprite.startX - Sprite.frameTable[sprite.kind][sprite.dirIndex][4]
                        + Sprite.frameTable[sprite.kind][sprite.dirIndex][8];
                int lightY = sprite.startY - Sprite.frameTable[sprite.kind][sprite.dirIndex][5]
                        + Sprite.frameTable[sprite.kind][sprite.dirIndex][9];
                graphics.drawRect(lightX - camX, lightY - camY, 1, 1);
                int lightX2 = sprite.startX - Sprite.frameTable[sprite.kind][sprite.dirIndex][4]
                        + Sprite.frameTable[sprite.kind][sprite.dirIndex][10];
                int lightY2 = sprite.startY - Sprite.frameTable[sprite.kind][sprite.dirIndex][5]
                        + Sprite.frameTable[sprite.kind][sprite.dirIndex][11];
                graphics.drawRect(lightX2 - camX, lightY2 - camY, 1, 1);
            }
        }
        // When a moving sprite's targetSpeed is above its speed, points 12/13 and 10/11 are also
        // drawn in a separate colour.
        if (sprite.kind < 7 && sprite.targetSpeed > sprite.speed && sprite.speed != 0) {
            graphics.setColor(16711680);
            int lightX = sprite.startX - Sprite.frameTable[sprite.kind][sprite.dirIndex][4]
                    + Sprite.frameTable[sprite.kind][sprite.dirIndex][12];
            int lightY = sprite.startY - Sprite.frameTable[sprite.kind][sprite.dirIndex][5]
                    + Sprite.frameTable[sprite.kind][sprite.dirIndex][13];
            graphics.drawRect(lightX - camX, lightY - camY, 1, 1);
            int lightX2 = sprite.startX - Sprite.frameTable[sprite.kind][sprite.dirIndex][4]
                    + Sprite.frameTable[sprite.kind][sprite.dirIndex][10];
            int lightY2 = sprite.startY - Sprite.frameTable[sprite.kind][sprite.dirIndex][5]
                    + Sprite.frameTable[sprite.kind][sprite.dirIndex][11];
            graphics.drawRect(lightX2 - camX, lightY2 - camY, 1, 1);
        }
    }

    /**
     * Places the view so the player sits off center along the heading direction; the sin and cos
     * table values are scaled down by 8 bits.
     */
    private static final void updateCamera(int direction) {
        // Level type 3 aims the lead at -51, and zoom moves there 3 per call.
        if (LevelMap.levelTypes[LevelMap.stageIndex] == 3) {
            targetZoom = -51;
        }
        if (targetZoom > zoom) {
            zoom += 3;
        } else if (targetZoom < zoom) {
            zoom -= 3;
        }
        int playerX = player.startX;
        int playerY = player.startY;
        // With width 176, zoom 0 and a cosine entry of 256, camX = x - 88 - 44, so the player
        // appears 132 pixels from the left.
        camX = playerX - halfW - ((quarterW + zoom) * Player2.cosTable[direction] >> 8);
        if (camX < 0) {
            camX = 0;
        }
        // Above 20 boost ticks camX shifts by boostTimer % 2, a one-pixel shake on alternate
        // frames.
        if (player.boostTimer > 20) {
            camX += player.boostTimer % 2;
        }
        // The right edge is clamped to LevelMap.mapPixelHeight, and camX is moved back so the view
        // keeps its full width; the bottom is clamped to mapPixelWidth the same way.
        camRight = camX + fullWidth;
        if (camRight > LevelMap.mapPixelHeight) {
            camRight = LevelMap.mapPixelHeight;
            camX = camRight - fullWidth;
        }
        camY = playerY - halfH - ((quarterH + zoom) * Player2.sinTable[direction] >> 8);
        if (camY < 0) {
            camY = 0;
        }
        camBottom = camY + fullHeight;
        if (camBottom > LevelMap.mapPixelWidth) {
            camBottom = LevelMap.mapPixelWidth;
            camY = camBottom - fullHeight;
        }
    }

    /**
     * Restarts music when the canvas is shown again, once layout has run.
     */
    public final void showNotify() {
        if (started) {
            RecordManager.playSound((byte) 15);
        }
    }

    /**
     * Being hidden during play opens the pause menu without music; sound stops in every state.
     */
    public final void hideNotify() {
        if (state == stateGame) {
            startGame((byte) 2, (byte) 20, true, true);
            restoreState(false);
        }
        RecordManager.stopSound();
    }

    /**
     * Main loop: each pass advances the current state once, then repaint and serviceRepaints make
     * paint run before the next pass, so the game update and its frame alternate.
     */
    public final void run() {
        while (true) {
            int step = 0;
            try {
                if (ready) {
                    step = 200;
                    frameTimeMillis = System.currentTimeMillis();
                    step = 210;
                    // Starts a new one-second window for frameCount.
                    if (lastFpsMillis + 1000L < frameTimeMillis) {
                        lastFpsMillis = frameTimeMillis;
                        frameCount = 0;
                    }
                    step = 220;
                    if (state == stateGame) {
                        // Game order matters: AI and player move first, the camera follows the new
                        // position, and visibility is computed against that camera.
                        if (bannerCountdown == 0) {
                            step = 2;
                            EnemyAi.update(player);
                            step = 3;
                            player.update();
                            step = 4;
                            updateCamera(Player2.displayHeading);
                            step = 5;
                            EnemyAi.balanceSpawns();
                            step = 6;
                            updateVisibility(LevelMap.minimapObjects);
                            step = 7;
                            updateVisibility(LevelMap.actors);
                            step = 10;
                            player.updateLevelTimer();
                        } else {
                            // Countdown banner: bannerCountdown 25 shows "3" (25 / 10 + 1); when
                            // it reaches 0, string 16 is shown and play resumes next pass.
                            showBanner(new StringBuffer().append("").append(bannerCountdown / 10 + 1).toString());
                            bannerCountdown--;
                            if (bannerCountdown == 0) {
                                showBanner(RecordManager.getString((short) 16));
                            }
                        }
                    } else if (state == stateLoading) {
                        // One loading step per pass, so the progress bar repaints between steps.
                        if (loadStep == 0) {
                            RecordManager.titleImage = Image.createImage("/menu1.png");
                            loadProgress = 5;
                            RecordManager.introImage = Image.createImage("/intro.png");
                            loadProgress = 10;
                        } else if (loadStep == 1) {
                            RecordManager.loadSoundFiles();
                            loadProgress = 15;
                        } else if (loadStep == 2) {
                            loadProgress = 20;
                        } else if (loadStep == 3) {
                            RecordManager.loadStrings();
                            loadProgress = 25;
                        } else if (loadStep == 4) {
                            RecordManager.loadSpritesPart1();
                            loadProgress = 50;
                        } else if (loadStep == 5) {
                            RecordManager.loadSpritesPart2();
                            loadProgress = 60;
                        } else if (loadStep == 6) {
                            RecordManager.loadSpritesPart3();
                            loadProgress = 70;
                        } else if (loadStep == 7) {
                            LevelMap.loadActorShapes();
                            loadProgress = 73;
                        } else if (loadStep == 8) {
                            LevelMap.loadTileData();
                            loadProgress = 75;
                        } else if (loadStep == 9) {
                            // Layout needs the HUD strip image and tile data from earlier steps.
                            initLayout();
                            loadProgress = 77;
                        } else if (loadStep == 10) {
                            // The intro image is released, music starts, the main menu opens and
                            // the state switches; loadStep keeps counting but is no longer read.
                            RecordManager.introImage = null;
                            loadProgress = 80;
                            RecordManager.playSound((byte) 15);
                            loadProgress = 83;
                            startGame((byte) 1, (byte) 19, true, true);
                            loadProgress = 90;
                            state = stateMenu;
                        }
                        loadStep++;
                    } else if (state == stateMenu) {
                        // Forces a menu repaint on every pass, about every 25 ms plus drawing
                        // time.
                        menuDrawn = false;
                        step = 3002;
                        // Held-key autoscroll: text menus scroll one line per pass while up or
                        // down stays recorded and over 500 ms have passed since the press.
                        if (hasChoices(currentMenu) && softKeys != null && System.currentTimeMillis() - lastKeyMillis > 500L) {
                            switch (softKeys[2]) {
                                case UP:
                                case KEY_NUM2:
                                    step = 3005;
                                    scrollUp();
                                    break;
                                case DOWN:
                                case KEY_NUM8:
                                    step = 3010;
                                    scrollDown();
                                    break;
                                default:
                                    break;
                            }
                        }
                        step = 3050;
                        try {
                            Thread.sleep(25L);
                        } catch (Exception e1) {}
                        step = 3100;
                    } else if (state == stateOverlay && menuReady) {
                        // Play starts only once startLevel has set menuReady.
                        state = stateGame;
                    }
                }
            } catch (RuntimeException e1) {
                new StringBuffer().append("GameCanvas.Run : ").append(step).toString();
            } catch (Exception e1) {
                new StringBuffer().append("GameCanvas.Run : ").append(step).toString();
            }
            // Exceptions above are swallowed so the loop and repainting carry on.
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Draws the two soft-key labels from the current key table's ids, left at the left edge and
     * right right-aligned.
     */
    public final void drawSoftKeys(Graphics graphics) {
        if (softKeys != null) {
            graphics.setFont(boldFont);
            graphics.setClip(0, 0, width, height);
            graphics.setColor(colorText);
            // Vertically centers the labels in the footer band.
            int textY = footerY + (footerHeight >> 1) - (boldFont.getHeight() >> 1) + (pad >> 1);
            int leftX = footerX + 2;
            graphics.drawString(RecordManager.getString((short) softKeys[0]), leftX, textY, 20);
            graphics.drawString(RecordManager.getString((short) softKeys[1]), footerWidth - 2, textY, 24);
        }
    }

    /**
     * Fills a text box, builds statusText when needed, draws the visible part with a scroll bar,
     * and drives the shop countdown.
     */
    private final void drawTextBox(Graphics graphics, int x, int y, int w, int h, byte textId) {
        // Whole bold-font lines that fit; h 100 with a 12-pixel font gives 8.
        textLines = (h - 1) / boldFont.getHeight();
        graphics.setColor(colorItem);
        graphics.setClip(x, y, w, h);
        graphics.fillRect(x, y, w, h);
        graphics.setClip(0, 0, width, height);
        // The text is rebuilt only when cleared, or always for menuChoice, whose text id changes
        // with left and right.
        if (statusText == null || currentMenu == menuChoice) {
            switch (textId) {
                // Score tables: -118 selects one table and -117 the other.
                case -118:
                case -117:
                    statusText = RecordManager.formatScores(textId == -118);
                    break;
                // Per-level text: -63 plus stageIndex.
                case -63:
                    statusText = RecordManager.getString((short) (byte) (textId + LevelMap.stageIndex));
                    textScroll = 0;
                    break;
                // Shop text: %0 gets string 18 + lastLoaded - 1, %1 the seconds left and %2 the
                // coins.
                case -39:
                    statusText = RecordManager.getString((short) textId);
                    statusText = formatText(statusText,
                            new String[]{RecordManager.getString((short) (18 + (LevelMap.lastLoaded - 1))),
                            Integer.toString(countdown), Integer.toString(Player2.coins)});
                    textScroll = 0;
                    break;
                case -37:
                    statusText = RecordManager.getString((short) textId);
                    // Score breakdown filling %0 to %7 from scoreByType in the order 0, 5, 3, 4,
                    // 1, 2, 6, then the total score.
                    statusText = formatText(statusText,
                            new String[]{String.valueOf(Player2.scoreByType[0]), String.valueOf(Player2.scoreByType[5]),
                            String.valueOf(Player2.scoreByType[3]), String.valueOf(Player2.scoreByType[4]),
                            String.valueOf(Player2.scoreByType[1]), String.valueOf(Player2.scoreByType[2]),
                            String.valueOf(Player2.scoreByType[6]), String.valueOf(Player2.score)});
                    textScroll = 0;
                    break;
                case -27:
                    statusText = RecordManager.getString((short) (18 + (LevelMap.lastLoaded - 1))) + "\n"
                            + RecordManager.getString((short) textId);
                    textScroll = 0;
                    break;
                // Per-level text -15 plus stageIndex, replaced for a listed locked level (after a
                // non-zero reason) by string 18 + lastLoaded - 1 and string 31 plus its index.
                case -15:
                    statusText = RecordManager.getString((short) (byte) (textId + LevelMap.stageIndex));
                    for (byte b2 = 0; b2 < LevelMap.lockedLevels.length; b2++) {
                        if (LevelMap.levelIndex == LevelMap.lockedLevels[b2] && LevelMap.lastLoaded != 0) {
                            statusText = RecordManager.getString((short) (18 + (LevelMap.lastLoaded - 1))) + "\n"
                                    + RecordManager.getString((short) (byte) (31 + b2));
                            break;
                        }
                    }
                    // Levels listed in slotIndices append string 40 with %0 set to string -69 +
                    // slot, where entries 3 to 5 reuse slots 0 to 2.
                    for (byte b2 = 0; b2 < LevelMap.slotIndices.length; b2++) {
                        if (LevelMap.levelIndex == LevelMap.slotIndices[b2]) {
                            byte slot = b2;
                            if (b2 >= 3) {
                                slot = (byte) (b2 - 3);
                            }
                            if (slot == 0 && (LevelMap.levelIndex == LevelMap.slotIndices[0] || LevelMap.levelIndex == LevelMap.slotIndices[3])
                                    || slot == 1 && (LevelMap.levelIndex == LevelMap.slotIndices[1] || LevelMap.levelIndex == LevelMap.slotIndices[4])
                                    || slot == 2 && (LevelMap.levelIndex == LevelMap.slotIndices[2] || LevelMap.levelIndex == LevelMap.slotIndices[5])) {
                                statusText = statusText + formatText(RecordManager.getString((short) 40),
                                        new String[]{RecordManager.getString((short) (-69 + slot))});
                            }
                        }
                    }
                    textScroll = 0;
                    break;
                default:
                    statusText = RecordManager.getString((short) textId);
                    textScroll = 0;
                    break;
            }
            // Total wrapped height, measured once per rebuild; scrollDown stops against it.
            textHeight = measureText(graphics, statusText, w - gap);
        }
        graphics.setColor(colorText);
        // The visible lines are centered vertically inside the box.
        int textY = y + (h - textLines * boldFont.getHeight() >> 1);
        int visibleHeight = textLines * boldFont.getHeight();
        drawWrappedText(graphics, statusText, x + gap, textY, w - gap, visibleHeight, textLines * boldFont.getHeight(),
                textScroll);
        // Scroll bar in pixels: the visible height against textHeight, with the thumb ending at
        // textScroll plus the visible height.
        drawScrollBar(graphics, scrollBarX, y, halfFontH, h, visibleHeight, textHeight, textScroll + visibleHeight);
        // Shop countdown runs off painting: each second the text is cleared so the new count is
        // formatted, and below zero coins become -10 and menu 12 opens.
        if (currentMenu == menuShop && System.currentTimeMillis() - lastTickMillis > 1000L) {
            lastTickMillis = System.currentTimeMillis();
            statusText = null;
            countdown--;
            if (countdown < 0) {
                Player2.coins = -10;
                startGame((byte) 12, (byte) 24, true, true);
            }
        }
    }

    /**
     * Sizes the character grid to the box, then draws it and its scroll bar.
     */
    private final void drawList(Graphics graphics, int x, int y, int w, int h, int selected) {
        // With w 150 and widest glyph 10, 150 / 14 gives 10 columns; the 28 codes then need (93 -
        // 65 - 1) / 10 + 1 = 3 rows.
        charCols = w / (charMaxW + (cellPadX << 1));
        charRows = h / (charH + (cellPadY << 1));
        charRowsTotal = (charEnd - charStart - 1) / charCols + 1;
        graphics.setColor(colorItem);
        graphics.setClip(x, y, w, h);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(colorText);
        drawGrid(graphics, x, y, w, h, selected);
        // This scroll bar counts rows, the thumb ending at scrollRow plus the visible rows.
        drawScrollBar(graphics, scrollBarX, y, halfFontH, h, charRows, charRowsTotal, scrollRow + charRows);
    }

    /**
     * Thumb length is visible/total of the track and its bottom sits at position/total; with total
     * 0 the thumb fills the track.
     */
    private final void drawScrollBar(Graphics graphics, int x, int y, int w, int h, int visible, int total, int position) {
        graphics.setClip(x, y, w, h);
        // position is clamped between visible and total: h 100, visible 5, total 20, position 10
        // gives end 10 and 50 percent.
        int end = Math.min(Math.max(position, visible), total);
        int shown = Math.min(visible, total);
        int endPercent = total > 0 ? end * 100 / total : 100;
        // 5 of 20 shown gives a 25-pixel thumb for h 100.
        scrollThumbHeight = (total > 0 ? shown * 100 / total : 100) * h / 100;
        // The thumb bottom is placed at the end percentage: y + 50 - 25 + 1 = y + 26.
        scrollThumbY = y + endPercent * h / 100 - scrollThumbHeight + 1;
        // Two pixels are trimmed for a margin, keeping at least one: 23 in the example.
        scrollThumbHeight = Math.max(scrollThumbHeight - 2, 1);
        graphics.setColor(colorHeader);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(colorText);
        graphics.fillRect(scrollThumbX, scrollThumbY, scrollThumbWidth, scrollThumbHeight);
    }

    /**
     * Computes how many rows fit and where the list starts, then paints the background, header
     * lines and footer band.
     */
    private final void drawFrame(Graphics graphics, boolean overlay) {
        int rows = 0;
        if (currentMenu != null) {
            // Row heights are summed in pixels from row 1; a type 4 or 7 box takes the rest of the
            // list height, and an icon row takes its image height plus padding.
            for (int i1 = 1; i1 < currentMenu.length >> 2; i1++) {
                switch (currentMenu[(i1 << 2) + 1]) {
                    case 4:
                    case 7:
                        rows += listHeight - rows + gap;
                        break;
                    case 5: {
                        byte imageIndex = currentMenu[(i1 << 2) + 2];
                        rows += RecordManager.images[imageIndex].getHeight() + (innerPad << 1) + gap;
                        break;
                    }
                    default:
                        rows += lineH + gap;
                        break;
                }
            }
            // Converts the pixel sum to rows of lineH.
            rows = (rows - gap) / lineH;
        }
        // Rows shown are those that fit in listHeight, or fewer when the menu is shorter.
        visibleCount = Math.min(listHeight / (lineH + gap), rows);
        // Centers the visible rows in the list area under the title.
        listY = titleY + titleHeight + gap + (listHeight - (visibleCount * (lineH + gap) - gap) >> 1);
        graphics.setColor(colorBackground);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(colorHeader);
        graphics.fillRect(0, 0, width, midY - 2);
        graphics.drawLine(0, midY, width, midY);
        graphics.drawLine(0, borderH - 1, width, borderH - 1);
        graphics.fillRect(0, height - footerH, width, height - footerH);
    }

    /**
     * Draws the title row, then up to visibleCount rows starting at scrollIndex, each by its row
     * type; drawFrame must run first to set visibleCount and listY.
     */
    private final void drawOptionList(Graphics graphics) {
        graphics.setColor(colorItem);
        graphics.setClip(listX, listY, listWidth, listHeight);
        int rowY = listY;
        drawRowBox(graphics, currentMenu[0], (short) 0, titleX, titleY);
        // The second bound stops at the menu's number of item rows, (length - 4) / 4.
        for (int i = 0; i < visibleCount && i < currentMenu.length - 4 >> 2; i++) {
            int index = scrollIndex + i;
            int x = listX;
            byte type = currentMenu[(index << 2) + 1];
            byte value = currentMenu[index << 2];
            if (type == 1) {
                drawRow(graphics, value, rowY, index == selectedIndex, (short) index);
            } else if (type == 2) {
                drawTicks(graphics, (byte) (value + currentMenu[(index << 2) + 3]), rowY, index == selectedIndex, (short) index);
            } else if (type == 3) {
                drawRowBox(graphics, value, (short) index, x, rowY);
            } else if (type == 4) {
                // menuChoice's box shows the text id stored in its value byte instead of the row's
                // own id.
                if (currentMenu == menuChoice) {
                    value = currentMenu[(index << 2) + 3];
                }
                // The box fills the remaining visible rows; rowY is set back by lineH so the step
                // at the loop end lands just below the box.
                int boxHeight = (visibleCount - i) * (boldFont.getHeight() + (gap << 1)) - gap;
                drawTextBox(graphics, x, rowY, itemWidth, boxHeight, value);
                rowY = rowY + boxHeight - lineH;
            } else if (type == 5) {
                // An icon row advances by the icon height plus padding instead of lineH.
                rowY += drawIconRow(graphics, currentMenu[(index << 2) + 2], currentMenu[(index << 2) + 3], x, rowY,
                        listWidth, listHeight) - lineH + (innerPad << 1);
            } else if (type == 8) {
                drawRowBox(graphics, value, (short) index, x, rowY);
            } else if (type == 7) {
                int boxHeight = (visibleCount - i) * (boldFont.getHeight() + (gap << 1)) - gap;
                drawList(graphics, x + gap, rowY, itemWidth, boxHeight, cursorCode);
                rowY = rowY + boxHeight - lineH;
            }
            rowY = rowY + lineH + gap;
        }
        graphics.setClip(0, 0, width, height);
    }

    /**
     * Widest bold glyph over the grid's codes, so every cell has the same width.
     */
    private final int maxCharWidth() {
        int widest = 0;
        for (int code = charStart; code < charEnd; code++) {
            int charWidth;
            if ((charWidth = boldFont.charWidth((char) code)) > widest) {
                widest = charWidth;
            }
        }
        return widest;
    }

    /**
     * Draws grid cells from the first code of scrollRow, centering the grid with the spare space
     * and stopping when codes run out or the next row would not fit.
     */
    private final int drawGrid(Graphics graphics, int x, int y, int w, int h, int selected) {
        graphics.setClip(x, y, w, h);
        // Spare space left after whole cells, split evenly on both sides.
        int spareW = w - charCols * (charMaxW + (cellPadX << 1));
        int spareH = h - Math.min(charRowsTotal, charRows) * (charH + (cellPadY << 1));
        int cellX = x + cellPadX + (spareW >> 1);
        int cellY = y + cellPadY + (spareH >> 1);
        graphics.setFont(boldFont);
        // Stops when the next row would reach the bottom of the box.
        for (int code = charStart + scrollRow * charCols; code < charEnd && cellY + charH + (cellPadY << 1) < y + h; code++) {
            // The highlighted code gets a filled cell and the selected text colour.
            if (code == selected) {
                graphics.setColor(colorSelected);
                graphics.fillRect(cellX - (cellPadX >> 1), cellY - (cellPadY >> 1), charMaxW + cellPadX, charH + cellPadY);
                graphics.setColor(colorSelectedText);
            } else {
                graphics.setColor(colorText);
            }
            // '[' is shown as a space and '\\' as the delete arrow
            int shown = code;
            if (code == 91) {
                shown = 32;
            } else if (code == 92) {
                shown = 60;
            }
            // Anchor 65 is BASELINE|HCENTER, centering each glyph in its cell.
            graphics.drawChar((char) shown, cellX + (charMaxW >> 1), cellY + boldFont.getBaselinePosition(), 65);
            // Wraps to a new row when the next cell would pass the right edge.
            if ((cellX += charMaxW + (cellPadX << 1)) + (spareW >> 1) > x + w) {
                cellY += charH + (cellPadY << 1);
                cellX = x + cellPadX + (spareW >> 1);
            }
        }
        return scrollRow + charCols * charRows;
    }

    /**
     * Draws the lines of text that overlap the window from scroll to scroll + visibleHeight,
     * wrapping from the start of the text and adding each line's height; drawing is clipped to the
     * box.
     */
    private final void drawWrappedText(Graphics graphics, String text, int x, int y, int w, int h, int visibleHeight,
            int scroll) {
        int offset = 0;
        int charIndex = 0;
        // Line positions start scroll pixels above the box top, so lines above the window are
        // skipped and the rest shifted up.
        int lineY = y - scroll;
        graphics.setClip(x, y, w, h);
        short rightIdx = -1;
        short centerIdx = -1;
        short leftIdx = -1;
        while (offset < scroll + visibleHeight) {
            String line = wrapText(graphics, text, charIndex, w);
            // Height of this line: one font line, or a whole number of them for an image tag.
            int lineHeight = stripTagsLength(line);
            short newline = (short) line.indexOf(10);
            // Alignment markers "\\r", "\\c" and "\\l" are looked for only until found, and are
            // forgotten after a line that contains a newline.
            if (rightIdx == -1) {
                rightIdx = (short) line.indexOf("\\r");
            }
            if (centerIdx == -1) {
                centerIdx = (short) line.indexOf("\\c");
            }
            if (leftIdx == -1) {
                leftIdx = (short) line.indexOf("\\l");
            }
            // A line is drawn when its top is inside the window, its bottom is inside it, or it
            // spans the whole window.
            if (offset >= scroll && offset < scroll + visibleHeight
                    || offset + lineHeight > scroll && offset + lineHeight < scroll + visibleHeight
                    || offset <= scroll && offset + lineHeight >= scroll + visibleHeight) {
                int tag;
                // A tag line draws an image: tag 99 the outro picture, any other number frame 0 of
                // that sprite kind, centered horizontally and clipped to the box.
                if ((tag = parseTag(line)) != -1) {
                    short imageH;
                    short imageW;
                    if (tag == 99) {
                        imageH = outroHeight;
                        imageW = outroWidth;
                    } else {
                        imageH = Sprite.frameTable[tag][0][3];
                        imageW = Sprite.frameTable[tag][0][2];
                    }
                    short clipW = imageW;
                    short clipH = imageH;
                    int clipX = x + (w >> 1) - (imageW >> 1);
                    int clipY = lineY;
                    int drawX = clipX;
                    int drawY = clipY;
                    if (clipX < x) {
                        clipW -= x - clipX;
                        clipX = x;
                    }
                    if (clipY < y) {
                        clipH -= y - clipY;
                        clipY = y;
                    }
                    if (clipX + clipW > x + w) {
                        clipW -= drawX + imageW - (x + w);
                    }
                    if (clipY + clipH > y + h) {
                        clipH -= drawY + imageH - (y + h);
                    }
                    graphics.setClip(clipX, clipY, clipW, clipH);
                    if (tag == 99) {
                        graphics.drawImage(outroImage, drawX, drawY, 20);
                    } else {
                        short offsetX = Sprite.frameTable[tag][0][0];
                        short offsetY = Sprite.frameTable[tag][0][1];
                        graphics.drawImage(RecordManager.images[LevelMap.tileCategories[tag]], drawX - offsetX,
                                drawY - offsetY, 20);
                    }
                    graphics.setClip(x, y, w, h);
                } else if (rightIdx != -1 && centerIdx != -1 && leftIdx != -1) {
                    // With all three markers the line splits into left, middle and right columns.
                    graphics.drawString(stripTags(line.substring(leftIdx, centerIdx), true), x, lineY, 20);
                    String middle = line.substring(centerIdx, rightIdx);
                    int middleX = x + (w >> 1) - (boldFont.getHeight() >> 1);
                    graphics.drawString(stripTags(middle, true), middleX, lineY, 20);
                    graphics.drawString(stripTags(line.substring(rightIdx, line.length()), true), x + w, lineY, 24);
                } else if (rightIdx > -1 && leftIdx > -1) {
                    // With left and right markers only, two columns: left-aligned and
                    // right-aligned.
                    graphics.drawString(stripTags(line.substring(leftIdx, rightIdx), true), x, lineY, 20);
                    graphics.drawString(stripTags(line.substring(rightIdx, line.length()), true), x + w, lineY, 24);
                } else {
                    int anchor;
                    int textX;
                    // Otherwise one string anchored right, centered or left by the marker found;
                    // the anchor is combined with TOP.
                    if (rightIdx != -1 && rightIdx < charIndex + line.length()) {
                        anchor = 8;
                        textX = x + w;
                    } else if (centerIdx != -1 && centerIdx < charIndex + line.length()) {
                        anchor = 1;
                        textX = x + (w >> 1);
                    } else {
                        textX = x;
                        anchor = 4;
                    }
                    graphics.drawString(stripTags(line, true), textX, lineY, 0x10 | anchor);
                }
            }
            if (newline > -1) {
                centerIdx = -1;
                rightIdx = -1;
                leftIdx = -1;
            }
            // Advances through the text by this line's characters and the pixel offset by its
            // height.
            charIndex += line.length();
            offset += lineHeight;
            lineY += lineHeight;
        }
    }

    /**
     * Switches to the menu and key table with the given codes; unless clearHistory is true, the
     * previous pair with its selection and scroll is pushed onto savedState.
     */
    protected final synchronized void startGame(byte menuId, byte keysId, boolean clearHistory, boolean resetSelection) {
        // Menu 15 needs the outro image for its tag 99 text; a failed load leaves it unset.
        if (menuId == 15) {
            try {
                outroImage = Image.createImage("/outro.png");
                outroWidth = (short) outroImage.getWidth();
                outroHeight = (short) outroImage.getHeight();
            } catch (Exception e1) {}
        }
        // Clearing statusText makes the new menu's text box rebuild.
        statusText = null;
        byte[] history = null;
        if (!clearHistory) {
            // The new entry goes in front: history [2,20,1,1], opening a menu from menu 1 with row
            // 3 selected and scroll 1, becomes [1,19,3,1,2,20,1,1].
            if (savedState != null && savedState.length > 0) {
                (history = new byte[4 + savedState.length])[0] = stateCode(currentMenu);
                history[1] = stateCode(softKeys);
                history[2] = selectedIndex;
                history[3] = (byte) scrollIndex;
                for (int i1 = 0; i1 < savedState.length; i1++) {
                    history[4 + i1] = savedState[i1];
                }
            } else {
                (history = new byte[4])[0] = stateCode(currentMenu);
                history[1] = stateCode(softKeys);
                history[2] = selectedIndex;
                history[3] = (byte) scrollIndex;
            }
        }
        // With clearHistory true, history stays null, so savedState is emptied.
        savedState = null;
        savedState = history;
        currentMenu = stateArray(menuId);
        softKeys = stateArray(keysId);
        // Every menu switch resets the name cursor.
        cursorPos = 0;
        cursorCode = charStart;
        // Zeroes the offset of every adjustable row and highlights the first selectable row from
        // the top; callers that need to keep offsets save and restore them.
        if (resetSelection) {
            for (byte b3 = 0; b3 < currentMenu.length >> 2; b3++) {
                if (currentMenu[(b3 << 2) + 1] == 2) {
                    currentMenu[(b3 << 2) + 3] = 0;
                }
            }
            selectedIndex = findNextSelectable((byte) 0, (byte) 1, currentMenu);
            scrollIndex = 1;
        }
    }

    /**
     * Pops the newest history entry and shows that menu with its selection and scroll; with an
     * empty or malformed history the menu stays and the history is cleared.
     */
    protected final synchronized void restoreSavedState() {
        byte[] history = null;
        if (savedState != null && savedState.length > 0 && savedState.length % 4 == 0) {
            history = new byte[savedState.length - 4];
            currentMenu = stateArray(savedState[0]);
            softKeys = stateArray(savedState[1]);
            selectedIndex = savedState[2];
            scrollIndex = savedState[3];
            for (int i = 0; i < savedState.length - 4; i++) {
                history[i] = savedState[i + 4];
            }
        }
        savedState = null;
        savedState = history;
        // Always lands in the menu state with the text box rebuilt from the top.
        state = stateMenu;
        statusText = null;
        textScroll = 0;
    }

    /**
     * Maps a menu or key table to the code stateArray maps back; unlisted tables give 0.
     */
    private final byte stateCode(byte[] menu) {
        if (menu == menuMain) {
            return 1;
        }
        if (menu == menuPause) {
            return 3;
        }
        if (menu == menuOptions) {
            return 2;
        }
        if (menu == keysMain) {
            return 19;
        }
        if (menu == keysSelectBack) {
            return 20;
        }
        if (menu == keysBackOnly) {
            return 21;
        }
        if (menu == menuSettings) {
            return 4;
        }
        if (menu == keysConfirmBack) {
            return 22;
        }
        if (menu == menuSound) {
            return 6;
        }
        if (menu == menuLevels) {
            return 5;
        }
        if (menu == menuConfirm) {
            return 7;
        }
        if (menu == menuTitle) {
            return 8;
        }
        if (menu == menuScores) {
            return 9;
        }
        if (menu == menuSoundToggle) {
            return 10;
        }
        if (menu == keysRetryQuit) {
            return 25;
        }
        if (menu == keysProceed) {
            return 19;
        }
        if (menu == keysBuy) {
            return 26;
        }
        if (menu == menuShop) {
            return 11;
        }
        if (menu == menuBuyMain) {
            return 12;
        }
        if (menu == menuBuy) {
            return 13;
        }
        if (menu == menuNameEntry) {
            return 14;
        }
        if (menu == menuQuitConfirm) {
            return 15;
        }
        if (menu == menuHelp) {
            return 16;
        }
        if (menu == menuCode) {
            return 17;
        }
        if (menu == keysNameEntry) {
            return 27;
        }
        if (menu == menuChoice) {
            return 18;
        }
        if (menu == keysBuyDisabled) {
            return 28;
        }
        return 0;
    }

    /**
     * Reverse of stateCode; codes with no table, such as 0 and 23, give null.
     */
    private final byte[] stateArray(byte code) {
        byte[] menu;
        switch (code) {
            case 1:
                menu = menuMain;
                break;
            case 2:
                menu = menuOptions;
                break;
            case 3:
                menu = menuPause;
                break;
            case 4:
                menu = menuSettings;
                break;
            case 5:
                menu = menuLevels;
                break;
            case 6:
                menu = menuSound;
                break;
            case 7:
                menu = menuConfirm;
                break;
            case 8:
                menu = menuTitle;
                break;
            case 9:
                menu = menuScores;
                break;
            case 10:
                menu = menuSoundToggle;
                break;
            case 11:
                menu = menuShop;
                break;
            case 12:
                menu = menuBuyMain;
                break;
            case 13:
                menu = menuBuy;
                break;
            case 14:
                menu = menuNameEntry;
                break;
            case 15:
                menu = menuQuitConfirm;
                break;
            case 16:
                menu = menuHelp;
                break;
            case 17:
                menu = menuCode;
                break;
            case 18:
                menu = menuChoice;
                break;
            case 19:
                menu = keysMain;
                break;
            case 20:
                menu = keysSelectBack;
                break;
            case 21:
                menu = keysBackOnly;
                break;
            case 22:
                menu = keysConfirmBack;
                break;
            case 24:
                menu = keysProceed;
                break;
            case 25:
                menu = keysRetryQuit;
                break;
            case 26:
                menu = keysBuy;
                break;
            case 27:
                menu = keysNameEntry;
                break;
            case 28:
                menu = keysBuyDisabled;
                break;
            default:
                menu = null;
                break;
        }
        return menu;
    }

    /**
     * Draws an icon row and returns its height. Image 11 is split into two halves with a frame
     * round the selected one; image 12 into three shop items, each with a level meter and a frame
     * round the selected one.
     */
    private final int drawIconRow(Graphics graphics, byte imageId, byte selected, int x, int y, int w, int h) {
        int iconH = 0;
        int top = y + innerPad;
        switch (imageId) {
            case 11: {
                Image image;
                // Half the image width per icon; the first clip shows the left half and the second
                // shifts the image so the right half shows.
                int iconW = (image = RecordManager.images[imageId]).getWidth() >> 1;
                iconH = image.getHeight();
                int left = x + (listWidth >> 1) - iconW - (innerPad << 1);
                graphics.setClip(left, top, iconW, iconH);
                graphics.drawImage(image, left, top, 20);
                // -65 frames the left icon and -66 the right one.
                if (selected == -65) {
                    graphics.setClip(left - innerPad, top - innerPad, iconW + (innerPad << 1) + 1, iconH + (innerPad << 1) + 1);
                    graphics.drawRect(left - innerPad, top - innerPad, iconW + (innerPad << 1), iconH + (innerPad << 1));
                }
                graphics.setClip(left + iconW + (innerPad << 2), top, iconW, iconH);
                graphics.drawImage(image, left + (innerPad << 2), top, 20);
                if (selected == -66) {
                    graphics.setClip(left + iconW + (innerPad << 2) - innerPad, top - innerPad, iconW + (innerPad << 1) + 1,
                            iconH + (innerPad << 1) + 1);
                    graphics.drawRect(left + iconW + (innerPad << 2) - innerPad, top - innerPad, iconW + (innerPad << 1),
                            iconH + (innerPad << 1));
                }
                break;
            }
            case 12: {
                Image image;
                // Three icons, each a third of the image; step is the distance between them.
                int iconW = (image = RecordManager.images[imageId]).getWidth() / 3;
                iconH = image.getHeight();
                short step = (short) (iconW + (innerPad << 2) - innerPad);
                // Starts left of center so the three icons and their gaps are centered.
                int left = x + (listWidth >> 1) - iconW - (innerPad << 2) - (iconW >> 1) + innerPad;
                int meterY = top + 25;
                int meterX = left + 2;
                int color = graphics.getColor();
                // Records each icon frame's width and x for drawLabel's price row.
                slotWidth = (short) (iconW + (innerPad << 1));
                for (int i14 = 0; i14 < 3; i14++) {
                    slotX[i14] = (short) (left - innerPad);
                    graphics.setClip(left, top, iconW, iconH);
                    graphics.setColor(colorBarBack);
                    graphics.fillRect(meterX, meterY, 28, 3);
                    graphics.setColor(colorBarFill);
                    int level;
                    // Meter is 28 pixels, 7 per level: items 0 and 1 show up to 4 levels when
                    // defaultLevel is above 1, else 2; item 2 up to 4.
                    if (i14 != 2) {
                        level = Math.min(player.powerCounts[i14], LevelMap.defaultLevel > 1 ? 4 : 2);
                    } else {
                        level = Math.min(player.powerCounts[i14], 4);
                    }
                    graphics.fillRect(meterX, meterY, 7 * level, 3);
                    // With defaultLevel 1 the right half of the meters for items 0 and 1 is drawn
                    // in the empty colour, marking the lower cap.
                    if (LevelMap.defaultLevel == 1 && i14 < 2) {
                        graphics.setColor(colorBarEmpty);
                        graphics.fillRect(meterX + 14, meterY, 14, 3);
                    }
                    graphics.setColor(color);
                    // Shifting the image left by iconW times i brings the i-th icon into the clip.
                    graphics.drawImage(image, left - iconW * i14, top, 20);
                    // Framed when the selected id equals -33 + i.
                    if (selected == -33 + i14) {
                        graphics.setClip(left - innerPad, top - innerPad, iconW + (innerPad << 1) + 1, iconH + (innerPad << 1) + 1);
                        graphics.drawRect(left - innerPad, top - innerPad, iconW + (innerPad << 1), iconH + (innerPad << 1));
                    }
                    left += step;
                    meterX += step;
                }
                break;
            }
            default:
                break;
        }
        graphics.setClip(0, 0, width, height);
        return iconH;
    }

    /**
     * Paints the three column blocks behind a plain row and then its label.
     */
    private final void drawRow(Graphics graphics, byte value, int y, boolean selected, short index) {
        int x = listX;
        for (int i2 = 0; i2 < columnWidths.length; i2++) {
            // Selected rows draw the middle block in the text colour and the outer ones in the
            // selected colour.
            if (selected) {
                if (i2 > 0 && i2 < columnWidths.length - 1) {
                    graphics.setColor(colorText);
                } else {
                    graphics.setColor(colorSelected);
                }
            } else {
                graphics.setColor(colorItem);
            }
            graphics.fillRect(x, y, columnWidths[i2], lineH);
            x += columnWidths[i2] + gap;
        }
        drawLabel(graphics, value, y, selected, index);
    }

    /**
     * Draws a boxed label in the title size, restoring the caller's clip afterwards since
     * drawOptionList clips to the list area.
     */
    private final void drawRowBox(Graphics graphics, byte value, short index, int x, int y) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(x, y, titleWidth, titleHeight);
        graphics.setColor(colorItem);
        graphics.fillRect(x, y, titleWidth, titleHeight);
        drawLabel(graphics, value, y, false, index);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Builds and draws a row's label: some ids get extra text or a different colour, and "\\c" or
     * "\\r" in the text picks centered or right alignment.
     */
    private final void drawLabel(Graphics graphics, byte value, int y, boolean selected, short index) {
        String text;
        switch (value) {
            // Toggles append string -102 when on and -101 when off.
            case -104:
                if (RecordManager.sfxOn) {
                    text = RecordManager.getString((short) value) + RecordManager.getString((short) -102);
                    break;
                }
                text = RecordManager.getString((short) value) + RecordManager.getString((short) -101);
                break;
            case -103:
                if (RecordManager.musicOn) {
                    text = RecordManager.getString((short) value) + RecordManager.getString((short) -102);
                    break;
                }
                text = RecordManager.getString((short) value) + RecordManager.getString((short) -101);
                break;
            // In the confirm menu the title id is shifted by stageIndex, giving one title per
            // level.
            case -90:
                text = RecordManager.getString((short) value);
                if (currentMenu == menuConfirm) {
                    text = RecordManager.getString((short) (value + LevelMap.stageIndex));
                }
                break;
            // In the level list a suffix shows the saved level: -66 uses savedLevels[0] as is, -65
            // shows savedLevels[1] - 10, so 13 becomes " [L3]".
            case -66:
            case -65:
                text = RecordManager.getString((short) value);
                if (currentMenu == menuLevels) {
                    String suffix = " [L" + String.valueOf(player.savedLevels[1] - 11 + 1) + "]";
                    if (value == -66) {
                        suffix = " [L" + String.valueOf(player.savedLevels[0]) + "]";
                    }
                    text = text + suffix;
                }
                break;
            // %0 is replaced by the player's money.
            case -34:
                text = formatText(RecordManager.getString((short) value), new String[]{Integer.toString(Player2.money)});
                break;
            // Shows the typed name, centered.
            case -20:
                text = "\\c" + new String(buffer);
                break;
            default:
                text = RecordManager.getString((short) value);
                break;
        }
        int color = colorText;
        if (selected) {
            color = colorSelectedText;
        }
        // Level choices (-90 to -71) are centered and greyed when canEnterLevel rejects the chosen
        // level, using byte 11.
        if (currentMenu == menuSettings && value >= -90 && value <= -71) {
            text = "\\c" + text;
            if (!canEnterLevel((byte) (menuSettings[11] + 1))) {
                color = colorDisabled;
                if (selected) {
                    color = colorDisabledSelected;
                }
            }
        }
        // Retry is greyed when no coins are left.
        if (currentMenu == menuOptions && value == 30 && player != null && Player2.coins == 0) {
            color = colorDisabled;
            if (selected) {
                color = colorDisabledSelected;
            }
        }
        // Difficulty choices (-70 to -67) are centered and greyed when canAfford rejects byte 19
        // plus 1.
        if (currentMenu == menuSettings && value >= -70 && value <= -67) {
            text = "\\c" + text;
            if (!canAfford((byte) (menuSettings[19] + 1))) {
                color = colorDisabled;
                if (selected) {
                    color = colorDisabledSelected;
                }
            }
        }
        // Default is left-aligned at menuWidth; "\\c" centers on the list and "\\r" right-aligns
        // to its edge.
        int anchor = 4;
        int textX = listX + menuWidth;
        if (text.indexOf("\\c") > -1) {
            anchor = 1;
            textX = listX + (listWidth >> 1);
        } else if (text.indexOf("\\r") > -1) {
            anchor = 8;
            textX = listX + listWidth;
        }
        graphics.setColor(color);
        graphics.setFont(boldFont);
        // Anchor 0x40 is BASELINE; labels sit on the bold font baseline below pad.
        if (value != -30) {
            graphics.drawString(stripTags(text, false), textX, y + pad + boldFont.getBaselinePosition(), 0x40 | anchor);
            return;
        }
        // The price row prints the label plus each item's price under its icon, or "-" when the
        // price is 0 or less.
        for (int i3 = 0; i3 < slotX.length; i3++) {
            graphics.drawString(text + (player.prices[i3] > 0 ? Integer.toString(player.prices[i3]) : "-"),
                    slotX[i3] + (slotWidth >> 1), y + pad + boldFont.getBaselinePosition(), 65);
        }
    }

    /**
     * Paints the five blocks of an adjustable row, blocks 1 and 3 as triangles, then the label of
     * the current id.
     */
    private final void drawTicks(Graphics graphics, byte value, int y, boolean selected, short index) {
        int x = listX;
        int color = colorItem;
        for (int i1 = 0; i1 < barSegments.length; i1++) {
            // When selected the arrows use the text colour and the other blocks the selected
            // colour.
            if (selected) {
                if (i1 != 1 && i1 != barSegments.length - 2) {
                    color = colorSelected;
                } else {
                    color = colorText;
                }
            }
            graphics.setColor(color);
            if (i1 == 1) {
                int startX = x;
                // Left arrow: vertical lines growing one pixel per column up to half the row
                // height.
                tickCursor = 0;
                int middleY = y + (lineH >> 1);
                for (int i4 = 0; tickCursor < lineH >> 1 && i4 < barSegments[i1]; i4++) {
                    graphics.drawLine(x, middleY - tickCursor, x, middleY + tickCursor);
                    tickCursor++;
                    x++;
                }
                // tickCursor is kept from the left arrow, so the right arrow starts at that height
                // and shrinks to a point.
                tickCursor--;
                x = startX;
            } else if (i1 == barSegments.length - 2) {
                int startX = x;
                int middleY = y + (lineH >> 1);
                for (int i4 = 0; tickCursor >= 0 && i4 < barSegments[i1]; i4++) {
                    graphics.drawLine(x, middleY - tickCursor, x, middleY + tickCursor);
                    tickCursor--;
                    x++;
                }
                x = startX;
            } else {
                graphics.fillRect(x, y, barSegments[i1], lineH);
            }
            // Each block advances by its width plus a gap; for the arrows x was set back so this
            // step is from their start.
            x = x + barSegments[i1] + gap;
        }
        drawLabel(graphics, value, y, selected, index);
    }

    /**
     * Scrolls the text up one font line while not at the top.
     */
    private final void scrollUp() {
        if (textScroll > 0) {
            textScroll -= boldFont.getHeight();
        }
    }

    /**
     * Scrolls down only while another full line would still fit: font 12, textLines 5, textHeight
     * 100 and scroll 36 give 36 + 72 = 108, so it stops.
     */
    private final void scrollDown() {
        if (textScroll + (textLines + 1) * boldFont.getHeight() <= textHeight) {
            textScroll += boldFont.getHeight();
        }
    }

    /**
     * True when any row is a type 4 text box.
     */
    private final boolean hasChoices(byte[] menu) {
        int count = menu.length >> 2;
        for (int i1 = 0; i1 < count; i1++) {
            if (menu[(i1 << 2) + 1] == 4) {
                return true;
            }
        }
        return false;
    }

    /**
     * Total pixel height of the text once wrapped to maxWidth, by summing the height of each line
     * wrapText returns.
     */
    protected final int measureText(Graphics graphics, String text, int maxWidth) {
        int totalHeight = 0;
        int length = text.length();
        String line;
        for (int pos = 0; pos < length; pos += line.length()) {
            line = wrapText(graphics, text, pos, maxWidth);
            totalHeight += stripTagsLength(line);
        }
        return totalHeight;
    }

    /**
     * Returns the next line of text from start that fits maxWidth in the bold font, including its
     * trailing space or newline; menuTitle lines are 5 pixels narrower.
     */
    public final String wrapText(Graphics graphics, String text, int start, int maxWidth) {
        if (currentMenu == menuTitle) {
            maxWidth -= 5;
        }
        int lineWidth = 0;
        int pos = start;
        int wordEnd = start;
        int forceBreak = 0;
        int length = text.length();
        int lineStart = pos;
        int spaceWidth = boldFont.charWidth(' ');
        while (true) {
            int lastWordEnd = wordEnd;
            // Character codes are '\n', ' ', '<' and '>'.
            int newline = text.indexOf(10, pos);
            int space = text.indexOf(32, pos);
            int tagStart;
            int tagEnd;
            // A tag before the next space and newline is skipped without adding width.
            if ((tagStart = text.indexOf(60, pos)) > -1 && tagStart < space && tagStart < newline
                    && (tagEnd = text.indexOf(62, tagStart + 1)) > -1) {
                pos = tagEnd + 1;
            } else {
                // The word ends at the nearer space or newline; a newline forces the line to end
                // after this word.
                if (newline > 0 && space > 0) {
                    if (space < newline) {
                        wordEnd = space;
                    } else {
                        wordEnd = newline;
                        forceBreak = 1;
                    }
                } else if (newline > 0) {
                    wordEnd = newline;
                    forceBreak = 1;
                } else if (space > 0) {
                    wordEnd = space;
                } else {
                    wordEnd = text.length();
                }
                // Each word adds its width plus one space.
                lineWidth += boldFont.stringWidth(text.substring(pos, wordEnd)) + spaceWidth;
                pos = wordEnd + 1;
                // On overflow the line ends after the previous word; if the first word alone
                // overflows, it is cut where the characters stop fitting.
                if (lineWidth > maxWidth) {
                    if (lastWordEnd > start) {
                        pos = lastWordEnd;
                    } else {
                        // a single word wider than the line is cut character by character
                        int used = 0;
                        int index = start;
                        char ch;
                        while ((ch = text.charAt(index++)) != '\n' && (used += boldFont.charWidth(ch)) < maxWidth) {}
                        pos = index;
                    }
                } else {
                    if (lineWidth > maxWidth && lineWidth - spaceWidth < maxWidth) {
                        forceBreak = 1;
                    }
                    // Keeps adding words until a forced break or the end of the text.
                    if (wordEnd >= 0 && wordEnd < length) {
                        if (forceBreak == 0) {
                            continue;
                        }
                    } else {
                        pos = wordEnd;
                    }
                }
            }
            // The line runs from where the call began to the break point.
            return text.substring(lineStart, pos);
        }
    }

    /**
     * A line's height: one font line, or for an image tag the image height rounded up to whole
     * lines, e.g. 30 pixels with a 12-pixel font gives (2 + 1) * 12 = 36.
     */
    private final int stripTagsLength(String line) {
        int tag;
        int totalHeight;
        if ((tag = parseTag(line)) != -1) {
            short imageH;
            if (tag == 99) {
                imageH = outroHeight;
            } else {
                imageH = Sprite.frameTable[tag][0][3];
            }
            totalHeight = (imageH / boldFont.getHeight() + 1) * boldFont.getHeight();
        } else {
            totalHeight = boldFont.getHeight();
        }
        return totalHeight;
    }

    /**
     * Ends a run: when findSlot reports a place for the score, the name grid opens with a cleared
     * buffer; otherwise the score list view (menuChoice) opens.
     */
    private final void finishRun(int score, boolean showMain, boolean newGame) {
        if (RecordManager.findSlot(newGame, LevelMap.levelIndex, score) != -1) {
            resetInputBuffer();
            startGame((byte) 17, (byte) 27, true, true);
            return;
        }
        // showMain first resets to the main menu with no history, so back from the score view
        // returns there.
        if (showMain) {
            startGame((byte) 1, (byte) 19, true, true);
        }
        // Pushes the current menu and opens the score view, preset to the table for this mode:
        // offset 0 and text -118 for new-game mode, else 1 and -117.
        startGame((byte) 18, (byte) 21, false, true);
        menuChoice[7] = (byte) (newGame ? 0 : 1);
        menuChoice[11] = newGame ? (byte) -118 : (byte) -117;
        textScroll = 0;
    }

    /**
     * Parses the number between the first '<' and the next '>', e.g. "<3>" gives 3; anything else
     * gives -1.
     */
    private final int parseTag(String text) {
        int tag = -1;
        int startTag = text.indexOf(60, 0);
        int endTag = text.indexOf(62, startTag + 1);
        if (startTag > -1 && endTag > -1) {
            try {
                tag = Integer.parseInt(text.substring(startTag + 1, endTag));
            } catch (Exception e1) {
                tag = -1;
            }
        }
        return tag;
    }

    /**
     * Removes the first "\\r", "\\c" and "\\l" marker and the first <...> tag, optionally trimming
     * spaces.
     */
    private final String stripTags(String text, boolean trim) {
        String result = text;
        int index;
        if ((index = text.indexOf("\\r")) > -1) {
            result = result.substring(0, index) + result.substring(index + 2, result.length());
        }
        int index1;
        if ((index1 = text.indexOf("\\c")) > -1) {
            result = result.substring(0, index1) + result.substring(index1 + 2, result.length());
        }
        int index2;
        if ((index2 = text.indexOf("\\l")) > -1) {
            result = result.substring(0, index2) + result.substring(index2 + 2, result.length());
        }
        int tagStart;
        if ((tagStart = result.indexOf(60)) > -1) {
            int tagEnd = result.indexOf(62, tagStart + 1);
            result = result.substring(0, tagStart) + result.substring(tagEnd + 1, result.length());
        }
        if (trim) {
            result = result.trim();
        }
        return result;
    }

    /**
     * Returns the next row from candidate of type 1 or 2, wrapping past the end to row 0; if it
     * comes back round to from, from is returned.
     */
    private final byte findNextSelectable(byte from, byte candidate, byte[] menu) {
        if (candidate != from && menu != null) {
            // Past the last row the search restarts at row 0; row 0 is the title, so it is passed
            // over as long as it is not type 1 or 2.
            if (candidate >= menu.length >> 2) {
                return findNextSelectable(from, (byte) 0, menu);
            }
            byte type;
            // Rows of other types are skipped; in menuSettings, starting from 0, row 1 (type 3) is
            // skipped and row 2 returned.
            if ((type = menu[(candidate << 2) + 1]) != 1 && type != 2) {
                return findNextSelectable(from, (byte) (candidate + 1), menu);
            }
            return candidate;
        }
        return candidate;
    }

    /**
     * Mirror of findNextSelectable: moving up from row 1 or below wraps to the last row.
     */
    private final byte findPrevSelectable(byte from, byte candidate, byte[] menu) {
        if (candidate != from && menu != null) {
            if (candidate <= 0) {
                return findPrevSelectable(from, (byte) ((menu.length >> 2) - 1), menu);
            }
            byte type;
            if ((type = menu[(candidate << 2) + 1]) != 1 && type != 2) {
                return findPrevSelectable(from, (byte) (candidate - 1), menu);
            }
            return candidate;
        }
        return candidate;
    }

    /**
     * Marks all three name slots empty.
     */
    private final void resetInputBuffer() {
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = '_';
        }
    }

    /**
     * Replaces %0, %1 and so on with args in order, first occurrence only; each search starts
     * where the previous placeholder was found, e.g. "%0 of %1" with {"3","5"} gives "3 of 5".
     */
    public final String formatText(String text, String[] args) {
        String result = text;
        int index = 0;
        for (int i1 = 0; i1 < args.length; i1++) {
            String placeholder = "%" + i1;
            if ((index = result.indexOf(placeholder, index)) > -1) {
                result = result.substring(0, index) + args[i1] + result.substring(index + placeholder.length(), result.length());
            }
        }
        return result;
    }

    /**
     * Turns the current menu choice into a level and returns it, or -1 when the settings choice is
     * not allowed yet.
     */
    private final int applyChoice(boolean newGame) {
        // New game in menuSound: -66 in byte 7 gives level 1, otherwise level 11.
        if (currentMenu == menuSound && newGame) {
            LevelMap.levelIndex = 11;
            if (currentMenu[7] == -66) {
                LevelMap.levelIndex = 1;
            }
        } else if (currentMenu == menuSettings && !newGame) {
            // Settings offsets are zero-based: offset 4 in byte 11 gives level 5.
            byte level = (byte) (menuSettings[11] + 1);
            byte difficulty = (byte) (menuSettings[19] + 1);
            // An unreached level is refused before levelIndex changes; an unavailable difficulty
            // is refused after levelIndex has already been set.
            if (!canEnterLevel(level)) {
                return -1;
            }
            LevelMap.levelIndex = level;
            if (!canAfford(difficulty)) {
                return -1;
            }
            LevelMap.difficulty = difficulty;
        }
        // stageIndex is the zero-based level index used to look up per-level data.
        LevelMap.stageIndex = (byte) (LevelMap.levelIndex - 1);
        return LevelMap.levelIndex;
    }

    /**
     * Loads the saved stats of the run that owns the current level: levels 11 and above use entry
     * 1 and upgrades 3 to 5, the rest entry 0 and upgrades 0 to 2.
     */
    public final void applyLevelStats() {
        if (LevelMap.levelIndex >= 11) {
            Player2.coins = Player2.campaignCoins[1];
            Player2.money = Player2.campaignMoney[1];
            Player2.score = Player2.campaignScores[1];
            Player2.hasRadar = Player2.checkpointRadar[1];
            player.powerCounts[0] = player.campaignUpgrades[3];
            player.powerCounts[1] = player.campaignUpgrades[4];
            player.powerCounts[2] = player.campaignUpgrades[5];
            return;
        }
        Player2.coins = Player2.campaignCoins[0];
        Player2.money = Player2.campaignMoney[0];
        Player2.score = Player2.campaignScores[0];
        Player2.hasRadar = Player2.checkpointRadar[0];
        player.powerCounts[0] = player.campaignUpgrades[0];
        player.powerCounts[1] = player.campaignUpgrades[1];
        player.powerCounts[2] = player.campaignUpgrades[2];
    }

    /**
     * A level in 1 to 10 is open up to one past reachedLevels[0], and 11 to 20 up to one past
     * reachedLevels[1]; with reachedLevels[0] 3, levels 1 to 4 are open.
     */
    public final boolean canEnterLevel(byte level) {
        if (level >= 1 && level <= 10 && level <= player.reachedLevels[0] + 1
                || level >= 11 && level <= 20 && level <= player.reachedLevels[1] + 1) {
            return true;
        }
        return false;
    }

    /**
     * Difficulty 1 is open from the start; 2 to 4 open once either run has got past the matching
     * slotIndices entry.
     */
    public final boolean canAfford(byte level) {
        if (level == 2 && (player.reachedLevels[0] > LevelMap.slotIndices[0] || player.reachedLevels[1] > LevelMap.slotIndices[3])
                || level == 3 && (player.reachedLevels[0] > LevelMap.slotIndices[1] || player.reachedLevels[1] > LevelMap.slotIndices[4])
                || level == 4 && (player.reachedLevels[0] > LevelMap.slotIndices[2] || player.reachedLevels[1] > LevelMap.slotIndices[5])
                || level == 1) {
            return true;
        }
        return false;
    }

    /**
     * Moves to the next level; at 6 or 16 power counts 0 and 1 are set to 2, and that check runs
     * before listed levels not yet visited are skipped.
     */
    public final void advanceLevel() {
        LevelMap.levelIndex++;
        if (LevelMap.levelIndex == 6 || LevelMap.levelIndex == 16) {
            player.powerCounts[0] = 2;
            player.powerCounts[1] = 2;
        }
        for (byte b1 = 0; b1 < LevelMap.lockedLevels.length; b1++) {
            if (LevelMap.levelIndex == LevelMap.lockedLevels[b1] && !LevelMap.visitedFlags[b1]) {
                LevelMap.levelIndex++;
            }
        }
        LevelMap.stageIndex = (byte) (LevelMap.levelIndex - 1);
    }

    /**
     * Shows text value in the overlay state until run sees menuReady.
     */
    private final void setPendingState(byte value) {
        pendingState = value;
        state = stateOverlay;
    }

    /**
     * Select is offered only when both the chosen difficulty and level are allowed; otherwise only
     * back.
     */
    public final void refreshOptions() {
        byte level = (byte) (menuSettings[11] + 1);
        if (canAfford((byte) (menuSettings[19] + 1)) && canEnterLevel(level)) {
            softKeys = keysSelectBack;
            return;
        }
        softKeys = keysBackOnly;
    }

    /**
     * Computes shop prices and whether the selected item can be bought.
     */
    public final void updateOptions() {
        // Items 0 and 1 take a price from their table by count parity times defaultLevel; item 2
        // costs 50 times defaultLevel.
        player.prices[0] = LevelMap.firstItemPrices[player.powerCounts[0] % 2] * LevelMap.defaultLevel;
        player.prices[1] = LevelMap.secondItemPrices[player.powerCounts[1] % 2] * LevelMap.defaultLevel;
        player.prices[2] = 50 * LevelMap.defaultLevel;
        // An item at its cap gets -1: items 0 and 1 cap at 4, or 2 while defaultLevel is below 2;
        // with defaultLevel 1 and powerCounts[0] 2 the price is -1.
        player.prices[0] = player.powerCounts[0] < 4 && (player.powerCounts[0] < 2 || LevelMap.defaultLevel >= 2)
                ? player.prices[0] : -1;
        player.prices[1] = player.powerCounts[1] < 4 && (player.powerCounts[1] < 2 || LevelMap.defaultLevel >= 2)
                ? player.prices[1] : -1;
        player.prices[2] = player.powerCounts[2] >= 4 ? -1 : player.prices[2];
        // Selected item from byte 11, -33 to -31 giving 0 to 2.
        byte item = (byte) (currentMenu[11] - -33);
        // The buy key appears only for a positive price the player can pay.
        if (player.prices[item] > 0 && player.prices[item] <= Player2.money) {
            softKeys = keysBuy;
            return;
        }
        softKeys = keysBuyDisabled;
    }

    /**
     * Starts a scrolling banner: short text starts 5 pixels left of center, longer text at a
     * quarter of the width, and it runs for two frames per character.
     */
    public static final void showBanner(String text) {
        short length = (short) text.length();
        message = text;
        if (length < 10) {
            messageX = (short) (centerX - 5);
        } else {
            messageX = (short) (centerX >> 1);
        }
        bannerTotal = (short) (length * 2);
        bannerStep = 0;
    }

    /**
     * Draws the banner box and text each game frame until bannerStep reaches bannerTotal.
     */
    public final void drawMessage(Graphics graphics) {
        if (state == stateGame && bannerStep < bannerTotal) {
            graphics.setClip(0, 0, width, height);
            graphics.drawImage(messageImage, 15, 155, 20);
            graphics.setClip(15, 155, width - 32, 16);
            graphics.setColor(16776960);
            graphics.drawString(message, messageX, 158, 20);
            // Text moves 3 pixels left per frame inside the clipped box.
            messageX -= 3;
            bannerStep++;
        }
    }
}
