/*
 * Runs a ski-jumping game as a MIDlet on a 176x208 canvas. It forwards drawing, keys, softkeys and
 * ticks to the one root widget held in screenSlots, and loads assets lazily into fixed slot tables
 * on first use. Each screen is a frame widget with one child (menu, table, text view, input, hill
 * info, podium, loading bar or the game). A picked menu item or a softkey reaches handleAction
 * under the frame's owner id. That usually starts a fade whose end calls handleAction again with
 * target 24, which builds the next screen or drives a SkiJumpGame step. Loading screens drain a
 * 64-entry circular task queue one task per tick, and settings and the saved game live in two
 * record stores.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * One instance per run; almost all state is static, so the widgets, the layout helpers and the
 * SkiJumpGame callbacks share it without passing the MIDlet around.
 */
public final class SkiJumpMidlet extends MIDlet {
    /**
     * Set by the constructor so that the static exit path can call destroyApp and notifyDestroyed.
     */
    public static SkiJumpMidlet instance;
    public static GameCanvas canvas;
    /**
     * Only state 1 is acted on by draw, keyPressed, update and softkeyPressed. Before startApp
     * sets it, the canvas thread's calls do nothing.
     */
    public static int state;
    // three entries per image: signature, width, height
    private static int[] imageInfo = new int[78];
    /**
     * Slots 0 to 25 match resource ids one to one. Slots from 26 upward are handed out by
     * allocateImageSlot for patched images.
     */
    private static Image[] images = new Image[26];
    // four blocks of four fonts: state, spacing, line gap, glyph sheet
    private static int[] fontInfo = new int[16];
    /**
     * A null entry makes the font monospaced, with every glyph as wide as a glyph-sheet cell.
     * Otherwise the bytes give each glyph's advance width.
     */
    private static final byte[][] fontWidths = new byte[4][];
    /**
     * Maps a character code minus 32 to a glyph cell, read as an unsigned byte. A null map uses
     * the code minus 32 directly.
     */
    private static final byte[][] fontCharMap = new byte[4][];
    /**
     * Type per sound slot, as returned by detectSoundType. Zero means not loaded or not
     * recognised, and requireSound then tries loading again.
     */
    private static final byte[] soundTypes;
    /**
     * Holds a Sound for type 2 and a javax.microedition.media.Player for the other types, so every
     * use casts according to soundTypes.
     */
    private static final Object[] sounds;
    /**
     * Slot of the Player last started by playSound, or -1 after it is stopped.
     */
    private static int currentSound;
    /**
     * Two shorts per record: its length, then its offset into tableData for the same slot.
     */
    private static final short[][] tableIndex;
    private static final byte[][] tableData;
    // four entries per sprite: signature, width, height
    private static int[] spriteInfo;
    /**
     * Four shorts per frame: image width, image height, x offset and y offset of the frame's
     * reference point.
     */
    private static short[][] frameInfo;
    /**
     * One int per chunk read by readFrames, taken from the word that follows each chunk marker.
     */
    private static final int[][] frameChunkIds;
    private static final Image[][] frameImages;
    /**
     * Indexed by sheet slot (resource id minus 9). Together with sheetColumns it gives the grid
     * that initSheet divides the image into.
     */
    public static final int[] sheetRows;
    public static final int[] sheetColumns;
    // six entries per sheet: signature, columns, rows, cell width, cell height, image
    private static final int[] sheetInfo;
    /**
     * One root screen; -1 means none is shown. initScreens must set it before the first setScreen,
     * or the default 0 would make setScreen destroy widget 0.
     */
    private static int[] screenSlots;
    /**
     * Height kept free at the bottom for the softkey icons. contentHeight subtracts it from the
     * 208-pixel screen.
     */
    public static int bottomBarHeight;
    private static int softkeyBarHeight;
    /**
     * Eleven widget slots. Type 0 marks a free slot; 1 game, 2 menu, 3 frame, 4 text input, 5 text
     * view, 6 table, 7 hill info, 8 loading and 9 podium select the branches of the draw, key,
     * softkey and update switches.
     */
    public static final int[] widgetTypes;
    /**
     * The id passed to handleAction as the screen when the widget fires an action. createWidget
     * sets it to -1.
     */
    public static final int[] widgetOwners;
    /**
     * 0 draws the in-game progress screen on the menu background, 1 the white splash with image 0
     * used at boot.
     */
    private static int loadingStyle;
    /**
     * At most this many menu rows are drawn. menuTop moves so the selection stays inside them.
     */
    public static int menuVisibleRows;
    private static String[] menuLabels;
    private static int[] menuIds;
    private static int[] menuIcons;
    /**
     * Target row of the menu animation. Key presses may push it below 0 or past the last item;
     * every read goes through wrap.
     */
    private static int menuSelection;
    /**
     * First drawn row. It is not clamped and may go negative, and drawMenu wraps each index, so a
     * long menu scrolls round like a ring.
     */
    private static int menuTop;
    /**
     * Animated scroll position in 16.16 fixed point, moving toward menuSelection << 16 by
     * updateMenu.
     */
    private static int menuScroll;
    /**
     * Per widget, the action of the left [0] and right [1] softkey, or -1 when that softkey has
     * none.
     */
    private static int[][] softkeyActions;
    /**
     * Shared by every frame, not kept per frame. createFrame resets it to true and title to null,
     * so screens set them after createFrame.
     */
    public static boolean showLogo;
    public static String title;
    /**
     * The one widget a frame shows inside its chrome, or -1. Destroying the frame also destroys
     * it.
     */
    private static int[] childWidget;
    private static int[] podiumJumpers;
    /**
     * Selects medal sheet 18 instead of 17 for the podium cells.
     */
    private static boolean finalPodium;
    /**
     * When true, left and right keys step through hillIds and the title gets arrow marks.
     */
    private static boolean hillCycling;
    private static int hillIndex;
    private static String kPointText;
    private static int[] hillIds;
    private static String hillTitleFormat;
    private static int targetValue;
    private static String infoLine;
    private static String infoLine2;
    /**
     * 0 shows the hill record and its holder, 1 a target distance, and any other value the
     * WhiteJack total.
     */
    private static int infoMode;
    /**
     * Font index per row style: style 0 uses the plain font, styles 1 and 2 the bold one.
     */
    private static final int[] rowFontIndex;
    /**
     * Indexes 0 and 1 alternate for plain rows; styles 1 and 2 use indexes 2 and 3.
     */
    private static final int[] rowColors;
    private static int tableTop;
    private static int tableVisibleRows;
    private static int tableColumns;
    private static int tableRows;
    private static int tableHighlight;
    private static int[] rowIcons;
    private static int[] columnAlign;
    private static int[] columnX;
    private static int[] columnWidth;
    private static String[] columnTitles;
    private static String[][] cells;
    private static int[] rowStyles;
    /**
     * Set by createTable and setCell, cleared after drawTable recomputes visible rows and column
     * widths. Layout waits for the first draw because contentTop depends on the screen that is
     * shown.
     */
    private static boolean tableLayoutDirty;
    private static int tableWidth;
    /**
     * 0 spreads spare width over every column; 1 gives it to the odd-numbered columns only.
     */
    private static int tableLayoutMode;
    private static int rowHeight;
    private static int tableTicks;
    private static String[] pageTitles;
    private static String[] pageTexts;
    private static int pageIndex;
    /**
     * Line the text view scrolls toward. textScroll is the animated 16.16 position.
     */
    private static int textTargetLine;
    private static int textScroll;
    private static boolean textScrollable;
    private static int textAlign;
    /**
     * Multi-tap letters for digit keys 0 to 9, indexed by key code minus KEY_NUM0; the last
     * character of each string is the digit itself.
     */
    private static final String[] keyChars;
    private static int maxInputLength;
    /**
     * Text being typed. inputCursor equals its length when no character is pending, or points at
     * the last character while it can still be changed by tapping the same key.
     */
    private static StringBuffer inputBuffer;
    private static int inputCursor;
    private static String inputPrompt;
    /**
     * Ticks since the last digit key. Past 12, updateInput moves the cursor on, which fixes the
     * pending letter.
     */
    private static int inputIdleTicks;
    private static int cursorBlink;
    private static int inputAction;
    /**
     * Bit 1 enables the black block fade, bit 2 the title bar slide, bit 4 the border curtain and
     * softkey slide, and bit 8 the logo slide; isTransitionActive tests these bits.
     */
    private static int transitionFlags;
    private static int transitionDuration;
    /**
     * Screen id that startTransition hands to onAction when the fade-out finishes. It is always
     * 24, the dispatch branch of handleAction.
     */
    private static int transitionTarget;
    private static int transitionAction;
    /**
     * 0 idle, 1 revealing a new screen (progress falls from 65536 to 0), 2 hiding the current one
     * before transitionAction runs (progress rises from 0 to 65536).
     */
    private static int transitionPhase;
    /**
     * Milliseconds left in the current phase, counted down by updateTransition using the canvas
     * frame time.
     */
    private static int transitionTime;
    /**
     * Action ids for the main menu labels in the same order. Id 0 is left out when no saved game
     * exists.
     */
    private static final int[] mainMenuIds;
    private static final int[] pauseMenuIds;
    private static final int[] optionIds;
    private static int mainMenuWidget;
    private static int mainMenuSelection;
    private static int optionsWidget;
    private static int optionsSelection;
    private static int playersWidget;
    private static int modeWidget;
    private static int modeSelection;
    private static int nameInputWidget;
    private static int resultsTable;
    private static int standingsTable;
    private static int hillInfoWidget;
    private static int pauseMenuWidget;
    private static int pauseSelection;
    private static int editedPlayer;
    private static int currentMusic;
    private static int pendingSound;
    private static boolean soundEffectsOn;
    private static boolean musicOn;
    public static int savedMode;
    private static int musicContext;
    private static int musicTrack;
    /**
     * Circular buffer of load tasks; queueHead is the next task to run and queueTail the next free
     * entry. Head equal to tail means empty.
     */
    private static int[] loadQueue;
    private static int queueHead;
    private static int queueTail;
    /**
     * Tasks run since the last enqueue. drawLoading compares it with loadTotal to size the bar.
     */
    public static int loadedCount;
    public static int loadTotal;
    /**
     * Indexed by resource id. A path with ":n" selects entry n of a packed file, so ids 48 to 50
     * read entries 2, 0 and 1 of the same file.
     */
    private static final String[] resourcePaths;
    public static boolean soundOn;
    public static boolean optionFlag;
    /**
     * Levels 1 to 4, turned into a percentage by volumePercent. resetSettings and loadSettings
     * replace this initial value.
     */
    public static int volume;
    public static int playerCount;
    public static String[] playerNames;
    /**
     * Country flag cell per player, shown as a table row icon. -1 means no flag chosen yet.
     */
    public static int[] playerFlags;
    public static int textFont;
    public static int textAreaWidth;
    public static int textAreaHeight;
    /**
     * Characters of the text laid out by layoutText. Runs in textLines refer to it by start and
     * end index.
     */
    public static char[] textChars;
    /**
     * Top of each laid-out line in pixels from the top of the text.
     */
    public static int[] lineOffsets;
    /**
     * Scroll position in 16.16 fixed point, shifted right by 16 in drawText.
     */
    public static int textOffset;
    public static int textTotalHeight;
    public static int[][] textLines;
    private static int mapSheet;
    private static int mapColumns;
    private static int mapRows;
    /**
     * One byte per tile, row-major, mapColumns per row. 0 means empty and any other value n draws
     * cell n - 1 of mapSheet.
     */
    private static byte[] mapTiles;
    private static Random randomGenerator;

    static {
        int[] sineTable = {0, 1608, 3215, 4821, 6423, 8022, 9616, 11204, 12785, 14359, 15923, 17479, 19024, 20557, 22078,
                23586, 25079, 26557, 28020, 29465, 30893, 32302, 33692, 35061, 36409, 37736, 39039, 40319, 41575, 42806,
                44011, 45189, 46340, 47464, 48558, 49624, 50660, 51665, 52639, 53581, 54491, 55368, 56212, 57022, 57797,
                58538, 59243, 59913, 60547, 61144, 61705, 62228, 62714, 63162, 63571, 63943, 64276, 64571, 64826, 65043,
                65220, 65358, 65457, 65516, 65536};
        soundTypes = new byte[3];
        sounds = new Object[3];
        tableIndex = new short[2][];
        tableData = new byte[2][];
        spriteInfo = new int[52];
        frameInfo = new short[13][];
        frameChunkIds = new int[13][];
        frameImages = new Image[13][];
        // Grid of each sheet slot: slot 0 is 13 columns by 6 rows, slot 4 is 8 by 6, and
        // single-row sheets are strips.
        sheetRows = new int[]{6, 6, 1, 1, 6, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1};
        sheetColumns = new int[]{13, 13, 14, 14, 8, 2, 6, 10, 3, 3, 7, 2, 3, 3, 3, 2, 3};
        sheetInfo = new int[102];
        screenSlots = new int[1];
        widgetTypes = new int[11];
        widgetOwners = new int[11];
        // Two actions per widget slot; createFrame resets both to -1 for the frame it creates.
        softkeyActions = new int[11][2];
        childWidget = new int[11];
        rowFontIndex = new int[]{0, 1, 1};
        rowColors = new int[]{27797, 31399, 17246, 13384};
        keyChars = new String[]{" 0", ".,1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
        mainMenuIds = new int[]{0, 2, 4, 5, 3, 6, 7, 10};
        pauseMenuIds = new int[]{0, 3, 6, 10};
        optionIds = new int[]{21, 23};
        // -1 marks no music selected, so the first playMusic call with a real id always starts it.
        currentMusic = -1;
        pendingSound = -1;
        // 64 entries, the modulus used by enqueue and processQueue.
        loadQueue = new int[64];
        resourcePaths = new String[]{"/a", "/b", "/c", "/d", "/e", "/f", "/g", "/h", "/i", "/j", "/k", "/l", "/m", "/n", "/o",
                "/p", "/q", "/r", "/s", "/t", "/u", "/v", "/w", "/x", "/y", "/z", "/0", "/1", "/2", "/3", "/4", "/5",
                "/6", "/7", "/8", "/9", "/!", "/_", "/$", "/@", "/ab", "", "", "", "", "/bb", "/cb", "/db", "/eb:2",
                "/eb:0", "/eb:1", "/fb", "/gb", "/hb", "/ib"};
        // Four player slots; resetSettings and loadSettings fill names and flags for all four even
        // when fewer play.
        volume = 4;
        playerNames = new String[4];
        playerFlags = new int[4];
        randomGenerator = new Random();
    }

    public SkiJumpMidlet() {
        instance = this;
    }

    /**
     * The first call builds everything. initScreens runs before boot because boot shows a screen
     * and setScreen relies on screenSlots[0] being -1. State 1 is set last, after the canvas
     * starts, so no tick reaches the widgets before the loading screen exists. Later calls come
     * after a pause and only make the canvas current again and resume it.
     */
    public final void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
            initScreens();
            boot();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
            setState(1);
            return;
        }
        Display.getDisplay(this).setCurrent(canvas);
        canvas.resume();
    }

    /**
     * Delegates to the canvas; no screen or sound state changes here.
     */
    public final void pauseApp() {
        if (canvas != null) {
            GameCanvas.pause();
        }
    }

    /**
     * Stops all sound slots before the MIDlet is destroyed so no Player keeps playing during
     * shutdown.
     */
    private static void exit() {
        stopAllSounds();
        instance.destroyApp(false);
        instance.notifyDestroyed();
    }

    public final void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stop();
        }
    }

    private static int getState() {
        return state;
    }

    private static void setState(int state) {
        SkiJumpMidlet.state = state;
    }

    /**
     * Draws the current screen and any fade over it while in state 1; other states draw nothing.
     */
    public static final void draw(Graphics graphics) {
        switch (getState()) {
            case 1:
                drawScreens(graphics);
                break;
            default:
                break;
        }
    }

    public static final void keyPressed(int keyCode) {
        if (getState() == 1) {
            dispatchKey(keyCode);
        }
    }

    /**
     * One game tick: transition timing and the root widget update first, then any queued sound
     * effect.
     */
    public static final void update() {
        if (getState() == 1) {
            updateScreens();
            playPendingSound();
        }
    }

    public static final void softkeyPressed(int softkey) {
        if (getState() == 1) {
            dispatchSoftkey(softkey);
        }
    }

    /**
     * Writes the length, or -1 for null, then the elements from last to first. readStrings fills
     * from the last index down, so {"a","b"} is written as 2,"b","a" and read back as {"a","b"}.
     */
    public static final void writeStrings(DataOutputStream stream, String[] values) {
        try {
            if (values == null) {
                stream.writeInt(-1);
                return;
            }
            stream.writeInt(values.length);
            int index = values.length;
            while (--index >= 0) {
                stream.writeUTF(values[index]);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Same layout as writeStrings with ints: {1,2,3} is written as 3,3,2,1. Any IOException is
     * rethrown unchecked through sneakyThrow.
     */
    public static final void writeInts(DataOutputStream stream, int[] values) {
        try {
            if (values == null) {
                stream.writeInt(-1);
                return;
            }
            stream.writeInt(values.length);
            int index = values.length;
            while (--index >= 0) {
                stream.writeInt(values[index]);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Reverse of writeStrings. A negative count returns null, matching the -1 written for a null
     * array.
     */
    public static final String[] readStrings(DataInputStream stream) {
        try {
            int count;
            if ((count = stream.readInt()) < 0) {
                return null;
            }
            String[] values;
            int index = (values = new String[count]).length;
            while (--index >= 0) {
                values[index] = stream.readUTF();
            }
            return values;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Reverse of writeInts; elements are stored from the last index down so the original order is
     * restored.
     */
    public static final int[] readInts(DataInputStream stream) {
        try {
            int count;
            if ((count = stream.readInt()) < 0) {
                return null;
            }
            int[] values = new int[count];
            int index = count;
            while (--index >= 0) {
                values[index] = stream.readInt();
            }
            return values;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns a new array of the given length. A shorter length truncates and a longer one pads
     * with zeros, so copyOf({4,5}, 3) gives {4,5,0}.
     */
    public static final int[] copyOf(int[] source, int length) {
        int[] copy = new int[length];
        System.arraycopy(source, 0, copy, 0, Math.min(source.length, length));
        return copy;
    }

    private static Image[] copyOf(Image[] source, int length) {
        Image[] copy = new Image[length];
        System.arraycopy(source, 0, copy, 0, Math.min(source.length, length));
        return copy;
    }

    private static int[][] copyOf(int[][] source, int length) {
        int[][] copy = new int[length][];
        System.arraycopy(source, 0, copy, 0, Math.min(source.length, length));
        return copy;
    }

    /**
     * A copy of the same length.
     */
    public static final int[] copyOf(int[] source) {
        return copyOf(source, source.length);
    }

    /**
     * Sets every element and returns the same array so calls can be chained.
     */
    public static final int[] fill(int[] values, int value) {
        int index = values.length;
        while (--index >= 0) {
            values[index] = value;
        }
        return values;
    }

    /**
     * Swaps ends inward; with an odd length the middle element swaps with itself, so {1,2,3}
     * becomes {3,2,1}.
     */
    public static final void reverse(int[] values) {
        int high = values.length - 1;
        for (int low = 0; high >= low; low++, high--) {
            int swap = values[low];
            values[low] = values[high];
            values[high] = swap;
        }
    }

    /**
     * Sorts an index array so that keys[order[i]] ascends over the whole array. The keys array
     * itself is not changed.
     */
    public static final void sortByKey(int[] order, int[] keys) {
        sortByKey(order, keys, 0, order.length);
    }

    /**
     * Exchange sort over [from, to): each pass fixes the smallest key at position outer by
     * swapping with any later entry that has a smaller key. With order {0,1,2} and keys {5,1,3},
     * outer 0 swaps with index 2 and then with index 1, giving {1,2,0}, whose keys are 1, 3, 5.
     * Equal keys are never swapped, and the cost grows with the square of the length.
     */
    private static void sortByKey(int[] order, int[] keys, int from, int to) {
        int outer = to;
        while (--outer >= from) {
            int inner = to;
            while (--inner > outer) {
                if (keys[order[outer]] > keys[order[inner]]) {
                    int swap = order[outer];
                    order[outer] = order[inner];
                    order[inner] = swap;
                }
            }
        }
    }

    /**
     * Draws a width by height piece of an image at srcX, srcY by clipping to the destination
     * rectangle and drawing the whole image shifted so the piece lands inside the clip. The anchor
     * is applied to the untransformed width and height. Quarter-turn transforms swap the clip
     * size. The caller's clip is saved and restored, so nested clips stay intact.
     */
    private static void drawRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
        int left = alignX(x, width, anchor);
        int top = alignY(y, height, anchor);
        int regionWidth = transformedWidth(width, height, transform);
        int regionHeight = transformedHeight(width, height, transform);
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        if (transform == 0) {
            // With no transform an ordinary clipped draw is enough: the image is placed at left -
            // srcX so the source piece falls on left, top.
            graphics.clipRect(left, top, regionWidth, regionHeight);
            graphics.drawImage(image, left - srcX, top - srcY, 20);
        } else {
            // The transformed path draws through DirectGraphics and adds the translation to the
            // clip rectangle. regionOffsetX/Y give where the piece sits inside the transformed
            // image.
            graphics.clipRect(left + graphics.getTranslateX(), top + graphics.getTranslateY(), regionWidth, regionHeight);
            directGraphics.drawImage(image, left - regionOffsetX(srcX, srcY, width, height, image.getWidth(), image.getHeight(), transform),
                    top - regionOffsetY(srcX, srcY, width, height, image.getWidth(), image.getHeight(), transform), 20, nokiaTransform(transform));
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Sets the colour and fills, so callers don't need a separate setColor.
     */
    public static final void fillRect(Graphics graphics, int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    /**
     * Decodes the bytes into image slot slot and records its size. The -1 signature is written
     * last, so drawImage draws the slot whole.
     */
    private static final void setImage(int slot, byte[] data, int offset, int length) {
        int base = 3 * slot;
        images[slot] = createImage(data, offset, length);
        imageInfo[1 + base] = images[slot].getWidth();
        imageInfo[2 + base] = images[slot].getHeight();
        imageInfo[0 + base] = -1;
    }

    /**
     * Reads the four-byte signature first so it can be kept in imageInfo, then rebuilds the full
     * file by writing those bytes back in front of the rest of the stream before decoding.
     * setImage then replaces the stored signature with -1.
     */
    private static final void loadImage(int slot, InputStream stream) throws IOException {
        int signature = readInt(stream);
        imageInfo[0 + 3 * slot] = signature;
        byte[] data = concat(new byte[]{(byte) ((signature & ~0xffffff) >> 24), (byte) ((signature & 0xff0000) >> 16),
                (byte) ((signature & 0xff00) >> 8), (byte) ((signature & 0xff) >> 0)}, stream);
        setImage(slot, data, 0, data.length);
    }

    /**
     * Puts a patched copy of resource id into a newly allocated slot of 26 or above, so the plain
     * image at slot id stays untouched.
     */
    private static int loadPatchedImage(int id, byte[] header) {
        int slot;
        loadPatchedImage(slot = allocateImageSlot(), id, header);
        return slot;
    }

    /**
     * Any failure while opening or decoding is swallowed and the slot stays as it was.
     */
    private static final void loadPatchedImage(int slot, int id, byte[] header) {
        try {
            InputStream stream = openResource(id);
            patchImage(slot, stream, header);
            stream.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Reads the whole resource, overwrites part of it and decodes the result. The precondition is
     * that the data is at least 41 + header.length bytes long.
     */
    private static final void patchImage(int slot, InputStream stream, byte[] header) throws IOException {
        byte[] data = readAll(stream);
        // the header overwrites the bytes starting at offset 41
        int position = 41 + header.length;
        int index = header.length;
        while (--index >= 0) {
            position--;
            data[position] = header[index];
        }
        setImage(slot, data, 0, data.length);
    }

    /**
     * Errors are swallowed. A failure after loadImage has read the signature leaves that signature
     * stored without an image.
     */
    private static final void loadImageResource(int slot, int id) {
        try {
            InputStream stream = openResource(id);
            loadImage(slot, stream);
            stream.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Image slots 0 to 25 are the resource ids themselves.
     */
    private static int loadImageSlot(int id) {
        int slot;
        loadImageResource(slot = id - 0, id);
        return slot;
    }

    /**
     * Looks for a free slot from 26 upward. When none is free, both arrays double and the old
     * capacity is returned as the new slot. On the first call capacity is 26, so the loop stops at
     * once, the arrays grow to 52 slots and 26 is returned. setImage then marks it with -1, so the
     * next call returns 27.
     */
    private static final int allocateImageSlot() {
        int slot = 26;
        int capacity = imageInfo.length / 3;
        for (; capacity != slot && slot < capacity && imageInfo[0 + slot * 3] != 0; slot++) {}
        if (slot < capacity) {
            return slot;
        }
        imageInfo = copyOf(imageInfo, imageInfo.length << 1);
        images = copyOf(images, images.length << 1);
        return capacity;
    }

    /**
     * Width recorded at decode time; it reads 0 for a slot that was never loaded.
     */
    public static final int imageWidth(int slot) {
        return imageInfo[1 + 3 * slot];
    }

    public static final int imageHeight(int slot) {
        return imageInfo[2 + 3 * slot];
    }

    private static Image image(int slot) {
        return images[slot];
    }

    /**
     * A slot whose signature is not one of the three whole-image cases goes through the clipped
     * region path with the full image size and no transform.
     */
    public static final void drawImage(int slot, Graphics graphics, int x, int y, int anchor) {
        int base = 3 * slot;
        // PNG and JPEG signatures and images built in memory are drawn whole
        if (imageInfo[0 + base] != -1991225785 && imageInfo[0 + base] != -2555936 && imageInfo[0 + base] != -1) {
            drawImageRegion(slot, graphics, 0, 0, imageInfo[1 + base], imageInfo[2 + base], x, y, anchor);
            return;
        }
        graphics.drawImage(image(slot), x, y, anchor);
    }

    private static void drawImageRegion(int slot, Graphics graphics, int srcX, int srcY, int width, int height, int x, int y, int anchor) {
        drawImageRegion(slot, graphics, srcX, srcY, width, height, 0, x, y, anchor);
    }

    public static final void drawImageRegion(int slot, Graphics graphics, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
        drawRegion(graphics, image(slot), srcX, srcY, width, height, transform, x, y, anchor);
    }

    /**
     * Loads slot id on first use and returns the slot; image ids and slots are the same.
     */
    public static final int requireImage(int id) {
        int slot = id - 0;
        if (imageInfo[0 + slot * 3] == 0) {
            loadImageResource(slot, id);
        }
        return slot;
    }

    /**
     * Glyph widths and map come from separate resources, and the glyph images come from a sheet
     * whose cell grid gives the cell size. The ready marker -2 is written last, after the sheet is
     * loaded.
     */
    private static void initFont(int slot, int sheetId, int spacing, int lineGap, byte[] widths, byte[] charMap) {
        fontInfo[4 + slot] = spacing;
        fontInfo[8 + slot] = lineGap;
        fontWidths[slot] = widths;
        fontCharMap[slot] = charMap;
        fontInfo[12 + slot] = loadGlyphSheet(sheetId);
        fontInfo[0 + slot] = -2;
    }

    /**
     * When the resource stream opens, it is only closed again. initFontResource runs when
     * openResource returns null.
     */
    private static final void loadFont(int slot, int id) {
        try {
            InputStream stream;
            if ((stream = openResource(id)) != null) {
                stream.close();
                return;
            }
            initFontResource(slot, id);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Returns 0 for a font that is not ready, which makes the width and height of its text 0.
     */
    private static final int fontCellWidth(int font) {
        if (fontInfo[0 + font] == -2) {
            return cellWidth(fontInfo[12 + font]);
        }
        return 0;
    }

    private static final int fontCellHeight(int font) {
        if (fontInfo[0 + font] == -2) {
            return cellHeight(fontInfo[12 + font]);
        }
        return 0;
    }

    /**
     * For a variable-width font, the spacing is added between characters only. "ab" with widths 5
     * and 6 and spacing -1 gives 5 + 6 - 1 = 10. A monospaced font returns length times cell width
     * and ignores the spacing.
     */
    public static final int stringWidth(int font, String text) {
        if (fontWidths[font] == null) {
            return text.length() * fontCellWidth(font);
        }
        int width = (text.length() - 1) * fontInfo[4 + font];
        int index = text.length();
        while (--index >= 0) {
            width += charWidth(font, text.charAt(index));
        }
        return width;
    }

    /**
     * Unlike stringWidth, this adds the spacing once per character, matching how drawChars
     * advances x after every glyph. drawText uses it to move from one run to the next.
     */
    private static int charsWidth(int font, char[] chars, int from, int to) {
        if (fontWidths[font] == null) {
            return (to - from) * fontCellWidth(font);
        }
        int width = (to - from) * fontInfo[4 + font];
        int index = to;
        while (--index >= from) {
            width += charWidth(font, chars[index]);
        }
        return width;
    }

    /**
     * Characters with no glyph count as width 0.
     */
    private static int charWidth(int font, char ch) {
        if (fontWidths[font] == null) {
            return fontCellWidth(font);
        }
        int glyph;
        if ((glyph = glyphIndex(font, ch)) != -1) {
            return fontWidths[font][glyph];
        }
        return 0;
    }

    public static final int fontHeight(int font) {
        return fontCellHeight(font);
    }

    private static int fontSpacing(int font) {
        return fontInfo[4 + font];
    }

    private static int fontLineGap(int font) {
        return fontInfo[8 + font];
    }

    /**
     * A character below space yields -1, as does a code past the end of the map. Without a map,
     * any character from space upward maps to its code minus 32.
     */
    private static final int glyphIndex(int font, char ch) {
        int code = ch - 32;
        if (fontCharMap[font] != null) {
            if (code >= 0 && code < fontCharMap[font].length) {
                return fontCharMap[font][code] & 0xff;
            }
            return -1;
        }
        if (code >= 0) {
            return code;
        }
        return -1;
    }

    /**
     * The anchor bits follow the Graphics constants: RIGHT (8) and HCENTER (1) shift x by the full
     * or half string width, and BOTTOM (0x20), BASELINE (0x40) and VCENTER (2) shift y. Each glyph
     * is drawn from its cell's top-left corner. Characters without a glyph, or any text in a font
     * that is not ready, leave x unchanged.
     */
    public static final void drawString(int font, Graphics graphics, String text, int x, int y, int anchor) {
        if ((anchor & 8) != 0) {
            x -= stringWidth(font, text);
        } else if ((anchor & 1) != 0) {
            x -= stringWidth(font, text) >> 1;
        }
        if ((anchor & 0x20) != 0) {
            y -= fontHeight(font);
        } else if ((anchor & 0x40) != 0) {
            y -= fontLineGap(font);
        } else if ((anchor & 2) != 0) {
            y -= fontHeight(font) >> 1;
        }
        int ready = fontInfo[0 + font] == -2 ? 1 : 0;
        int sheet = fontInfo[12 + font];
        int spacing = fontInfo[4 + font];
        int length = text.length();
        for (int i = 0; i < length; i++) {
            int glyph;
            if ((glyph = glyphIndex(font, text.charAt(i))) != -1 && ready != 0) {
                drawCell(sheet, graphics, glyph, x, y);
                if (fontWidths[font] == null) {
                    x += fontCellWidth(font) + spacing;
                } else {
                    x += fontWidths[font][glyph] + spacing;
                }
            }
        }
    }

    /**
     * Draws chars[from, to) from x, y as the top-left corner with no anchor handling; used by
     * drawText run by run.
     */
    private static void drawChars(int font, Graphics graphics, char[] chars, int from, int to, int x, int y) {
        int ready = fontInfo[0 + font] == -2 ? 1 : 0;
        int sheet = fontInfo[12 + font];
        int spacing = fontInfo[4 + font];
        for (int i = from; i < to; i++) {
            int glyph;
            if ((glyph = glyphIndex(font, chars[i])) != -1 && ready != 0) {
                drawCell(sheet, graphics, glyph, x, y);
                if (fontWidths[font] == null) {
                    x += fontCellWidth(font) + spacing;
                } else {
                    x += fontWidths[font][glyph] + spacing;
                }
            }
        }
    }

    /**
     * Font ids 41 to 44 become slots 0 to 3, loaded on first request.
     */
    public static final int requireFont(int id) {
        int slot = id - 41;
        if (fontInfo[0 + slot] == 0) {
            loadFont(slot, id);
        }
        return slot;
    }

    /**
     * Big-endian four bytes. At end of stream read() returns -1, which the mask turns into 0xff,
     * so a short stream yields bytes of 255 instead of an exception.
     */
    private static int readInt(InputStream stream) throws IOException {
        return (stream.read() & 0xff) << 24 | (stream.read() & 0xff) << 16 | (stream.read() & 0xff) << 8
                | stream.read() & 0xff;
    }

    private static Image createImage(byte[] data, int offset, int length) {
        return Image.createImage(data, offset, length);
    }

    /**
     * RIGHT moves x left by the full width and HCENTER by half; otherwise x is the left edge.
     */
    private static int alignX(int x, int width, int anchor) {
        if ((anchor & 8) != 0) {
            x -= width;
        } else if ((anchor & 1) != 0) {
            x -= width / 2;
        }
        return x;
    }

    /**
     * BOTTOM moves y up by the full height and VCENTER by half; otherwise y is the top edge.
     */
    private static int alignY(int y, int height, int anchor) {
        if ((anchor & 0x20) != 0) {
            y -= height;
        } else if ((anchor & 2) != 0) {
            y -= height / 2;
        }
        return y;
    }

    /**
     * Horizontal position of the source piece inside the transformed image, so the whole image can
     * be drawn that far to the left. For code 2, a 100-wide image with a piece at srcX 10 and 20
     * wide gives 100 - 10 - 20 = 70, because flipping puts that piece at 70 to 90.
     */
    private static int regionOffsetX(int srcX, int srcY, int width, int height, int imageWidth, int imageHeight, int transform) {
        switch (transform) {
            case 2:
            case 3:
                return imageWidth - srcX - width;
            case 4:
            case 6:
                return srcY;
            case 5:
            case 7:
                return imageHeight - srcY - height;
            default:
                return srcX;
        }
    }

    /**
     * Vertical counterpart of regionOffsetX for the same transform codes; code 3 mirrors srcY
     * against the image height.
     */
    private static int regionOffsetY(int srcX, int srcY, int width, int height, int imageWidth, int imageHeight, int transform) {
        switch (transform) {
            case 3:
                return imageHeight - srcY - height;
            case 5:
                return srcX;
            case 6:
                return imageWidth - srcX - width;
            default:
                return srcY;
        }
    }

    /**
     * Codes 4 to 7 turn the image a quarter turn, so the drawn width is the source height.
     */
    private static int transformedWidth(int width, int height, int transform) {
        switch (transform) {
            case 4:
            case 5:
            case 6:
            case 7:
                return height;
            default:
                return width;
        }
    }

    /**
     * Codes 4 to 7 turn the image a quarter turn, so the drawn height is the source width.
     */
    private static int transformedHeight(int width, int height, int transform) {
        switch (transform) {
            case 4:
            case 5:
            case 6:
            case 7:
                return width;
            default:
                return height;
        }
    }

    /**
     * Turns the local transform code into a DirectGraphics manipulation value, which combines a
     * flip flag with a rotation in degrees.
     */
    private static int nokiaTransform(int transform) {
        switch (transform) {
            case 1:
                return DirectGraphics.FLIP_HORIZONTAL | 180;
            case 2:
                return DirectGraphics.FLIP_HORIZONTAL;
            case 3:
                return 180;
            case 4:
                return DirectGraphics.FLIP_VERTICAL | 90;
            case 5:
                return 270;
            case 6:
                return 90;
            case 7:
                return DirectGraphics.FLIP_VERTICAL | 270;
            default:
                return 0;
        }
    }

    /**
     * Clears the low 15 bits. In 16.16 fixed point this rounds down to a multiple of one half:
     * 110000 (about 1.68) becomes 98304 (1.5). Negative values round toward minus infinity.
     */
    public static final int floorHalf(int value) {
        return value >> 15 << 15;
    }

    /**
     * 16.16 multiply through a long so the 48-bit product doesn't overflow: 131072 (2.0) times
     * 98304 (1.5) gives 196608 (3.0).
     */
    public static final int fixedMul(int value, int factor) {
        return (int) ((long) value * factor >> 16);
    }

    /**
     * 16.16 divide; shifting the dividend in a long keeps the fraction. 65536 / 131072 gives 32768
     * (0.5). A zero divisor throws ArithmeticException.
     */
    public static final int fixedDiv(int value, int divisor) {
        return (int) (((long) value << 16) / divisor);
    }

    /**
     * Linear interpolation with a 16.16 amount: 0 returns from and 65536 returns to. lerp(10, 20,
     * 32768) gives 15. The transitions and fades use it to slide and blend.
     */
    public static final int lerp(int from, int to, int amount) {
        return from + (int) ((long) (to - from) * amount >> 16);
    }

    /**
     * Formats a 16.16 value with a fixed count of decimals, truncating. 98304 with one decimal
     * gives "1.5" and 70000 gives "1.0". The sign comes from the original value, so -32768 gives
     * "-0.5". The fraction is scaled as scale * (abs & 0xffff) / 65536 and padded with leading
     * zeros to the decimal count.
     */
    public static final String fixedToString(int value, int decimals) {
        StringBuffer buffer = new StringBuffer();
        if (value < 0) {
            buffer.append('-');
        }
        int abs = Math.abs(value);
        buffer.append(abs / 65536);
        if (decimals > 0) {
            int scale = 1;
            for (int i = 0; i < decimals; i++) {
                scale *= 10;
            }
            buffer.append('.').append(padLeft(Integer.toString(scale * (abs & 0xffff) / 65536), decimals, '0'));
        }
        return buffer.toString();
    }

    /**
     * Failure leaves the sound slot null. The type value 1 passed to Sound is fixed here for every
     * type-2 resource.
     */
    private static final void createNokiaSound(int slot, byte[] data) {
        try {
            sounds[slot] = new Sound(data, 1);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Reads the whole resource into memory, because the Sound class is built from a byte array.
     */
    private static final void loadNokiaSound(int slot, int id) {
        createNokiaSound(slot, resourceBytes(id));
    }

    /**
     * The opened stream is handed to the Player and not closed here. A failure leaves the slot
     * null.
     */
    private static final void createPlayer(int slot, int id, String contentType) {
        try {
            Player player = Manager.createPlayer(openResource(id), contentType);
            sounds[slot] = player;
            return;
        } catch (Exception e) {
            return;
        }
    }

    // recognises MIDI, Nokia ringtone, WAV and AMR headers
    private static byte detectSoundType(InputStream stream) throws IOException {
        // Reads the first four bytes as one big-endian int. The second test masks off the low
        // byte, so only the first three bytes must match. Anything unrecognised gives 0.
        int header;
        if ((header = new DataInputStream(stream).readInt()) == 1297377380) {
            return 1;
        }
        if ((header & ~0xff) == 38418944) {
            return 2;
        }
        if (header == 1380533830) {
            return 4;
        }
        if (header == 589381965) {
            return 6;
        }
        return 0;
    }

    /**
     * The resource is opened once to sniff the header and once more to build the sound, because
     * the first stream has already consumed four bytes. The type is stored even when creating the
     * sound failed, so such a slot is not retried.
     */
    private static void loadSound(int slot, int id) {
        try {
            byte type;
            InputStream stream = openResource(id);
            type = detectSoundType(stream);
            stream.close();
            switch (type) {
                case 2:
                    loadNokiaSound(slot, id);
                    break;
                default:
                    if (type == 1) {
                        createPlayer(slot, id, "audio/midi");
                        break;
                    }
                    if (type == 4) {
                        createPlayer(slot, id, "audio/x-wav");
                        break;
                    }
                    if (type == 6) {
                        createPlayer(slot, id, "audio/amr");
                    }
                    break;
            }
            soundTypes[slot] = type;
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Only Player slots update currentSound. For Sound slots a repeat of -1 becomes 0 before
     * reaching play. Every error is swallowed, so a missing or mismatched sound plays nothing.
     */
    private static final void playSound(int slot, int loops) {
        switch (soundTypes[slot]) {
            case 2:
                if (currentSound >= 0 && sounds[currentSound] != null && soundTypes[currentSound] != 2 && slot != currentSound) {
                    currentSound = -1;
                }
                try {
                    ((Sound) sounds[slot]).play(loops == -1 ? 0 : loops);
                    return;
                } catch (Exception e) {
                    return;
                }
            default:
                try {
                    if (currentSound >= 0 && sounds[currentSound] != null && slot != currentSound) {
                        currentSound = -1;
                    }
                    // A started Player refuses setLoopCount with an IllegalStateException, so it
                    // is stopped first. That also rewinds nothing: the Player resumes from where
                    // it stopped.
                    try {
                        ((Player) sounds[slot]).stop();
                    } catch (Exception e) {}
                    // Loop count -1 requests endless looping, which updateMusic uses for music
                    // tracks.
                    try {
                        ((Player) sounds[slot]).setLoopCount(loops);
                    } catch (Exception e) {}
                    ((Player) sounds[slot]).start();
                    currentSound = slot;
                    return;
                } catch (Exception e) {
                    return;
                }
        }
    }

    private static void startSound(int slot, int loops) {
        playSound(slot, loops);
    }

    private static void playOnce(int slot) {
        startSound(slot, 1);
    }

    /**
     * Stops a slot of either kind and clears currentSound when it points at this slot.
     */
    private static void stopSound(int slot) {
        switch (soundTypes[slot]) {
            case 2:
                if (sounds[slot] != null) {
                    ((Sound) sounds[slot]).stop();
                }
                break;
            default:
                if (sounds[slot] != null) {
                    try {
                        ((Player) sounds[slot]).stop();
                    } catch (Exception e) {}
                }
                break;
        }
        if (currentSound == slot) {
            currentSound = -1;
        }
    }

    /**
     * Walks slots 2, 1 and 0; there are exactly three sound slots.
     */
    public static final void stopAllSounds() {
        int slot = 3;
        while (--slot >= 0) {
            stopSound(slot);
        }
    }

    /**
     * The Player is realized first because a Player in the UNREALIZED state throws on getControl.
     * The level is a 0 to 100 percentage. Sound slots fail the cast and the exception is
     * swallowed.
     */
    private static void setVolume(int slot, int level) {
        try {
            Player player = (Player) sounds[slot];
            player.realize();
            VolumeControl control;
            if ((control = (VolumeControl) player.getControl("VolumeControl")) != null) {
                control.setLevel(level);
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Sound ids 48 to 50 map to slots 0 to 2 and load on first request.
     */
    private static int requireSound(int id) {
        int slot = id - 48;
        if (soundTypes[slot] == 0) {
            loadSound(slot, id);
        }
        return slot;
    }

    /**
     * Reads a record count, the data size, then two unsigned shorts per record (length, offset),
     * then the data. A header of 3 records and 40 data bytes reads 6 shorts and then 40 bytes.
     */
    private static final void loadTable(int slot, InputStream stream) throws IOException {
        DataInputStream input = new DataInputStream(stream);
        tableIndex[slot] = new short[input.readUnsignedShort() << 1];
        tableData[slot] = new byte[input.readUnsignedShort()];
        for (int i = 0; i < tableIndex[slot].length; i++) {
            tableIndex[slot][i] = (short) input.readUnsignedShort();
        }
        input.readFully(tableData[slot]);
    }

    private static final void loadTableResource(int slot, int id) {
        try {
            InputStream stream = openResource(id);
            loadTable(slot, stream);
            stream.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Length of a record, from the first short of its index pair.
     */
    public static final int tableLength(int slot, int entry) {
        return tableIndex[slot][entry << 1];
    }

    /**
     * Byte offset within a record, added to the record's offset from the second short of its pair.
     */
    public static final int tableByte(int slot, int entry, int offset) {
        return tableData[slot][tableIndex[slot][(entry << 1) + 1] + offset];
    }

    /**
     * Table ids 39 and 40 map to slots 0 and 1.
     */
    public static final int requireTable(int id) {
        int slot = id - 39;
        if (tableIndex[slot] == null) {
            loadTableResource(slot, id);
        }
        return slot;
    }

    /**
     * Appends one chunk of frames to a sprite, growing the three per-sprite arrays by copying.
     * Each frame in the stream is a signed byte x offset, a signed byte y offset, an int length
     * and that many image bytes. Width and height come from the decoded image, not the stream.
     * Errors are rethrown unchecked.
     */
    private static final void readFrames(int slot, DataInputStream stream, int count) {
        try {
            int oldImages = frameImages[slot] != null ? frameImages[slot].length : 0;
            int oldInfo = frameInfo[slot] != null ? frameInfo[slot].length : 0;
            int oldChunks = frameChunkIds[slot] != null ? frameChunkIds[slot].length : 0;
            if (frameImages[slot] == null) {
                frameImages[slot] = new Image[count];
                frameInfo[slot] = new short[count << 2];
                // The first chunk gets a one-entry chunk id array, so oldChunks is 0 and the id
                // below fills index 0; later chunks grow it by one.
                frameChunkIds[slot] = new int[1];
            } else {
                Image[] grownImages = new Image[oldImages + count];
                System.arraycopy(frameImages[slot], 0, grownImages, 0, oldImages);
                frameImages[slot] = grownImages;
                short[] grownInfo = new short[oldInfo + (count << 2)];
                System.arraycopy(frameInfo[slot], 0, grownInfo, 0, oldInfo);
                frameInfo[slot] = grownInfo;
                int[] grownChunks = new int[oldChunks + 1];
                System.arraycopy(frameChunkIds[slot], 0, grownChunks, 0, oldChunks);
                frameChunkIds[slot] = grownChunks;
            }
            frameChunkIds[slot][oldChunks] = stream.readInt();
            for (int frame = 0; frame < count; frame++) {
                frameInfo[slot][oldInfo + (frame << 2) + 2] = stream.readByte();
                frameInfo[slot][oldInfo + (frame << 2) + 3] = stream.readByte();
                byte[] data = new byte[stream.readInt()];
                stream.readFully(data);
                frameImages[slot][oldImages + frame] = createImage(data, 0, data.length);
                frameInfo[slot][oldInfo + (frame << 2) + 0] = (short) frameImages[slot][oldImages + frame].getWidth();
                frameInfo[slot][oldInfo + (frame << 2) + 1] = (short) frameImages[slot][oldImages + frame].getHeight();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The header gives the frame count per chunk and the sprite's full width and height. Chunks
     * keep coming while the marker matches; any other int ends the loop. End of stream throws
     * EOFException, which loadSpriteResource swallows.
     */
    private static final void loadSprite(int slot, InputStream stream) throws IOException {
        DataInputStream input;
        int frameCount = (input = new DataInputStream(stream)).readUnsignedShort();
        spriteInfo[1 + (slot << 2)] = input.readUnsignedShort();
        spriteInfo[2 + (slot << 2)] = input.readUnsignedShort();
        // every "FDAT" chunk carries another set of frames
        while (input.readInt() == 1178878292) {
            readFrames(slot, input, frameCount);
        }
    }

    /**
     * The signature is stored before anything else. A resource without the sprite signature keeps
     * that value but gets no frames, and requireSprite won't retry it.
     */
    private static final void loadSpriteResource(int slot, int id) {
        try {
            InputStream stream = openResource(id);
            spriteInfo[0 + (slot << 2)] = readInt(stream);
            if (spriteInfo[0 + (slot << 2)] == 1397772851) {
                loadSprite(slot, stream);
            }
            stream.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * x, y is the sprite's reference point. The frame is drawn up and to the left of it by the
     * offsets read from the frame data.
     */
    public static final void drawSpriteFrame(int slot, Graphics graphics, int frame, int x, int y) {
        if (spriteInfo[0 + (slot << 2)] == 1397772851) {
            int left = x - frameInfo[slot][(frame << 2) + 2];
            int top = y - frameInfo[slot][(frame << 2) + 3];
            graphics.drawImage(frameImages[slot][frame], left, top, 20);
            return;
        }
        drawSpriteFrame(slot, graphics, frame, x, y, 0);
    }

    /**
     * Draws through drawRegion so a transform can be applied; offsets come from frameOffsetX/Y for
     * that transform.
     */
    private static void drawSpriteFrame(int slot, Graphics graphics, int frame, int x, int y, int transform) {
        int left = x - frameOffsetX(slot, frame, transform);
        int top = y - frameOffsetY(slot, frame, transform);
        drawRegion(graphics, frameImages[slot][frame], 0, 0, frameImages[slot][frame].getWidth(), frameImages[slot][frame].getHeight(), transform, left, top, 20);
    }

    /**
     * Recomputes the x offset for a flipped or turned frame. For codes 2 and 3 it mirrors within
     * the sprite width: sprite width 40, frame width 10 and offset 5 give -(40 - 10 + 5) = -35, so
     * the frame is drawn 35 pixels right of x.
     */
    private static int frameOffsetX(int slot, int frame, int transform) {
        short offsetX = frameInfo[slot][(frame << 2) + 2];
        short offsetY = frameInfo[slot][(frame << 2) + 3];
        switch (transform) {
            case 2:
            case 3:
                return -(spriteInfo[1 + (slot << 2)] - frameInfo[slot][(frame << 2) + 0] + offsetX);
            case 4:
            case 6:
                return offsetY;
            case 5:
            case 7:
                return -(spriteInfo[2 + (slot << 2)] - frameInfo[slot][(frame << 2) + 1] + offsetY);
            default:
                return offsetX;
        }
    }

    /**
     * Vertical counterpart of frameOffsetX: codes 1 and 3 mirror within the sprite height, and
     * codes 4 to 7 take the other axis.
     */
    private static int frameOffsetY(int slot, int frame, int transform) {
        short offsetX = frameInfo[slot][(frame << 2) + 2];
        short offsetY = frameInfo[slot][(frame << 2) + 3];
        switch (transform) {
            case 1:
            case 3:
                return -(spriteInfo[2 + (slot << 2)] - frameInfo[slot][(frame << 2) + 1] + offsetY);
            case 4:
            case 5:
                return offsetX;
            case 6:
            case 7:
                return -(spriteInfo[1 + (slot << 2)] - frameInfo[slot][(frame << 2) + 0] + offsetX);
            default:
                return offsetY;
        }
    }

    public static final int spriteWidth(int slot) {
        return spriteInfo[1 + (slot << 2)];
    }

    public static final int spriteHeight(int slot) {
        return spriteInfo[2 + (slot << 2)];
    }

    /**
     * Sprite ids 26 to 38 map to slots 0 to 12 and load on first request.
     */
    public static final int requireSprite(int id) {
        int slot = id - 26;
        if (spriteInfo[0 + (slot << 2)] == 0) {
            loadSpriteResource(slot, id);
        }
        return slot;
    }

    /**
     * Replaces every occurrence from left to right. Recursion continues on the text after each
     * match, so inserted text is not searched again: replaceAll("a%1b%1", "%1", "x") gives "axbx".
     */
    private static String replaceAll(String text, String pattern, String replacement) {
        int indexOf;
        if ((indexOf = text.indexOf(pattern)) < 0) {
            return text;
        }
        return text.substring(0, indexOf) + replacement + replaceAll(text.substring(indexOf + pattern.length()), pattern, replacement);
    }

    /**
     * Pads to the given length; longer text is returned unchanged. padLeft("7", 2, '0') gives
     * "07".
     */
    private static String padLeft(String text, int length, char pad) {
        StringBuffer buffer = new StringBuffer(length);
        int missing = length - text.length();
        while (--missing >= 0) {
            buffer.append(pad);
        }
        return buffer.append(text).toString();
    }

    /**
     * Placeholders are replaced from the highest index down, so "%10" would be filled before "%1"
     * could take its first two characters. "%%" is collapsed to "%" before any placeholder is
     * replaced.
     */
    private static String format(String text, String[] args) {
        String result = replaceAll(text, "%%", "%");
        int index = args.length;
        while (--index >= 0) {
            result = replaceAll(result, "%" + (index + 1), args[index]);
        }
        return result;
    }

    /**
     * Single-argument form of format, used for labels such as "Punkt K: %1m".
     */
    public static final String format(String text, String arg) {
        return replaceAll(replaceAll(text, "%%", "%"), "%1", arg);
    }

    private static String format(String text, String arg1, String arg2) {
        return replaceAll(replaceAll(replaceAll(text, "%%", "%"), "%1", arg1), "%2", arg2);
    }

    /**
     * The cell size is the image size divided by the grid. A 130x60 image split 13 by 6 gives
     * 10x10 cells, and any remainder pixels are never drawn.
     */
    private static final void initSheet(int slot, int imageSlot, int columns, int rows) {
        int base = slot * 6;
        sheetInfo[5 + base] = imageSlot;
        sheetInfo[1 + base] = columns;
        sheetInfo[2 + base] = rows;
        sheetInfo[3 + base] = imageWidth(imageSlot) / columns;
        sheetInfo[4 + base] = imageHeight(imageSlot) / rows;
    }

    /**
     * Plain sheet load with no header patch.
     */
    private static final void loadSheet(int slot, int id) {
        loadSheet(slot, id, null);
    }

    /**
     * Loads a glyph sheet and returns its sheet slot, id minus 9.
     */
    private static int loadGlyphSheet(int id) {
        int slot;
        loadSheet(slot = id - 9, id);
        return slot;
    }

    /**
     * The signature is read only to mark the sheet slot as loaded. The image then goes into image
     * slot id, or into a fresh slot when a header patch is given, so sheet slot and image slot
     * differ by 9 for unpatched sheets.
     */
    private static final void loadSheet(int slot, int id, byte[] header) {
        try {
            InputStream stream = openResource(id);
            sheetInfo[0 + slot * 6] = readInt(stream);
            stream.close();
            if (header == null) {
                initSheet(slot, loadImageSlot(id), sheetColumns[slot], sheetRows[slot]);
                return;
            }
            initSheet(slot, loadPatchedImage(id, header), sheetColumns[slot], sheetRows[slot]);
            return;
        } catch (Exception e) {
            return;
        }
    }

    public static final int cellWidth(int sheet) {
        return sheetInfo[3 + sheet * 6];
    }

    public static final int cellHeight(int sheet) {
        return sheetInfo[4 + sheet * 6];
    }

    /**
     * Cells are numbered row-major. In a sheet with 13 columns of 10x10 cells, cell 15 is column
     * 2, row 1, so the source rectangle starts at 20, 10.
     */
    public static final void drawCell(int sheet, Graphics graphics, int cell, int x, int y) {
        int base = sheet * 6;
        int srcX = cell % sheetInfo[1 + base] * sheetInfo[3 + base];
        int srcY = cell / sheetInfo[1 + base] * sheetInfo[4 + base];
        drawImageRegion(sheetInfo[5 + base], graphics, srcX, srcY, sheetInfo[3 + base], sheetInfo[4 + base], x, y, 20);
    }

    /**
     * Fills a rectangle with one cell repeated. It clips to the rectangle so the last row and
     * column are cut off, and restores the caller's clip afterwards.
     */
    private static void tileCells(int sheet, Graphics graphics, int x, int y, int width, int height, int cell) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.clipRect(x, y, width, height);
        int base = sheet * 6;
        while (height > 0) {
            int column = x;
            int remaining = width;
            while (remaining > 0) {
                drawCell(sheet, graphics, cell, column, y);
                remaining -= sheetInfo[3 + base];
                column += sheetInfo[3 + base];
            }
            height -= sheetInfo[4 + base];
            y += sheetInfo[4 + base];
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws a cap cell at each end and tiles the middle cell between them. A bar must be at least
     * two cells wide for the middle width to stay positive.
     */
    public static final void drawBar(int sheet, Graphics graphics, int x, int y, int width, int height, int leftCell, int middleCell, int rightCell) {
        int base = sheet * 6;
        drawCell(sheet, graphics, leftCell, x, y);
        tileCells(sheet, graphics, x + sheetInfo[3 + base], y, width - 2 * sheetInfo[3 + base], height, middleCell);
        drawCell(sheet, graphics, rightCell, x + width - sheetInfo[3 + base], y);
    }

    /**
     * Sheet ids 9 to 25 map to slots 0 to 16 and load on first request.
     */
    public static final int requireSheet(int id) {
        int slot = id - 9;
        if (sheetInfo[0 + slot * 6] == 0) {
            loadSheet(slot, id);
        }
        return slot;
    }

    /**
     * Cell of sheet 19 shown for a softkey action. Actions without a case fall back to cell 3.
     */
    private static int softkeyIcon(int action) {
        switch (action) {
            case 11:
                return 1;
            case 14:
                return 2;
            case 17:
                return 0;
            case 18:
                return 5;
            case 19:
                return 6;
            case 21:
            case 23:
            case 300:
                return 4;
            default:
                return 3;
        }
    }

    /**
     * Must run before the first showScreen, which reads screenSlots[0].
     */
    private static void initScreens() {
        screenSlots[0] = -1;
        initLayout();
    }

    /**
     * The old root is destroyed only after the new one was created, so at least two widget slots
     * must be free when a screen is built.
     */
    private static final void setScreen(int slot, int widget) {
        if (screenSlots[slot] != -1) {
            destroyWidget(screenSlots[slot]);
        }
        screenSlots[slot] = widget;
    }

    /**
     * Installs the widget as root, lets frames and text views prepare, and starts the reveal
     * phase.
     */
    private static final void showScreen(int widget, int flags, int duration) {
        setScreen(0, widget);
        activateWidget(widget);
        beginTransition(flags, duration);
    }

    /**
     * Any nonzero flag set animates for 500 ms; flags 0 shows the screen at once.
     */
    private static void showScreen(int widget, int flags) {
        showScreen(widget, flags, flags != 0 ? 500 : 0);
    }

    private static int currentScreen() {
        return screenSlots[0];
    }

    /**
     * The fade blocks are drawn last so they cover the whole screen.
     */
    private static void drawScreens(Graphics graphics) {
        if (screenSlots[0] != -1) {
            drawWidget(screenSlots[0], graphics);
        }
        drawTransition(graphics);
    }

    private static void drawTransition(Graphics graphics) {
        if (isTransitionActive(-1)) {
            drawFade(graphics);
        }
    }

    /**
     * Softkeys and keys are dropped while any transition runs, so an action cannot fire twice
     * during a fade.
     */
    private static void dispatchSoftkey(int softkey) {
        if (!isTransitionActive(-1) && screenSlots[0] != -1) {
            widgetSoftkey(screenSlots[0], softkey);
        }
    }

    private static void dispatchKey(int keyCode) {
        if (!isTransitionActive(-1) && screenSlots[0] != -1) {
            widgetKey(screenSlots[0], keyCode);
        }
    }

    /**
     * The transition runs first: when a fade-out ends it can replace the root, and the new root
     * then gets this same tick.
     */
    private static void updateScreens() {
        updateTransition();
        if (screenSlots[0] != -1) {
            updateWidget(screenSlots[0]);
        }
    }

    /**
     * Indirection through which every widget and transition action reaches handleAction.
     */
    private static void onAction(int screen, int action) {
        handleAction(screen, action);
    }

    /**
     * Softkey bar height is the softkey frame cell height plus one pixel; menus show five rows.
     */
    private static void initLayout() {
        softkeyBarHeight = 1 + cellHeight(requireSheet(21));
        bottomBarHeight = softkeyBarHeight;
        menuVisibleRows = 5;
    }

    /**
     * y is the bottom edge of the softkey strip. A right-side softkey draws frame cells 1 and 0 at
     * the right edge and a left one draws cells 1 and 2 at the left edge, each with the action
     * icon centred. During a bit-4 transition both slide off-screen by up to two cell widths.
     */
    private static final void drawSoftkey(Graphics graphics, int action, int x, int y, int anchor) {
        int icons = requireSheet(19);
        int frame = requireSheet(21);
        int slide = lerp(0, 2 * cellWidth(frame), transitionLevel(4));
        if ((anchor & 8) != 0) {
            drawCell(frame, graphics, 1, 176 - cellWidth(frame) + slide, y - cellHeight(frame));
            drawCell(frame, graphics, 0, 176 - 2 * cellWidth(frame) + slide, y - cellHeight(frame));
            drawCell(icons, graphics, softkeyIcon(action), x - (cellWidth(frame) + cellWidth(icons)) / 2 + slide, y - (cellHeight(frame) + cellHeight(icons)) / 2);
            return;
        }
        drawCell(frame, graphics, 1, -slide, y - cellHeight(frame));
        drawCell(frame, graphics, 2, cellWidth(frame) - slide, y - cellHeight(frame));
        drawCell(icons, graphics, softkeyIcon(action), x + (cellWidth(frame) - cellWidth(icons)) / 2 - slide, y - (cellHeight(frame) + cellHeight(icons)) / 2);
    }

    /**
     * Side 8 (RIGHT) anchors at the bottom-right corner with RIGHT|BOTTOM, and side 4 (LEFT) at
     * the bottom-left with LEFT|BOTTOM; other values draw nothing.
     */
    private static void drawSoftkey(Graphics graphics, int action, int side) {
        if (side == 8) {
            drawSoftkey(graphics, action, 176, 208, 40);
            return;
        }
        if (side == 4) {
            drawSoftkey(graphics, action, 0, 208, 36);
        }
    }

    /**
     * Rows are centred in the content area. The highlight of the row being left shrinks as the one
     * being entered grows, and both use wrapped indexes so the list can scroll past its ends. The
     * selected label switches to the second font once the animation has settled (progress 0).
     * Frame cells 0 and 1 of sheet 24 are drawn above the first row and below the last.
     */
    private static void drawMenu(Graphics graphics, String[] labels, int first, int count, int selected, int previous, int progress) {
        int font = requireFont(41);
        int selectedFont = requireFont(42);
        int frame;
        int frameHeight = cellHeight(frame = requireSheet(24));
        int frameX = (176 - cellWidth(frame)) / 2;
        int textHeight;
        int lineHeight = textHeight = fontHeight(font);
        int firstY;
        int previousY = firstY = contentTop() + (contentHeight() - count * lineHeight) / 2;
        for (int index = first; index < first + count; index++) {
            if (wrap(index, 0, labels.length) == previous) {
                drawHighlight(graphics, 0, previousY, 176, textHeight, 65536 - progress);
                break;
            }
            previousY += lineHeight;
        }
        int selectedY = firstY;
        for (int index = first; index < first + count; index++) {
            if (wrap(index, 0, labels.length) == selected) {
                drawHighlight(graphics, 0, selectedY, 176, textHeight, progress);
                break;
            }
            selectedY += lineHeight;
        }
        int labelY = firstY;
        drawCell(frame, graphics, 0, frameX, labelY - frameHeight);
        for (int index = first; index < first + count; index++) {
            int item = wrap(index, 0, labels.length);
            int itemFont = font;
            if (item == selected && progress == 0) {
                itemFont = selectedFont;
            }
            drawString(itemFont, graphics, labels[item], 88, labelY + (lineHeight - textHeight) / 2, 17);
            labelY += lineHeight;
        }
        drawCell(frame, graphics, 1, frameX, labelY);
    }

    /**
     * The bar is drawn around the row's centre line, with a height that lerps from full at
     * progress 0 to nothing at 65536. Its colour and three pairs of lines two pixels apart fade
     * toward the background colour by the same amount.
     */
    private static void drawHighlight(Graphics graphics, int x, int y, int width, int height, int progress) {
        int center = y + height / 2;
        int barHeight = lerp(height, 0, progress);
        int top = center - barHeight / 2;
        fillRect(graphics, x, top, width, barHeight, blendColor(16777215, 37825, progress));
        int[] lineColors = {11787243, 6731479, 1741252};
        for (int i = 0; i < lineColors.length; i++) {
            graphics.setColor(blendColor(lineColors[i], 37825, progress));
            graphics.drawLine(x, top - 2 * (i + 1), width - 1, top - 2 * (i + 1));
            graphics.drawLine(x, top + barHeight + 1 + 2 * i, width - 1, top + barHeight + 1 + 2 * i);
        }
    }

    /**
     * Slides up by its own height as a bit-2 transition progresses. A null text draws nothing,
     * which drawLoading relies on.
     */
    private static void drawTitleBar(Graphics graphics, String text, int y) {
        if (text != null) {
            int sheet;
            int barCellWidth = cellWidth(sheet = requireSheet(21));
            int barCellHeight = cellHeight(sheet);
            int font;
            int textHeight = fontHeight(font = requireFont(41));
            int slide = lerp(0, barCellHeight, transitionLevel(2));
            drawBar(sheet, graphics, barCellWidth, y - slide, 176 - 2 * barCellWidth, barCellHeight, 3, 4, 5);
            drawString(font, graphics, text, 88, y - slide + (barCellHeight - textHeight) / 2, 17);
        }
    }

    /**
     * The logo's bottom edge starts at logoHeight and slides to 0 during a bit-8 transition. The
     * subtitle image is centred below it so that two thirds of its height overlap the logo.
     */
    private static void drawLogo(Graphics graphics) {
        int logo = requireImage(2);
        int subtitle = requireImage(1);
        int bottom = lerp(logoHeight(), 0, transitionLevel(8));
        drawImage(logo, graphics, 88, bottom - imageHeight(logo), 17);
        drawImage(subtitle, graphics, 88, bottom - 2 * imageHeight(subtitle) / 3, 17);
    }

    private static void drawScrollBar(Graphics graphics, int y, int height, int from, int to) {
        drawScrollBar(graphics, 166, y, height, from, to);
    }

    /**
     * A 3-pixel track with the thumb from from to to, both relative to y. The thumb is at least
     * one pixel tall.
     */
    private static void drawScrollBar(Graphics graphics, int x, int y, int height, int from, int to) {
        int thumbHeight = max(1, to - from);
        fillRect(graphics, x, y, 3, height, 16990);
        fillRect(graphics, x, y + from, 3, thumbHeight, 16762715);
    }

    private static int fadeColor(int color, int progress) {
        return blendColor(color, 37825, progress);
    }

    /**
     * Draws a two-pixel border, a shadow line along the bottom and right, then filled + 1 pixels
     * of fill and width - filled pixels of empty, so the inner area is width + 1 pixels. filled
     * should stay between 0 and width.
     */
    private static void drawProgressBar(Graphics graphics, int x, int y, int width, int height, int filled, int borderColor, int shadowColor, int fillColor, int emptyColor) {
        graphics.setColor(borderColor);
        graphics.drawLine(x - 1, y - 2, x + width + 1, y - 2);
        graphics.drawLine(x - 1, y + height + 1, x + width + 1, y + height + 1);
        graphics.drawLine(x - 2, y, x - 2, y + height);
        graphics.drawLine(x + width + 2, y, x + width + 2, y + height);
        graphics.drawLine(x - 1, y - 1, x + width + 1, y - 1);
        graphics.drawLine(x - 1, y - 1, x - 1, y + height);
        graphics.setColor(shadowColor);
        graphics.drawLine(x, y + height, x + width, y + height);
        graphics.drawLine(x + width + 1, y, x + width + 1, y + height);
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, filled + 1, height);
        graphics.setColor(emptyColor);
        graphics.fillRect(x + filled + 1, y, width - filled, height);
    }

    /**
     * Non-zero only when the root is a frame and the shared showLogo flag is set.
     */
    private static int logoHeight() {
        int screen;
        if ((screen = currentScreen()) != -1 && widgetType(screen) == 3 && showLogo) {
            return imageHeight(requireImage(2));
        }
        return 0;
    }

    /**
     * The logo plus one third of the subtitle height, which is the part of the subtitle below the
     * logo.
     */
    private static int headerHeight() {
        int screen;
        if ((screen = currentScreen()) != -1 && widgetType(screen) == 3 && showLogo) {
            return imageHeight(requireImage(2)) + imageHeight(requireImage(1)) / 3;
        }
        return 0;
    }

    /**
     * A title bar, as tall as the softkey bar, sits under the header when the root frame has a
     * title.
     */
    private static int contentTop() {
        int screen;
        if ((screen = currentScreen()) != -1 && widgetType(screen) == 3 && title != null) {
            return headerHeight() + softkeyBarHeight;
        }
        return headerHeight();
    }

    /**
     * 208 is the screen height; the area between the header or title and the softkey bar is left
     * for content.
     */
    private static int contentHeight() {
        return 208 - bottomBarHeight - contentTop();
    }

    /**
     * Takes the highest free slot of the eleven and marks it with the type. When all slots are in
     * use the loop ends with -1, which is what is returned.
     */
    private static int createWidget(int type) {
        int widget = 11;
        while (--widget >= 0) {
            if (widgetTypes[widget] == 0) {
                widgetTypes[widget] = type;
                widgetOwners[widget] = -1;
                break;
            }
        }
        return widget;
    }

    /**
     * A frame also frees its child. Menus, tables and text views keep their data in shared statics
     * that stay until the next widget of the same kind overwrites them.
     */
    private static void destroyWidget(int widget) {
        if (widgetTypes[widget] == 3) {
            destroyFrame(widget);
        }
        widgetTypes[widget] = 0;
    }

    private static void activateWidget(int widget) {
        if (widgetTypes[widget] == 3) {
            activateFrame(widget);
            return;
        }
        if (widgetTypes[widget] == 5) {
            activateTextView(widget);
        }
    }

    /**
     * Drawn after the frame has masked the area outside its curtain, so softkey hints of the child
     * stay visible on top.
     */
    private static void drawWidgetOverlay(int widget, Graphics graphics) {
        switch (widgetTypes[widget]) {
            case 2:
                drawMenuOverlay(graphics);
                return;
            case 4:
                drawInputOverlay(widget, graphics);
                break;
            case 5:
                drawTextOverlay(graphics);
                return;
            default:
                break;
        }
    }

    /**
     * Types 6, 7, 8 and 9 draw from shared statics, so only one widget of each of those types can
     * be shown meaningfully at a time.
     */
    private static void drawWidget(int widget, Graphics graphics) {
        switch (widgetTypes[widget]) {
            case 1:
                drawGame(graphics);
                return;
            case 2:
                drawMenuWidget(widget, graphics);
                return;
            case 3:
                drawFrameWidget(widget, graphics);
                return;
            case 4:
                drawInput(widget, graphics);
                return;
            case 5:
                drawTextWidget(widget, graphics);
                return;
            case 6:
                drawTable(widget, graphics);
                return;
            case 7:
                drawHillInfo(graphics);
                return;
            case 8:
                drawLoading(graphics);
                break;
            case 9:
                drawPodium(graphics);
                return;
            default:
                break;
        }
    }

    /**
     * Tables, loading screens and podiums take no key presses; the table scrolls from held key
     * state in updateTable.
     */
    private static void widgetKey(int widget, int keyCode) {
        switch (widgetTypes[widget]) {
            case 1:
                gameKey(keyCode);
                return;
            case 2:
                menuKey(widget, keyCode);
                return;
            case 3:
                frameKey(widget, keyCode);
                return;
            case 4:
                inputKey(keyCode);
                return;
            case 5:
                textViewKey(widget, keyCode);
                return;
            case 7:
                hillInfoKey(widget, keyCode);
                break;
            default:
                break;
        }
    }

    /**
     * Returns whether the widget used the softkey. A false result lets frameSoftkey fall back to
     * the frame's own softkey action.
     */
    private static boolean widgetSoftkey(int widget, int softkey) {
        switch (widgetTypes[widget]) {
            case 1:
                return gameSoftkey();
            case 2:
                return menuSoftkey(widget, softkey);
            case 3:
                return frameSoftkey(widget, softkey);
            case 4:
                return inputSoftkey(widget, softkey);
            case 5:
                return textViewSoftkey(widget, softkey);
            default:
                return false;
        }
    }

    private static void updateWidget(int widget) {
        switch (widgetTypes[widget]) {
            case 1:
                updateGame();
                return;
            case 2:
                updateMenu(widget);
                return;
            case 3:
                updateFrame(widget);
                return;
            case 4:
                updateInput();
                return;
            case 5:
                updateTextView();
                return;
            case 6:
                updateTable();
                return;
            case 8:
                updateLoading();
                break;
            default:
                break;
        }
    }

    /**
     * The owner id, not the widget slot, tells handleAction which screen the action came from.
     */
    private static void fireAction(int widget, int action) {
        onAction(widgetOwners[widget], action);
    }

    private static int widgetType(int widget) {
        return widgetTypes[widget];
    }

    private static int createGameWidget() {
        return createWidget(1);
    }

    private static void drawGame(Graphics graphics) {
        SkiJumpGame.drawScene(graphics);
        SkiJumpGame.drawHud(graphics);
    }

    /**
     * The game is frozen while any transition runs, so it doesn't advance behind a fade.
     */
    private static void updateGame() {
        if (!isTransitionActive(-1)) {
            SkiJumpGame.update();
            SkiJumpGame.updateJump();
        }
    }

    /**
     * Any softkey in the game opens the pause flow, which SkiJumpGame handles.
     */
    private static boolean gameSoftkey() {
        openPauseMenu();
        return true;
    }

    private static void gameKey(int keyCode) {
        SkiJumpGame.handleKey(keyCode);
    }

    private static int createLoadingWidget(int style) {
        int widget = createWidget(8);
        loadingStyle = style;
        return widget;
    }

    /**
     * Bar fill scales tasks done to the 146-pixel bar: 3 of 12 tasks gives 36 pixels. With no
     * tasks queued the bar stays empty.
     */
    private static void drawLoading(Graphics graphics) {
        int filled = loadTotal > 0 ? loadedCount * 146 / loadTotal : 0;
        if (loadingStyle == 0) {
            // Style 0 fades its bar colours toward the background with the transition level,
            // matching the fade of surrounding screens.
            int level = transitionLevel();
            fillRect(graphics, 0, 0, 176, 208, 37825);
            drawTitleBar(graphics, null, 1);
            drawProgressBar(graphics, 15, 187, 146, 6, filled, blendColor(1530293, 37825, level), blendColor(872622, 37825, level), blendColor(3898062, 37825, level),
                    blendColor(411297, 37825, level));
            return;
        }
        if (loadingStyle == 1) {
            fillRect(graphics, 0, 0, 176, 208, 16777215);
            drawImage(requireImage(0), graphics, 88, 104, 3);
            drawProgressBar(graphics, 15, 187, 146, 6, filled, 491968, 7785976, 173033, 16777215);
        }
    }

    /**
     * One queued task per tick, and none while a fade is running, so the first task waits until
     * the loading screen is fully shown.
     */
    private static void updateLoading() {
        if (!isTransitionActive(-1)) {
            processQueueStep();
        }
    }

    /**
     * Resets the shared menu state, so creating a menu discards whatever the previous menu had
     * stored.
     */
    private static int createMenu(int owner) {
        menuLabels = null;
        menuIds = null;
        menuIcons = null;
        menuSelection = 0;
        menuScroll = 0;
        menuTop = 0;
        int widget = createWidget(2);
        widgetOwners[widget] = owner;
        return widget;
    }

    private static int menuVisibleCount() {
        return min(menuVisibleRows, menuLabels.length);
    }

    private static void setMenuItems(String[] labels, int[] ids) {
        menuLabels = labels;
        menuIds = ids;
    }

    private static void setMenuIcons(int[] icons) {
        menuIcons = icons;
    }

    /**
     * Jumps to a row without animation. menuTop then moves down until the selection is no lower
     * than the second-to-last visible row. With 5 rows visible and index 6, menuTop rises to 3 so
     * rows 3 to 7 show.
     */
    private static void selectMenuIndex(int widget, int index) {
        menuSelection = clamp(index, 0, menuIds.length - 1);
        menuScroll = menuSelection << 16;
        while (menuScroll > menuTop + menuVisibleCount() - 2 << 16) {
            menuTop++;
        }
    }

    /**
     * Wraps the animation target into the item range, because key presses may move it past either
     * end.
     */
    private static int selectedMenuIndex() {
        return wrap(menuSelection, 0, menuIds.length);
    }

    /**
     * Stores the new target unwrapped; updateMenu animates menuScroll toward it.
     */
    private static void setMenuSelection(int index) {
        menuSelection = index;
    }

    /**
     * Searches from the end; when the id is missing the selection stays as it was.
     */
    private static void selectMenuId(int widget, int id) {
        int index = menuIds.length;
        while (--index >= 0) {
            if (menuIds[index] == id) {
                selectMenuIndex(widget, index);
                break;
            }
        }
    }

    /**
     * The fractional part of menuScroll becomes the highlight progress. While moving down the
     * target row is the next whole row and the previous row is the one being left. Moving from 2
     * to 3 at 2.25 draws row 3 with progress 49152 and row 2 with 16384, so the new bar is a
     * quarter high and the old one three quarters.
     */
    private static void drawMenuWidget(int widget, Graphics graphics) {
        int position = menuScroll;
        int previous = -1;
        int progress = wrap(menuScroll, 0, menuIds.length << 16) % 65536;
        if (menuScrollDirection() == 1) {
            position += 65536;
            previous = wrap(menuScroll >> 16, 0, menuIds.length);
            progress = 65536 - progress;
        } else if (menuScrollDirection() == -1) {
            previous = wrap(menuScroll + 65536 >> 16, 0, menuIds.length);
        }
        drawMenu(graphics, menuLabels, menuTop, menuVisibleCount(), wrap(position >> 16, 0, menuIds.length), previous, progress);
    }

    /**
     * The left softkey shows the icon for the selected item's action id.
     */
    private static void drawMenuOverlay(Graphics graphics) {
        drawSoftkey(graphics, menuIds[wrap(menuSelection, 0, menuIds.length)], 4);
    }

    /**
     * Fire selects only when the scroll has settled, so a half-finished move cannot pick the wrong
     * item. Actions 1 and 2 move the target one item back or forward.
     */
    private static void menuKey(int widget, int keyCode) {
        int action;
        if ((action = GameCanvas.keyToAction(keyCode)) == 16) {
            if (menuScrollDirection() == 0) {
                menuSoftkey(widget, 0);
                return;
            }
        } else {
            if (action == 1) {
                setMenuSelection(menuSelection - 1);
                return;
            }
            if (action == 2) {
                setMenuSelection(menuSelection + 1);
            }
        }
    }

    /**
     * Softkey 0 fires the selected item's id to the owner. Other softkeys return false so the
     * frame's own softkey action runs.
     */
    private static boolean menuSoftkey(int widget, int softkey) {
        if (softkey == 0) {
            fireAction(widget, menuIds[wrap(menuSelection, 0, menuIds.length)]);
            return true;
        }
        return false;
    }

    /**
     * 1 while the scroll lags below the target, -1 while above, 0 once they match.
     */
    private static int menuScrollDirection() {
        int delta;
        if ((delta = menuScroll - (menuSelection << 16)) < 0) {
            return 1;
        }
        if (delta > 0) {
            return -1;
        }
        return 0;
    }

    /**
     * Moves the scroll by 10878 per tick and snaps when a step lands within one step past the
     * target. A full row takes 7 ticks: after six steps it is 268 short, and the seventh
     * overshoots by 10610 and snaps. menuTop then follows so the selection stays off the last
     * visible row going down and off the first going up.
     */
    private static void updateMenu(int widget) {
        if (menuScrollDirection() != 0) {
            if (menuScrollDirection() == 1) {
                if (inRange(menuScroll += 10878, menuSelection << 16, (menuSelection << 16) + 10878)) {
                    menuScroll = menuSelection << 16;
                }
                if (menuVisibleCount() == 1) {
                    menuTop = menuScroll >> 16;
                    return;
                }
                while (menuScroll > menuTop + menuVisibleCount() - 2 << 16) {
                    menuTop++;
                }
            } else if (menuScrollDirection() == -1) {
                if (inRange(menuScroll -= 10878, (menuSelection << 16) - 10878, menuSelection << 16)) {
                    menuScroll = menuSelection << 16;
                }
                if (menuVisibleCount() == 1) {
                    menuTop = menuScroll >> 16;
                    return;
                }
                while (menuScroll >> 16 < menuTop + 1) {
                    menuTop--;
                }
            }
        }
    }

    /**
     * Resets the frame's softkeys and child and the shared logo and title, so callers set those
     * after this call. Frame chrome is shared, so only the root frame's settings are meaningful.
     */
    private static int createFrame(int owner) {
        int widget = createWidget(3);
        int[] actions = softkeyActions[widget];
        softkeyActions[widget][1] = -1;
        actions[0] = -1;
        childWidget[widget] = -1;
        widgetOwners[widget] = owner;
        showLogo = true;
        title = null;
        return widget;
    }

    /**
     * Passes activation on to the child, so a text view lays out its first page when its frame is
     * shown.
     */
    private static void activateFrame(int widget) {
        if (childWidget[widget] != -1) {
            activateWidget(childWidget[widget]);
        }
    }

    private static void setShowLogo(boolean showLogo) {
        SkiJumpMidlet.showLogo = showLogo;
    }

    private static void setTitle(String title) {
        SkiJumpMidlet.title = title;
    }

    private static void destroyFrame(int widget) {
        if (childWidget[widget] != -1) {
            destroyWidget(childWidget[widget]);
            childWidget[widget] = -1;
        }
    }

    /**
     * Two border strips from sheet 20 close toward the screen middle (104) as a bit-4 transition
     * runs, like a curtain. The child is drawn first, then the areas above and below the strips
     * are repainted with the background to hide what the curtain covers. The overlay, logo, title
     * and softkeys go on top. At level 0 the strips sit at the content top and the bottom; at
     * 65536 both meet at 104.
     */
    private static void drawFrameWidget(int widget, Graphics graphics) {
        int border;
        int borderHeight = cellHeight(border = requireSheet(20));
        int top = lerp(logoHeight(), 0, transitionLevel(8));
        int level = transitionLevel(4);
        int upper = lerp(top, 104, level);
        int lower = lerp(208, 104, level);
        fillRect(graphics, 0, top, 176, 208 - top, 37825);
        tileCells(border, graphics, 0, upper, 176, max(2, min(borderHeight, lower - borderHeight - upper)), 0);
        // The lower border is clipped to the bottom half so it cannot draw over the upper one once
        // they meet.
        graphics.setClip(0, 104, 176, 104);
        tileCells(border, graphics, 0, lower - borderHeight, 176, borderHeight, 1);
        graphics.setClip(0, 0, 176, 208);
        if (childWidget[widget] != -1) {
            drawWidget(childWidget[widget], graphics);
        }
        fillRect(graphics, 0, 0, 176, upper, 37825);
        fillRect(graphics, 0, lower, 176, 208 - lower, 37825);
        if (childWidget[widget] != -1) {
            drawWidgetOverlay(childWidget[widget], graphics);
        }
        if (showLogo) {
            drawLogo(graphics);
        }
        if (title != null) {
            drawTitleBar(graphics, title, headerHeight());
        }
        if (softkeyActions[widget][0] != -1) {
            drawSoftkey(graphics, softkeyActions[widget][0], 4);
        }
        if (softkeyActions[widget][1] != -1) {
            drawSoftkey(graphics, softkeyActions[widget][1], 8);
        }
    }

    /**
     * Fire acts as the left softkey when the child is absent, or is a text view, table, hill info,
     * loading screen or podium (types 5 and up). Menus and text input handle fire themselves.
     */
    private static void frameKey(int widget, int keyCode) {
        if (!isTransitionActive(-1)) {
            if (GameCanvas.keyToAction(keyCode) == 16 && (childWidget[widget] == -1 || widgetType(childWidget[widget]) >= 5)) {
                frameSoftkey(widget, 0);
                return;
            }
            if (childWidget[widget] != -1) {
                widgetKey(childWidget[widget], keyCode);
            }
        }
    }

    private static void updateFrame(int widget) {
        if (childWidget[widget] != -1) {
            updateWidget(childWidget[widget]);
        }
    }

    /**
     * The child gets the softkey first; only if it declines does the frame fire its own action.
     * The result is true even when nothing happened, and during a transition the softkey is
     * ignored.
     */
    private static boolean frameSoftkey(int widget, int softkey) {
        if (!isTransitionActive(-1)) {
            if (childWidget[widget] != -1 && widgetSoftkey(childWidget[widget], softkey)) {
                return true;
            }
            if (softkeyActions[widget][softkey] != -1) {
                fireAction(widget, softkeyActions[widget][softkey]);
            }
        }
        return true;
    }

    /**
     * Action -1 removes the softkey.
     */
    private static void setSoftkey(int widget, int softkey, int action) {
        softkeyActions[widget][softkey] = action;
    }

    /**
     * Destroys a previous child before attaching the new one, so a frame never keeps two children.
     */
    private static void setFrameContent(int widget, int child) {
        if (childWidget[widget] != -1) {
            destroyWidget(childWidget[widget]);
            childWidget[widget] = -1;
        }
        childWidget[widget] = child;
    }

    /**
     * Jumpers are listed from first place down, one band per entry.
     */
    private static int createPodium(int[] jumpers, boolean finalResults) {
        int widget = createWidget(9);
        podiumJumpers = jumpers;
        finalPodium = finalResults;
        return widget;
    }

    /**
     * Content height is split into one band per jumper, each with a divider line and its name
     * centred. The medal cell for the place is drawn to the left of the name until the transition
     * is half done, then hidden. Anchor 6 places the name by its left edge and vertical centre.
     */
    private static void drawPodium(Graphics graphics) {
        int font = requireFont(41);
        int medals = requireSheet(finalPodium ? 18 : 17);
        int level = transitionLevel();
        int lineColor = fadeColor(477872, level);
        int y = contentTop();
        graphics.setColor(lineColor);
        graphics.drawLine(1, y, 174, y);
        int count = podiumJumpers.length;
        int placeHeight;
        int medalOffset = ((placeHeight = contentHeight() / count) - cellHeight(medals)) / 2;
        for (int i = 0; i < count; i++) {
            String name = SkiJumpGame.getJumperName(podiumJumpers[i]);
            int textX = (176 - stringWidth(font, name)) / 2;
            if (level < 32768) {
                drawCell(medals, graphics, i, textX - 3 * cellWidth(medals) / 2, y + medalOffset);
            }
            drawString(font, graphics, name, textX, y + placeHeight / 2, 6);
            y += placeHeight;
            graphics.setColor(lineColor);
            graphics.drawLine(1, y, 174, y);
        }
    }

    /**
     * Stores shared hill-list state and creates the widget. showHill must run before the first
     * draw, because the strings it builds are read there.
     */
    private static int createHillInfo(int[] hills, String titleFormat, int mode, boolean cycling) {
        hillIds = hills;
        hillCycling = cycling;
        hillTitleFormat = titleFormat;
        targetValue = 0;
        infoMode = mode;
        return createWidget(7);
    }

    private static void setTargetValue(int value) {
        targetValue = value;
    }

    /**
     * The content area is split in half by a divider. The hill name and K point sit in the upper
     * half, and the record, target or WhiteJack line with an optional second line in the lower
     * half, each block centred.
     */
    private static void drawHillInfo(Graphics graphics) {
        int font;
        int textHeight = fontHeight(font = requireFont(41));
        int level = transitionLevel();
        int y = contentTop();
        graphics.setColor(fadeColor(477872, level));
        graphics.drawLine(1, y + contentHeight() / 2, 174, y + contentHeight() / 2);
        y += 5;
        int half;
        int nameY = y + ((half = contentHeight() / 2) - 2 * textHeight) / 2;
        drawString(font, graphics, SkiJumpGame.getHillName(hillIds[hillIndex]), 88, nameY, 17);
        drawString(font, graphics, kPointText, 88, nameY + textHeight, 17);
        int lowerTop = contentTop() + 5 + half;
        int twoLines = infoLine2 != null ? 1 : 0;
        int infoY = lowerTop + (half - textHeight * (twoLines != 0 ? 2 : 1)) / 2;
        drawString(font, graphics, infoLine, 88, infoY, 17);
        int secondY = infoY + textHeight;
        if (twoLines != 0) {
            drawString(font, graphics, infoLine2, 88, secondY, 17);
        }
    }

    /**
     * Rebuilds the texts for one hill; the hill size and values are 16.16 numbers printed without
     * decimals. The title fills %1 with the 1-based position and %2 with the count, so "Skocznia
     * %1/%2" at index 0 of 5 becomes "< Skocznia 1/5 >" when cycling.
     */
    private static void showHill(int index) {
        hillIndex = index;
        int hill = hillIds[index];
        kPointText = format("Punkt K: %1m", fixedToString(SkiJumpGame.getHillSize(hill), 0));
        infoLine2 = null;
        if (infoMode == 0) {
            infoLine = format("Rekord: %1m", fixedToString(SkiJumpGame.getHighScoreValue(hill), 0));
            infoLine2 = SkiJumpGame.getHighScoreName(hill);
        } else if (infoMode == 1) {
            infoLine = format("Cel: %1m", fixedToString(targetValue, 0));
        } else {
            infoLine = format("WhiteJack: %1m", fixedToString(targetValue, 0));
        }
        String heading = format(hillTitleFormat, new String[]{Integer.toString(hillIndex + 1), Integer.toString(hillIds.length)});
        if (hillCycling) {
            heading = "< " + heading + " >";
        }
        setTitle(heading);
    }

    /**
     * Actions 4 and 8 step to the previous and next hill with wrap-around.
     */
    private static void hillInfoKey(int widget, int keyCode) {
        if (hillCycling) {
            int action;
            if ((action = GameCanvas.keyToAction(keyCode)) == 4) {
                showHill(wrap(hillIndex - 1, 0, hillIds.length));
                return;
            }
            if (action == 8) {
                showHill(wrap(hillIndex + 1, 0, hillIds.length));
            }
        }
    }

    /**
     * Drops table references before a game load, so the memory can be reclaimed.
     */
    private static void clearTable() {
        rowIcons = null;
        columnAlign = null;
        columnX = null;
        columnWidth = null;
        columnTitles = null;
        cells = null;
        rowStyles = null;
    }

    /**
     * Resets shared table state and sizes the column arrays. Rows must be set with setTableRows
     * before cells are filled.
     */
    private static int createTable(int columns) {
        tableLayoutMode = 1;
        tableColumns = columns;
        tableRows = 0;
        tableHighlight = 0;
        columnX = new int[columns];
        columnWidth = new int[columns];
        columnAlign = new int[columns];
        columnTitles = new String[columns];
        rowHeight = fontHeight(requireFont(41)) + 1;
        tableLayoutDirty = true;
        return createWidget(6);
    }

    /**
     * Uses a highlight index past the last row.
     */
    private static void setTableRows(int rows) {
        setTableRows(rows, rows + 1);
    }

    /**
     * Replaces the row arrays, so earlier cells, styles and icons are lost. A highlight equal to
     * the row count moves one further.
     */
    private static void setTableRows(int rows, int highlight) {
        tableRows = rows;
        tableHighlight = highlight;
        if (rows == highlight) {
            tableHighlight++;
        }
        cells = new String[rows][tableColumns];
        rowStyles = new int[rows];
        rowIcons = new int[rows];
    }

    private static void setRowIcon(int row, int icon) {
        rowIcons[row] = icon;
    }

    private static void setCell(int row, int column, String text) {
        cells[row][column] = text;
        tableLayoutDirty = true;
    }

    private static void setRowStyle(int row, int style) {
        rowStyles[row] = style;
    }

    private static void setColumn(int column, String heading, int align) {
        columnAlign[column] = align;
        columnTitles[column] = heading;
    }

    /**
     * Each column is at least its widest heading or cell plus 8 pixels of padding. Columns are 1
     * pixel apart and the table is 157 pixels wide with a scroll bar or 164 without. For three
     * columns in mode 1 the divisor is 3 / 2 % 2 = 1, so column 1 gets all the spare width. Widths
     * 30, 60 and 40 with 162 pixels available turn column 1 into 92, and columnX becomes 0, 31 and
     * 124.
     */
    private static final void layoutTable() {
        tableWidth = tableRows > tableVisibleRows ? 157 : 164;
        int available = tableWidth - 1 * (tableColumns - 1);
        int font = requireFont(41);
        for (int column = 0; column < tableColumns; column++) {
            columnWidth[column] = 8 + stringWidth(font, columnTitles[column]);
            for (int row = 0; row < tableRows; row++) {
                if (cells[row][column] != null) {
                    columnWidth[column] = Math.max(columnWidth[column], 8 + stringWidth(font, cells[row][column]));
                }
            }
        }
        if (tableColumns > 1) {
            int total = 0;
            int column = tableColumns;
            while (--column >= 0) {
                total += columnWidth[column];
            }
            if (tableLayoutMode == 0) {
                int extra = (available - total) / tableColumns;
                int index = tableColumns;
                while (--index >= 0) {
                    columnWidth[index] += extra;
                }
            } else {
                int extra = (available - total) / (tableColumns / 2 % 2);
                for (int index = 1; index < tableColumns; index += 2) {
                    columnWidth[index] += extra;
                }
            }
        }
        columnX[0] = 0;
        for (int column = 1; column < tableColumns; column++) {
            columnX[column] = columnX[column - 1] + columnWidth[column - 1] + 1;
        }
    }

    /**
     * Alignment bit 8 places text 4 pixels from the right edge with RIGHT|TOP; otherwise 4 pixels
     * from the left edge with LEFT|TOP.
     */
    private static final void drawCellText(Graphics graphics, String text, int x, int y, int width, int align, int font) {
        int textY = y;
        int textX;
        int anchor;
        if ((align & 8) != 0) {
            textX = x + width - 4;
            anchor = 24;
        } else {
            textX = x + 4;
            anchor = 20;
        }
        drawString(font, graphics, text, textX, textY, anchor);
    }

    /**
     * Draws the visible rows from tableTop. Styled rows use colours 2 and 3 and the bold font;
     * plain rows alternate colours 0 and 1. Column 1 reserves space for a flag icon from sheet 16
     * before its text. Rows advance by text height plus one, which equals rowHeight.
     */
    private static final void drawTableRows(Graphics graphics, int x, int y) {
        int[] fonts = {requireFont(41), requireFont(42)};
        int first = tableTop;
        int end = Math.min(tableRows, tableTop + tableVisibleRows);
        int textHeight = fontHeight(fonts[0]);
        int icons;
        int iconWidth = cellWidth(icons = requireSheet(16));
        int iconOffset = (textHeight - cellHeight(icons)) / 2;
        for (int row = first; row < end; row++) {
            int style;
            int colorIndex = (style = rowStyles[row]) > 0 ? style + 1 : row % 2;
            graphics.setColor(rowColors[colorIndex]);
            int fontIndex = rowFontIndex[style];
            for (int column = 0; column < tableColumns; column++) {
                int cellX = x + columnX[column];
                int cellSpan = columnWidth[column];
                graphics.fillRect(cellX, y, cellSpan, textHeight);
                if (column == 1) {
                    cellX += 4;
                    drawCell(icons, graphics, rowIcons[row], cellX, y + iconOffset);
                    cellX += iconWidth;
                    cellSpan -= 4 + iconWidth;
                }
                if (cells[row][column] != null) {
                    drawCellText(graphics, cells[row][column], cellX, y, cellSpan, columnAlign[column], fonts[fontIndex]);
                }
            }
            y += textHeight + 1;
        }
    }

    /**
     * On the first draw after a change, visible rows and column widths are recomputed, with one
     * row's height left unused. The body height lerps to zero as a transition runs, closing the
     * header and footer bars together. Thumb example: 20 rows, 8 visible, 12-pixel rows and
     * tableTop 4 give a thumb from 19 to 57 pixels.
     */
    private static void drawTable(int widget, Graphics graphics) {
        int font = requireFont(41);
        int header;
        int headerCellHeight = cellHeight(header = requireSheet(22));
        int footer;
        int footerCellHeight = cellHeight(footer = requireSheet(23));
        int bodyHeight = contentHeight() - 1 - headerCellHeight - footerCellHeight;
        if (tableLayoutDirty) {
            tableVisibleRows = (bodyHeight - rowHeight) / rowHeight;
            layoutTable();
            tableLayoutDirty = false;
        }
        int level = transitionLevel();
        int visibleHeight = lerp(min(tableRows, tableVisibleRows) * rowHeight, 0, level);
        int top = contentTop() + (bodyHeight - visibleHeight) / 2;
        drawBar(header, graphics, 6, top, tableWidth, headerCellHeight, 0, 1, 2);
        for (int column = 0; column < tableColumns; column++) {
            int columnLeft = 6 + columnX[column];
            drawCellText(graphics, columnTitles[column], columnLeft, top, columnWidth[column], columnAlign[column], font);
        }
        int bodyTop = top + headerCellHeight;
        graphics.setClip(0, bodyTop, 176, visibleHeight);
        if (tableRows > tableVisibleRows) {
            int thumbStart = tableTop * tableVisibleRows * rowHeight / tableRows;
            int thumbEnd = (tableTop + tableVisibleRows) * tableVisibleRows * rowHeight / tableRows;
            drawScrollBar(graphics, bodyTop, tableVisibleRows * rowHeight, thumbStart, thumbEnd);
        }
        drawTableRows(graphics, 6, bodyTop);
        int footerTop = bodyTop + visibleHeight;
        graphics.setClip(0, 0, 176, 208);
        drawBar(footer, graphics, 6, footerTop, tableWidth, footerCellHeight, 0, 1, 2);
    }

    /**
     * Keeps the top row between 0 and the last position that still fills the view.
     */
    private static void scrollTable(int top) {
        tableTop = clamp(top, 0, Math.max(tableRows - tableVisibleRows, 0));
    }

    /**
     * Uses a smaller upper limit than scrollTable: rows minus one and a half views.
     */
    private static void scrollTableNear(int top) {
        tableTop = clamp(top, 0, Math.max(tableRows - 3 * tableVisibleRows / 2, 0));
    }

    /**
     * Scrolls one row per tick while key state is exactly 1 or 2.
     */
    private static void updateTable() {
        tableTicks++;
        int keys = GameCanvas.keyState;
        int step = 0;
        if (keys == 1) {
            step = -1;
        } else if (keys == 2) {
            step = 1;
        }
        tableTop = clamp(tableTop + step, 0, Math.max(tableRows - tableVisibleRows, 0));
    }

    /**
     * One page with no titles, so no page softkey or page title appears.
     */
    private static int createTextView(String text, int align) {
        return createTextView(null, new String[]{text}, align);
    }

    private static int createTextView(String[] titles, String[] pages) {
        return createTextView(titles, pages, 4);
    }

    /**
     * The widget stores only the shared page arrays. activateTextView lays out the first page when
     * the frame is shown.
     */
    private static int createTextView(String[] titles, String[] pages, int align) {
        int widget = createWidget(5);
        pageTitles = titles;
        pageTexts = pages;
        textAlign = align;
        return widget;
    }

    private static void activateTextView(int widget) {
        showPage(0);
    }

    /**
     * The narrower width leaves room for the 3-pixel scroll bar drawn 5 pixels to the right of the
     * text.
     */
    private static final int textColumnWidth(boolean withScrollBar) {
        if (withScrollBar) {
            return 157;
        }
        return 164;
    }

    /**
     * Lays the page out at full width first. Only if it is taller than the view is it laid out
     * again, narrower, to make room for the scroll bar. The view height is rounded down to whole
     * lines: 140 available pixels with 14-pixel lines stay 140, 145 would also give 140.
     */
    private static void showPage(int page) {
        pageIndex = page;
        if (pageTitles != null && pageTitles.length > 1) {
            setTitle(pageTitles[pageIndex] + " " + (pageIndex + 1) + "/" + pageTitles.length);
        }
        textScroll = 0;
        textTargetLine = 0;
        int textLineHeight = fontHeight(requireFont(41));
        int available = contentHeight() - 10;
        int viewHeight = available - available % textLineHeight;
        String text;
        layoutText(text = pageTexts[page], textColumnWidth(false), viewHeight, textAlign);
        textScrollable = textViewFixed() < textTotalFixed();
        if (textScrollable) {
            layoutText(text, textColumnWidth(true), viewHeight, textAlign);
        }
    }

    /**
     * The thumb scales the scroll position and view height against the total text height, all in
     * 16.16, into pixels of the visible area.
     */
    private static void drawScrollingText(Graphics graphics, int x, int y) {
        setTextOffset(textScroll);
        drawText(graphics, x, y);
        if (textScrollable) {
            int thumbStart = (int) ((long) textScroll * textAreaHeight / textTotalFixed());
            int thumbEnd = (int) (((long) textScroll + textViewFixed()) * textAreaHeight / textTotalFixed());
            drawScrollBar(graphics, x + textAreaWidth + 5, y, textAreaHeight, thumbStart, thumbEnd);
        }
    }

    /**
     * The text box is centred in the content area with 5 pixels of margin above and below.
     */
    private static void drawTextWidget(int widget, Graphics graphics) {
        int boxHeight = textAreaHeight + 10;
        drawScrollingText(graphics, 6, contentTop() + (contentHeight() - boxHeight) / 2 + 5);
    }

    private static void drawTextOverlay(Graphics graphics) {
        if (pageTitles != null && pageTitles.length > 1) {
            drawSoftkey(graphics, 14, 4);
        }
    }

    /**
     * A new target line is taken only once the scroll has reached the current one, so holding a
     * key moves one line at a time. The scroll speed is 3.0 (196608) lines per second: at 50 ms
     * per frame and 14-pixel lines the step is 137620, about 2.1 pixels per tick.
     */
    private static void updateTextView() {
        if (textScrollable && textScroll == lineScroll(textTargetLine)) {
            int limit = Math.min(textTotalFixed() - textViewFixed(), lineOffsets.length - 1);
            if (GameCanvas.keyState == 1) {
                textTargetLine = clamp(textTargetLine - 1, 0, limit);
            } else if (GameCanvas.keyState == 2) {
                textTargetLine = clamp(textTargetLine + 1, 0, limit);
            }
        }
        int step = 196608 * GameCanvas.frameTime() / 1000 * fontHeight(textFont);
        int target = lineScroll(textTargetLine);
        if (textScroll < target) {
            textScroll = min(textScroll + step, target);
            return;
        }
        if (textScroll > target) {
            textScroll = max(textScroll - step, target);
        }
    }

    /**
     * Only multi-page views react, with actions 4 and 8 paging back and forward with wrap-around.
     */
    private static void textViewKey(int widget, int keyCode) {
        int action = GameCanvas.keyToAction(keyCode);
        if (pageTitles != null && pageTitles.length > 1) {
            if (action == 4) {
                showPage(wrap(pageIndex - 1, 0, pageTexts.length));
                return;
            }
            if (action == 8) {
                showPage(wrap(pageIndex + 1, 0, pageTexts.length));
            }
        }
    }

    /**
     * Left softkey turns to the next page when there are several; otherwise the frame's own
     * softkey runs.
     */
    private static boolean textViewSoftkey(int widget, int softkey) {
        if (softkey == 0 && pageTitles != null && pageTitles.length > 1) {
            showPage(wrap(pageIndex + 1, 0, pageTexts.length));
            return true;
        }
        return false;
    }

    /**
     * The cursor starts at the end of the initial text, so typing appends and nothing is pending.
     */
    private static int createInput(int maxLength, String prompt, String text, int owner, int action) {
        int widget = createWidget(4);
        maxInputLength = maxLength;
        inputPrompt = prompt;
        inputBuffer = new StringBuffer(text);
        inputCursor = inputBuffer.length();
        inputIdleTicks = 0;
        inputAction = action;
        widgetOwners[widget] = owner;
        return widget;
    }

    /**
     * Prompt and text are centred as a pair in the content area. The cursor block is as wide as
     * the character under it plus one pixel, or a space at the end, and blinks with cursorBlink.
     */
    private static void drawInput(int widget, Graphics graphics) {
        int font;
        int textHeight = fontHeight(font = requireFont(41));
        int promptY = contentTop() + (contentHeight() - (2 * textHeight + 5)) / 2;
        drawString(font, graphics, inputPrompt, 88, promptY, 17);
        int textY = promptY + (textHeight + 5);
        String text = inputText();
        int textX = (176 - stringWidth(font, text)) / 2;
        drawString(font, graphics, text, textX, textY, 20);
        int cursor = inputCursor;
        int cursorWidth = charWidth(font, cursor < text.length() ? text.charAt(cursor) : ' ') + 1;
        int cursorX = textX + stringWidth(font, text.substring(0, cursor));
        if (cursorVisible()) {
            fillRect(graphics, cursorX, textY, cursorWidth, fontHeight(font), 16777215);
        }
        if (inputText().length() > 0) {
            drawSoftkey(graphics, 12, 4);
            drawSoftkey(graphics, 18, 8);
        }
    }

    /**
     * Confirm and delete icons appear only while there is text to confirm.
     */
    private static void drawInputOverlay(int widget, Graphics graphics) {
        if (inputText().length() > 0) {
            drawSoftkey(graphics, 12, 4);
            drawSoftkey(graphics, 18, 8);
        }
    }

    private static String inputText() {
        return inputBuffer.toString();
    }

    // multi-tap entry: repeated presses cycle through the letters of the key
    private static final void typeKey(int keyCode) {
        // At the end, a key appends its first letter without moving the cursor, which leaves that
        // letter pending. A pending letter that belongs to the same key cycles to the next one:
        // 'A' on key 2 becomes 'B', and '2' wraps back to 'A'. Any other key appends a new letter
        // at the end and moves the cursor onto it. The maximum length is checked before each
        // append.
        int key = keyCode - Canvas.KEY_NUM0;
        if (inputCursor >= inputBuffer.length()) {
            if (inputBuffer.length() < maxInputLength) {
                inputBuffer.append(keyChars[key].charAt(0));
                return;
            }
        } else {
            for (int i = 0; i < keyChars[key].length(); i++) {
                if (keyChars[key].charAt(i) == inputBuffer.charAt(inputCursor)) {
                    inputBuffer.setCharAt(inputCursor, keyChars[key].charAt(wrap(i + 1, 0, keyChars[key].length())));
                    return;
                }
            }
            if (inputBuffer.length() < maxInputLength) {
                inputBuffer.append(keyChars[key].charAt(0));
            }
            advanceCursor();
        }
    }

    /**
     * Digits type and restart the idle timer; key code -8 deletes. Other keys are ignored.
     */
    private static void inputKey(int keyCode) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            typeKey(keyCode);
            inputIdleTicks = 0;
            return;
        }
        if (keyCode == -8) {
            deleteChar();
        }
    }

    /**
     * The left softkey confirms only when text is present; the right one deletes. Both always
     * report the softkey as used.
     */
    private static boolean inputSoftkey(int widget, int softkey) {
        if (softkey == 0) {
            if (inputText().length() > 0) {
                fireAction(widget, inputAction);
            }
        } else if (softkey == 1) {
            deleteChar();
        }
        return true;
    }

    /**
     * After 12 idle ticks the pending letter is fixed by moving the cursor past it.
     */
    private static void updateInput() {
        cursorBlink++;
        if (++inputIdleTicks > 12) {
            advanceCursor();
        }
    }

    /**
     * With no letter pending the cursor steps back first, so "AB" with the cursor at 2 becomes
     * "A". With 'B' pending at cursor 1, truncating at the cursor also gives "A".
     */
    private static final void deleteChar() {
        if (inputCursor >= inputBuffer.length()) {
            inputCursor = Math.max(inputCursor - 1, 0);
        }
        inputBuffer.setLength(inputCursor);
    }

    private static final void advanceCursor() {
        if (inputCursor < inputBuffer.length()) {
            inputCursor++;
        }
    }

    /**
     * Bit 2 of the tick counter toggles every 4 ticks, so the cursor shows for four ticks and
     * hides for four.
     */
    private static final boolean cursorVisible() {
        if ((cursorBlink >> 2 & 1) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Interpolates each of the red, green and blue bytes separately and keeps the top byte of
     * from. blendColor(0x000000, 0x0000FF, 32768) gives 0x00007F.
     */
    public static final int blendColor(int from, int to, int amount) {
        return from & ~0xffffff | lerp((from & 0xff0000) >> 16, (to & 0xff0000) >> 16, amount) << 16
                | lerp((from & 0xff00) >> 8, (to & 0xff00) >> 8, amount) << 8 | lerp(from & 0xff, to & 0xff, amount);
    }

    /**
     * With flags, the current screen is hidden over 500 ms in phase 2 and the action runs when the
     * timer ends. Without flags the action runs at once. Either way the action goes to
     * handleAction under target 24.
     */
    public static final void startTransition(int action, int flags) {
        if (flags != 0) {
            transitionFlags = flags;
            transitionTarget = 24;
            transitionAction = action;
            transitionDuration = 500;
            transitionTime = 500;
            transitionPhase = 2;
            return;
        }
        transitionFlags = flags;
        transitionTarget = 24;
        transitionAction = action;
        transitionDuration = 0;
        transitionTime = 0;
        transitionPhase = 0;
        onAction(transitionTarget, transitionAction);
    }

    /**
     * Starts the reveal phase of a freshly shown screen; flags 0 cancels any transition.
     */
    private static void beginTransition(int flags, int duration) {
        if (flags != 0) {
            transitionFlags = flags;
            transitionDuration = duration;
            transitionTime = duration;
            transitionPhase = 1;
            return;
        }
        transitionFlags = flags;
        transitionDuration = 0;
        transitionTime = 0;
        transitionPhase = 0;
    }

    /**
     * A mask of -1 tests whether any transition is running.
     */
    public static final boolean isTransitionActive(int mask) {
        if (transitionTime > 0 && (transitionFlags & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Phase 1 falls from 65536 to 0 and phase 2 rises from 0 to 65536. At 125 ms left of a 500 ms
     * fade-out the progress is 375 * 65536 / 500 = 49152.
     */
    private static final int transitionProgress() {
        if (transitionPhase == 1) {
            return transitionTime * 65536 / transitionDuration;
        }
        if (transitionPhase == 2) {
            return (transitionDuration - transitionTime) * 65536 / transitionDuration;
        }
        return 0;
    }

    public static final int transitionLevel() {
        return transitionLevel(-1);
    }

    private static int transitionLevel(int mask) {
        if (isTransitionActive(mask)) {
            return transitionProgress();
        }
        return 0;
    }

    /**
     * The phase is cleared before the deferred action runs, so that action can start the next
     * transition.
     */
    private static void updateTransition() {
        if (transitionPhase != 0) {
            transitionTime = max(transitionTime - GameCanvas.frameTime(), 0);
            if (transitionTime == 0) {
                if (transitionPhase == 2) {
                    transitionPhase = 0;
                    onAction(transitionTarget, transitionAction);
                    return;
                }
                transitionPhase = 0;
            }
        }
    }

    /**
     * Only transitions with bit 1 draw the block fade; boot task 2 is the one that sets it.
     */
    private static void drawFade(Graphics graphics) {
        if (isTransitionActive(-1) && isTransitionActive(1)) {
            drawFadeBlocks(graphics, transitionLevel());
        }
    }

    /**
     * Covers the screen with an 8x8 grid of black blocks that grow from their top-left corners.
     * Blocks further right and down grow faster. At level 32768 the base scale is 40960: block 0,0
     * covers 62.5 percent and block 7,7 gets 103680, capped to full cover.
     */
    private static final void drawFadeBlocks(Graphics graphics, int level) {
        int base = min(5 * level / 4, 65536);
        graphics.setColor(0);
        for (int row = 0; row < 8; row++) {
            for (int column = 0; column < 8; column++) {
                int x = column * 176 / 8;
                int y = row * 208 / 8;
                int width = (column + 1) * 176 / 8 - x;
                int height = (row + 1) * 208 / 8 - y;
                int scale = min(base + 2 * base * (row * column) / 64, 65536);
                graphics.fillRect(x, y, width * scale / 65536, height * scale / 65536);
            }
        }
    }

    /**
     * Points the tile map at the game's terrain grid with sheet 13 before the game widget is
     * shown.
     */
    public static final void showGame(int flags) {
        setMap(SkiJumpGame.gridWidth, SkiJumpGame.gridHeight, requireSheet(13), SkiJumpGame.terrainData, 176, 208);
        showScreen(createGameWidget(), flags);
    }

    /**
     * Owner 21 reaches the pause branch of handleAction; the remembered row is restored and the
     * right softkey goes back.
     */
    private static void showPauseMenu(int flags) {
        String[] labels = {"Wzn\u00f3w", "Opcje", "Pomoc", "G\u0142\u00f3wne Menu"};
        int frame = createFrame(21);
        pauseMenuWidget = createMenu(21);
        setMenuItems(labels, pauseMenuIds);
        selectMenuIndex(pauseMenuWidget, pauseSelection);
        setFrameContent(frame, pauseMenuWidget);
        setSoftkey(frame, 1, 11);
        showScreen(frame, flags);
    }

    /**
     * Owner 16 turns its left softkey into action 438 in handleAction.
     */
    public static final void showPodium(int[] jumpers) {
        int frame = createFrame(16);
        setShowLogo(false);
        setTitle("Podium");
        setFrameContent(frame, createPodium(jumpers, false));
        setSoftkey(frame, 0, 14);
        showScreen(frame, 6);
    }

    /**
     * Owner 17 saves the competition result through action 439 on any action.
     */
    public static final void showFinalResults(int[] jumpers) {
        int frame = createFrame(17);
        setShowLogo(false);
        setTitle("Wynik ko\u0144cowy");
        setFrameContent(frame, createPodium(jumpers, true));
        setSoftkey(frame, 0, 14);
        showScreen(frame, 6);
    }

    /**
     * Labels line up with mainMenuIds by index. The Resume entry (id 0) is dropped when there is
     * no saved game, so the visible list is one shorter and later indexes shift down by one.
     */
    private static void showMainMenu(int flags) {
        String[] labels = {"Wzn\u00f3w", "Nowa gra", "Wyniki", "Rekordy", "Opcje", "Pomoc", "O programie", "Wyj\u015bcie"};
        int count = mainMenuIds.length;
        if (!hasSavedGame()) {
            count--;
        }
        String[] visibleLabels = new String[count];
        int[] visibleIds = new int[count];
        int used = 0;
        for (int i = 0; i < labels.length; i++) {
            if (mainMenuIds[i] != 0 || hasSavedGame()) {
                visibleLabels[used] = labels[i];
                visibleIds[used] = mainMenuIds[i];
                used++;
            }
        }
        int frame = createFrame(1);
        mainMenuWidget = createMenu(1);
        setMenuItems(visibleLabels, visibleIds);
        selectMenuIndex(mainMenuWidget, mainMenuSelection);
        setFrameContent(frame, mainMenuWidget);
        setSoftkey(frame, 1, 17);
        showScreen(frame, flags);
    }

    private static final String onOffLabel(boolean on) {
        if (on) {
            return "w\u0142.";
        }
        return "wy\u0142.";
    }

    /**
     * Rebuilds the two option labels from the current settings; called again after each toggle so
     * the menu shows the new value. The volume label appends a percent sign after the number.
     */
    private static final void buildOptionsMenu() {
        String[] source;
        int count;
        String[] labels = new String[count = (source = new String[]{format("D\u017awi\u0119k: %1", onOffLabel(soundOn)),
                format("G\u0142o\u015bno\u015b\u0107: %1%", Integer.toString(volumePercent()))}).length];
        int[] ids = new int[count];
        int index = source.length;
        while (--index >= 0) {
            count--;
            labels[count] = source[index];
            ids[count] = optionIds[index];
        }
        setMenuItems(labels, ids);
    }

    /**
     * Owner 2: its back action saves settings and returns to either the main menu or the pause
     * menu.
     */
    private static void showOptions(int flags) {
        int frame = createFrame(2);
        optionsWidget = createMenu(2);
        buildOptionsMenu();
        selectMenuIndex(optionsWidget, optionsSelection);
        setFrameContent(frame, optionsWidget);
        setSoftkey(frame, 1, 11);
        showScreen(frame, flags);
    }

    /**
     * The owner decides where leaving help returns to: 3 goes back to the main menu and 23 to the
     * pause menu. Page texts use <c1> and <c0> to switch fonts, and expandKeys fills in the key
     * names.
     */
    private static void showHelp(int owner) {
        int frame = createFrame(owner);
        setShowLogo(false);
        setFrameContent(frame, createTextView(new String[]{"Sterowanie", "Fazy lotu", "Porady", "Puchar", "TCS", "M\u015a w lotach", "Ciapa",
                "WhiteJack", "Snajper"},
                new String[]{expandKeys("<c1>%L<c0> - lewo;\n<c1>%R<c0> - prawo;\n<c1>%F<c0> - odbicie i wybicie;\n<c1>%A<c0> - menu rozgrywki"),
                expandKeys("<c1>ODBICIE Z BELKI<c0>\n\nMasz 5 sekund na start (klawisz <c1>%F<c0>).\n\n<c1>WYBICIE Z PROGU<c0>\n\nWybij si\u0119 (klawisz <c1>%F<c0>) jak najbli\u017cej ko\u0144ca rozbiegu.\nIm bli\u017cej progu si\u0119 wybijesz, tym dalej skoczysz.\n\n<c1>LOT<c0>\n\nSteruj sylwetk\u0105 skoczka (klawisze <c1>%R<c0>, <c1>%L<c0>). Utrzymaj punkt na wska\u017aniku (u g\u00f3ry ekranu) jak najbli\u017cej \u015brodka by uzyska\u0107 wysokie noty za styl.\n\n<c1>L\u0104DOWANIE<c0>\n\nW chwili zetkni\u0119cia z ziemi\u0105 punkt na wska\u017aniku musi znajdowa\u0107 si\u0119 blisko \u015brodka."),
                expandKeys("Na starcie poczekaj na korzystny wiatr. Najlepszy to taki, kt\u00f3ry wiele od przodu z do\u0142u, najgorszy to ten co wieje skoczkowi w plecy. Wiatr mo\u017ce znacznie wp\u0142yn\u0105\u0107 na odleg\u0142o\u015b\u0107 twego skoku.\n\nWyczekaj z wybiciem do ostatniej chwili by uzyska\u0107 najwy\u017csz\u0105 pr\u0119dko\u015b\u0107 na pocz\u0105tku lotu."),
                expandKeys("Dwadzie\u015bcia konkurs\u00f3w, z kt\u00f3rych ka\u017cdy sk\u0142ada si\u0119 z eliminacji oraz dw\u00f3ch rund.\nEliminacje przechodzi 25 a I. rund\u0119 15 najlepszych zawodnik\u00f3w.\n\nZwyci\u0119zc\u0105 ca\u0142ego pucharu jest skoczek, kt\u00f3ry zdoby\u0142 na wszystkich skoczniach \u0142\u0105cznie najwi\u0119ksz\u0105 liczb\u0119 punkt\u00f3w."),
                expandKeys("Turniej Czterech Skoczni sk\u0142ada si\u0119 z czterech konkurs\u00f3w. R\u00f3\u017cni si\u0119 od pucharu tym, \u017ce w I. rundzie skoczkowie skacz\u0105 parami. Do II rundy przechodz\u0105 zwyci\u0119zcy par oraz trzech przegranych o najlepszym wyniku."),
                expandKeys("Dwa konkursy na wielkich skoczniach. Po I. rundzie pierwszego z nich nikt ju\u017c nie odpada z konkurs\u00f3w. W drugim konkursie skacz\u0105 tylko skoczkowie kt\u00f3rzy zakwalifikowali si\u0119 do II. rundy w pierwszym konkursie."),
                expandKeys("Turniej sk\u0142ada si\u0119 z 6 kolejnych skok\u00f3w oddanych na tej samej skoczni. Po ka\u017cdym odpada zawodnik z najs\u0142abszym wynikiem."),
                expandKeys("Podczas trzech kolejnych skok\u00f3w zawodnik powinien osi\u0105gn\u0105\u0107 \u0142\u0105czn\u0105 odleg\u0142o\u015b\u0107 skok\u00f3w jak najbli\u017csz\u0105 zadanej warto\u015bci, nazywanej WhiteJack. Przekroczenie tej warto\u015bci powoduje spadek na dno tabeli."),
                expandKeys("Podczas trzech kolejnych skok\u00f3w nale\u017cy skoczy\u0107 na odleg\u0142o\u015b\u0107 jak najbli\u017csz\u0105 zadanej warto\u015bci, zwanej celem. Wygrywa ten skoczek, kt\u00f3ry w jednej z trzech pr\u00f3b osi\u0105gn\u0105\u0142 odleg\u0142o\u015b\u0107 najbardziej zbli\u017con\u0105 do celu.")}));
        setSoftkey(frame, 1, 11);
        showScreen(frame, 6);
    }

    /**
     * Shows the top three entries of one mode's records. Owner 25 + mode lets the left softkey
     * cycle modes 0, 1 and 2 in turn.
     */
    private static void showRecords(int flags, int mode) {
        int frame = createFrame(25 + mode);
        setShowLogo(false);
        setTitle(modeName(mode));
        int table = createTable(3);
        setColumn(0, "Poz.", 8);
        setColumn(1, "Skoczek", 4);
        setColumn(2, SkiJumpGame.getUnitFor(mode), 8);
        setTableRows(3);
        for (int row = 0; row < 3; row++) {
            setCell(row, 0, padLeft(Integer.toString(row + 1), 2, '0'));
            setCell(row, 1, SkiJumpGame.getName(mode, row));
            setCell(row, 2, fixedToString(SkiJumpGame.getScore(mode, row), 1));
            setRowIcon(row, SkiJumpGame.getFlag(mode, row));
        }
        scrollTable(0);
        setFrameContent(frame, table);
        setSoftkey(frame, 0, 14);
        setSoftkey(frame, 1, 11);
        showScreen(frame, flags);
    }

    /**
     * Hill records cycle through every hill with the arrow keys, starting at the first.
     */
    private static void showHillRecords() {
        int frame = createFrame(12);
        setShowLogo(false);
        hillInfoWidget = createHillInfo(SkiJumpGame.getHillIndexArray(), "Skocznia %1/%2", 0, true);
        setFrameContent(frame, hillInfoWidget);
        showHill(0);
        setSoftkey(frame, 1, 11);
        showScreen(frame, 6);
    }

    /**
     * Ids: 2 starts the game, 300 changes the player count, and 301 + i edits player i. Each
     * player row carries that player's flag cell.
     */
    private static final void buildPlayersMenu() {
        int count = playerCount;
        String[] labels = new String[2 + count];
        int[] ids = new int[2 + count];
        int[] icons = new int[2 + count];
        labels[0] = "Start";
        ids[0] = 2;
        icons[0] = -1;
        labels[1] = format("Liczba graczy: %1", new String[]{Integer.toString(playerCount)});
        ids[1] = 300;
        icons[1] = -1;
        for (int i = 0; i < count; i++) {
            labels[2 + i] = format("Gracz %1: %2", new String[]{Integer.toString(i + 1), hasPlayerName(i) ? playerNames[i] : "<brak>"});
            ids[2 + i] = 301 + i;
            icons[2 + i] = playerFlags[i];
        }
        setMenuItems(labels, ids);
        setMenuIcons(icons);
    }

    /**
     * Owner 7: start, count and name entries all come back through handleAction.
     */
    private static void showPlayers() {
        int frame = createFrame(7);
        playersWidget = createMenu(7);
        buildPlayersMenu();
        setFrameContent(frame, playersWidget);
        setSoftkey(frame, 1, 11);
        showScreen(frame, 6);
    }

    private static void showAbout() {
        int frame = createFrame(4);
        setShowLogo(false);
        setFrameContent(frame, createTextView(new String[]{"Strona", "Zesp\u00f3\u0142"},
                new String[]{"<c1>Skoki 2009: Droga na podium<c0> 1.0.0\n\n(C) Example Studio 2009. Wszelkie prawa zastrze\u017cone.\n\n<c1>www.studio.example<c0>\n\nGra oparta na technologii GEM Sapphire (C) Example Studio 2003-2009.\n\nKontakt w sprawach dystrybucji i licencji: <c1>sales@studio.example<c0>, w przypadku problem\u00f3w technicznych: <c1>support@studio.example<c0>",
                "<c1>Projekt:<c0>\nJan Nowak\n\n<c1>Programowanie:<c0>\nAdam Kowalski\nEwa Zieli\u0144ska\nKarol Lewandowski\n\n<c1>Grafika:<c0>\nAnna W\u00f3jcik\n\n<c1>D\u017awi\u0119k:<c0>\nMarek Kami\u0144ski\n\n<c1>Podzi\u0119kowania:<c0>\nZofia D\u0105browska\nPawe\u0142 Mazur"}));
        setSoftkey(frame, 1, 11);
        showScreen(frame, 6);
    }

    /**
     * Names are limited to 6 characters and start from the player's current name. Owner 8 and
     * action 12 store the result.
     */
    private static void showNameInput() {
        int frame = createFrame(8);
        nameInputWidget = createInput(6, "Wprowad\u017a ksywk\u0119:", playerNames[editedPlayer], 8, 12);
        setFrameContent(frame, nameInputWidget);
        showScreen(frame, 6);
    }

    /**
     * Mode ids are 100 + mode, so handleAction recovers the mode by subtracting 100.
     */
    private static void showModeMenu(int flags) {
        int[] ids = new int[6];
        String[] labels = new String[6];
        int mode = 6;
        while (--mode >= 0) {
            ids[mode] = 100 + mode;
            labels[mode] = modeName(mode);
        }
        int frame = createFrame(5);
        modeWidget = createMenu(5);
        setMenuItems(labels, ids);
        selectMenuIndex(modeWidget, modeSelection);
        setFrameContent(frame, modeWidget);
        setSoftkey(frame, 1, 11);
        showScreen(frame, flags);
    }

    /**
     * Shows the upcoming hill of the competition without cycling. The target value is set before
     * showHill so the info line uses it.
     */
    public static final void showHillInfo(int flags) {
        int frame = createFrame(10);
        setShowLogo(false);
        int info = createHillInfo(SkiJumpGame.hillSequence, SkiJumpGame.getHillTitleFormat(), SkiJumpGame.getHillInfoMode(), false);
        setTargetValue(SkiJumpGame.getTargetDistance());
        showHill(SkiJumpGame.hillSequenceIndex);
        setFrameContent(frame, info);
        setSoftkey(frame, 0, 14);
        setSoftkey(frame, 1, 19);
        showScreen(frame, flags);
    }

    /**
     * Rows follow the round order. Human-controlled jumpers (control 0) get style 1 so they stand
     * out.
     */
    public static final void showRoundResults(int flags) {
        int frame = createFrame(14);
        setShowLogo(false);
        setTitle(SkiJumpGame.getResultsTitle());
        resultsTable = createTable(3);
        setColumn(0, "Poz.", 8);
        setColumn(1, "Skoczek", 4);
        setColumn(2, SkiJumpGame.getScoreUnit(), 8);
        setTableRows(SkiJumpGame.roundOrder.length, SkiJumpGame.getQualifiedCount());
        for (int row = 0; row < SkiJumpGame.roundOrder.length; row++) {
            int jumper = SkiJumpGame.roundOrder[row];
            setCell(row, 0, padLeft(Integer.toString(row + 1), 2, '0'));
            setCell(row, 1, SkiJumpGame.getJumperName(jumper));
            setCell(row, 2, SkiJumpGame.getJumpPointsText(jumper));
            setRowIcon(row, SkiJumpGame.getJumperFlag(jumper));
            int style = 0;
            if (SkiJumpGame.getJumperControl(jumper) == 0) {
                style = 1;
            }
            setRowStyle(row, style);
        }
        scrollTable(0);
        setFrameContent(frame, resultsTable);
        setSoftkey(frame, 0, 14);
        setSoftkey(frame, 1, 19);
        showScreen(frame, flags);
    }

    /**
     * The human jumper whose turn it is gets style 2 and other human jumpers style 1. Jumpers
     * before the current index show their points, the rest "?". The table scrolls toward the
     * current jumper.
     */
    private static final void fillStartList() {
        for (int row = 0; row < SkiJumpGame.roundOrder.length; row++) {
            int jumper = SkiJumpGame.roundOrder[row];
            setCell(row, 0, padLeft(Integer.toString(row + 1), 2, '0'));
            setCell(row, 1, SkiJumpGame.getJumperName(jumper));
            int style = 0;
            if (SkiJumpGame.getJumperControl(jumper) == 0) {
                style = row == SkiJumpGame.roundOrderIndex ? 2 : 1;
            }
            setRowIcon(row, SkiJumpGame.getJumperFlag(jumper));
            setRowStyle(row, style);
            setCell(row, 2, row < SkiJumpGame.roundOrderIndex ? SkiJumpGame.getJumpPointsText(jumper) : "?");
        }
        scrollTable(SkiJumpGame.roundOrderIndex);
    }

    public static final void showStartList(int flags) {
        int frame = createFrame(11);
        setShowLogo(false);
        setTitle(SkiJumpGame.getRoundTitle());
        resultsTable = createTable(3);
        setColumn(0, "Lp.", 8);
        setColumn(1, "Skoczek", 4);
        setColumn(2, SkiJumpGame.getScoreUnit(), 8);
        setTableRows(SkiJumpGame.roundOrder.length);
        fillStartList();
        setFrameContent(frame, resultsTable);
        setSoftkey(frame, 0, 14);
        setSoftkey(frame, 1, 19);
        showScreen(frame, flags);
    }

    /**
     * One row per jumper in ranking order, with the total score printed to one decimal.
     */
    private static void fillStandings() {
        for (int row = 0; row < SkiJumpGame.sortedTotals.length; row++) {
            int jumper;
            if (SkiJumpGame.getJumperControl(jumper = SkiJumpGame.sortedTotals[row]) == 0) {
                setRowStyle(row, 1);
            } else {
                setRowStyle(row, 0);
            }
            setCell(row, 0, padLeft(Integer.toString(row + 1), 2, '0'));
            setCell(row, 1, SkiJumpGame.getJumperName(jumper));
            setCell(row, 2, fixedToString(SkiJumpGame.totalScores[jumper], 1));
            setRowIcon(row, SkiJumpGame.getJumperFlag(jumper));
        }
    }

    /**
     * Opens scrolled near the first human player's position instead of the top.
     */
    public static final void showStandings(int flags) {
        int frame = createFrame(9);
        setShowLogo(false);
        setTitle("Klasyfikacja");
        standingsTable = createTable(3);
        setColumn(0, "Poz.", 8);
        setColumn(1, "Skoczek", 4);
        setColumn(2, "pkt", 8);
        setTableRows(SkiJumpGame.sortedTotals.length);
        fillStandings();
        scrollTableNear(SkiJumpGame.getFirstPlayerIndex());
        setFrameContent(frame, standingsTable);
        setSoftkey(frame, 0, 14);
        setSoftkey(frame, 1, 19);
        showScreen(frame, flags);
    }

    /**
     * A centred text page with only a left softkey (14), so the owner gets action 14 from it.
     */
    public static final void showMessage(int owner, String heading, String text, int flags) {
        int frame = createFrame(owner);
        if (heading != null) {
            setShowLogo(false);
            setTitle(heading);
        }
        setFrameContent(frame, createTextView(text, 1));
        setSoftkey(frame, 0, 14);
        showScreen(frame, flags);
    }

    /**
     * Left softkey 16 means yes and right softkey 17 means no; the owners' handleAction branches
     * test for 16.
     */
    private static void showQuestion(int owner, String heading, String text, int flags) {
        int frame = createFrame(owner);
        if (heading != null) {
            setShowLogo(false);
            setTitle(heading);
        }
        setFrameContent(frame, createTextView(text, 1));
        setSoftkey(frame, 0, 16);
        setSoftkey(frame, 1, 17);
        showScreen(frame, flags);
    }

    /**
     * Owner 18 continues into action 441, which loads the saved game.
     */
    private static void showResumeInfo() {
        showMessage(18, "Wznowienie",
                format("Wznawiam zapami\u0119tana gr\u0119:\nTryb: %1\nGraczy: %2",
                (new String[]{"Puchar", "TCS", "M\u015a w lotach", "Ciapa", "WhiteJack", "Snajper"})[savedMode],
                Integer.toString(playerCount)), 6);
    }

    /**
     * Owner 19 deletes the save on yes and otherwise returns to the main menu.
     */
    private static void showOverwriteQuestion() {
        showQuestion(19, "Nowa gra",
                format("Skasowa\u0107 stary zapis:\nTryb: %1\nGraczy: %2\ni zacz\u0105\u0107 now\u0105 gr\u0119?",
                (new String[]{"Puchar", "TCS", "M\u015a w lotach", "Ciapa", "WhiteJack", "Snajper"})[savedMode],
                Integer.toString(playerCount)), 6);
    }

    /**
     * Country ids are 320 + country; handleAction subtracts 320 to store the player's flag.
     */
    private static void showFlagMenu(int flags) {
        int[] ids = new int[10];
        String[] labels = new String[10];
        int[] icons = new int[10];
        int country = 10;
        while (--country >= 0) {
            ids[country] = 320 + country;
            labels[country] = SkiJumpGame.getCountryName(country);
            icons[country] = country;
        }
        int frame = createFrame(20);
        int menu = createMenu(20);
        setMenuItems(labels, ids);
        setMenuIcons(icons);
        setFrameContent(frame, menu);
        showScreen(frame, flags);
    }

    /**
     * Two halves. Target 24 receives the deferred actions of finished fades (ids from 200 up) and
     * builds screens or calls SkiJumpGame steps. Every other value is a screen owner id whose menu
     * or softkey actions are turned into startTransition calls, so screens change only after the
     * current one has faded out.
     */
    private static void handleAction(int screen, int action) {
        if (screen == 24) {
            if (action == 410) {
                pauseSelection = 0;
                showPauseMenu(6);
                return;
            }
            if (action == 415) {
                showPauseMenu(6);
                return;
            }
            if (action == 20) {
                showQuestion(0, null, "W\u0142\u0105czy\u0107 d\u017awi\u0119k?", 6);
                return;
            }
            if (action == 205) {
                returnToMenu();
                return;
            }
            if (action == 411) {
                showQuestion(22, null, SkiJumpGame.getQuitMessage(), 6);
                return;
            }
            if (action == 412) {
                showHelp(23);
                return;
            }
            if (action == 206) {
                continueGame();
                return;
            }
            if (action == 430) {
                SkiJumpGame.nextRound();
                return;
            }
            if (action == 401) {
                showHelp(3);
                return;
            }
            if (action == 402) {
                showAbout();
                return;
            }
            if (action == 403) {
                showMainMenu(6);
                return;
            }
            if (action == 408) {
                showMainMenu(14);
                return;
            }
            if (action == 404) {
                showModeMenu(6);
                return;
            }
            if (action == 421) {
                showModeMenu(6);
                return;
            }
            if (action == 416) {
                showPlayers();
                return;
            }
            // After the flag menu, reopens the players menu on the first player without a name so
            // entry continues, or on Start when all are named.
            if (action == 425) {
                showPlayers();
                for (int i = 0; i < playerCount; i++) {
                    if (!hasPlayerName(i)) {
                        editedPlayer = i;
                        selectMenuIndex(playersWidget, 2 + i);
                        return;
                    }
                }
                selectMenuId(playersWidget, 2);
                return;
            }
            if (action == 417) {
                showNameInput();
                return;
            }
            if (action == 405) {
                showOptions(6);
                return;
            }
            if (action == 406) {
                showQuestion(13, null, "Opu\u015bci\u0107 gr\u0119?", 6);
                return;
            }
            if (action == 409) {
                showResumeInfo();
                return;
            }
            if (action == 420) {
                showOverwriteQuestion();
                return;
            }
            if (action == 426) {
                showFlagMenu(6);
                return;
            }
            if (action == 414) {
                showHillRecords();
                return;
            }
            if (action == 418) {
                showGame(6);
                return;
            }
            if (action == 431) {
                SkiJumpGame.prepareRound();
                return;
            }
            if (action == 440) {
                startGame();
                return;
            }
            if (action == 441) {
                resumeSavedGame();
                return;
            }
            if (action == 432) {
                SkiJumpGame.eliminateAndAdvance();
                return;
            }
            if (action == 433) {
                SkiJumpGame.finishCompetition();
                return;
            }
            if (action == 437) {
                SkiJumpGame.nextHill();
                return;
            }
            if (action == 439) {
                SkiJumpGame.saveCompetitionResult();
                return;
            }
            if (action == 434) {
                SkiJumpGame.startCompetition();
                return;
            }
            if (action == 436) {
                SkiJumpGame.advanceJumpStep();
                return;
            }
            if (action == 435) {
                SkiJumpGame.resumeRound();
                return;
            }
            if (action == 438) {
                SkiJumpGame.goToResults();
                return;
            }
            if (action == 442) {
                reloadGame();
                return;
            }
            // The 460 check must come first, since every id that passes it would also pass the 450
            // check.
            if (action >= 460) {
                showRecords(18, action - 460);
                return;
            }
            if (action >= 450) {
                showRecords(6, action - 450);
                return;
            }
        } else {
            // Quit question: yes exits, anything else goes back to the main menu.
            if (screen == 13) {
                if (action == 16) {
                    exit();
                    return;
                }
                startTransition(403, 6);
                return;
            }
            // The boot sound question: yes turns sound on, and music restarts with the choice
            // before the main menu appears.
            if (screen == 0) {
                if (action == 16) {
                    soundOn = true;
                } else {
                    soundOn = false;
                }
                applySound(isMenuMusic());
                startTransition(403, 6);
                return;
            }
            if (screen == 18) {
                startTransition(441, 6);
                return;
            }
            // Deleting the save removes the Resume entry, so the stored main menu index drops by
            // one to stay on the same item.
            if (screen == 19) {
                if (action == 16) {
                    mainMenuSelection--;
                    deleteSavedGame();
                    startTransition(421, 6);
                    return;
                }
                startTransition(408, 6);
                return;
            }
            // The row is stored before branching so the main menu reopens on the same entry.
            if (screen == 1) {
                mainMenuSelection = selectedMenuIndex();
                if (action == 2) {
                    modeSelection = 0;
                    startNewGameFlow();
                    return;
                }
                if (action == 7) {
                    startTransition(402, 14);
                    return;
                }
                if (action == 3) {
                    startTransition(405, 6);
                    return;
                }
                if (action == 6) {
                    startTransition(401, 14);
                    return;
                }
                if (action == 4) {
                    startTransition(450, 14);
                    return;
                }
                if (action == 5) {
                    startTransition(414, 14);
                    return;
                }
                if (action == 0) {
                    startTransition(409, 6);
                    return;
                }
                if (action == 10 || action == 17) {
                    startTransition(406, 6);
                    return;
                }
            } else if (screen == 2) {
                optionsSelection = selectedMenuIndex();
                // Back saves settings and returns to the main menu in the menu music context, or
                // to the pause menu inside a game.
                if (action == 11) {
                    saveSettings();
                    optionsSelection = 0;
                    if (isMenuMusic()) {
                        startTransition(403, 6);
                        return;
                    }
                    startTransition(415, 6);
                    return;
                }
                if (action == 23) {
                    cycleVolume();
                    buildOptionsMenu();
                    return;
                }
                if (action == 21) {
                    toggleSound();
                    buildOptionsMenu();
                    return;
                }
            } else {
                // Back clears savedMode; any other action picks mode action - 100 and continues to
                // player setup.
                if (screen == 5) {
                    if (action == 11) {
                        savedMode = -1;
                        startTransition(403, 6);
                        return;
                    }
                    int mode;
                    savedMode = mode = action - 100;
                    SkiJumpGame.gameMode = mode;
                    startTransition(416, 6);
                    return;
                }
                if (screen == 10) {
                    if (action == 14) {
                        startTransition(431, 6);
                        return;
                    }
                    if (action == 19) {
                        openPauseMenu();
                        return;
                    }
                } else if (screen == 9) {
                    if (action == 14) {
                        startTransition(437, 6);
                        return;
                    }
                    if (action == 19) {
                        openPauseMenu();
                        return;
                    }
                } else if (screen == 11) {
                    if (action == 14) {
                        startTransition(436, 6);
                        return;
                    }
                    if (action == 19) {
                        openPauseMenu();
                        return;
                    }
                } else {
                    if (screen == 20) {
                        setPlayerFlag(editedPlayer, action - 320);
                        startTransition(425, 6);
                        return;
                    }
                    if (screen == 7) {
                        // Start is refused until every player has a name; the first unnamed row is
                        // selected instead.
                        if (action == 2) {
                            for (int i = 0; i < playerCount; i++) {
                                if (!hasPlayerName(i)) {
                                    selectMenuIndex(playersWidget, 2 + i);
                                    return;
                                }
                            }
                            SkiJumpGame.initRanking(playerCount);
                            saveSettings();
                            startTransition(440, 14);
                            return;
                        }
                        if (action == 11) {
                            startTransition(404, 6);
                            return;
                        }
                        if (action == 300) {
                            // Cycles the player count 1 to 4: wrap(5, 1, 5) turns 4 into 1.
                            playerCount = wrap(playerCount + 1, 1, 5);
                            buildPlayersMenu();
                            return;
                        }
                        if (action >= 301) {
                            editedPlayer = action - 301;
                            startTransition(417, 6);
                            return;
                        }
                    } else {
                        if (screen == 3) {
                            startTransition(408, 6);
                            return;
                        }
                        if (screen == 23) {
                            startTransition(415, 6);
                            return;
                        }
                        if (screen == 8) {
                            if (action == 12) {
                                setPlayerName(editedPlayer, inputText());
                                startTransition(426, 6);
                                return;
                            }
                        } else {
                            if (screen == 12) {
                                startTransition(408, 6);
                                return;
                            }
                            if (screen == 4) {
                                startTransition(408, 6);
                                return;
                            }
                            // Back and Resume both reset the remembered row and continue the game
                            // through action 206.
                            if (screen == 21) {
                                pauseSelection = selectedMenuIndex();
                                if (action == 11 || action == 0) {
                                    pauseSelection = 0;
                                    startTransition(206, 6);
                                    return;
                                }
                                if (action == 3) {
                                    startTransition(405, 6);
                                    return;
                                }
                                if (action == 6) {
                                    startTransition(412, 6);
                                    return;
                                }
                                if (action == 10) {
                                    startTransition(411, 6);
                                    return;
                                }
                            } else {
                                // Leaving a game asks first; yes saves the game before returning
                                // to the menu.
                                if (screen == 22) {
                                    if (action == 16) {
                                        saveGame();
                                        startTransition(205, 6);
                                        return;
                                    }
                                    startTransition(415, 6);
                                    return;
                                }
                                if (screen == 14) {
                                    if (action == 14) {
                                        startTransition(432, 6);
                                        return;
                                    }
                                    if (action == 19) {
                                        openPauseMenu();
                                        return;
                                    }
                                } else if (screen == 16) {
                                    if (action == 14) {
                                        startTransition(438, 6);
                                        return;
                                    }
                                    if (action == 19) {
                                        openPauseMenu();
                                        return;
                                    }
                                } else {
                                    if (screen == 17) {
                                        startTransition(439, 6);
                                        return;
                                    }
                                    if (screen == 15) {
                                        startTransition(430, 6);
                                        return;
                                    }
                                    // Records screens: the left softkey steps to the next of modes
                                    // 0 to 2, the right one returns to the main menu.
                                    if (screen >= 25) {
                                        if (action == 14) {
                                            startTransition(460 + (screen - 25 + 1) % 3, 18);
                                            return;
                                        }
                                        if (action == 11) {
                                            startTransition(408, 6);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Stops every sound, then turns music on or off to match soundOn with effects off; both
     * branches do the same.
     */
    private static void applySound(boolean menuMusic) {
        stopAllSounds();
        if (menuMusic) {
            setSound(false, soundOn);
            return;
        }
        setSound(false, soundOn);
    }

    /**
     * Stores the switches and brings the current track in line with them.
     */
    private static final void setSound(boolean effects, boolean music) {
        soundEffectsOn = effects;
        musicOn = music;
        updateMusic();
    }

    /**
     * A queued effect is dropped while music plays and played only when effects are enabled; the
     * request is cleared either way.
     */
    private static void playPendingSound() {
        if (pendingSound != -1) {
            if (currentMusic != -1 && musicOn) {
                pendingSound = -1;
                return;
            }
            if (soundEffectsOn) {
                int slot;
                setVolume(slot = requireSound(pendingSound), volumePercent());
                playOnce(slot);
            }
            pendingSound = -1;
        }
    }

    private static void updateMusicVolume() {
        if (currentMusic != -1) {
            setVolume(requireSound(currentMusic), volumePercent());
        }
    }

    /**
     * Restarts the current track looping forever at the current volume, or stops it when music is
     * off.
     */
    public static final void updateMusic() {
        if (currentMusic != -1 && musicOn) {
            int slot;
            setVolume(slot = requireSound(currentMusic), volumePercent());
            startSound(slot, -1);
            return;
        }
        if (currentMusic != -1) {
            stopSound(requireSound(currentMusic));
        }
    }

    /**
     * -1 stops the current track. A track that is already current is left alone, so repeated calls
     * don't restart it.
     */
    private static void playMusic(int music) {
        if (currentMusic != -1 && music != currentMusic) {
            stopSound(requireSound(currentMusic));
        }
        if (currentMusic != music) {
            currentMusic = music;
            if (currentMusic != -1 && musicOn) {
                int slot;
                setVolume(slot = requireSound(currentMusic), volumePercent());
                startSound(slot, -1);
            }
        }
    }

    private static String modeName(int mode) {
        return (new String[]{"Puchar", "TCS", "M\u015a w lotach", "Ciapa", "WhiteJack", "Snajper"})[mode];
    }

    /**
     * The menu context picks one of tracks 48, 49 and 50 at random. The game context picks 49 or
     * 50 by whether the mode is even. The new track is only queued here and starts when the loader
     * runs its music task.
     */
    private static void setMusicContext(int context) {
        musicContext = context;
        if (musicContext == 0) {
            musicTrack = 48 + randomInt(0, 3);
        } else {
            musicTrack = 49 + SkiJumpGame.gameMode % 2;
        }
        applySound(isMenuMusic());
    }

    private static int getMusicTrack() {
        return musicTrack;
    }

    /**
     * Menu music context is 0; any other context is in-game.
     */
    private static boolean isMenuMusic() {
        if (musicContext == 0) {
            return true;
        }
        return false;
    }

    private static void openPauseMenu() {
        SkiJumpGame.pauseMenu();
    }

    private static void continueGame() {
        SkiJumpGame.resumeScreen();
    }

    private static boolean hasSavedGame() {
        if (savedMode != -1) {
            return true;
        }
        return false;
    }

    /**
     * Without a saved game it goes straight to mode selection; otherwise it first asks whether to
     * overwrite the save.
     */
    private static void startNewGameFlow() {
        if (savedMode == -1) {
            startTransition(404, 6);
            return;
        }
        startTransition(420, 6);
    }

    /**
     * Fills key placeholders in help text: left is 4, right 6, fire 5, and the menu key is shown
     * as "SOFTKEY".
     */
    private static String expandKeys(String text) {
        return replaceAll(replaceAll(replaceAll(replaceAll(text, "%L", "4"), "%R", "6"), "%F", "5"), "%A", "SOFTKEY");
    }

    private static boolean shouldSaveGame() {
        if (savedMode != -1) {
            return true;
        }
        return false;
    }

    /**
     * Layout: the mode as an int, then the game state only when a game is saved; readSave reads
     * the same order.
     */
    private static void writeSave(DataOutputStream stream) throws IOException {
        stream.writeInt(savedMode);
        if (savedMode != -1) {
            SkiJumpGame.writeState(stream);
        }
    }

    private static void readSave(DataInputStream stream) throws IOException {
        savedMode = stream.readInt();
        if (savedMode != -1) {
            SkiJumpGame.gameMode = savedMode;
            SkiJumpGame.readState(stream);
        }
    }

    private static void saveGame() {
        storeGame();
    }

    private static void deleteSavedGame() {
        savedMode = -1;
        storeGame();
    }

    /**
     * Deletes the old record and the whole store first, so that the new store created below starts
     * again at record id 1, the id loadSavedGame reads. Errors during deletion are ignored.
     * Nothing new is written when no game is saved.
     */
    private static void storeGame() {
        try {
            RecordStore store = null;
            try {
                (store = RecordStore.openRecordStore("SaveGameStore", false)).deleteRecord(1);
                store.closeRecordStore();
            } catch (Exception e) {
                try {
                    store.closeRecordStore();
                } catch (Exception closeError) {}
            }
            RecordStore.deleteRecordStore("SaveGameStore");
        } catch (Exception e) {}
        if (shouldSaveGame()) {
            RecordStore store = null;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream output;
                writeSave(output = new DataOutputStream(bytes));
                output.close();
                byte[] data = bytes.toByteArray();
                (store = RecordStore.openRecordStore("SaveGameStore", true)).addRecord(data, 0, data.length);
                store.closeRecordStore();
                return;
            } catch (Exception e) {
                try {
                    store.closeRecordStore();
                    return;
                } catch (Exception closeError) {
                    return;
                }
            }
        }
    }

    /**
     * Any failure, including a missing store, leaves savedMode at -1 so the menu offers no Resume.
     * When the store never opened, closeRecordStore on null throws inside the inner catch, which
     * is swallowed.
     */
    private static void loadSavedGame() {
        savedMode = -1;
        RecordStore store = null;
        try {
            byte[] record = (store = RecordStore.openRecordStore("SaveGameStore", false)).getRecord(1);
            DataInputStream input;
            readSave(input = new DataInputStream(new ByteArrayInputStream(record)));
            input.close();
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            try {
                store.closeRecordStore();
                return;
            } catch (Exception closeError) {
                return;
            }
        }
    }

    /**
     * Zero tasks do nothing when run but count toward loadTotal, which slows the progress bar so
     * short queues still show it filling.
     */
    private static void queuePadding(int count) {
        while (--count >= 0) {
            enqueue(0);
        }
    }

    /**
     * Each call restarts the progress count and sets the total to the tasks pending. With head 60
     * and tail 2 the total is wrap(-58, 0, 64) = 6.
     */
    private static void enqueue(int task) {
        loadQueue[queueTail] = task;
        queueTail = (queueTail + 1) % 64;
        loadedCount = 0;
        loadTotal = wrap(queueTail - queueHead, 0, 64);
    }

    private static void processQueueStep() {
        processQueue();
    }

    private static void showLoading(int style, int flags) {
        showScreen(createLoadingWidget(style), flags);
    }

    /**
     * Runs one task per call and advances the head; an empty queue does nothing.
     */
    private static final void processQueue() {
        if (queueHead != queueTail) {
            runTask(loadQueue[queueHead]);
            loadedCount++;
            queueHead = (queueHead + 1) % 64;
        }
    }

    // the upper half of a task selects the resource kind, the lower half the resource id
    private static final void runTask(int task) {
        // Examples: 393232 is kind 0x60000 with id 16, a sheet; 65579 is kind 0x10000 with id 43,
        // a font.
        int kind = task & ~0xffff;
        int id = task & 0xffff;
        if (task != 0) {
            if (kind == 131072) {
                requireImage(id);
                return;
            }
            if (kind == 196608) {
                requireSound(id);
                return;
            }
            if (kind == 327680) {
                requireSprite(id);
                return;
            }
            if (kind == 262144) {
                requireTable(id);
                return;
            }
            if (kind == 65536) {
                requireFont(id);
                return;
            }
            if (kind == 393216) {
                requireSheet(id);
                return;
            }
            // Kinds 0x110000 to 0x160000 run as no-ops. queueGameUnload puts them on the queue, so
            // they count toward the progress bar.
            if (kind != 1114112 && kind != 1179648 && kind != 1245184 && kind != 1376256 && kind != 1310720 && kind != 1441792) {
                if (kind == 1507328) {
                    if (id != -1) {
                        requireSound(id);
                        playMusic(id);
                        return;
                    }
                } else {
                    // Small task numbers are control steps: 1 loads settings, high scores and the
                    // save; 2 starts the boot fade into the sound question; 3 shows the game; 4
                    // loads the hill and prepares a jump; 5 clears the game cache; 6 loads the sky
                    // image; 7 to 11 start transitions into pause, resume, main menu, competition
                    // start and continue.
                    if (task == 1) {
                        loadSettings();
                        SkiJumpGame.loadHighScores();
                        loadSavedGame();
                        return;
                    }
                    if (task == 2) {
                        startTransition(20, 1);
                        return;
                    }
                    if (task == 3) {
                        startTransition(418, 6);
                        return;
                    }
                    if (task == 4) {
                        SkiJumpGame.loadHill();
                        SkiJumpGame.prepareJump();
                        return;
                    }
                    if (task == 5) {
                        SkiJumpGame.clearCache();
                        return;
                    }
                    if (task == 6) {
                        requireImage(SkiJumpGame.skyIndex);
                        return;
                    }
                    if (task == 10) {
                        startTransition(435, 6);
                        return;
                    }
                    if (task == 7) {
                        startTransition(410, 6);
                        return;
                    }
                    if (task == 8) {
                        startTransition(408, 6);
                        return;
                    }
                    if (task == 9) {
                        startTransition(434, 6);
                        return;
                    }
                    if (task == 11) {
                        startTransition(206, 6);
                    }
                }
            }
        }
    }

    /**
     * 0x170000 is the music kind; runTask loads the track and makes it current.
     */
    private static final void queueMusic() {
        enqueue(0x170000 | getMusicTrack());
    }

    private static final void stopMusic() {
        playMusic(-1);
    }

    /**
     * Twelve empty tasks go ahead of the track so the loading bar shows progress before the music
     * loads.
     */
    private static final void queueGameMusic() {
        queuePadding(12);
        enqueue(0x170000 | getMusicTrack());
    }

    private static final void silenceMusic() {
        playMusic(-1);
    }

    /**
     * Queues what a jump needs: sprite 26, font 43, sheets 13 to 15, sprites 38 down to 27, tables
     * 39 and 40, the track and then the sky image.
     */
    private static final void queueGameLoad() {
        clearTable();
        enqueue(327706);
        enqueue(65579);
        enqueue(393229);
        enqueue(393230);
        enqueue(393231);
        int id = 39;
        while (--id >= 27) {
            enqueue(0x50000 | id);
        }
        enqueue(262183);
        enqueue(262184);
        enqueue(0x170000 | getMusicTrack());
        enqueue(6);
    }

    /**
     * Mirrors queueGameLoad with unload kinds. The cache is cleared and music stopped at once, not
     * when the queue reaches them.
     */
    private static final void queueGameUnload() {
        enqueue(1376282);
        enqueue(1114155);
        enqueue(1441805);
        enqueue(1441806);
        enqueue(1441807);
        enqueue(0x120000 | SkiJumpGame.skyIndex);
        int id = 39;
        while (--id >= 27) {
            enqueue(0x150000 | id);
        }
        enqueue(1310759);
        enqueue(1310760);
        enqueue(5);
        playMusic(-1);
        SkiJumpGame.clearCache();
    }

    /**
     * Boot order: settings, high scores and the save; sheet 16; the menu track; then task 2, which
     * starts the fade into the sound question. The splash style appears without a transition.
     */
    private static void boot() {
        setMusicContext(0);
        enqueue(1);
        enqueue(393232);
        queueMusic();
        enqueue(2);
        showLoading(1, 0);
    }

    /**
     * Same as startGame but ends with task 11, which continues the saved game instead of starting
     * a competition.
     */
    private static void resumeSavedGame() {
        stopMusic();
        System.gc();
        setMusicContext(1);
        queueGameMusic();
        enqueue(11);
        showLoading(0, 6);
    }

    /**
     * Music stops before collection so the old track can be freed before the game context loads
     * its own.
     */
    private static void startGame() {
        stopMusic();
        System.gc();
        setMusicContext(1);
        queueGameMusic();
        enqueue(9);
        showLoading(0, 6);
    }

    /**
     * Loads the hill, then the jump assets, then shows the game with task 3 after everything else.
     */
    public static final void startJump() {
        silenceMusic();
        System.gc();
        enqueue(4);
        queueGameLoad();
        enqueue(3);
        showLoading(0, 6);
    }

    /**
     * Unloads the game assets, queues them back in with music, and resumes the round through task
     * 10.
     */
    private static void reloadGame() {
        queueGameUnload();
        System.gc();
        queueGameMusic();
        enqueue(10);
        showLoading(0, 6);
    }

    /**
     * Unloads the game, switches to menu music and reaches the main menu through task 8.
     */
    public static final void returnToMenu() {
        queueGameUnload();
        silenceMusic();
        System.gc();
        setMusicContext(0);
        queueMusic();
        enqueue(8);
        showLoading(0, 6);
    }

    /**
     * Reads until read returns 0 or -1.
     */
    private static byte[] readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        int read;
        while ((read = stream.read(buffer, 0, 256)) > 0) {
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    // packed files start with a table of (offset, length) pairs
    private static final byte[] readPackedEntry(String path, int index) throws IOException {
        // Each table entry takes 4 bytes, so entry i is read after skipping 4i bytes, which leaves
        // the stream at 4i + 4. Skipping offset - 4i - 4 more makes the stored offset count from
        // the start of the file: for entry 2, skip 8, read the pair, then skip offset - 12.
        DataInputStream stream;
        (stream = new DataInputStream(resourcePaths.getClass().getResourceAsStream(path))).skip(index << 2);
        int offset = stream.readUnsignedShort();
        int length = stream.readUnsignedShort();
        stream.skip(offset - (index << 2) - 4);
        byte[] data = new byte[length];
        stream.readFully(data);
        stream.close();
        return data;
    }

    /**
     * A path with ':' names a packed entry, whose index follows the colon. Any failure returns
     * null.
     */
    private static byte[] readResource(String path) {
        try {
            if (path.indexOf(':') != -1) {
                return readPackedEntry(path.substring(0, path.indexOf(':')), Integer.parseInt(path.substring(path.indexOf(':') + 1)));
            }
            InputStream resourceAsStream;
            byte[] data = readAll(resourceAsStream = resourcePaths.getClass().getResourceAsStream(path));
            resourceAsStream.close();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A packed entry is read whole into memory; plain paths are opened as streams directly.
     */
    private static InputStream openResource(String path) {
        if (path.indexOf(':') != -1) {
            return new ByteArrayInputStream(readResource(path));
        }
        return resourcePaths.getClass().getResourceAsStream(path);
    }

    /**
     * Writes head, then the rest of the stream, into one array.
     */
    private static byte[] concat(byte[] head, InputStream stream) throws IOException {
        ByteArrayOutputStream output;
        (output = new ByteArrayOutputStream()).write(head);
        byte[] buffer = new byte[256];
        int read;
        while ((read = stream.read(buffer, 0, 256)) > 0) {
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    private static byte[] resourceBytes(int id) {
        return readResource(resourcePaths[id]);
    }

    public static final InputStream openResource(int id) {
        return openResource(resourcePaths[id]);
    }

    /**
     * Fonts 41 and 42 share glyph widths and map (resources 52 and 51) with spacing -1 and glyph
     * sheets 9 and 10. Fonts 43 and 44 use resources 54 and 53 with spacing 1 and sheets 11 and
     * 12.
     */
    private static void initFontResource(int slot, int id) {
        if (id == 41) {
            initFont(slot, 9, -1, 0, resourceBytes(52), resourceBytes(51));
            return;
        }
        if (id == 42) {
            initFont(slot, 10, -1, 0, resourceBytes(52), resourceBytes(51));
            return;
        }
        if (id == 43) {
            initFont(slot, 11, 1, 0, resourceBytes(54), resourceBytes(53));
            return;
        }
        initFont(slot, 12, 1, 0, resourceBytes(54), resourceBytes(53));
    }

    private static void toggleSound() {
        soundOn = !soundOn;
        applySound(isMenuMusic());
    }

    /**
     * Cycles volume levels 1 to 4; from 4 it wraps to 1.
     */
    private static void cycleVolume() {
        volume = wrap(volume + 1, 1, 5);
        updateMusicVolume();
    }

    /**
     * Level 1 gives 25 percent and level 4 gives 100.
     */
    private static int volumePercent() {
        return volume * 100 / 4;
    }

    /**
     * A player counts as named only with a non-null, non-empty name.
     */
    private static boolean hasPlayerName(int player) {
        if (playerNames[player] != null && playerNames[player].length() > 0) {
            return true;
        }
        return false;
    }

    private static void setPlayerName(int player, String name) {
        playerNames[player] = name;
    }

    private static void setPlayerFlag(int player, int flag) {
        playerFlags[player] = flag;
    }

    /**
     * Defaults: sound off, volume 2, one player, empty names and no flags.
     */
    private static final void resetSettings() {
        soundOn = false;
        optionFlag = false;
        volume = 2;
        playerCount = 1;
        int player = 4;
        while (--player >= 0) {
            playerNames[player] = "";
            playerFlags[player] = -1;
        }
    }

    /**
     * Reads the layout saveSettings writes: sound flag, volume, player count clamped to 1..4, then
     * a name and flag for players 3 down to 0. Any error resets everything to defaults, not just
     * the unread part.
     */
    private static void loadSettings() {
        resetSettings();
        RecordStore store = null;
        try {
            byte[] record = (store = RecordStore.openRecordStore("SettingsStore", false)).getRecord(1);
            store.closeRecordStore();
            DataInputStream input;
            soundOn = (input = new DataInputStream(new ByteArrayInputStream(record))).readBoolean();
            volume = input.readInt();
            playerCount = clamp(input.readInt(), 1, 4);
            int player = 4;
            while (--player >= 0) {
                playerNames[player] = input.readUTF();
                playerFlags[player] = input.readInt();
            }
            return;
        } catch (Exception e) {
            resetSettings();
            try {
                store.closeRecordStore();
                return;
            } catch (Exception closeError) {
                return;
            }
        }
    }

    /**
     * Writes record 1 in place when it exists, otherwise adds it as the store's first record.
     * Errors are swallowed.
     */
    private static void saveSettings() {
        RecordStore store = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output;
            (output = new DataOutputStream(bytes)).writeBoolean(soundOn);
            output.writeInt(volume);
            output.writeInt(playerCount);
            int player = 4;
            while (--player >= 0) {
                output.writeUTF(playerNames[player]);
                output.writeInt(playerFlags[player]);
            }
            output.close();
            byte[] data = bytes.toByteArray();
            if ((store = RecordStore.openRecordStore("SettingsStore", true)).getNumRecords() >= 1) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            try {
                store.closeRecordStore();
                return;
            } catch (Exception closeError) {
                return;
            }
        }
    }

    /**
     * Text views lay out with font 41 unless a tag changes it.
     */
    private static void layoutText(String text, int width, int height, int align) {
        layoutText(text, width, height, align, requireFont(41));
    }

    /**
     * Splits the text into lines for the given width and measures them. The visible height is the
     * smaller of the view height and the text height, and scrolling restarts at 0.
     */
    private static void layoutText(String text, int width, int height, int align, int font) {
        textAreaWidth = width;
        textFont = font;
        textChars = text.toCharArray();
        wrapText(font, align);
        textAreaHeight = min(height, textTotalHeight = computeLineOffsets());
        textOffset = 0;
    }

    // each run holds five values: kind, start, end, alignment, font
    private static final void addTextRun(int line, int from, int to, int align, int font) {
        // Empty runs are skipped, so a tag at the very start of a line leaves no zero-width run.
        if (from != to) {
            int length = textLines[line].length;
            textLines[line] = copyOf(textLines[line], textLines[line].length + 5);
            textLines[line][length + 0] = 0;
            textLines[line][length + 1] = from;
            textLines[line][length + 2] = to;
            textLines[line][length + 3] = align;
            textLines[line][length + 4] = font;
        }
    }

    /**
     * Adds an empty line for the next runs; runs are appended to the last line through addTextRun.
     */
    private static final void addTextLine() {
        textLines = copyOf(textLines, textLines.length + 1);
        textLines[textLines.length - 1] = new int[0];
    }

    // splits the text into lines; "<aX>" switches alignment and "<cN>" switches font
    private static final void wrapText(int font, int align) {
        // A tag ends the current run and starts a new one with the new alignment or font. Only
        // space adds width among whitespace characters. When a line overflows or meets a newline,
        // there are three cases. If a tag appeared since the last break point, the line is
        // restarted from the run start. If there is no break point and no tag, the word is cut at
        // the overflow. Otherwise the line ends at the last whitespace and scanning resumes after
        // it.
        int width = 0;
        int runStart = 0;
        int breakAt = 0;
        int position = 0;
        int runAlign = align;
        int runFont = font;
        int line = 0;
        int tags = 0;
        char[] chars = textChars;
        textLines = new int[1][];
        textLines[0] = new int[0];
        for (; position < textChars.length; position++) {
            int whitespace;
            if ((whitespace = " \t\n\r".indexOf(chars[position]) != -1 ? 1 : 0) != 0) {
                breakAt = position;
            }
            if (chars[position] == '<') {
                addTextRun(line, runStart, position, runAlign, runFont);
                tags++;
                position++;
                // For "<c1>" the position moves from '<' to 'c', then to '1', and after the switch
                // to '>', so the new run starts right after the tag.
                switch (chars[position]) {
                    case 'a':
                        position++;
                        if (chars[position] == 'c') {
                            runAlign = 1;
                            break;
                        }
                        if (chars[position] == 'l') {
                            runAlign = 4;
                            break;
                        }
                        runAlign = 8;
                        break;
                    case 'c':
                        position++;
                        // The digit after 'c' picks font 41 plus that digit, so <c0> and <c1>
                        // choose fonts 41 and 42.
                        runFont = requireFont(41 + (chars[position] - 48));
                        break;
                    default:
                        continue;
                }
                position++;
                breakAt = runStart = position + 1;
            } else {
                if (whitespace == 0 || chars[position] == ' ') {
                    width += charWidth(runFont, chars[position]);
                    if (position > runStart) {
                        width += fontSpacing(runFont);
                    }
                }
                if (width > textAreaWidth || chars[position] == '\n') {
                    if (tags > 0 && breakAt == runStart) {
                        // Leading whitespace is skipped and the loop rescans from the run start on
                        // the new line, since position is set one before it.
                        for (; " \t\n\r".indexOf(chars[runStart]) != -1; runStart++) {}
                        breakAt = runStart;
                        position = runStart - 1;
                    } else if (breakAt == runStart && tags == 0) {
                        addTextRun(line, runStart, position, runAlign, runFont);
                        breakAt = runStart = whitespace != 0 ? position + 1 : position;
                    } else {
                        addTextRun(line, runStart, breakAt, runAlign, runFont);
                        if (" \t\n\r".indexOf(chars[breakAt]) != -1) {
                            position = breakAt;
                            breakAt = runStart = breakAt + 1;
                        } else {
                            position = breakAt - 1;
                            runStart = breakAt;
                        }
                    }
                    tags = 0;
                    width = 0;
                    line++;
                    addTextLine();
                }
            }
        }
        addTextRun(line, runStart, position, runAlign, runFont);
    }

    /**
     * Zero ascent makes the baseline equal to the line top, matching drawChars, which draws glyphs
     * from their top-left.
     */
    private static final int lineAscent(int[] runs) {
        return 0;
    }

    /**
     * Every line is as tall as the layout font, whatever fonts its runs use.
     */
    private static final int lineHeight(int[] runs) {
        return fontHeight(textFont);
    }

    /**
     * Adds the widths of every kind-0 run, using each run's own font; runs of kind 1 are skipped.
     */
    private static final int lineWidth(int[] runs) {
        int width = 0;
        int index = runs.length;
        while (true) {
            index -= 5;
            if (index < 0) {
                return width;
            }
            if (runs[index + 0] != 1) {
                width += charsWidth(runs[index + 4], textChars, runs[index + 1], runs[index + 2]);
            }
        }
    }

    /**
     * Stores each line's top as a running sum of line heights and returns the total; three
     * 14-pixel lines give 0, 14 and 28 and a total of 42.
     */
    private static final int computeLineOffsets() {
        int offset = 0;
        lineOffsets = new int[textLines.length];
        for (int line = 0; line < textLines.length; line++) {
            lineOffsets[line] = offset;
            offset += lineHeight(textLines[line]);
        }
        return offset;
    }

    private static void drawText(Graphics graphics, int x, int y) {
        graphics.setClip(x, y, textAreaWidth, textAreaHeight);
        int scroll = textOffset >> 16;
        int first;
        for (first = 0; first < textLines.length && lineOffsets[first] <= scroll; first++) {}
        first--;
        int left = x;
        int top = y;
        for (int line = first; line < textLines.length && lineOffsets[line] < scroll + textAreaHeight; line++) {
            int index = 0;
            int runX = left;
            int lineTop = top + lineOffsets[line] - scroll;
            if (textLines[line].length > 0) {
                int align;
                if (((align = textLines[line][3]) & 1) != 0) {
                    runX += (textAreaWidth - lineWidth(textLines[line])) / 2;
                } else if ((align & 8) != 0) {
                    runX += textAreaWidth - lineWidth(textLines[line]);
                }
            }
            int baseline = lineTop + lineAscent(textLines[line]);
            for (int run = 0; run < textLines[line].length / 5; run++) {
                if (textLines[line][index + 0] == 0) {
                    int font = textLines[line][index + 4];
                    int from = textLines[line][index + 1];
                    int to = textLines[line][index + 2];
                    drawChars(font, graphics, textChars, from, to, runX, baseline);
                    runX += charsWidth(font, textChars, from, to);
                }
                index += 5;
            }
        }
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Scroll offset of a line in 16.16, capped so the view never scrolls past the end of the text.
     */
    private static int lineScroll(int line) {
        return min(lineOffsets[line] << 16, textTotalFixed() - textViewFixed());
    }

    private static int textTotalFixed() {
        return textTotalHeight * 65536;
    }

    private static int textViewFixed() {
        return textAreaHeight * 65536;
    }

    private static void setTextOffset(int offset) {
        textOffset = offset;
    }

    /**
     * Stores the tile grid that drawMap draws.
     */
    private static void setMap(int columns, int rows, int sheet, byte[] tiles, int width, int height) {
        mapColumns = columns;
        mapRows = rows;
        mapSheet = sheet;
        mapTiles = tiles;
    }

    public static final void clearMap() {
        mapTiles = null;
    }

    /**
     * Draws only the tiles that overlap the view. viewX 35 with 16-pixel tiles and a 176-pixel
     * width covers columns 2 to 13, with the first tile drawn at x - 3.
     */
    private static final void drawMap(Graphics graphics, int x, int y, int viewX, int viewY, int width, int height) {
        int tileWidth = cellWidth(mapSheet);
        int tileHeight = cellHeight(mapSheet);
        int firstColumn = Math.max(viewX / tileWidth, 0);
        int lastColumn = Math.min((viewX + width - 1) / tileWidth, mapColumns - 1);
        int firstRow = Math.max(viewY / tileHeight, 0);
        int lastRow = Math.min((viewY + height - 1) / tileHeight, mapRows - 1);
        int tileY = y + (firstRow * tileHeight - viewY);
        int row = firstRow;
        while (row <= lastRow) {
            int tileX = x + (firstColumn * tileWidth - viewX);
            int index = row * mapColumns + firstColumn;
            int column = firstColumn;
            while (column <= lastColumn) {
                int tile;
                if ((tile = mapTiles[index] & 0xff) != 0) {
                    drawCell(mapSheet, graphics, tile - 1, tileX, tileY);
                }
                index++;
                column++;
                tileX += tileWidth;
            }
            row++;
            tileY += tileHeight;
        }
    }

    /**
     * Uses the clip rectangle as both the screen area and the map view, so map coordinates equal
     * graphics coordinates and a caller scrolls the map by translating the Graphics.
     */
    public static final void drawMap(Graphics graphics) {
        drawMap(graphics, graphics.getClipX(), graphics.getClipY(), graphics.getClipX(), graphics.getClipY(),
                graphics.getClipWidth(), graphics.getClipHeight());
    }

    /**
     * Keeps value in [low, high) for negative input too, because Java's remainder keeps the sign
     * of the dividend. wrap(-1, 0, 5) gives 4 and wrap(7, 1, 5) gives 3.
     */
    public static final int wrap(int value, int low, int high) {
        int wrapped;
        if ((wrapped = low + (value - low) % (high - low)) >= low) {
            return wrapped;
        }
        return wrapped + (high - low);
    }

    public static final int min(int a, int b) {
        if (a < b) {
            return a;
        }
        return b;
    }

    public static final int max(int a, int b) {
        if (a > b) {
            return a;
        }
        return b;
    }

    /**
     * When low exceeds high the result is low.
     */
    public static final int clamp(int value, int low, int high) {
        return Math.max(low, Math.min(value, high));
    }

    /**
     * Ends are inclusive, so ranges that only touch count as overlapping.
     */
    private static boolean rangesOverlap(int start, int end, int otherStart, int otherEnd) {
        if (otherStart >= start && otherStart <= end || start >= otherStart && start <= otherEnd) {
            return true;
        }
        return false;
    }

    /**
     * Rectangles that touch along an edge count as overlapping, because both axis tests use
     * inclusive ends.
     */
    public static final boolean rectsOverlap(int x, int y, int width, int height, int otherX, int otherY, int otherWidth, int otherHeight) {
        if (rangesOverlap(x, x + width, otherX, otherX + otherWidth) && rangesOverlap(y, y + height, otherY, otherY + otherHeight)) {
            return true;
        }
        return false;
    }

    private static boolean inRange(int value, int low, int high) {
        if (value >= low && value <= high) {
            return true;
        }
        return false;
    }

    /**
     * Returns a value in [from, to): randomInt(0, 3) yields 0, 1 or 2.
     */
    public static final int randomInt(int from, int to) {
        return from + Math.abs(randomGenerator.nextInt() % (to - from));
    }

    public static final boolean randomBoolean() {
        if ((randomGenerator.nextInt() & 1) == 1) {
            return true;
        }
        return false;
    }

    /**
     * Ties go to the lowest index; an empty array throws.
     */
    public static final int indexOfMin(int[] values) {
        int index = 0;
        int minimum = values[0];
        for (int i = 1; i < values.length; i++) {
            if (values[i] < minimum) {
                minimum = values[i];
                index = i;
            }
        }
        return index;
    }

    /**
     * Scans from the end with a strict comparison, so ties go to the highest index: {3, 5, 5}
     * gives 2.
     */
    public static final int indexOfMax(int[] values) {
        int index = values.length - 1;
        int maximum = values[index];
        int i = index;
        while (--i >= 0) {
            if (values[i] > maximum) {
                maximum = values[i];
                index = i;
            }
        }
        return index;
    }

    /**
     * Swaps each position in [from, to) with a random position in the same range.
     */
    public static final void shuffle(int[] values, int from, int to) {
        for (int i = from; i < to; i++) {
            int other = randomInt(from, to);
            int swap = values[i];
            values[i] = values[other];
            values[other] = swap;
        }
    }

    /**
     * Rethrows any Throwable without declaring it. The cast to the erased type T does no check at
     * run time, so checked exceptions pass through, and the declared return type lets callers
     * write throw sneakyThrow(e).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
