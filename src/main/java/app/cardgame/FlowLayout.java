/*
 * Lays out, sorts and animates the Card views of one hand, for one of four slots, relative to the
 * page slot from AppUtils.getOwnSeat(). relayout is the entry point. It picks one of four geometry
 * methods by page slot to fill startX, startY and spacing. It then posts, in order, the own-hand
 * scaling, the move, the rotation and an optional pulse to the main looper. The posted steps read
 * the hand and these fields when they run. addView and removeView change which cards belong to the
 * hand and set each card's owner slot, but neither calls relayout.
 */
package app.cardgame;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Point;
import android.os.Handler;
import android.view.View;

/**
 * Places one hand of Card views for the slot given at construction, relative to the page slot from
 * AppUtils.getOwnSeat(). Geometry is computed on the calling thread; every view change is posted
 * to the main looper.
 */
public final class FlowLayout {
    /**
     * Written by the layout methods and read by the runnable that animateToPositions posts when
     * that runnable runs, so a second relayout before then changes the targets of the first. In a
     * row card i lands at startX + i * spacing; in a column spacing advances y instead.
     */
    public float startX, startY, spacing;
    /**
     * This stays zero until the first relayout sets it to cardWidth / 6.
     */
    private int defaultSpacing = 0;

    /**
     * The cards in index order: index 0 is placed at the start and each later index one spacing
     * further on. The hand is created once in the constructor and never replaced here.
     */
    private CardHand views = null;
    /**
     * animated holds the last value passed to relayout. It picks the spread layouts over the
     * compact defaultSpacing ones for the other three hands. It drops the extra 0.3 * cardHeight
     * shift of the own row, and it enables both the fan and the single-card pulse.
     */
    public boolean occupied, animated, male;
    /**
     * Fixed at construction. Every placement decision compares it with AppUtils.getOwnSeat(),
     * which is read again on each call, so calling relayout after the page slot changes re-places
     * this hand without a new object.
     */
    private int slot;
    int lastState = 0;

    /**
     * slot is this hand's seat. Values outside 1 to 4 match no layout case.
     */
    public FlowLayout(int slot) {
        try {
            occupied = false;
            animated = false;
            male = true;
            this.slot = slot;
            views = new CardHand();
        }
        catch(Throwable t) {AppUtils.reportException("h_", t);}
    }

    /**
     * Posts one AnimatorSet that moves cards 0 to count - 1 from their current X and Y to targets
     * built from the fields at run time. Indices whose getCard result is null are skipped. A null
     * AppUtils.rootView throws here, before anything is posted, and relayout's catch then reports
     * it.
     */
    private void animateToPositions(final int count) {
        new Handler(AppUtils.rootView.getContext().getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    Card card;
                    AnimatorSet set = new AnimatorSet();
                    // The duration shrinks as AppUtils.speed grows; speed 2 gives 125 ms.
                    set.setDuration(250 / AppUtils.speed);
                    // Example for a row with startX 300 and spacing 60: indices 0, 1 and 2 go to x
                    // 300, 360 and 420, all at startY.
                    for (int currentViewIndex = 0; currentViewIndex < count; currentViewIndex++) {
                        card = views.getCard(currentViewIndex);
                        if (card != null) {
                            Point coord = new Point(0, 0);
                            // With the same parity as the page slot, the hand is a row and x
                            // advances by spacing from startX. Otherwise it is a column: x is
                            // startX plus rotatedCardOffset, and y advances by spacing less rotatedCardOffset.
                            // A page slot outside 1 to 4 leaves coord at (0, 0).
                            switch (AppUtils.getOwnSeat()) {
                                case 2:
                                case 4: {
                                    // With page slot 2, for instance, slots 2 and 4 are rows and
                                    // slots 1 and 3 are columns.
                                    if ((slot == 2) || (slot == 4))
                                        coord = new Point((int) (startX + (currentViewIndex * spacing)), (int) startY);
                                    else
                                        coord = new Point((int) (startX + AppUtils.rotatedCardOffset), (int) (startY + currentViewIndex * spacing - AppUtils.rotatedCardOffset));
                                    break;
                                }
                                case 1:
                                case 3: {
                                    if ((slot == 1) || (slot == 3))
                                        coord = new Point((int) (startX + (currentViewIndex * spacing)), (int) startY);
                                    else
                                        coord = new Point((int) (startX + AppUtils.rotatedCardOffset), (int) (startY + currentViewIndex * spacing - AppUtils.rotatedCardOffset));
                                    break;
                                }
                            }
                            // Only the page slot's own hand stores its target as restPosition,
                            // assigned here before the animation has played; other hands'
                            // restPosition is not touched here.
                            if (AppUtils.getOwnSeat() == slot)
                                card.restPosition = coord;
                            // If building the animators throws, the card is snapped straight to
                            // its target so the layout still ends in place, and the loop carries
                            // on with the next card.
                            try {
                                set.playTogether(
                                        ObjectAnimator.ofFloat(card, "X", card.getX(), coord.x),
                                        ObjectAnimator.ofFloat(card, "Y", card.getY(), coord.y)
                                );
                            }
                            catch (Throwable t) {
                                card.setX(coord.x);
                                card.setY(coord.y);
                            }
                        }
                    }
                    // All the moves share the one duration set above. Targets were cast to int, so
                    // fractional positions from spacing are truncated toward zero.
                    set.start();
                } catch (Throwable t) {AppUtils.reportException("hs", t);}
            }
        });
    }

    /**
     * Posts rotation of the first count cards. Columns get a base angle of 270 degrees and rows 0,
     * and with animation and at least two cards the hand is fanned around that base. Angles are
     * set directly, not animated, so they snap while the move from animateToPositions is still
     * running.
     */
    private void rotateViews(final int count) {
        new Handler(AppUtils.rootView.getContext().getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    // Stays 0 for rows and for any page slot outside 1 to 4.
                    float panelAngle = 0;
                    // The parity rule matches the placement: a hand whose slot differs in parity
                    // from the page slot is a column and is turned to 270 degrees.
                    switch (AppUtils.getOwnSeat())
                    {
                        case 1:
                        case 3: {
                            if ((slot == 2) || (slot == 4))
                                panelAngle = 270F;
                            break;
                        }
                        case 2:
                        case 4: {
                            if ((slot == 1) || (slot == 3))
                                panelAngle = 270F;
                            break;
                        }
                    }
                    boolean ascending = true;

                    // ascending is true for the page slot's own hand and for the slot one after it
                    // (wrapping 4 to 1), and false for the other two. Here it only mirrors the
                    // fan, choosing which end tilts positive.
                    switch (AppUtils.getOwnSeat()) {
                        case 1: {
                            ascending = !((slot == 3) || (slot == 4));
                        }
                        break;
                        case 2: {
                            ascending = !((slot == 1) || (slot == 4));
                        }
                        break;
                        case 3: {
                            ascending = !((slot == 1) || (slot == 2));
                        }
                        break;
                        case 4: {
                            ascending = !((slot == 2) || (slot == 3));                            
                        }
                        break;
                    }
                    final int N = count;

                    // With fewer than two cards or with animation off, each card gets only the
                    // base angle, which also clears any tilt left by an earlier fan.
                    if (N < 2 || !animated) {
                        for (int i = 0; i < N; i++) {
                            Card currentView = views.getCard(i);
                            if (currentView != null)
                                currentView.setRotation(panelAngle);
                        }
                    } else {
                        // fan the cards out symmetrically from the middle
                        float inc = 6;
                        // Larger hands tilt less per step: 2 to 8 cards use 6 degrees, 9 to 11 use
                        // 4, and 12 or more use 2.
                        if (N >= 9)
                            inc = 4;
                        if (N >= 12)
                            inc = 2;
                        int first, second;
                        // first and second are the inner pair around the middle. For 5 cards they
                        // are 1 and 3, leaving index 2 between them; for 6 cards they are 2 and 3
                        // with nothing between. second + first is always N - 1, so the loop below
                        // never indexes past the last card.
                        first = N / 2 - 1;
                        second = (first + 1) + N % 2;
                        // The inner pair tilts only half a step, and each outer pair tilts one
                        // full step more than the pair inside it. For 5 ascending cards the angles
                        // from index 0 are -6, -3, 0, 3 and 6 around the base.
                        float angle = inc / 2;
                        {
                            // Only an odd count leaves a middle card, and it keeps the base angle.
                            if ((second - first) > 1) {
                                View middle = getView(first + 1);
                                if (middle != null)
                                    middle.setRotation(panelAngle);
                            }
                            // When ascending, lower indices tilt below the base and higher ones
                            // above; otherwise the signs swap.
                            if (ascending) {
                                View view = getView(first);
                                if (view != null)
                                    view.setRotation(panelAngle - angle);

                                view = getView(second);
                                if (view != null)

                                    view.setRotation(panelAngle + angle);
                            } else {
                                View view = getView(first);
                                if (view != null)
                                    view.setRotation(panelAngle + angle);

                                view = getView(second);
                                if (view != null)

                                    view.setRotation(panelAngle - angle);
                            }

                            angle = inc;

                            int j = 0;
                            // Runs first times, with j as the distance out from the inner pair.
                            // For 6 ascending cards it sets indices 1 and 4 to -6 and +6, then
                            // indices 0 and 5 to -12 and +12, after the inner pair's -3 and +3.
                            for (int i = first - 1; i >= 0; i--) {
                                j++;
                                {
                                    if (ascending) {
                                        View view = getView(first - j);
                                        if (view != null)
                                            view.setRotation(panelAngle - angle);

                                        view = getView(second + j);
                                        if (view != null)
                                            view.setRotation(panelAngle + angle);
                                    } else {
                                        View view = getView(first - j);
                                        if (view != null)
                                            view.setRotation(panelAngle + angle);

                                        view = getView(second + j);
                                        if (view != null)
                                            view.setRotation(panelAngle - angle);
                                    }

                                    angle += inc;
                                }
                            }
                        }
                    }
                }
                catch(Throwable t) {AppUtils.reportException("hv", t);}
            }
        });
    }

    /**
     * Geometry for page slot 1: slot 1 gets the scaled row, 2 the column at playAreaLeft -
     * cardHeight, 3 the opposite row, and 4 the column at playAreaRight. Spacing is divided by
     * count - 1 only when count is at least 2.
     */
    private void layoutFirst() {
        try {
            // Read once here; the spread formulas below divide by count - 1 only inside branches
            // that need at least two cards.
            float count = getCount();
            switch (slot) {
                // This is the page slot's own hand, whose cards relayout scales by 1.7, so widths
                // here use cardWidth * 1.7. Without animation the row moves a further 0.3 *
                // cardHeight along y.
                case 1:
                    // Example with playAreaBottom 900 and cardHeight 140: startY is 900 + 49 = 949
                    // when animated and 991 when not.
                    startY = (AppUtils.playAreaBottom + (AppUtils.cardHeight * 1.7F - AppUtils.cardHeight) / 2F) + (!animated ? AppUtils.cardHeight * 0.3F : 0F);
                    // screenOffset is half the extra width from the 1.7 scale, times 1.2, which is
                    // 0.42 * cardWidth. A cardWidth of 100 gives 42.
                    float screenOffset = ((AppUtils.cardWidth * 1.7F - AppUtils.cardWidth) / 2F) * 1.2F;
                    // With one card or none, spacing keeps its previous value. Only index 0 can be
                    // placed, and that index multiplies spacing by zero.
                    if (count < 2)
                        startX = ((AppUtils.screenWidth - AppUtils.cardWidth * 1.7F) / 2F) + screenOffset;
                    else {
                        float gaps = count - 1;
                        // Spacing tries three budgets in turn. First the span from playAreaLeft to
                        // playAreaRight, capped at buttonSize, then the full screen width, then the
                        // full width minus only half a scaled card. Example: count 5, a span of
                        // 800, cardWidth 100 and buttonSize 60 give (800 - 170) / 4 = 157.5,
                        // capped to 60; with screenWidth 1000, startX = (1000 - 410) / 2 + 42 =
                        // 337.
                        spacing = (AppUtils.playAreaRight - (AppUtils.playAreaLeft + AppUtils.cardWidth * 1.7F)) / gaps;
                        if (spacing >= AppUtils.buttonSize) {
                            spacing = AppUtils.buttonSize;
                            startX = ((AppUtils.screenWidth - (gaps * spacing + AppUtils.cardWidth * 1.7F)) / 2F) + screenOffset;
                        }
                        else {
                            // This wider budget is kept uncapped once it reaches buttonSize.
                            spacing = (AppUtils.screenWidth - AppUtils.cardWidth * 1.7F) / gaps;
                            // In this budget and the last, spacing fills the width exactly, so
                            // startX always works out to screenOffset alone, which is 42 for a
                            // cardWidth of 100.
                            if (spacing >= AppUtils.buttonSize) {
                                startX = ((AppUtils.screenWidth - (gaps * spacing + AppUtils.cardWidth * 1.7F)) / 2F) + screenOffset;
                            }
                            else {
                                // The last resort reserves only half a scaled card. Example:
                                // screenWidth 1000, cardWidth 100 and count 11 give spacing
                                // (1000 - 85) / 10 = 91.5.
                                spacing = (AppUtils.screenWidth - AppUtils.cardWidth * 1.7F / 2F) / gaps;
                                startX = ((AppUtils.screenWidth - (gaps * spacing + AppUtils.cardWidth * 1.7F / 2F)) / 2F) + screenOffset;
                            }
                        }
                    }
                    break;
                case 2:
                    startX = AppUtils.playAreaLeft - AppUtils.cardHeight;
                    // The spread column needs both at least two cards and animation. Otherwise the
                    // column is compact: defaultSpacing, with startY at screenHeight / 2 -
                    // cardWidth.
                    if ((count >= 2) && animated) {
                        float gaps = count - 1;
                        // This column may run from playAreaTop + buttonSize / 2 to playAreaBottom.
                        // Spacing is capped at buttonSize and the run is centred on the screen
                        // height.
                        spacing = (AppUtils.playAreaBottom - (AppUtils.playAreaTop + AppUtils.buttonSize / 2F + AppUtils.cardWidth)) / gaps;
                        // Example: playAreaTop 100, playAreaBottom 900, buttonSize 60, cardWidth
                        // 100 and 5 cards give 670 / 4 = 167.5, capped to 60. With screenHeight
                        // 1000, startY = (1000 - 340) / 2 = 330, which lies inside 130 to 900 and
                        // is kept.
                        if (spacing > AppUtils.buttonSize)
                            spacing = AppUtils.buttonSize;
                        { 
                            startY = (AppUtils.screenHeight - (gaps * spacing + AppUtils.cardWidth)) / 2F;
                            // If the centred run starts above the top margin or ends past
                            // playAreaBottom, spacing is recomputed without the cap and the run is
                            // pinned to the margin, so it then ends exactly at playAreaBottom.
                            if ((startY < (AppUtils.playAreaTop + AppUtils.buttonSize / 2F)) || ((startY + gaps * spacing + AppUtils.cardWidth) > (AppUtils.playAreaBottom))) {
                                spacing = (AppUtils.playAreaBottom - (AppUtils.playAreaTop + AppUtils.buttonSize / 2F + AppUtils.cardWidth)) / gaps;

                                startY = AppUtils.playAreaTop + AppUtils.buttonSize / 2F;
                            }
                        }
                    }
                    else {
                        // defaultSpacing comes from the latest relayout, as cardWidth / 6.
                        spacing = defaultSpacing;
                        startY = (AppUtils.screenHeight / 2F) - AppUtils.cardWidth;
                    }
                    break;
                case 3:
                    startY = AppUtils.playAreaTop - AppUtils.cardHeight;
                    if ((count >= 2) && animated) {
                        float gaps = count - 1;
                        // The opposite row spans playAreaLeft + buttonSize / 2 to playAreaRight. It
                        // uses the same cap, centring and pin-to-start fallback as the columns.
                        spacing = (AppUtils.playAreaRight - (AppUtils.playAreaLeft + AppUtils.buttonSize / 2F + AppUtils.cardWidth)) / gaps;
                        if (spacing > AppUtils.buttonSize)
                            spacing = AppUtils.buttonSize;
                        { 
                            startX = (AppUtils.screenWidth - (gaps * spacing + AppUtils.cardWidth)) / 2F;
                            // Example: playAreaLeft 100, playAreaRight 900, buttonSize 60,
                            // cardWidth 100, screenWidth 1000 and 13 cards give 670 / 12, about
                            // 55.8, which is under the cap. The centred startX is (1000 - 770) / 2
                            // = 115, below 130, so the run is pinned to start at 130 and ends at
                            // 900.
                            if ((startX < (AppUtils.playAreaLeft + AppUtils.buttonSize / 2F)) || ((startX + gaps * spacing + AppUtils.cardWidth) > (AppUtils.playAreaRight))) {
                                spacing = (AppUtils.playAreaRight - (AppUtils.playAreaLeft + AppUtils.buttonSize / 2F + AppUtils.cardWidth)) / gaps;
                                startX = AppUtils.playAreaLeft + AppUtils.buttonSize / 2F;
                            }
                        }
                    }
                    else {
                        spacing = defaultSpacing;
                        startX = (AppUtils.screenWidth - AppUtils.cardWidth) / 2F;
                    }
                    break;
                case 4:
                    startX = AppUtils.playAreaRight;
                    if ((count >= 2) && animated) {
                        float gaps = count - 1;
                        // This column starts right at playAreaTop, without the buttonSize / 2
                        // margin the other column keeps.
                        spacing = (AppUtils.playAreaBottom - (AppUtils.playAreaTop + AppUtils.cardWidth)) / gaps;
                        if (spacing > AppUtils.buttonSize)
                            spacing = AppUtils.buttonSize;
                        { 
                            startY = (AppUtils.screenHeight - (gaps * spacing + AppUtils.cardWidth)) / 2F;
                            // This test uses playAreaTop with no margin, matching the spacing
                            // formula above, so pinning puts the first card right at playAreaTop.
                            if ((startY < AppUtils.playAreaTop) || ((startY + gaps * spacing + AppUtils.cardWidth) > (AppUtils.playAreaBottom))) {
                                spacing = (AppUtils.playAreaBottom - (AppUtils.playAreaTop + AppUtils.cardWidth)) / gaps;
                                startY = AppUtils.playAreaTop;
                            }
                        }
                    }
                    else {
                        spacing = defaultSpacing;
                        startY = (AppUtils.screenHeight / 2F) - AppUtils.cardWidth;
                    }
                    break;
            }
        }
        catch(Throwable t) {AppUtils.reportException("hl1", t);}
    }

    /**
     * Geometry for page slot 2, with the same formulas as layoutFirst rotated by one. Slot 2 gets
     * the scaled row, 3 the column at playAreaLeft - cardHeight, 4 the opposite row, and 1 the
     * column at playAreaRight.
     */
    private void layoutSecond() {
        try {
            float count = getCount();
            switch (slot) {
                // Column example: 9 cards with playAreaTop 100, playAreaBottom 900, buttonSize 60
                // and cardWidth 100 give 670 / 8 = 83.75, capped to 60. With screenHeight 1000,
                // startY = (1000 - 580) / 2 = 210, and the run ends at 790, so it is kept.
                case 3:
                    startX = AppUtils.playAreaLeft - AppUtils.cardHeight;
                    if ((count >= 2) && animated) {
                        float gaps = count - 1;
                        spacing = (AppUtils.playAreaBottom - (AppUtils.playAreaTop + AppUtils.buttonSize / 2F + AppUtils.cardWidth)) / gaps;
                        if (spacing > AppUtils.buttonSize)
                            spacing = AppUtils.buttonSize;
                        {
                            startY = (AppUtils.screenHeight - (gaps * spacing + AppUtils.cardWidth)) / 2F;
                            if ((startY < (AppUtils.playAreaTop + AppUtils.buttonSize / 2F)) || ((startY + gaps * spacing + AppUtils.cardWidth) > (AppUtils.playAreaBottom))) {
                                spacing = (AppUtils.playAreaBottom - (AppUtils.playAreaTop + AppUtils.buttonSize / 2F + AppUtils.cardWidth)) / gaps;

                                startY = AppUtils.playAreaTop + AppUtils.buttonSize / 2F;
                            }
                        }
                    }
                    else {
                        spacing = defaultSpacing;
                        startY = (AppUtils.screenHeight / 2F) - AppUtils.cardWidth;
                    }
                    break;
                case 2:
                    // This is page slot 2's own row, so relayout also posts the 1.7 scaling of
                    // these cards ahead of their move.
                    startY = AppUtils.playAreaBottom + (AppUtils.cardHeight * 1.7F - AppUtils.cardHeight) / 2F + (!animated ? AppUtils.cardHeight * 0.3F : 0F);
                    float screenOffset = ((AppUtils.cardWidth * 1.7F - AppUtils.cardWidth) / 2F) * 1.2F;
                    if (count < 2)
                        startX = ((AppUtils.screenWidth - AppUtils.cardWidth * 1.7F) / 2F) + screenOffset;
                    else {
                        float gaps = count - 1;
                        spacing = (AppUtils.playAreaRight - (AppUtils.playAreaLeft + AppUtils.cardWidth * 1.7F)) / gaps;
                        // Example: 8 cards, cardWidth 100, buttonSize 60, a play-area span of 600
                        // and screenWidth 1000. Here (600 - 170) / 7, about 61.4, is capped to 60,
                        // and startX = (1000 - 590) / 2 + 42 = 247.
                        if (spacing >= AppUtils.buttonSize) {
                            spacing = AppUtils.buttonSize;
                            startX = ((AppUtils.screenWidth - (gaps * spacing + AppUtils.cardWidth * 1.7F)) / 2F) + screenOffset;
                        }
                        else {
                            spacing = (AppUtils.screenWidth - AppUtils.cardWidth * 1.7F) / gaps;
                            if (spacing >= AppUtils.buttonSize) {
                                startX = ((AppUtils.screenWidth - (gaps * spacing + AppUtils.cardWidth * 1.7F)) / 2F) + screenOffset;
                            }
                            else {
                                spacing = (AppUtils.screenWidth - AppUtils.cardWidth * 1.7F / 2F) / gaps;
                                startX = ((AppUtils.screenWidth - (gaps * spacing + AppUtils.cardWidth * 1.7F / 2F)) / 2F) + screenOffset;
                            }
                        }
                    }
                    break;
                case 1:
                    startX = AppUtils.playAreaRight;
                    if ((count >= 2) && animated) {
                        float gaps = count - 1;
                        spacing = (AppUtils.playAreaBottom - (AppUtils.playAreaTop + AppUtils.cardWidth)) / gaps;
                        if (spacing > AppUtils.buttonSize)
                            spacing = AppUtils.buttonSize;
                        {
                            startY = (AppUtils.screenHeight - (gaps * spacing + AppUtils.cardWidth)) / 2F;
                            // No top margin is kept on this side, so a pinned run spans exactly
                            // playAreaTop to playAreaBottom.
                            if ((startY < AppUtils.playAreaTop) || ((startY + gaps * spacing + AppUtils.cardWidth) > (AppUtils.playAreaBottom))) {
                                spacing = (AppUtils.playAreaBottom - (AppUtils.playAreaTop + AppUtils.cardWidth)) / gaps;
                                startY = AppUtils.playAreaTop;
                            }
                        }
                    }
                    else {
                        // Compact example: cardWidth 100 and screenHeight 1000 give spacing 16 and
                        // startY 400.
                        spacing = defaultSpacing;
                        startY = (AppUtils.screenHeight / 2F) - AppUtils.cardWidth;
                    }
                    break;
                case 4:
                    startY = AppUtils.playAreaTop - AppUtils.cardHeight;
                    if ((count >= 2) && animated) {
                        float gaps = count - 1;
                        spacing = (AppUtils.playAreaRight - (AppUtils.playAreaLeft + AppUtils.buttonSize / 2F + AppUtils.cardWidth)) / gaps;
                        if (spacing > AppUtils.buttonSize)
                            spacing = AppUtils.buttonSize;
                        {
                            startX = (AppUtils.screenWidth - (gaps * spacing + AppUtils.cardWidth)) / 2F;
                            // Same fallback as the other opposite rows: the pinned run starts at
                            // playAreaLeft + buttonSize / 2 and ends at playAreaRight.
                            if ((startX < (AppUtils.playAreaLeft + AppUtils.buttonSize / 2F)) || ((startX + gaps * spacing + AppUtils.cardWidth) > (AppUtils.playAreaRight))) {
                                spacing = (AppUtils.playAreaRight - (AppUtils.playAreaLeft + AppUtils.buttonSize / 2F + AppUtils.cardWidth)) / gaps;

                                startX = AppUtils.playAreaLeft + AppUtils.buttonSize / 2F;
                            }
                        }
                    }
                    else {
                        spacing = defaultSpacing;
                        startX = (AppUtils.screenWidth - AppUtils.cardWidth) / 2F;
                    }
                    break;
            }
        }
        catch(Throwable t) {AppUtils.reportException("hl2", t);}
    }

    /**
     * Geometry for page slot 3. Slot 3 gets the scaled row, 4 the column at playAreaLeft -
     * cardHeight, 1 the opposite row, and 2 the column at playAreaRight.
     */
    private void layoutThird() {
        try {
            float count = getCount();
            switch (slot) {
                case 1:
                    startY = AppUtils.playAreaTop - AppUtils.cardHeight;
                    if ((count >= 2) && animated) {
                        float gaps = count - 1;
                        spacing = (AppUtils.playAreaRight - (AppUtils.playAreaLeft + AppUtils.buttonSize / 2F + AppUtils.cardWidth)) / gaps;
                        if (spacing > AppUtils.buttonSize)
                            spacing = AppUtils.buttonSize;
                        {
                            // With 3 cards, buttonSize 60, cardWidth 100 and a 100 to 900 play
                            // area, spacing 670 / 2 = 335 is capped to 60. startX = (1000 - 220) /
                            // 2 = 390, which is kept.
                            startX = (AppUtils.screenWidth - (gaps * spacing + AppUtils.cardWidth)) / 2F;
                            if ((startX < (AppUtils.playAreaLeft + AppUtils.buttonSize / 2F)) || ((startX + gaps * spacing + AppUtils.cardWidth) > (AppUtils.playAreaRight))) {
                                spacing = (AppUtils.playAreaRight - (AppUtils.playAreaLeft + AppUtils.buttonSize / 2F + AppUtils.cardWidth)) / gaps;
                                startX = AppUtils.playAreaLeft + AppUtils.buttonSize / 2F;
                            }
                        }
                    }
                    else {
                        spacing = defaultSpacing;
                        startX = (AppUtils.screenWidth - AppUtils.cardWidth) / 2F;
                    }
                    break;
                case 2:
                    startX = AppUtils.playAreaRight;
                    if ((count >= 2) && animated) {
                        float gaps = count - 1;
                        spacing = (AppUtils.playAreaBottom - (AppUtils.playAreaTop + AppUtils.cardWidth)) / gaps;
                        if (spacing > AppUtils.buttonSize)
                            spacing = AppUtils.buttonSize;
                        {
                            startY = (AppUtils.screenHeight - (gaps * spacing + AppUtils.cardWidth)) / 2F;
                            if ((startY < AppUtils.playAreaTop) || ((startY + gaps * spacing + AppUtils.cardWidth) > (AppUtils.playAreaBottom))) {
                                spacing = (AppUtils.playAreaBottom - (AppUtils.playAreaTop + AppUtils.cardWidth)) / gaps;
                                startY = AppUtils.playAreaTop;
                            }
                        }
                    }
                    else {
                        spacing = defaultSpacing;
                        // With animation off, or fewer than two cards, this column stacks at
                        // defaultSpacing from just above the screen's vertical centre.
                        startY = (AppUtils.screenHeight / 2F) - AppUtils.cardWidth;
                    }
                    break;
                case 3:
                    startY = AppUtils.playAreaBottom + (AppUtils.cardHeight * 1.7F - AppUtils.cardHeight) / 2F + (!animated ? AppUtils.cardHeight * 0.3F : 0F);
                    float screenOffset = ((AppUtils.cardWidth * 1.7F - AppUtils.cardWidth) / 2F) * 1.2F;
                    if (count < 2)
                        startX = ((AppUtils.screenWidth - AppUtils.cardWidth * 1.7F) / 2F) + screenOffset;
                    else {
                        float gaps = count - 1;
                        spacing = (AppUtils.playAreaRight - (AppUtils.playAreaLeft + AppUtils.cardWidth * 1.7F)) / gaps;
                        if (spacing >= AppUtils.buttonSize) {
                            spacing = AppUtils.buttonSize;
                            startX = ((AppUtils.screenWidth - (gaps * spacing + AppUtils.cardWidth * 1.7F)) / 2F) + screenOffset;
                        }
                        else {
                            // Example: 9 cards, screenWidth 1000, cardWidth 100, buttonSize 60 and
                            // a play-area span of 600. The first budget, 53.75, fails; (1000 -
                            // 170) / 8 = 103.75 passes and is used as is, giving startX 42.
                            spacing = (AppUtils.screenWidth - AppUtils.cardWidth * 1.7F) / gaps;
                            if (spacing >= AppUtils.buttonSize) {
                                startX = ((AppUtils.screenWidth - (gaps * spacing + AppUtils.cardWidth * 1.7F)) / 2F) + screenOffset;
                            }
                            else {
                                spacing = (AppUtils.screenWidth - AppUtils.cardWidth * 1.7F / 2F) / gaps;
                                startX = ((AppUtils.screenWidth - (gaps * spacing + AppUtils.cardWidth * 1.7F / 2F)) / 2F) + screenOffset;
                            }
                        }
                    }
                    break;
                case 4:
                    startX = AppUtils.playAreaLeft - AppUtils.cardHeight;
                    if ((count >= 2) && animated) {
                        float gaps = count - 1;
                        spacing = (AppUtils.playAreaBottom - (AppUtils.playAreaTop + AppUtils.buttonSize / 2F + AppUtils.cardWidth)) / gaps;
                        if (spacing > AppUtils.buttonSize)
                            spacing = AppUtils.buttonSize;
                        {
                            startY = (AppUtils.screenHeight - (gaps * spacing + AppUtils.cardWidth)) / 2F;
                            if ((startY < (AppUtils.playAreaTop + AppUtils.buttonSize / 2F)) || ((startY + gaps * spacing + AppUtils.cardWidth) > (AppUtils.playAreaBottom))) {
                                spacing = (AppUtils.playAreaBottom - (AppUtils.playAreaTop + AppUtils.buttonSize / 2F + AppUtils.cardWidth)) / gaps;

                                startY = AppUtils.playAreaTop + AppUtils.buttonSize / 2F;
                            }
                        }
                    }
                    else {
                        spacing = defaultSpacing;
                        startY = (AppUtils.screenHeight / 2F) - AppUtils.cardWidth;
                    }
                    break;
            }
        }
        catch(Throwable t) {AppUtils.reportException("hl3", t);}
    }

    /**
     * Geometry for page slot 4. Slot 4 gets the scaled row, 1 the column at playAreaLeft -
     * cardHeight, 2 the opposite row, and 3 the column at playAreaRight.
     */
    private void layoutFourth() {
        try {
            float count = getCount();
            switch (slot) {
                case 4:
                    startY = AppUtils.playAreaBottom + (AppUtils.cardHeight * 1.7F - AppUtils.cardHeight) / 2F + (!animated ? AppUtils.cardHeight * 0.3F : 0F);
                    float screenOffset = ((AppUtils.cardWidth * 1.7F - AppUtils.cardWidth) / 2F) * 1.2F;
                    if (count < 2)
                        startX = ((AppUtils.screenWidth - AppUtils.cardWidth * 1.7F) / 2F) + screenOffset;
                    else {
                        float gaps = count - 1;
                        spacing = (AppUtils.playAreaRight - (AppUtils.playAreaLeft + AppUtils.cardWidth * 1.7F)) / gaps;
                        if (spacing >= AppUtils.buttonSize) {
                            spacing = AppUtils.buttonSize;
                            startX = ((AppUtils.screenWidth - (gaps * spacing + AppUtils.cardWidth * 1.7F)) / 2F) + screenOffset;
                        }
                        else {
                            spacing = (AppUtils.screenWidth - AppUtils.cardWidth * 1.7F) / gaps;
                            if (spacing >= AppUtils.buttonSize) {
                                startX = ((AppUtils.screenWidth - (gaps * spacing + AppUtils.cardWidth * 1.7F)) / 2F) + screenOffset;
                            }
                            else {
                                // Last-budget example: 13 cards, screenWidth 1000, cardWidth 100
                                // and buttonSize 80, with the play-area budget also under 80.
                                // (1000 - 170) / 12, about 69.2, is under 80, so spacing becomes
                                // (1000 - 85) / 12 = 76.25 and startX is 42.
                                spacing = (AppUtils.screenWidth - AppUtils.cardWidth * 1.7F / 2F) / gaps;
                                startX = ((AppUtils.screenWidth - (gaps * spacing + AppUtils.cardWidth * 1.7F / 2F)) / 2F) + screenOffset;
                            }
                        }
                    }
                    break;
                case 2:
                    startY = AppUtils.playAreaTop - AppUtils.cardHeight;
                    if ((count >= 2) && animated) {
                        float gaps = count - 1;
                        spacing = (AppUtils.playAreaRight - (AppUtils.playAreaLeft + AppUtils.buttonSize / 2F + AppUtils.cardWidth)) / gaps;
                        if (spacing > AppUtils.buttonSize)
                            spacing = AppUtils.buttonSize;
                        {
                            startX = (AppUtils.screenWidth - (gaps * spacing + AppUtils.cardWidth)) / 2F;
                            if ((startX < (AppUtils.playAreaLeft + AppUtils.buttonSize / 2F)) || ((startX + gaps * spacing + AppUtils.cardWidth) > (AppUtils.playAreaRight))) {
                                spacing = (AppUtils.playAreaRight - (AppUtils.playAreaLeft + AppUtils.buttonSize / 2F + AppUtils.cardWidth)) / gaps;

                                startX = AppUtils.playAreaLeft + AppUtils.buttonSize / 2F;
                            }
                        }
                    }
                    else {
                        spacing = defaultSpacing;
                        // Compact opposite row: cardWidth 100 and screenWidth 1000 put startX at
                        // 450, with spacing 16.
                        startX = (AppUtils.screenWidth - AppUtils.cardWidth) / 2F;
                    }
                    break;
                case 3:
                    startX = AppUtils.playAreaRight;
                    if ((count >= 2) && animated) {
                        float gaps = count - 1;
                        spacing = (AppUtils.playAreaBottom - (AppUtils.playAreaTop + AppUtils.cardWidth)) / gaps;
                        if (spacing > AppUtils.buttonSize)
                            spacing = AppUtils.buttonSize;
                        {
                            startY = (AppUtils.screenHeight - (gaps * spacing + AppUtils.cardWidth)) / 2F;
                            if ((startY < AppUtils.playAreaTop) || ((startY + gaps * spacing + AppUtils.cardWidth) > (AppUtils.playAreaBottom))) {
                                spacing = (AppUtils.playAreaBottom - (AppUtils.playAreaTop + AppUtils.cardWidth)) / gaps;
                                startY = AppUtils.playAreaTop;
                            }
                        }
                    }
                    else {
                        spacing = defaultSpacing;
                        startY = (AppUtils.screenHeight / 2F) - AppUtils.cardWidth;
                    }
                    break;
                case 1:
                    startX = AppUtils.playAreaLeft - AppUtils.cardHeight;
                    if ((count >= 2) && animated) {
                        float gaps = count - 1;
                        spacing = (AppUtils.playAreaBottom - (AppUtils.playAreaTop + AppUtils.buttonSize / 2F + AppUtils.cardWidth)) / gaps;
                        if (spacing > AppUtils.buttonSize)
                            spacing = AppUtils.buttonSize;
                        {
                            startY = (AppUtils.screenHeight - (gaps * spacing + AppUtils.cardWidth)) / 2F;
                            if ((startY < (AppUtils.playAreaTop + AppUtils.buttonSize / 2F)) || ((startY + gaps * spacing + AppUtils.cardWidth) > (AppUtils.playAreaBottom))) {
                                spacing = (AppUtils.playAreaBottom - (AppUtils.playAreaTop + AppUtils.buttonSize / 2F + AppUtils.cardWidth)) / gaps;

                                startY = AppUtils.playAreaTop + AppUtils.buttonSize / 2F;
                            }
                        }
                    }
                    else {
                        spacing = defaultSpacing;
                        startY = (AppUtils.screenHeight / 2F) - AppUtils.cardWidth;
                    }
                    break;
            }
        }
        catch(Throwable t) {AppUtils.reportException("hl4", t);}
    }

    /**
     * Posts a two-leg pulse of card 0: up to 1.4 times its current scale, then back, each leg
     * lasting 250 / AppUtils.speed. relayout posts the own hand's 1.7 scaling earlier on the same
     * looper, so a single own card goes from 1.7 to 2.38 and back.
     */
    private void pulseFirstView() {
        new Handler(AppUtils.rootView.getContext().getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    final Card view = getView(0);

                    if (view == null)
                        return;
                    
                    // The scale is read when the runnable runs, not when it is posted.
                    final float startScale = view.getScaleX();
                    final float endScale = 1.4F * startScale;

                    AnimatorSet set;
                    set = new AnimatorSet();
                    set.setDuration(250 / AppUtils.speed);
                    try {
                        set.playTogether(
                                ObjectAnimator.ofFloat(view, "scaleX", startScale, endScale),
                                ObjectAnimator.ofFloat(view, "scaleY", startScale, endScale)
                        );
                    }
                    catch (Throwable t) {
                        // If the grow animators cannot be built, the card jumps to endScale and
                        // the set is still started with the listener attached.
                        view.setScaleX(endScale);
                        view.setScaleY(endScale);
                    }
                    set.addListener(new AnimatorListenerAdapter() {
                        // The shrink leg is built only once the grow leg ends. If that fails, the
                        // card is set straight back to startScale so it is not left enlarged.
                        public void onAnimationEnd(Animator anim) {
                            try {
                                AnimatorSet set = new AnimatorSet();
                                set.setDuration(250 / AppUtils.speed);
                                    set.playTogether(
                                            ObjectAnimator.ofFloat(view, "scaleX", endScale, startScale),
                                            ObjectAnimator.ofFloat(view, "scaleY", endScale, startScale)
                                    );
                                set.start();
                            }
                            catch (Throwable t) {
                                view.setScaleX(startScale);
                                view.setScaleY(startScale);
                            }
                        }
                    });
                    set.start();
                }
                catch(Throwable t) {AppUtils.logDebug("hsc", t.getMessage());}
            }
        });
    }

    /**
     * Index access into the hand; every caller in this class checks the result for null.
     */
    public Card getView(int index) {return views.getCard(index);}

    void clearViews() {views.clearCards();}

    /**
     * Handler posts to one looper run first in, first out. The steps below therefore run in the
     * order they are posted, and the pulse reads the scale the earlier step set.
     */
    public void relayout(boolean animate) {
        try {
            animated = animate;
            // Integer division, so a cardWidth of 100 gives 16.
            defaultSpacing = AppUtils.cardWidth / 6;

            // Placement depends only on how far this hand's slot lies after the page slot,
            // wrapping 4 to 1. At 0 it is the scaled row near playAreaBottom; at 1, a column at
            // playAreaLeft - cardHeight; at 2, a row at playAreaTop - cardHeight; at 3, a column
            // at playAreaRight. A page slot outside 1 to 4 leaves startX, startY and spacing as they
            // were.
            int pageSlot = AppUtils.getOwnSeat();
            switch (pageSlot) {
                case 1:
                    layoutFirst();
                    break;
                case 2:
                    layoutSecond();
                    break;
                case 3:
                    layoutThird();
                    break;
                case 4:
                    layoutFourth();
                    break;
            }

            // count is read once, after the geometry, and handed to every posted step, so all of
            // them cover the same indices even if the hand changes before they run.
            final int count = getCount();

            // Only this hand's cards get the 1.7 scale that its own-row geometry already assumes.
            if (slot == pageSlot) {
                new Handler(AppUtils.rootView.getContext().getMainLooper()).post(new Runnable() {
                    public void run() {
                        try {
                            Card currentView;
                            for (int j = 0; j < count; j++) {
                                currentView = views.getCard(j);
                                if (currentView != null) {
                                    currentView.setScaleX(1.7F);
                                    currentView.setScaleY(1.7F);
                                }                                
                            }
                        }
                        catch(Throwable t) {AppUtils.reportException("hl2", t);}
                    }
                });
            }

            // reset is called directly, not posted like the steps after it.
            reset();
            animateToPositions(count);
            rotateViews(count);

            // The pulse runs only for exactly one card with animation on.
            if ((count == 1) && animated) {
                pulseFirstView();
            }

        }
        catch(Throwable t) {AppUtils.reportException("hl", t);}
    }

    /**
     * Tags the card with this slot and inserts it. The hand is not re-placed here; cards move only
     * when relayout is next called.
     */
    public boolean addView(Card view) {
        try {
            // A null card is logged and rejected with false before anything changes.
            if (view == null) {
                AppUtils.logError("hi", "c_nu");
                return false;
            }
            view.setOwnerLayout(slot);
            // The result of insertSorted is returned even when sortCards then reorders the whole
            // hand.
            boolean result = views.insertSorted(view);
            // Only the page slot's own hand is fully re-sorted, and only when sortMode is 1.
            if (slot == AppUtils.getOwnSeat() && AppUtils.sortMode == 1)
                views.sortCards();
            return result;
        }
        catch(Throwable t) {
            // Any other failure is reported and also yields false; by then the owner slot may
            // already be set.
            AppUtils.reportException("hi", t);
        }
        return false;
    }

    /**
     * The count that every geometry method and posted step relies on.
     */
    public int getCount() {return views.countCards();}

    public boolean removeView(Card view) {
        try {
            if (view == null) {
                AppUtils.logError("hr", "c_nu");
                return false;
            }
            // The owner slot is cleared to 0 first, whatever removeCard then returns.
            view.setOwnerLayout(0);
            return views.removeCard(view);
        }
        catch(Throwable t) {
            AppUtils.reportException("hr", t);
        }
        return false;
    }

    /**
     * Delegates to the hand's redrawCards; relayout calls it between the geometry and the posted
     * steps.
     */
    void reset() {views.redrawCards();}
}
