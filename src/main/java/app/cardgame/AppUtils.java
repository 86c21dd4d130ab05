/*
 * Shared static state and helpers for a four-seat card game on Android: screen and card geometry,
 * seat roles, the trump suit, the 36 card objects and hands, and the bitmaps that loadBitmaps
 * fills once at start-up. A family of create* factories builds views on rootView's context,
 * attaches each to an optional owner, and sets layout params that match the owner's layout type.
 * Table rules (findSlotFor, hasPairedCards) read cardsOnTable, where even slots hold attack cards
 * and the next odd slot holds the card covering them. Diagnostics go through sendLog, which runs
 * each report on its own thread, calls fetchServer, and may apply a server reply that rewrites
 * hosts and ad settings. rootView must be set before most methods run; without it they fail inside
 * their catch blocks and return null, false or -1.
 */
package app.cardgame;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import gam.kin.pka.game.ItemCatalog;
import app.game.widgets.ImageLabelRow;
import app.game.widgets.GameControls;
import app.game.widgets.InfoTile;
import app.game.widgets.SelectableImageView;
import app.game.widgets.BoardView;
import app.game.widgets.ProgressView;
import app.game.widgets.ScrollPanel;
import app.game.widgets.SelectorView;
import app.game.widgets.CardPanel;
import app.game.widgets.Strings;
import app.game.widgets.TextInputField;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings({"WeakerAccess", "unused", "CharsetObjectCanBeUsed", "SuspiciousNameCombination", "SuspiciousIndentAfterControlStatement"})
public final class AppUtils
{
    // Screen size in pixels; loadBackground asks for the larger of the two so the background
    // covers either orientation.
    public static int screenWidth, screenHeight;

    // One of eight frame pieces drawn by drawFrame; all are decoded unscaled in loadBitmaps, and
    // drawFrame skips any that are still null.
    private static Bitmap frameBottomRight;

    // Play-area bounds and button size in pixels, shared with layout code elsewhere.
    public static int playAreaLeft, buttonSize, playAreaRight, playAreaTop, playAreaBottom;
    // Card size is the decode target for the card back in loadCardBack; photoSize is the square
    // decode target for the two default player photos.
    public static int cardWidth, cardHeight, rotatedCardOffset, photoSize, unacknowledgedPeers;
    // Seat roles use seats 1 to 4 and trumpSuit uses suits 0 to 3; they change only through the
    // range-checked setters further down.
    private static int addingSeat, attackerSeat, defenderSeat, trumpSuit, ownSeat, pageSlotF;

    // Default portraits, picked by a seat's male flag (see isMale).
    public static Bitmap photoMale, photoFemale;

    private static Bitmap frameTopLeft;
    private static Bitmap frameTop;
    private static Bitmap frameTopRight;
    private static Bitmap frameLeft;
    private static Bitmap frameRight;
    private static Bitmap frameBottomLeft;
    private static Bitmap frameBottom;

    // Audio file paths are built once when the class loads, from the external storage root at that
    // moment.
    public static final String receivedAudioFile = Environment
            .getExternalStorageDirectory().getAbsolutePath() + "/auin.mp3";
    public static final String recordedAudioFile = Environment
            .getExternalStorageDirectory().getAbsolutePath() + "/auou.mp3";

    // Indexed by card value 0 to 35; loadBitmaps creates every entry, so callers may look up a
    // card by its value.
    public static final Card[] cards=new Card[36];

    // Slots 0 to 3 hold the four suit icons, and slot 4 holds the card back that loadCardBack
    // replaces.
    static final Bitmap suitBitmaps[] = new Bitmap[5];

    // Cards not yet dealt.
    public static final CardHand talon = new CardHand();
    // Table layout by slot: 0, 2, 4 and 6 hold attack cards, and 1, 3, 5 and 7 hold the card that
    // covers the attack just before it.
    public static final CardHand cardsOnTable = new CardHand();

    // One hand per seat; getGroup maps seat numbers 1 to 4 to these four objects, and setupSlot
    // marks each as occupied and sets its gender.
    public static final FlowLayout handOne = new FlowLayout(1);
    public static final FlowLayout handTwo = new FlowLayout(2);
    public static final FlowLayout handThree = new FlowLayout(3);
    public static final FlowLayout handFour = new FlowLayout(4);

    public static int speed = 1;

    // Hosts can be replaced at run time by a successful log reply in sendLog; fetchServer always
    // uses backupHost.
    public static String primaryHost = "game-server.example";
    public static String backupHost = "api-server.example";
    public static String userSuffix = "";

    public static String playerName = "";
    public static String userId = "";
    // Replaced by the fourth field of a log reply when that field is longer than four characters;
    // sendLog reads its ninth character.
    public static String adUnitId = "adMob_2_1";

    public static float spacing = 0.0F;
    // Set from a log reply and saved to preferences as G.upgrade.
    public static boolean upgradeFlag_ = false;
    public static boolean playerMale = true;
    public static boolean soundEnabled = true;
    public static boolean transferMode = false;
    public static boolean teamMode = false;
    // Text size in pixels; views set it as baseTextSize/density in dip, and suit icons are decoded
    // at 0.8 times this value.
    public static int baseTextSize = 0;

    public static int linkType = 0;
    public static int sortMode = 0;
    // 1 to 3 select a background image in loadBackground; any other value leaves no background.
    public static int backgroundIndex = 1;
    // 1 and 2 pick the two alternate card backs in loadCardBack; any other value uses the default
    // back.
    public static int cardSetIndex = 0;
    public static int computerLevel = 1;
    public static int playerCount = 4;
    // Written into buildShuffledCode as a single field; a one-digit value keeps that code at the
    // expected length of 78.
    public static int variantCode = 4;
    public static int throwInsLeft = 0;

    // Root game view; its context is used for nearly every view, preference, toast and network
    // call, so it must be set before these helpers run.
    public static GameBase rootView = null;
    public static ItemCatalog storeHolder = null;
    // Counter sent with every request as the ind parameter; AtomicInteger keeps values distinct
    // across sendLog's worker threads.
    private static final AtomicInteger requestIndex = new AtomicInteger();
    // Display density; used as pixels per dp for padding and frame insets and as the divisor that
    // turns baseTextSize into dip.
    public static float density = 0.0F;
    // Current background; loadBackground recycles it before loading a replacement.
    public static Bitmap backgroundBitmap=null;

    public static Object linkOne = null, linkTwo = null, linkThree = null, linkFour = null;

    // Finds the power-of-two sample size that keeps both decoded sides at or above the request.
    // Example: a 4000x3000 image asked for at 500x500 gives halves 2000x1500, and the loop goes 1,
    // 2, 4, stopping when 2000/4 equals 500, so the result is 4 and the decode is 1000x750.
    private static int calculateSampleSize(BitmapFactory.Options options,
                                           int reqWidth, int reqHeight)
    {
        try {
            int height = options.outHeight;
            int width = options.outWidth;
            int inSampleSize = 1;

            // Images already within the requested size keep sample size 1, so small images are
            // never reduced.
            if (height > reqHeight || width > reqWidth) {
                int halfHeight = height / 2;
                int halfWidth = width / 2;

                // Both halved sides must stay larger than the request, so the loop stops as soon
                // as one side would fall to or below it.
                while (halfHeight / inSampleSize > reqHeight
                        && halfWidth / inSampleSize > reqWidth) {
                    inSampleSize *= 2;
                }
            }

            return inSampleSize;
        }
        catch (Throwable e)
        {
            logDebug("GIS", e.getMessage());
        }
        // Reached only after an exception; callers pass this value on as inSampleSize unchanged.
        return -1;
    }

    // Returns the odd table slot where the given card can cover an attack, or -1 when none fits.
    // Same-suit attacks are tried first and need a higher value; a trump can then cover the first
    // uncovered non-trump attack. Example: slots 0 and 1 are filled, slot 2 holds an uncovered
    // attack of the card's suit with a lower value, so the result is 3.
    public static int findSlotFor(Card card)
    {
        try {
            // While the defender is taking the cards, nothing can be covered.
            if (rootView.taking) return -1;

            int count = cardsOnTable.countCards();
            // The table must hold between two and seven cards; an empty, single-card or full table
            // gives -1.
            if (count < 2) return -1;
            if (count > 7) return -1;

            int suit = ItemCatalog.suitOf(card.getValue());

            for (int v=0;v<8;v+=2) {
                Card attack = cardsOnTable.getCard(v);
                // Attack cards fill even slots from the start, so the first empty one ends the
                // scan.
                if (attack == null) break;
                if (cardsOnTable.getCard(v + 1) != null) continue;
                int attackSuit = ItemCatalog.suitOf(attack.getValue());
                if (suit != attackSuit) continue;
                // Compares raw card values, so this relies on values within one suit rising with
                // rank.
                if (card.getValue() > attack.getValue()) {
                    return v + 1;
                }
            }
            // Only a trump can cover a card of another suit, so non-trumps stop here.
            if (suit != getTrumpSuit()) {
                return -1;
            }
            for (int v=0;v<8;v+=2) {
                Card attack = cardsOnTable.getCard(v);
                if (attack == null) return -1;
                if (cardsOnTable.getCard(v + 1) != null) continue;
                int attackSuit= ItemCatalog.suitOf(attack.getValue());
                // A trump cannot beat a trump attack through this path; higher trumps were already
                // matched in the first loop.
                if (getTrumpSuit() != attackSuit) {
                    return v + 1;
                }
            }
            return -1;
        }
        catch (Throwable e)
        {
            reportException("g_IAP", e);
        }
        return -1;
    }

    // Decodes a resource in two passes: the first reads only its dimensions, and the second
    // decodes it downsampled by calculateSampleSize toward width by height. Returns null if either
    // pass throws.
    public static Bitmap decodeResourceScaled(Resources resources, int
            resourceId, int width, int height)
    {
        try {
            // First decode with inJustDecodeBounds=true to check
            // dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(resources, resourceId, options);

            // Calculate inSampleSize
            final BitmapFactory.Options scaledOptions = new BitmapFactory.Options();
            // A separate options object is used, so only the sample size carries over from the
            // bounds pass.
            scaledOptions.inSampleSize = calculateSampleSize(options, width, height);

            // Decode bitmap with inSampleSize set
            scaledOptions.inJustDecodeBounds = false;
            return BitmapFactory.decodeResource(resources, resourceId, scaledOptions);
        }
        catch (Throwable e)
        {
            logDebug("GDR", e.getMessage());
        }
        return null;
    }

    // Same two-pass downsampling as decodeResourceScaled, but for a file path and reusing a single
    // options object. A null decode or any exception gives null.
    public static Bitmap decodeFileScaled(String fileName, int width, int
                                        height)
    {
        try
        {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateSampleSize(options, width, height);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // The full decode has its own catch, so a decode failure is logged under its own tag and
        // the method still returns null.
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(fileName, options);
            if (bitmap != null) return bitmap;
        }
        catch (Throwable e)
        {
            logDebug("GDF2", e.getMessage());
        }
        }
        catch (Throwable e)
        {
            logDebug("GDF", e.getMessage());
        }
        return null;
    }

    // Returns the largest rectangle with the destination's aspect ratio that fits inside source,
    // centred in it. Example: source 0,0,100,50 and destination 40x40 give ratio 0.4 and a 100x100
    // box, too tall; the ratio becomes 0.8 and the box 50x50, so the result is 25,0,75,50.
    public static Rect fitCentered(Rect source, double proposedDestinationWidth,
                                   double proposedDestinationHeight)
    {
        // On failure an empty 0,0,0,0 rectangle is returned
        Rect result = new Rect(0, 0, 0, 0);

        try
        {
            // Scale the destination to the source width; if it then gets
            // taller than the source, scale it to the source height instead
            double ratio = proposedDestinationWidth / (source.right - source.left);
            double desiredWidth = proposedDestinationWidth / ratio;
            double desiredHeight = proposedDestinationHeight / ratio;
            if (desiredHeight > (source.bottom - source.top))
            {
                ratio = proposedDestinationHeight / (source.bottom -
                        source.top);
                desiredWidth = proposedDestinationWidth / ratio;
                desiredHeight = proposedDestinationHeight / ratio;
            }

            // Here, I will calculate the size of the newly reframed source to
            // match the relationship between the destination width and
            // height. The goal is to produce a new rectangle which has the
            // same aspect ratio as the destination, but is also completely
            // contained within the currently-bound source.

            // This following code centers the new rectangle which is
            // guaranteed to be completely inside the original source
            double left = source.left + ((source.right - source.left) -
                    desiredWidth) / 2;
            double top = source.top + ((source.bottom - source.top) -
                    desiredHeight) / 2;


            // Cast doubles to integer to be visible in the original Rect type
            result.set((int)left, (int)top, (int)(left + desiredWidth),
                    (int)(top + desiredHeight));

        }
        catch (Throwable e)
        {
            reportException("g_ITR", e);
        }
        return result;
    }

    // Builds a LinearLayout whose fixed side is size, either the width when vertical or the height
    // when horizontal, with the other side wrapping content. It uses FrameLayout params, so the
    // owner is expected to be a frame-style layout.
    public static LinearLayout createLinearLayout(ViewGroup owner,
                                                  float size, boolean vertical)
    {
        LinearLayout layout = null;
        try
        {
            layout = new LinearLayout(rootView.getContext());
            if (owner != null) {
                // The view is added before its params are set; setLayoutParams afterwards replaces
                // whatever defaults addView assigned.
                owner.addView(layout);
            }

            layout.setX(0);
            layout.setY(0);
            if (vertical) {
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setLayoutParams(new FrameLayout.LayoutParams((int) size, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            else
            {
                layout.setOrientation(LinearLayout.HORIZONTAL);
                layout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) size));
            }
        }
        catch (Throwable e)
        {
            logDebug("g_MSc", e.getMessage());
        }
        return layout;
    }

    // Builds a RelativeLayout of a fixed size; inRelativeLayout must match the owner's type,
    // because the params class follows that flag.
    public static RelativeLayout createRelativeLayout(ViewGroup owner, float
            width, float height, boolean inRelativeLayout)
    {
        RelativeLayout layout = null;
        try
        {
            layout = new RelativeLayout(rootView.getContext());
            if (owner != null) {
                owner.addView(layout);
            }

            if (inRelativeLayout) {
                layout.setLayoutParams(new RelativeLayout.LayoutParams((int) width,
                        (int) height));
            }
            else
            {
                layout.setLayoutParams(new LinearLayout.LayoutParams((int) width,
                        (int) height));
            }
        }
        catch (Throwable e)
        {
            logDebug("g_MRl", e.getMessage());
        }
        return layout;
    }

    // Builds a label in the shared text colour and size. lineCount of 1 gives a single line, more
    // than 1 a fixed number of lines, and 0 or less keeps the default wrapping.
    public static TextView createTextView(ViewGroup owner, float xPosition,
                                          float yPosition, float width, float height, String text, int lineCount,
                                          boolean inRelativeLayout)
    {
        TextView textView = null;
        try
        {
            textView = new TextView(rootView.getContext());
            if (owner != null) {
                owner.addView(textView);
            }
            textView.setX(xPosition);
            textView.setY(yPosition);
            if (inRelativeLayout) {
                textView.setLayoutParams(new RelativeLayout.LayoutParams((int) width,
                        (int) height));
            }
            else
            {
                // In a linear owner a height of 0 or less means wrap content; the relative branch
                // uses the height as given.
                textView.setLayoutParams(new LinearLayout.LayoutParams((int) width,
                        height > 0 ? (int)height : ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            textView.setText(text);
            textView.setTextColor(0xffffe0b0);
            textView.setTypeface(Typeface.DEFAULT);
            // Dividing by density and then using dip units brings the size back to about
            // baseTextSize pixels; for example 48 px at density 3 is 16 dip, which renders as 48
            // px.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize/density);

            if (lineCount > 0) {
                if (lineCount > 1) {
                    textView.setLines(lineCount);
                }
                else
                {
                    textView.setSingleLine();
                }
            }
        }
        catch (Throwable e)
        {
            logDebug("g_MLb", e.getMessage());
        }
        return textView;
    }

    // Finds the card with the given value in the hand of seat slot 1 to 4. Out-of-range input is
    // reported but not rejected: a bad seat gives null through getGroup, and a bad value matches
    // nothing.
    public static Card getCard(int slot, int value)
    {
        try {
            if (slot < 1 || slot > 4) logError("g_Gc", "w_" + slot);
            if (value < 0 || value > 35) logError("g_Gc", "v_" + value);
            FlowLayout hand = getGroup(slot);
            if (hand == null) return null;
            int count = hand.getCount();
            for (int index = 0; index < count; index++) {
                Card card = hand.getView(index);
                // A null view means the end of the filled part of the hand, so the search stops
                // there instead of skipping it.
                if (card == null) return null;
                if (value != card.getValue()) continue;
                return card;
            }
        }
        catch (Throwable e)
        {
            reportException("g_GC", e);
        }
        return null;
    }

    // Maps seat 1 to 4 to its hand object; any other number gives null.
    public static FlowLayout getGroup(int slot)
    {
        try {
            if (slot == 1) return handOne;
            if (slot == 2) return handTwo;
            if (slot == 3) return handThree;
            if (slot == 4) return handFour;
        }
        catch (Throwable e)
        {
            reportException("g_GH", e);
        }
        return null;
    }

    // Builds a board view of fixed size and position inside a relative owner; the given panel is
    // passed through to BoardView.
    public static BoardView createBoardView(ViewGroup owner, View panel, float
            xPosition, float yPosition, float width, float height)
    {
        BoardView boardView = null;
        try
        {
            boardView = new BoardView(panel, width, height);
            if (owner != null) {
                owner.addView(boardView);
            }

            boardView.setX(xPosition);
            boardView.setY(yPosition);

            boardView.setLayoutParams(new RelativeLayout.LayoutParams((int) width,
                    (int) height));
        }
        catch (Throwable e)
        {
            logDebug("g_MLi", e.getMessage());
        }
        return boardView;
    }

    // Builds the control strip at the origin with linear params, so the owner is expected to be a
    // LinearLayout.
    public static GameControls createGameControls(ViewGroup owner, float width, float
            height, int mode)
    {
        GameControls controls = null;
        try
        {
            controls = new GameControls(width, mode);
            if (owner != null) {
                owner.addView(controls);
            }
            controls.setX(0);
            controls.setY(0);
            controls.setLayoutParams(new LinearLayout.LayoutParams((int) width, (int) height));
        }
        catch (Throwable e)
        {
            logDebug("g_MCl", e.getMessage());
        }
        return controls;
    }

    // Builds a bold input field in the shared colour and text size, padded 10 dp on the left and 6
    // dp on the right.
    public static TextInputField createTextInputField(ViewGroup owner, float
            xPosition, float yPosition, float width, float height, boolean inRelativeLayout)
    {
        TextInputField field = null;
        try
        {
            field = new TextInputField();
            if (owner != null) {
                owner.addView(field);
            }

            field.setX(xPosition);
            field.setY(yPosition);
            if (inRelativeLayout) {
                field.setLayoutParams(new RelativeLayout.LayoutParams(
                        (int) width, (int) height));
            }
            else
            {
                field.setLayoutParams(new LinearLayout.LayoutParams(
                        (int) width, (int) height));
            }
            field.setTypeface(Typeface.DEFAULT_BOLD);
            field.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize/density);
            field.setTextColor(0xffffe0b0);
            field.setPadding((int) (10 * AppUtils.density), 0, (int) (6 * AppUtils.density), 0);
        }
        catch (Throwable e)
        {
            logDebug("g_MEt", e.getMessage());
        }
        return field;
    }

    // Builds an image view; a positive resourceId takes priority over bitmap, and with neither the
    // view is left empty.
    public static SelectableImageView createImageView(ViewGroup owner, float
                                    xPosition, float yPosition,
                                        float width, float height, int
                                            resourceId, Bitmap bitmap, boolean inRelativeLayout)
    {
        SelectableImageView imageView = null;
        try
        {
            imageView = new SelectableImageView(width, height);
            if (owner != null) {
                owner.addView(imageView);
            }
            if (inRelativeLayout) {
                imageView.setLayoutParams(new RelativeLayout.LayoutParams((int) width, (int) height));
            }
            else
            {
                imageView.setLayoutParams(new LinearLayout.LayoutParams((int) width, (int) height));
            }
            imageView.setX((int) xPosition);
            imageView.setY((int) yPosition);
            if (resourceId > 0) {
                imageView.loadResource(resourceId);
            }
            else if (bitmap != null)
            {
                imageView.setImage(bitmap);
            }
        }
        catch (Throwable e)
        {
            logDebug("g_MIv", e.getMessage());
        }
        return imageView;
    }

    // Builds a scroll panel that fills its viewport and scrolls smoothly, placed in a relative
    // owner.
    public static ScrollPanel createScrollPanel(ViewGroup owner, View panel,
            float xPosition, float yPosition, float width, float height)
    {
        ScrollPanel scrollPanel = null;
        try
        {
            scrollPanel = new ScrollPanel(panel);
            if (owner != null) {
                owner.addView(scrollPanel);
            }

            scrollPanel.setX(xPosition);
            scrollPanel.setY(yPosition);

            scrollPanel.setLayoutParams(new RelativeLayout.LayoutParams((int) width,
                    (int) height));
            scrollPanel.setFillViewport(true);
            scrollPanel.setSmoothScrollingEnabled(true);
        }
        catch (Throwable e)
        {
            logDebug("g_MSh", e.getMessage());
        }
        return scrollPanel;
    }

    // ProgressView takes its position and size in its constructor, so only attachment happens
    // here.
    public static ProgressView createProgress(ViewGroup owner, float
            xPosition, float yPosition, float width, float height)
    {
        ProgressView progressView = null;
        try {
            progressView = new ProgressView(xPosition, yPosition, width, height);
            if (owner != null) {
                owner.addView(progressView);
            }
        }
        catch (Throwable e)
        {
            logDebug("g_MPr", e.getMessage());
        }
        return progressView;
    }

    // Builds a selector pinned to the top of a relative owner at the given x.
    public static SelectorView createSelectorView(ViewGroup owner, float
            xPosition, float width, float height, int mode)
    {
        SelectorView selector = null;
        try
        {
            selector = new SelectorView(width, height, mode);
            if (owner != null) {
                owner.addView(selector);
            }

            selector.setX(xPosition);
            selector.setY(0);

            selector.setLayoutParams(new RelativeLayout.LayoutParams((int) width,
                    (int) height));
        }
        catch (Throwable e)
        {
            logDebug("g_MSe", e.getMessage());
        }
        return selector;
    }

    // Returns a CardPanel, sized by width and mode, placed in a relative owner.
    public static CardPanel createSpinner(ViewGroup owner, View panel, float
            xPosition, float yPosition, float width, float height, int mode)
    {
        CardPanel cardPanel = null;
        try
        {
            cardPanel = new CardPanel(panel, width, mode);
            if (owner != null) {
                owner.addView(cardPanel);
            }

            cardPanel.setX(xPosition);
            cardPanel.setY(yPosition);

            cardPanel.setLayoutParams(new RelativeLayout.LayoutParams((int) width,
                    (int) height));
        }
        catch (Throwable e)
        {
            logDebug("g_MSp", e.getMessage());
        }
        return cardPanel;
    }

    // Builds an InfoTile around content; its position, size, kind and image are all passed to the
    // constructor.
    public static InfoTile createPanel(ViewGroup owner, View content, float
            xPosition, float yPosition, float width, float height, int kind,
            int imageId)
    {
        InfoTile frame = null;
        try
        {
            frame = new InfoTile(rootView.getContext(), content, xPosition,
                    yPosition, width, height, kind, imageId);
            if (owner != null) {
                owner.addView(frame);
            }
        }
        catch (Throwable e)
        {
            logDebug("g_MBt", e.getMessage());
        }
        return frame;
    }

    // Sends a blocking HTTPS GET and returns the response body with its lines joined without
    // separators. pathAndQuery must already hold the query's first parameter, because the method
    // appends its own with ampersands. Any failure, including a 20-second timeout, is swallowed
    // and returns whatever was read so far, often an empty string. It blocks, so callers such as
    // sendLog run it off the main thread.
    public static String fetchServer(String pathAndQuery)
    {
        StringBuilder stringBuilder = new StringBuilder();
        try
        {
            Context c = rootView.getContext();

            // Every request carries the user id, the app version code, the OS level, the locale,
            // the current UI language and a running request index.
            String url = "https://" + backupHost + "/durak/" + pathAndQuery +
                    "&us=" + userId + userSuffix +
                    "&bd=" + c.getPackageManager().getPackageInfo(c
                    .getPackageName(), 0).versionCode +
                    "&os=and_" + Build.VERSION.SDK_INT +
                    "&co=" + Locale.getDefault().getCountry() + "_" + Locale
                    .getDefault().getLanguage() +
                    "&la=" + Strings.table[Strings.language][0] +
                    "&ind=" + requestIndex.getAndIncrement();
            HttpURLConnection con = (HttpURLConnection) new URL(url)
                    .openConnection();
            con.setReadTimeout(20000);
            con.setConnectTimeout(20000);
            con.setRequestMethod("GET");
            con.setDoInput(true);
            // Retrieve the response body as an InputStream.
            try (BufferedReader br = new BufferedReader(new InputStreamReader
                    (con.getInputStream())))
            {
                String line;
                while ((line = br.readLine()) != null)
                {
                    stringBuilder.append(line);
                }
            }
            finally
            {
                // Disconnects whether reading succeeded or threw.
                con.disconnect();
            }
        }
        catch (Throwable e)
        {
        }

        return stringBuilder.toString();
    }

    // Draws a border of eight bitmap pieces around x,y to right,bottom: four 8 dp corners and four
    // edges stretched between them, all inset by 1 dp. Example at density 2: with x 0 and right
    // 200, the top row covers 2 to 18, 18 to 182 and 182 to 198. The caller's rect serves as
    // scratch space, is overwritten, and holds the bottom-right area on return.
    public static void drawFrame(float x, float y, float right, float bottom,
                                 Canvas canvas, Rect rect)
    {
        try
        {
            final int adjustment = (int) (density * 8);
            rect.set((int) (x + density), (int) (y + density),
                    (int)(x+ density+ adjustment), (int)(y+ density+
                            adjustment));
            if (frameTopLeft!=null) canvas.drawBitmap(frameTopLeft, null, rect, null);

            rect.set((int) (x + density + adjustment), (int) (y + density),
                    (int)(right - density - adjustment), (int)(y+ density+
                            adjustment));
            if (frameTop!=null) canvas.drawBitmap(frameTop, null, rect, null);

            rect.set((int) (right - density - adjustment), (int) (y + density),
                    (int)(right - density), (int)(y+ density+
                            adjustment));
            if (frameTopRight!=null) canvas.drawBitmap(frameTopRight, null, rect, null);

            rect.set((int) (x + density), (int) (y + density+adjustment),
                    (int)(x+ density+adjustment), (int)(bottom -
                            density- adjustment));
            if (frameLeft!=null) canvas.drawBitmap(frameLeft, null, rect, null);

            rect.set((int) (right - density - adjustment), (int) (y +
                            density + adjustment),
                    (int)(right - density), (int)(bottom -
                            density - adjustment));
            if (frameRight!=null) canvas.drawBitmap(frameRight, null, rect, null);

            rect.set((int) (x + density), (int) (bottom - density -
                            adjustment),
                    (int)(x+ density+adjustment), (int)(bottom -
                            density));
            if (frameBottomLeft!=null) canvas.drawBitmap(frameBottomLeft, null, rect, null);

            rect.set((int) (x + density + adjustment), (int) (bottom - density -
                            adjustment),
                    (int)(right - density - adjustment), (int)(bottom -
                            density));
            if (frameBottom!=null) canvas.drawBitmap(frameBottom, null, rect, null);

            rect.set((int) (right - density - adjustment), (int) (bottom -
                            density - adjustment),
                    (int)(right - density), (int)(bottom -
                            density));
            if (frameBottomRight != null)
            canvas.drawBitmap(frameBottomRight, null, rect, null);
        }
        catch (Throwable e)
        {
            reportException("g_Df", e);
        }
    }

    // Adds an empty vertical LinearLayout as a horizontal gap of size pixels; a negative size
    // makes it wrap content instead.
    public static void addSpacer(ViewGroup owner, float size)
    {
        try {
            LinearLayout spacer = new LinearLayout(rootView.getContext());
            if (owner != null) {
                owner.addView(spacer);
            }
            spacer.setLayoutParams(new LinearLayout.LayoutParams(size < 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) size,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            spacer.setOrientation(LinearLayout.VERTICAL);
        }
        catch (Throwable e)
        {
            logDebug("g_MCo", e.getMessage());
        }
    }

    // Seats a player: the first character of genderAndName is 1 for male and anything else for
    // female, and the rest is the name shown in a new ImageLabelRow added to view. An empty string
    // marks the seat free and adds no row. Seat numbers outside 1 to 4 are ignored.
    public static void setupSlot(GameBase view, int slot, String genderAndName)
    {
        try {
            if (slot == 1) {
                if (genderAndName.length() > 0) {
                    handOne.occupied = true;
                    handOne.male = genderAndName.charAt(0) == '1';
                    view.seatRowOne = new ImageLabelRow(genderAndName.substring(1));
                    view.addView(view.seatRowOne);
                } else handOne.occupied = false;
            } else if (slot == 2) {
                if (genderAndName.length() > 0) {
                    handTwo.occupied = true;
                    handTwo.male = genderAndName.charAt(0) == '1';
                    view.seatRowTwo = new ImageLabelRow(genderAndName.substring(1));
                    view.addView(view.seatRowTwo);
                } else handTwo.occupied = false;
            } else if (slot == 3) {
                if (genderAndName.length() > 0) {
                    handThree.occupied = true;
                    handThree.male = genderAndName.charAt(0) == '1';
                    view.seatRowThree = new ImageLabelRow(genderAndName.substring(1));
                    view.addView(view.seatRowThree);
                } else handThree.occupied = false;
            } else if (slot == 4) {
                if (genderAndName.length() > 0) {
                    handFour.occupied = true;
                    handFour.male = genderAndName.charAt(0) == '1';
                    view.seatRowFour = new ImageLabelRow(genderAndName.substring(1));
                    view.addView(view.seatRowFour);
                } else handFour.occupied = false;
            }
        }
        catch (Throwable e)
        {
            reportException("g_SH", e);
        }
    }

    // Sends message under the adv command; see sendLog.
    public static void logEvent(String message, String type)
    {
        sendLog("adv", message, type);
    }

    // Starts a new thread for every call and returns at once, so reports never block the caller.
    // The message is tagged with the build and link labels and the game mode before it is sent.
    public static void sendLog(final String cmd, final String message, final
                                String type)
    {
        new Thread()
        {
            @Override
            public void run()
            {
                try {
                    // with no root view the check below would log again and start another thread
                    if (rootView == null || !AppUtils.isNetworkAvailable()) return;
                    // A null type sends nothing; reportException and logDebug always pass a
                    // non-null type.
                    if (type==null) return;
                    String text = message + ", " + getSourceTag() + ", " +
                            (transferMode ? "per" : "cla");

                    String serverResponse = fetchServer("log.aspx?a0=" + cmd +
                            "&a1=" + URLEncoder.encode(text, "utf-8") + "&a2=" +
                            URLEncoder.encode(type, "utf-8"));

                    // Only replies to the log command are parsed; for every other command the
                    // reply is ignored.
                    if (cmd.compareTo("log") != 0) return;
                    if (serverResponse.length() == 0) return;
                    String promoText = "";
                    // The reply is pipe-separated and needs at least seven fields, the first being
                    // OK, as in OK|host|backup|unit|1|text|best.
                    String[] fields = serverResponse.split("\\|");

                    if (fields.length < 7) return;
                    if (fields[0].compareTo("OK") != 0) return;

                    if (fields[1].length() > 0) primaryHost = fields[1];
                    // Each field has a minimum length, so a short or empty entry keeps the current
                    // setting.
                    if (fields[2].length() > 7) backupHost = fields[2];
                    if (fields[3].length() > 4) adUnitId = fields[3];
                    // Throws on an empty fourth field; the outer catch then ends the thread with
                    // nothing more applied.
                    upgradeFlag_ = fields[4].charAt(0) == '1';
                    if (fields[5].length() > 0) promoText = fields[5];

                    // Preferences need an Activity context; if that fails, it is only logged and
                    // processing continues.
                    try {
                        SharedPreferences pref = ((Activity) rootView.getContext())
                                .getPreferences(Context.MODE_PRIVATE);
                        SharedPreferences.Editor ed = pref.edit();
                        ed.putInt("G.upgrade", (upgradeFlag_ ? 1 : 0));
                        ed.putString("best", fields[6]);
                        ed.apply();
                    }
                    catch (Throwable e)
                    {
                        logDebug("g_Lg2", e.getMessage());
                    }
                    // A promo message takes the place of loading ads for this reply.
                    if (promoText.length() > 0)
                    {
                        PromoAds.showMessage(promoText);
                        return;
                    }
                    // A unit id shorter than nine characters is replaced by the default, so
                    // reading its ninth character below cannot go out of range.
                    if (adUnitId.length() < 9) adUnitId = "adMob_2_1";
                    // A 0 in that position switches ad loading off for this reply.
                    if (adUnitId.charAt(8) == '0') {
                        return;
                    }
                    // Wait up to 10 seconds while the game view is busy
                    for (int i = 0; i < 20; i++) {
                        if (!rootView.busy) break;
                        try {
                            sleep(500);
                        } catch (Throwable e) {
                        }
                    }
                    // Called whether or not the view is still busy once the wait has run out.
                    PromoAds.loadAdUnits();
                }
                catch (Throwable e)
                {
                }
            }
        }.start();
    }

    // Reports a throwable to the server with only the stack frames from this app's package, and
    // shows toast 26. A null message, which concatenates to a string starting with null, is not
    // reported, and neither is a message that itself starts with null.
    public static void reportException(String context, Throwable throwable)
    {
        if (throwable == null) return;
        try {
            String firstLine = throwable.getMessage() + "\r\n";
            if (firstLine.startsWith("null")) return;
            StringBuilder fullReport = new StringBuilder(firstLine);

            String packageName = rootView.getContext().getPackageName();

            for (StackTraceElement element : throwable.getStackTrace()) {
                if (!element.toString().contains(packageName)) continue;
                // Constructor frames show up as init in angle brackets and are renamed before
                // sending.
                String line = element.toString().replaceAll("<init>", "CONSTR");
                fullReport.append(line);
                fullReport.append("\r\n");
            }
            // The context tag travels as the message and the trace as the type, which are the two
            // query fields that sendLog encodes.
            sendLog("exc", context, fullReport.toString());
            showToast(26, Toast.LENGTH_LONG);
        }
        catch (Throwable e)
        {
        }
    }

    // True when an uncovered attack card is followed by another attack card, checking attack slots
    // 0, 2 and 4 with the slot after each pair. Needs at least two attack cards, so slot 2 must be
    // filled. Example: cards in slots 0, 1 and 2 give false, because slot 0 is covered and slot 2
    // has no following attack at slot 4.
    public static boolean hasPairedCards() {
        try
        {
            if (rootView.taking) return false;

            boolean anyPair = false;
            Card secondAttack = cardsOnTable.getCard(2);

            if (secondAttack == null) return false;

            for (int v=0; v<=4; v+=2)
            {
                if (cardsOnTable.getCard(v) == null) continue;
                if (cardsOnTable.getCard(v+1) != null) continue;
                if (cardsOnTable.getCard(v+2) == null) continue;
                anyPair = true;
                break;
            }
            return anyPair;
        }
        catch (Throwable e)
        {
            reportException("g_AP", e);
        }
        return false;
    }

    // Loads every shared bitmap and builds the 36 cards in a fixed order: background, suit icons,
    // card back, photos, frame pieces, then cards. Returns false at the first null decode or
    // exception and keeps whatever loaded before it. baseTextSize, photoSize, the card size and
    // the screen size must be set first, because they size the decodes; for example baseTextSize
    // 40 asks for suit icons at 32x32.
    static boolean loadBitmaps(Context context)
    {
        try {
            final Resources resources = context.getResources();
            if (resources == null) return false;

            if (!loadBackground(resources)) return false;
            suitBitmaps[0] = decodeResourceScaled(resources, R.drawable
                    .mast0, (int) (baseTextSize * 0.8), (int) (baseTextSize *
                    0.8));
            if (suitBitmaps[0] == null) return false;
            suitBitmaps[1] = decodeResourceScaled(resources, R.drawable
                    .mast1, (int) (baseTextSize * 0.8), (int) (baseTextSize *
                    0.8));
            if (suitBitmaps[1] == null) return false;
            suitBitmaps[2] = decodeResourceScaled(resources, R.drawable
                    .mast2, (int) (baseTextSize * 0.8), (int) (baseTextSize *
                    0.8));
            if (suitBitmaps[2] == null) return false;
            suitBitmaps[3] = decodeResourceScaled(resources, R.drawable
                    .mast3, (int) (baseTextSize * 0.8), (int) (baseTextSize *
                    0.8));
            if (suitBitmaps[3] == null) return false;
            // loadCardBack reports no result, so slot 4 is checked afterwards.
            loadCardBack(resources);
            if (suitBitmaps[4] == null) return false;
            photoMale = decodeResourceScaled(resources, R.drawable
                    .foto_m, photoSize, photoSize);
            if (photoMale == null) return false;
            photoFemale = decodeResourceScaled(resources, R.drawable
                    .foto_w, photoSize, photoSize);
            if (photoFemale == null) return false;
            // Frame pieces are decoded at full size and not checked, because drawFrame skips any
            // null piece.
            frameTopLeft = BitmapFactory.decodeResource(resources, R.drawable
                    .tv11);
            frameTop = BitmapFactory.decodeResource(resources, R.drawable
                    .tv12);
            frameTopRight = BitmapFactory.decodeResource(resources, R.drawable
                    .tv13);
            frameLeft = BitmapFactory.decodeResource(resources, R.drawable
                    .tv21);
            frameRight = BitmapFactory.decodeResource(resources, R.drawable
                    .tv23);
            frameBottomLeft = BitmapFactory.decodeResource(resources, R
                    .drawable.tv31);
            frameBottom = BitmapFactory.decodeResource(resources, R.drawable
                    .tv32);
            frameBottomRight = BitmapFactory.decodeResource(resources,
                    R.drawable.tv33);

            for (int value = 0; value < 36; value++) {
                cards[value] = new Card(context, value);
                if (cards[value] == null) return false;
                cards[value].loadImages(resources);
            }
            return true;
        }
        catch (Throwable ex)
        {
        }
        return false;
    }

    // Reloads the background for backgroundIndex, recycling the old bitmap first. Returns true
    // when the index is outside 1 to 3, leaving no background, and false when the decode fails or
    // throws.
    public static boolean loadBackground(Resources resources)
    {
        boolean loaded = false;
        try
        {
            if (backgroundBitmap != null)
            {
                backgroundBitmap.recycle();
                backgroundBitmap = null;
            }
            int resourceId = 0;
            if (AppUtils.backgroundIndex == 1) resourceId = R.drawable.bg1;
            if (AppUtils.backgroundIndex == 2) resourceId = R.drawable.bg2;
            if (AppUtils.backgroundIndex == 3) resourceId = R.drawable.bg3;

            if (resourceId == 0) return true;

            // Both requested sides use the longer screen side; for example a 1080x1920 screen asks
            // for 1920x1920, so the image stays large enough after rotation.
            backgroundBitmap = decodeResourceScaled(resources,
                    resourceId, Math.max(screenWidth, screenHeight), Math.max
                            (screenWidth, screenHeight));
            if (backgroundBitmap != null)
            {
                loaded = true;
            }
        }
        catch (Throwable e)
        {
        }
        return loaded;
    }

    // Returns 1 when the package name fully matches a fixed pattern, and 0 otherwise, including
    // when rootView is null.
    public static int getBuildVariant()
    {
        try
        {
            if (rootView != null)
            {
                if (rootView.getContext().getPackageName().matches("gam.kin" +
                        ".chi")) return 1;
            }
        }
        catch (Throwable e)
        {
            reportException("g_AV", e);
        }
        return 0;
    }

    // Builds a horizontal LinearLayout whose width wraps content; a negative height wraps as well.
    public static LinearLayout createHorizontalLayout(ViewGroup owner,
            float height)
    {
        LinearLayout layout = null;
        try
        {
            layout = new LinearLayout(rootView.getContext());

            if (owner != null)
            {
                owner.addView(layout);
            }
            layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    height < 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) height));

            layout.setOrientation(LinearLayout.HORIZONTAL);
        }
        catch (Throwable e)
        {
            logDebug("g_MLi", e.getMessage());
        }
        return layout;
    }

    // Builds a plain ScrollView for a relative owner that fills its viewport and scrolls smoothly.
    public static ScrollView createScrollView(ViewGroup owner, float
            xPosition, float yPosition, float width, float height)
    {
        ScrollView scrollView = null;
        try {
            scrollView = new ScrollView(rootView.getContext());
            if (owner != null) {
                owner.addView(scrollView);
            }

            scrollView.setFillViewport(true);

            scrollView.setSmoothScrollingEnabled(true);
            scrollView.setX(xPosition);
            scrollView.setY(yPosition);

            scrollView.setLayoutParams(new RelativeLayout
                    .LayoutParams((int) width, (int) height));
        }
        catch (Throwable e)
        {
            logDebug("g_MSv", e.getMessage());
        }
        return scrollView;
    }

    // Posts a toast of the string at textIndex to the main thread, so background threads such as
    // sendLog can call it. A positive duration gives a long toast, and 0 or less a short one,
    // which matches the platform's LENGTH_LONG of 1 and LENGTH_SHORT of 0. rootView must be set; a
    // null here throws to the caller before anything is posted.
    public static void showToast(final int textIndex, final int duration)
    {
        new Handler(rootView.getContext()
                .getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(rootView.getContext(),
                            Strings.get(textIndex),
                            duration > 0 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
                }
                catch (Throwable e)
                {
                    AppUtils.reportException("g_Ms", e);
                }
            }
        });
    }

    // Replaces the card back in suitBitmaps[4], sized to the card size, choosing one of three
    // images by cardSetIndex. The old bitmap is recycled first, so any code still drawing it must
    // stop using it.
    public static void loadCardBack(Resources resources)
    {
        if (resources == null) return;
        try {
            if (suitBitmaps[4] != null) {
                suitBitmaps[4].recycle();
                suitBitmaps[4] = null;
            }
            if (cardSetIndex == 1) {
                suitBitmaps[4] = decodeResourceScaled(resources, R
                        .drawable.b36, cardWidth, cardHeight);
            } else if (cardSetIndex == 2) {
                suitBitmaps[4] = decodeResourceScaled(resources, R
                        .drawable.c36, cardWidth, cardHeight);
            } else {
                suitBitmaps[4] = decodeResourceScaled(resources, R
                        .drawable.a36, cardWidth, cardHeight);
            }
        } catch (Throwable e)
        {
            AppUtils.reportException("g_SCB", e);
        }
    }

    // Sends a debug report; a null message is dropped, since callers pass exception messages that
    // may be null.
    public static void logDebug(String context, String message)
    {
        if (message==null) return;
        try {
            sendLog("dbg", context, message);
        }
        catch (Throwable e)
        {
        }
    }

    // Returns the seat's male flag; any seat outside 1 to 4 counts as male.
    static boolean isMale(int slot)
    {
        try {
            if (slot == 1) return AppUtils.handOne.male;
            if (slot == 2) return AppUtils.handTwo.male;
            if (slot == 3) return AppUtils.handThree.male;
            if (slot == 4) return AppUtils.handFour.male;
        }
        catch (Throwable e)
        {
            reportException("g_GSx", e);
        }
        return true;
    }

    // Like logDebug, but also shows toast 26 to the user.
    public static void logError(String context, String message)
    {
        if (message==null) return;
        try {
            sendLog("err", context, message);
            showToast(26, Toast.LENGTH_LONG);
        }
        catch (Throwable e)
        {
        }
    }

    // Matches the English display name of the default locale's country against a fixed list of
    // fifteen names, ignoring case. An empty or unlisted country gives false.
    static boolean isPostSovietCountry()
    {
        try
        {
            String country = Locale.getDefault().getDisplayCountry(Locale.US);
            if (country.equalsIgnoreCase("Russia")) return true;
            if (country.equalsIgnoreCase("Ukraine")) return true;
            if (country.equalsIgnoreCase("Belarus")) return true;
            if (country.equalsIgnoreCase("Kazakhstan")) return true;
            if (country.equalsIgnoreCase("Uzbekistan")) return true;
            if (country.equalsIgnoreCase("Tajikistan")) return true;
            if (country.equalsIgnoreCase("Armenia")) return true;
            if (country.equalsIgnoreCase("Azerbaijan")) return true;
            if (country.equalsIgnoreCase("Moldova")) return true;
            if (country.equalsIgnoreCase("Latvia")) return true;
            if (country.equalsIgnoreCase("Lithuania")) return true;
            if (country.equalsIgnoreCase("Estonia")) return true;
            if (country.equalsIgnoreCase("Georgia")) return true;
            if (country.equalsIgnoreCase("Turkmenistan")) return true;
            if (country.equalsIgnoreCase("Kyrgyzstan")) return true;
        }
        catch (Throwable e)
        {
            AppUtils.logDebug("g_Cc", e.getMessage());
        }
        return false;
    }

    // Seat setters accept only 1 to 4; any other value returns false and keeps the previous seat.
    static boolean setDefenderSeat(int seat) {
        if (seat <= 0 || seat >= 5) return false;
        defenderSeat = seat;
        return true;
    }

    public static int getDefenderSeat() {
        return defenderSeat;
    }

    static boolean setAddingSeat(int seat) {
        if (seat <= 0 || seat >= 5) return false;
        addingSeat = seat;
        return true;
    }

    public static int getAddingSeat() {
        return addingSeat;
    }

    public static boolean setAttackerSeat(int seat) {
        if (seat <= 0 || seat >= 5) return false;
        attackerSeat = seat;
        return true;
    }

    public static int getAttackerSeat() {
        return attackerSeat;
    }

    // Collects up to 20 jpg or png paths from the DCIM folder and one level of its non-hidden
    // subfolders, in the order the file system lists them. Extensions are matched in lower case,
    // so upper-case names count too. An unreadable or missing folder gives an empty list.
    public static ArrayList<String> listGalleryImages()
    {
        ArrayList<String> fileNames = new ArrayList<>();
        try
        {
            String storageLocation = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/" + Environment.DIRECTORY_DCIM;
            File fileSystemRoot = new File(storageLocation);
            if (!fileSystemRoot.exists()) return fileNames;
            if (!fileSystemRoot.canRead()) return fileNames;
            String[] entries = fileSystemRoot.list();
            if (entries == null) return fileNames;
            int fileCount = 0;
            for (int i = 0; i < entries.length; i++)
            {
                // The 20-file cap counts files from the root and from subfolders together, and is
                // checked in both loops.
                if (fileCount >= 20) break;
                File file = new File(storageLocation + "/" + entries[i]);
                if (!file.exists()) continue;
                if (!file.canRead()) continue;
                if (file.isDirectory())
                {
                    if (entries[i].startsWith(".")) continue;
                    // If a subfolder cannot be listed, the exception ends the whole scan and the
                    // paths gathered so far are returned.
                    String[] folderContents = file.list();
                    for (int j = 0; j < folderContents.length; j++)
                    {
                        if (fileCount >= 20) break;
                        String fileName = folderContents[j].toLowerCase
                                (Locale.getDefault());
                        if (!fileName.endsWith(".jpg") && !fileName.endsWith(".png"))
                            continue;
                        fileNames.add(storageLocation + "/" + entries[i] +
                                "/" + folderContents[j]);
                        fileCount++;
                    }
                    continue;
                }
                if (file.isFile()) {
                    String fileName = entries[i].toLowerCase
                            (Locale.getDefault());
                    if (!fileName.endsWith(".jpg") && !fileName.endsWith(".png"))
                        continue;
                    fileNames.add(storageLocation + "/" + entries[i]);
                    fileCount++;
                }
            }
        }
        catch (Throwable t)
        {
        }

        return fileNames;
    }

    // Accepts only seats 1 to 4; other values return false and leave ownSeat unchanged.
    static boolean setOwnSeat(int value)
    {
        if (value<= 0|| value>= 5) {
            return false;
        }
        ownSeat = value;
        return true;
    }

    public static int getOwnSeat() {
        return ownSeat;
    }

    // Accepts suits 0 to 3 only; out-of-range values return false and leave the trump unchanged.
    static boolean setTrumpSuit(int value)
    {
        boolean valid = true;
        if (value < 0 || value > 3)
        {
            valid = false;
        }
        else
        {
            trumpSuit = value;
        }
        return valid;
    }

    public static int getTrumpSuit()
    {
        return trumpSuit;
    }

    // Accepts 0 to 4, unlike the seat setters, so 0 is a valid value here.
    static boolean setPageSlotF(int slot)
    {
        boolean valid = true;
        if (slot < 0 || slot >= 5) {
            valid = false;
        }
        else
        {
            pageSlotF = slot;
        }
        return valid;
    }

    public static int getPageSlotF() {
        return pageSlotF;
    }

    // True only when an active network reports itself connected; with no root view it logs an
    // error and returns false.
    public static boolean isNetworkAvailable()
    {
        try
        {
            // check internet connection
            if (rootView == null) {
                logError("g_In", "Gg");
                return false;
            }
            ConnectivityManager connMgr = (ConnectivityManager) rootView
                    .getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            return ((networkInfo != null) && networkInfo.isConnected());
        }
        catch (Throwable e)
        {
            reportException("g_In", e);
        }
        return false;
    }

    // Builds the label that sendLog adds to every report: a build name chosen by getBuildVariant,
    // then one letter for linkType; for example linkType 2 appends O.
    private static String getSourceTag()
    {
        String tag = "";
        try
        {
            switch (getBuildVariant()) {
                case 0:
                    tag += "\u0414\u0443\u0440\u0430\u043a.net, ";
                    break;
                case 1:
                    tag += "Durak++, ";
                    break;
                default:
                    tag += "def, ";
                    break;
            }
            switch (linkType)
            {
                case 0:
                    tag += "A";
                    break;
                case 1:
                    tag += "B";
                    break;
                case 2:
                    tag += "O";
                    break;
                case 3:
                    tag += "W";
                    break;
                default:
                    tag += "default";
                    break;
            }
        }
        catch (Throwable e)
        {
            reportException("g_Gsn", e);
        }
        return tag;
    }

    // Makes a deal code: the transfer flag, the team flag and variantCode, each followed by an
    // underscore, then a random order of all 36 card values written as two digits each. Example:
    // 0_1_4_ plus 72 digits gives the 78 characters checked at the end.
    public static String buildShuffledCode()
    {
        String code = "";
        try
        {
            // Random permutation of the 36 card values, two digits each
            ArrayList<Integer> numbers = new ArrayList<>();

            for (int value = 35; value >= 0; value--) {
                numbers.add(value);
            }

            StringBuilder codeText = new StringBuilder();
            int remaining = 36;

            while (remaining > 0)
            {
                // Picking a random index among the values still left and removing it gives each
                // order the same chance and uses every value exactly once.
                int index = (int)(remaining * Math.random());
                int picked = numbers.get(index);
                numbers.remove(index);
                // Pads values under 10 to two digits, so each card takes exactly two characters
                // and the code can be split into fixed-width pairs.
                codeText.append(picked < 10 ? "0" + picked : "" + picked);
                remaining--;
            }

            code = (transferMode ? "1_" : "0_") +
                    (teamMode ? "1_" : "0_") +
                    variantCode + "_" +
                    codeText.toString();
        }
        catch (Throwable e)
        {
            reportException("g_Sh", e);
        }
        // Any other length means the try block failed or variantCode did not have one digit; it is
        // reported but the code is still returned.
        if (code.length() != 78)
        {
            logError("g_Sh", "len_" + code);
        }
        return code;
    }

    // Callback that receives a chosen index.
    public interface IndexCallback
    {
        void onIndex(int index);
    }

    // Callback with no data that signals an action has finished.
    public interface VoidCallback
    {
        void onDone();
    }

    // Callback for a tap on a list item, giving the view and its position.
    public interface ItemClickListener
    {
        void onItemClick(View view, int position);
    }
}
