/*
 * Plays a whole Snajper game until the main menu returns, then checks how the player's result and
 * the final order come from the jumps. The target is shown in whole metres. The player's result is
 * the smallest miss over the three recorded jumps, and the order puts smaller misses first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class SnajperTest {
    @Test
    public void eachJumpersJumpClosestToTheTargetCounts() throws Exception {
        Phone.toMainMenu();
        Phone.newGame("Snajper");
        int target = Phone.getInt("SkiJumpGame.targetDistance");
        // Integer division truncates the fixed-point target to whole metres.
        assertEquals("Cel: " + target / 65536 + "m", Phone.get("SkiJumpMidlet.infoLine"));
        List<String> seen = Phone.play(Phone::atMainMenu, true);
        assertTrue(seen.toString(), seen.contains("Najlepszy wynik:7"));
        assertEquals(3, Phone.jumps.size());
        // The miss starts at 100 m, so a jump landing within 100 m of the target replaces it.
        int best = 100 * 65536; // what counts before any jump
        for (Phone.Jump jump : Phone.jumps) {
            best = Math.min(best, Math.abs(target - jump.distance));
        }
        int[] results = (int[]) Phone.get("SkiJumpGame.accumulatedPoints");
        assertEquals(best, results[0]);
        int[] order = (int[]) Phone.get("SkiJumpGame.roundOrder");
        // Results are misses, so each jumper in order may not have missed by more than the next.
        for (int i = 1; i < order.length; i++) {
            assertTrue("closest first", results[order[i - 1]] <= results[order[i]]);
        }
    }
}
