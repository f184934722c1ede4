/*
 * Shows a first-run guide of five pages in a ViewPager. While being created it stores the running
 * version as "localVersion" in the preferences. The pages are inflated once into views, and the
 * pager adapter adds and removes those same views by position. onClickStart leaves the guide for
 * LoginActivity.
 */
package com.pridero.ehome;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;

/**
 * First-run guide shown by SplashActivity; the last page goes on to LoginActivity.
 */
public class GuideActivity extends MyActivity {

	private ArrayList<View> views = new ArrayList<View>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_app);
		// Splash shows the guide while the stored version is below the running one.
		ihomePref.edit().putFloat("localVersion", Float.parseFloat(localVersion + "")).commit();

		LayoutInflater li = LayoutInflater.from(this);
		int[] pages = { R.layout.guide_item01, R.layout.guide_item02, R.layout.guide_item03,
				R.layout.guide_item04, R.layout.guide_welcome };
		// Every page is inflated up front, so the adapter never inflates and reuses the same view
		// objects.
		for (int page : pages) {
			views.add(li.inflate(page, null));
		}
		ViewPager pager = (ViewPager) findViewById(R.id.whatsnew_viewpager);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				// Identity comparison works because instantiateItem returns the page view itself
				// as its key.
				return arg0 == arg1;
			}

			@Override
			public int getCount() {
				return views.size();
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(views.get(position));
			}

			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(views.get(position));
				return views.get(position);
			}
		});
	}

	public void onClickStart(View v) {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		// Finishing removes the guide from the back stack, so Back from the login page does not
		// return here.
		finish();
	}
}
