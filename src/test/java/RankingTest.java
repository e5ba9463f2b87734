/*
 * Sets up rounds directly through the game's static fields, then calls its ranking methods and
 * checks the order that each family of modes gives. The phone starts once, and each case resets
 * the ranking through competition.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The order of results that finishRound and updateStandings give in each family of modes. */
public class RankingTest {
    private static final int METRE = 65536;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.toMainMenu();
        Phone.call("SkiJumpMidlet.setPlayerName", 0, "GRACZ");
    }

    /**
     * points[i] goes to jumper order[i], in fixed point, after the mode is set and a new ranking
     * is started.
     */
    private static void competition(int mode, int roundIndex, int[] order, int[] points) {
        Phone.set("SkiJumpGame.gameMode", mode);
        Phone.call("SkiJumpGame.initRanking", 1);
        Phone.call("SkiJumpGame.startCompetition");
        Phone.set("SkiJumpGame.roundIndex", roundIndex);
        Phone.set("SkiJumpGame.roundOrder", order);
        int[] jumpPoints = (int[]) Phone.get("SkiJumpGame.jumpPoints");
        for (int i = 0; i < points.length; i++) {
            jumpPoints[order[i]] = points[i] * METRE;
        }
    }

    private static int[] finishRound() {
        Phone.call("SkiJumpGame.finishRound");
        return (int[]) Phone.get("SkiJumpGame.roundOrder");
    }

    @Test
    public void pointsRankTheHighestFirst() {
        // Mode 3 with 130, 120, 110, 100, 90, 70 and 60 points gives jumpers 3, 1, 6, 4, 0, 5, 2.
        competition(3, 0, new int[]{0, 1, 2, 3, 4, 5, 6}, new int[]{90, 120, 60, 130, 100, 70, 110});
        assertArrayEquals(new int[]{3, 1, 6, 4, 0, 5, 2}, finishRound());
    }

    @Test
    public void snajperRanksTheClosestToTheTargetFirst() {
        // Lowest value first: jumper 3 has 1, jumper 5 has 2, 0 has 3, 1 has 5, 6 has 9, 4 has 14
        // and 2 has 30.
        competition(5, 0, new int[]{6, 5, 4, 3, 2, 1, 0}, new int[]{9, 2, 14, 1, 30, 5, 3});
        assertArrayEquals(new int[]{3, 5, 0, 1, 6, 4, 2}, finishRound());
    }

    @Test
    public void whiteJackRanksTheJumpsWithinTheTargetHighestFirstThenThoseBeyondIt() {
        competition(4, 0, new int[]{0, 1, 2, 3, 4, 5, 6}, new int[]{250, 310, 290, 400, 100, 301, 300});
        // With the target at 300, the jumps of 300, 290, 250 and 100 rank first, highest first;
        // then come 301, 310 and 400, closest first.
        Phone.set("SkiJumpGame.targetDistance", 300 * METRE);
        assertArrayEquals(new int[]{6, 2, 0, 4, 5, 1, 3}, finishRound());
        assertEquals(4, Phone.getInt("SkiJumpGame.bestNonEliminated"));
    }

    @Test
    public void tcsPairWinnersAndTheThreeBestLosersGoOn() {
        int[] order = new int[24];
        int[] points = new int[24];
        for (int i = 0; i < 24; i++) {
            order[i] = i;
            // pair k is (11 - k, 12 + k): the later jumper of each pair wins, by 200 + k points against 100 + k
            points[i] = i < 12 ? 100 + 11 - i : 200 + i - 12;
        }
        // Round index 1 with 24 jumpers: each pair's winner comes first by points, from 211 for
        // jumper 23 down to 200 for jumper 12. The losers follow by points, from 111 for jumper 0
        // down to 100 for jumper 11.
        competition(1, 1, order, points);
        int[] result = finishRound();
        assertArrayEquals(new int[]{23, 22, 21, 20, 19, 18, 17, 16, 15, 14, 13, 12, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}, result);
    }

    @Test
    public void cupPointsGoToTheBestOfTheHill() {
        competition(0, 2, new int[]{0}, new int[]{0});
        int[] accumulated = (int[]) Phone.get("SkiJumpGame.accumulatedPoints");
        for (int jumper = 0; jumper < accumulated.length; jumper++) {
            accumulated[jumper] = jumper * METRE;
        }
        // Jumper 34 has the most accumulated points and gets 100; jumper 33 gets 80, and jumper 0,
        // with the fewest, gets none.
        Phone.call("SkiJumpGame.updateStandings");
        int[] totals = (int[]) Phone.get("SkiJumpGame.totalScores");
        int[] standings = (int[]) Phone.get("SkiJumpGame.sortedTotals");
        assertEquals(100 * METRE, totals[34]);
        assertEquals(80 * METRE, totals[33]);
        assertEquals(0, totals[0]);
        assertArrayEquals(new int[]{34, 33, 32}, new int[]{standings[0], standings[1], standings[2]});
    }

    @Test
    public void aPlayerInTheHillsTopThreeIsShownThePodiumOthersTheClassification() {
        // With all points equal, the podium is the first three of the given order. Player 0 among
        // them gives uiState 6 with the podium; player 0 in fourth place gives uiState 3.
        competition(0, 3, new int[]{5, 0, 7, 1, 2}, new int[]{0, 0, 0, 0, 0});
        Phone.call("SkiJumpGame.finishCompetition");
        assertEquals(6, Phone.getInt("SkiJumpGame.uiState"));
        assertArrayEquals(new int[]{5, 0, 7}, (int[]) Phone.get("SkiJumpMidlet.podiumJumpers"));
        competition(0, 3, new int[]{5, 6, 7, 0, 2}, new int[]{0, 0, 0, 0, 0});
        Phone.call("SkiJumpGame.finishCompetition");
        assertEquals(3, Phone.getInt("SkiJumpGame.uiState"));
    }
}
