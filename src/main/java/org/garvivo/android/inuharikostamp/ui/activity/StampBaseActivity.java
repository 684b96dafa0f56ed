/*
 * Drives a stamp browser with a row of 25 header tabs and a 12-cell content grid. Index 0 of every
 * header table is the history tab, and index n is creator set n-1. Selecting a tab greys the other
 * headers, updates the big icon and title, rebinds the grid and stores the position in AppPrefs.
 * Cell taps go to subclass callbacks or to handleLink, which opens an app, a store page or a URL
 * after confirmation. setupViews must run before onResume, because onResume reads the cached views
 * and filter to reset headers, show newly obtained stamps, refresh badges, recover game stars and
 * update the complete-rate entry.
 */
package org.garvivo.android.inuharikostamp.ui.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.stamp.AdsInitializer;
import app.stamp.AppPrefs;
import app.stamp.StampRepository;

import util.CustomDialog;
import util.Tracker;
import util.AdLoader;
import util.ActivityLauncher;

import java.util.ArrayList;

import org.garvivo.android.inuharikostamp.R;

public abstract class StampBaseActivity extends Activity {

    /**
     * Parallel to the other 25-entry header tables, but only indexes from 1 are used, because
     * selectPage returns early at 0 and setNewBadgeVisible adds 1 to the set id.
     */
    private static final int[] newBadgeIds = {
            R.id.ImageHeaderNewHistory,
            R.id.ImageHeaderNew01,
            R.id.ImageHeaderNew02,
            R.id.ImageHeaderNew03,
            R.id.ImageHeaderNew04,
            R.id.ImageHeaderNew05,
            R.id.ImageHeaderNew06,
            R.id.ImageHeaderNew07,
            R.id.ImageHeaderNew08,
            R.id.ImageHeaderNew09,
            R.id.ImageHeaderNew10,
            R.id.ImageHeaderNew11,
            R.id.ImageHeaderNew12,
            R.id.ImageHeaderNew13,
            R.id.ImageHeaderNew14,
            R.id.ImageHeaderNew15,
            R.id.ImageHeaderNew16,
            R.id.ImageHeaderNew17,
            R.id.ImageHeaderNew18,
            R.id.ImageHeaderNew19,
            R.id.ImageHeaderNew20,
            R.id.ImageHeaderNew21,
            R.id.ImageHeaderNew22,
            R.id.ImageHeaderNew23,
            R.id.ImageHeaderNew24,
    };

    /**
     * Clickable header containers; initHeaderAndMenu tags each with its index, and selectPage
     * receives that index as the position.
     */
    protected static final int[] layoutHeaderIds = {
            R.id.LayoutHeaderHistory,
            R.id.LayoutHeader01,
            R.id.LayoutHeader02,
            R.id.LayoutHeader03,
            R.id.LayoutHeader04,
            R.id.LayoutHeader05,
            R.id.LayoutHeader06,
            R.id.LayoutHeader07,
            R.id.LayoutHeader08,
            R.id.LayoutHeader09,
            R.id.LayoutHeader10,
            R.id.LayoutHeader11,
            R.id.LayoutHeader12,
            R.id.LayoutHeader13,
            R.id.LayoutHeader14,
            R.id.LayoutHeader15,
            R.id.LayoutHeader16,
            R.id.LayoutHeader17,
            R.id.LayoutHeader18,
            R.id.LayoutHeader19,
            R.id.LayoutHeader20,
            R.id.LayoutHeader21,
            R.id.LayoutHeader22,
            R.id.LayoutHeader23,
            R.id.LayoutHeader24,
    };

    /**
     * Header images, greyed with grayFilter when deselected and unfiltered when selected.
     */
    protected static final int[] imageHeaderIds = {
            R.id.ImageHeaderHistory,
            R.id.ImageHeader01,
            R.id.ImageHeader02,
            R.id.ImageHeader03,
            R.id.ImageHeader04,
            R.id.ImageHeader05,
            R.id.ImageHeader06,
            R.id.ImageHeader07,
            R.id.ImageHeader08,
            R.id.ImageHeader09,
            R.id.ImageHeader10,
            R.id.ImageHeader11,
            R.id.ImageHeader12,
            R.id.ImageHeader13,
            R.id.ImageHeader14,
            R.id.ImageHeader15,
            R.id.ImageHeader16,
            R.id.ImageHeader17,
            R.id.ImageHeader18,
            R.id.ImageHeader19,
            R.id.ImageHeader20,
            R.id.ImageHeader21,
            R.id.ImageHeader22,
            R.id.ImageHeader23,
            R.id.ImageHeader24,
    };

    /**
     * Underline views shown only under the selected header; the length of this table sets how many
     * headers resetHeaders clears.
     */
    protected static final int[] headerUnderIds = {
            R.id.ViewHeaderUnderHistory,
            R.id.ViewHeaderUnder01,
            R.id.ViewHeaderUnder02,
            R.id.ViewHeaderUnder03,
            R.id.ViewHeaderUnder04,
            R.id.ViewHeaderUnder05,
            R.id.ViewHeaderUnder06,
            R.id.ViewHeaderUnder07,
            R.id.ViewHeaderUnder08,
            R.id.ViewHeaderUnder09,
            R.id.ViewHeaderUnder10,
            R.id.ViewHeaderUnder11,
            R.id.ViewHeaderUnder12,
            R.id.ViewHeaderUnder13,
            R.id.ViewHeaderUnder14,
            R.id.ViewHeaderUnder15,
            R.id.ViewHeaderUnder16,
            R.id.ViewHeaderUnder17,
            R.id.ViewHeaderUnder18,
            R.id.ViewHeaderUnder19,
            R.id.ViewHeaderUnder20,
            R.id.ViewHeaderUnder21,
            R.id.ViewHeaderUnder22,
            R.id.ViewHeaderUnder23,
            R.id.ViewHeaderUnder24,
    };

    /**
     * Title text that selectHeader shows for the selected position.
     */
    protected static final int[] titleStringIds = {
            R.string.history_stamp,
            R.string.creators_stamp_name_01,
            R.string.creators_stamp_name_02,
            R.string.creators_stamp_name_03,
            R.string.creators_stamp_name_04,
            R.string.creators_stamp_name_05,
            R.string.creators_stamp_name_06,
            R.string.creators_stamp_name_07,
            R.string.creators_stamp_name_08,
            R.string.creators_stamp_name_09,
            R.string.creators_stamp_name_10,
            R.string.creators_stamp_name_11,
            R.string.creators_stamp_name_12,
            R.string.creators_stamp_name_13,
            R.string.creators_stamp_name_14,
            R.string.creators_stamp_name_15,
            R.string.creators_stamp_name_16,
            R.string.creators_stamp_name_17,
            R.string.creators_stamp_name_18,
            R.string.creators_stamp_name_19,
            R.string.creators_stamp_name_20,
            R.string.creators_stamp_name_21,
            R.string.creators_stamp_name_22,
            R.string.creators_stamp_name_23,
            R.string.creators_stamp_name_24,
    };

    /**
     * Used twice, as each header's image and as the big icon when that header is selected.
     */
    protected static final int[] headerDrawableIds = {
            R.drawable.img_header_history,
            R.drawable.img_header_01,
            R.drawable.img_header_02,
            R.drawable.img_header_03,
            R.drawable.img_header_04,
            R.drawable.img_header_05,
            R.drawable.img_header_06,
            R.drawable.img_header_07,
            R.drawable.img_header_08,
            R.drawable.img_header_09,
            R.drawable.img_header_10,
            R.drawable.img_header_11,
            R.drawable.img_header_12,
            R.drawable.img_header_13,
            R.drawable.img_header_14,
            R.drawable.img_header_15,
            R.drawable.img_header_16,
            R.drawable.img_header_17,
            R.drawable.img_header_18,
            R.drawable.img_header_19,
            R.drawable.img_header_20,
            R.drawable.img_header_21,
            R.drawable.img_header_22,
            R.drawable.img_header_23,
            R.drawable.img_header_24,
    };

    /**
     * The 12 grid cells. In a creator set view the last two (10 and 11) show the set's extra
     * images and open its two links, and the rest are stamps.
     */
    protected static final int[] contentLayoutIds = {
            R.id.LayoutContent01,
            R.id.LayoutContent02,
            R.id.LayoutContent03,
            R.id.LayoutContent04,
            R.id.LayoutContent05,
            R.id.LayoutContent06,
            R.id.LayoutContent07,
            R.id.LayoutContent08,
            R.id.LayoutContent09,
            R.id.LayoutContent10,
            R.id.LayoutContent11,
            R.id.LayoutContent12,
    };

    /**
     * Stamp image per cell, matched to contentLayoutIds by index.
     */
    protected static final int[] contentImageIds = {
            R.id.ImageContent01,
            R.id.ImageContent02,
            R.id.ImageContent03,
            R.id.ImageContent04,
            R.id.ImageContent05,
            R.id.ImageContent06,
            R.id.ImageContent07,
            R.id.ImageContent08,
            R.id.ImageContent09,
            R.id.ImageContent10,
            R.id.ImageContent11,
            R.id.ImageContent12,
    };

    /**
     * Cover view per cell, matched by index; bindSetStamps shows it over locked stamps.
     */
    protected static final int[] coverViewIds = {
            R.id.ViewCover01,
            R.id.ViewCover02,
            R.id.ViewCover03,
            R.id.ViewCover04,
            R.id.ViewCover05,
            R.id.ViewCover06,
            R.id.ViewCover07,
            R.id.ViewCover08,
            R.id.ViewCover09,
            R.id.ViewCover10,
            R.id.ViewCover11,
            R.id.ViewCover12,
    };

    /**
     * Zero-saturation filter built in initHeaderAndMenu; until then it is null, and
     * setColorFilter(null) clears a filter instead of greying.
     */
    private ColorMatrixColorFilter grayFilter;

    /**
     * Cached by initHeaderAndMenu and rewritten by selectHeader on every selection.
     */
    private ImageView iconView;
    private TextView titleView;

    /**
     * Sized to the cell count and filled by bindContentClicks; the binding methods index these
     * arrays, so they need that call first.
     */
    private ImageView[] contentImageViews = new ImageView[contentLayoutIds.length];
    private ImageView[] coverViews = new ImageView[contentLayoutIds.length];

    /**
     * Only Yes opens the URL and logs a "twitter" button event; No and a cancel just close the
     * dialog.
     */
    private void showTwitterDialog(String url) {
        LayoutInflater inflater = LayoutInflater.from(StampBaseActivity.this);
        View view = inflater.inflate(R.layout.dialog_twitter_agree, null);

        final CustomDialog dialog = new CustomDialog(this);
        dialog.setCustomView(view);
        dialog.setCancelable(true);
        dialog.show();

        view.findViewById(R.id.ButtonNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        view.findViewById(R.id.ButtonYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityLauncher.openUrl(StampBaseActivity.this, url);
                Tracker.getInstance().trackEvent("button", "twitter");
                dialog.cancel();
            }
        });
    }

    /**
     * Rebinds the complete-rate entry on every resume; a tap opens CompleteRateActivity.
     */
    private void updateCompleteRate() {
        LinearLayout completeRateView = findViewById(R.id.LayoutCompleteRate);
        completeRateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCompleteRate();
            }
        });

        TextView completeRateTextView = findViewById(R.id.TextCompleteRate);
        completeRateTextView.setText(R.string.complete_rate_confirm);
        completeRateView.setForeground(getDrawable(R.drawable.boder));

        // The new marker shows only while the complete rate is above the stored last complete
        // rate.
        if (StampRepository.getInstance().getCompleteRate() <= AppPrefs.getInstance().getLastCompleteRate()) {
            // Equal rates count as nothing new: a current rate of 40 against a stored 40 takes
            // this branch, and 41 against 40 takes the other.
            completeRateView.setBackgroundResource(R.drawable.bg_stamp_flat_selector);
            findViewById(R.id.ImageCompleteNew).setVisibility(View.GONE);
        } else {
            completeRateView.setBackgroundResource(R.drawable.bg_stamp_statusbar_flat_selector);
            findViewById(R.id.ImageCompleteNew).setVisibility(View.VISIBLE);
        }
    }


    /**
     * Position 0 is the history view; any other position p shows creator set p-1, so position 3
     * binds set 2.
     */
    protected void refreshStamps(int position)
    {
        if (position == 0) {
            bindHistoryStamps();
        } else {
            bindSetStamps(position - 1);
        }
    }

    /**
     * Fills each of the 12 cells from the repository's getStampAt, with a blank image where it
     * returns null.
     */
    private void bindHistoryStamps()
    {
        for (int column = 0; column < contentLayoutIds.length; ++column) {
            StampRepository.Stamp stamp = StampRepository.getInstance().getStampAt(column);
            if (stamp == null) {
                contentImageViews[column].setImageBitmap(null);
            } else {
                int resId = getStampResId(stamp.setId, stamp.stampId);
                contentImageViews[column].setImageResource(resId);
            }
            // The history view never shows covers, so a cover left visible by a set view is hidden
            // here.
            coverViews[column].setVisibility(View.INVISIBLE);
        }
    }

    /**
     * row is the 0-based creator set and indexes STAMP_RES_IDS and EXTRA_RES_IDS directly.
     */
    private void bindSetStamps(int row) {
        for (int column = 0; column < StampRepository.STAMP_COUNT; ++column) {
            contentImageViews[column].setImageResource(getStampResId(row, column));
            // The cover is shown over locked stamps and hidden over obtained ones.
            if (isStampLocked(row, column)) {
                coverViews[column].setVisibility(View.VISIBLE);
            } else {
                coverViews[column].setVisibility(View.INVISIBLE);
            }
        }

        // Set after the loop, so these two extra images win over anything the loop or the history
        // view put in cells 10 and 11.
        contentImageViews[10].setImageResource(StampRepository.EXTRA_RES_IDS[row][0]);
        contentImageViews[11].setImageResource(StampRepository.EXTRA_RES_IDS[row][1]);
    }


    /**
     * Shows the repository's newly obtained stamps once and marks their creators as new; with no
     * new stamps it returns before building any dialog.
     */
    private void showEnableStampDialog()
    {
        ArrayList<StampRepository.Stamp> newStamps = StampRepository.getInstance().getNewStamps();
        int size = newStamps.size();
        if (size <= 0) {
            return;
        }

        int[] stampImageIds = {
                R.id.ImageContent01,
                R.id.ImageContent02,
                R.id.ImageContent03,
                R.id.ImageContent04,
                R.id.ImageContent05,
                R.id.ImageContent06,
        };

        int[] stampLayoutIds = {
                R.id.LayoutContent01,
                R.id.LayoutContent02,
                R.id.LayoutContent03,
                R.id.LayoutContent04,
                R.id.LayoutContent05,
                R.id.LayoutContent06,
        };

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_enable_stamp, null);
        final CustomDialog dialog = new CustomDialog(this);
        // -1 matches no set id, because set ids index arrays, so the first stamp always writes its
        // flag.
        int lastRow = -1;
        for (int i = 0; i < size; ++i) {
            StampRepository.Stamp stamp = newStamps.get(i);
            // A flag is written only when setId changes from the previous stamp, so sets 2, 2, 5
            // write for 2 and then 5; a set that comes back later just writes true again.
            if (lastRow != stamp.setId) {
                AppPrefs.getInstance().setNewCreator(stamp.setId, true);
                lastRow = stamp.setId;
            }

            // The dialog has six stamp slots, so the loop ends at the seventh stamp after its
            // creator flag has been set.
            if (i >= 6) {
                break;
            }

            ImageView imageView = view.findViewById(stampImageIds[i]);
            imageView.setImageResource(getStampResId(stamp.setId, stamp.stampId));
            view.findViewById(stampLayoutIds[i]).setVisibility(View.VISIBLE);
        }

        // More than three stamps reveal the lower area, so four stamps show it and three do not.
        if (size > 3) {
            view.findViewById(R.id.LayoutUnder).setVisibility(View.VISIBLE);
        }

        view.findViewById(R.id.ButtonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        // Not cancelable, so the Close button is the only way out of this dialog.
        dialog.setCancelable(false);
        dialog.setCustomView(view);
        dialog.show();
    }

    /**
     * Confirms before opening the store page for packageName; Yes also logs a "google_play" button
     * event.
     */
    private void showInstallAppDialog(String packageName) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_install_app_agree, null);
        final CustomDialog dialog = new CustomDialog(this);
        dialog.setCustomView(view);
        dialog.setCancelable(true);
        dialog.show();

        view.findViewById(R.id.ButtonNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        view.findViewById(R.id.ButtonYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The referrer is appended to the package name passed to openStorePage.
                ActivityLauncher.openStorePage(StampBaseActivity.this, packageName + "&referrer=stamp_" + AppPrefs.getInstance().getInstallReferrer());
                Tracker.getInstance().trackEvent("button", "google_play");
                dialog.cancel();
            }
        });
    }

    /**
     * Same confirm pattern as the Twitter dialog, logging a "line_store" event when the user
     * agrees.
     */
    private void showStampStoreDialog(String url) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_stampstore_agree, null);

        final CustomDialog dialog = new CustomDialog(this);
        dialog.setCustomView(view);
        dialog.setCancelable(true);
        dialog.show();

        view.findViewById(R.id.ButtonNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        view.findViewById(R.id.ButtonYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityLauncher.openUrl(StampBaseActivity.this, url);
                Tracker.getInstance().trackEvent("button", "line_store");
                dialog.cancel();
            }
        });
    }

    /**
     * creatorIndex is the 0-based set, as in getStampResId; the repository decides what counts as
     * locked.
     */
    protected boolean isStampLocked(int creatorIndex, int stampIndex) {
        return StampRepository.getInstance().isLocked(creatorIndex, stampIndex);
    }

    /**
     * Out-of-range indexes throw ArrayIndexOutOfBoundsException from the table lookup.
     */
    protected int getStampResId(int row, int column) {
        return StampRepository.STAMP_RES_IDS[row][column];
    }

    /**
     * Same lookup, taking the set and stamp indexes from the Stamp's own fields.
     */
    protected int getStampResIdOf(StampRepository.Stamp stamp) {
        return StampRepository.STAMP_RES_IDS[stamp.setId][stamp.stampId];
    }

    protected void openStampGame() {
        ActivityLauncher.openGame(this);
    }

    /**
     * Links are checked in order: null is ignored, then the package prefix, then the Twitter
     * prefix, and anything else goes to the stamp store dialog.
     */
    protected void handleLink(String link) {
        if (link == null) {
            return;
        }

        // A link with this prefix is used as a package name: launched when installed, otherwise
        // offered for install.
        if (link.startsWith("org.garvivo")) {
            //アプリ起動
            if (ActivityLauncher.isAppInstalled(getApplicationContext(), link)) {
                //起動
                Intent i = getPackageManager().getLaunchIntentForPackage(link);
                // getLaunchIntentForPackage returns null for an app with no launcher activity, and
                // then nothing starts. An intent that no activity resolves only logs the exception.
                // The launch event is sent either way.
                try {
                    if (i != null) {
                        startActivity(i);
                    }
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                Tracker.getInstance().trackEvent("button", "launch_app");
            } else {
                //インストール
                showInstallAppDialog(link);
            }
        } else if (link.startsWith("https://twitter.com")) {
            //twitter
            showTwitterDialog(link);
        } else {
            //スタンプ購入
            showStampStoreDialog(link);
        }
    }

    protected void openCompleteRate() {
        Intent intent = new Intent(this, CompleteRateActivity.class);
        startActivity(intent);
    }

    /**
     * onStampClick gets the 0-based set and the cell index for stamp cells in a set view;
     * onHomeStampClick gets the cell index for any of the 12 cells in the history view.
     */
    protected abstract void onStampClick(int row, int index);
    protected abstract void onHomeStampClick(int index);

    /**
     * The selected position lives in AppPrefs rather than in a field, so every reader goes through
     * this method.
     */
    protected int getCurrentPosition() {
        return AppPrefs.getInstance().getHeaderPosition();
    }

    protected void saveCurrentPosition(int position) {
        AppPrefs.getInstance().setHeaderPosition(position);
    }

    /**
     * Selecting the current position again skips the rebind but still clears that creator's new
     * badge.
     */
    protected void selectPage(int position) {
        // deselectHeader reads the old position before saveCurrentPosition overwrites it; swapping
        // these calls would leave the old header highlighted.
        if (position != getCurrentPosition()) {
            deselectHeader(getCurrentPosition());
            selectHeader(position);
            refreshStamps(position);
            saveCurrentPosition(position);
        }

        // The history tab has no new badge and no creator flag to clear.
        if (position == 0) {
            return;
        }

        // Clearing the badge also clears the creator's new flag, so updateNewBadges keeps it
        // hidden; position 3 clears the flag of set 2.
        View view = findViewById(newBadgeIds[position]);
        if (view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);
            AppPrefs.getInstance().setNewCreator(position - 1, false);
        }
    }

    /**
     * Greys every header and hides every underline; onResume calls this before selecting, so only
     * one header stays highlighted.
     */
    protected void resetHeaders() {
        int size = headerUnderIds.length;
        for (int i = 0; i < size; ++i) {
            deselectHeader(i);
        }
    }

    /**
     * Needs grayFilter from initHeaderAndMenu, otherwise the header is left unfiltered.
     */
    protected void deselectHeader(int position) {
        View underView = findViewById(headerUnderIds[position]);
        underView.setVisibility(View.INVISIBLE);
        ImageView headerView = findViewById(imageHeaderIds[position]);
        headerView.setColorFilter(grayFilter);
    }

    /**
     * Needs iconView and titleView from initHeaderAndMenu; the position indexes all four header
     * tables.
     */
    protected void selectHeader(int position) {
        View underView = findViewById(headerUnderIds[position]);
        underView.setVisibility(View.VISIBLE);
        iconView.setImageResource(headerDrawableIds[position]);
        titleView.setText(titleStringIds[position]);

        ImageView headerView = findViewById(imageHeaderIds[position]);
        headerView.setColorFilter(null);
    }

    /**
     * Stars are enabled from star5 backwards, so a count of 2 enables star4 and star5. Counts
     * above 5 act as 5, and a negative count matches no branch and leaves the stars unchanged.
     */
    protected void updateStars(int count) {
        ImageView star1, star2, star3, star4, star5;

        star1 = findViewById(R.id.ImageStar1);
        star2 = findViewById(R.id.ImageStar2);
        star3 = findViewById(R.id.ImageStar3);
        star4 = findViewById(R.id.ImageStar4);
        star5 = findViewById(R.id.ImageStar5);

        if (count == 0) {
            star1.setEnabled(false);
            star2.setEnabled(false);
            star3.setEnabled(false);
            star4.setEnabled(false);
            star5.setEnabled(false);
        } else if (count == 1) {
            star1.setEnabled(false);
            star2.setEnabled(false);
            star3.setEnabled(false);
            star4.setEnabled(false);
            star5.setEnabled(true);
        } else if (count == 2) {
            star1.setEnabled(false);
            star2.setEnabled(false);
            star3.setEnabled(false);
            star4.setEnabled(true);
            star5.setEnabled(true);
        } else if (count == 3) {
            star1.setEnabled(false);
            star2.setEnabled(false);
            star3.setEnabled(true);
            star4.setEnabled(true);
            star5.setEnabled(true);
        } else if (count == 4) {
            star1.setEnabled(false);
            star2.setEnabled(true);
            star3.setEnabled(true);
            star4.setEnabled(true);
            star5.setEnabled(true);
        } else if (count >= 5) {
            star1.setEnabled(true);
            star2.setEnabled(true);
            star3.setEnabled(true);
            star4.setEnabled(true);
            star5.setEnabled(true);
        }
    }

    /**
     * 300000 ms, so each star takes five minutes to recover.
     */
    private static final long TIME_ONE_STAR = 5 * 60 * 1000;

    /**
     * Adds one star per five minutes since the stored launch time, carrying the leftover time to
     * the next call. Example: 1 star, leftover 0, 7 minutes later gives 420000 ms, so 1 star is
     * gained and 120000 ms is stored. Example: 2 stars, leftover 120000, 13 minutes later gives
     * 900000 ms, which is 3 stars, capped at 5 with the leftover reset.
     */
    protected void updateTimeRecovery()
    {
        long currentTime = System.currentTimeMillis();
        int currentStars = AppPrefs.getInstance().getGameGachaStar();
        // Only exactly five skips recovery; a stored count above five takes the else branch and is
        // clamped to five there.
        if (currentStars == 5) {
            AppPrefs.getInstance().setRecoverTimeForStar(0);
        } else {
            long lastLaunchTime = AppPrefs.getInstance().getLastLaunchTime();
            long recoverTime = AppPrefs.getInstance().getRecoverTimeForStar();
            // Math.abs counts a clock moved backwards as elapsed time rather than as a loss.
            recoverTime += Math.abs(currentTime - lastLaunchTime);
            currentStars += (int) (recoverTime / TIME_ONE_STAR);

            if (currentStars >= 5) {
                currentStars = 5;
                AppPrefs.getInstance().setRecoverTimeForStar(0);
            } else {
                AppPrefs.getInstance().setRecoverTimeForStar(recoverTime % TIME_ONE_STAR);
            }

            AppPrefs.getInstance().setGameGachaStar(currentStars);
        }
        // Written on every call, so each interval is counted once and the next call measures from
        // now.
        AppPrefs.getInstance().setLastLaunchTime(currentTime);
        updateStars(currentStars);
    }

    /**
     * setId + 1 maps a creator set to its header badge and skips the history entry.
     */
    protected void setNewBadgeVisible(int setId, int visibility)
    {
        findViewById(newBadgeIds[setId + 1]).setVisibility(visibility);
    }

    protected void updateNewBadges()
    {
        // Runs over the 24 creator sets, matching the 25 header entries minus history.
        for (int i = 0; i < StampRepository.SET_COUNT; ++i) {
            // Each badge is set both ways, so a flag cleared by selectPage keeps its badge hidden.
            if (AppPrefs.getInstance().isNewCreator(i)) {
                setNewBadgeVisible(i, View.VISIBLE);
            } else {
                setNewBadgeVisible(i, View.GONE);
            }
        }
    }

    @Override
    protected void onResume() {
        // Headers are greyed first so that only the stored position ends up highlighted.
        resetHeaders();

        selectHeader(getCurrentPosition());

        // Runs before updateNewBadges because it sets new creator flags, which then show up
        // as badges in the same resume.
        showEnableStampDialog();

        updateNewBadges();
        refreshStamps(getCurrentPosition());
        // Star recovery runs on every resume and measures the time since the previous call.
        updateTimeRecovery();
        updateCompleteRate();

        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Decodes the full resource on each call; BitmapFactory returns null if the image cannot be
     * decoded.
     */
    protected Bitmap createStampBitmap(int row, int column) {
        int resId = getStampResId(row, column);
        return BitmapFactory.decodeResource(getResources(), resId);
    }

    protected void openSettings() {
        startActivity(new Intent(getApplicationContext(), SettingActivity.class));
    }

    /**
     * Tags each cell with its index, wires the click routing and caches the cell's image and cover
     * views.
     */
    protected void bindContentClicks()
    {
        int size = contentLayoutIds.length;

        for (int i = 0; i < size; ++i) {
            View view = findViewById(contentLayoutIds[i]);
            view.setTag(i);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The loop variable is not effectively final and cannot be captured, so the
                    // index travels in the tag instead.
                    int index = (int) v.getTag();

                    // The position is read at click time, so the handler follows later page
                    // changes without rebinding. At position 4, tapping cell 10 opens
                    // STAMP_LINKS[3][0].
                    int currentPosition = getCurrentPosition();
                    if (currentPosition == 0) {
                        onHomeStampClick(index);
                    } else {
                        if (index == size - 1) {
                            handleLink(StampRepository.STAMP_LINKS[currentPosition - 1][1]);
                        } else if (index == size - 2) {
                            handleLink(StampRepository.STAMP_LINKS[currentPosition - 1][0]);
                        } else {
                            onStampClick(currentPosition - 1, index);
                        }
                    }
                }
            });

            contentImageViews[i] = findViewById(contentImageIds[i]);
            coverViews[i] = findViewById(coverViewIds[i]);
        }
    }

    protected void initHeaderAndMenu() {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        // Saturation 0 turns header images grey until selectHeader clears the filter.
        grayFilter = new ColorMatrixColorFilter(matrix);

        int size = layoutHeaderIds.length;

        for (int i = 0; i < size; ++i) {
            View view = findViewById(layoutHeaderIds[i]);
            view.setTag(i);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = (int) v.getTag();
                    selectPage(index);
                }
            });

            // Every header starts grey; onResume then highlights the stored position.
            ImageView imageView = findViewById(imageHeaderIds[i]);
            imageView.setImageResource(headerDrawableIds[i]);
            imageView.setColorFilter(grayFilter);
        }

        iconView = findViewById(R.id.ImageIcon);
        titleView = findViewById(R.id.TextTitle);

        findViewById(R.id.ButtonGame).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityLauncher.openGame(StampBaseActivity.this);
            }
        });

        // Taken once, so the five-day check below compares against the time of setup, not the time
        // of the tap.
        long time = System.currentTimeMillis();
        findViewById(R.id.ButtonSetting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView newImageView = findViewById(R.id.ImageSettingNew);
                if (newImageView.getVisibility() == View.VISIBLE) {
                    newImageView.setVisibility(View.GONE);
                    // Tapping while the badge is showing restarts the five-day wait from now.
                    AppPrefs.getInstance().setLastSettingTapTime(System.currentTimeMillis());
                }

                openSettings();
            }
        });

        // Once review has been tapped in settings this block is skipped and the badge keeps the
        // visibility the layout gives it. The very first run only stores the time and does not
        // change the badge.
        if (!AppPrefs.getInstance().isTappedReviewInSetting()) {
            long lastTime = AppPrefs.getInstance().getLastSettingTapTime();
            if (lastTime == 0) {
                AppPrefs.getInstance().setLastSettingTapTime(time);
            } else {
                long diff = Math.abs(time - lastTime);
                // badge shows again once five days have passed since the last tap
                findViewById(R.id.ImageSettingNew).setVisibility((diff < 432000000L) ? View.GONE : View.VISIBLE);
            }
        }
    }

    protected void loadAd() {
        new AdLoader().load(this,
                findViewById(R.id.ImageAd),
                findViewById(R.id.TextAd));
    }

    /**
     * initHeaderAndMenu runs before bindContentClicks, and both must run before onResume uses the
     * cached views and filter.
     */
    protected void setupViews() {
        initHeaderAndMenu();
        bindContentClicks();
    }

    protected void initAds() {
        AdsInitializer.init(this);
    }
}
