/*
 * Hosts the game: onCreate puts a blank GameBase in AppUtils.rootView, loads saved settings and
 * statistics, asks for missing permissions, reads or creates a token, and then sizes the layout on
 * a worker thread that finally posts the lobby via showScreen. showScreen replaces the root view
 * in timed steps on the main looper. onStart shows a first-run notice and records the Bluetooth
 * state, which onStop uses after saving settings and releasing the current screen. The static game
 * and win counters are shared state that syncPreferences persists.
 */
package app.cardgame;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.game.widgets.Strings;
import app.game.widgets.VoicePlayer;
import gam.kin.pka.game.LobbyScreen;
import gam.kin.pka.crash.CrashReporter;
import gam.kin.pka.discovery.BluetoothLink;
import gam.kin.pka.discovery.PeerConnection;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends Activity {

    /**
     * Bluetooth adapter state seen in onStart; onStop uses it to decide between re-enabling the
     * adapter and restoring it. With no adapter it keeps its previous value, initially false.
     */
    private static boolean bluetoothWasOn = false;
    /**
     * Games played and won per mode and computer level, plus multiplayer; syncPreferences stores
     * and loads them and initScreenSizes reports win percentages from them.
     */
    public static int classicLevel1Games = 0;
    public static int classicLevel1Wins = 0;
    public static int classicLevel2Games = 0;
    public static int classicLevel2Wins = 0;
    public static int classicLevel3Games = 0;
    public static int classicLevel3Wins = 0;
    public static int classicMultiplayerGames = 0;
    public static int classicMultiplayerWins = 0;
    public static int transferLevel1Games = 0;
    public static int transferLevel1Wins = 0;
    public static int transferLevel2Games = 0;
    public static int transferLevel2Wins = 0;
    public static int transferLevel3Games = 0;
    public static int transferLevel3Wins = 0;
    public static int transferMultiplayerGames = 0;
    public static int transferMultiplayerWins = 0;

    /**
     * Derives every size from the shorter screen side on a new thread, then hands over to the main
     * thread to show the lobby. An exception in the sizing steps returns early, so the lobby is
     * not shown.
     */
    private void initScreenSizes() {
        new Thread() {
            @Override
            public void run() {

                try {
                    // Pauses 300 ms before reading the display size; an interrupt only shortens
                    // the wait.
                    Thread.sleep(300);
                } catch (InterruptedException ex) {}

                try {
                    Point size = new Point(0, 0);
                    getWindow().getWindowManager().getDefaultDisplay().getSize(size);

                    AppUtils.density = getResources().getDisplayMetrics().density;
                    // Example on a 1080 by 1920 screen: both sides exceed 320, so the text size is
                    // 1080 / 25 = 43 with integer division; a screen with a side of 320 or less
                    // divides by 23 instead.
                    AppUtils.baseTextSize = Math.min(size.x, size.y) / ((size.x > 320 && size.y > 320) ? 25 : 23);
                    AppUtils.buttonSize = Math.min(size.x, size.y)/10;
                    // The button size never drops below 35 dp: at density 3 the floor is 105 px,
                    // so 1080 / 10 = 108 is kept.
                    if (AppUtils.buttonSize < 35 * AppUtils.density/*dp*/) {
                        AppUtils.buttonSize = (int) (35 * AppUtils.density);
                    }

                    AppUtils.screenWidth = size.x;
                    AppUtils.screenHeight = size.y;
                } catch (Throwable ex) {
                    AppUtils.reportException("A_DI", ex);
                    return;
                }

				int buttonWidth = 0;
				try {
					// The card width is the shorter side divided by 5.4, so 1080 / 5.4 = 200 in
					// the example.
					buttonWidth = (int) ((AppUtils.screenWidth < AppUtils.screenHeight ? AppUtils.screenWidth : AppUtils.screenHeight) / 5.4);
				} catch (Throwable ex) {
					AppUtils.reportException("A_DI", ex);
					return;
				}
				
                try {
                    AppUtils.cardWidth = buttonWidth;
                    // Keeps the 125:197 card proportion: a width of 200 gives 39400 / 125 = 315,
                    // and the offset is half the height and width difference, (315 - 200) / 2 =
                    // 57.
                    AppUtils.cardHeight = AppUtils.cardWidth * 197 / 125;
                    AppUtils.rotatedCardOffset = (AppUtils.cardHeight - AppUtils.cardWidth) / 2;
					
					// Seventy percent of the card width, 140 for the example.
					AppUtils.photoSize = (int)(AppUtils.cardWidth * 0.7);
					
                    // Bitmaps load on this worker thread; on failure a log line and toast message
                    // 38 are sent and nothing further runs.
                    if (!AppUtils.loadBitmaps(MainActivity.this)) {
                        AppUtils.sendLog("__img", "A_DI", "SI");
                        AppUtils.showToast(38, 1);
                        return;
                    }
                    // Views may only be created and shown on the main thread, so the lobby and the
                    // rest are posted there.
                    new Handler(MainActivity.this.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                AppUtils.userId = (AppUtils.getBuildVariant() ==0 ? "pi_" : "ch_");
                                
                                // A failure to install the crash reporter is ignored so the lobby
                                // still appears.
                                try {
                                    CrashReporter.install(MainActivity.this);
                                } catch (Throwable ex) {}
                                
                                // The current root is still the blank GameBase from onCreate;
                                // showScreen shuts it down and swaps in the lobby after its
                                // delays.
                                showScreen(new LobbyScreen(MainActivity.this), AppUtils.buildShuffledCode());
                                
                                VoicePlayer.playHello();
                                
                                // Each percentage is sent only after more than 20 games, otherwise
                                // 0; for example 12 wins in 30 games sends 100 * 12 / 30 = 40.
                                // Values are joined by ^ with a trailing one, classic levels 1 to
                                // 3 and multiplayer first, then the same for transfer.
                                AppUtils.sendLog("log", "a1", AppUtils.playerName + "^" +
                                    (classicLevel1Games > 20 ? (100 * classicLevel1Wins / classicLevel1Games) : "0" ) + "^" +
                                    (classicLevel2Games > 20 ? (100 * classicLevel2Wins / classicLevel2Games) : "0" ) + "^" +
                                    (classicLevel3Games > 20 ? (100 * classicLevel3Wins / classicLevel3Games) : "0" ) + "^" +
                                    (classicMultiplayerGames > 20 ? (100 * classicMultiplayerWins / classicMultiplayerGames) : "0" ) + "^" +
                                    (transferLevel1Games > 20 ? (100 * transferLevel1Wins / transferLevel1Games) : "0" ) + "^" +
                                    (transferLevel2Games > 20 ? (100 * transferLevel2Wins / transferLevel2Games) : "0" ) + "^" +
                                    (transferLevel3Games > 20 ? (100 * transferLevel3Wins / transferLevel3Games) : "0" ) + "^" +
                                    (transferMultiplayerGames > 20 ? (100 * transferMultiplayerWins / transferMultiplayerGames) : "0" ) + "^");
                            } catch (Throwable ex) {
                                AppUtils.reportException("A_DI2", ex);
                            }
                        }
                    });
                } catch (Throwable ex) {
                    AppUtils.reportException("A_DI", ex);
                }
            }
        }.start();
    }

    /**
     * With save true this writes every setting and counter; with false it reads them back. The key
     * strings are the stored format, so renaming one loses the saved value. Keys do not match
     * fields by name: "G.gender" holds playerMale. An exception stops a load midway and leaves
     * the later fields unchanged.
     */
    private void syncPreferences(boolean save) {
        SharedPreferences savedData;
        try {
            // getPreferences is private to this activity and separate from the localPreferences
            // file used in onStart.
            savedData = getPreferences(MODE_PRIVATE);
            if (save) {
                SharedPreferences.Editor edit = savedData.edit();
                edit.putString("G.name", AppUtils.playerName);
                edit.putString("G.servDs", AppUtils.primaryHost);
                edit.putString("G.server", AppUtils.backupHost);
                edit.putInt("G.upgrade", (AppUtils.upgradeFlag_ ? 1 : 0));

                edit.putInt("La.la", Strings.language);

                edit.putInt("G.mode", AppUtils.linkType);
                edit.putInt("G.layout", AppUtils.sortMode);
                edit.putInt("G.igrokov", AppUtils.playerCount);
                edit.putInt("G.level", AppUtils.computerLevel);
                edit.putInt("G.stol", AppUtils.backgroundIndex);
                edit.putInt("G.cset", AppUtils.cardSetIndex);
                edit.putInt("G.fast", AppUtils.speed);
                edit.putInt("G.gender", (AppUtils.playerMale ? 1 : 0));
                edit.putInt("G.sound", (AppUtils.soundEnabled ? 1 : 0));
                edit.putInt("G.perevod", (AppUtils.transferMode ? 1 : 0));
                edit.putInt("G.dvadva", (AppUtils.teamMode ? 1 : 0));

                edit.putInt("G.cla1g", classicLevel1Games);
                edit.putInt("G.cla1w", classicLevel1Wins);
                edit.putInt("G.cla2g", classicLevel2Games);
                edit.putInt("G.cla2w", classicLevel2Wins);
                edit.putInt("G.cla3g", classicLevel3Games);
                edit.putInt("G.cla3w", classicLevel3Wins);
                edit.putInt("G.claMg", classicMultiplayerGames);
                edit.putInt("G.claMw", classicMultiplayerWins);

                edit.putInt("G.per1g", transferLevel1Games);
                edit.putInt("G.per1w", transferLevel1Wins);
                edit.putInt("G.per2g", transferLevel2Games);
                edit.putInt("G.per2w", transferLevel2Wins);
                edit.putInt("G.per3g", transferLevel3Games);
                edit.putInt("G.per3w", transferLevel3Wins);
                edit.putInt("G.perMg", transferMultiplayerGames);
                edit.putInt("G.perMw", transferMultiplayerWins);

                // apply writes to disk in the background, so onStop does not wait for it.
                edit.apply();
            } else {
                // On load a missing name becomes empty, while missing host keys keep the hosts'
                // current values.
                AppUtils.playerName = savedData.getString("G.name", "");
                AppUtils.primaryHost = savedData.getString("G.servDs", AppUtils.primaryHost);
                AppUtils.backupHost = savedData.getString("G.server", AppUtils.backupHost);
                // Stored flags are 1 or 0; upgrade accepts any positive number, the later flags
                // only exactly 1.
                AppUtils.upgradeFlag_ = (savedData.getInt("G.upgrade", 0) > 0);

                Strings.language = savedData.getInt("La.la", -1);
                // A language outside 0 to 27, including the -1 returned when nothing is stored,
                // falls back to a guess from the device country.
                if (Strings.language < 0 || Strings.language > 27) {
                    Strings.language = guessLanguageFromCountry();
                }

                AppUtils.linkType = savedData.getInt("G.mode", 0);
                // Each numeric setting below is checked against its range and reset to its default
                // when outside it, so a stored speed of 7 becomes 1; the card set allows only 0 to
                // 2.
                if (AppUtils.linkType < 0 || AppUtils.linkType > 3) {
                    AppUtils.linkType = 0;
                }

                AppUtils.sortMode = savedData.getInt("G.layout", 0);
                if (AppUtils.sortMode < 0 || AppUtils.sortMode > 1) {
                    AppUtils.sortMode = 0;
                }

                AppUtils.playerCount = savedData.getInt("G.igrokov", 4);
                if (AppUtils.playerCount < 2 || AppUtils.playerCount > 4) {
                    AppUtils.playerCount = 4;
                }

                AppUtils.computerLevel = savedData.getInt("G.level", 1);
                if (AppUtils.computerLevel < 1 || AppUtils.computerLevel > 3) {
                    AppUtils.computerLevel = 1;
                }

                AppUtils.backgroundIndex = savedData.getInt("G.stol", 1);
                if (AppUtils.backgroundIndex < 0 || AppUtils.backgroundIndex > 3) {
                    AppUtils.backgroundIndex = 1;
                }

                AppUtils.cardSetIndex = savedData.getInt("G.cset", 0);
                if (AppUtils.cardSetIndex < 0 || AppUtils.cardSetIndex >= 3) {
                    AppUtils.cardSetIndex = 0;
                }

                AppUtils.speed = savedData.getInt("G.fast", 1);
                if (AppUtils.speed < 1 || AppUtils.speed > 5) {
                    AppUtils.speed = 1;
                }

                // Gender and sound default to 1 when missing, transfer and team modes to 0.
                AppUtils.playerMale = (savedData.getInt("G.gender", 1) == 1);
                AppUtils.soundEnabled = (savedData.getInt("G.sound", 1) == 1);
                AppUtils.transferMode = (savedData.getInt("G.perevod", 0) == 1);
                AppUtils.teamMode = (savedData.getInt("G.dvadva", 0) == 1);

                // The counters get no range check and default to 0.
                classicLevel1Games = savedData.getInt("G.cla1g", 0);
                classicLevel1Wins = savedData.getInt("G.cla1w", 0);
                classicLevel2Games = savedData.getInt("G.cla2g", 0);
                classicLevel2Wins = savedData.getInt("G.cla2w", 0);
                classicLevel3Games = savedData.getInt("G.cla3g", 0);
                classicLevel3Wins = savedData.getInt("G.cla3w", 0);
                classicMultiplayerGames = savedData.getInt("G.claMg", 0);
                classicMultiplayerWins = savedData.getInt("G.claMw", 0);

                transferLevel1Games = savedData.getInt("G.per1g", 0);
                transferLevel1Wins = savedData.getInt("G.per1w", 0);
                transferLevel2Games = savedData.getInt("G.per2g", 0);
                transferLevel2Wins = savedData.getInt("G.per2w", 0);
                transferLevel3Games = savedData.getInt("G.per3g", 0);
                transferLevel3Wins = savedData.getInt("G.per3w", 0);
                transferMultiplayerGames = savedData.getInt("G.perMg", 0);
                transferMultiplayerWins = savedData.getInt("G.perMw", 0);
            }
        } catch (Throwable ex) {
            AppUtils.logDebug("A_Pr", ex.getMessage());
        }
    }

    /**
     * Sets userSuffix to an identifier kept in a file named tmi at the root of external storage.
     * It starts as 8 random letters; if the file exists its first line replaces them, otherwise
     * the letters are written to it. Any read or write failure turns the current suffix into 00
     * plus its remaining characters in lower case, so AbCdEfGh becomes 00cdefgh.
     */
    private void loadOrCreateToken() {
        try {
            // Reset first, so a failure before the letters are built leaves an empty suffix.
            AppUtils.userSuffix = "";
            String letters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                // Math.random() is below 1, so the index is always 0 to 51.
                sb.append(letters.charAt((int) (Math.random() * 52)));
            }
            AppUtils.userSuffix = sb.toString();
            boolean writeNew = false;

            java.io.File tokenFile = new java.io.File(android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/tmi");
            boolean exists = tokenFile.exists();

            try {
                if (exists) {
                    BufferedReader reader = new BufferedReader(new FileReader(tokenFile));
                    AppUtils.userSuffix = reader.readLine();
                    reader.close();
                } else {
                    writeNew = true;
                }
                if (writeNew) {
                    // Opened with append false, so any old content is replaced.
                    FileWriter writer = new FileWriter(tokenFile, false);
                    writer.write(AppUtils.userSuffix, 0, AppUtils.userSuffix.length());
                    writer.close();
                }
            } catch (Throwable e) {
                AppUtils.userSuffix = "00" + AppUtils.userSuffix.substring(2).toLowerCase();
            }

        } catch (Throwable ex) {
            AppUtils.logDebug("A_Gi", ex.getMessage());
        }
    }

    /**
     * Reads the permissions declared in the manifest, keeps those not yet granted and requests
     * them all in one call with request code 1. A failure while checking one permission only skips
     * that permission.
     */
    private void requestMissingPermissions() {
        try {
            String packageName = getPackageName();
            PackageInfo info =
                getPackageManager().getPackageInfo
                    (packageName, PackageManager.GET_PERMISSIONS);
            String[] requestedPermissions = info.requestedPermissions;
            List<String> permissionList = new ArrayList<>();
            // requestedPermissions is null when the manifest declares none.
            if (requestedPermissions != null) {
                for (String permission : requestedPermissions) {
                    try {
                        if ((ContextCompat.checkSelfPermission(getApplicationContext(), permission)) != PackageManager.PERMISSION_GRANTED) {
                             permissionList.add(permission);
                        }
                    } catch (Throwable ex) {}
                }
            }
            if (permissionList.size() > 0) {
                ActivityCompat.requestPermissions(MainActivity.this,
                        permissionList.toArray(new String[permissionList.size()]), 1);
            }
        } catch (Throwable ex) {
            AppUtils.logDebug("A_Gp", ex.getMessage());
        }
    }

    /**
     * Maps the two-letter country of the default locale to a language index; countries that share
     * a language share an index, so PT and BR give 19 and ES and MX give 21. Unlisted countries
     * and errors give 0.
     */
    private int guessLanguageFromCountry() {
        try {
            String countryCode = Locale.getDefault().getCountry();
            if (countryCode.compareTo("RU") == 0) {
                return 24;
            }
            if (countryCode.compareTo("UA") == 0) {
                return 1;
            }
            if (countryCode.compareTo("BY") == 0) {
                return 2;
            }
            if (countryCode.compareTo("KZ") == 0) {
                return 3;
            }
            if (countryCode.compareTo("LV") == 0) {
                return 15;
            }
            if (countryCode.compareTo("LT") == 0) {
                return 16;
            }
            if (countryCode.compareTo("EE") == 0) {
                return 7;
            }
            if (countryCode.compareTo("HR") == 0) {
                return 5;
            }
            if (countryCode.compareTo("CZ") == 0) {
                return 4;
            }
            if (countryCode.compareTo("DK") == 0) {
                return 6;
            }
            if (countryCode.compareTo("FI") == 0) {
                return 8;
            }
            if (countryCode.compareTo("FR") == 0) {
                return 9;
            }
            if (countryCode.compareTo("DE") == 0) {
                return 10;
            }
            if (countryCode.compareTo("GR") == 0) {
                return 11;
            }
            if (countryCode.compareTo("HU") == 0) {
                return 12;
            }
            if (countryCode.compareTo("IS") == 0) {
                return 13;
            }
            if (countryCode.compareTo("IT") == 0) {
                return 14;
            }
            if (countryCode.compareTo("NL") == 0) {
                return 17;
            }
            if (countryCode.compareTo("PL") == 0) {
                return 18;
            }
            if (countryCode.compareTo("SI") == 0) {
                return 20;
            }
            if (countryCode.compareTo("SE") == 0) {
                return 22;
            }
            if (countryCode.compareTo("TH") == 0) {
                return 23;
            }
            if (countryCode.compareTo("CN") == 0) {
                return 25;
            }
            if (countryCode.compareTo("JP") == 0) {
                return 26;
            }
            if (countryCode.compareTo("KR") == 0) {
                return 27;
            }
            if (countryCode.compareTo("PT") == 0) {
                return 19;
            }
            if (countryCode.compareTo("BR") == 0) {
                return 19;
            }
            if (countryCode.compareTo("ES") == 0) {
                return 21;
            }
            if (countryCode.compareTo("MX") == 0) {
                return 21;
            }
        } catch (Throwable ex) {
            AppUtils.logDebug("A_Sl", ex.getMessage());
        }
        return 0;
    }

    /**
     * Swaps the root view in three steps on the main looper: at once the current inner screen is
     * deactivated, after 300 ms the popup, and after 600 ms the old root is shut down, removed and
     * replaced, and the new one loads with reason. A null screen is ignored. The first two steps
     * are queued only when a root exists at call time, but they read AppUtils.rootView when they
     * run, which is still the old root because the swap waits until 600 ms.
     */
    public void showScreen(final GameBase screen, final String reason) {
        if (screen == null) {
            return;
        }

        if (AppUtils.rootView != null) {
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (AppUtils.rootView.currentScreen != null) {
                            AppUtils.rootView.currentScreen.setActive(false);
                        }
                    } catch (Throwable ex) {
                        AppUtils.logDebug("A_Ng3", ex.getMessage());
                    }
                }
            });

            new Handler(getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (AppUtils.rootView.popupScreen != null) {
                            AppUtils.rootView.popupScreen.setActive(false);
                        }
                    } catch (Throwable ex) {
                        AppUtils.logDebug("A_Ng2", ex.getMessage());
                    }
                }
            }, 300);

        }
        new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (AppUtils.rootView != null) {
                        AppUtils.rootView.shutdown();
                        ViewParent parent = AppUtils.rootView.getParent();
                        if (parent != null) {
                            ((ViewGroup) parent).removeView(AppUtils.rootView);
                            AppUtils.rootView = null;
                        }
                    }
                    // Assigned before setContentView and load, so anything they trigger through
                    // AppUtils already sees the new root.
                    AppUtils.rootView = screen;
                    MainActivity.this.setContentView(AppUtils.rootView);
                    AppUtils.rootView.load(reason);
                } catch (Throwable e) {
                    AppUtils.logDebug("A_Ng", e.getMessage());
                }
            }
        }, 600);
    }

    /**
     * Handles only request code 160760: result code 600 makes the current inner screen, which must
     * be a BluetoothLink, start hosting and discovering. A NullPointerException is dropped
     * silently, while other exceptions, such as a failed cast, and errors are logged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == 160760) {
                if (resultCode == 600 && AppUtils.rootView != null && AppUtils.rootView.currentScreen != null) {
                    ((BluetoothLink) AppUtils.rootView.currentScreen).setHosting(true);
                    ((BluetoothLink) AppUtils.rootView.currentScreen).setDiscovering(true);
                }
                return;
            }
        } catch (Exception ex) {
            if (ex instanceof NullPointerException) {
                return;
            }
            AppUtils.logDebug("A_Re", ex.getMessage());
        } catch (Error error) {
            AppUtils.logDebug("A_Rs", error.getMessage());
        }
    }

    /**
     * The current root may consume the back press; otherwise a confirmation dialog appears, its
     * icon chosen by build variant, whose negative button only closes it. Confirming marks the
     * root as exiting, plays the goodbye voice, then runs the default back handling and finishes.
     */
    @Override
    public void onBackPressed() {
        if (AppUtils.rootView != null && AppUtils.rootView.handleBack()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setIcon(AppUtils.getBuildVariant() == 1 ? R.drawable.ico_chi : R.drawable.ico_pik)
                .setTitle(Strings.get(47))
                .setNegativeButton(Strings.get(23), null)
                .setPositiveButton(Strings.get(22), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            AppUtils.rootView.exiting = true;
                            VoicePlayer.playGoodbye();
                            MainActivity.super.onBackPressed();
                            MainActivity.this.finish();
                        } catch (Throwable ex) {
                            AppUtils.logDebug("A_Bp2", ex.getMessage());
                        }
                    }
                })
                .create().show();
    }

    /**
     * The blank root must exist before showScreen later replaces it, and settings must be loaded
     * before initScreenSizes, whose posted step logs the name and counters. requestPermissions
     * returns without waiting for the user, so loadOrCreateToken runs with whatever grants exist
     * at that moment.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            AppUtils.rootView = new GameBase(this, 0, 0);
            AppUtils.rootView.active = true;
            setContentView(AppUtils.rootView);
            
            syncPreferences(false);
            
            requestMissingPermissions();
            loadOrCreateToken();
            initScreenSizes();
		} catch (Throwable ex) {
            AppUtils.reportException("A_Cr", ex);
        }
    }

    /**
     * Shuts down the root and closes every peer socket before the default teardown.
     */
    @Override
    public void onDestroy() {
        try {
            AppUtils.rootView.shutdown();
            PeerConnection.closeAllSockets();
            System.runFinalization();
            super.onDestroy();
        } catch (Throwable ex) {
            AppUtils.logDebug("A_De", ex.getMessage());
        }
    }

    /**
     * The notice appears on each start until Close is pressed, which stores isFirstRun as false in
     * the separate localPreferences file; dismissing it another way leaves the flag set.
     */
    @Override
    protected void onStart() {
        try {
            super.onStart();
            final SharedPreferences prefs = getSharedPreferences("localPreferences", MODE_PRIVATE);
            if (prefs.getBoolean("isFirstRun", true)) {
                new AlertDialog.Builder(this)
                        .setTitle("Cookies")
                        .setMessage("We use device identifiers to personalise content and ads, to provide social media features and to analyse our traffic. We also share such identifiers and other information from your device with our social media, advertising and analytics partners.")
                        .setNeutralButton("Close", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    prefs.edit().putBoolean("isFirstRun", false).apply();
                                } catch (Throwable ex) {
                                    AppUtils.logDebug("A_St2", ex.getMessage());
                                }
                            }
                        }).show();
            }
            // Records whether Bluetooth is on at this start for onStop to compare against.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                bluetoothWasOn = adapter.isEnabled();
            }
            AppUtils.variantCode = 4;
        } catch (Throwable ex) {
        AppUtils.logDebug("A_St", ex.getMessage());
        }
    }

    /**
     * Settings are saved first, so they are stored even if releasing the screen throws;
     * super.onStop sits in finally so it runs in every case.
     */
    @Override
    protected void onStop() {
        try {
            syncPreferences(true);

            // Releases and detaches only the inner screen; the root view itself stays in place.
            if (AppUtils.rootView.currentScreen != null) {
                AppUtils.rootView.currentScreen.release();
                AppUtils.rootView.removeView(AppUtils.rootView.currentScreen);
                AppUtils.rootView.currentScreen = null;
            }

            // If Bluetooth was on at start and is now off, it is switched back on; otherwise the
            // adapter gets its own name back.
            if (bluetoothWasOn) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter != null && !adapter.isEnabled()) {
                    adapter.enable();
                }
            } else {
                BluetoothLink.restoreAdapter();
            }
        } catch (Throwable ex) {
            AppUtils.logDebug("A_Sp", ex.getMessage());
        } finally {
            super.onStop();
        }
    }
}
