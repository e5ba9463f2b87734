/*
 * Holds all game state in static fields and runs a ski-jump game on it. It loads a hill's terrain,
 * in-run profile, landing slope and markers from a resource stream, then steps one jump through a
 * phase machine: 0 intro, 1 countdown, 2 in-run, 3 flight, 4 outrun and 5 finished. It draws the
 * hill and HUD and scores the jump from distance and five judges' notes. It also drives
 * multi-round competitions over a sequence of hills, keeps high scores in a MIDP record store, and
 * streams competition state. Most numbers are 16.16 fixed point (65536 is 1.0). loadHill must run
 * before drawing or prepareJump, and initRanking before startCompetition.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Declared abstract and holding only static members, so every caller shares one copy of this state
 * rather than working with instances.
 */
public abstract class SkiJumpGame {

  /**
   * Screen size in pixels, used to centre the camera on the jumper, clamp it to the map and cull
   * markers.
   */
  private static final int SCREEN_WIDTH = 176;
  private static final int SCREEN_HEIGHT = 208;
  /**
   * Combined height of the two solid fills in drawBackground, so the sky still covers the view
   * while the background is panned.
   */
  private static final int SKY_HEIGHT = 416;
  private static final int DISTANCE_LINE_COLOR = 13426141;
  private static final int BALANCE_FAIR = 16766976;
  private static final int BALANCE_POOR = 16188672;
  private static final int BALANCE_BAD = 13828096;
  private static final int BALANCE_GOOD = 5558528;
  private static final int STRIKE_COLOR = 411297;
  private static final int SKY_BLUE = 1599956;
  private static final int SNOW_WHITE = 16777215;
  /**
   * Pixels per world unit: toGridX and toGridY multiply 16.16 world coordinates by this value and
   * drop the fraction.
   */
  private static final int GRID_CELL_SIZE = 24;
  /**
   * Milliseconds added to phaseTime on each updateJump call. A 2000 ms limit is therefore reached
   * on the 25th tick (24 ticks give 1992).
   */
  private static final int TICK_MILLIS = 83;
  /**
   * World-x spacing between the distance lines drawn on the landing slope (2.0 in 16.16).
   */
  private static final int PROFILE_PATH_STEP = 131072;
  /**
   * Maximum background parallax offset in pixels, reached when the camera is at either edge of the
   * scrollable map.
   */
  private static final int BACKGROUND_PAN_RANGE_X = 88;
  private static final int BACKGROUND_PAN_RANGE_Y = 52;
  /**
   * In-run speed bounds in world units per tick, lerped by the cube of in-run progress in
   * updateJump.
   */
  private static final int MIN_JUMP_SPEED = 8192;
  private static final int MAX_JUMP_SPEED = 21845;
  /**
   * Bounds of the style points given to computer-controlled jumps, picked by a normal draw clamped
   * to 0..1.
   */
  private static final int MIN_STYLE_POINTS = 1310720;
  private static final int MAX_STYLE_POINTS = 3932160;

  /**
   * Colour pairs per sky: base = (skyIndex - 6) * 2 selects the fill above the image, and base + 1
   * the fill below it.
   */
  private static final int[] skyColors = {SKY_BLUE, SNOW_WHITE, SKY_BLUE, SNOW_WHITE, SKY_BLUE, SNOW_WHITE};
  public static int selectedHill;
  public static int skyIndex;
  public static int gridWidth;
  public static int gridHeight;
  /**
   * Raw terrain bytes in row-major order, gridWidth * gridHeight long, filled by readTerrain.
   */
  public static byte[] terrainData;
  public static int profileCount;
  /**
   * In-run profile as flat triples (x, y, flag). The interpolation helpers scan them in order, so
   * x must rise from point to point.
   */
  public static int[] profilePoints;
  /**
   * World-x window of the take-off zone. A select press counts only inside it, and takeoffTiming
   * is measured across it.
   */
  public static int rangeStart;
  public static int rangeEnd;
  public static int landingCount;
  /**
   * Landing slope as flat triples (x, y, flag). Entries 0 and 3 are the x of the first two points,
   * and they bound the distance scale used by distanceAt and distanceToX.
   */
  public static int[] landingPoints;
  /**
   * Sprite resource per marker type. Several types share a sprite and differ only by frame, and
   * types at or beyond this length are never drawn.
   */
  private static final int[] markerSprites = {27, 30, 28, 35, 36, 31, 32, 33, 34, 29, 29, 37, 37, 37, 38, 38, 38, 38, 38, 38, 38};
  private static int markerCount;
  private static int[] markerTypes;
  private static int[] markerXs;
  private static int[] markerYs;
  private static int animTick;
  /**
   * Default high scores, three per mode for modes 0 to 2, in 16.16 points.
   */
  public static final int[] defaultScores = {65536000, 49152000, 32768000, 18350080, 10485760, 6553600, 9830400, 6553600, 5242880};
  public static final int[] defaultFlags = {0, 0, 0};
  private static boolean highScoresDirty;
  /**
   * High-score tables stored flat, where the slot for a mode is mode * 3 + rank. Ranks 0..2 are
   * kept in descending value order.
   */
  private static final int[] scoreValues = new int[9];
  private static final String[] scoreNames = new String[9];
  private static final int[] scoreFlags = new int[9];
  /**
   * Per-hill record holder and distance, sized by getHillCount in loadHighScores.
   */
  private static String[] recordHolders;
  private static int[] recordDistances;
  public static int jumperId;
  public static int hillId;
  /**
   * Result of the last jump, kept so getJumpPoints can combine distance points with style points.
   */
  private static int lastDistance;
  private static int lastStylePoints;
  /**
   * Percentage weight given to each balance zone, zone 0 (steadiest) first, when judgeNote scales
   * a note by how the flight was held.
   */
  private static final int[] POINT_WEIGHTS = {100, 70, 30, 10};
  /**
   * Countdown shown on the timer box, in milliseconds, starting at 5000 and reduced only while in
   * phase 1.
   */
  private static int timeLeft;
  private static int animTimer;
  /**
   * Current jump phase. It is set only through setPhase, which also resets phaseTime and
   * frameCount.
   */
  private static int phase;
  public static int phaseTime;
  public static int frameCount;
  public static int gravity;
  public static int landingPosition;
  private static boolean fell;
  private static int fallProgress;
  private static boolean telemark;
  public static boolean newRecord;
  /**
   * Take-off quality from 0 to 65536. It follows the jumper through the take-off zone until
   * timingHit freezes it, and it picks the flight distance.
   */
  public static int takeoffTiming;
  public static boolean timingHit;
  /**
   * Five judges' notes of the last jump. lowestNote and highestNote index the two dropped from the
   * style sum and struck out on the board.
   */
  public static int[] judgeNotes;
  public static int lowestNote;
  public static int highestNote;
  /**
   * Flight balance from -65536 to 65536. Its absolute value picks a zone through balanceZone.
   */
  public static int balance;
  /**
   * tiltRate is the per-tick change of balance, clamped to ±3840. tiltTarget is the random side
   * (±65536) the balance drifts toward.
   */
  private static int tiltRate;
  private static int tiltTarget;
  private static int airTicks;
  private static int totalTilt;
  /**
   * Number of flight ticks spent in each balance zone. It is reset by prepareJump and weighted by
   * judgeNote.
   */
  private static int[] balanceCounts;
  /**
   * Wind direction index. It must stay within 0..5, because getFlightDistance reads
   * factors[windLevel + 1] from a 7-entry table.
   */
  public static int windLevel;
  private static int windChangeTimer;
  /**
   * Wind strength from 0 to 65536, shown doubled on the HUD and used to blend the wind factor in
   * getFlightDistance.
   */
  public static int windStrength;
  public static int jumperX;
  public static int jumperY;
  public static int speedX;
  public static int speedY;
  /**
   * Country index per computer jumper name, used as an index into getCountryName's list.
   */
  private static final int[] jumperFlagTable = {0, 0, 0, 0, 0, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3,
                                                3, 3, 4, 4, 5, 5, 5, 5, 6, 6, 7, 7, 8, 8,
                                                9, 9, 6, 6, 5, 4};
  /**
   * Skill index 0..4 per computer jumper name. It selects entries in SKILL_MEANS, SKILL_SPREADS
   * and AIM_SPREADS.
   */
  private static final int[] jumperSkillTable = {1, 3, 2, 3, 4, 3, 2, 2, 3, 0, 1, 4, 3, 0, 0, 1, 0, 3, 4, 1, 2, 2, 3, 4, 1, 4, 3, 1, 2, 4, 4, 0, 0, 0, 0};
  /**
   * Mean and spread, as fractions of the hill's distance range, of the normal draw used for
   * computer-controlled jumps.
   */
  private static final int[] SKILL_MEANS = {38666, 41287, 44564, 47841, 51118};
  private static final int[] SKILL_SPREADS = {3932, 3932, 3932, 3932, 3932};
  /**
   * Relative spread around the target in the target-distance modes 4 and 5, scaled by the target
   * in computeJumpDistance.
   */
  private static final int[] AIM_SPREADS = {2621, 5242, 7864, 9830, 13107};
  private static String[] jumperNames;
  private static int[] jumperIsRival;
  private static int[] jumperFlag;
  private static int[] jumperSkill;
  /**
   * Parallel per-hill tables, all indexed by the same hill id. Each must keep the same length as
   * HILL_NAMES, which getHillCount reports.
   */
  private static final String[] HILL_NAMES = {"Bischofshofen", "Le Mont", "Harrachov I", "Harrachov II", "Villach", "Innsbruck", "Kulm", "Ramsau", "Garmisch - P.", "Oberstdorf I", "Oberstdorf II", "Predazzo", "Willingen", "Lillehammer", "Winterberg", "Trondheim", "Calgary", "Zakopane", "Planica", "Engelberg"};
  private static final int[] HILL_SIZES = {0x7d0000, 0x5a0000, 0xb90000, 0x7d0000, 0x5a0000, 0x780000, 0xb90000, 0x5a0000, 0x730000, 0x5a0000, 0x780000, 0x5f0000, 0x820000, 0x780000, 0x510000, 0x780000, 0x590000, 0x780000, 0xb90000, 0x7d0000};
  private static final int[] HILL_K_POINT_SCORES = {0x3c0000, 0x3c0000, 0x3c0000, 0x3c0000, 0x3c0000, 0x3c0000, 0x3c0000, 0x3c0000, 0x3c0000, 0x3c0000, 0x3c0000, 0x3c0000, 0x3c0000, 0x3c0000, 0x3c0000, 0x3c0000, 0x3c0000, 0x3c0000, 0x3c0000, 0x3c0000};
  private static final int[] HILL_POINTS_PER_METER = {117964, 131072, 78643, 117964, 131072, 117964, 78643, 131072, 117964, 131072, 117964, 131072, 117964, 117964, 131072, 117964, 131072, 117964, 78643, 117964};
  private static final int[] HILL_RESOURCES = {46, 47, 45, 46, 47, 46, 45, 47, 46, 47, 46, 47, 46, 46, 47, 46, 47, 46, 45, 46};
  /**
   * Place points awarded to the first fifteen places of a hill. Any lower place scores 0 in
   * getPlacePoints.
   */
  private static final int[] PLACE_POINTS = {100, 80, 60, 50, 45, 40, 35, 30, 25, 20, 15, 10, 5, 3, 1};
  /**
   * Jumpers taking part in each round, per mode 0..2. Each row shrinks, so the lower places are
   * cut as rounds advance.
   */
  private static final int[][] ROUND_JUMPER_COUNTS = {{35, 25, 15}, {35, 24, 15}, {35, 20, 15}};
  /**
   * Hill ids played in turn by modes 0, 1 and 2. Modes 3 and up use one random hill.
   */
  public static final int[] CUP_HILLS = {1, 3, 4, 6, 7, 12, 13, 14, 15, 16, 17, 19};
  public static final int[] TCS_HILLS = {0, 5, 8, 10};
  public static final int[] FLYING_HILLS = {2, 18};
  public static final int[] ROUNDS_BY_MODE = {3, 3, 3, 6, 3, 3};
  /**
   * Screen the competition is on (1 hill info, 2 start list, 3 standings, 4 jump, 5 round results,
   * 6 podium). resumeScreen rebuilds from it.
   */
  private static int uiState;
  public static int[] hillSequence;
  public static int hillSequenceIndex;
  public static int currentHillId;
  /**
   * Jumper ids in the shuffled start order, with one entry per jumper.
   */
  private static int[] rankOrder;
  public static int[] totalScores;
  /**
   * Last distance and points per jumper for the current round. In modes 0 to 2 and 4 to 5,
   * jumpPoints holds the running total after round 0.
   */
  private static int[] jumpDistances;
  private static int[] jumpPoints;
  /**
   * Per-hill running value per jumper. It holds summed points in modes 0 to 3, summed distance in
   * mode 4, and the smallest miss from target in mode 5.
   */
  public static int[] accumulatedPoints;
  public static int[] pointsRank;
  public static int[] sortedTotals;
  public static int roundIndex;
  public static int roundOrderIndex;
  /**
   * Jumper ids in jumping order for the current round. roundOrderIndex is the next position,
   * advanced only by recordJump.
   */
  public static int[] roundOrder;
  public static int[] eliminatedIds;
  public static int eliminatedCount;
  public static int gameMode;
  public static int[] judgeFlags;
  /**
   * In mode 4, the count of jumpers still at or under the target after a round. It also sets how
   * many take part in the next round.
   */
  public static int bestNonEliminated;
  /**
   * Distance to aim for in modes 4 and 5, set by startHill in whole world units.
   */
  public static int targetDistance;

  static {
    // Holds at most four eliminated human jumpers per round, which eliminateAndAdvance fills
    // without a bounds check.
    eliminatedIds = new int[4];
  }

  public static final void setSelectedHill(int index) {
    selectedHill = index;
  }

  /**
   * Drops the loaded hill arrays so their memory can be reclaimed. Drawing or interpolation then
   * needs loadHill again.
   */
  public static final void clearCache() {
    terrainData = null;
    profilePoints = null;
    landingPoints = null;
    clearMarkers();
  }

  /**
   * Reads the four hill sections in the order the resource stores them. Any failure is swallowed,
   * so a bad resource can leave some sections loaded and others from the previous hill or null.
   */
  public static final void loadHill() {
    try {
      int resourceId = getHillResource(selectedHill);
      DataInputStream in = new DataInputStream(SkiJumpMidlet.openResource(resourceId));
      readTerrain(in);
      readProfile(in);
      readLandings(in);
      readMarkers(in);
      in.close();
      // Picks one of the sky images. skyIndex must stay within the pairs of skyColors used by
      // drawBackground.
      skyIndex = 6 + SkiJumpMidlet.randomInt(0, 3);
    } catch (Exception e) {
      // ignore load failures
    }
  }

  /**
   * Reads the grid size as two unsigned shorts, then exactly gridWidth * gridHeight bytes;
   * readFully throws at end of stream.
   */
  private static final void readTerrain(DataInputStream in) throws IOException {
    gridWidth = in.readUnsignedShort();
    gridHeight = in.readUnsignedShort();
    terrainData = new byte[gridWidth * gridHeight];
    in.readFully(terrainData);
  }

  /**
   * Reads the section header (take-off window, then point count). Each point is stored as a flag
   * byte before its x and y ints but is kept as x, y, flag.
   */
  private static final void readProfile(DataInputStream in) throws IOException {
    rangeStart = in.readInt();
    rangeEnd = in.readInt();
    profileCount = in.readUnsignedShort();
    profilePoints = new int[profileCount * 3];
    for (int i = 0; i < profileCount; i++) {
      profilePoints[i * 3 + 2] = in.readUnsignedByte();
      profilePoints[i * 3 + 0] = in.readInt();
      profilePoints[i * 3 + 1] = in.readInt();
    }
  }

  /**
   * Same point layout as the profile section, without the take-off window header.
   */
  private static final void readLandings(DataInputStream in) throws IOException {
    landingCount = in.readUnsignedShort();
    landingPoints = new int[landingCount * 3];
    for (int i = 0; i < landingCount; i++) {
      landingPoints[i * 3 + 2] = in.readUnsignedByte();
      landingPoints[i * 3 + 0] = in.readInt();
      landingPoints[i * 3 + 1] = in.readInt();
    }
  }

  /**
   * Sizes the marker arrays before adding, because addMarker writes at markerCount with no growth.
   */
  private static final void readMarkers(DataInputStream in) throws IOException {
    int count = in.readUnsignedShort();
    allocMarkers(count);
    for (int i = 0; i < count; i++) {
      int type = in.readUnsignedByte();
      addMarker(in.readInt(), in.readInt(), type);
    }
  }

  /**
   * Draws three layers: a solid fill ending at the image's top, the image tiled across the screen,
   * and a solid fill below it. offsetY centres the image vertically, so a 150-pixel image sits at
   * (208 - 150) / 2 = 29.
   */
  private static final void drawBackground(Graphics g, int panX, int panY) {
    int image = SkiJumpMidlet.requireImage(skyIndex);
    int offsetY = (SCREEN_HEIGHT - SkiJumpMidlet.imageHeight(image)) / 2;
    // Shift binds looser than minus, so this is (skyIndex - 6) * 2, which gives 0, 2 or 4 for sky
    // indices 6 to 8.
    int base = skyIndex - 6 << 1;
    SkiJumpMidlet.fillRect(g, 0, -panY - SCREEN_HEIGHT, SCREEN_WIDTH, SCREEN_HEIGHT + offsetY, skyColors[base]);
    // Starts the first tile within one image width left of x = 0, so the tiles cover the screen
    // for any pan, then steps by the image width until past the right edge.
    for (int tx = SkiJumpMidlet.wrap(-panX, -SkiJumpMidlet.imageWidth(image), 0); tx < SCREEN_WIDTH; tx += SkiJumpMidlet.imageWidth(image)) {
      SkiJumpMidlet.drawImage(image, g, tx, -panY + offsetY, 20);
    }
    int bottom = offsetY + SkiJumpMidlet.imageHeight(image);
    SkiJumpMidlet.fillRect(g, 0, -panY + bottom, SCREEN_WIDTH, SKY_HEIGHT - bottom, skyColors[base + 1]);
  }

  /**
   * Draws a marker line three pixels thick as three parallel lines offset along the diagonal. The
   * lower end moves by index/15 and index/17 of a world unit, so lines further down the slope lean
   * differently.
   */
  private static final void drawThickLine(Graphics g, int x, int y, int index, int color) {
    g.setColor(color);
    int ax = toGridX(x + 58982);
    int ay = toGridY(y - 58982);
    int bx = toGridX(x - 73728 - index * 65536 / 15);
    int by = toGridY(y + 73728 - index * 65536 / 17);
    int i = 3;
    while (--i >= 0) {
      g.drawLine(ax + i, ay - i, bx - i, by + i);
    }
  }

  /**
   * Takes the camera in pixels. The parallax pan is the camera's fraction of the scrollable
   * extent, so a camera halfway across (ratio 32768) gives panX = lerp(-88, 88, 0.5) = 0.
   */
  public static final void drawHill(Graphics g, int cameraX, int cameraY) {
    int ratioX = SkiJumpMidlet.fixedDiv(cameraX, gridWidth * GRID_CELL_SIZE - SCREEN_WIDTH);
    int ratioY = SkiJumpMidlet.fixedDiv(cameraY, gridHeight * GRID_CELL_SIZE - SCREEN_HEIGHT);
    int panX = SkiJumpMidlet.lerp(-BACKGROUND_PAN_RANGE_X, BACKGROUND_PAN_RANGE_X, ratioX);
    int panY = SkiJumpMidlet.lerp(-BACKGROUND_PAN_RANGE_Y, BACKGROUND_PAN_RANGE_Y, ratioY);

    // While transition 6 runs, the background and then the world are pushed up by transitionLevel
    // times their height, sliding the scene off the top.
    drawBackground(g, panX, panY + (SkiJumpMidlet.isTransitionActive(6) ? -SkiJumpMidlet.lerp(0, panY + SCREEN_HEIGHT, SkiJumpMidlet.transitionLevel()) : 0));

    int shiftY = SkiJumpMidlet.isTransitionActive(6) ? -SkiJumpMidlet.lerp(0, cameraY + SCREEN_HEIGHT, SkiJumpMidlet.transitionLevel()) : 0;

    // Everything until the matching translate below is drawn in map pixels, so the jumper and
    // markers use grid coordinates directly.
    g.translate(-cameraX, -(cameraY + shiftY));
    SkiJumpMidlet.drawMap(g);
    int ix = 0;
    // Draws a distance line every PROFILE_PATH_STEP from the first landing point up to the second,
    // with ix counting lines so each gets its own lean.
    int x = landingPoints[0];
    while (x < landingPoints[3]) {
      drawThickLine(g, x, interpolateLanding(x), ix, DISTANCE_LINE_COLOR);
      x += PROFILE_PATH_STEP;
      ix++;
    }

    // The hill-size line passes the step count for its x, so its lean matches the regular lines
    // near it.
    int hillSizeX = distanceToX(getHillSize(hillId));
    drawThickLine(g, hillSizeX, interpolateLanding(hillSizeX), (hillSizeX - landingPoints[0]) / PROFILE_PATH_STEP, 0xff0000);
    int recordX;
    // The record line is skipped when it would fall on the hill-size line, as with default
    // records, which equal the hill size.
    if ((recordX = distanceToX(getHighScoreValue(hillId))) != hillSizeX) {
      drawThickLine(g, recordX, interpolateLanding(recordX), (recordX - landingPoints[0]) / PROFILE_PATH_STEP, 0xff);
    }

    drawMarkers(g);
    int jumperSprite = SkiJumpMidlet.requireSprite(26);
    int jumperAnim = SkiJumpMidlet.requireTable(39);
    int screenX = toGridX(jumperX);
    int screenY = toGridY(jumperY);
    // The sprite frame comes from animation table 39, indexed by stage (getPhaseCode) and frame
    // (getAnimFrameIndex), and is centred on the jumper.
    SkiJumpMidlet.drawSpriteFrame(jumperSprite, g, SkiJumpMidlet.tableByte(jumperAnim, getCurrentStage(), getAnimFrameIndex()), screenX - SkiJumpMidlet.spriteWidth(jumperSprite) / 2, screenY - SkiJumpMidlet.spriteHeight(jumperSprite) / 2);
    g.translate(cameraX, cameraY + shiftY);
  }

  public static final void update() {
    advanceTick();
  }

  /**
   * Converts a 16.16 world coordinate to pixels, so 2.0 (131072) becomes 131072 * 24 >> 16 = 48.
   * The product overflows int above about 1365 world units.
   */
  public static final int toGridX(int worldX) {
    return (worldX * GRID_CELL_SIZE) >> 16;
  }

  public static final int toGridY(int worldY) {
    return (worldY * GRID_CELL_SIZE) >> 16;
  }

  /**
   * Finds the first segment whose end x is at or past value, capped at the last segment, and
   * interpolates y along it. With points (0, 0) and (4.0, 2.0), value 1.0 gives fraction 0.25 and
   * y 0.5. It needs at least two points, and values outside the profile pass a fraction outside
   * 0..1 to lerp.
   */
  public static final int interpolateProfile(int value) {
    int i = 1;
    while (i < (profileCount - 1) && value > profilePoints[i * 3 + 0]) i++;
    int p1 = profilePoints[(i - 1) * 3 + 0];
    int p2 = profilePoints[(i - 1) * 3 + 1];
    int p3 = profilePoints[i * 3 + 0];
    int p4 = profilePoints[i * 3 + 1];
    return SkiJumpMidlet.lerp(p2, p4, SkiJumpMidlet.fixedDiv(value - p1, p3 - p1));
  }

  public static final int profileStartX() {
    return profilePoints[0];
  }

  public static final int profileEndX() {
    return profilePoints[(profileCount - 1) * 3 + 0];
  }

  /**
   * Uses the same segment search as interpolateProfile but returns the flag of the segment's start
   * point, which getAnimFrameIndex uses as the in-run frame.
   */
  public static final int getProfileFlag(int value) {
    int i = 1;
    while (i < (profileCount - 1) && value > profilePoints[i * 3 + 0]) i++;
    return profilePoints[(i - 1) * 3 + 2];
  }

  /**
   * Same segment search and interpolation as interpolateProfile, over landingPoints. The flight
   * uses it to detect touchdown and the outrun to follow the slope.
   */
  public static final int interpolateLanding(int value) {
    int i = 1;
    while (i < (landingCount - 1) && value > landingPoints[i * 3 + 0]) i++;
    int p1 = landingPoints[(i - 1) * 3 + 0];
    int p2 = landingPoints[(i - 1) * 3 + 1];
    int p3 = landingPoints[i * 3 + 0];
    int p4 = landingPoints[i * 3 + 1];
    return SkiJumpMidlet.lerp(p2, p4, SkiJumpMidlet.fixedDiv(value - p1, p3 - p1));
  }

  public static final int landingFlagAt(int value) {
    int i = 1;
    while (i < (landingCount - 1) && value > landingPoints[i * 3 + 0]) i++;
    return landingPoints[(i - 1) * 3 + 2];
  }

  /**
   * Maps x linearly from the first to the second landing point onto hillSize/10 to 4*hillSize/3,
   * floored at 0. For a 120.0 hill the range is 12.0 to 160.0, so the midpoint x gives 12 + 148 /
   * 2 = 86.0.
   */
  public static final int distanceAt(int value) {
    int minDistance = getHillSize(selectedHill) / 10;
    int maxDistance = (4 * getHillSize(selectedHill)) / 3;
    int minX = landingPoints[0];
    return Math.max(SkiJumpMidlet.lerp(minDistance, maxDistance, SkiJumpMidlet.fixedDiv(value - minX, landingPoints[3] - minX)), 0);
  }

  /**
   * Inverse of distanceAt without the floor. It places the hill-size and record lines and the
   * planned landing point.
   */
  public static final int distanceToX(int distance) {
    int minDistance = getHillSize(selectedHill) / 10;
    int maxDistance = (4 * getHillSize(selectedHill)) / 3;
    return SkiJumpMidlet.lerp(landingPoints[0], landingPoints[3], SkiJumpMidlet.fixedDiv(distance - minDistance, maxDistance - minDistance));
  }

  public static final int landingEndX() {
    return landingPoints[(landingCount - 1) * 3 + 0];
  }

  /**
   * Centres the view on the jumper, clamped to the map. A jumper at pixel x 50 gives 50 - 88 =
   * -38, which is clamped to 0.
   */
  public static final int getViewX() {
    return SkiJumpMidlet.clamp(toGridX(jumperX) - SCREEN_WIDTH / 2, 0, gridWidth * GRID_CELL_SIZE - SCREEN_WIDTH);
  }

  public static final int getViewY() {
    return SkiJumpMidlet.clamp(toGridY(jumperY) - (SCREEN_HEIGHT / 2), 0, gridHeight * GRID_CELL_SIZE - SCREEN_HEIGHT);
  }

  public static final void allocMarkers(int count) {
    markerTypes = new int[count];
    markerXs = new int[count];
    markerYs = new int[count];
    markerCount = 0;
  }

  public static final void clearMarkers() {
    markerTypes = null;
    markerXs = null;
    markerYs = null;
  }

  /**
   * Converts the position to pixels once on adding, so drawMarkers can test it against the view
   * rectangle directly.
   */
  public static final void addMarker(int x, int y, int type) {
    markerTypes[markerCount] = type;
    markerXs[markerCount] = toGridX(x);
    markerYs[markerCount] = toGridY(y);
    markerCount++;
  }

  /**
   * Skips markers outside the view or with a type beyond markerSprites. Types 14 and up animate
   * from row type-14 of table 40 using animTick. Types 11 to 13 and 9 to 10 share a sprite and use
   * their offset as a fixed frame, and the rest draw frame 0.
   */
  public static final void drawMarkers(Graphics g) {
    int minX = getViewX();
    int minY = getViewY();
    int count = markerSprites.length;
    for (int i = 0; i < markerCount; i++) {
      int type = markerTypes[i];
      if (type >= count) continue;
      int markerY = markerYs[i];
      int markerX = markerXs[i];
      int sprite = SkiJumpMidlet.requireSprite(markerSprites[type]);
      if (SkiJumpMidlet.rectsOverlap(minX, minY, SCREEN_WIDTH, SCREEN_HEIGHT, markerX, markerY, SkiJumpMidlet.spriteWidth(sprite), SkiJumpMidlet.spriteHeight(sprite))) {
        int frameIndex = 0;
        if (type >= 14) {
          type -= 14;
          int anim = SkiJumpMidlet.requireTable(40);
          frameIndex = SkiJumpMidlet.tableByte(anim, type, animTick % SkiJumpMidlet.tableLength(anim, type));
        } else if (type >= 11) {
          frameIndex = type - 11;
        } else if (type >= 9) {
          frameIndex = type - 9;
        }
        SkiJumpMidlet.drawSpriteFrame(sprite, g, frameIndex, markerX, markerY);
      }
    }
  }

  /**
   * Advances the clock behind marker animation; it is the only step update performs.
   */
  public static final void advanceTick() {
    animTick++;
  }

  public static final int getScore(int mode, int scoreIndex) {
    return scoreValues[mode * 3 + scoreIndex];
  }

  public static final String getName(int mode, int scoreIndex) {
    return scoreNames[mode * 3 + scoreIndex];
  }

  public static final int getFlag(int mode, int scoreIndex) {
    return scoreFlags[mode * 3 + scoreIndex];
  }

  /**
   * Returns the first rank whose score is strictly beaten, or -1. For scores 100, 80, 60, a value
   * of 80 returns 2, because equal scores do not displace.
   */
  public static final int findInsertIndex(int mode, int value) {
    int base = mode * 3;
    for (int i = 0; i < 3; i++) {
      if (value > scoreValues[base + i]) return i;
    }
    return -1;
  }

  /**
   * Shifts the ranks below insertAt down by one, counting down from the last rank so nothing is
   * overwritten before it is copied. The old last entry is dropped.
   */
  private static final void insertScore(int mode, int value, String name, int flag, int insertAt) {
    int base = mode * 3;
    int move = base + insertAt;
    int i = base + 3;
    while (--i > move) {
      scoreNames[i] = scoreNames[i - 1];
      scoreValues[i] = scoreValues[i - 1];
      scoreFlags[i] = scoreFlags[i - 1];
    }
    scoreNames[move] = name;
    scoreValues[move] = value;
    scoreFlags[move] = flag;
    highScoresDirty = true;
  }

  public static final void addScore(int mode, int value, String name, int flag) {
    int insertIndex = findInsertIndex(mode, value);
    if (insertIndex != -1) {
      insertScore(mode, value, name, flag, insertIndex);
    }
  }

  /**
   * Only a strictly longer distance replaces the record. It is written to storage at once, so
   * loadHighScores must have run first to create the arrays.
   */
  public static final boolean updateHillRecord(int hillIndex, int value, String name) {
    if (value > recordDistances[hillIndex]) {
      recordDistances[hillIndex] = value;
      recordHolders[hillIndex] = name;
      highScoresDirty = true;
      saveHighScores();
      return true;
    }
    return false;
  }

  public static final int getHillRecord(int hillIndex) {
    return recordDistances[hillIndex];
  }

  public static final String getHillRecordHolder(int hillIndex) {
    return recordHolders[hillIndex];
  }

  /**
   * Record 1 holds nine (UTF name, int score, int flag) entries and then one (UTF holder, int
   * distance) per hill. Any read failure, including a missing store, falls through to the defaults
   * below.
   */
  public static final void loadHighScores() {
    boolean loaded = false;
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore("HighScoresStore", false);
      byte[] data = rs.getRecord(1);
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 0, data.length));
      for (int i = 0; i < 9; i++) {
        scoreNames[i] = in.readUTF();
        scoreValues[i] = in.readInt();
        scoreFlags[i] = in.readInt();
      }
      recordHolders = new String[getHillCount()];
      recordDistances = new int[getHillCount()];
      for (int i = 0; i < getHillCount(); i++) {
        recordHolders[i] = in.readUTF();
        recordDistances[i] = in.readInt();
      }
      in.close();
      rs.closeRecordStore();
      loaded = true;
    } catch (Exception e) {
      try {
        rs.closeRecordStore();
      } catch (Exception e2) {
        // ignore
      }
    }

    // Each mode's three ranks get the same three names and flags. Each hill's record is its own
    // size, with the holder cycling through the three names.
    if (!loaded) {
      String[] defaultNames = {"Ada\u015b", "Anders", "Goldi"};
      System.arraycopy(defaultScores, 0, scoreValues, 0, 9);
      int b = 3;
      while (--b >= 0) {
        System.arraycopy(defaultNames, 0, scoreNames, b * 3, 3);
        System.arraycopy(defaultFlags, 0, scoreFlags, b * 3, 3);
      }
      recordHolders = new String[getHillCount()];
      recordDistances = new int[getHillCount()];
      for (int i = 0; i < getHillCount(); i++) {
        recordHolders[i] = defaultNames[i % 3];
        recordDistances[i] = getHillSize(i);
      }
    }
  }

  public static final void clearDirtyFlag() {
    if (!highScoresDirty) {
      highScoresDirty = false;
    }
  }

  /**
   * Writes the same layout loadHighScores reads. Record 1 is replaced if present, otherwise added
   * as the store's first record. On any failure the whole store is deleted, so the next load falls
   * back to defaults instead of reading a half-written record.
   */
  public static final void saveHighScores() {
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore("HighScoresStore", true);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      for (int i = 0; i < 9; i++) {
        out.writeUTF(scoreNames[i]);
        out.writeInt(scoreValues[i]);
        out.writeInt(scoreFlags[i]);
      }
      for (int i = 0; i < getHillCount(); i++) {
        out.writeUTF(recordHolders[i]);
        out.writeInt(recordDistances[i]);
      }
      out.close();
      byte[] data = bytes.toByteArray();
      if (rs.getNumRecords() >= 1) {
        rs.setRecord(1, data, 0, data.length);
      } else {
        rs.addRecord(data, 0, data.length);
      }
      rs.closeRecordStore();
    } catch (Exception e) {
      try {
        rs.closeRecordStore();
      } catch (Exception e2) {
        // ignore
      }
      try {
        RecordStore.deleteRecordStore("HighScoresStore");
      } catch (Exception e2) {
        // ignore
      }
    }
  }

  /**
   * The panel visibility tests and slide helpers below work as pairs. A slide is a 16.16 fraction
   * added to the current transition level, where 0 shows the panel fully and 65536 has it fully
   * off screen.
   */
  private static final boolean isFlightBoardVisible() {
    return (getPhase() >= 0 && getPhase() <= 3) || (getPhase() == 4 && isNormalMode());
  }

  /**
   * In phase 0 the board slides in between 1000 and 2000 ms. At 1500 ms the slide is 65536 - 32768
   * = 32768, half off.
   */
  private static final int getFlightBoardSlide() {
    if (getPhase() == 0) {
      return SkiJumpMidlet.transitionLevel() + 65536 - SkiJumpMidlet.min((65536 * SkiJumpMidlet.max((phaseTime - 1000), 0)) / 1000, 65536);
    } else if ((isNormalMode() && getPhase() == 4) || (!isNormalMode() && getPhase() == 3)) {
      return SkiJumpMidlet.transitionLevel() + SkiJumpMidlet.min((65536 * phaseTime) / 1000, 65536);
    } else {
      return SkiJumpMidlet.transitionLevel();
    }
  }

  /**
   * The meter shows takeoffTiming during the in-run and, outside normal modes, during flight as
   * well. Otherwise it shows balance.
   */
  private static final int getMeterValue() {
    if (getPhase() != 2 && (isNormalMode() || getPhase() != 3)) {
      return balance;
    } else {
      return takeoffTiming;
    }
  }

  private static final boolean isPreFlight() {
    return getPhase() <= 2;
  }

  /**
   * In the in-run the timer box keeps sliding by phaseTime/1000 with no upper limit, as the value
   * is not capped here.
   */
  private static final int getTimerSlide() {
    if (getPhase() == 2) {
      return SkiJumpMidlet.transitionLevel() + (65536 * phaseTime) / 1000;
    } else {
      return SkiJumpMidlet.transitionLevel();
    }
  }

  private static final boolean isAirborne() {
    return getPhase() >= 3;
  }

  /**
   * The distance panel slides in over the first second of flight.
   */
  private static final int getDistanceSlide() {
    if (getPhase() == 3) {
      return SkiJumpMidlet.transitionLevel() + 65536 - SkiJumpMidlet.min((65536 * phaseTime) / 1000, 65536);
    } else {
      return SkiJumpMidlet.transitionLevel();
    }
  }

  private static final boolean isLandingPhase() {
    return getPhase() >= 4 && isNormalMode();
  }

  private static final int getResultPanelsSlide() {
    if (getPhase() == 4) {
      return SkiJumpMidlet.transitionLevel() + 65536 - SkiJumpMidlet.min((65536 * phaseTime) / 1000, 65536);
    } else {
      return SkiJumpMidlet.transitionLevel();
    }
  }

  private static final boolean isNotesVisible() {
    return getPhase() >= 4 && isNormalMode();
  }

  private static final int getNotesSlide() {
    if (getPhase() == 4) {
      return SkiJumpMidlet.transitionLevel() + 65536 - SkiJumpMidlet.min((65536 * phaseTime) / 1000, 65536);
    } else {
      return SkiJumpMidlet.transitionLevel();
    }
  }

  /**
   * The record banner appears one second into phase 4 and stays through phase 5, but only when
   * this jump set a hill record.
   */
  private static final boolean isRecordJump() {
    int phase = getPhase();
    return ((phase == 4 && phaseTime >= 1000) || phase == 5) && newRecord;
  }

  /**
   * The banner slides in between 1000 and 2000 ms of phase 4, after the top bar it is drawn on.
   */
  private static final int getRecordSlide() {
    if (getPhase() == 4) {
      return SkiJumpMidlet.transitionLevel() + 65536 - SkiJumpMidlet.min((65536 * SkiJumpMidlet.max(0, phaseTime - 1000)) / 1000, 65536);
    } else {
      return SkiJumpMidlet.transitionLevel();
    }
  }

  /**
   * The top bar stays through the first second of phase 4. After that it is hidden unless a record
   * banner needs it.
   */
  private static final boolean isTopBarVisible() {
    return !(getPhase() >= 4 && !newRecord && (getPhase() != 4 || phaseTime >= 1000));
  }

  private static final int getTopBarSlide() {
    if (getPhase() == 4 && !newRecord) {
      return SkiJumpMidlet.transitionLevel() + SkiJumpMidlet.min((65536 * phaseTime) / 1000, 65536);
    } else {
      return SkiJumpMidlet.transitionLevel();
    }
  }

  /**
   * The wind box hides one second into phase 4 and stays hidden from then on.
   */
  private static final boolean isWindVisible() {
    return !(getPhase() >= 4 && (getPhase() != 4 || phaseTime >= 1000));
  }

  private static final int getWindSlide() {
    if (getPhase() == 4) {
      return SkiJumpMidlet.transitionLevel() + SkiJumpMidlet.min((65536 * phaseTime) / 1000, 65536);
    } else {
      return SkiJumpMidlet.transitionLevel();
    }
  }

  private static final boolean isTelemarkFlag() {
    return getPhase() >= 4 && isTelemark() && isNormalMode();
  }

  private static final int getTelemarkSlide() {
    if (getPhase() == 4) {
      return SkiJumpMidlet.transitionLevel() + 65536 - SkiJumpMidlet.min((65536 * phaseTime) / 1000, 65536);
    } else {
      return SkiJumpMidlet.transitionLevel();
    }
  }

  public static final void drawIndicator(Graphics g, int x, int y, int width, int height) {
    SkiJumpMidlet.fillRect(g, x, y, width, height, 10812);
  }

  /**
   * Draws the panels in a fixed order: judges' board, distance, points, top bar, meter, record
   * banner, wind, timer, telemark. Later ones cover earlier ones where they overlap. The anchor
   * values passed match MIDP Graphics constants, so 20 is TOP|LEFT and 3 is HCENTER|VCENTER.
   */
  public static final void drawHud(Graphics g) {
    int smallFont = SkiJumpMidlet.requireFont(43);
    int fontH = SkiJumpMidlet.fontHeight(smallFont);
    int fontLarge = SkiJumpMidlet.requireFont(41);
    int fontLabelH = SkiJumpMidlet.fontHeight(fontLarge);

    int windTiles = SkiJumpMidlet.requireSheet(15);
    int timerTiles = SkiJumpMidlet.requireSheet(14);

    int panelTiles = SkiJumpMidlet.requireSheet(25);
    int panelW = SkiJumpMidlet.cellWidth(panelTiles);
    int panelH = SkiJumpMidlet.cellHeight(panelTiles);

    int boxImage = SkiJumpMidlet.requireImage(4);
    int boxW = SkiJumpMidlet.imageWidth(boxImage);

    int flagTiles = SkiJumpMidlet.requireSheet(16);
    int judgeW = SkiJumpMidlet.cellWidth(flagTiles);
    int judgeH = SkiJumpMidlet.cellHeight(flagTiles);

    // The board is wide enough for a flag cell, a 6-pixel gap and the widest note text "00.0".
    int boardWidth = judgeW + 6 + SkiJumpMidlet.stringWidth(smallFont, "00.0");
    int rowH = SkiJumpMidlet.max(judgeH, fontH);

    if (isNotesVisible()) {
      // Five rows with a 1-pixel gap between each, matching the rowH + 1 step below.
      int boardHeight = 5 * rowH + 4;
      int boardX = (SCREEN_WIDTH - boardWidth) / 2;
      // Slides from fully above the screen to just under the top bar.
      int rowY = SkiJumpMidlet.lerp(panelH + 2, -boardHeight, getNotesSlide());
      for (int judge = 0; judge < judgeNotes.length; judge++) {
        SkiJumpMidlet.drawCell(flagTiles, g, judgeFlags[judge], boardX, rowY);
        String noteText = SkiJumpMidlet.fixedToString(judgeNotes[judge], 1);
        drawIndicator(g, boardX + 2 + SkiJumpMidlet.cellWidth(flagTiles), rowY, boardWidth - 2 - judgeW, rowH);
        SkiJumpMidlet.drawString(smallFont, g, noteText, boardX + boardWidth - 2, rowY + rowH / 2, 10);
        // Strikes through the two notes getStylePoints drops, drawing every second pixel row so
        // the text stays readable.
        if (judge == lowestNote || judge == highestNote) {
          // strike out the discarded notes
          g.setColor(STRIKE_COLOR);
          for (int di = rowH - 1; di >= 0; di -= 2) {
            g.drawLine(boardX, rowY + di, boardX + boardWidth - 1, rowY + di);
          }
        }
        rowY += rowH + 1;
      }
    }
    if (isAirborne()) {
      int panelY = panelH + 2;
      int panelWidth = 2 + SkiJumpMidlet.stringWidth(smallFont, "000.0m");
      // While airborne the panel slides in from the right edge (pixel 175). After landing it moves
      // to sit just right of the centred judges' board.
      int panelX = 175 - SkiJumpMidlet.lerp(panelWidth, 0, getDistanceSlide());
      if (getPhase() >= 4) {
        panelX = SkiJumpMidlet.lerp(1 + (SCREEN_WIDTH + boardWidth) / 2, 175 - panelWidth, getResultPanelsSlide());
      }
      drawIndicator(g, panelX, panelY, panelWidth, rowH);
      String distanceText = SkiJumpMidlet.fixedToString(getDistance(), 1) + "m";
      SkiJumpMidlet.drawString(smallFont, g, distanceText, panelX + panelWidth - SkiJumpMidlet.stringWidth(smallFont, distanceText) - 2, panelY + rowH / 2, 6);
    }
    if (isLandingPhase()) {
      int panelY = panelH + 2;
      int panelWidth = 2 + SkiJumpMidlet.stringWidth(smallFont, "000.0p");
      // The points panel mirrors the distance panel, moving in to end just left of the judges'
      // board.
      int panelX = -1 - panelWidth + SkiJumpMidlet.lerp((SCREEN_WIDTH - boardWidth) / 2, 0, getResultPanelsSlide());
      drawIndicator(g, panelX, panelY, panelWidth, rowH);
      String pointsText = SkiJumpMidlet.fixedToString(getJumpPoints(), 1) + "p";
      SkiJumpMidlet.drawString(smallFont, g, pointsText, panelX + panelWidth - SkiJumpMidlet.stringWidth(smallFont, pointsText) - 2, panelY + rowH / 2, 6);
    }
    if (isTopBarVisible()) {
      SkiJumpMidlet.drawBar(panelTiles, g, 1, -SkiJumpMidlet.lerp(0, panelH, getTopBarSlide()), SCREEN_WIDTH, panelH, 0, 1, 2);
    }
    if (isFlightBoardVisible()) {
      int boardY = -SkiJumpMidlet.lerp(0, panelH, getFlightBoardSlide());
      int meterImage = SkiJumpMidlet.requireImage(3);
      int meterW = SkiJumpMidlet.imageWidth(meterImage);
      int meterH = SkiJumpMidlet.imageHeight(meterImage);
      int pointerImage = SkiJumpMidlet.requireImage(5);
      int pointerW = SkiJumpMidlet.imageWidth(pointerImage);
      int pointerH = SkiJumpMidlet.imageHeight(pointerImage);
      int centeredY = boardY + (SkiJumpMidlet.cellHeight(panelTiles) - SkiJumpMidlet.imageHeight(meterImage)) / 2;
      int meterX = 1 + panelW;
      SkiJumpMidlet.drawImage(meterImage, g, meterX, centeredY, 20);
      // Clips to the meter so the pointer cannot draw outside it. The clip is reset to the full
      // screen once the meter is done.
      g.setClip(meterX, 0, meterW, SCREEN_HEIGHT);
      int meterValue = getMeterValue();
      int pointerY = centeredY - (pointerH - meterH) / 2;
      // For balance, (value + 65536) / 2 maps -1..1 to 0..1, so balance 0 puts the pointer at the
      // centre. The fill blends from the good colour toward the next zone's colour by |balance|,
      // so 40000 (zone 2) blends toward BALANCE_BAD.
      if (getPhase() > 2 && (isNormalMode() || getPhase() != 3)) {
        int fill = SkiJumpMidlet.lerp(0, meterW - 2, (meterValue + 65536) / 2);
        int[] colors = {BALANCE_GOOD, BALANCE_FAIR, BALANCE_POOR, BALANCE_BAD};
        int level = balanceZone(meterValue);
        SkiJumpMidlet.fillRect(g, meterX + 1, centeredY + 1, meterW - 2, meterH - 2, SkiJumpMidlet.blendColor(colors[0], colors[SkiJumpMidlet.min(3, level + 1)], Math.abs(meterValue)));
        SkiJumpMidlet.drawImage(pointerImage, g, meterX + 1 + fill, pointerY, 24);
        SkiJumpMidlet.drawImageRegion(pointerImage, g, 0, 0, pointerW - 1, pointerH, 2, meterX + 1 + fill, pointerY, 20);
      } else {
        // For take-off timing the pointer's right edge moves from 1 to the meter width as
        // takeoffTiming goes from 0 to 65536.
        SkiJumpMidlet.drawImage(pointerImage, g, meterX - pointerW + SkiJumpMidlet.lerp(1, meterW, meterValue), pointerY, 20);
      }
      g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }
    if (isRecordJump()) {
      SkiJumpMidlet.drawString(fontLarge, g, "Rekord skoczni!", 88, -SkiJumpMidlet.lerp(0, panelH, getRecordSlide()) + panelH / 2, 3);
    }
    if (isWindVisible()) {
      int statusY = -SkiJumpMidlet.lerp(0, panelH, getWindSlide());
      int speedBoxX = 175 - panelW - boxW;
      SkiJumpMidlet.drawImage(boxImage, g, speedBoxX, statusY, 20);
      int iconY = statusY + 2;
      SkiJumpMidlet.drawCell(windTiles, g, windLevel, speedBoxX + 2, iconY);
      // Shows windStrength doubled, so the displayed value runs from 0 to 2.0.
      SkiJumpMidlet.drawString(smallFont, g, SkiJumpMidlet.fixedToString(2 * windStrength, 1), speedBoxX + boxW - 2, iconY + (SkiJumpMidlet.cellHeight(windTiles) - fontH) / 2, 24);
    }
    if (isPreFlight()) {
      int statusY = -SkiJumpMidlet.lerp(0, panelH, getTimerSlide());
      int timeBoxX = 174 - panelW - 2 * boxW;
      SkiJumpMidlet.drawImage(boxImage, g, timeBoxX, statusY, 20);
      int remaining = getRemainingSecs();
      int iconY = statusY + 2;
      // Timer icon frame 0 while the countdown runs and 1 once it has stopped, as reported by
      // isTimeRunning.
      SkiJumpMidlet.drawCell(timerTiles, g, isTimeRunning() ? 0 : 1, timeBoxX + 2, iconY);
      SkiJumpMidlet.drawString(smallFont, g, Integer.toString(remaining) + "s", timeBoxX + boxW - 2, iconY + (SkiJumpMidlet.cellHeight(timerTiles) - fontH) / 2, 24);
    }
    if (isTelemarkFlag()) {
      int alertH = fontLabelH + 8;
      // The telemark label rises from below the bottom edge (pixel 207) into view.
      SkiJumpMidlet.drawString(fontLarge, g, "Telemark!", 89, 207 - SkiJumpMidlet.lerp(alertH, 0, getTelemarkSlide()) + alertH / 2, 3);
    }
  }

  /**
   * Also sets selectedHill, because distanceAt and distanceToX read selectedHill while scoring
   * reads hillId, and both must describe the same hill.
   */
  public static final void setJumperAndHill(int jumper, int hill) {
    jumperId = jumper;
    hillId = hill;
    setSelectedHill(hill);
  }

  /**
   * Points for a distance are the hill's K-point score plus (distance - hill size) times the
   * per-metre rate. With 60.0, a 120.0 hill and a rate of 2.0, a 125.0 jump scores 70.0 and a
   * 110.0 jump 40.0.
   */
  public static final int getDistancePoints(int distance) {
    return getHillKPointScore(hillId) + SkiJumpMidlet.fixedMul(distance - getHillSize(hillId), getHillPointsPerMeter(hillId));
  }

  /**
   * Only the distance part is floored at 0, so a very short jump still keeps its style points.
   */
  public static final int getJumpPoints() {
    return lastStylePoints + Math.max(getDistancePoints(lastDistance), 0);
  }

  public static final void setJumpResult(int distance, int stylePoints) {
    lastDistance = distance;
    lastStylePoints = stylePoints;
  }

  /**
   * Goes through recordJump, which also advances roundOrderIndex, so it must run exactly once per
   * jump or the next jumper is skipped.
   */
  public static final void applyJumpResult() {
    recordJump(jumperId, lastDistance, getJumpPoints());
  }

  // fixed-point (16.16) natural logarithm
  private static int toFixedLog(int value) {
    // Normalises value into [1.0, 2.0) by halving and counting the halvings, then adds 45425 per
    // halving to a series in s = t / (2 + t), where t is the mantissa minus 1.0. A value of 1.0
    // gives t = 0 and so 0. A value of 2.0 becomes mantissa 1.0 with exponent 1, giving 45425.
    if (value < 0) {
      return 0;
    }
    if (value == 0) {
      return Integer.MIN_VALUE;
    }
    int exponent = 0;
    int mantissa = value;
    while (mantissa >= 131072) {
      mantissa >>= 1;
      exponent++;
    }
    int t = mantissa - 65536;
    int s = (int) (((long) t << 32) / (131072 + t) >> 16);
    int s2 = (int) ((long) s * s >> 16);
    int s4 = (int) ((long) s2 * s2 >> 16);
    int series = (int) ((s4 * ((s4 * ((s4 * 10036L >> 16) + 14563L) >> 16) + 26214L) >> 16)
        + (((s4 * ((s4 * ((s4 * 9697L >> 16) + 11916L) >> 16) + 18724L) >> 16) + 43689L) * s2 >> 16));
    return (int) (45425 * exponent + t - ((long) s * (t - series) >> 16));
  }

  private static int randomUnit() {
    // Scales randomInt(0, 1000) to 16.16, so 500 becomes 32768 (0.5).
    return SkiJumpMidlet.randomInt(0, 1000) * 65536 / 1000;
  }

  // fixed-point (16.16) square root by Newton iteration
  private static int fixedSqrt(int value) {
    // Starts from (value + 1.0) / 2 and applies eight Newton steps x = (x + value / x) / 2. For
    // 4.0 the guesses go 2.5, 2.05, 2.0006 and settle at 2.0.
    int i = value + 65536 >> 1;
    int j = 8;
    do {
      i = (int) (i + (((long) value << 32) / i >> 16) >> 1);
    } while (--j != 0);
    return i;
  }

  // normally distributed value (polar Box-Muller)
  private static int randomWithSpread(int mean, int spread) {
    // Draws u and v in -1..1 until their point lies strictly inside the unit circle and is not the
    // origin, since s = 0 would take the log of zero. Then it scales u by sqrt(-2 ln s / s) and by
    // the spread and adds the mean.
    int u;
    int v;
    int s;
    do {
      u = 2 * randomUnit() - 65536;
      v = 2 * randomUnit() - 65536;
    } while ((s = SkiJumpMidlet.fixedMul(u, u) + SkiJumpMidlet.fixedMul(v, v)) >= 65536 || s == 0);
    return mean + SkiJumpMidlet.fixedMul(SkiJumpMidlet.fixedMul(u, fixedSqrt(SkiJumpMidlet.fixedDiv(-2 * toFixedLog(s), s))), spread);
  }

  /**
   * Simulates a computer-controlled jump. Mode 5 aims at targetDistance and mode 4 at a third of
   * it, each with the jumper's aim spread. Other modes draw a normal fraction from the skill mean
   * and spread, clamp it to 0..1 and map it onto hillSize/10..4*hillSize/3, so a 0.6 draw on a
   * 120.0 hill gives 12 + 0.6 * 148 = 100.8.
   */
  public static final void computeJumpDistance(int jumper, int hill) {
    setJumperAndHill(jumper, hill);
    int mean = getSkillMean(jumper);
    int deviation = getSkillSpread(jumper);
    int aimSpread = getAimSpread(jumper);
    int distance;
    if (gameMode == 5) {
      int spread = SkiJumpMidlet.fixedMul(targetDistance, aimSpread);
      distance = targetDistance + SkiJumpMidlet.randomInt(65536, spread);
    } else if (gameMode == 4) {
      int third = targetDistance / 3;
      int spread = SkiJumpMidlet.fixedMul(third, aimSpread);
      distance = third - spread + 2 * SkiJumpMidlet.randomInt(65536, spread);
    } else {
      distance = SkiJumpMidlet.lerp(getHillSize(hillId) / 10, (4 * getHillSize(hillId)) / 3, SkiJumpMidlet.clamp(randomWithSpread(mean, deviation), 0, 65536));
    }
    // Style points come from a second, independent draw with the same mean and spread, so distance
    // and style are not tied.
    int stylePoints = SkiJumpMidlet.lerp(MIN_STYLE_POINTS, MAX_STYLE_POINTS, SkiJumpMidlet.clamp(randomWithSpread(mean, deviation), 0, 65536));
    setJumpResult(SkiJumpMidlet.floorHalf(distance), stylePoints);
    applyJumpResult();
  }

  /**
   * Resets every per-jump field and puts the jumper on the first profile point at rest. It needs
   * loadHill to have filled profilePoints, and it leaves the jump in phase 0.
   */
  public static final void prepareJump() {
    judgeNotes = new int[5];

    timeLeft = 5000;
    animTimer = 0;

    windLevel = SkiJumpMidlet.randomInt(0, 6);
    windChangeTimer = 0;
    windStrength = SkiJumpMidlet.randomInt(0, 65536);

    fell = false;
    telemark = false;
    newRecord = false;
    balance = 0;
    takeoffTiming = 0;
    timingHit = false;
    balanceCounts = new int[4];

    jumperX = profilePoints[0];
    jumperY = profilePoints[1];

    speedY = 0;
    speedX = 0;

    setPhase(0);
  }

  /**
   * Zones by |position|: below 13107 (0.2) is 0, below 32768 (0.5) is 1, below 52428 (0.8) is 2,
   * and anything else is 3. Balance -40000 is zone 2.
   */
  public static final int balanceZone(int position)
  {
    int value = Math.abs(position);
    int i = 0;
    if (value >= 52428) {
      i = 3;
    } else if (value >= 32768) {
      i = 2;
    } else if (value >= 13107) {
      i = 1;
    }
    return i;
  }

  /**
   * Maps the phase to a sprite stage: 0 before the in-run, 1 in-run, 2 flight, 3 telemark landing,
   * 4 outrun and 5 fallen. The telemark pose shows only for the first 1500 ms of phase 4 and only
   * on a landing segment with flag 0.
   */
  public static final int getPhaseCode()
  {
    switch (phase)
    {
    case 2:
      return 1;
    case 3:
      return 2;
    case 4:
      if (fell) return 5;
      if ((telemark) && (phaseTime < 1500) && (landingFlagAt(jumperX) == 0)) {
        return 3;
      }
      return 4;
    case 5:
      if (fell) return 5;
      return 4;
    }
    return 0;
  }

  public static final int getCurrentStage()
  {
    return getPhaseCode();
  }

  /**
   * Picks the frame within the stage: the profile flag in the in-run, the balance zone in flight,
   * the landing flag in the outrun, and the whole part of fallProgress wrapped into 0..3 when
   * fallen.
   */
  public static final int getAnimFrameIndex()
  {
    switch (getPhaseCode())
    {
    case 1:
      return getProfileFlag(jumperX);
    case 2:
      return balanceZone(balance);
    case 3:
      return 0;
    case 4:
      return landingFlagAt(jumperX);
    case 5:
      return SkiJumpMidlet.wrap(fallProgress >> 16, 0, 3);
    }
    return 0;
  }

  /**
   * Fixes the landing x from getFlightDistance before the flight starts, then solves for the
   * gravity that brings the path down to the slope there after n = delta / speedX ticks. With
   * speedY still 0 from the in-run, a 5.0 drop over 10 ticks gives gravity 2 * 5.0 / 100 = 0.1.
   * speedX must be non-zero, which the in-run speed floor ensures.
   */
  private static final void enterFlight()
  {
    int distance = getFlightDistance();
    int delta = distanceToX(distance) - jumperX;
    landingPosition = distanceToX(distance);
    int scaled = SkiJumpMidlet.fixedDiv(delta, speedX);
    int projectedY = jumperY + SkiJumpMidlet.fixedMul(speedY, scaled);
    gravity = SkiJumpMidlet.fixedDiv(SkiJumpMidlet.fixedMul(131072, interpolateLanding(landingPosition) - projectedY - SkiJumpMidlet.fixedMul(speedY, scaled)), SkiJumpMidlet.fixedMul(scaled, scaled));
    setPhase(3);
  }

  /**
   * Advances the current jump by one tick. A phase change returns at once, so the new phase starts
   * on the next call with phaseTime and frameCount at zero.
   */
  public static final void updateJump()
  {
    phaseTime += TICK_MILLIS;
    frameCount += 1;

    switch (phase)
    {
    // The intro only varies the wind, then hands over to the countdown after 2000 ms.
    case 0:
      updateWind();
      if (phaseTime >= 2000) {
        setPhase(1);
        return;
      }
      break;
    // The countdown starts the in-run by itself after 5000 ms unless a select press has already
    // done so in handleKey.
    case 1:
      animTimer += TICK_MILLIS;
      if (animTimer >= 1000) {
        animTimer -= 1000;
      }
      updateWind();
      timeLeft -= TICK_MILLIS;
      if (phaseTime >= 5000) {
        startRun();
        return;
      }
      break;
    case 2:
      // Across the take-off zone the position fraction p becomes p + p³, clamped to 1.0, so p =
      // 0.5 gives 0.625. Once timingHit is set the value stays frozen.
      if (!timingHit) {
        int start = rangeStart;
        int end = rangeEnd;
        int percent = SkiJumpMidlet.fixedDiv(SkiJumpMidlet.clamp(jumperX, start, end) - start, end - start);
        takeoffTiming = SkiJumpMidlet.clamp(percent + SkiJumpMidlet.fixedMul(SkiJumpMidlet.fixedMul(percent, percent), percent), 0, 65536);
      }

      // Speed rises with six times the cube of in-run progress and saturates once that reaches
      // 1.0. At progress 0.5 it is 6 * 0.125 = 0.75 of the way from MIN_JUMP_SPEED to
      // MAX_JUMP_SPEED, about 18432.
      int progress = SkiJumpMidlet.fixedDiv(jumperX - profileStartX(), profileEndX() - profileStartX());
      speedX = SkiJumpMidlet.lerp(MIN_JUMP_SPEED, MAX_JUMP_SPEED, SkiJumpMidlet.clamp(6 * SkiJumpMidlet.fixedMul(progress, SkiJumpMidlet.fixedMul(progress, progress)), 0, 65536));

      jumperX += speedX;
      jumperY = interpolateProfile(jumperX);
      // Leaving the end of the profile is the take-off, which fixes the flight's gravity.
      if (jumperX > profileEndX()) {
        enterFlight();
        return;
      }
      break;
    case 3:
      // Gravity is added to speedY before y moves, and y grows downward toward the landing slope.
      jumperX += speedX;
      jumperY += (speedY += gravity);

      // Only normal modes simulate balance. keyState bits 4 and 8 push tiltRate down or up by 1536
      // per tick, and bit 4 wins if both are held. Every fifth tick a new random side is chosen,
      // and a random push of 921 to 1126 per tick drives the balance toward it.
      if (isNormalMode())
      {
        if ((GameCanvas.keyState & 4) != 0)
          tiltRate -= 1536;
        else if ((GameCanvas.keyState & 8) != 0) {
          tiltRate += 1536;
        }
        if (frameCount % 5 == 0) {
          if (SkiJumpMidlet.randomInt(0, 2) == 0)
            tiltTarget = -65536;
          else {
            tiltTarget = 65536;
          }
        }
        if (balance > tiltTarget)
          tiltRate -= SkiJumpMidlet.randomInt(921, 1126);
        else {
          tiltRate += SkiJumpMidlet.randomInt(921, 1126);
        }
        // Clamps the rate first and then the balance, so the balance can never leave -65536..65536
        // in one step.
        tiltRate = Math.min(Math.max(tiltRate, -3840), 3840);
        balance = Math.min(Math.max(balance + tiltRate, -65536), 65536);
        totalTilt += Math.abs(balance);
        airTicks += 1;
      }

      // Counts every flight tick in its zone. Since frameCount also counts exactly the flight
      // ticks, judgeNote can turn these counts into a weighted average.
      int zone = balanceZone(balance);
      balanceCounts[zone] += 1;

      // Touchdown happens when the path reaches or passes the slope. y is snapped onto the slope,
      // and the landing x becomes the measured distance.
      if (jumperY >= interpolateLanding(jumperX)) {
        jumperY = interpolateLanding(jumperX);
        landingPosition = jumperX;
        // A steady landing (zone 0) is a telemark and a landing in zone 3 is a fall. Outside
        // normal modes neither can happen.
        if (isNormalMode()) {
          telemark = zone == 0;
          fell = zone == 3;
        } else {
          fell = false;
          telemark = false;
        }
        // Falls cannot set a hill record, and a new record is written to storage at once.
        if ((!fell) &&
          (updateHillRecord(hillId, getDistance(), getJumperName(jumperId)))) {
          newRecord = true;
        }
        // Judging must run before setPhase(4), because judgeNote divides by frameCount and
        // setPhase resets it to zero.
        judgeJump(fell, telemark);
        setPhase(4);
        return;
      }

      break;
    case 4:
      // In the outrun the jumper slides along the landing slope at the take-off speed, and a fall
      // advances the tumble animation. Passing the last landing point ends the jump.
      jumperX += speedX;
      jumperY = interpolateLanding(jumperX);
      if (fell) {
        fallProgress += SkiJumpMidlet.fixedMul(speedX, 393216);
      }
      if (jumperX > landingEndX()) {
        setPhase(5);
      }
      break;
    default:
      break;
    }
  }

  public static final void startRun() {
    // This speed holds only until the first in-run tick replaces it with the progress-based speed.
    speedX = 16384;
    setPhase(2);
  }

  public static final boolean isTelemark() {
    return telemark && !fell;
  }

  public static final int getPhase() {
    return phase;
  }

  private static final void setPhase(int i) {
    phase = i;
    phaseTime = 0;
    frameCount = 0;
  }

  /**
   * Rounds the remaining milliseconds up to whole seconds, so 4917 shows 5, 1 shows 1, and
   * anything negative shows 0.
   */
  public static final int getRemainingSecs() {
    return SkiJumpMidlet.max((timeLeft + 999) / 1000, 0);
  }

  public static final boolean isTimeRunning() {
    switch (phase) {
      case 1:
        return true;
      case 2:
        return timeLeft > 0;
    }
    return false;
  }

  /**
   * When the change timer runs out, the direction steps one index either way, wrapped within 0..5,
   * and a new timer is drawn. When randomInt(0, 6) returns 0, the strength jitters by up to ±0.2,
   * clamped to 0..1.
   */
  public static final void updateWind()
  {
    if (--windChangeTimer < 0) {
      windChangeTimer = SkiJumpMidlet.randomInt(3, 16);
      int i = SkiJumpMidlet.randomBoolean() ? -1 : 1;
      windLevel = SkiJumpMidlet.wrap(windLevel + i, 0, 6);
    }
    if (SkiJumpMidlet.randomInt(0, 6) == 0) {
      windStrength = SkiJumpMidlet.clamp(SkiJumpMidlet.randomInt(windStrength - 13107, windStrength + 13107), 0, 65536);
    }
  }

  public static final int getDistance() {
    // Once landed (phases 4 and 5) the frozen landing x is measured instead of the sliding jumper.
    return SkiJumpMidlet.floorHalf(distanceAt(phase == 4 || phase == 5 ? landingPosition : jumperX));
  }

  /**
   * Sums the notes other than the lowest and highest. Notes 17, 18, 18.5, 19 and 17.5 drop 17 and
   * 19 and give 54.0.
   */
  public static final int getStylePoints() {
    int i = 0;
    int j = judgeNotes.length;

    while (--j >= 0) {
      if ((j == lowestNote) || (j == highestNote))
        continue;
      i += judgeNotes[j];
    }
    return SkiJumpMidlet.floorHalf(i);
  }

  /**
   * Notes are drawn first, because the min and max indices and the style sum all depend on them.
   */
  public static final void judgeJump(boolean fell, boolean telemark) {
    int m = judgeNotes.length;
    while (--m >= 0) {
      judgeNotes[m] = judgeNote(fell, telemark);
    }
    lowestNote = SkiJumpMidlet.indexOfMin(judgeNotes);
    highestNote = SkiJumpMidlet.indexOfMax(judgeNotes);

    setJumpResult(getDistance(), getStylePoints());
  }

  /**
   * Starts from a base note that is lower for a fall and higher for a telemark, varies it by -10%
   * to +5%, and may add 0.5. It then scales by the zone-weighted share of flight ticks: all ticks
   * in zone 0 keep 100%, and half in zone 0 and half in zone 1 keep 85%. The result is clamped to
   * 0..20.0 (1310720).
   */
  public static final int judgeNote(boolean fell, boolean telemark) {
    int noteBase = 1179648;
    if (fell)
      noteBase = 851968;
    else if (telemark) {
      noteBase = 1310720;
    }
    int i = noteBase + (SkiJumpMidlet.randomInt(-10 * noteBase, 5 * noteBase) / 100) + SkiJumpMidlet.randomInt(0, 2) * 65536 / 2;
    int j = 0;
    int k = balanceCounts.length;
    while (--k >= 0) {
      j += (POINT_WEIGHTS[k] * balanceCounts[k] * 65536) / (frameCount * 100);
    }
    return SkiJumpMidlet.clamp(SkiJumpMidlet.floorHalf(SkiJumpMidlet.fixedMul(j, i)), 0, 1310720);
  }

  /**
   * Only the select bit matters. In the countdown it starts the in-run early. In the in-run it
   * freezes takeoffTiming, but only while inside the take-off zone, so an early or late press is
   * ignored. After landing it records the result and starts the transition away.
   */
  public static final void handleKey(int code) {
    int keyCode = GameCanvas.keyToAction(code);
    boolean isSelectKey = (keyCode & 16) != 0;
    if (phase == 1) {
      if (isSelectKey) {
        startRun();
        return;
      }
    }
    else if (phase == 2) {
      if ((keyCode & 16) != 0) {
        int start = rangeStart;
        int end = rangeEnd;
        if (jumperX >= start && jumperX <= end) {
          timingHit = true;
          return;
        }
      }
    }
    else if ((phase >= 4) &&
      (isSelectKey)) {
      applyJumpResult();
      SkiJumpMidlet.startTransition(442, 6);
    }
  }

  /**
   * Without a timed press, take-off counts as 0, giving the shortest distance, hillSize / 10. Wind
   * then blends from 90% of the distance toward the direction's factor by windStrength. A timing
   * of 0.5 on a 120.0 hill gives 86.0, and factor 100 at strength 0.5 gives halfway between 77.4
   * and 86.0.
   */
  public static final int getFlightDistance()
  {
    int distance = SkiJumpMidlet.lerp(getHillSize(hillId) / 10, (4 * getHillSize(hillId)) / 3, timingHit ? takeoffTiming : 0);

    int[] factors = new int[] { 90, 80, 85, 95, 95, 100, 100 };

    return SkiJumpMidlet.floorHalf(SkiJumpMidlet.lerp(factors[0] * distance / 100, factors[windLevel + 1] * distance / 100, windStrength));
  }

  /**
   * Index range matches the values in jumperFlagTable.
   */
  public static final String getCountryName(int i) {
    return new String[] { "Austria", "Czechy", "Finlandia", "Japonia", "Niemcy", "Norwegia", "Polska", "Rosja", "S\u0142owenia", "Szwajcaria" }[i];
  }

  /**
   * The first selected slots are human players with control 0 and skill 0, and the rest are
   * computer rivals. Cup modes (0 to 2) fill 35 slots from the name table in reverse order. Other
   * modes fill 7 slots with distinct random names whose skill matches preferredSkills, read from
   * the end, so selected must be at least 1 there.
   */
  public static final void initRanking(int selected) {
    String[] names = { "B.Schreiber", "M.Kwoch", "M.Fletner", "M.Hellwrath", "T.Morgentern", "J.Panda", "J.Matula", "J.Hipponen", "J.Ahomen", "R.Muslilainen", "T.Kuru", "A.Klappi", "N.Kazali", "A.Hitachi", "Y.Siekano", "T.Okube", "H.Pomada", "M.Schmied ", "M.Uhrbann", "L.Brystol", "S.Pottersen", "M.Salem", "B.E.Rumoren", "A.M\u0142adysz", "S.Kula", "D.Vasizlew", "D.Kornikow", "P.Panterka", "R.Krajaniec", "A.Kitel", "S.Szamman", "R.Tuleja", "K.D\u0142ugopilski", "D.Fourfang", "A.Mehr" };

    boolean isCup = gameMode < 3;
    int size = isCup ? 35 : 7;
    jumperNames = new String[size];
    jumperIsRival = new int[size];
    jumperFlag = new int[size];
    jumperSkill = new int[size];
    int i = 0; int ix = 0;
    while (ix < selected) {
      jumperIsRival[i] = 0;
      jumperNames[i] = SkiJumpMidlet.playerNames[ix];
      jumperFlag[i] = SkiJumpMidlet.playerFlags[ix];
      jumperSkill[i] = 0;
      ix++; i++;
    }

    if (isCup) {
      int j = size - selected;

      while (--j >= 0) {
        jumperIsRival[i] = 1;
        jumperNames[i] = names[j];
        jumperFlag[i] = jumperFlagTable[j];
        jumperSkill[i] = jumperSkillTable[j];
        i++;
      }
    } else {
      boolean[] used = new boolean[names.length];
      int[] preferredSkills = { 4, 3, 2, 2, 1, 0 };
      int j = size - selected;
      while (--j >= 0) {
        int r;
        do {
          r = SkiJumpMidlet.randomInt(0, names.length);
        } while (used[r] || preferredSkills[j] != jumperSkillTable[r]);
        used[r] = true;
        jumperIsRival[i] = 1;
        jumperNames[i] = names[r];
        jumperFlag[i] = jumperFlagTable[r];
        jumperSkill[(i++)] = jumperSkillTable[r];
      }
    }
  }

  public static final String getJumperName(int i)
  {
    return jumperNames[i];
  }

  public static final int getJumperFlag(int i) {
    return jumperFlag[i];
  }

  public static final int getJumperControl(int i) {
    return jumperIsRival[i];
  }

  public static final int getSkillMean(int i) {
    return SKILL_MEANS[jumperSkill[i]];
  }

  public static final int getSkillSpread(int i) {
    return SKILL_SPREADS[jumperSkill[i]];
  }

  public static final int getAimSpread(int i) {
    return AIM_SPREADS[jumperSkill[i]];
  }

  /**
   * The field order must match readJumpers exactly, as the stream carries no tags.
   */
  public static final void writeJumpers(DataOutputStream dataoutputstream)
  {
    SkiJumpMidlet.writeStrings(dataoutputstream, jumperNames);
    SkiJumpMidlet.writeInts(dataoutputstream, jumperFlag);
    SkiJumpMidlet.writeInts(dataoutputstream, jumperIsRival);
    SkiJumpMidlet.writeInts(dataoutputstream, jumperSkill);
  }

  public static final void readJumpers(DataInputStream datainputstream) {
    jumperNames = SkiJumpMidlet.readStrings(datainputstream);
    jumperFlag = SkiJumpMidlet.readInts(datainputstream);
    jumperIsRival = SkiJumpMidlet.readInts(datainputstream);
    jumperSkill = SkiJumpMidlet.readInts(datainputstream);
  }

  /**
   * The number of hills follows HILL_NAMES, so every parallel hill table and the record arrays
   * must have the same length.
   */
  public static final int getHillCount() {
    return HILL_NAMES.length;
  }

  /**
   * Returns the identity list 0..n-1 of hill ids.
   */
  public static final int[] getHillIndexArray() {
    int[] result = new int[HILL_NAMES.length];
    int i = result.length;
    while (--i >= 0) {
      result[i] = i;
    }
    return result;
  }

  public static final String getHillName(int i) {
    return HILL_NAMES[i];
  }

  public static final int getHillSize(int i) {
    return HILL_SIZES[i];
  }

  public static final int getHillKPointScore(int index) {
    return HILL_K_POINT_SCORES[index];
  }

  public static final int getHillPointsPerMeter(int index) {
    return HILL_POINTS_PER_METER[index];
  }

  public static final String getHighScoreName(int hill) {
    return getHillRecordHolder(hill);
  }

  public static final int getHighScoreValue(int hill) {
    return getHillRecord(hill);
  }

  public static final int getHillResource(int i) {
    return HILL_RESOURCES[i];
  }

  public static final void requestRedraw() {
    SkiJumpMidlet.canvas.repaint();
  }

  /**
   * Aims the camera at the jumper, clamped to the map, before drawing the hill and jumper.
   */
  public static final void drawScene(Graphics g) {
    int i = getViewX();
    int j = getViewY();

    drawHill(g, i, j);
  }

  /**
   * Modes 0 to 3 use real scoring, balance and judges. Modes 4 and 5 are the distance-target
   * games.
   */
  public static final boolean isNormalMode() {
    return gameMode < 4;
  }

  /**
   * The final stage of mode 2 (its second hill) runs 5 rounds instead of the mode's usual count.
   */
  public static final int getRoundCount() {
    if (isFinalRound()) {
      return 5;
    }
    return ROUNDS_BY_MODE[gameMode];
  }

  public static final int getTargetDistance() {
    return targetDistance;
  }

  /**
   * The "%1/%2" placeholders are filled by the caller.
   */
  public static final String getHillTitleFormat() {
    if (gameMode == 4) {
      return "WhiteJack";
    }
    if (gameMode == 5) {
      return "Snajper";
    }
    if (gameMode == 3) {
      return "Ciapa";
    }
    return "Konkurs %1/%2";
  }

  /**
   * During a jump (uiState 4) the message warns that the jump will have to be repeated, which
   * matches writeState saving that state as the start list.
   */
  public static final String getQuitMessage()
  {
    if (uiState == 4) {
      return "Przerwanie gry w trakcie skoku spowoduje, \u017ce trzeba go b\u0119dzie wykona\u0107 od nowa.";
    }

    return "Przerwa\u0107 gr\u0119?";
  }

  /**
   * Returns how many places of roundOrder survive into the next round. In mode 0 after round 0 the
   * limit is 3 - 1 = 2, so getJumperCount(min(1, 2)) keeps 25. Mode 2's final stage keeps 15, and
   * mode 4 keeps those still within the target.
   */
  public static final int getQualifiedCount()
  {
    if (gameMode == 5) return 7;
    if (gameMode == 4) return bestNonEliminated;
    if ((gameMode == 2) && (hillSequenceIndex == 1)) {
      return 15;
    }
    int i = ROUNDS_BY_MODE[gameMode];
    if (gameMode != 3) i--;
    return getJumperCount(SkiJumpMidlet.min(roundIndex + 1, i));
  }

  public static final int getRoundJumperCount()
  {
    return getJumperCount(roundIndex);
  }

  public static final int getJumperCount(int round) {
    if (gameMode == 3) return 7 - round;
    if (gameMode == 2) {
      if (hillSequenceIndex == 1) {
        return 15;
      }
      return ROUND_JUMPER_COUNTS[gameMode][round];
    }
    if (gameMode == 4) return bestNonEliminated;
    if (gameMode == 5) return 7;
    return ROUND_JUMPER_COUNTS[gameMode][round];
  }

  /**
   * Elimination modes call round 0 the qualification and number later rounds from roundIndex, so
   * round index 1 is shown as round 1. Other modes number from roundIndex + 1, and the final stage
   * keeps roundIndex as it is.
   */
  public static final String getRoundTitle() {
    int i = roundIndex;
    if (isEliminationRound()) { if (roundIndex == 0) return "Eliminacje";  } else if (!isFinalRound()) {
      i++;
    }return SkiJumpMidlet.format("Runda %1", Integer.toString(i));
  }

  public static final String getResultsTitle()
  {
    if (gameMode == 5) return "Najlepszy wynik";
    int i = roundIndex;
    if (isEliminationRound()) { if (roundIndex == 0) return "Wynik eliminacji";  } else if (!isFinalRound()) {
      i++;
    }return SkiJumpMidlet.format("Wyniki rundy %1", Integer.toString(i));
  }

  /**
   * Modes 0 to 2 treat round 0 as a qualification that adds nothing to the hill totals, except in
   * mode 2's final stage.
   */
  public static final boolean isEliminationRound()
  {
    return (!isFinalRound()) && (gameMode < 3);
  }

  public static final void setState(int i) {
    uiState = i;
  }

  /**
   * The order matters. The hill list and ranking arrays must exist before startHill fills
   * accumulatedPoints and picks the current hill. initRanking must already have built the jumper
   * list.
   */
  public static final void startCompetition() {
    selectHillSequence();
    initRankingState();
    hillSequenceIndex = 0;
    startHill();
  }

  private static final void selectHillSequence() {
    if (gameMode == 0) { hillSequence = CUP_HILLS;
    } else if (gameMode == 1) { hillSequence = TCS_HILLS;
    } else if (gameMode == 2) { hillSequence = FLYING_HILLS;
    } else hillSequence = new int[] { SkiJumpMidlet.randomInt(0, getHillCount()) };
  }

  public static final String getScoreUnit() {
    return getUnitFor(gameMode);
  }

  public static final String getUnitFor(int mode) {
    if (mode >= 4) {
      return "m";
    }
    return "pkt";
  }

  /**
   * Arrays are sized 35 for cup modes and 7 otherwise, matching initRanking. The start order is a
   * random permutation of the jumper ids.
   */
  private static final void initRankingState() {
    boolean isCup = gameMode < 3;
    rankOrder = new int[isCup ? 35 : 7];
    totalScores = new int[isCup ? 35 : 7];
    jumpDistances = new int[isCup ? 35 : 7];
    jumpPoints = new int[isCup ? 35 : 7];
    accumulatedPoints = new int[isCup ? 35 : 7];

    int i = rankOrder.length;
    while (--i >= 0) {
      rankOrder[i] = i;
    }

    SkiJumpMidlet.shuffle(rankOrder, 0, rankOrder.length);
    sortedTotals = SkiJumpMidlet.copyOf(rankOrder);
    pointsRank = SkiJumpMidlet.copyOf(rankOrder);
  }

  /**
   * True while a human-controlled jumper is still to jump in this round.
   */
  private static final boolean hasUnfinished() {
    for (int i = roundOrderIndex; i < roundOrder.length; i++)
      if (getJumperControl(roundOrder[i]) == 0)
        return true;
    return false;
  }

  public static final void prepareRound() {
    setupRound();
    runNextJump();
  }

  /**
   * Sets the jumping order. Modes 4 and 5 order by totalScores every round. Round 0 uses the
   * shuffled start order, or the standings order for elimination rounds. Later rounds cut the
   * results to the round's size and reverse them. Mode 2's final stage at round index 3 keeps the
   * previous order. The per-round distances and points are then cleared.
   */
  private static final void setupRound() {
    if ((gameMode == 5) || (gameMode == 4))
    {
      roundOrder = SkiJumpMidlet.copyOf(rankOrder);
      SkiJumpMidlet.sortByKey(roundOrder, totalScores);
      SkiJumpMidlet.reverse(roundOrder);
    }
    else if (roundIndex == 0) {
      roundOrder = SkiJumpMidlet.copyOf(rankOrder);
      if (isEliminationRound()) {
        SkiJumpMidlet.sortByKey(roundOrder, totalScores);
        SkiJumpMidlet.reverse(roundOrder);
      }
      bestNonEliminated = 7;
    }
    else if (gameMode == 4) {
      roundOrder = SkiJumpMidlet.copyOf(roundOrder, getQualifiedCount());
    }
    else if ((!isFinalRound()) || (roundIndex != 3))
    {
      roundOrder = SkiJumpMidlet.copyOf(roundOrder, getRoundJumperCount());
      SkiJumpMidlet.reverse(roundOrder);
    }

    for (int i = 0; i < rankOrder.length; i++) {
      jumpDistances[i] = 0;
      jumpPoints[i] = 0;
    }
    roundOrderIndex = 0;
  }

  /**
   * Simulates computer jumps until a human is next. Each computeJumpDistance advances
   * roundOrderIndex through recordJump, which is what moves the loop on. With no human left the
   * round ends; otherwise the start list is shown.
   */
  public static final void runNextJump() {
    int jumper;
    while ((roundOrderIndex < roundOrder.length) &&
      (getJumperControl(jumper = roundOrder[roundOrderIndex]) == 1)) {
      computeJumpDistance(jumper, currentHillId);
    }

    if (!hasUnfinished()) {
      finishRound();
      return;
    }

    setState(2);
    SkiJumpMidlet.showStartList(6);
  }

  public static final void advanceJumpStep() {
    // A human next in order gets the jump screen. Otherwise the computer jumpers are simulated,
    // and past the end the round is finished.
    if (roundOrderIndex < roundOrder.length)
    {
      int jumper;
      if ((getJumperControl(jumper = roundOrder[roundOrderIndex]) == 0)) {
        setJumperAndHill(jumper, currentHillId);
        setState(4);
        SkiJumpMidlet.startJump();
        return;
      }
      runNextJump();
      return;
    }

    finishRound();
  }

  public static final void resumeRound()
  {
    clearDirtyFlag();
    runNextJump();
  }

  public static final int getHillInfoMode() {
    if (gameMode == 5) return 1;
    if (gameMode == 4) return 2;
    return 0;
  }

  public static final void finishRound()
  {
    // In mode 1's second round, places are paired head to head (0 against 23, 1 against 22,
    // through 11 against 12). The 12 pair winners and the 3 best losers fill the first 15 places
    // in points order, and the other 9 losers follow. This needs 24 jumpers in roundOrder.
    if (gameMode == 1) {
      if (roundIndex == 1) {
        int[] winners = new int[15];
        int[] losers = new int[12];
        int k = 12;
        while (--k >= 0) {
          int index1 = roundOrder[11 - k];
          int index2 = roundOrder[12 + k];
          if (jumpPoints[index1] > jumpPoints[index2]) {
            winners[k] = index1; losers[k] = index2;
          } else {
            winners[k] = index2; losers[k] = index1;
          }
        }

        // three best losers of the pairs also advance
        SkiJumpMidlet.sortByKey(losers, jumpPoints);
        SkiJumpMidlet.reverse(losers);
        System.arraycopy(losers, 0, winners, 12, 3);
        SkiJumpMidlet.sortByKey(winners, jumpPoints);
        SkiJumpMidlet.reverse(winners);
        int[] order = SkiJumpMidlet.copyOf(winners, 24);
        System.arraycopy(losers, 3, order, 15, 9);
        roundOrder = SkiJumpMidlet.copyOf(order);
      }
      else {
        SkiJumpMidlet.sortByKey(roundOrder, jumpPoints);
        SkiJumpMidlet.reverse(roundOrder);
      }
    } else if (gameMode == 5) {
      // Mode 5 ranks by the smallest miss from the target.
      SkiJumpMidlet.sortByKey(roundOrder, jumpPoints);
    } else if (gameMode == 4) {
      // Mode 4 puts jumpers at or under the target first, longest first, and those over it after
      // them, shortest overshoot first. The count at or under the target becomes
      // bestNonEliminated.
      int[] within = new int[7];
      int[] over = new int[7];
      int k = 0; int m = 0;
      int n = 7;
      while (--n >= 0) {
        int jump = roundOrder[n];
        if (jumpPoints[jump] > targetDistance)
          over[(m++)] = jump;
        else {
          within[(k++)] = jump;
        }
      }
      if (k > 0) {
        int[] slice = SkiJumpMidlet.copyOf(within, k);
        SkiJumpMidlet.sortByKey(slice, jumpPoints);
        SkiJumpMidlet.reverse(slice);
        within = SkiJumpMidlet.copyOf(slice, 7);
      }
      if (m > 0) {
        int[] slice = SkiJumpMidlet.copyOf(over, m);
        SkiJumpMidlet.sortByKey(slice, jumpPoints);
        System.arraycopy(slice, 0, within, k, m);
      }
      roundOrder = SkiJumpMidlet.copyOf(within);
      bestNonEliminated = k;
    }
    else {
      SkiJumpMidlet.sortByKey(roundOrder, jumpPoints);
      SkiJumpMidlet.reverse(roundOrder);
    }

    setState(5);
    SkiJumpMidlet.showRoundResults(6);
  }

  /**
   * Collects human jumpers placed below the qualifying cut. If there are any and the mode is not
   * 4, their names are shown before moving on; otherwise the next round starts at once.
   */
  public static final void eliminateAndAdvance()
  {
    eliminatedCount = 0;
    int i = getQualifiedCount();
    int j = roundOrder.length;

    while (--j >= i) {
      if (getJumperControl(roundOrder[j]) == 0) {
        eliminatedIds[(eliminatedCount++)] = roundOrder[j];
      }
    }if ((eliminatedCount <= 0) || (gameMode == 4)) {
      nextRound();
      return;
    }

    StringBuffer s = new StringBuffer();
    j = eliminatedCount;
    while (--j >= 0) {
      s.append(getJumperName(eliminatedIds[j]));
      if (j == 0) continue; s.append('\n');
    }
    SkiJumpMidlet.showMessage(15, "Zbyt s\u0142aby wynik",
      SkiJumpMidlet.format(eliminatedCount == 1 ? "%1\nodpada z konkursu." :
      "%1\nodpadaj\u0105 z konkursu.", s.toString()), 6);
  }

  public static final void nextRound()
  {
    if (++roundIndex < getRoundCount()) { prepareRound();
    } else {
      finishCompetition();
      return;
    }
  }

  public static final void goToResults() {
    setState(3);
    SkiJumpMidlet.showStandings(6);
  }

  /**
   * Adds this hill to the standings. Modes 3 and up go straight to the next hill. Others show the
   * podium when a human is in the top three of the last round, otherwise the standings.
   */
  public static final void finishCompetition() {
    updateStandings();
    if (gameMode >= 3) {
      nextHill();
      return;
    }

    for (int i = 2; i >= 0; i--) {
      if (getJumperControl(roundOrder[i]) == 0) {
        setState(6);
        SkiJumpMidlet.showPodium(new int[] { roundOrder[0], roundOrder[1], roundOrder[2] });
        return;
      }
    }goToResults();
  }

  /**
   * Mode 4 scores the shortfall below the target as a negative number, so closer is higher, and
   * overshooting scores -100.0. Mode 5 takes the misses and the last order directly. The other
   * modes rank the hill totals, add place points to the top fifteen, and re-sort the overall
   * standings.
   */
  private static final void updateStandings() {
    if (gameMode == 4) {
      for (int i = 0; i < pointsRank.length; i++) {
        int jumper = pointsRank[i];
        if (accumulatedPoints[jumper] > targetDistance) {
          totalScores[jumper] = -6553600;
        } else {
          totalScores[jumper] = accumulatedPoints[jumper] - targetDistance;
        }
      }
      sortedTotals = SkiJumpMidlet.copyOf(roundOrder);
      return;
    }
    if (gameMode == 5) {
      sortedTotals = SkiJumpMidlet.copyOf(roundOrder);
      totalScores = SkiJumpMidlet.copyOf(accumulatedPoints);
      return;
    }
    SkiJumpMidlet.sortByKey(pointsRank, accumulatedPoints);
    SkiJumpMidlet.reverse(pointsRank);
    for (int i = 0; i < pointsRank.length; i++) {
      int jumper = pointsRank[i];
      totalScores[jumper] += getPlacePoints(i);
    }
    SkiJumpMidlet.sortByKey(sortedTotals, totalScores);
    SkiJumpMidlet.reverse(sortedTotals);
  }

  /**
   * Counts human jumpers in roundOrder from roundOrderIndex on. Fewer than two selects the
   * singular wording of the final message.
   */
  private static final int countRemaining() {
    int i = 0;
    for (int j = roundOrderIndex; j < roundOrder.length; j++)
      if (getJumperControl(roundOrder[j]) == 0)
        ++i;
    return i;
  }

  public static final void nextHill() {
    if (++hillSequenceIndex < hillSequence.length) { startHill();
    } else {
      finalizeCompetition();
      return;
    }
  }

  /**
   * Clears the saved mode. Cup modes show the final podium when a human is in the overall top
   * three, otherwise a consolation message. Modes 3 and up save and return to the menu.
   */
  public static final void finalizeCompetition() {
    SkiJumpMidlet.savedMode = -1;
    if (gameMode >= 3) {
      saveCompetitionResult();
      return;
    }

    for (int i = 2; i >= 0; i--) {
      if (getJumperControl(sortedTotals[i]) == 0) {
        setState(6);
        SkiJumpMidlet.showFinalResults(new int[] { sortedTotals[0], sortedTotals[1], sortedTotals[2] });
        return;
      }
    }

    SkiJumpMidlet.showMessage(17, "Wynik ko\u0144cowy",
      countRemaining() < 2 ?
      "Niestety twoje wyniki by\u0142y zbyt s\u0142abe i nie znalaz\u0142e\u015b si\u0119 na podium." :
      "Niestety wasze wyniki by\u0142y zbyt s\u0142abe i nie znale\u017ali\u015bcie si\u0119 na podium.", 6);
  }

  /**
   * Needs at least one human in sortedTotals, since the scan has no end check.
   */
  public static final int getFirstPlayerIndex()
  {
    int i = -1;
    while (getJumperControl(sortedTotals[++i]) != 0) {}
    return i;
  }

  /**
   * In modes 0 to 2, each human's overall total is offered to that mode's high-score table, with
   * jumper ids running from 0 to the jumper count.
   */
  public static final void saveCompetitionResult() {
    if (gameMode <= 2) for (int i = 0; i < rankOrder.length; i++) {
        if (getJumperControl(i) == 0) {
          int j = totalScores[i];
          if (findInsertIndex(gameMode, j) >= 0)
            addScore(gameMode, j, getJumperName(i), getJumperFlag(i));
        }
      }
    saveHighScores();
    SkiJumpMidlet.returnToMenu();
  }

  /**
   * Mode 2's second hill is its final stage, with its own round count, jumper counts and titles.
   */
  public static final boolean isFinalRound() {
    return (gameMode == 2) && (hillSequenceIndex == 1);
  }

  /**
   * Resets each judge's flag cell to 0..4. The final stage keeps roundIndex and only clears the
   * hill totals. Elsewhere the rounds restart, mode 5 starts each miss at 100.0 so the first real
   * miss replaces it, and modes 4 and 5 pick a target in whole units: 2.5 times the hill size plus
   * up to one hill size, or 0.75 times plus up to half.
   */
  public static final void startHill() {
    judgeFlags = new int[5];
    int i = 5;
    while (--i >= 0) {
      judgeFlags[i] = i;
    }
    currentHillId = hillSequence[hillSequenceIndex];
    if (isFinalRound()) {
      SkiJumpMidlet.fill(accumulatedPoints, 0);
    } else {
      roundIndex = 0;

      if (gameMode == 5) SkiJumpMidlet.fill(accumulatedPoints, 6553600);
      else {
        SkiJumpMidlet.fill(accumulatedPoints, 0);
      }

      targetDistance = 0;
      int hillSize = getHillSize(currentHillId);
      if (gameMode == 4)
        targetDistance = (5 * hillSize / 2 + (SkiJumpMidlet.randomInt(0, hillSize >> 16) << 16));
      else if (gameMode == 5) {
        targetDistance = (3 * hillSize / 4 + (SkiJumpMidlet.randomInt(0, hillSize / 2 >> 16) << 16));
      }
    }

    setState(1);
    SkiJumpMidlet.showHillInfo(6);
  }

  /**
   * Multiplies the table value to 16.16, so first place adds 100.0 and places from 16 on add 0.
   */
  private static final int getPlacePoints(int i)
  {
    if (i < 15) {
      return PLACE_POINTS[i] * 65536;
    }
    return 0;
  }

  /**
   * Rebuilds the screen for the saved state. Jump and podium states are not listed because
   * writeState never saves them.
   */
  public static final void resumeScreen() {
    if (uiState == 1) {
      SkiJumpMidlet.showHillInfo(6);
    } else if (uiState == 2) {
      SkiJumpMidlet.showStartList(6);
    } else if (uiState == 3) {
      SkiJumpMidlet.showStandings(6);
    } else if (uiState == 4) {
      SkiJumpMidlet.showGame(6);
    } else if (uiState == 5)
      SkiJumpMidlet.showRoundResults(6);
  }

  public static final void pauseMenu() {
    SkiJumpMidlet.startTransition(410, 6);
  }

  /**
   * The qualification round of elimination modes stores only the jump itself. Mode 4 sums
   * distances and mode 5 keeps the smallest miss, both shown as the jump's value. Mode 3 sums
   * points but shows the single jump. The others sum points and show the total. The position in
   * roundOrder always moves on.
   */
  public static final void recordJump(int jumper, int distance, int points) {
    jumpDistances[jumper] = distance;
    jumpPoints[jumper] = points;
    if (!isEliminationRound() || roundIndex != 0) {
      if (gameMode == 4) {
        accumulatedPoints[jumper] += distance;
        jumpPoints[jumper] = accumulatedPoints[jumper];
      } else if (gameMode == 5) {
        int abs;
        if ((abs = Math.abs(targetDistance - distance)) < accumulatedPoints[jumper]) {
          accumulatedPoints[jumper] = abs;
        }
        jumpPoints[jumper] = accumulatedPoints[jumper];
      } else if (gameMode == 3) {
        accumulatedPoints[jumper] += points;
      } else {
        accumulatedPoints[jumper] += points;
        jumpPoints[jumper] = accumulatedPoints[jumper];
      }
    }
    roundOrderIndex++;
  }

  public static final String getJumpPointsText(int jumper) {
    return SkiJumpMidlet.fixedToString(jumpPoints[jumper], 1);
  }

  /**
   * Saves an in-progress jump as the start list and the podium as round results, so a restore
   * lands on a screen that can be rebuilt. The field order must match readState.
   */
  public static final void writeState(DataOutputStream dataoutputstream)
    throws IOException
  {
    writeJumpers(dataoutputstream);
    if (uiState == 4) uiState = 2; else if (uiState == 6)
      uiState = 5;
    dataoutputstream.writeInt(uiState);

    SkiJumpMidlet.writeInts(dataoutputstream, hillSequence);
    dataoutputstream.writeInt(hillSequenceIndex);
    dataoutputstream.writeInt(currentHillId);
    SkiJumpMidlet.writeInts(dataoutputstream, rankOrder);
    SkiJumpMidlet.writeInts(dataoutputstream, totalScores);
    SkiJumpMidlet.writeInts(dataoutputstream, jumpDistances);
    SkiJumpMidlet.writeInts(dataoutputstream, jumpPoints);
    SkiJumpMidlet.writeInts(dataoutputstream, accumulatedPoints);
    SkiJumpMidlet.writeInts(dataoutputstream, pointsRank);
    SkiJumpMidlet.writeInts(dataoutputstream, sortedTotals);
    dataoutputstream.writeInt(roundIndex);
    dataoutputstream.writeInt(roundOrderIndex);
    SkiJumpMidlet.writeInts(dataoutputstream, roundOrder);
    SkiJumpMidlet.writeInts(dataoutputstream, eliminatedIds);
    dataoutputstream.writeInt(eliminatedCount);
    SkiJumpMidlet.writeInts(dataoutputstream, judgeFlags);
    dataoutputstream.writeInt(targetDistance);
    dataoutputstream.writeInt(bestNonEliminated);
  }

  /**
   * Reads fields in the same order writeState wrote them. Arrays come back at whatever length was
   * saved.
   */
  public static final void readState(DataInputStream datainputstream) throws IOException
  {
    readJumpers(datainputstream);

    uiState = datainputstream.readInt();

    hillSequence = SkiJumpMidlet.readInts(datainputstream);
    hillSequenceIndex = datainputstream.readInt();
    currentHillId = datainputstream.readInt();
    rankOrder = SkiJumpMidlet.readInts(datainputstream);
    totalScores = SkiJumpMidlet.readInts(datainputstream);
    jumpDistances = SkiJumpMidlet.readInts(datainputstream);
    jumpPoints = SkiJumpMidlet.readInts(datainputstream);
    accumulatedPoints = SkiJumpMidlet.readInts(datainputstream);
    pointsRank = SkiJumpMidlet.readInts(datainputstream);
    sortedTotals = SkiJumpMidlet.readInts(datainputstream);
    roundIndex = datainputstream.readInt();
    roundOrderIndex = datainputstream.readInt();
    roundOrder = SkiJumpMidlet.readInts(datainputstream);
    eliminatedIds = SkiJumpMidlet.readInts(datainputstream);
    eliminatedCount = datainputstream.readInt();
    judgeFlags = SkiJumpMidlet.readInts(datainputstream);
    targetDistance = datainputstream.readInt();
    bestNonEliminated = datainputstream.readInt();
  }
}
