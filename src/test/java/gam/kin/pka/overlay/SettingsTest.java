/*
 * Drives the settings screen in the Robolectric-run app with a paused main looper. Each test
 * starts MainActivity, waits until the lobby has finished loading, names the player and opens the
 * options, then presses widgets with synthetic touches placed at fractions of their size. The
 * finders walk the current screen's view tree depth-first, so an index picks widgets in child
 * order. The tests check that apply rebuilds the lobby with the chosen values, that a blank name
 * is refused, that back closes the screen and then asks to exit, that a picked picture is stored
 * square, and that the upgrade flag turns apply into a store link.
 */
package gam.kin.pka.overlay;

import static app.cardgame.MainActivityTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.cardgame.AppUtils;
import app.cardgame.Card;
import app.cardgame.GameBase;
import app.cardgame.MainActivity;
import app.game.widgets.CardPanel;
import app.game.widgets.InfoTile;
import app.game.widgets.ScrollPanel;
import app.game.widgets.SelectorView;
import app.game.widgets.Strings;
import gam.kin.pka.game.LobbyScreen;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SettingsTest {

    /**
     * Returns the activity so tests can press back or read the intents it starts. runUntil with a
     * condition that is never true just runs the looper for the given time, here 300 ms, which
     * lets the settings screen open.
     */
    private MainActivity start() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        runUntil(() -> AppUtils.rootView instanceof LobbyScreen && !AppUtils.rootView.loading, 10000);
        AppUtils.playerName = "Anna";
        AppUtils.rootView.openOptions();
        runUntil(() -> false, 300);
        assertTrue(AppUtils.rootView.currentScreen instanceof SettingsView);
        return activity;
    }

    /**
     * Pre-order: a matching group is added before its children, so index 0 is the outermost match,
     * then matches follow in child order.
     */
    private static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    /**
     * Throws IndexOutOfBoundsException when there are fewer than index + 1 matches, so a missing
     * widget fails the test at once.
     */
    private static <T extends View> T find(Class<T> type, int index) {
        return find(AppUtils.rootView.currentScreen, type, new ArrayList<>()).get(index);
    }

    // a touch at the share fx, fy of the view's size
    private static void tap(View view, float fx, float fy) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        // Coordinates are in the view's own space: on a view 200 wide, fx 0.9 gives x 180. The up
        // event is dated 50 ms after the down, and the 200 ms run afterwards lets posted clicks
        // settle.
        float x = view.getWidth() * fx, y = view.getHeight() * fy;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        runUntil(() -> false, 200);
    }

    /**
     * Returns null when no tile of that kind is on screen; tap would then throw a
     * NullPointerException on getWidth.
     */
    private static InfoTile button(int kind) {
        for (InfoTile tile : find(AppUtils.rootView.currentScreen, InfoTile.class, new ArrayList<>())) {
            if (tile.getKind() == kind) return tile;
        }
        return null;
    }

    @Test
    public void appliedPlayersLevelAndCardSetShapeTheNextGame() throws Exception {
        start();
        GameBase before = AppUtils.rootView;
        tap(find(CardPanel.class, 1), 0.1f, 0.5f);     // players: 2
        tap(find(CardPanel.class, 2), 0.9f, 0.5f);     // level: 3
        SelectorView cardSet = find(SelectorView.class, 1);
        tap(cardSet, 0.85f, 0.6f);                     // card set c
        // Touching at 0.85 of the width picks index 2; the same index must reach
        // AppUtils.cardSetIndex after apply.
        assertEquals(2, cardSet.selectedIndex);
        tap(button(3), 0.5f, 0.5f);
        // Apply replaces the root view, so waiting for a different instance that has finished
        // loading shows the lobby was rebuilt with the new settings.
        runUntil(() -> AppUtils.rootView != before && !AppUtils.rootView.loading, 5000);

        assertNotSame(before, AppUtils.rootView);
        assertTrue(AppUtils.rootView instanceof LobbyScreen);
        assertNull(AppUtils.rootView.currentScreen);
        assertEquals(2, AppUtils.playerCount);
        assertEquals(3, AppUtils.computerLevel);
        assertEquals(2, AppUtils.cardSetIndex);
        // two players: the person and the seat opposite
        assertTrue(AppUtils.handOne.occupied && AppUtils.handThree.occupied);
        assertFalse(AppUtils.handTwo.occupied || AppUtils.handFour.occupied);

        // a card of the person's hand draws its face from set c
        Card card = AppUtils.handOne.getView(0);
        Bitmap drawn = Bitmap.createBitmap(card.getWidth(), card.getHeight(), Bitmap.Config.ARGB_8888);
        card.draw(new Canvas(drawn));
        // The shadow bitmap's description records each drawable drawn into it; the trailing space
        // keeps value 1 from also matching drawable c10.
        assertTrue(shadowOf(drawn).getDescription().contains("drawable/c" + card.getValue() + " "));
    }

    @Test
    public void anEmptyNameIsRefused() throws Exception {
        start();
        GameBase before = AppUtils.rootView;
        find(EditText.class, 0).setText("  ");
        tap(button(3), 0.5f, 0.5f);
        // Two spaces count as an empty name: the toast appears, the settings screen stays and the
        // root view is the same instance.
        runUntil(() -> false, 1000);

        assertEquals(Strings.get(49), ShadowToast.getTextOfLatestToast());
        assertTrue(AppUtils.rootView.currentScreen instanceof SettingsView);
        assertTrue(before == AppUtils.rootView);
    }

    @Test
    public void backClosesTheSettingsThenAsksToExit() throws Exception {
        MainActivity activity = start();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();   // the first-start notice
        activity.onBackPressed();
        runUntil(() -> false, 300);
        assertNull(AppUtils.rootView.currentScreen);
        // The first back press only closes the settings screen; the latest dialog still being the
        // first-start notice shows that no exit dialog appeared yet.
        assertTrue(shown == ShadowAlertDialog.getLatestAlertDialog());

        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With no screen open, the second back press shows a new dialog titled with string 47.
        assertTrue(dialog != shown && dialog.isShowing());
        assertEquals(Strings.get(47), shadowOf(dialog).getTitle());
    }

    @Test
    public void aPickedPictureBecomesTheSquarePhoto() throws Exception {
        MainActivity activity = start();
        File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM + "/Camera");
        // mkdirs returns false for a folder that already exists, so this also asserts the folder
        // was new; the picker then lists just the one PNG written into it.
        assertTrue(dir.mkdirs());
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "a.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        tap(button(5), 0.5f, 0.5f);
        assertTrue(AppUtils.rootView.currentScreen instanceof PhotoPicker);

        ViewGroup list = (ViewGroup) find(ScrollPanel.class, 0).getChildAt(0);
        assertEquals(1, list.getChildCount());
        list.getChildAt(0).performClick();
        runUntil(() -> false, 300);

        // The 400 by 300 picture comes back from foto.png at photoSize on both sides, and after
        // the pick the settings screen is visible again.
        Bitmap photo = BitmapFactory.decodeFile(new File(activity.getFilesDir(), "foto.png").getPath());
        assertEquals(AppUtils.photoSize, photo.getWidth());
        assertEquals(AppUtils.photoSize, photo.getHeight());
        assertTrue(AppUtils.rootView.currentScreen instanceof SettingsView);
        assertTrue(AppUtils.rootView.currentScreen.getVisibility() == View.VISIBLE);
    }

    @Test
    public void withTheUpgradeFlagApplyOpensTheStorePageOnly() throws Exception {
        MainActivity activity = start();
        GameBase before = AppUtils.rootView;
        // The flag is a static field shared with later tests in the same JVM, so finally resets it
        // even when the tap throws.
        AppUtils.upgradeFlag_ = true;
        try {
            tap(button(3), 0.5f, 0.5f);
        } finally {
            AppUtils.upgradeFlag_ = false;
        }
        android.content.Intent intent = shadowOf(activity).getNextStartedActivity();
        // Apply only starts a view of the store page for this package; the root view and the
        // settings screen stay in place.
        assertEquals("market://details?id=" + activity.getPackageName(), intent.getDataString());
        assertTrue(before == AppUtils.rootView && AppUtils.rootView.currentScreen instanceof SettingsView);
    }
}
