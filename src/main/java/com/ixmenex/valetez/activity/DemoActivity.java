/*
 * Shows a four-page walkthrough in a ViewPager whose pages come from DemoFragment, with four dot
 * indicators and a finish button that are updated on each page change. How the activity closes
 * depends on the fromHome extra. When it is set, the activity returns RESULT_OK to its caller.
 * Otherwise the finish button starts HomeActivity and forwards the latitude and longitude extras.
 * Back press follows the same fromHome rule.
 */
package com.ixmenex.valetez.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.ixmenex.valetez.R;
import com.ixmenex.valetez.fragment.DemoFragment;
import com.ixmenex.valetez.util.widget.CustomTextView;

public class DemoActivity extends AppCompatActivity {

	/**
	 * Read once in onCreate from the starting intent. Both the finish button and back press check
	 * it to decide between returning a result and starting HomeActivity.
	 */
	private boolean fromHome = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_demo);

		ViewPager demoPager = (ViewPager) findViewById(R.id.demoPager);
		final CustomTextView finishButton = (CustomTextView) findViewById(R.id.finishButton);

		final ImageView dot1 = (ImageView) findViewById(R.id.dot1);
		final ImageView dot2 = (ImageView) findViewById(R.id.dot2);
		final ImageView dot3 = (ImageView) findViewById(R.id.dot3);
		final ImageView dot4 = (ImageView) findViewById(R.id.dot4);

		fromHome = getIntent().getBooleanExtra("fromHome", false);

		finishButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		finishButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// RESULT_OK lets HomeActivity's onActivityResult restore its menu highlight.
				// Without fromHome no HomeActivity is waiting for a result, so one is started
				// explicitly.
				if (fromHome) {
					setResult(RESULT_OK, null);
					DemoActivity.this.finish();
				} else {
					Intent intent = new Intent(DemoActivity.this, HomeActivity.class);
					// Each coordinate defaults to 0.0 when the starting intent lacks it.
					intent.putExtra("latitude", getIntent().getDoubleExtra("latitude", 0d));
					intent.putExtra("longitude", getIntent().getDoubleExtra("longitude", 0d));
					startActivity(intent);
					DemoActivity.this.finish();
				}
			}
		});

		DemoPagerAdapter demoPagerAdapter = new DemoPagerAdapter(getSupportFragmentManager(), this);
		demoPager.setAdapter(demoPagerAdapter);
		demoPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// Exactly one dot turns blue for the selected page. The last page (3) switches the
				// button to the primary colour and "Get Started", and pages 0 to 2 show an orange
				// "Skip". Any other position changes nothing, which matches getCount returning 4.
				if (position == 0) {
					dot1.setImageResource(R.drawable.blue_dot);
					dot2.setImageResource(R.drawable.white_dot);
					dot3.setImageResource(R.drawable.white_dot);
					dot4.setImageResource(R.drawable.white_dot);
					finishButton.setTextColor(getResources().getColor(R.color.OrangeText));
					finishButton.setText("Skip");
				} else if (position == 1) {
					dot2.setImageResource(R.drawable.blue_dot);
					dot1.setImageResource(R.drawable.white_dot);
					dot3.setImageResource(R.drawable.white_dot);
					dot4.setImageResource(R.drawable.white_dot);
					finishButton.setTextColor(getResources().getColor(R.color.OrangeText));
					finishButton.setText("Skip");
				} else if (position == 2) {
					dot3.setImageResource(R.drawable.blue_dot);
					dot1.setImageResource(R.drawable.white_dot);
					dot2.setImageResource(R.drawable.white_dot);
					dot4.setImageResource(R.drawable.white_dot);
					finishButton.setTextColor(getResources().getColor(R.color.OrangeText));
					finishButton.setText("Skip");
				} else if (position == 3) {
					dot4.setImageResource(R.drawable.blue_dot);
					dot1.setImageResource(R.drawable.white_dot);
					dot2.setImageResource(R.drawable.white_dot);
					dot3.setImageResource(R.drawable.white_dot);
					finishButton.setTextColor(getResources().getColor(R.color.colorPrimary));
					finishButton.setText("Get Started");
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}


	@Override
	public void onBackPressed() {
		// RESULT_OK is set before the default back handling so the caller receives it.
		// super.onBackPressed() still runs afterwards in both cases.
		if (fromHome) {
			setResult(RESULT_OK, null);
			DemoActivity.this.finish();
		}

		super.onBackPressed();
	}

	/**
	 * FragmentStatePagerAdapter may destroy off-screen page fragments and rebuild them through
	 * getItem, so each page is recreated from its position alone.
	 */
	public class DemoPagerAdapter extends FragmentStatePagerAdapter {
		final FragmentManager mFragmentManager;
		final Context context;

		public DemoPagerAdapter(FragmentManager fm, Context context) {
			super(fm);
			mFragmentManager = fm;
			this.context = context;
		}

		@Override
		public int getCount() {
			// Must match the four dot views and the position checks in onPageSelected.
			return 4;
		}

		@Override
		public Fragment getItem(int position) {
			return DemoFragment.newInstance(position);
		}
	}
}
