/*
 * Tests the pause menu of a Puchar game and the saved game it leaves. The second test runs after
 * the first in name order and carries on from where the first ended.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    /**
     * In a game, the right softkey opens the pause menu, and its four labels are checked each
     * time.
     */
    private static void pauseMenu() throws Exception {
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitMenu("Główne Menu");
        assertArrayEquals(new String[]{"Wznów", "Opcje", "Pomoc", "Główne Menu"}, (String[]) Phone.get("SkiJumpMidlet.menuLabels"));
    }

    @Test
    public void aPauseMenuLeadsToOptionsHelpAndBackAndLeavingMidJumpSavesTheJumpForAgain() throws Exception {
        Phone.toMainMenu();
        Phone.newGame("Puchar");
        pauseMenu();
        Phone.choose("Opcje");
        Phone.waitMenu("Głośność: 50%");
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitMenu("Główne Menu");
        Phone.choose("Pomoc");
        assertEquals("Sterowanie 1/9", Phone.get("SkiJumpMidlet.title"));
        Phone.key(Phone.RIGHT_SOFT);
        Phone.choose("Wznów");
        assertEquals(7, Phone.screenType());

        // Two left softkeys go from the hill info through the start list onto the hill. The index
        // of the jumper who is due is kept, to compare after resuming.
        Phone.key(Phone.LEFT_SOFT, Phone.LEFT_SOFT);
        Phone.waitFor("SkiJumpGame.phase", 1);
        int jumper = Phone.getInt("SkiJumpGame.roundOrderIndex");
        pauseMenu();
        Phone.choose("Główne Menu");
        assertEquals("Przerwanie gry w trakcie skoku spowoduje, że trzeba go będzie wykonać od nowa.", Phone.pageText());
        // The right softkey at the warning goes back to the pause menu. Choosing again and
        // confirming with the left softkey leaves for the main menu, which then shows Wznów first.
        Phone.key(Phone.RIGHT_SOFT);
        Phone.choose("Główne Menu");
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitMenu("Wznów");
        assertEquals("Wznów", Phone.get("SkiJumpMidlet.menuLabels", 0));

        Phone.choose("Wznów");
        assertEquals("Wznawiam zapamiętana grę:\nTryb: Puchar\nGraczy: 1", Phone.pageText());
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor("SkiJumpGame.uiState", 2);
        Phone.waitIdle();
        assertEquals("the start list again, at the same jumper", "Eliminacje", Phone.get("SkiJumpMidlet.title"));
        assertEquals(jumper, Phone.getInt("SkiJumpGame.roundOrderIndex"));
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitUntil(() -> Phone.screenType() == 1, 20000);
        // The saved jump is made again, and after it the next jumper is due.
        Phone.jump(false);
        Phone.waitUntil(() -> Phone.getInt("SkiJumpGame.roundOrderIndex") > jumper, 20000);
    }

    @Test
    public void bANewGameAsksBeforeTheSavedGameIsDeleted() throws Exception {
        Phone.waitIdle();
        Phone.key(Phone.RIGHT_SOFT);
        Phone.choose("Główne Menu");
        Phone.key(Phone.LEFT_SOFT);
        Phone.choose("Nowa gra");
        assertEquals("Skasować stary zapis:\nTryb: Puchar\nGraczy: 1\ni zacząć nową grę?", Phone.pageText());
        // The right softkey keeps the old save. Only confirming with the left softkey deletes it,
        // which leaves savedMode at -1 and, after a restart, puts Nowa gra first.
        Phone.key(Phone.RIGHT_SOFT);
        Phone.choose("Nowa gra");
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitMenu("Snajper");
        assertEquals(-1, Phone.getInt("SkiJumpMidlet.savedMode"));

        Phone.restart();
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitMenu("Nowa gra");
        assertEquals("Nowa gra", Phone.get("SkiJumpMidlet.menuLabels", 0));
    }
}
