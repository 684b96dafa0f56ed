/*
 * Screen that shows the collection completion rate and a grid of the available stamps. onCreate
 * builds the views, opens the rate dialog and saves the current completion rate in preferences.
 * The grid starts with one column. A global layout listener then sets the column count to the list
 * width divided by the stamp image size. Tapping a cell opens the send dialog for that stamp.
 */
package org.garvivo.android.inuharikostamp.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.stamp.AppPrefs;
import app.stamp.StampHelper;
import app.stamp.StampRepository;

import util.ActivityLauncher;
import util.RateDialog;

import java.util.List;

import org.garvivo.android.inuharikostamp.R;

public class CompleteRateActivity extends Activity {
    private List<StampRepository.Stamp> stamps;
    private RecyclerView stickerList;
    // 現在のカラム数.
    private int columnCount;
    private GridLayoutManager layoutManager;

    /**
     * Runs on every layout pass. Integer division gives whole columns: a 1080 px wide list with
     * 300 px images gives 1080 / 300 = 3 columns.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            updateSpanCount(stickerList.getWidth() / stickerList.getContext().getResources().getDimensionPixelSize(R.dimen.stamp_image_size));
        }
    };

    private void showRateDialog() {
        new RateDialog(this).show();
    }

    private void updateSpanCount(int spanCount) {
        // Only a changed count reaches the layout manager. columnCount starts at 0, so the first
        // measured count is always applied.
        if (columnCount != spanCount) {
            layoutManager.setSpanCount(spanCount);
            columnCount = spanCount;
        }
    }

    private void initViews() {
        setContentView(R.layout.activity_complete_rate);
        findViewById(R.id.ImageBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Rounds down to one decimal place: a rate of 87.46 becomes floor(874.6) / 10 = 87.4.
        float percent = (float)(Math.floor(StampRepository.getInstance().getCompleteRateFloat() * 10) / 10.0);
        Spanned htmlText = Html.fromHtml(getString(R.string.complete_rate_complete_float_activity, percent));
        ((TextView)findViewById(R.id.TextCompleteRate)).setText(htmlText);
        ((TextView)findViewById(R.id.TextAvailableStamp)).setText(getString(R.string.available_stamp, StampRepository.getInstance().getAvailableStampCount(), StampRepository.TOTAL_COUNT));
        // The adapter reads this list, so it must be assigned before setAdapter below.
        stamps = StampRepository.getInstance().getAvailableStamps();
        // One column is a placeholder until the layout listener has measured the list width.
        layoutManager = new GridLayoutManager(this, 1);
        stickerList = findViewById(R.id.sticker_list);
        stickerList.setLayoutManager(layoutManager);
        // The listener is added before the adapter is set, so the first layout pass already
        // corrects the column count.
        stickerList.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        stickerList.setAdapter(new StampAdapter());
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initViews();
        showRateDialog();
        AppPrefs.getInstance().setLastCompleteRate(StampRepository.getInstance().getCompleteRate());
        super.onCreate(savedInstanceState);
        ActivityLauncher.setStatusBarColor(this, R.color.stamp_statusbar_color);
    }

    private class StampViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        StampViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image_stamp);
        }
    }

    private class StampAdapter extends RecyclerView.Adapter<StampViewHolder> {
        @Override
        public int getItemCount() {
            return stamps.size();
        }

        @Override
        public void onBindViewHolder(StampViewHolder holder, int position) {
            StampRepository.Stamp stamp = stamps.get(position);
            holder.image.setImageResource(StampRepository.STAMP_RES_IDS[stamp.setId][stamp.stampId]);
            // The click listener reads the position back from the tag, so it uses the index from
            // the latest bind of this holder.
            holder.image.setTag(position);
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag();
                    // Passes the whole list together with the tapped index rather than a single
                    // stamp.
                    StampHelper.showSendIconDialog(CompleteRateActivity.this, stamps, position, false);
                }
            });
        }

        @Override
        public StampViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.stamp_image_item, parent, false);
            return new StampViewHolder(view);
        }

    }
}
