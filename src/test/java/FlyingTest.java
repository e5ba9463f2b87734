/*
 * Plays both hills of MŚ w lotach and checks that the second hill's final round has the same
 * jumpers as the first hill's second round.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class FlyingTest {
    /**
     * Compares sorted copies, since the two rounds may order the same jumpers differently.
     */
    private static int[] sorted(int[] values) {
        int[] copy = values.clone();
        Arrays.sort(copy);
        return copy;
    }

    @Test
    public void theSecondHillIsTheFinalOfThoseInTheFirstHillsSecondRound() throws Exception {
        Phone.toMainMenu();
        Phone.newGame("MŚ w lotach");
        assertEquals("Konkurs 1/2", Phone.get("SkiJumpMidlet.title"));
        List<String> seen = Phone.play(() -> Phone.screenType() == 7 && Phone.getInt("SkiJumpGame.hillSequenceIndex") == 1, false);
        assertTrue(seen.toString(), seen.contains("Wynik eliminacji:35") && seen.contains("Wyniki rundy 1:20"));
        int[] secondRound = sorted((int[]) Phone.get("SkiJumpGame.roundOrder"));
        // Round one of the first hill has 20 jumpers and round two has 15.
        assertEquals(15, secondRound.length);

        seen = Phone.play(Phone::atMainMenu, false);
        assertTrue(seen.toString(), seen.contains("Wyniki rundy 4:15"));
        assertEquals(Arrays.toString(secondRound), Arrays.toString(sorted((int[]) Phone.get("SkiJumpGame.roundOrder"))));
    }
}
