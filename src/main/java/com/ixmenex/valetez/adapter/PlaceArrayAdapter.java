/*
 * Supplies place autocomplete suggestions by querying the Google Places API for whatever the user
 * has typed. The Filter from getFilter runs getAutocomplete on the filter's background thread,
 * where it blocks on the API result, copies each prediction into a GooglePlace and releases the
 * buffer. publishResults then swaps the new list in on the UI thread. getCount and getItem read
 * only that published list.
 */
package com.ixmenex.valetez.adapter;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;
import com.ixmenex.valetez.bean.GooglePlace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

/**
 * Custom adapter to display auto complete suggestions
 */
public class PlaceArrayAdapter
        extends ArrayAdapter<GooglePlace> implements Filterable {

    private final GoogleApiClient mGoogleApiClient;
    private final AutocompleteFilter mPlaceFilter;
    /**
     * Stays null until the first query returns results. It is also reset to null when a query
     * fails or the client is not connected. Only publishResults, on the UI thread, replaces it.
     */
    private ArrayList<GooglePlace> mResultList;
    /**
     * Passed with each query to bias predictions toward this area.
     */
    private LatLngBounds mBounds;

    /**
     * Constructor
     */
    public PlaceArrayAdapter(Context context, GoogleApiClient googleApiClient,
                             LatLngBounds bounds, AutocompleteFilter filter) {
        super(context, android.R.layout.simple_list_item_1);
        mGoogleApiClient = googleApiClient;
        mBounds = bounds;
        mPlaceFilter = filter;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so ListView never calls getItem before results arrive.
        return mResultList != null ? mResultList.size() : 0;
    }

    @Override
    public GooglePlace getItem(int position) {
        // Only called for positions below getCount, so mResultList is non-null whenever this runs.
        return mResultList.get(position);
    }

    @Override
    public Filter getFilter() {
        // A new Filter is built on each call; it keeps no state of its own and works through the
        // adapter's fields.
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null constraint returns empty results without querying, which publishResults
                // turns into a null list.
                if (constraint != null) {
                    // Query the autocomplete API for the entered constraint
                    ArrayList<GooglePlace> resultList = getAutocomplete(constraint);
                    if (resultList != null) {
                        // Results
                        results.values = resultList;
                        results.count = resultList.size();
                    }
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Assigned before the count check, so a failed or empty query clears the old
                // suggestions instead of leaving them visible.
                mResultList = (ArrayList<GooglePlace>) results.values;
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    // Invalidating, rather than notifying a change, tells observers the adapter
                    // currently has no valid data.
                    notifyDataSetInvalidated();
                }
            }
        };
        return filter;
    }

    /**
     * Returns the search query prediction results
     *
     * @param constraint Search query.
     * @return ArrayList of results suggestions.
     */

    private ArrayList<GooglePlace> getAutocomplete(CharSequence constraint) {

        // The Places call needs a connected client; when it is not connected, the method returns
        // null without blocking.
        if (mGoogleApiClient.isConnected()) {

            PendingResult<AutocompletePredictionBuffer> results = Places.GeoDataApi
                    .getAutocompletePredictions(mGoogleApiClient, constraint.toString(),
                            mBounds, mPlaceFilter);
            // Wait for predictions.
            AutocompletePredictionBuffer autocompletePredictions = results
                    .await(60, TimeUnit.SECONDS);
            final Status status = autocompletePredictions.getStatus();
            if (!status.isSuccess()) {
                Log.e("PlaceArrayAdapter", "Error getting autocomplete prediction API call: " + status.getStatusCode());
                // The buffer is released on the error path too, since it holds resources until
                // release is called.
                autocompletePredictions.release();
                return null;
            }

            Log.i("PlaceArrayAdapter", "Query completed. Received " + autocompletePredictions.getCount()
                    + " predictions.");

            // Copy to results.
            Iterator<AutocompletePrediction> iterator = autocompletePredictions.iterator();
            // Each prediction is copied into a GooglePlace before release, because the predictions
            // are backed by the buffer and become invalid once it is released.
            ArrayList<GooglePlace> resultList = new ArrayList<>(
                    autocompletePredictions.getCount());
            while (iterator.hasNext()) {
                AutocompletePrediction prediction = iterator.next();
                // Passing null to getFullText returns the full text with no styling on the matched
                // characters.
                resultList.add(new GooglePlace(prediction.getPlaceId(),
                        prediction.getFullText(null)));
            }
            // Buffer release
            autocompletePredictions.release();
            return resultList;
        }
        Log.e("PlaceArrayAdapter", "Google API client is not connected for autocomplete query.");
        return null;
    }

}
