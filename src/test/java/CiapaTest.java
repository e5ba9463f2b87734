import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class CiapaTest {
    @Test
    public void sevenJumpersSixJumpsAndTheWeakestDropsOutAfterEach() throws Exception {
        Phone.toMainMenu();
        Phone.newGame("Ciapa");
        assertEquals(1, ((int[]) Phone.get("SkiJumpGame.hillSequence")).length);
        List<String> seen = Phone.play(Phone::atMainMenu, false);
        int results = seen.indexOf("Wyniki rundy 1:7");
        assertTrue(seen.toString(), results >= 0);
        assertEquals("the short jump is the weakest", "J\nodpada z konkursu.", seen.get(results + 1));
        for (int round = 2; round <= 6; round++) {
            assertTrue(seen.toString(), seen.contains("Wyniki rundy " + round + ":" + (8 - round)));
        }
        assertEquals(1, Phone.jumps.size());
        assertEquals("the game is over", -1, Phone.getInt("SkiJumpMidlet.savedMode"));
    }
}
