/*
 * Changes sound and volume in Opcje, then checks after restarts that both settings are kept, and
 * that the left or right softkey at the sound question turns sound on or off.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void soundAndVolumeAreKeptInSettingsStoreAndTheQuestionSetsSound() throws Exception {
        Phone.toMainMenu();
        assertEquals(true, Phone.get("SkiJumpMidlet.soundOn"));
        Phone.choose("Opcje");
        Phone.waitMenu("Dźwięk: wł.");
        Phone.key(Phone.LEFT_SOFT);
        Phone.choose("Głośność: 50%");
        // Together with the press inside choose, three presses take the volume from 50% to 25%,
        // which after a restart reads as volume 1.
        Phone.key(Phone.LEFT_SOFT, Phone.LEFT_SOFT);
        assertArrayEquals(new String[]{"Dźwięk: wył.", "Głośność: 25%"}, (String[]) Phone.get("SkiJumpMidlet.menuLabels"));
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitMenu("Nowa gra");

        Phone.restart();
        assertEquals(false, Phone.get("SkiJumpMidlet.soundOn"));
        assertEquals(1, Phone.getInt("SkiJumpMidlet.volume"));
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitMenu("Nowa gra");
        assertEquals(true, Phone.get("SkiJumpMidlet.soundOn"));

        Phone.restart();
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitMenu("Nowa gra");
        assertEquals(false, Phone.get("SkiJumpMidlet.soundOn"));
    }
}
