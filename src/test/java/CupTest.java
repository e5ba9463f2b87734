/*
 * Plays Puchar for the single player J. The first test walks the first hill and checks its tables.
 * The second, which runs after it in name order, skips to the last hill of that same game. The
 * third starts a fresh game there to check the no-podium text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Puchar: twelve hills of qualification and two rounds; the last hill is reached by setting the hill's index. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CupTest {
    /**
     * Distances and points are fixed-point with 16 fraction bits, so one metre or one point is
     * 65536.
     */
    private static final int METRE = 65536;

    private static boolean atHillInfo(int hill) {
        return Phone.screenType() == 7 && Phone.getInt("SkiJumpGame.hillSequenceIndex") == hill;
    }

    @Test
    public void aHillIsQualificationTwoRoundsAndTheClassification() throws Exception {
        Phone.toMainMenu();
        Phone.newGame("Puchar");
        assertEquals("Konkurs 1/12", Phone.get("SkiJumpMidlet.title"));
        // Without a timed takeoff J's jumps are short; play stops at the hill info of the second
        // hill.
        List<String> seen = Phone.play(() -> atHillInfo(1), false);
        // Tables read as title:rows, so 35 jumpers are in qualification, 25 and 15 in the two
        // rounds, and 35 in the classification.
        int qualification = seen.indexOf("Wynik eliminacji:35");
        assertTrue(seen.toString(), qualification > 0);
        assertEquals("a short jump falls out", "J\nodpada z konkursu.", seen.get(qualification + 1));
        assertEquals(seen.get(qualification + 2), "Wyniki rundy 1:25");
        assertEquals(seen.get(qualification + 3), "Wyniki rundy 2:15");
        assertEquals(seen.get(qualification + 4), "Klasyfikacja:35");
        int[] standings = (int[]) Phone.get("SkiJumpGame.sortedTotals");
        int[] totals = (int[]) Phone.get("SkiJumpGame.totalScores");
        assertEquals(100 * METRE, totals[standings[0]]);
        assertEquals(0, totals[0]);
        assertEquals("Konkurs 2/12", Phone.get("SkiJumpMidlet.title"));
    }

    @Test
    public void bTheLastHillEndsWithTheFinalPodiumAndThePucharTable() throws Exception {
        // Continues the game the first test left on the second hill's info; index 11 makes the
        // next hill the twelfth, and 5000 points put J first.
        Phone.set("SkiJumpGame.hillSequenceIndex", 11);
        ((int[]) Phone.get("SkiJumpGame.totalScores"))[0] = 5000 * METRE;
        List<String> seen = Phone.play(Phone::atMainMenu, false);
        assertTrue(seen.toString(), seen.contains("Wynik końcowy"));
        assertEquals(0, ((int[]) Phone.get("SkiJumpMidlet.podiumJumpers"))[0]);
        assertEquals("J", Phone.call("SkiJumpGame.getName", 0, 0));
        assertEquals(5000, (Integer) Phone.call("SkiJumpGame.getScore", 0, 0) / METRE);
        assertFalse(((String[]) Phone.get("SkiJumpMidlet.menuLabels"))[0].equals("Wznów"));
    }

    @Test
    public void cWithNoPlayerOnThePodiumTheGameSaysSo() throws Exception {
        Phone.newGame("Puchar");
        Phone.set("SkiJumpGame.hillSequenceIndex", 11);
        List<String> seen = Phone.play(Phone::atMainMenu, false);
        assertTrue(seen.toString(), seen.contains(
                "Niestety twoje wyniki były zbyt słabe i nie znalazłeś się na podium."));
    }
}
