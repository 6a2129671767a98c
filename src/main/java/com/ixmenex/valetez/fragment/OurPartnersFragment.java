/*
 * Lists valet partners near a coordinate in a swipe-to-reveal list. newInstance stores the
 * latitude and longitude, and onCreate reads them back. onCreateView builds an empty adapter over
 * partnerArrayList and inflates an error view. onViewCreated sets up two swipe actions, show on
 * map and navigate, makes the error view the list's empty view, and then calls getPartnersList.
 * The network callback empties and refills that same list and notifies the adapter. The swipe
 * actions look up partners by row position in partnerArrayList, so its order must match the rows
 * shown.
 */
package com.ixmenex.valetez.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixmenex.valetez.R;
import com.ixmenex.valetez.activity.HomeActivity;
import com.ixmenex.valetez.adapter.OurPartnersAdapter;
import com.ixmenex.valetez.bean.Partner;
import com.ixmenex.valetez.util.AppPreferences;
import com.ixmenex.valetez.util.Utils;
import com.ixmenex.valetez.util.network.MyApiEndpointInterface;
import com.ixmenex.valetez.util.network.NetworkClient;
import com.ixmenex.valetez.util.network.RestClient;
import com.ixmenex.valetez.util.swipeUtils.SwipeMenu;
import com.ixmenex.valetez.util.swipeUtils.SwipeMenuCreator;
import com.ixmenex.valetez.util.swipeUtils.SwipeMenuItem;
import com.ixmenex.valetez.util.swipeUtils.SwipeMenuListView;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OurPartnersFragment extends Fragment {
    /**
     * The same instance is handed to the adapter and is only changed in place (clear/addAll), so
     * notifyDataSetChanged is enough for the list to show new data.
     */
    private ArrayList<Partner> partnerArrayList;
    private Activity context;
    private SwipeMenuListView partnersListView;
    private ImageButton menuButton;
    private ProgressWheel progressBar;
    private OurPartnersAdapter ourPartnersAdapter;
    private ImageView errorImage;
    private View errorView;
    /**
     * Boxed so newInstance can take Double values. They stay null if the fragment is created
     * without arguments.
     */
    private Double latitude, longitude;

    public OurPartnersFragment() {

    }


    public static OurPartnersFragment newInstance(Double latitude, Double longitude){
        OurPartnersFragment fragment = new OurPartnersFragment();
        Bundle args = new Bundle();

        // Keys "lat" and "long" must match those read in onCreate.
        args.putDouble("lat", latitude);
        args.putDouble("long", longitude);

        fragment.setArguments(args);
        return fragment;}
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            this.context = activity;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (getArguments() != null) {
                latitude = getArguments().getDouble("lat");
                longitude = getArguments().getDouble("long");
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.fragment_ourpartners, container, false);
            menuButton = (ImageButton)v.findViewById(R.id.menu_button);
            menuButton.setImageResource(R.drawable.ic_drawer);
            progressBar= (ProgressWheel)v.findViewById(R.id.progressBar);
            partnersListView = (SwipeMenuListView)v.findViewById(R.id.list_view);
            partnerArrayList = new ArrayList<>();
            // Inflated with the container only for layout params and not attached. onViewCreated
            // adds it next to the list so setEmptyView can toggle it.
            errorView = LayoutInflater.from(context).inflate(R.layout.layout_error_img_view,container,false);
            ourPartnersAdapter = new OurPartnersAdapter(context,R.layout.item_ourpartners, partnerArrayList);
            partnersListView.setAdapter(ourPartnersAdapter);
            return v;
        }

        @Override
    public void onViewCreated( View view,  Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each row's menu gets two 80dp items, and the order they are added sets their index. The
        // open item is index 0 and the navigate item is index 1, matching the switch in
        // onMenuItemClick.
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // create "open" item
                SwipeMenuItem openItem = new SwipeMenuItem(context);
                // set item background
                openItem.setBackground(context.getResources().getDrawable(R.drawable.partners_detail_call));


                // set item width
                openItem.setWidth(Utils.dp2px(80, context));
                // set item icon
                openItem.setIcon(R.drawable.ic_message);
                // add to menu
                menu.addMenuItem(openItem);

                // create "navigate" item
                SwipeMenuItem navigateItem = new SwipeMenuItem(
                        context);
                // set item background
                navigateItem.setBackground(context.getResources().getDrawable(R.drawable.partners_detail_navigate));
                // set item width
                navigateItem.setWidth(Utils.dp2px(80, context));
                // set a icon
                navigateItem.setIcon(R.drawable.ic_navigate);
                // add to menu
                menu.addMenuItem(navigateItem);
            }
        };
        // The menu button is given the drawer icon but pops the back stack, the same as a back
        // action.
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity)context).getSupportFragmentManager().popBackStack();

            }
        });
        partnersListView.setMenuCreator(creator);
        partnersListView.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);
        // Tapping a row closes any open menu and opens this row's menu, so a tap shows the same
        // actions as a swipe.
        partnersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                partnersListView.smoothCloseMenu();
                partnersListView.smoothOpenMenu(position);

            }
        });
        errorImage = (ImageView)errorView.findViewById(R.id.img_error);
        ((ViewGroup) partnersListView.getParent()).addView(errorView);
        partnersListView.setEmptyView(errorView);
        partnersListView.setOpenInterpolator(new DecelerateInterpolator());
        partnersListView.setCloseInterpolator(new DecelerateInterpolator());
        // set swipe list view item event
        partnersListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                switch (index) {
                    // Adds the map fragment over the content root with the partner's fields and
                    // custom enter/exit animations. It goes on the back stack, so back returns to
                    // this list.
                    case 0: //click on partner details, shown on map
                        ((HomeActivity)context).getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_from_right_with_fade, R.anim.no_animation, R.anim.no_animation, R.anim.slide_out_right_with_fade)
                                .add(android.R.id.content,
                                        NearbyValetsOnMapFragment.newInstance(partnerArrayList.get(position).getPartnerName(),partnerArrayList.get(position).getAddress(),
                                                partnerArrayList.get(position).getPartnerImageUrl(), partnerArrayList.get(position).getPartnerMessage(),partnerArrayList.get(position).getLatitude(),partnerArrayList.get(position).getLongitude(),partnerArrayList.get(position).getPartnerId(),partnerArrayList.get(position).getMessageHeader()))
                                .addToBackStack(null).commit();
                        break;
                    // Builds a maps directions URL from the saved "latForNotif"/"longForNotif"
                    // start point to the partner's coordinates. ACTION_VIEW lets the system pick
                    // the app that opens it.
                    case 1://click on navigate using map
                        //creating a intent
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                Uri.parse("http://maps.google.com/maps?" +
                                        "saddr=" + AppPreferences.getPreference("latForNotif") + "," + AppPreferences.getPreference("longForNotif") +
                                        "&daddr=" + partnerArrayList.get(position).getLatitude() + "," + partnerArrayList.get(position).getLongitude()));
                        startActivity(intent);
                        break;
                }
                // false : close the menu; true : not close the menu
                return false;
            }
        });
        // The request starts only after the adapter, empty view and listeners are in place, so the
        // response always has a ready list to fill.
        getPartnersList();
    }

    /**
     *  @name getPartnersList
     *  @call - onViewCreated
     * @param -
     * @return Get list of partners from server and update UI
     **/
    private void getPartnersList(){

            // There is no offline branch here: when disconnected, no request is made and nothing
            // is shown to the user.
            if (NetworkClient.isNetworkConnected(context)) {
                Map<String, String> requestBody = new HashMap<>();
                // Coordinates are sent as decimal strings, so a latitude of 12.97 becomes "12.97".
                requestBody.put("lat", String.valueOf(latitude));
                requestBody.put("long", String.valueOf(longitude));
                MyApiEndpointInterface service = new RestClient().getApiService();
                Call<ResponseBody> call = service.partnersNearBy(AppPreferences.getPreference("auth_token"), requestBody);
                call.enqueue(new Callback<ResponseBody>() {
                                 @Override
                                 public void onResponse(Call<ResponseBody> call, Response<ResponseBody> res) {
                                     // The list is emptied at the start of every response, before
                                     // the code is checked, so a non-200 result leaves no rows and
                                     // the empty view appears.
                                     partnerArrayList.clear();
                                     ourPartnersAdapter.notifyDataSetChanged();
                                     int code= res.code();
                                     try {
                                         if (code==200){
                                             if (progressBar!=null){
                                                 progressBar.setVisibility(View.GONE);
                                             }
                                             try{
                                                 // The body is read only once. Partners come from
                                                 // data.partners, and the TypeToken lets Gson build a
                                                 // List<Partner> despite generic erasure.
                                                 JSONObject responseObject = new JSONObject(res.body().string());
                                                 Log.d("json", responseObject.toString());
                                                 partnerArrayList.addAll(new Gson().fromJson(responseObject.getJSONObject("data")
                                                         .getJSONArray("partners").toString(),new TypeToken<List<Partner>>(){}.getType()
                                                 ));
                                                 ourPartnersAdapter.notifyDataSetChanged();
                                             }
                                             catch (JSONException e){
                                                 e.printStackTrace();
                                             }
                                             // An empty result after parsing shows the no-partners
                                             // image inside the empty view.
                                             if (partnerArrayList.size()==0){
                                                 errorImage.setVisibility(View.VISIBLE);
                                                 errorImage.setImageResource(R.drawable.ic_no_partners_around);
                                             }
                                         } else {
                                             progressBar.setVisibility(View.GONE);
                                             Toast.makeText(context, res.message(), Toast.LENGTH_SHORT).show();
                                         }
                                     }
                                     catch (Exception e){
                                         e.printStackTrace();
                                         Toast.makeText(context, "Something went wrong, try again!", Toast.LENGTH_SHORT).show();
                                     }
                                 }

                                 @Override
                                 public void onFailure(Call<ResponseBody> call, Throwable t) {
                                     // A failure whose message contains "HTTP 204" counts as "no
                                     // partners": it hides the wheel and shows the no-partners
                                     // image. Any other failure leaves the screen unchanged.
                                     if (t.getLocalizedMessage() != null && t.getLocalizedMessage().contains("HTTP 204")){
                                         if (progressBar!= null){
                                             progressBar.setVisibility(View.GONE);
                                         }
                                         errorImage.setVisibility(View.VISIBLE);
                                         errorImage.setImageResource(R.drawable.ic_no_partners_around);
                                     }
                                 }

                             }

                );
            }
    }
}
