/*
 * Holds the fixed grid of stamps as a singleton. It works out locked or obtained state and the
 * completion rate from AppPrefs on every query, so nothing about ownership is cached here. Random
 * picks serve the gacha and the bonus push. A newest-first send history is kept in memory and
 * written back whole after each send. Each Stamp object is created once and reused, so list
 * operations on stamps compare them by identity. drawGacha and pickObtainableStamp only choose a
 * stamp, and the caller marks it with setStampObtained; getNewStamps marks its bonus stamps
 * obtained itself.
 */
package app.stamp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.garvivo.android.inuharikostamp.R;

/**
 * The stamp collection: 24 creator sets of 10 stamps each. Whether a stamp is obtained lives in
 * AppPrefs; the send history is loaded by initData and saved on every send.
 */
public class StampRepository {
    /**
     * Set ids run from 0 to 23 and stamp ids from 0 to 9. These bounds match the rows and columns
     * of STAMP_RES_IDS.
     */
    public static final int SET_COUNT = 24;
    public static final int STAMP_COUNT = 10;
    /**
     * This is 24 × 10 = 240 stamps, the denominator of the completion rate.
     */
    public static final int TOTAL_COUNT = SET_COUNT * STAMP_COUNT;
    // After this many misses in a row the next draw always wins.
    private static final int MAX_CONTINUOUS_LOSE = 3;
    /**
     * random.nextInt(100) yields 0 to 99. A draw wins on 0 to 49, which is half the values.
     */
    private static final int WIN_PERCENT = 50;
    // The history page has twelve slots.
    private static final int HISTORY_SIZE = 12;
    /**
     * This is the AppPrefs key of the serialized history that initData reads and onStampSent
     * writes.
     */
    private static final String PREF_SENT_HISTORY = "pref_sent_history";

    /**
     * Stamp images, indexed by set and stamp.
     */
    public static final int[][] STAMP_RES_IDS = {
            {R.drawable.stamp_01_01, R.drawable.stamp_01_02, R.drawable.stamp_01_03, R.drawable.stamp_01_04, R.drawable.stamp_01_05,
                    R.drawable.stamp_01_06, R.drawable.stamp_01_07, R.drawable.stamp_01_08, R.drawable.stamp_01_09, R.drawable.stamp_01_10},
            {R.drawable.stamp_02_01, R.drawable.stamp_02_02, R.drawable.stamp_02_03, R.drawable.stamp_02_04, R.drawable.stamp_02_05,
                    R.drawable.stamp_02_06, R.drawable.stamp_02_07, R.drawable.stamp_02_08, R.drawable.stamp_02_09, R.drawable.stamp_02_10},
            {R.drawable.stamp_03_01, R.drawable.stamp_03_02, R.drawable.stamp_03_03, R.drawable.stamp_03_04, R.drawable.stamp_03_05,
                    R.drawable.stamp_03_06, R.drawable.stamp_03_07, R.drawable.stamp_03_08, R.drawable.stamp_03_09, R.drawable.stamp_03_10},
            {R.drawable.stamp_04_01, R.drawable.stamp_04_02, R.drawable.stamp_04_03, R.drawable.stamp_04_04, R.drawable.stamp_04_05,
                    R.drawable.stamp_04_06, R.drawable.stamp_04_07, R.drawable.stamp_04_08, R.drawable.stamp_04_09, R.drawable.stamp_04_10},
            {R.drawable.stamp_05_01, R.drawable.stamp_05_02, R.drawable.stamp_05_03, R.drawable.stamp_05_04, R.drawable.stamp_05_05,
                    R.drawable.stamp_05_06, R.drawable.stamp_05_07, R.drawable.stamp_05_08, R.drawable.stamp_05_09, R.drawable.stamp_05_10},
            {R.drawable.stamp_06_01, R.drawable.stamp_06_02, R.drawable.stamp_06_03, R.drawable.stamp_06_04, R.drawable.stamp_06_05,
                    R.drawable.stamp_06_06, R.drawable.stamp_06_07, R.drawable.stamp_06_08, R.drawable.stamp_06_09, R.drawable.stamp_06_10},
            {R.drawable.stamp_07_01, R.drawable.stamp_07_02, R.drawable.stamp_07_03, R.drawable.stamp_07_04, R.drawable.stamp_07_05,
                    R.drawable.stamp_07_06, R.drawable.stamp_07_07, R.drawable.stamp_07_08, R.drawable.stamp_07_09, R.drawable.stamp_07_10},
            {R.drawable.stamp_08_01, R.drawable.stamp_08_02, R.drawable.stamp_08_03, R.drawable.stamp_08_04, R.drawable.stamp_08_05,
                    R.drawable.stamp_08_06, R.drawable.stamp_08_07, R.drawable.stamp_08_08, R.drawable.stamp_08_09, R.drawable.stamp_08_10},
            {R.drawable.stamp_09_01, R.drawable.stamp_09_02, R.drawable.stamp_09_03, R.drawable.stamp_09_04, R.drawable.stamp_09_05,
                    R.drawable.stamp_09_06, R.drawable.stamp_09_07, R.drawable.stamp_09_08, R.drawable.stamp_09_09, R.drawable.stamp_09_10},
            {R.drawable.stamp_10_01, R.drawable.stamp_10_02, R.drawable.stamp_10_03, R.drawable.stamp_10_04, R.drawable.stamp_10_05,
                    R.drawable.stamp_10_06, R.drawable.stamp_10_07, R.drawable.stamp_10_08, R.drawable.stamp_10_09, R.drawable.stamp_10_10},
            {R.drawable.stamp_11_01, R.drawable.stamp_11_02, R.drawable.stamp_11_03, R.drawable.stamp_11_04, R.drawable.stamp_11_05,
                    R.drawable.stamp_11_06, R.drawable.stamp_11_07, R.drawable.stamp_11_08, R.drawable.stamp_11_09, R.drawable.stamp_11_10},
            {R.drawable.stamp_12_01, R.drawable.stamp_12_02, R.drawable.stamp_12_03, R.drawable.stamp_12_04, R.drawable.stamp_12_05,
                    R.drawable.stamp_12_06, R.drawable.stamp_12_07, R.drawable.stamp_12_08, R.drawable.stamp_12_09, R.drawable.stamp_12_10},
            {R.drawable.stamp_13_01, R.drawable.stamp_13_02, R.drawable.stamp_13_03, R.drawable.stamp_13_04, R.drawable.stamp_13_05,
                    R.drawable.stamp_13_06, R.drawable.stamp_13_07, R.drawable.stamp_13_08, R.drawable.stamp_13_09, R.drawable.stamp_13_10},
            {R.drawable.stamp_14_01, R.drawable.stamp_14_02, R.drawable.stamp_14_03, R.drawable.stamp_14_04, R.drawable.stamp_14_05,
                    R.drawable.stamp_14_06, R.drawable.stamp_14_07, R.drawable.stamp_14_08, R.drawable.stamp_14_09, R.drawable.stamp_14_10},
            {R.drawable.stamp_15_01, R.drawable.stamp_15_02, R.drawable.stamp_15_03, R.drawable.stamp_15_04, R.drawable.stamp_15_05,
                    R.drawable.stamp_15_06, R.drawable.stamp_15_07, R.drawable.stamp_15_08, R.drawable.stamp_15_09, R.drawable.stamp_15_10},
            {R.drawable.stamp_16_01, R.drawable.stamp_16_02, R.drawable.stamp_16_03, R.drawable.stamp_16_04, R.drawable.stamp_16_05,
                    R.drawable.stamp_16_06, R.drawable.stamp_16_07, R.drawable.stamp_16_08, R.drawable.stamp_16_09, R.drawable.stamp_16_10},
            {R.drawable.stamp_17_01, R.drawable.stamp_17_02, R.drawable.stamp_17_03, R.drawable.stamp_17_04, R.drawable.stamp_17_05,
                    R.drawable.stamp_17_06, R.drawable.stamp_17_07, R.drawable.stamp_17_08, R.drawable.stamp_17_09, R.drawable.stamp_17_10},
            {R.drawable.stamp_18_01, R.drawable.stamp_18_02, R.drawable.stamp_18_03, R.drawable.stamp_18_04, R.drawable.stamp_18_05,
                    R.drawable.stamp_18_06, R.drawable.stamp_18_07, R.drawable.stamp_18_08, R.drawable.stamp_18_09, R.drawable.stamp_18_10},
            {R.drawable.stamp_19_01, R.drawable.stamp_19_02, R.drawable.stamp_19_03, R.drawable.stamp_19_04, R.drawable.stamp_19_05,
                    R.drawable.stamp_19_06, R.drawable.stamp_19_07, R.drawable.stamp_19_08, R.drawable.stamp_19_09, R.drawable.stamp_19_10},
            {R.drawable.stamp_20_01, R.drawable.stamp_20_02, R.drawable.stamp_20_03, R.drawable.stamp_20_04, R.drawable.stamp_20_05,
                    R.drawable.stamp_20_06, R.drawable.stamp_20_07, R.drawable.stamp_20_08, R.drawable.stamp_20_09, R.drawable.stamp_20_10},
            {R.drawable.stamp_21_01, R.drawable.stamp_21_02, R.drawable.stamp_21_03, R.drawable.stamp_21_04, R.drawable.stamp_21_05,
                    R.drawable.stamp_21_06, R.drawable.stamp_21_07, R.drawable.stamp_21_08, R.drawable.stamp_21_09, R.drawable.stamp_21_10},
            {R.drawable.stamp_22_01, R.drawable.stamp_22_02, R.drawable.stamp_22_03, R.drawable.stamp_22_04, R.drawable.stamp_22_05,
                    R.drawable.stamp_22_06, R.drawable.stamp_22_07, R.drawable.stamp_22_08, R.drawable.stamp_22_09, R.drawable.stamp_22_10},
            {R.drawable.stamp_23_01, R.drawable.stamp_23_02, R.drawable.stamp_23_03, R.drawable.stamp_23_04, R.drawable.stamp_23_05,
                    R.drawable.stamp_23_06, R.drawable.stamp_23_07, R.drawable.stamp_23_08, R.drawable.stamp_23_09, R.drawable.stamp_23_10},
            {R.drawable.stamp_24_01, R.drawable.stamp_24_02, R.drawable.stamp_24_03, R.drawable.stamp_24_04, R.drawable.stamp_24_05,
                    R.drawable.stamp_24_06, R.drawable.stamp_24_07, R.drawable.stamp_24_08, R.drawable.stamp_24_09, R.drawable.stamp_24_10},
    };

    /**
     * Images of a set page's two link slots, in the order of STAMP_LINKS.
     */
    public static final int[][] EXTRA_RES_IDS = {
            {R.drawable.img_link_store, R.drawable.img_link_twitter},
            {R.drawable.img_link_store, R.drawable.img_link_twitter},
            {R.drawable.img_link_store, R.drawable.img_link_twitter},
            {R.drawable.img_link_store, R.drawable.img_link_twitter},
            {R.drawable.img_link_store, R.drawable.img_link_twitter},
            {R.drawable.img_link_store, R.drawable.img_link_twitter},
            {R.drawable.img_link_store, R.drawable.img_link_twitter},
            {R.drawable.img_link_store, R.drawable.img_link_twitter},
            {R.drawable.img_link_store, R.drawable.img_link_twitter},
            {R.drawable.img_link_store, R.drawable.img_link_twitter},
            {R.drawable.img_link_store, R.drawable.img_link_twitter},
            {R.drawable.img_link_store, R.drawable.img_link_twitter},
            {R.drawable.img_link_store, R.drawable.img_link_twitter},
            {R.drawable.img_link_store, R.drawable.img_link_twitter},
            {R.drawable.img_link_store, R.drawable.img_link_twitter},
            {R.drawable.img_link_store, R.drawable.img_link_twitter},
            {R.drawable.img_link_store, R.drawable.img_link_twitter},
            {R.drawable.img_link_store, R.drawable.img_link_twitter},
            {R.drawable.img_link_store, R.drawable.img_link_twitter},
            {R.drawable.img_link_store, R.drawable.img_link_twitter},
            {R.drawable.img_link_store, R.drawable.img_link_twitter},
            {R.drawable.img_link_store, R.drawable.img_link_twitter},
            {R.drawable.img_link_store, R.drawable.img_link_twitter},
            {R.drawable.img_link_app, R.drawable.img_link_twitter},
    };

    /**
     * Links of a set page's two link slots: a store page or an app's package name, and the
     * creator's page.
     */
    public static final String[][] STAMP_LINKS = {
            {"https://store.line.me/stickershop/product/1400101", "https://twitter.com/garvivo_creator01"},
            {"https://store.line.me/stickershop/product/1400102", "https://twitter.com/garvivo_creator02"},
            {"https://store.line.me/stickershop/product/1400103", "https://twitter.com/garvivo_creator03"},
            {"https://store.line.me/stickershop/product/1400104", "https://twitter.com/garvivo_creator04"},
            {"https://store.line.me/stickershop/product/1400105", "https://twitter.com/garvivo_creator05"},
            {"https://store.line.me/stickershop/product/1400106", "https://twitter.com/garvivo_creator06"},
            {"https://store.line.me/stickershop/product/1400107", "https://twitter.com/garvivo_creator07"},
            {"https://store.line.me/stickershop/product/1400108", "https://twitter.com/garvivo_creator08"},
            {"https://store.line.me/stickershop/product/1400109", "https://twitter.com/garvivo_creator09"},
            {"https://store.line.me/stickershop/product/1400110", "https://twitter.com/garvivo_creator10"},
            {"https://store.line.me/stickershop/product/1400111", "https://twitter.com/garvivo_creator11"},
            {"https://store.line.me/stickershop/product/1400112", "https://twitter.com/garvivo_creator12"},
            {"https://store.line.me/stickershop/product/1400113", "https://twitter.com/garvivo_creator13"},
            {"https://store.line.me/stickershop/product/1400114", "https://twitter.com/garvivo_creator14"},
            {"https://store.line.me/stickershop/product/1400115", "https://twitter.com/garvivo_creator15"},
            {"https://store.line.me/stickershop/product/1400116", "https://twitter.com/garvivo_creator16"},
            {"https://store.line.me/stickershop/product/1400117", "https://twitter.com/garvivo_creator17"},
            {"https://store.line.me/stickershop/product/1400118", "https://twitter.com/garvivo_creator18"},
            {"https://store.line.me/stickershop/product/1400119", "https://twitter.com/garvivo_creator19"},
            {"https://store.line.me/stickershop/product/1400120", "https://twitter.com/garvivo_creator20"},
            {"https://store.line.me/stickershop/product/1400121", "https://twitter.com/garvivo_creator21"},
            {"https://store.line.me/stickershop/product/1400122", "https://twitter.com/garvivo_creator22"},
            {"https://store.line.me/stickershop/product/1400123", "https://twitter.com/garvivo_creator23"},
            {"org.garvivo.android.linestampcreators", "https://twitter.com/garvivo_creator24"},
    };

    /**
     * A position in the grid, with both ids zero-based. The constructor is package-private and the
     * repository builds one instance per slot. Because equals is not overridden, two Stamps are
     * equal only when they are the same instance.
     */
    public static class Stamp {
        public final int setId;
        public final int stampId;

        Stamp(int setId, int stampId) {
            this.setId = setId;
            this.stampId = stampId;
        }
    }

    /**
     * Created when the class loads. Its history stays empty until initData is called.
     */
    private static final StampRepository INSTANCE = new StampRepository();

    /**
     * This is the canonical instance for each slot. getStamp and collectStamps hand these out,
     * which is what lets history.remove and indexOf find a stamp by identity.
     */
    private final Stamp[][] stamps = new Stamp[SET_COUNT][STAMP_COUNT];
    /**
     * Newest first, with at most HISTORY_SIZE entries.
     */
    private final List<Stamp> history = new ArrayList<>();
    /**
     * One generator is shared by pickObtainableStamp, drawGacha and pickBonusStamps.
     */
    private final Random random = new Random();

    private StampRepository() {
        for (int setId = 0; setId < SET_COUNT; setId++) {
            for (int stampId = 0; stampId < STAMP_COUNT; stampId++) {
                stamps[setId][stampId] = new Stamp(setId, stampId);
            }
        }
    }

    public static StampRepository getInstance() {
        return INSTANCE;
    }

    /**
     * Loads the send history, saved as "setId,stampId" pairs joined by "&".
     */
    public void initData() {
        // Clearing first makes a repeated call replace the history instead of appending to it.
        history.clear();
        for (String pair : AppPrefs.getInstance().getString(PREF_SENT_HISTORY, "").split("&")) {
            // Each piece is split into setId and stampId. For example, "3,5&0,1" yields the stamps
            // (3,5) and (0,1), in that order.
            String[] values = pair.split(",");
            // A piece that does not split into exactly two parts is skipped. A history that was
            // never saved yields one empty piece, which this check skips, so the history stays
            // empty.
            if (values.length == 2) {
                history.add(getStamp(Integer.parseInt(values[0]), Integer.parseInt(values[1])));
            }
        }
    }

    /**
     * Both ids must be in range; others throw ArrayIndexOutOfBoundsException. The same instance
     * comes back on every call.
     */
    public Stamp getStamp(int setId, int stampId) {
        return stamps[setId][stampId];
    }

    /**
     * A stamp is locked exactly when AppPrefs does not report it as enabled.
     */
    public boolean isLocked(int setId, int stampId) {
        return !AppPrefs.getInstance().isStampEnabled(setId, stampId, false);
    }

    public void setStampObtained(int setId, int stampId, boolean obtained) {
        AppPrefs.getInstance().setStampEnable(setId, stampId, obtained);
    }

    /**
     * Obtained stamps in set-major order, read fresh from AppPrefs on each call.
     */
    public List<Stamp> getAvailableStamps() {
        return collectStamps(false);
    }

    public int getAvailableStampCount() {
        return getAvailableStamps().size();
    }

    /**
     * Multiplying by 100f forces float math. With 60 stamps obtained, 60 × 100 / 240 gives 25.0,
     * and 1 stamp gives about 0.42 instead of 0.
     */
    public float getCompleteRateFloat() {
        return getAvailableStampCount() * 100f / TOTAL_COUNT;
    }

    /**
     * The cast truncates, so 239 stamps give 99.58, which becomes 99. The result reaches 100 only
     * when all 240 are obtained.
     */
    public int getCompleteRate() {
        return (int) getCompleteRateFloat();
    }

    public boolean isCompleted() {
        return getAvailableStampCount() == TOTAL_COUNT;
    }

    /**
     * One locked stamp at random, or null when every stamp is obtained.
     */
    public Stamp pickObtainableStamp() {
        // collectStamps builds a fresh list, so picking from it changes no repository state.
        List<Stamp> locked = collectStamps(true);
        // Every locked stamp has the same chance.
        return locked.isEmpty() ? null : locked.get(random.nextInt(locked.size()));
    }

    /**
     * Draws the gacha: null is a miss. The first draw ever wins, and so does the draw after
     * MAX_CONTINUOUS_LOSE misses in a row. The stamp is not marked obtained here.
     */
    public Stamp drawGacha() {
        AppPrefs appPrefs = AppPrefs.getInstance();
        boolean win;
        // The first-draw flag is cleared before the pick, so only one draw ever takes this branch.
        if (appPrefs.isFirstGacha()) {
            appPrefs.setFirstGacha(false);
            win = true;
        } else {
            // For example, after three misses in a row the counter is 3, and this draw wins
            // without rolling.
            win = appPrefs.getContinuouslyLose() >= MAX_CONTINUOUS_LOSE || random.nextInt(100) < WIN_PERCENT;
        }
        // A win can still produce null when no stamp is locked. That draw is then counted as a
        // miss.
        Stamp stamp = win ? pickObtainableStamp() : null;
        // The counter resets only when a stamp is actually returned. For example, misses at counts
        // 0, 1 and 2 leave it at 3 for the next draw.
        appPrefs.setContinuouslyLose(stamp == null ? appPrefs.getContinuouslyLose() + 1 : 0);
        return stamp;
    }

    /**
     * Four distinct locked stamps at random, or null when fewer than four are locked.
     */
    public List<Stamp> pickBonusStamps() {
        // Stamps are drawn from a fresh list, so shuffling it does not touch the grid.
        List<Stamp> locked = collectStamps(true);
        if (locked.size() < 4) {
            return null;
        }
        // The shuffle uses the shared generator, and the first four after the shuffle are four
        // distinct stamps.
        Collections.shuffle(locked, random);
        // Copying the sub-list makes the result independent of the shuffled list.
        return new ArrayList<>(locked.subList(0, 4));
    }

    /**
     * Grants the bonus stamps that the last push saved and clears them; returns those that were
     * still locked.
     */
    public ArrayList<Stamp> getNewStamps() {
        // The caller always gets a list, empty when nothing was granted.
        ArrayList<Stamp> newStamps = new ArrayList<>();
        List<Stamp> bonusStamps = LocalPushHelper.loadBonusStamps();
        if (bonusStamps == null) {
            return newStamps;
        }
        for (Stamp stamp : bonusStamps) {
            // Only stamps still locked are granted and reported, so a stamp already obtained, for
            // example through the gacha, is not announced twice.
            if (isLocked(stamp.setId, stamp.stampId)) {
                setStampObtained(stamp.setId, stamp.stampId, true);
                newStamps.add(stamp);
            }
        }
        // This runs only after a saved set was loaded, and then clears it whether or not any of
        // its stamps were still locked.
        AppPrefs.getInstance().setBonusStamp("");
        return newStamps;
    }

    /**
     * Puts the stamp first in the send history, once, and keeps the newest HISTORY_SIZE.
     */
    public void onStampSent(int setId, int stampId) {
        // The canonical instance is needed for the identity-based remove below.
        Stamp stamp = getStamp(setId, stampId);
        // Removing first keeps each stamp in the history at most once. For example, sending B with
        // history [A, B, C] gives [B, A, C].
        history.remove(stamp);
        history.add(0, stamp);
        // Only one stamp is added per call, so dropping the single entry at index 12 is enough to
        // get back to 12. That entry is the oldest.
        if (history.size() > HISTORY_SIZE) {
            history.remove(HISTORY_SIZE);
        }
        StringBuilder builder = new StringBuilder();
        for (Stamp sent : history) {
            // The first entry gets no leading "&". For example, [(3,5), (0,1)] becomes "3,5&0,1",
            // the format initData reads.
            builder.append(builder.length() == 0 ? "" : "&").append(sent.setId).append(",").append(sent.stampId);
        }
        AppPrefs.getInstance().saveString(PREF_SENT_HISTORY, builder.toString());
    }

    /**
     * An index at or past the end of the history means an empty slot and gives null.
     */
    public Stamp getStampAt(int index) {
        return index < history.size() ? history.get(index) : null;
    }

    /**
     * Callers get a copy, so changes to it do not reach the stored history.
     */
    public List<Stamp> getHistoryStamps() {
        return new ArrayList<>(history);
    }

    /**
     * Each call checks all 240 stamps, one AppPrefs lookup each, in order of set and then stamp.
     * Every count and rate method goes through here.
     */
    private List<Stamp> collectStamps(boolean locked) {
        List<Stamp> result = new ArrayList<>();
        for (int setId = 0; setId < SET_COUNT; setId++) {
            for (int stampId = 0; stampId < STAMP_COUNT; stampId++) {
                if (isLocked(setId, stampId) == locked) {
                    result.add(stamps[setId][stampId]);
                }
            }
        }
        return result;
    }
}
