// Stand-in for the ProperRatingBar library's RatingListener: told when the user taps a star.
package io.techery.properratingbar;

/**
 * Receives the bar whose rating the user picked.
 */
public interface RatingListener {

    void onRatePicked(ProperRatingBar ratingBar);
}
