/*
 * Starts the phone, accepts the sound prompt with the left soft key, and checks that sound is on
 * and the main menu lists its seven entries in order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void loadsAsksForSoundAndOpensTheMainMenu() throws Exception {
        Phone.start();
        assertEquals("Włączyć dźwięk?", Phone.pageText());
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitMenu("Nowa gra");
        assertEquals(true, Phone.get("SkiJumpMidlet.soundOn"));
        assertArrayEquals(new String[]{"Nowa gra", "Wyniki", "Rekordy", "Opcje", "Pomoc", "O programie", "Wyjście"},
                (String[]) Phone.get("SkiJumpMidlet.menuLabels"));
    }
}
