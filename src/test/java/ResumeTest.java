/*
 * Starts a TCS game, quits to the main menu so a resume entry appears, restarts the phone and
 * resumes from it. It then checks the resume page, the game mode, the first contest title and that
 * the hill sequence is the TCS one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResumeTest {
    @Test
    public void aSavedTcsGameGoesOnInTcsAfterARestart() throws Exception {
        Phone.toMainMenu();
        Phone.newGame("TCS");
        Phone.key(Phone.RIGHT_SOFT);
        Phone.choose("Główne Menu");
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitMenu("Wznów");

        Phone.restart();
        Phone.key(Phone.LEFT_SOFT);
        Phone.choose("Wznów");
        assertEquals("Wznawiam zapamiętana grę:\nTryb: TCS\nGraczy: 1", Phone.pageText());
        Phone.key(Phone.LEFT_SOFT);
        // Waiting for uiState 1 and then for idle lets the resumed game settle before its fields
        // are read.
        Phone.waitFor("SkiJumpGame.uiState", 1);
        Phone.waitIdle();
        assertEquals(1, Phone.getInt("SkiJumpGame.gameMode"));
        assertEquals("Konkurs 1/4", Phone.get("SkiJumpMidlet.title"));
        assertArrayEquals((int[]) Phone.get("SkiJumpGame.TCS_HILLS"), (int[]) Phone.get("SkiJumpGame.hillSequence"));
    }
}
