// Stand-in for the Places API's GeoDataApi: answers from a small built-in list of places around
// Bengaluru instead of a service. Suggestions are the places whose name or address contains the
// typed text, ignoring case.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Place search and look-up, reached as {@link Places#GeoDataApi}.
 */
public final class GeoDataApi {

    private static final List<Place> PLACES = Arrays.asList(
            new Place("blr-place-01", "MG Road Metro Station",
                    "Mahatma Gandhi Road, Bengaluru, Karnataka 560001", 12.9756, 77.6067),
            new Place("blr-place-02", "Cubbon Park",
                    "Kasturba Road, Bengaluru, Karnataka 560001", 12.9763, 77.5929),
            new Place("blr-place-03", "Lalbagh Botanical Garden",
                    "Mavalli, Bengaluru, Karnataka 560004", 12.9507, 77.5848),
            new Place("blr-place-04", "Bangalore Palace",
                    "Vasanth Nagar, Bengaluru, Karnataka 560052", 12.9987, 77.5920),
            new Place("blr-place-05", "Kempegowda International Airport",
                    "Devanahalli, Bengaluru, Karnataka 560300", 13.1986, 77.7066),
            new Place("blr-place-06", "Koramangala 5th Block",
                    "Koramangala, Bengaluru, Karnataka 560095", 12.9352, 77.6245),
            new Place("blr-place-07", "100 Feet Road",
                    "Indiranagar, Bengaluru, Karnataka 560038", 12.9719, 77.6412),
            new Place("blr-place-08", "Whitefield Main Road",
                    "Whitefield, Bengaluru, Karnataka 560066", 12.9698, 77.7500),
            new Place("blr-place-09", "Electronic City Phase 1",
                    "Electronic City, Bengaluru, Karnataka 560100", 12.8452, 77.6602),
            new Place("blr-place-10", "Kempegowda Bus Station",
                    "Gandhi Nagar, Bengaluru, Karnataka 560009", 12.9767, 77.5713),
            new Place("blr-place-11", "Jayanagar 4th Block",
                    "Jayanagar, Bengaluru, Karnataka 560011", 12.9250, 77.5838));

    GeoDataApi() {
    }

    /**
     * Suggestions for the typed text; the bounds and filter are ignored.
     */
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(
            GoogleApiClient client, String query, LatLngBounds bounds, AutocompleteFilter filter) {
        // Unlike the real service, which sends the query to Google and ranks what it finds, this
        // only tests for a case-insensitive substring of the name or address, so an empty query
        // matches every place.
        String text = query.toLowerCase(Locale.ROOT);
        List<AutocompletePrediction> predictions = new ArrayList<>();
        for (Place place : PLACES) {
            if (place.getName().toString().toLowerCase(Locale.ROOT).contains(text)
                    || place.getAddress().toString().toLowerCase(Locale.ROOT).contains(text)) {
                predictions.add(new AutocompletePrediction(place));
            }
        }
        // The status is always success and the client argument is unused, whereas the real call
        // goes through the connected client and can return a failing status.
        return new PendingResult<>(new AutocompletePredictionBuffer(new Status(0), predictions));
    }

    /**
     * The places with the given ids; unknown ids are left out.
     */
    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
        List<Place> found = new ArrayList<>();
        for (String placeId : placeIds) {
            for (Place place : PLACES) {
                if (place.getId().equals(placeId)) {
                    found.add(place);
                }
            }
        }
        return new PendingResult<>(new PlaceBuffer(new Status(0), found));
    }
}
