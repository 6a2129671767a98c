// Stand-in for the ProperRatingBar library's ProperRatingBar: a horizontal LinearLayout of five
// "★" TextViews, coloured up to the rating. Tapping star i sets the rating to i + 1 and tells the
// RatingListener.
package io.techery.properratingbar;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A five-star rating bar, inflated from layouts.
 */
public class ProperRatingBar extends LinearLayout {

    private static final int STAR_COUNT = 5;
    private static final int COLOR_SELECTED = 0xFFFFB300;
    private static final int COLOR_UNSELECTED = 0xFFBDBDBD;

    private int rating;
    private RatingListener listener;

    public ProperRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < STAR_COUNT; i++) {
            final int starRating = i + 1;
            TextView star = new TextView(context);
            star.setText("\u2605");
            star.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
            star.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setRating(starRating);
                    if (listener != null) {
                        listener.onRatePicked(ProperRatingBar.this);
                    }
                }
            });
            addView(star);
        }
        setRating(0);
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(i < rating ? COLOR_SELECTED : COLOR_UNSELECTED);
        }
    }

    public void setListener(RatingListener listener) {
        this.listener = listener;
    }
}
