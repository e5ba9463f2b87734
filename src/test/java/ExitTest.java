/*
 * Checks that leaving asks first, that the right softkey cancels and the left one confirms, and
 * that the canvas loop stops along with the MIDlet.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitAsksAndYesEndsTheMidlet() throws Exception {
        Phone.toMainMenu();
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals("Opuścić grę?", Phone.pageText());
        Phone.key(Phone.RIGHT_SOFT);
        Phone.choose("Wyjście");
        assertEquals("Opuścić grę?", Phone.pageText());
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitUntil(() -> MIDletBridge.getMIDletContext(Phone.midlet) == null, 10000);
        Object canvas = Phone.get("SkiJumpMidlet.canvas");
        // The field is looked up on the canvas object's own class, since the MIDlet's class loader
        // holds that class.
        java.lang.reflect.Field running = canvas.getClass().getDeclaredField("running");
        running.setAccessible(true);
        assertEquals("the canvas' loop is stopped", false, running.get(canvas));
    }
}
