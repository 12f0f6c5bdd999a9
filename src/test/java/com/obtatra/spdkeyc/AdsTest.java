/*
 * Runs the ad screens in Robolectric against the in-process server that AppTestSupport provides.
 * Ad rows are map entries in its "ads" table. One test pages through the user's own ads, 20 at a
 * time. One edits a rejected ad and resubmits it. One checks the new-ad form's rules for estate
 * and dates before the ad is saved. pickDate and daysFromNow drive the date dialogs with dates
 * relative to today.
 */
package com.obtatra.spdkeyc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obtatra.spdkeyc.auxiliary.AdActivity;
import com.obtatra.spdkeyc.auxiliary.ListAdActivity;
import com.obtatra.spdkeyc.auxiliary.SubmitAdActivity;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdsTest extends AppTestSupport {

	/**
	 * Opens the dialog through its layout, sets the day and presses OK. It then idles the main
	 * looper so the form's date callback runs before the caller checks anything.
	 */
	private static void pickDate(SubmitAdActivity form, int layoutId, Calendar day) {
		click(form, layoutId);
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Dates are counted from the current day, so the "after today" and "end after start" checks
	 * hold on any day the tests run.
	 */
	private static Calendar daysFromNow(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		return c;
	}

	/**
	 * Adds n ads owned by user 2, with ids 2000 upward and titles "广告0" to "广告(n-1)", so row i can
	 * be checked by its title.
	 */
	private static void addAds(int n) {
		for (int i = 0; i < n; i++) {
			Map<String, Object> ad = new LinkedHashMap<>();
			ad.put("paomaden_id", 2000 + i);
			ad.put("user_table_id", 2);
			ad.put("title", "广告" + i);
			ad.put("type", 1);
			ad.put("createtime", "2026-12-01 10:00:00");
			server.table("ads").add(ad);
		}
	}

	@Test
	public void myAdsComeTwentyAPage() throws Exception {
		signIn("13800000002");
		// 25 ads are more than one page of 20, so the first load shows 20 and keeps the footer for
		// loading more.
		addAds(25);
		ListAdActivity ads = open(ListAdActivity.class, null);
		ListView list = ads.findViewById(R.id.listView);
		waitFor(() -> ListAdActivity.Indjsonarray.length() == 20);
		assertEquals(1, list.getFooterViewsCount());
		// The helper scrolls to the footer for user 13800000002 and runs addAds(25) as its
		// callback. Afterwards the list holds 25 ads and no footer.
		scrollFailsThenAgain(ads, list, "13800000002", () -> addAds(25));
		waitFor(() -> ListAdActivity.Indjsonarray.length() == 25);
		assertEquals(0, list.getFooterViewsCount());
		assertEquals("广告24", ListAdActivity.Indjsonarray.optJSONObject(24).optString("title"));

		// Tapping row 3 starts AdActivity, and opening that intent shows the title "广告3".
		list.getAdapter().getView(3, null, list).performClick();
		Intent details = shadowOf(ads).getNextStartedActivity();
		assertEquals(AdActivity.class.getName(), details.getComponent().getClassName());
		AdActivity ad = open(AdActivity.class, details);
		assertEquals("广告3", ((TextView) ad.findViewById(R.id.ad_title_str)).getText().toString());
	}

	@Test
	public void rejectedAdOpensTheEditorAndIsSentForReviewAgain() {
		signIn("13800000001");
		// A copy of the seeded ad with id 4 and type 1 gives the same user a second, accepted ad,
		// while the original row stays unchanged.
		Map<String, Object> accepted = new LinkedHashMap<>(server.table("ads").get(0));
		accepted.put("paomaden_id", 4);
		accepted.put("type", 1);
		server.table("ads").add(accepted);
		ListAdActivity ads = open(ListAdActivity.class, null);
		ListView list = ads.findViewById(R.id.listView);
		waitFor(() -> ListAdActivity.Indjsonarray.length() == 2);
		assertEquals(0, list.getFooterViewsCount());
		View rejected = list.getAdapter().getView(0, null, list);
		TextView reason = rejected.findViewById(R.id.ad_error_cause);
		assertEquals("内容不完整", reason.getText().toString());
		assertEquals(View.VISIBLE, reason.getVisibility());
		// the rejected row, recycled for an accepted ad, shows neither the reason nor its colour
		int plain = ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.ad_type)).getCurrentTextColor();
		// The rejected row's view is passed back as convertView, which checks that the adapter
		// resets recycled rows.
		View reused = list.getAdapter().getView(1, rejected, list);
		assertEquals(View.GONE, reused.findViewById(R.id.ad_error_cause).getVisibility());
		assertEquals(plain, ((TextView) reused.findViewById(R.id.ad_type)).getCurrentTextColor());
		list.getAdapter().getView(0, null, list).performClick();
		Intent edit = shadowOf(ads).getNextStartedActivity();
		// Tapping the rejected row opens the editor with "id" 1 in the intent.
		assertEquals(1, edit.getIntExtra("id", -1));

		SubmitAdActivity form = open(SubmitAdActivity.class, edit);
		assertEquals("出租车位", ((TextView) form.findViewById(R.id.add_title)).getText().toString());
		assertEquals("阳光小区", ((TextView) form.findViewById(R.id.ad_market_plot)).getText().toString());
		type(form, R.id.add_content, "地下车位出租，月付");
		click(form, R.id.submit_ad);
		// Submitting closes the form with result code 1.
		waitFor(form::isFinishing);
		assertEquals(1, shadowOf(form).getResultCode());
		Map<String, Object> saved = server.table("ads").get(0);
		assertEquals("地下车位出租，月付", saved.get("fan"));
		// The resubmitted content is stored under "fan", and type goes back to 0.
		assertEquals(0, ((Number) saved.get("type")).intValue());
	}

	@Test
	public void newAdNeedsEstateDatesAndAnEndAfterTheStart() {
		signIn("13800000002");
		// Opened with "id" 0 for a new ad.
		SubmitAdActivity form = open(SubmitAdActivity.class, new Intent().putExtra("id", 0));
		type(form, R.id.add_title, "家政服务");
		type(form, R.id.add_content, "专业保洁");
		// A start date two days back is refused with the toast below.
		pickDate(form, R.id.layout_start, daysFromNow(-2));
		assertEquals("请选择今天以后的日期", ShadowToast.getTextOfLatestToast());
		pickDate(form, R.id.layout_start, daysFromNow(5));
		// The end (3 days ahead) comes before the start (5 days ahead). The first submit still
		// fails earlier, on the missing estate.
		pickDate(form, R.id.layout_fnish, daysFromNow(3));
		click(form, R.id.submit_ad);
		assertEquals("请填写完整信息", ShadowToast.getTextOfLatestToast());

		click(form, R.id.select_plot);
		ListView estates = shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.plot_list);
		assertEquals(2, estates.getAdapter().getCount());
		// Picking the second of the two estates fills in "翠湖花园", which is saved later as
		// estates_id 2.
		estates.performItemClick(null, 1, 1);
		assertEquals("翠湖花园", ((TextView) form.findViewById(R.id.ad_market_plot)).getText().toString());
		click(form, R.id.submit_ad);
		assertEquals("结束时间必须晚于开始时间", ShadowToast.getTextOfLatestToast());

		// An end 9 days ahead falls after the start, so this submit is accepted.
		pickDate(form, R.id.layout_fnish, daysFromNow(9));
		click(form, R.id.submit_ad);
		waitFor(form::isFinishing);
		// The new ad is row 1, after the seeded one.
		Map<String, Object> saved = server.table("ads").get(1);
		assertEquals("家政服务", saved.get("title"));
		assertEquals(2, ((Number) saved.get("estates_id")).intValue());
		// The start and end times are stored as numbers, so their order can be compared directly.
		assertTrue(((Number) saved.get("endtime")).longValue() > ((Number) saved.get("starttime")).longValue());
		assertFalse(server.table("ads").get(1).get("createtime").toString().isEmpty());
	}
}
