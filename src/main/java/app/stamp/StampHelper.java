/*
 * Shares stamp images and schedules the gacha reminder. showSendIconDialog first checks storage
 * permission, then shows a dialog with one stamp image and arrows to browse the given list. The
 * root view's tag holds the current index, which the send and arrow listeners share. Sending
 * writes the displayed bitmap as a PNG into a tmp folder, turns the path into a Uri, starts an
 * ACTION_SEND intent and reports the stamp as sent. scheduleGachaNotification and
 * cancelGachaNotification act on the same alarm through an equal PendingIntent.
 */
package app.stamp;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import util.ActivityLauncher;
import util.BannerAd;
import util.AlarmScheduler;
import util.CustomDialog;
import util.PermissionUtil;
import util.Tracker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.garvivo.android.inuharikostamp.R;
import org.garvivo.android.inuharikostamp.receiver.LineStampAlarmReceiver;

public class StampHelper {
    /**
     * Builds the same PendingIntent that scheduling uses, so the cancel matches the scheduled
     * alarm.
     */
    public static void cancelGachaNotification(Context context) {
        new AlarmScheduler(context).cancel(createGachaPendingIntent(context));
    }

    /**
     * Returns true only when writing can proceed now: always on Android 10 and later, and
     * otherwise only if WRITE_EXTERNAL_STORAGE is already granted. In every other case it starts a
     * request or opens settings and returns false, so the caller stops and the user has to try
     * again after granting.
     */
    private static boolean checkStoragePermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            return true;

        if (PermissionUtil.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return true;
        }
        // On the first attempt the flag is cleared before asking, so later attempts can take the
        // blocked-permission path.
        if (AppPrefs.getInstance().isFirstRequestPermission()) {
            AppPrefs.getInstance().setFirstRequestPermission(false);
            PermissionUtil.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
        } else if (PermissionUtil.isPermissionBlocked(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            PermissionUtil.openPermissionSettings(activity);
            Toast.makeText(activity, R.string.permission_request, Toast.LENGTH_LONG).show();
        } else {
            PermissionUtil.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
        }
        return false;
    }

    public static String getStampDirectory(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            context.getExternalFilesDir("");
        // The path is the external storage root plus /android/data/ and the package name, for
        // example <root>/android/data/<package>.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/android/data/" + context.getPackageName();
    }

    public static Uri getFileUri(Context context, String file) {
        Uri fileUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fileUri = FileProvider.getUriForFile(context, context.getPackageName(), new File(file));
        } else {
            fileUri = Uri.fromFile(new File(file));
        }
        return fileUri;
    }

    /**
     * Uses the same request code 0 as the bonus PendingIntent, but the different action makes the
     * intents unequal, so the two alarms stay separate.
     */
    private static PendingIntent createGachaPendingIntent(Context context) {
        Intent intent = new Intent(context, LineStampAlarmReceiver.class);
        intent.setAction("org.garvivo.android.inuharikostamp.alarm.GACHA_NOTIFICATION");
        intent.setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Writes the bitmap as a PNG to <directory>/tmp/<name> and returns that path, overwriting any
     * file of the same name. An IOException is only logged, so the path is returned even when the
     * file was not fully written.
     */
    public static String saveBitmapToTmp(Context context, Bitmap bitmap, String name) {
        FileOutputStream fileOutputStream = null;
        String directory = getStampDirectory(context);
        String tmpDir = directory + File.separator + "tmp";
        File file = new File(tmpDir);
        // mkdirs also creates any missing parent folders.
        if (!file.exists()) {
            file.mkdirs();
        }
        String tmpFile = tmpDir + File.separator + name;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            byteArrayOutputStream.flush();
            byte[] imgBytes = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            fileOutputStream = new FileOutputStream(tmpFile);
            fileOutputStream.write(imgBytes, 0, imgBytes.length);
            fileOutputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed in finally, so the file handle is released even after a failed
            // write.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return tmpFile;
    }

    /**
     * Shows nothing when checkStoragePermission returns false. position indexes stamps and must
     * lie within 0..size-1. The layout depends on the language check: the Japanese layout has a
     * general share button and one bound to a fixed package, while the other layout has a single
     * share button.
     */
    public static void showSendIconDialog(Activity activity, final List<StampRepository.Stamp> stamps, int position, boolean finishCallerOnSent) {
        if (!checkStoragePermission(activity))
            return;

        // Whether this package is installed decides further down between showing a banner ad and
        // showing the suggestion icon.
        boolean isInstalledLSC = ActivityLauncher.isAppInstalled(activity.getApplicationContext(), "org.garvivo.android.linestampcreators");
        LayoutInflater layoutInflater;
        CustomDialog customDialog;
        View root;
        ImageView imageView;
        if (ActivityLauncher.isJapanese()) {
            layoutInflater = LayoutInflater.from(activity);
            customDialog = new CustomDialog(activity);
            root = layoutInflater.inflate(R.layout.dialog_send_icon_ja, null);
            customDialog.setCustomView(root);

            imageView = root.findViewById(R.id.ImageIcon);
            StampRepository.Stamp stamp = stamps.get(position);
            int id = StampRepository.STAMP_RES_IDS[stamp.setId][stamp.stampId];
            imageView.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), id));
            // The tag holds the current index, so listeners use the position reached after any
            // arrow taps rather than the initial one.
            root.setTag(position);

            View buttonOtherShare = root.findViewById(R.id.ButtonOther);
            buttonOtherShare.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Index and bitmap are read at click time, so the shared image is the one
                    // currently displayed.
                    int currentPosition = (Integer) root.getTag();
                    StampRepository.Stamp stamp = stamps.get(currentPosition);
                    Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                    // The file name is the resource id plus .png, so repeated sends of one stamp
                    // reuse the same tmp file.
                    String name = StampRepository.STAMP_RES_IDS[stamp.setId][stamp.stampId] + ".png";
                    // A null package leaves the choice of ACTION_SEND target to the system.
                    shareImage(activity, bitmap, name, null);
                    // The stamp is recorded even when shareImage found no activity, because that
                    // failure is caught inside shareImage.
                    StampRepository.getInstance().onStampSent(stamp.setId, stamp.stampId);
                    customDialog.cancel();
                    // finishCallerOnSent lets the caller have its own screen closed after a send.
                    if (finishCallerOnSent) {
                        activity.finish();
                    }
                    Tracker.getInstance().trackEvent("button", "send_other");
                }
            });

            root.findViewById(R.id.ButtonLine).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    int currentPosition = (Integer) root.getTag();
                    ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                    activityManager.killBackgroundProcesses("jp.naver.line.android");
                    StampRepository.Stamp stamp = stamps.get(currentPosition);
                    Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();

                    String name = StampRepository.STAMP_RES_IDS[stamp.setId][stamp.stampId] + ".png";
                    // Restricts the intent to that package; if the package is missing, shareImage
                    // catches ActivityNotFoundException and shows a toast.
                    shareImage(activity, bitmap, name, "jp.naver.line.android");
                    StampRepository.getInstance().onStampSent(stamp.setId, stamp.stampId);
                    customDialog.cancel();
                    if (finishCallerOnSent) {
                        activity.finish();
                    }
                    Tracker.getInstance().trackEvent("button", "send_line");
                }
            });

            // Close only dismisses the dialog; nothing is recorded or tracked.
            root.findViewById(R.id.ButtonClose).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    customDialog.cancel();
                }
            });
        } else {
            layoutInflater = LayoutInflater.from(activity);
            customDialog = new CustomDialog(activity);
            root = layoutInflater.inflate(R.layout.dialog_send_icon, null);
            customDialog.setCustomView(root);

            imageView = root.findViewById(R.id.ImageIcon);
            StampRepository.Stamp stamp = stamps.get(position);
            int id = StampRepository.STAMP_RES_IDS[stamp.setId][stamp.stampId];
            imageView.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), id));
            root.setTag(position);

            // Runs the same send steps as the Japanese general button, tracked under a different
            // event label.
            root.findViewById(R.id.ButtonSend).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    int currentPosition = (Integer) root.getTag();
                    StampRepository.Stamp stamp = stamps.get(currentPosition);
                    Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                    String name = StampRepository.STAMP_RES_IDS[stamp.setId][stamp.stampId] + ".png";
                    shareImage(activity, bitmap, name, null);
                    StampRepository.getInstance().onStampSent(stamp.setId, stamp.stampId);
                    customDialog.cancel();
                    if (finishCallerOnSent) {
                        activity.finish();
                    }
                    Tracker.getInstance().trackEvent("button", "send_other_en");
                }
            });

            root.findViewById(R.id.ButtonClose).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    customDialog.cancel();
                }
            });
        }

        ImageView imageLineStampCreators = root.findViewById(R.id.ImageLineStampCreators);
        // When the app is installed, the suggestion icon is removed with GONE and a banner ad
        // fills its container; otherwise tapping the icon opens showSuggestDialog.
        if (isInstalledLSC) {
            imageLineStampCreators.setVisibility(View.GONE);

            BannerAd bannerAd = new BannerAd(activity);
            bannerAd.load();
            bannerAd.show(root.findViewById(R.id.adView_container));
            root.findViewById(R.id.adView_container).setVisibility(View.VISIBLE);
        } else {
            imageLineStampCreators.setVisibility(View.VISIBLE);
            imageLineStampCreators.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    showSuggestDialog(activity);
                }
            });
        }

        Button buttonScrollLeft = root.findViewById(R.id.ButtonScrollLeft);
        Button buttonScrollRight = root.findViewById(R.id.ButtonScrollRight);

        int size = stamps.size();
        // Each arrow shows only when a neighbour exists. With three stamps, index 0 hides the left
        // arrow and index 2 hides the right, and a single stamp hides both. INVISIBLE keeps their
        // layout space so the dialog does not shift.
        if (position > 0) {
            buttonScrollLeft.setVisibility(View.VISIBLE);
        } else {
            buttonScrollLeft.setVisibility(View.INVISIBLE);
        }

        if (position < size - 1) {
            buttonScrollRight.setVisibility(View.VISIBLE);
        } else {
            buttonScrollRight.setVisibility(View.INVISIBLE);
        }

        // The index stays in range only because each arrow is hidden at its end of the list and
        // invisible views receive no clicks.
        buttonScrollLeft.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Decrements the stored index, shows that stamp and repeats the visibility
                        // checks for the new index.
                        int currentPosition = ((Integer) root.getTag()) - 1;
                        root.setTag(currentPosition);
                        StampRepository.Stamp stamp = stamps.get(currentPosition);
                        int id = StampRepository.STAMP_RES_IDS[stamp.setId][stamp.stampId];
                        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), id);
                        imageView.setImageBitmap(bitmap);
                        if (currentPosition > 0) {
                            buttonScrollLeft.setVisibility(View.VISIBLE);
                        } else {
                            buttonScrollLeft.setVisibility(View.INVISIBLE);
                        }

                        if (currentPosition < size - 1) {
                            buttonScrollRight.setVisibility(View.VISIBLE);
                        } else {
                            buttonScrollRight.setVisibility(View.INVISIBLE);
                        }

                    }
                });

        buttonScrollRight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Mirrors the left arrow, moving one step forward and re-evaluating both arrows.
                int currentPosition = ((Integer) root.getTag()) + 1;
                root.setTag(currentPosition);
                StampRepository.Stamp stamp = stamps.get(currentPosition);
                int id = StampRepository.STAMP_RES_IDS[stamp.setId][stamp.stampId];
                Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), id);
                imageView.setImageBitmap(bitmap);

                if (currentPosition > 0) {
                    buttonScrollLeft.setVisibility(View.VISIBLE);
                } else {
                    buttonScrollLeft.setVisibility(View.INVISIBLE);
                }

                if (currentPosition < size - 1) {
                    buttonScrollRight.setVisibility(View.VISIBLE);
                } else {
                    buttonScrollRight.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Taps outside the dialog do not dismiss it, so it closes through its buttons or a send.
        customDialog.setCanceledOnTouchOutside(false);
        customDialog.show();
        Tracker.getInstance().trackView("dialog", "send_icon");
    }

    /**
     * Schedules a reminder only when fewer than five stars are held and the collection is not
     * complete. The delay is five minutes per missing star: 2 stars give (5-2)*5 = 15 minutes, or
     * 900,000 ms. At 5 or more stars nothing is scheduled.
     */
    public static void scheduleGachaNotification(Context context) {
        int count = AppPrefs.getInstance().getGameGachaStar();
        if (count < 5) {
            if (StampRepository.getInstance().isCompleted()) {
                return;
            }
            // 5L makes the product a long before it is scaled to milliseconds.
            long pushTime = System.currentTimeMillis() + (5 - count) * 5L * 60 * 1000;
            new AlarmScheduler(context).schedule(0, pushTime, createGachaPendingIntent(context));
        }
    }

    /**
     * Writes the bitmap to tmp and sends its Uri as EXTRA_STREAM with type image/png. A non-null
     * packageName limits the intent to that app.
     */
    private static void shareImage(Activity activity, Bitmap bitmap, String baseName, String packageName) {
        String fileName = saveBitmapToTmp(activity.getApplicationContext(), bitmap, baseName);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");

        if (packageName != null) {
            intent.setPackage(packageName);
        }

        // setFlags replaces any existing flags; FLAG_ACTIVITY_NEW_TASK lets the target activity
        // start in its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(Intent.EXTRA_STREAM, getFileUri(activity.getApplicationContext(), fileName));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(activity.getApplicationContext(), "Miss!",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Offers the store page of another app: the positive button opens it and closes the dialog,
     * and the negative button only closes it.
     */
    public static void showSuggestDialog(Activity activity) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        CustomDialog customDialog = new CustomDialog(activity);

        View root = inflater.inflate(
                R.layout.dialog_suggest_linestampcreators, null);
        customDialog.setCustomView(root);

        root.findViewById(R.id.ButtonPositive).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityLauncher.openStorePage(
                                activity,
                                "org.garvivo.android.linestampcreators");
                        customDialog.cancel();
                    }
                });

        root.findViewById(R.id.ButtonNegative).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        customDialog.cancel();
                    }
                });

        customDialog.show();
    }
}
