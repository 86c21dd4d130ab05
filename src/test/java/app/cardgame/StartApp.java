/*
 * Renders the start-up screen for inspection. It applies the optional locale and server settings,
 * starts MainActivity, draws the resulting decor view into a PNG and prints the visible texts to
 * standard output. The settings go into the private preferences file named MainActivity, the same
 * file that Activity.getPreferences opens for this activity. They must be written before the
 * activity is built so that its start-up reads them.
 */
package app.cardgame;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import app.game.widgets.InfoTile;
import app.game.widgets.Strings;
import gam.kin.pka.game.LobbyScreen;

/**
 * The start: launches MainActivity under Robolectric (the host of this Android code here), runs it
 * until the table is dealt, saves the screen as start.png in the build folder and prints the
 * visible texts. Options (system properties, see README): app.backupHost and app.primaryHost are
 * stored as the saved settings G.server and G.servDs before the start; app.locale (e.g. de-DE)
 * sets the device locale.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        String locale = System.getProperty("app.locale", "");
        if (locale.length() > 0) {
            // The default locale is set before the activity exists, so the app picks its language
            // from it during start-up.
            Locale.setDefault(Locale.forLanguageTag(locale));
        }
        Context context = RuntimeEnvironment.getApplication();
        android.content.SharedPreferences.Editor saved = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit();
        if (System.getProperty("app.backupHost", "").length() > 0) saved.putString("G.server", System.getProperty("app.backupHost"));
        if (System.getProperty("app.primaryHost", "").length() > 0) saved.putString("G.servDs", System.getProperty("app.primaryHost"));
        saved.apply();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityTest.runUntil(() -> AppUtils.rootView instanceof LobbyScreen && !AppUtils.rootView.loading, 15000);
        // The condition never holds, so this always waits the full 2 s, letting late answers and
        // redraws settle before the screenshot.
        MainActivityTest.runUntil(() -> false, 2000);

        View root = activity.getWindow().getDecorView();
        // Under the w360dp-h640dp-xhdpi qualifiers the decor view measures 720x1280 pixels (360 by
        // 640 dp at density 2), and the bitmap takes that size.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // app.out defaults to target, and the folder must already exist because FileOutputStream
        // does not create directories.
        File png = new File(System.getProperty("app.out", "target"), "start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect here.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: " + png.getAbsolutePath());
        // Column 0 of the current language's row holds the language code, as StringsTest's check
        // for de relies on.
        System.out.println("Root view: " + AppUtils.rootView.getClass().getSimpleName() + ", language " + Strings.table[Strings.language][0]);
        printTexts(root);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + org.robolectric.Shadows.shadowOf(dialog).getTitle() + " - " + org.robolectric.Shadows.shadowOf(dialog).getMessage());
        }
    }

    /**
     * Walks the view tree depth first; an invisible or gone view is skipped along with all its
     * children. InfoTile labels come from Strings.get of the tile's kind rather than from a
     * TextView, so they are printed separately as buttons.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Text: " + ((TextView) view).getText());
        }
        if (view instanceof InfoTile && Strings.get(((InfoTile) view).getKind()).length() > 0) {
            System.out.println("Button: " + Strings.get(((InfoTile) view).getKind()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
