/*
 * Shows a two-page introduction in a ViewPager, with a row of dots marking the current page, and
 * then leads to MainActivity. show_paging builds the page views and dots before the adapter is
 * set, because the adapter's count and items read the views list. Both the enter button on the
 * second page and the back key open MainActivity and finish this screen.
 */
package com.obtatra.spdkeyc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PublicityActivity extends Activity {
	private List<ImageView> mImages;

	private LinearLayout mLinearLayout;

	private LayoutInflater mInflater;

	private List<View> views;
	private TextView titlestr;
	private TextView cardattribute;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publicity);
		mLinearLayout = (LinearLayout) findViewById(R.id.spot_view);
		ViewPager viewpager = (ViewPager) findViewById(R.id.viewpager);
		
		// Must run before the adapter is attached, because getCount and instantiateItem read
		// views, which it creates.
		show_paging();
	    PagerAdapter mPagerAdapter = new PagerAdapter(){
				
	        //获取当前窗体界面数
	        @Override
	        public int getCount() {
	             //返回页数
	            return  views.size();
	        }
	           
	        //断是否由对象生成界面
	           @Override
	        public boolean isViewFromObject(View view, Object object) {
	                return view==object;
	          }
	            //是从ViewGroup中移出当前View        
	            @Override
	            public void destroyItem(ViewGroup container, int position, Object object) {
	            // With getCount equal to the list size, position stays in range and the modulo
	            // leaves it unchanged; for example, position 1 gives 1 % 2 = 1.
	            container.removeView(views.get(position % views.size()));
	          }
	                
	            //对View初始化操作 
	         @Override
	         public Object instantiateItem(ViewGroup container, int position) {
	             if(views.get(position % views.size())!=null){
	                   container.addView(views.get(position % views.size())); 
	               }
	          return views.get(position % views.size());
	          }
	        };
		// 传入PagerAdapter对象
		viewpager.setAdapter(mPagerAdapter);
			viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					// Greys every dot, then highlights the one for the selected page, so exactly
					// one dot is lit.
					for (ImageView img : mImages) {
						img.setImageResource(R.drawable.page_gay);
					}
					mImages.get(position % views.size())
							.setImageResource(R.drawable.page_indicator);
				}
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageScrollStateChanged(int state) {
				}

			});
		viewpager.setAdapter(mPagerAdapter);

	}

	/**
	 * Builds pages and dots in step: each add_dot call follows its page, so mImages index i
	 * matches views index i. The first dot is lit here because the pager starts on page 0.
	 */
	private void show_paging(){
		views = new ArrayList<View>();
		mInflater = this.getLayoutInflater();
		mImages = new ArrayList<ImageView>();
		
		View view_splash1 = mInflater.inflate(R.layout.view_publicity1, null);
		views.add(view_splash1);
		add_dot(0);
		
		View view_splash2 = mInflater.inflate(R.layout.view_publicity2, null);
		TextView enter_application = (TextView) view_splash2.findViewById(R.id.enter_application);
		enter_application.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent mainIntent = new Intent(PublicityActivity.this,
						MainActivity.class);
				PublicityActivity.this.startActivity(mainIntent);
				PublicityActivity.this.finish();
			}
		});
		views.add(view_splash2);
		add_dot(1);
		mImages.get(0).setImageResource(R.drawable.page_indicator);//首页设置
	}
	
	/**
	 * Adds one grey dot to the indicator row. Every dot after the first gets a 20-pixel left
	 * margin to space it from its neighbour.
	 */
	private void add_dot(int order){
		ImageView img = new ImageView(this);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		if(order == 0){
			layoutParams.setMargins(0, 0, 0, 0);// 默认
		}
		else{
			layoutParams.setMargins(20, 0, 0, 0);
		}
		img.setLayoutParams(layoutParams);
		img.setImageResource(R.drawable.page_gay);
		mImages.add(img);
		mLinearLayout.addView(img);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens MainActivity instead of leaving, the same as the enter button on the last
		// page.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Intent mainIntent = new Intent(PublicityActivity.this,
					MainActivity.class);
			startActivity(mainIntent);
			finish();
		}
		return false;
	}

}
