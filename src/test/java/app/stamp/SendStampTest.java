/*
 * Robolectric tests of the send dialog that StampHelper.showSendIconDialog opens over a
 * three-stamp list in MainActivity. They press the dialog's buttons and check the intents the
 * shadow activity recorded. Sharing writes a PNG under the stamp directory's tmp folder, exposes
 * it as a content URI through FileProvider and moves the stamp to the front of the history. The
 * arrows page through the list, and the promo links to the store until its package is installed.
 * Two pieces of process-wide state are reset: the FileProvider root cache before each test and the
 * default locale after it.
 */
package app.stamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.garvivo.android.inuharikostamp.R;
import org.garvivo.android.inuharikostamp.ui.activity.MainActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SendStampTest {
    private final StampRepository repository = StampRepository.getInstance();
    /**
     * Dialog positions 0, 1 and 2 map to stamps (2,0), (2,4) and (7,9) in this order.
     */
    private final List<StampRepository.Stamp> stamps = Arrays.asList(
            repository.getStamp(2, 0), repository.getStamp(2, 4), repository.getStamp(7, 9));
    private final Locale defaultLocale = Locale.getDefault();
    /**
     * setup drives the activity through create, start and resume so it can host dialogs and start
     * activities.
     */
    private final Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Before
    public void clearFileProviderCache() {
        // FileProvider caches its roots statically, across the tests' temporary folders.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    @After
    public void restoreLocale() {
        // Locale.setDefault is global to the JVM, so the change made by japaneseDialogSendsToLine
        // would otherwise leak into later tests.
        Locale.setDefault(defaultLocale);
    }

    private View openDialog(int position, boolean finishCaller) {
        StampHelper.showSendIconDialog(activity, stamps, position, finishCaller);
        // The dialog is reached through its close button's root view, so callers can look up any
        // other control of the dialog layout.
        return ShadowDialog.getLatestDialog().findViewById(R.id.ButtonClose).getRootView();
    }

    @Test
    public void sendSharesThePngAndRecordsHistory() throws Exception {
        // Position 1 opens on (2,4); finishCaller false means the activity must stay open after
        // sending.
        View root = openDialog(1, false);
        root.findViewById(R.id.ButtonSend).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("image/png", intent.getType());
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The shared file is located by the URI's last path segment inside the tmp folder;
        // ImageIO.read returns null unless the file decodes as an image.
        File file = new File(StampHelper.getStampDirectory(activity) + "/tmp/" + uri.getLastPathSegment());
        assertNotNull(ImageIO.read(file));
        // Sending makes (2,4) the newest history entry, index 0.
        assertEquals(repository.getStamp(2, 4), repository.getStampAt(0));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());

        // With finishCaller true, sending also finishes the hosting activity.
        openDialog(0, true).findViewById(R.id.ButtonSend).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void japaneseDialogSendsToLine() {
        // A Japanese default locale makes the dialog offer the messenger button, whose intent must
        // target the package named below.
        Locale.setDefault(Locale.JAPAN);
        openDialog(0, false).findViewById(R.id.ButtonLine).performClick();

        assertEquals("jp.naver.line.android", shadowOf(activity).getNextStartedActivity().getPackage());
    }

    @Test
    public void arrowsStepThroughTheListAndHideAtItsEnds() {
        View root = openDialog(0, false);
        View left = root.findViewById(R.id.ButtonScrollLeft);
        View right = root.findViewById(R.id.ButtonScrollRight);
        // At position 0 the left arrow is hidden because nothing comes before the first stamp.
        assertEquals(View.INVISIBLE, left.getVisibility());

        right.performClick();
        assertEquals(View.VISIBLE, left.getVisibility());
        // Two steps right reach position 2, the last of three, so the right arrow hides.
        right.performClick();
        assertEquals(View.INVISIBLE, right.getVisibility());

        root.findViewById(R.id.ButtonSend).performClick();
        // Sending after paging shares the stamp now shown, (7,9), not the one the dialog opened
        // on.
        assertEquals(repository.getStamp(7, 9), repository.getStampAt(0));
    }

    @Test
    public void promoShowsUntilTheSuggestedAppIsInstalled() {
        // No suggested app is installed at first, so the promo image shows.
        View promo = openDialog(0, false).findViewById(R.id.ImageLineStampCreators);
        assertEquals(View.VISIBLE, promo.getVisibility());
        promo.performClick();
        // The promo opens a confirmation dialog; its positive button starts a view intent whose
        // data ends with the suggested package id.
        ShadowDialog.getLatestDialog().findViewById(R.id.ButtonPositive).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("org.garvivo.android.linestampcreators"));

        PackageInfo info = new PackageInfo();
        info.packageName = "org.garvivo.android.linestampcreators";
        // Registering the package with the shadow package manager makes it count as installed for
        // the next dialog.
        shadowOf(activity.getPackageManager()).installPackage(info);
        View root = openDialog(0, false);
        assertEquals(View.GONE, root.findViewById(R.id.ImageLineStampCreators).getVisibility());
        ViewGroup banner = root.findViewById(R.id.adView_container);
        // Once the promo is gone, the ad container shows with exactly one child view.
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(1, banner.getChildCount());
    }
}
