/*
 * Wraps one private SharedPreferences file behind an eagerly created singleton, with typed get and
 * save helpers plus named accessors for the app's counters, timestamps, flags and saved bonus
 * stamps. init must run with a Context before any other call, because every getter and setter goes
 * through the preferences field, which stays null until then. Each save opens its own editor,
 * writes one key and hands the editor to applyEdit, so writes are never batched. When a key was
 * never written, each getter falls back to its own default.
 */
package app.stamp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

@SuppressLint({"CommitPrefEdits", "NewApi"})
public class AppPrefs {

    // Set only by init; every read and write goes through this handle.
    private SharedPreferences preferences;
    // Chooses between asynchronous apply and synchronous commit for every save; it is static, so
    // it applies to all callers at once.
    private static boolean useApply = true;
    // Created when the class loads, so getInstance never returns null, but the instance cannot be
    // used until init has been called.
    private static AppPrefs INSTANCE = new AppPrefs();
    private static String PREF_FILE_NAME = "PREF_GARVIVO";

    protected AppPrefs() {
    }

    // apply updates the in-memory values at once and writes to disk in the background, while
    // commit blocks until the disk write finishes.
    private void applyEdit(SharedPreferences.Editor editor) {
        if (useApply) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public static synchronized AppPrefs getInstance(){
        return INSTANCE;
    }

    public long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    // Calling init again just fetches the same named file; MODE_PRIVATE keeps it readable only by
    // this app.
    public void init(Context context) {
        preferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    }

    // Defaults to true, so a fresh install counts as a first gacha until setFirstGacha(false) is
    // saved.
    public boolean isFirstGacha() {
        return getBoolean("pref_is_first_gacha", true);
    }

    public boolean isFirstRequestPermission() {
        return getBoolean("pref_is_first_request_permission", true);
    }

    public void saveBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        applyEdit(editor);
    }

    public void saveInt(String key, int value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        applyEdit(editor);
    }

    public void saveLong(String key, long value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        applyEdit(editor);
    }

    public void saveString(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        applyEdit(editor);
    }

    public void setBonusStamp(String bonusStamp) {
        saveString("pref_4bouns_stamp", bonusStamp);
    }

    public void setContinuouslyLose(int continuouslyLose) {
        saveInt("pref_continuously_lose", continuouslyLose);
    }

    public void setEnableGachaNotification(boolean isEnable) {
        saveBoolean("pref_enable_gacha_notification", isEnable);
    }

    public void setEnableSound(boolean isEnable) {
        saveBoolean("pref_enable_sound", isEnable);
    }

    // The key joins both ids with underscores: set 2 and stamp 13 give pref_stamp_enable_2_13. The
    // separator keeps set 1 with stamp 23 apart from set 12 with stamp 3.
    public void setStampEnable(int setId, int stampId, boolean isEnable) {
        saveBoolean("pref_stamp_enable_" + setId + "_" + stampId, isEnable);
    }

    public void setGameGachaStar(int gameGachaStar) {
        saveInt("pref_game_gacha_star", gameGachaStar);
    }

    public void setHeaderPosition(int position) {
        saveInt("pref_header_position", position);
    }

    public void setInstallReferrer(String referrer) {
        saveString("pref_install_referrer", referrer);
    }

    public void setFirstGacha(boolean isFirst) {
        saveBoolean("pref_is_first_gacha", isFirst);
    }

    public void setFirstRequestPermission(boolean isFirst) {
        saveBoolean("pref_is_first_request_permission", isFirst);
    }

    public void setLastCompleteRate(int lastCompleteRate) {
        saveInt("pref_key_last_complete_rate", lastCompleteRate);
    }

    public void setLastLaunchTime(long time) {
        saveLong("pref_last_launch_time", time);
    }

    public void setLastRewardVideoTime(long time) {
        saveLong("pref_last_reward_videwo_time", time);
    }

    public void setLastSettingTapTime(long time) {
        saveLong("pref_get_last_setting_tap_time", time);
    }

    public void setLocalPushStartTime(long time) {
        saveLong("pref_key_local_push_start_time", time);
    }

    public void setLocalPushStatus(int status) {
        saveInt("pref_local_push_status", status);
    }

    // Uses one boolean key per creator id; creator 7, for example, uses pref_new_creator_7.
    public void setNewCreator(int creatorId, boolean isNew) {
        saveBoolean("pref_new_creator_" + creatorId, isNew);
    }

    public void setRecoverTimeForStar(long time) {
        saveLong("pref_recover_time_for_star", time);
    }

    public void setTappedReviewInSetting(boolean isTapped) {
        saveBoolean("pref_tapped_review_in_setting", isTapped);
    }

    // Returns the serialized bonus stamp list written by LocalPushHelper.saveBonusStamps, which
    // loadBonusStamps parses back.
    public String getBonusStamp() {
        return getString("pref_4bouns_stamp", "");
    }

    public int getContinuouslyLose() {
        return getInt("pref_continuously_lose", 0);
    }

    public boolean isEnableGachaNotification() {
        return getBoolean("pref_enable_gacha_notification", false);
    }

    public boolean isEnableSound() {
        return getBoolean("pref_enable_sound", true);
    }

    // The caller supplies the default, so each call site decides whether an unset stamp counts as
    // enabled or disabled.
    public boolean isStampEnabled(int setId, int stampId, boolean defValue) {
        return getBoolean("pref_stamp_enable_" + setId + "_" + stampId, defValue);
    }

    // An unset value reads as 5, the count at which scheduleGachaNotification schedules nothing.
    public int getGameGachaStar() {
        return getInt("pref_game_gacha_star", 5);
    }

    public int getHeaderPosition() {
        return getInt("pref_header_position", 1);
    }

    public String getInstallReferrer() {
        return getString("pref_install_referrer", "organic");
    }

    // The -1 default lets callers tell a rate that was never saved from a stored 0.
    public int getLastCompleteRate() {
        return getInt("pref_key_last_complete_rate", -1);
    }

    public long getLastLaunchTime() {
        return getLong("pref_last_launch_time", 0L);
    }

    public long getLastRewardVideoTime() {
        return getLong("pref_last_reward_videwo_time", 0L);
    }

    public long getLastSettingTapTime() {
        return getLong("pref_get_last_setting_tap_time", 0L);
    }

    // Reads 0 when unset, which makes LocalPushHelper's elapsed-interval check pass for any
    // interval.
    public long getLocalPushStartTime() {
        return getLong("pref_key_local_push_start_time", 0L);
    }

    public int getLocalPushStatus() {
        return getInt("pref_local_push_status", 0);
    }

    public boolean isNewCreator(int creatorId) {
        return getBoolean("pref_new_creator_" + creatorId, false);
    }

    public long getRecoverTimeForStar() {
        return getLong("pref_recover_time_for_star", 0L);
    }

    // Uses the same set and stamp key pattern as isStampEnabled, with a different prefix.
    public long getStampGetTime(int setId, int stampId) {
        return getLong("pref_stamp_get_time_" + setId + "_" + stampId, 0L);
    }

    public boolean isTappedReviewInSetting() {
        return getBoolean("pref_tapped_review_in_setting", false);
    }
}
