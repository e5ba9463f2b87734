/*
 * Walks the four read-only screens of the main menu and checks their titles and first rows. The
 * phone starts once for the whole class, and after each test the right softkey goes back to the
 * main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Help, About, Results and Hill records: each opens from the main menu, pages and goes back to it. */
public class MenuScreensTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.toMainMenu();
    }

    @After
    public void backToTheMainMenu() throws Exception {
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitMenu("Nowa gra");
    }

    @Test
    public void helpHasNinePages() throws Exception {
        Phone.choose("Pomoc");
        assertEquals("Sterowanie 1/9", Phone.get("SkiJumpMidlet.title"));
        // RIGHT and the left softkey both turn the page forward and LEFT turns it back, so three
        // LEFT presses from page 3 wrap past page 1 to page 9.
        Phone.key(Phone.RIGHT);
        assertEquals("Fazy lotu 2/9", Phone.get("SkiJumpMidlet.title"));
        Phone.key(Phone.LEFT_SOFT);
        assertEquals("Porady 3/9", Phone.get("SkiJumpMidlet.title"));
        Phone.key(Phone.LEFT, Phone.LEFT, Phone.LEFT);
        assertEquals("Snajper 9/9", Phone.get("SkiJumpMidlet.title"));
    }

    @Test
    public void aboutHasTwoPages() throws Exception {
        Phone.choose("O programie");
        assertEquals("Strona 1/2", Phone.get("SkiJumpMidlet.title"));
        Phone.key(Phone.RIGHT);
        assertEquals("Zespół 2/2", Phone.get("SkiJumpMidlet.title"));
        // Paging forward from the last page wraps to the first.
        Phone.key(Phone.RIGHT);
        assertEquals("Strona 1/2", Phone.get("SkiJumpMidlet.title"));
    }

    @Test
    public void resultsShowTheTopThreeOfEachCompetition() throws Exception {
        Phone.choose("Wyniki");
        // The left softkey moves through the three competitions' tables and back to the first;
        // each table holds three rows, headed by 01 Adaś.
        String[] titles = {"Puchar", "TCS", "MŚ w lotach", "Puchar"};
        for (String title : titles) {
            assertEquals(title, Phone.get("SkiJumpMidlet.title"));
            String[][] cells = (String[][]) Phone.get("SkiJumpMidlet.cells");
            assertEquals(3, cells.length);
            assertArrayEquals(new String[]{"01", "Adaś"}, new String[]{cells[0][0], cells[0][1]});
            Phone.key(Phone.LEFT_SOFT);
        }
    }

    @Test
    public void hillRecordsCycleThroughTheTwentyHills() throws Exception {
        Phone.choose("Rekordy");
        assertEquals("< Skocznia 1/20 >", Phone.get("SkiJumpMidlet.title"));
        assertEquals("Bischofshofen", Phone.call("SkiJumpGame.getHillName", Phone.get("SkiJumpMidlet.hillIndex")));
        assertEquals("Punkt K: 125m", Phone.get("SkiJumpMidlet.kPointText"));
        assertEquals("Rekord: 125m", Phone.get("SkiJumpMidlet.infoLine"));
        assertEquals("Adaś", Phone.get("SkiJumpMidlet.infoLine2"));
        // LEFT from hill 1 wraps to hill 20, and two RIGHT presses go 20, 1, 2; hill 2 has a
        // different K point from hill 1.
        Phone.key(Phone.LEFT);
        assertEquals("< Skocznia 20/20 >", Phone.get("SkiJumpMidlet.title"));
        Phone.key(Phone.RIGHT, Phone.RIGHT);
        assertEquals("< Skocznia 2/20 >", Phone.get("SkiJumpMidlet.title"));
        assertEquals("Punkt K: 90m", Phone.get("SkiJumpMidlet.kPointText"));
    }
}
