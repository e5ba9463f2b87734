/*
 * Plays the first Ciapa jump with good timing and balance, then checks the landing, the judges'
 * notes, the other jumpers' points, and that the hill record survives a restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JumpTest {
    private static final int METRE = 65536;

    @Test
    public void aTimedBalancedJumpLandsFarBreaksTheRecordAndTheOthersJumpOn() throws Exception {
        Phone.toMainMenu();
        Phone.newGame("Ciapa");
        int hill = Phone.getInt("SkiJumpGame.currentHillId");
        int k = (Integer) Phone.call("SkiJumpGame.getHillSize", hill);
        ((int[]) Phone.get("SkiJumpGame.recordDistances"))[hill] = METRE;
        // The left softkeys go from the hill info to the start list and then onto the hill.
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor("SkiJumpGame.uiState", 2);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitUntil(() -> Phone.screenType() == 1, 20000);

        Phone.Jump jump = Phone.jump(true);
        assertFalse("kept in balance, no fall", jump.fall);
        assertTrue("a late takeoff flies past K", jump.distance > k);
        assertTrue("lands where the takeoff sent it", Math.abs(jump.distance - jump.flightDistance) <= 2 * METRE);
        assertEquals(5, jump.notes.length);
        for (int note : jump.notes) {
            // Each note lies between 0 and 20 points, in fixed point.
            assertTrue(note >= 0 && note <= 20 * METRE);
        }
        assertTrue(jump.record);

        Phone.waitFor("SkiJumpGame.uiState", 5);
        Phone.waitIdle();
        assertEquals("Wyniki rundy 1", Phone.get("SkiJumpMidlet.title"));
        int[] points = (int[]) Phone.get("SkiJumpGame.jumpPoints");
        for (int jumper = 0; jumper < points.length; jumper++) {
            assertTrue("every jumper has points", points[jumper] > 0);
        }

        Phone.restart();
        // The left softkey answers the sound question that every start asks.
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(jump.distance, Phone.call("SkiJumpGame.getHighScoreValue", hill));
        assertEquals("J", Phone.call("SkiJumpGame.getHighScoreName", hill));
    }
}
