/*
 * Checks the game's scoring and elimination rules by setting and calling its fields and methods by
 * name through Phone, all on one hill loaded once for the class. Distances, points and notes are
 * 16.16 fixed-point, so each value is divided by METRE before comparing. The high-score test saves
 * and reloads the tables, so it also covers the stored form.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: distance points, takeoff, judges, eliminations and the high-score tables. */
public class RulesTest {
    /**
     * One metre or one point in the game's fixed-point values: 1 << 16.
     */
    private static final int METRE = 65536;
    /**
     * Hill index passed to setJumperAndHill and getHillSize; its K point is 120 m.
     */
    private static final int INNSBRUCK = 5;

    /**
     * Runs once before the tests: jumper 0 on hill 5, loaded and prepared, which the distance and
     * flight assertions depend on.
     */
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        Phone.call("SkiJumpGame.setJumperAndHill", 0, INNSBRUCK);
        Phone.call("SkiJumpGame.loadHill");
        Phone.call("SkiJumpGame.prepareJump");
    }

    /**
     * Turns a fixed-point value into a double, e.g. 78 * 65536 gives 78.0.
     */
    private static double points(int fixed) {
        return fixed / (double) METRE;
    }

    @Test
    public void distancePointsAreSixtyAtKAndGoByTheHillsMetreValue() {
        assertEquals(120, (Integer) Phone.call("SkiJumpGame.getHillSize", INNSBRUCK) / METRE);
        // 60 points at K. The next two checks give 1.8 points a metre: 130 m is 60 + 10 * 1.8 =
        // 78, and 100 m is 60 - 20 * 1.8 = 24.
        assertEquals(60.0, points((Integer) Phone.call("SkiJumpGame.getDistancePoints", 120 * METRE)), 0.001);
        assertEquals(78.0, points((Integer) Phone.call("SkiJumpGame.getDistancePoints", 130 * METRE)), 0.001);
        assertEquals(24.0, points((Integer) Phone.call("SkiJumpGame.getDistancePoints", 100 * METRE)), 0.001);
        // a jump far short of K scores its notes only, never less
        Phone.call("SkiJumpGame.setJumpResult", 20 * METRE, 50 * METRE);
        // At 20 m the distance part would be 60 - 100 * 1.8 = -120, yet the jump gets just the 50
        // note points.
        assertEquals(50.0, points((Integer) Phone.call("SkiJumpGame.getJumpPoints")), 0.001);
    }

    @Test
    public void flightDistanceGrowsWithTimingAndHeadWind() {
        // Each step changes one input and keeps the rest. Without a takeoff, 12 m is K / 10. The
        // best takeoff into wind level 4 gives 160 m. Wind level 0 brings it down to 128, and no
        // wind strength gives 144. Half timing then drops it to 77.
        Phone.set("SkiJumpGame.timingHit", false);
        Phone.set("SkiJumpGame.windLevel", 4);
        Phone.set("SkiJumpGame.windStrength", METRE);
        assertEquals("no takeoff: K / 10", 12.0, points((Integer) Phone.call("SkiJumpGame.getFlightDistance")), 0.001);
        Phone.set("SkiJumpGame.timingHit", true);
        Phone.set("SkiJumpGame.takeoffTiming", METRE);
        assertEquals("best takeoff: 4K / 3", 160.0, points((Integer) Phone.call("SkiJumpGame.getFlightDistance")), 0.001);
        Phone.set("SkiJumpGame.windLevel", 0);
        assertEquals(128.0, points((Integer) Phone.call("SkiJumpGame.getFlightDistance")), 0.001);
        Phone.set("SkiJumpGame.windStrength", 0);
        assertEquals(144.0, points((Integer) Phone.call("SkiJumpGame.getFlightDistance")), 0.001);
        Phone.set("SkiJumpGame.takeoffTiming", METRE / 2);
        assertEquals(77.0, points((Integer) Phone.call("SkiJumpGame.getFlightDistance")), 0.001);
    }

    /**
     * Judges a jump from the given balance counts over 10 frames. It checks that every note lies
     * between the lowest and the highest, and that the style points equal the sum of the other
     * notes. It returns the notes for range checks.
     */
    private static int[] notes(int[] balanceCounts, boolean fall, boolean telemark) {
        Phone.set("SkiJumpGame.balanceCounts", balanceCounts);
        Phone.set("SkiJumpGame.frameCount", 10);
        Phone.call("SkiJumpGame.judgeJump", fall, telemark);
        int[] notes = (int[]) Phone.get("SkiJumpGame.judgeNotes");
        int min = Phone.getInt("SkiJumpGame.lowestNote");
        int max = Phone.getInt("SkiJumpGame.highestNote");
        int sum = 0;
        for (int i = 0; i < notes.length; i++) {
            // Holds even when notes tie, because it compares values rather than indices.
            assertTrue(notes[i] >= notes[min] && notes[i] <= notes[max]);
            sum += i == min || i == max ? 0 : notes[i];
        }
        // Two distinct judges must be dropped, even when their notes are equal.
        assertTrue("highest and lowest struck out", min != max);
        assertEquals(sum, (int) Phone.call("SkiJumpGame.getStylePoints"));
        return notes;
    }

    @Test
    public void judgesRewardBalanceAndTelemarkAndStrikeTheHighestAndLowest() {
        // All 10 frames in the first balance count with a telemark give notes of 18 to 20. A fall
        // brings them down to 11 to 14.5, and all 10 frames in the last count keep them at 3 or
        // less.
        for (int note : notes(new int[]{10, 0, 0, 0}, false, true)) {
            assertTrue(note >= 18 * METRE && note <= 20 * METRE);
        }
        for (int note : notes(new int[]{10, 0, 0, 0}, true, false)) {
            assertTrue(note >= 11 * METRE && note <= 14 * METRE + METRE / 2);
        }
        for (int note : notes(new int[]{0, 0, 0, 10}, false, false)) {
            assertTrue(note <= 3 * METRE);
        }
    }

    /**
     * Sets mode, hill index and round, then returns how many jumpers go on after that round.
     */
    private static int qualified(int mode, int hill, int round) {
        Phone.set("SkiJumpGame.gameMode", mode);
        Phone.set("SkiJumpGame.hillSequenceIndex", hill);
        Phone.set("SkiJumpGame.roundIndex", round);
        return (Integer) Phone.call("SkiJumpGame.getQualifiedCount");
    }

    @Test
    public void eachModeKeepsItsNumberOfJumpersAfterEachRound() {
        // Mode 0 keeps 25, then 15 and 15. Mode 1 keeps 24, then 15. Mode 2 is checked on hill 0
        // and on round 3 of hill 1, and mode 3 narrows to 6, 2 and 1.
        assertArrayEquals("Puchar", new int[]{25, 15, 15}, new int[]{qualified(0, 0, 0), qualified(0, 0, 1), qualified(0, 0, 2)});
        assertArrayEquals("TCS", new int[]{24, 15}, new int[]{qualified(1, 0, 0), qualified(1, 0, 1)});
        assertArrayEquals("MŚ w lotach", new int[]{20, 15, 15}, new int[]{qualified(2, 0, 0), qualified(2, 0, 1), qualified(2, 1, 3)});
        assertArrayEquals("Ciapa", new int[]{6, 2, 1}, new int[]{qualified(3, 0, 0), qualified(3, 0, 4), qualified(3, 0, 5)});
        // In mode 4 the count follows bestNonEliminated, set to 4 here. Mode 5 still keeps 7 with
        // the same setting.
        Phone.set("SkiJumpGame.bestNonEliminated", 4);
        assertEquals("WhiteJack", 4, qualified(4, 0, 1));
        assertEquals("Snajper", 7, qualified(5, 0, 1));
    }

    @Test
    public void aResultEntersTheTopThreeInItsPlaceAndIsKept() throws Exception {
        // X at 800 enters table 0 in second place and pushes out its old third entry. Z at 400
        // stays out, being below the new third at 750. Y at 2000 heads table 1.
        Phone.call("SkiJumpGame.addScore", 0, 800 * METRE, "X", 3);
        Phone.call("SkiJumpGame.addScore", 0, 400 * METRE, "Z", 3);
        Phone.call("SkiJumpGame.addScore", 1, 2000 * METRE, "Y", 1);
        // Saving and loading before reading shows that the new entries outlive the reload.
        Phone.call("SkiJumpGame.saveHighScores");
        Phone.call("SkiJumpGame.loadHighScores");
        String[] names = new String[6];
        int[] values = new int[6];
        for (int i = 0; i < 6; i++) {
            // Index i covers both tables: i / 3 is the table and i % 3 the place, so 4 reads table
            // 1, place 1.
            names[i] = (String) Phone.call("SkiJumpGame.getName", i / 3, i % 3);
            values[i] = (Integer) Phone.call("SkiJumpGame.getScore", i / 3, i % 3) / METRE;
        }
        assertArrayEquals(new String[]{"Adaś", "X", "Anders", "Y", "Adaś", "Anders"}, names);
        assertArrayEquals(new int[]{1000, 800, 750, 2000, 280, 160}, values);
    }
}
