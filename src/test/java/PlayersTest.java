/*
 * Goes through the setup of a new TCS game: backing out, the player count, typing nicknames by
 * multi-tap and picking flags. After a restart it checks that names, flags and count are kept.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlayersTest {
    private static String typed() {
        return Phone.get("SkiJumpMidlet.inputBuffer").toString();
    }

    @Test
    public void playersAreCountedNamedByMultiTapFlaggedAndKept() throws Exception {
        Phone.toMainMenu();
        Phone.choose("Nowa gra");
        Phone.choose("TCS");
        Phone.waitMenu("Start");
        // Two right softkeys back out of the mode's menu to the main menu.
        Phone.key(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        Phone.waitMenu("Wyjście");
        assertEquals("backing out of a mode leaves no saved game", "Nowa gra", Phone.get("SkiJumpMidlet.menuLabels", 0));
        Phone.choose("Nowa gra");
        assertArrayEquals(new String[]{"Puchar", "TCS", "MŚ w lotach", "Ciapa", "WhiteJack", "Snajper"},
                (String[]) Phone.get("SkiJumpMidlet.menuLabels"));
        Phone.choose("TCS");
        Phone.choose("Liczba graczy: 1");
        Phone.key(Phone.LEFT_SOFT, Phone.LEFT_SOFT, Phone.LEFT_SOFT);
        Phone.waitMenu("Liczba graczy: 1");
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(2, Phone.getInt("SkiJumpMidlet.playerCount"));

        Phone.choose("Start");
        // Player one has no nickname yet, so Start moves the selection to that player's row, index
        // 2, instead of starting; later, player two's row is index 3.
        assertEquals("Start moves to the player with no nickname", 2, Phone.call("SkiJumpMidlet.selectedMenuIndex"));
        Phone.key(Phone.LEFT_SOFT);
        // 5 5 5: J, K, L on one letter; another key starts the next letter; a pause ends a letter
        Phone.key(53, 53, 53, 50);
        assertEquals("LA", typed());
        // After the 1.5 s pause, the next 2 starts a new letter, so 2 2 types B.
        Thread.sleep(1500);
        Phone.key(50, 50);
        assertEquals("LAB", typed());
        Phone.key(Phone.CLEAR);
        assertEquals("LA", typed());
        // Each right softkey deletes one letter, so these presses leave the two-letter name empty.
        Phone.key(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        assertEquals("", typed());
        Phone.key(Phone.LEFT_SOFT);
        assertEquals("no empty nickname", 4, Phone.screenType());
        // Three presses of 8 give V and three of 4 give I, so the nickname is VI.
        Phone.key(56, 56, 56, 52, 52, 52);
        Phone.key(Phone.LEFT_SOFT);
        Phone.choose("Polska");
        Phone.waitMenu("Gracz 1: VI");

        Phone.choose("Start");
        assertEquals(3, Phone.call("SkiJumpMidlet.selectedMenuIndex"));
        // A single press of 4 names player two G.
        Phone.key(Phone.LEFT_SOFT, 52, Phone.LEFT_SOFT);
        Phone.choose("Niemcy");
        Phone.choose("Start");
        Phone.waitFor("SkiJumpGame.uiState", 1);
        assertEquals(1, Phone.getInt("SkiJumpGame.gameMode"));
        assertEquals(6, Phone.call("SkiJumpGame.getJumperFlag", 0));
        assertEquals(4, Phone.call("SkiJumpGame.getJumperFlag", 1));
        assertEquals("VI", Phone.call("SkiJumpGame.getJumperName", 0));

        Phone.restart();
        // Unused player slots hold an empty name and flag -1.
        assertArrayEquals(new String[]{"VI", "G", "", ""}, (String[]) Phone.get("SkiJumpMidlet.playerNames"));
        assertArrayEquals(new int[]{6, 4, -1, -1}, (int[]) Phone.get("SkiJumpMidlet.playerFlags"));
        assertEquals(2, Phone.getInt("SkiJumpMidlet.playerCount"));
    }
}
