/*
 * Robolectric tests of the StampRepository singleton and the AppPrefs values it reads and writes.
 * Stamps are addressed by set id and stamp id, with 24 sets of ten, so obtainAllBut walks flat
 * indices 0 to 239 as i / 10 and i % 10. The tests cover gacha draws and their losing streak, the
 * completion rate, picking and granting bonus stamps, and the send history.
 */
package app.stamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StampRepositoryTest {
    private final AppPrefs prefs = AppPrefs.getInstance();
    private final StampRepository repository = StampRepository.getInstance();

    private void obtainAllBut(int lockedCount) {
        // Leaves the first lockedCount flat indices locked; for example, 5 leaves (0,0) to (0,4)
        // locked.
        for (int i = lockedCount; i < 240; i++) {
            repository.setStampObtained(i / 10, i % 10, true);
        }
    }

    @Test
    public void firstDrawWinsAndMissesInARowForceAWin() {
        StampRepository.Stamp first = repository.drawGacha();
        assertNotNull(first);
        assertFalse(prefs.isFirstGacha());
        // Drawing does not mark the stamp obtained by itself; it is still locked afterwards.
        assertTrue(repository.isLocked(first.setId, first.stampId));

        // A streak of three losses forces the next draw to win, and the win resets the streak to
        // 0.
        prefs.setContinuouslyLose(3);
        assertNotNull(repository.drawGacha());
        assertEquals(0, prefs.getContinuouslyLose());
    }

    @Test
    public void drawMissesWhenNothingIsLeft() {
        obtainAllBut(0);
        assertTrue(repository.isCompleted());
        // With all 240 obtained the draw returns null and counts as a loss, raising the streak
        // from 0 to 1.
        assertNull(repository.drawGacha());
        assertEquals(1, prefs.getContinuouslyLose());
        assertNull(repository.pickObtainableStamp());
    }

    @Test
    public void completeRateCountsObtainedStamps() {
        repository.setStampObtained(3, 4, true);
        repository.setStampObtained(0, 1, true);
        repository.setStampObtained(23, 9, true);

        assertFalse(repository.isLocked(3, 4));
        assertTrue(repository.isLocked(3, 5));
        assertEquals(3, repository.getAvailableStampCount());
        // Available stamps come back in set order, so (0,1) comes before (3,4) and (23,9) although
        // it was obtained second.
        assertSame(repository.getStamp(0, 1), repository.getAvailableStamps().get(0));
        // 3 of 240 is 1.25 percent; the integer rate truncates it to 1, and the set is not
        // completed.
        assertEquals(1.25f, repository.getCompleteRateFloat(), 0.001f);
        assertEquals(1, repository.getCompleteRate());
        assertFalse(repository.isCompleted());
    }

    @Test
    public void bonusStampsAreFourDistinctLockedOnes() {
        // Five stamps stay locked, (0,0) to (0,4), enough for four distinct picks.
        obtainAllBut(5);
        List<StampRepository.Stamp> bonus = repository.pickBonusStamps();
        assertEquals(4, new HashSet<>(bonus).size());
        for (StampRepository.Stamp stamp : bonus) {
            assertTrue(repository.isLocked(stamp.setId, stamp.stampId));
        }

        // Obtaining two more leaves three locked, fewer than four, so the pick returns null.
        repository.setStampObtained(0, 0, true);
        repository.setStampObtained(0, 1, true);
        assertNull(repository.pickBonusStamps());
    }

    @Test
    public void savedBonusIsGrantedOnce() {
        repository.setStampObtained(1, 1, true);
        // The saved bonus lists set,stamp pairs joined by &; (1,1) of them is already obtained.
        prefs.setBonusStamp("1,1&2,2&3,3&4,4");

        List<StampRepository.Stamp> granted = repository.getNewStamps();

        // Only the three still locked are granted, in list order, so (2,2) comes first.
        assertEquals(3, granted.size());
        assertSame(repository.getStamp(2, 2), granted.get(0));
        assertFalse(repository.isLocked(4, 4));
        // Granting clears the saved bonus, so a second call returns an empty list.
        assertEquals("", prefs.getBonusStamp());
        assertTrue(repository.getNewStamps().isEmpty());
    }

    @Test
    public void historyKeepsTwelveMostRecentWithoutRepeats() {
        for (int i = 0; i < 14; i++) {
            // Sends flat indices 0 to 13, stamps (0,0) through (1,3), before resending (0,5).
            repository.onStampSent(i / 10, i % 10);
        }
        repository.onStampSent(0, 5);

        List<StampRepository.Stamp> history = repository.getHistoryStamps();
        // The cap is 12: after 14 sends (1,3) is newest and (0,0) and (0,1) have dropped out;
        // resending (0,5) moves it to the front without adding a second entry.
        assertEquals(12, history.size());
        assertSame(repository.getStamp(0, 5), repository.getStampAt(0));
        assertSame(repository.getStamp(1, 3), repository.getStampAt(1));
        assertFalse(history.contains(repository.getStamp(0, 1)));
        assertEquals(1, history.stream().filter(stamp -> stamp == repository.getStamp(0, 5)).count());

        repository.initData();
        // After initData the history is unchanged, and index 12, one past the last entry, yields
        // null rather than throwing.
        assertEquals(history, repository.getHistoryStamps());
        assertNull(repository.getStampAt(12));
    }
}
