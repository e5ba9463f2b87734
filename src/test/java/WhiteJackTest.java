/*
 * Plays a WhiteJack game to the main menu. The player's total must be the sum of the three
 * recorded jump distances. In the final order, totals at or under the target come first, highest
 * first, and totals past the target follow, lowest first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class WhiteJackTest {
    @Test
    public void threeJumpsAddUpAndTheClosestUnderTheWhiteJackWins() throws Exception {
        Phone.toMainMenu();
        Phone.newGame("WhiteJack");
        int target = Phone.getInt("SkiJumpGame.targetDistance");
        // The target is shown in whole metres, truncated from fixed point.
        assertEquals("WhiteJack: " + target / 65536 + "m", Phone.get("SkiJumpMidlet.infoLine"));
        List<String> seen = Phone.play(Phone::atMainMenu, false);
        assertTrue(seen.toString(), seen.contains("Wyniki rundy 3:7"));
        assertEquals(3, Phone.jumps.size());
        int sum = 0;
        for (Phone.Jump jump : Phone.jumps) {
            sum += jump.distance;
        }
        int[] totals = (int[]) Phone.get("SkiJumpGame.accumulatedPoints");
        assertEquals(sum, totals[0]);
        int[] order = (int[]) Phone.get("SkiJumpGame.roundOrder");
        // Take a target of 300 and totals ordered 290, 250, 310, 350. The pair 250 to 310 crosses
        // the target and falls in neither branch, so it is not checked.
        for (int i = 1; i < order.length; i++) {
            int before = totals[order[i - 1]];
            int after = totals[order[i]];
            // A total at or under the target may follow only one that is also at or under it and
            // is no smaller.
            if (after <= target) {
                assertTrue("within the target, highest first", before <= target && before >= after);
            } else if (before > target) {
                assertTrue("past the target, least first", before <= after);
            }
        }
    }
}
