/*
 * Flattens a month-keyed map of bookings into one list of header rows and booking rows, binds each
 * row to one of two layouts, and opens a booking screen when a booking row is tapped. The
 * constructor builds totalList once, and getCount, getItemViewType and getView all read positions
 * from that list, not from the ArrayAdapter's own storage. getView reuses recycled rows through a
 * ViewHolder stored as the row tag. It then fills in status, times and date from the Booking and
 * attaches a click listener that picks a fragment by booking status. The context must be a
 * HomeActivity, because the click handler casts it to reach the fragment manager.
 */
package com.ixmenex.valetez.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixmenex.valetez.R;
import com.ixmenex.valetez.activity.HomeActivity;
import com.ixmenex.valetez.bean.Booking;
import com.ixmenex.valetez.fragment.CurrentBookingFragment;
import com.ixmenex.valetez.fragment.OrderDetailsFragment;
import com.ixmenex.valetez.fragment.ReturnRequestFragment;
import com.ixmenex.valetez.util.Utils;
import com.ixmenex.valetez.util.widget.CustomTextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

/**
 * Adapter which displays bookings for user in List View
 */
public class BookingsListAdapter extends ArrayAdapter<Booking> {

    /**
     * Used both to look up resource colours for the status text and as the HomeActivity whose
     * fragment manager the click handler uses.
     */
    private final Context context;
    private final int resourceId;
    /**
     * Flattened rows in display order: each month header is followed by that month's bookings, so
     * a list position indexes straight into this list.
     */
    private final ArrayList<MyItems> totalList = new ArrayList<MyItems>();
    private LayoutInflater inflater;
    /**
     * The rows shown come only from totalList, which is built from this map once in the
     * constructor, so later changes to the map are not reflected.
     */
    private LinkedHashMap<String, ArrayList<Booking>> bookingsHashMap;

    /**
     * Constructor
     *
     * @param context          Host activity
     * @param bookingsHashMap  Bookings details
     */
    public BookingsListAdapter(Context context, LinkedHashMap<String, ArrayList<Booking>> bookingsHashMap) {
        // The layout passed to super is the booking row; the header layout is inflated separately
        // in getView.
        super(context, R.layout.booking_list_item);
        this.context = context;
        this.resourceId = R.layout.booking_list_item;
        this.inflater = LayoutInflater.from(context);
        this.bookingsHashMap = bookingsHashMap;
        // An empty map leaves totalList empty, so getCount returns 0 and no rows are shown.
        if (bookingsHashMap.size() > 0) {
            // Keys are copied in the LinkedHashMap's insertion order, which becomes the on-screen
            // month order. For example, {Jan: [a, b], Feb: [c]} yields rows Jan-header, a, b,
            // Feb-header, c at positions 0 to 4.
            ArrayList<String> mainArray = new ArrayList<String>(bookingsHashMap.keySet());

            for (int i = 0; i < mainArray.size(); i++) {

                String monthName = mainArray.get(i);
                ArrayList<Booking> arrayList = bookingsHashMap.get(monthName);

                MyItems myHeaderItem = new MyItems();
                myHeaderItem.setIsHeader(true);
                myHeaderItem.setHeading(monthName);

                totalList.add(myHeaderItem);

                for (int j = 0; j < arrayList.size(); j++) {

                    Booking details = arrayList.get(j);
                    // Stamps the month key onto the Booking object itself, so the caller's Booking
                    // instances are changed too.
                    details.setMonth(monthName);

                    // Item rows leave isHeader at its default false and heading null.
                    MyItems itemDetail = new MyItems();
                    itemDetail.setBookingDetails(details);
                    totalList.add(itemDetail);
                }
            }

        }
    }

    @Override
    public int getCount() {
        return totalList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 1 for header rows and 0 for bookings. Both values lie below getViewTypeCount,
        // which ListView needs so that it only hands back a recycled view of the same type.
        return totalList.get(position).isHeader ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        // Two types of views in list view. Header view and Item view.
        return 2;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        int type = getItemViewType(position);

        // A fresh row is inflated only when nothing is recycled. The holder then caches the views
        // for the chosen type and leaves the other type's fields null.
        if (convertView == null) {
            holder = new ViewHolder();

            switch (type) {
                case 0:
                    convertView = inflater.inflate(resourceId, parent, false);
                    holder.vehicleNo = (CustomTextView) convertView.findViewById(R.id.tv_booking_vehicleNo);
                    holder.pickupTime = (CustomTextView) convertView.findViewById(R.id.tv_bookings_pickupTime);
                    holder.returnTime = (CustomTextView) convertView.findViewById(R.id.tv_bookings_returnTime);
                    holder.date = (CustomTextView) convertView.findViewById(R.id.tv_bookings_date);
                    holder.location = (CustomTextView) convertView.findViewById(R.id.tv_bookings_dropLoc);
                    holder.status = (CustomTextView) convertView.findViewById(R.id.tv_bookings_status);
                    break;
                case 1:
                    convertView = inflater.inflate(R.layout.booking_list_header, parent, false);
                    holder.headerTitle = (CustomTextView) convertView
                            .findViewById(R.id.tv_bookingHeader);
                    break;
            }

            convertView.setTag(holder);

        } else {
            // Because view types are kept apart, a recycled row's holder always has the fields for
            // this row's type.
            holder = (ViewHolder) convertView.getTag();
        }

        if ((type == 0)) {
            holder.vehicleNo.setText(totalList.get(position).getBookingDetails().getVehicleNumber());
            // Flags are checked in the order cancelled, rejected, no show, so a booking with
            // several flags set shows the first one. Only when none is "1" does the booking's
            // state text appear, in blue instead of red.
            if(totalList.get(position).getBookingDetails().getCancelledFlag().equalsIgnoreCase("1")) {
                holder.status.setText("Cancelled");
                holder.status.setTextColor(context.getResources().getColor(R.color.red));
            } else if(totalList.get(position).getBookingDetails().getRejectedFlag().equalsIgnoreCase("1")) {
                holder.status.setText("Rejected");
                holder.status.setTextColor(context.getResources().getColor(R.color.red));
            } else if(totalList.get(position).getBookingDetails().getNoShowFlag().equalsIgnoreCase("1")) {
                holder.status.setText("No show");
                holder.status.setTextColor(context.getResources().getColor(R.color.red));
            } else {
                holder.status.setText(totalList.get(position).getBookingDetails().getBookingStateText());
                holder.status.setTextColor(context.getResources().getColor(R.color.blue));
            }
            holder.location.setText(totalList.get(position).getBookingDetails().getPickUpDetails().getLocationName());

            // The requested return time is written first and then overwritten by the dropped time
            // when one exists, so the actual drop time wins. With no return details the
            // placeholder is shown.
            if (totalList.get(position).getBookingDetails().getReturnDetails() != null
                    && totalList.get(position).getBookingDetails().getReturnDetails().getRequestedTime() != null) {
                holder.returnTime.setText(Utils.getTime(totalList.get(position).getBookingDetails()
                        .getReturnDetails().getRequestedTime()));
            } else {
                holder.returnTime.setText("-- : --");
            }

            if (totalList.get(position).getBookingDetails().getReturnDetails() != null
                    && totalList.get(position).getBookingDetails().getReturnDetails().getDroppedTime() != null) {
                holder.returnTime.setText(Utils.getTime(totalList.get(position).getBookingDetails()
                        .getReturnDetails().getDroppedTime()));
            }

            // Same pattern for pickup: the picked time, when present, replaces the requested time
            // set here.
            if (totalList.get(position).getBookingDetails().getPickUpDetails() != null
                    && totalList.get(position).getBookingDetails().getPickUpDetails().getRequestedTime() != null) {
                holder.pickupTime.setText(Utils.getTime(totalList.get(position).getBookingDetails()
                        .getPickUpDetails().getRequestedTime()));
            }

            if (totalList.get(position).getBookingDetails().getPickUpDetails() != null
                    && totalList.get(position).getBookingDetails().getPickUpDetails().getPickedTime() != null) {
                holder.pickupTime.setText(Utils.getTime(totalList.get(position).getBookingDetails()
                        .getPickUpDetails().getPickedTime()));
            }

            // Without a requested pickup time the date is left empty.
            if (totalList.get(position).getBookingDetails().getPickUpDetails() != null
                    && totalList.get(position).getBookingDetails().getPickUpDetails().getRequestedTime() != null) {
                Date d1 = new Date();
                // The requested time is read as seconds since the epoch and multiplied by 1000 to
                // get the milliseconds Date expects.
                Date d2 = new Date(Long.parseLong(totalList.get(position).getBookingDetails()
                        .getPickUpDetails().getRequestedTime()) * 1000);
                long diff = d1.getTime() - d2.getTime();
                // Integer division by 86,400,000 ms gives whole days elapsed, truncated toward
                // zero. A pickup 20 hours ago gives 0 and shows Today, while 30 hours ago gives 1
                // and shows the formatted date. A time later than now gives a negative difference
                // and also shows Today.
                long dateDiff = diff / (24 * 60 * 60 * 1000);

                if (dateDiff < 1) {
                    holder.date.setText("Today");
                } else {
                    holder.date.setText(Utils.getDateWithMonth(totalList.get(position).getBookingDetails()
                            .getPickUpDetails().getRequestedTime()));
                }
            } else {
                holder.date.setText("");
            }

        } else {
            // Header rows only set the month text taken from the map key.
            holder.headerTitle.setText(totalList.get(position).getHeading());
        }

        // A new listener is set on every bind, so a recycled row acts on its current position
        // rather than the one it was created for.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Header rows carry no Booking, so tapping them does nothing.
                if (totalList.get(position).getBookingDetails() != null) {
                    // Branches are tried in order, and each adds a fragment over the activity
                    // content on the back stack so Back removes it. Pending pickups open
                    // CurrentBookingFragment with id then status, and complete or refund-pending
                    // bookings open OrderDetailsFragment with status then id. A closed booking
                    // with any flag "1" passes "cancelled" instead of its status, and one with
                    // cancelled "0" and no other flag passes its status. Every other status opens
                    // ReturnRequestFragment. For example, closed with cancelled "0" but rejected
                    // "1" matches the third branch.
                    if (totalList.get(position).getBookingDetails().getBookingStatus().equalsIgnoreCase("pickup_request_pending")
                            || totalList.get(position).getBookingDetails().getBookingStatus()
                            .equalsIgnoreCase("pickup_pending")) {

                        ((HomeActivity) context).getSupportFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.push_up_in, R.anim.push_down_out, R.anim.push_down_out, R.anim.push_up_out)
                                .add(android.R.id.content, CurrentBookingFragment.newInstance(
                                        totalList.get(position).getBookingDetails().getBookingId(),
                                        totalList.get(position).getBookingDetails().getBookingStatus())).addToBackStack(null).commit();

                    } else if (totalList.get(position).getBookingDetails().getBookingStatus().equalsIgnoreCase("booking_complete")
                            || totalList.get(position).getBookingDetails().getBookingStatus()
                            .equalsIgnoreCase("refund_pending")) {

                        ((HomeActivity) context).getSupportFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.push_up_in, R.anim.push_down_out, R.anim.push_down_out, R.anim.push_up_out)
                                .add(android.R.id.content, OrderDetailsFragment.newInstance(
                                        totalList.get(position).getBookingDetails().getBookingStatus(),
                                        totalList.get(position).getBookingDetails().getBookingId())).addToBackStack(null).commit();

                    } else if (totalList.get(position).getBookingDetails().getBookingStatus().equalsIgnoreCase("booking_closed")
                            && (totalList.get(position).getBookingDetails().getCancelledFlag().equalsIgnoreCase("1")
                            || totalList.get(position).getBookingDetails().getRejectedFlag()
                            .equalsIgnoreCase("1") || totalList.get(position).getBookingDetails()
                            .getNoShowFlag().equalsIgnoreCase("1"))) {

                        ((HomeActivity) context).getSupportFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.push_up_in, R.anim.push_down_out, R.anim.push_down_out, R.anim.push_up_out)
                                .add(android.R.id.content, OrderDetailsFragment.newInstance(
                                        "cancelled", totalList.get(position).getBookingDetails().getBookingId())).addToBackStack(null).commit();

                    } else if (totalList.get(position).getBookingDetails().getBookingStatus().
                            equalsIgnoreCase("booking_closed")
                            && totalList.get(position).getBookingDetails().getCancelledFlag().equalsIgnoreCase("0")) {

                        ((HomeActivity) context).getSupportFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.push_up_in, R.anim.push_down_out, R.anim.push_down_out, R.anim.push_up_out)
                                .add(android.R.id.content, OrderDetailsFragment.newInstance(
                                        totalList.get(position).getBookingDetails().getBookingStatus(),
                                        totalList.get(position).getBookingDetails().getBookingId())).addToBackStack(null).commit();

                    } else {
                        ((HomeActivity) context).getSupportFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.push_up_in, R.anim.push_down_out, R.anim.push_down_out, R.anim.push_up_out)
                                .add(android.R.id.content, ReturnRequestFragment.newInstance(
                                        totalList.get(position).getBookingDetails().getBookingStatus(),
                                        totalList.get(position).getBookingDetails().getBookingId())).addToBackStack(null).commit();

                    }

                }
            }
        });

        return convertView;
    }

    /**
     * One holder type serves both layouts; only the fields for the row's type are filled.
     */
    class ViewHolder {
        CustomTextView headerTitle;
        CustomTextView vehicleNo;
        CustomTextView date;
        CustomTextView location;
        CustomTextView pickupTime;
        CustomTextView returnTime;
        CustomTextView status;
    }

    /**
     * Sub class for storing bookings details
     */
    public class MyItems {

        /**
         * Defaults to false, so only rows built with setIsHeader(true) render as headers.
         */
        boolean isHeader;
        /**
         * Null for header rows, which the click handler relies on to ignore header taps.
         */
        Booking bookingDetails;
        String heading;

        /**
         * Flag which defines whether the view to be displayed as Header or as a normal item
         */
        public void setIsHeader(boolean isHeader) {
            this.isHeader = isHeader;
        }

        /**
         * Object for storing only bookings data
         */
        public Booking getBookingDetails() {
            return bookingDetails;
        }

        public void setBookingDetails(Booking bookingDetails) {
            this.bookingDetails = bookingDetails;
        }

        /**
         * Value for header
         */
        public String getHeading() {
            return heading;
        }

        public void setHeading(String heading) {
            this.heading = heading;
        }
    }

}
