import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class CiapaTest {
    @Test
    public void sevenJumpersSixJumpsAndTheWeakestDropsOutAfterEach() throws Exception {
        Phone.toMainMenu();
        Phone.newGame("Ciapa");
        // Ciapa is played on a single hill.
        assertEquals(1, ((int[]) Phone.get("SkiJumpGame.hillSequence")).length);
        List<String> seen = Phone.play(Phone::atMainMenu, false);
        for (int round = 1; round <= 6; round++) {
            // Round r's table has 8 - r rows: seven jumpers in round 1 and one fewer after each
            // round.
            assertTrue(seen.toString(), seen.contains("Wyniki rundy " + round + ":" + (8 - round)));
        }
        // an AI's fall can score below J's short jump, so J drops out after the round of its last jump
        int out = Phone.jumps.size();
        assertTrue(seen.toString(), out < 6);
        int results = seen.indexOf("Wyniki rundy " + out + ":" + (8 - out));
        assertEquals("J\nodpada z konkursu.", seen.get(results + 1));
        // -1 means no game is left saved.
        assertEquals("the game is over", -1, Phone.getInt("SkiJumpMidlet.savedMode"));
    }
}
