/*
 * Plays a TCS game until screen type 7 shows on the second hill. It checks that the first contest
 * lists 24 results after round 1 and 15 after round 2, and that the title moves to 2/4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class TcsTest {
    @Test
    public void fourHillsWithRoundOneInPairs() throws Exception {
        Phone.toMainMenu();
        Phone.newGame("TCS");
        assertEquals("Konkurs 1/4", Phone.get("SkiJumpMidlet.title"));
        List<String> seen = Phone.play(() -> Phone.screenType() == 7 && Phone.getInt("SkiJumpGame.hillSequenceIndex") == 1, false);
        int round1 = seen.indexOf("Wyniki rundy 1:24");
        // Greater than 0, so the round 1 result screen is never the first screen seen.
        assertTrue(seen.toString(), round1 > 0);
        // Round 2 results must come right after round 1 results.
        assertEquals("Wyniki rundy 2:15", seen.get(round1 + 1));
        assertEquals("Konkurs 2/4", Phone.get("SkiJumpMidlet.title"));
    }
}
