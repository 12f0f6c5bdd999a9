/*
 * Shows one advertisement's images stacked at full screen width and lets the user submit a name
 * and phone number against that ad. onCreate takes the entry at the intent's "id" index from the
 * user's ad list and reads its image list and paomaden_id. It then builds one banner row per image
 * and hands each URL to the image loader that configImageLoader sets up. Pressing submit validates
 * both fields, disables the button, shows the progress dialog and sends the form through mNetObj.
 * mHandler receives the reply, undoes both UI changes, and then either reports the error or closes
 * the screen.
 */
package com.obtatra.spdkeyc.auxiliary;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.obtatra.spdkeyc.R;
import com.obtatra.spdkeyc.SysApp;
import com.obtatra.spdkeyc.tools.CustomProgressDialog;
import com.obtatra.spdkeyc.tools.JsonGet;
import com.obtatra.spdkeyc.tools.NetInterface;
import com.obtatra.spdkeyc.tools.ShowError;
import com.obtatra.spdkeyc.tools.Validate;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/* ============================================
 * 描述	：点击广告进入之后，显示要填写的资料信息
============================================ */
public class KuaikaiAdActivity extends Activity
{
	private Context context;
	private EditText NameText;
	private EditText phoneText;
	private Button Submitbutton;
	private TableLayout ad_imgs;
	private CustomProgressDialog progressDialog;
	private NetInterface mNetObj;
	// 用于接收from网络请求后返回的handle的消息
	Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			int result;
			// Every reply, success or error, first restores the dialog and the button, so after a
			// failed request the form can be submitted again.
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			Submitbutton.setEnabled(true);
			try
			{
				switch (msg.what)
				{
					case NetInterface.Net_Submit_Bay://提交广告请求返回
					{
						JSONObject recRoot = (JSONObject) msg.obj;
						result = JsonGet.getInt(recRoot, "result");
						// A result of zero or below is an error code handed to ShowError and the
						// screen stays open; any positive result counts as success and closes it.
						if (result <= 0)
						{
							ShowError.error(KuaikaiAdActivity.this, result);
						}
						else
						{
							finish();
						}
						break;
					}
					case NetInterface.Net_Exception_Error:
					{
						Toast.makeText(KuaikaiAdActivity.this, R.string.str_error_network, Toast.LENGTH_SHORT).show();
						break;
					}
					case NetInterface.Net_Submit_Data_Error:
					{
						Toast.makeText(KuaikaiAdActivity.this, R.string.str_error_net_submit, Toast.LENGTH_SHORT).show();
						break;
					}
					case NetInterface.Net_IO_Error:
					{
						Toast.makeText(KuaikaiAdActivity.this, R.string.str_error_net_io, Toast.LENGTH_SHORT).show();
						break;
					}
					case NetInterface.Net_URL_Error:
					{
						Toast.makeText(KuaikaiAdActivity.this, R.string.str_error_net_url, Toast.LENGTH_SHORT).show();
						break;
					}
				}
			}
			catch (NumberFormatException e)
			{
				// A NumberFormatException while reading the reply leaves the screen open and shows
				// the data-format message instead.
				e.printStackTrace();
				Toast.makeText(KuaikaiAdActivity.this, R.string.str_error_data_format, Toast.LENGTH_SHORT).show();
			}
		}
	};
	Runnable Submit_opinions = new Runnable()
	{
		@Override
		public void run()
		{
			
		}
	};
	/**
	 * Images of the selected ad; if it cannot be read in onCreate it stays empty and no banner
	 * rows are built.
	 */
	private JSONArray Imgs_Url = new JSONArray();
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kuaikaiad);
		mNetObj = new NetInterface(mHandler);
		context = getApplicationContext();
		NameText = (EditText) findViewById(R.id.NameText);
		 phoneText = (EditText) findViewById(R.id.phoneText);
		Submitbutton = (Button) findViewById(R.id.Submitbutton);
		ad_imgs = (TableLayout) findViewById(R.id.ad_imgs);
		progressDialog = CustomProgressDialog.createDialog(this);
		// Index into the user's ad list; it is 0 when the intent carries no "id".
		int id = getIntent().getIntExtra("id",0);
		try
		{
			// Failures here are swallowed: if the image list cannot be read, Imgs_Url stays empty,
			// and if paomaden_id cannot be read it keeps its default of 1.
			Imgs_Url = SysApp.getMe().getUserInfo().mAdJSONs.getJSONObject(id).getJSONArray("list");
			paomaden_id = SysApp.getMe().getUserInfo().mAdJSONs.getJSONObject(id).getInt("paomaden_id");
		}
		catch (Exception e)
		{
		}
		//初始化图片加载器
		this.configImageLoader();
		// Cleared so that only the rows built from Imgs_Url appear.
		ad_imgs.removeAllViews();
		WindowManager mWindowManager = getWindowManager();
		DisplayMetrics metrics = new DisplayMetrics();
		mWindowManager.getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		for(int i=0;i<Imgs_Url.length();i++)
		{
			try
			{
				 LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.view_banner, null);
				 ImageView urlimg = (ImageView) linearLayout.findViewById(R.id.urlimg);
				 LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams)urlimg.getLayoutParams();
				 int img_width = width;
				 // The height keeps a 1764:1080 ratio to the screen width, so a width of 1080 px
				 // gives 1764 px and 720 px gives 1176 px; the product is computed as int before
				 // it is widened to long.
				 long img_height = img_width*1764/1080;
				 linearParams.height= (int)img_height;
				 urlimg.setLayoutParams(linearParams);
				 // The URL comes from each image object's "code" field; if that object or field is
				 // missing, the catch skips the row and it is never added.
				 ImageLoader.getInstance().displayImage(Imgs_Url.getJSONObject(i).getString("code"), urlimg);	
				 ad_imgs.addView(linearLayout);
			}
			catch(Exception e)
			{
				
			}
		}
	}
	/**
	 * Builds the global loader configuration. Every image shows the loading drawable while
	 * loading, for an empty URI and on failure. Images are cached in memory and on disc under
	 * MD5-derived file names. Requests are processed LIFO, so the newest load first, on threads
	 * two steps below normal priority.
	 */
	private void configImageLoader() {
		 DisplayImageOptions options = new DisplayImageOptions.Builder().showStubImage(R.drawable.loading)//设置图片在加载期间显示的图片
         .showImageForEmptyUri(R.drawable.loading)//设置图片Uri为空或是错误的时候显示的图片
         .showImageOnFail(R.drawable.loading)//设置图片加载或解码过程中发生错误显示的图片
         .cacheInMemory(true)//设置下载的图片是否缓存在内存中
         .cacheOnDisc(true)//设置下载的图片是否缓存在SD卡中
         .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
	        .defaultDisplayImageOptions(options)
	        .threadPriority(Thread.NORM_PRIORITY - 2)
	        .denyCacheImageMultipleSizesInMemory()
	        .discCacheFileNameGenerator(new Md5FileNameGenerator())
	        .tasksProcessingOrder(QueueProcessingType.LIFO)
	        .build();
        // 初始化
        ImageLoader.getInstance().init(config);
	}
	// 点击事件处理
	public void ButtonClick(View v)
	{		
		switch (v.getId())
		{
			case R.id.return_bt:
			{

				KuaikaiAdActivity.this.finish();
				break;
			}
			case R.id.Submitbutton:
			{
				// The phone is checked before the name, so each press shows at most one toast.
				if(Validate.isMobileNO(phoneText.getText().toString()) == false)
				{
					Toast.makeText(this, R.string.str_error_phone, Toast.LENGTH_SHORT)
							.show();
					break;
				}
				// Spaces are stripped only to test for an empty name; the request below sends the
				// name exactly as typed.
				String name = NameText.getText().toString().replaceAll(" ", "");
				if (name.equals(""))
				{
					Toast.makeText(this, R.string.fb_submit_string,Toast.LENGTH_SHORT).show();
					break;
				}
				// 对各项进行判定，然后提交
				Submitbutton.setEnabled(false);
				// The button was just disabled and stays so until mHandler receives any reply, so
				// repeated presses cannot send duplicate submissions.
				progressDialog.setMessage(this.getResources().getString(R.string.str_submit_data));
				progressDialog.show();
				Map<String, String> datas = new HashMap<String, String>();
				datas.put("user_table_id", String.valueOf(SysApp.getMe().getUserInfo().UID) );
				datas.put("user_name", NameText.getText().toString() );
				datas.put("phone", phoneText.getText().toString() );
				// This is the value read in onCreate, or 1 when it could not be read.
				datas.put("paomaden_id", String.valueOf(paomaden_id) );
				mNetObj.Common(NetInterface.Net_Submit_Bay, datas);
				break;
			}

		}
	}
	/**
	 * Default used when the selected ad entry provides no paomaden_id.
	 */
	private int paomaden_id=1;
	@Override
	public void onStart()
	{
		super.onStart();
	}
	@Override
	public void onStop()
	{
		super.onStop();
	}
}
