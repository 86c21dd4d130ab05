/*
 * Draws one playing card as a fixed-size view and decides from its owner code whether the face or
 * the shared back shows. The value picks the face drawable from the chosen card set, the rank text
 * and the suit mark, and it is also the view id. The owner code is set by the table code and only
 * changes what is drawn. The face bitmap loads lazily on the first face-up draw and loads again
 * after it is cleared.
 */
package app.cardgame;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;
import android.widget.RelativeLayout;

import gam.kin.pka.game.ItemCatalog;

/**
 * One of the 36 cards. The value is rank * 4 + suit and doubles as the view id, so getId() equals
 * getValue(). A card shows its face on the table and in the page slot's own hand; in another
 * seat's hand or in the talon (owner 5) it shows the back of the chosen card set.
 */
public final class Card extends View {

    /**
     * Indexed by ItemCatalog.kindOf(value), so its nine entries must match the ranks that kindOf
     * returns.
     */
    private static final String[] RANKS = {"6", "7", "8", "9", "10", "J", "Q", "K", "A"};

    private final int value;
    /**
     * Owner code: 0 is the table, 1 to 4 a seat's hand, 5 the talon; faceDown reads it on every
     * draw.
     */
    private int ownerLayout = 0;
    /**
     * Stays null until a face-up draw, or after setBitmap(null); onDraw then loads it again.
     */
    private Bitmap face = null;
    /**
     * Reused on every draw to avoid allocating; onDraw resets it first because the suit mark step
     * overwrites it.
     */
    private final Rect bounds = new Rect();
    private Paint paint = null;

    /**
     * Where this card rests in the page slot's own hand; FlowLayout sets it.
     */
    public Point restPosition = new Point(0, 0);

    public Card(Context context, int value) {
        super(context);
        this.value = value;
        // The id equals the value, so a card can be found by its value among the root's children.
        setId(value);
        setLayoutParams(new RelativeLayout.LayoutParams(AppUtils.cardWidth, AppUtils.cardHeight));
    }

    public int getValue() {
        return value;
    }

    public void setOwnerLayout(int layout) {
        ownerLayout = layout;
        postInvalidate();
    }

    /**
     * Decodes the face of this card from the chosen card set (a, b or c).
     */
    public void loadImages(Resources resources) {
        try {
            // cardSetIndex 1 picks set b, 2 picks c, and any other value falls back to a.
            String set = AppUtils.cardSetIndex == 1 ? "b" : (AppUtils.cardSetIndex == 2 ? "c" : "a");
            // The drawable name is the set letter followed by the value, for example b12 for value
            // 12 in set b.
            int id = resources.getIdentifier(set + value, "drawable", getContext().getPackageName());
            face = AppUtils.decodeResourceScaled(resources, id, AppUtils.cardWidth, AppUtils.cardHeight);
        } catch (Throwable e) {
            // On failure face stays null, so the next face-up draw tries to load it again.
            AppUtils.logDebug("cL", e.getMessage());
        }
    }

    /**
     * null drops the face, which is loaded again from the card set on the next draw.
     */
    public void setBitmap(Bitmap bitmap) {
        face = bitmap;
        postInvalidate();
    }

    private boolean faceDown() {
        // A card in the own seat's hand or on the table (owner 0) shows its face; the talon and
        // other seats' hands show the back.
        return ownerLayout == 5 || (ownerLayout >= 1 && ownerLayout <= 4 && ownerLayout != AppUtils.getOwnSeat());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            bounds.set(0, 0, getWidth(), getHeight());
            if (faceDown()) {
                // suitBitmaps[4] holds the card back; the early return skips the face and the
                // corner mark.
                if (AppUtils.suitBitmaps[4] != null) canvas.drawBitmap(AppUtils.suitBitmaps[4], null, bounds, null);
                return;
            }
            if (face == null) loadImages(getResources());
            if (face != null) canvas.drawBitmap(face, null, bounds, null);
            if (paint == null) {
                paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setTypeface(Typeface.DEFAULT_BOLD);
            }
            // rank and suit mark in the top-left corner
            float size = getWidth() / 3.5F;
            // The corner mark scales with the card width: at width 70, size is 20, the rank
            // baseline sits at (5, 20) and the disc is centred at (15, 35) with radius 12.
            paint.setTextSize(size);
            paint.setColor(Color.WHITE);
            paint.setShadowLayer(size / 8, 0, 0, Color.BLACK);
            canvas.drawText(RANKS[ItemCatalog.kindOf(value)], size / 4, size, paint);
            // The paint stays white, so the disc drawn next is white but without the text shadow.
            paint.clearShadowLayer();
            // the suit mark on a white disc, so it shows on a face of its own colour
            canvas.drawCircle(size * 0.75F, size * 1.75F, size * 0.6F, paint);
            Bitmap suit = AppUtils.suitBitmaps[ItemCatalog.suitOf(value)];
            if (suit != null) {
                // The suit bitmap fills a square one size wide over the disc: at size 20 it spans
                // (5, 25) to (25, 45).
                bounds.set((int) (size / 4), (int) (size * 1.25F), (int) (size * 1.25F), (int) (size * 2.25F));
                canvas.drawBitmap(suit, null, bounds, null);
            }
        } catch (Throwable e) {
            AppUtils.logDebug("cD", e.getMessage());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size comes from AppUtils alone, whatever the parent asks, so every card measures the
        // same.
        setMeasuredDimension(AppUtils.cardWidth, AppUtils.cardHeight);
    }
}
