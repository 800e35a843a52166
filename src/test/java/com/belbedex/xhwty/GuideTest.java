/*
 * Drives the guide end to end under Robolectric in landscape. Each test starts MainActivity with
 * the extras the host sends, idles the main looper, and takes the newest view from the shadow
 * window manager as the overlay. Assertions read the overlay's counter text and check image, and
 * read saved choices back through SharedPref. ViewPageDialogUtils is a singleton shared across
 * starts, so a test removes its window before a later start whose overlay() must not find the
 * earlier one.
 */
package com.belbedex.xhwty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsalio.autoapp.R;
import com.selsalio.autoapp.view.ViewPageDialogUtils;
import com.uniapp.lib.utils.cache.SharedPref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class GuideTest {
    /**
     * An android.resource URI of one of the app's drawables, which the banner's setImageURI loads
     * without any network.
     */
    private static final String TIP = "android.resource://com.belbedex.xhwty/drawable/icon_check_no";
    private Activity activity;

    /** Starts the app as the host does and returns the guide's overlay, or null when none is shown. */
    private View start(String pkg, String version, String... tips) {
        // The selector is always "s", so the saved choice key for game.a is "game.a_s".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("pkg", pkg).putExtra("selector", "s").putExtra("tipsVersion", version)
                .putStringArrayListExtra("ingameTips", new ArrayList<>(Arrays.asList(tips)));
        activity = Robolectric.buildActivity(MainActivity.class, intent).create().get();
        // Idling runs work posted to the main looper before the windows are read.
        shadowOf(Looper.getMainLooper()).idle();
        return overlay();
    }

    private View overlay() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = windowManager.getViews();
        // Null when no window is attached; otherwise the last one added, which is the newest
        // overlay.
        return views.isEmpty() ? null : views.get(views.size() - 1);
    }

    private static String tipsText(View overlay) {
        return ((TextView) overlay.findViewById(R.id.tipsText)).getText().toString();
    }

    private static int checkImage(View overlay) {
        ImageView image = overlay.findViewById(R.id.gameTipCheckImage);
        // Gives the drawable resource the check image was made from, which tells the checked and
        // unchecked icons apart.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private void click(View overlay, int id) {
        overlay.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsTheGuideOnlyWhenThereAreTips() {
        View overlay = start("game.a", "1", TIP, TIP);
        assertNotNull(overlay.findViewById(R.id.banner_view_pager));
        assertEquals("1/2 下一步", tipsText(overlay));
        assertEquals(R.drawable.icon_check_no, checkImage(overlay));
        assertTrue(ShadowLog.getLogsForTag("ViewPageDialogUtils").stream()
                .anyMatch(log -> log.msg.equals("显示游戏浮窗 最终显示>> true")));

        // Without this the first overlay would still be attached, and overlay() would return it
        // instead of null.
        ViewPageDialogUtils.getInstance().removeWindowView();
        assertNull(start("game.a", "1"));
    }

    @Test
    public void pagingEndsWithAButtonThatClosesTheGuide() {
        View overlay = start("game.a", "1", TIP, TIP);
        // With two tips, one tap reaches the last page, whose label becomes a closing button; the
        // second tap removes the overlay.
        click(overlay, R.id.tipsText);
        assertEquals("我知道了", tipsText(overlay));
        click(overlay, R.id.tipsText);
        assertNull(overlay());
    }

    @Test
    public void closeButtonClosesTheGuide() {
        click(start("game.a", "1", TIP), R.id.gameTipCloseBtn);
        assertNull(overlay());
        ViewPageDialogUtils.getInstance().removeWindowView();
    }

    @Test
    public void checkedBoxSkipsThatGameUntilTheUserAsks() {
        View overlay = start("game.a", "1", TIP);
        // Taps toggle the box: checked, unchecked, checked again. The tap itself stores the
        // choice, before the guide is closed.
        click(overlay, R.id.gameTipCheck);
        assertEquals(R.drawable.icon_check_yes, checkImage(overlay));
        click(overlay, R.id.gameTipCheck);
        assertEquals(R.drawable.icon_check_no, checkImage(overlay));
        click(overlay, R.id.gameTipCheck);
        assertEquals("{\"game.a_s\":true}",
                SharedPref.getInstance(activity).getString("IN_GAME_SELECTOR_MAP_KEY", ""));
        click(overlay, R.id.gameTipCloseBtn);

        // The saved choice now hides the guide for game.a with selector "s".
        assertNull(start("game.a", "1", TIP));
        // The true flag shows it anyway, with the box checked; after the repeated call, a single
        // removeWindowView leaves no window.
        ViewPageDialogUtils.getInstance().showWindowGuideView(activity, true, "game.a", "s");
        ViewPageDialogUtils.getInstance().showWindowGuideView(activity, true, "game.a", "s");
        assertEquals(R.drawable.icon_check_yes, checkImage(overlay()));
        ViewPageDialogUtils.getInstance().removeWindowView();
        assertNull(overlay());
        // The choice is kept per game, so game.b is still shown.
        assertNotNull(start("game.b", "1", TIP));
    }

    @Test
    public void newTipsVersionClearsTheSavedChoices() {
        // No tips version is saved yet, so version "1" keeps this preloaded choice, and so does a
        // second start with "1"; only the change to "2" shows the guide again.
        SharedPref.getInstance(RuntimeEnvironment.getApplication())
                .putString("IN_GAME_SELECTOR_MAP_KEY", "{\"game.a_s\":true}");
        assertNull(start("game.a", "1", TIP));
        assertNull(start("game.a", "1", TIP));
        assertNotNull(start("game.a", "2", TIP));
    }

    @Test
    public void guideStaysInLandscapeAndGoesInPortrait() {
        View overlay = start("game.a", "1", TIP);
        assertNotNull(overlay);

        // Turning to portrait and running a layout pass is enough for the guide to take its
        // overlay down.
        RuntimeEnvironment.setQualifiers("port");
        overlay.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(overlay());
    }

    @Test
    public void isShowGameGuideViewFollowsTheTips() {
        // The flag follows the latest start: false with no tips, true with one.
        start("game.a", "1");
        assertFalse(ViewPageDialogUtils.getInstance().isShowGameGuideView());
        start("game.a", "1", TIP);
        assertTrue(ViewPageDialogUtils.getInstance().isShowGameGuideView());
    }
}
