/*
 * Drives the home-side screens against the shared KeyServer: the two-page introduction with its
 * indicator dots, the home ad list, the ad detail and sign-up pages, the personal page with its
 * menu and logout, and the upgrade download. Most tests first sign in through signIn, so the
 * config and UserInfo hold a logged-in user before the screen under test opens. The ad detail test
 * sets mAdJSONs by hand instead. Started activities and services are only recorded by
 * Robolectric's shadows, so each assertion checks the intent a screen sent rather than a real
 * launch.
 */
package com.obtatra.spdkeyc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.obtatra.spdkeyc.auxiliary.AdActivity;
import com.obtatra.spdkeyc.auxiliary.AdvicesListActivity;
import com.obtatra.spdkeyc.auxiliary.FeedbackActivity;
import com.obtatra.spdkeyc.auxiliary.KuaikaiAdActivity;
import com.obtatra.spdkeyc.auxiliary.ListAdActivity;
import com.obtatra.spdkeyc.auxiliary.ListKeysActivity;
import com.obtatra.spdkeyc.auxiliary.MineActivity;
import com.obtatra.spdkeyc.auxiliary.UsinghelpActivity;
import com.obtatra.spdkeyc.pay.IndentListActivity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTestSupport {

	/**
	 * Takes and removes the next queued started intent, so consecutive calls see consecutive
	 * launches. If nothing was started, getNextStartedActivity gives null and this throws
	 * NullPointerException.
	 */
	private static String startedClass(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	/**
	 * Reads which drawable resource the i-th dot ImageView was created from, so the selected dot
	 * can be told apart without comparing images.
	 */
	private static int dotResId(LinearLayout dots, int i) {
		return shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void introductionHasTwoPagesWithDotsThenOpensHome() {
		PublicityActivity intro = open(PublicityActivity.class, null);
		LinearLayout dots = intro.findViewById(R.id.spot_view);
		assertEquals(2, dots.getChildCount());
		assertEquals(R.drawable.page_indicator, dotResId(dots, 0));
		((ViewPager) intro.findViewById(R.id.viewpager)).setCurrentItem(1);
		// On page 0 the first dot uses page_indicator; after moving to page 1 it switches to
		// page_gay and the second dot takes page_indicator, so page_indicator marks the current
		// page.
		assertEquals(R.drawable.page_gay, dotResId(dots, 0));
		assertEquals(R.drawable.page_indicator, dotResId(dots, 1));
		intro.findViewById(R.id.enter_application).performClick();
		assertEquals(MainActivity.class.getName(), startedClass(intro));
		assertTrue(intro.isFinishing());

		PublicityActivity back = open(PublicityActivity.class, null);
		// A fresh instance shows that the back key also starts MainActivity, like the enter
		// button.
		back.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(MainActivity.class.getName(), startedClass(back));
	}

	@Test
	public void homeListsTheAdsAndOpensThem() {
		signIn("13800000002");
		MainActivity home = open(MainActivity.class, null);
		ListView list = home.findViewById(R.id.listView);
		// The ads arrive asynchronously from the server, so the looper is idled until two rows
		// show; the same two entries are kept in UserInfo.mAdJSONs.
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals(2, app().getUserInfo().mAdJSONs.length());
		assertEquals("小区团购", list.getAdapter().getItem(0));
		// The clicked view is null, so this works only while the item listener does not touch it.
		// Row 0 opens the sign-up page and row 1 the detail page, each with the row index as the
		// id extra; the detail page also gets source "main".
		list.performItemClick(null, 0, 0);
		Intent signUp = shadowOf(home).getNextStartedActivity();
		assertEquals(KuaikaiAdActivity.class.getName(), signUp.getComponent().getClassName());
		assertEquals(0, signUp.getIntExtra("id", -1));
		list.performItemClick(null, 1, 1);
		Intent details = shadowOf(home).getNextStartedActivity();
		assertEquals(AdActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("main", details.getStringExtra("source"));
		assertEquals(1, details.getIntExtra("id", -1));
		click(home, R.id.go_mine);
		assertEquals(MineActivity.class.getName(), startedClass(home));
	}

	@Test
	public void adDetailsFromHomeAnswerResultOne() throws Exception {
		// With source "main" and id 0, the detail page reads title and fan from entry 0 of
		// mAdJSONs, so setting the array here replaces a server load.
		app().getUserInfo().mAdJSONs = new org.json.JSONArray("[{\"title\":\"停车场维修通知\",\"fan\":\"下周一维修\"}]");
		AdActivity ad = open(AdActivity.class, new Intent().putExtra("source", "main").putExtra("id", 0));
		assertEquals("停车场维修通知", ((TextView) ad.findViewById(R.id.ad_title_str)).getText().toString());
		assertEquals("下周一维修", ((TextView) ad.findViewById(R.id.ad_fan_str)).getText().toString());
		click(ad, R.id.return_bt);
		// The return button sets result code 1, not RESULT_OK, which is -1.
		assertEquals(1, shadowOf(ad).getResultCode());
	}

	@Test
	public void adSignUpShowsImagesAndSendsNameAndPhone() {
		signIn("13800000002");
		MainActivity home = open(MainActivity.class, null);
		// Opening MainActivity is what loads the ads, and the sign-up page is opened for index 0
		// only once two ads are present.
		waitFor(() -> app().getUserInfo().mAdJSONs.length() == 2);
		KuaikaiAdActivity signUp = open(KuaikaiAdActivity.class, new Intent().putExtra("id", 0));
		assertEquals(2, ((TableLayout) signUp.findViewById(R.id.ad_imgs)).getChildCount());
		// A seven-digit phone is refused first. A name of only spaces then counts as empty, so the
		// name is trimmed before the check. Both toasts are read without waiting, which shows no
		// request was made.
		type(signUp, R.id.phoneText, "1360000");
		click(signUp, R.id.Submitbutton);
		assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
		type(signUp, R.id.phoneText, "13600000006");
		type(signUp, R.id.NameText, "  ");
		click(signUp, R.id.Submitbutton);
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		type(signUp, R.id.NameText, "张三");
		click(signUp, R.id.Submitbutton);
		// A valid form is sent and the page finishes when the reply arrives; the server's signups
		// row stores name, phone and the ad's id as strings.
		waitFor(signUp::isFinishing);
		Map<String, Object> row = server.table("signups").get(0);
		assertEquals("张三", row.get("user_name"));
		assertEquals("13600000006", row.get("phone"));
		assertEquals("1", row.get("paomaden_id"));
	}

	@Test
	public void mineShowsAccountRedDotNavigationAndLogsOut() {
		signIn("13800000002");
		// With if_new_message set to "1" before opening, the red dot is visible.
		app().getConfig().saveData("if_new_message", "1");
		MineActivity mine = open(MineActivity.class, null);
		assertEquals("13800000002", ((TextView) mine.findViewById(R.id.account_number)).getText().toString());
		assertEquals(View.VISIBLE, mine.findViewById(R.id.red_dot).getVisibility());
		int[] ids = {R.id.keys_list, R.id.go_advices, R.id.go_adlist, R.id.go_property, R.id.go_park, R.id.go_usinghelp, R.id.go_feedback};
		Class<?>[] screens = {ListKeysActivity.class, AdvicesListActivity.class, ListAdActivity.class, IndentListActivity.class,
				IndentListActivity.class, UsinghelpActivity.class, FeedbackActivity.class};
		// startedClass consumes each intent, so the loop checks the launches one by one; property
		// and parking both open IndentListActivity.
		for (int i = 0; i < ids.length; i++) {
			click(mine, ids[i]);
			assertEquals(screens[i].getName(), startedClass(mine));
		}

		// A home screen is open so the test can check that logging out finishes it too, not just
		// the personal page.
		MainActivity home = open(MainActivity.class, null);
		click(mine, R.id.exit_account);
		// Logout takes two steps: exit_account shows a popup whose content view is clicked, then
		// an alert dialog is confirmed with its positive button.
		shadowOf(app()).getLatestPopupWindow().getContentView().performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(LoginActivity.class.getName(), startedClass(mine));
		assertTrue(mine.isFinishing());
		assertTrue(home.isFinishing());
		// UID is cleared to an empty string while Account keeps the phone, which the login screen
		// fills in on start (see AppStartTest).
		assertEquals("", app().getConfig().getData("UID"));
		assertEquals("13800000002", app().getConfig().getData("Account"));

		MineActivity again = open(MineActivity.class, null);
		// The reopened page hides both the red dot and the update entry, although if_new_message
		// was set to "1" earlier in this test.
		assertEquals(View.GONE, again.findViewById(R.id.red_dot).getVisibility());
		assertEquals(View.GONE, again.findViewById(R.id.update_app).getVisibility());
		click(again, R.id.homepage);
		assertTrue(again.isFinishing());
	}

	@Test
	public void updateEntryDownloadsAndHandsTheFileToTheInstaller() {
		signIn("13800000002");
		MineActivity mine = open(MineActivity.class, null);
		// The update entry shows once signed in. The first click starts AppUpgradeService, and the
		// second click queues nothing, so repeated clicks do not start a second download.
		assertEquals(View.VISIBLE, mine.findViewById(R.id.update_app).getVisibility());
		click(mine, R.id.update_app);
		Intent start = shadowOf(app()).getNextStartedService();
		assertEquals(AppUpgradeService.class.getName(), start.getComponent().getClassName());
		click(mine, R.id.update_app);
		assertEquals(null, shadowOf(app()).getNextStartedService());

		// Robolectric only records started services, so the service is built from the captured
		// intent and onStartCommand is run here; the wait ends when the service stops itself.
		ServiceController<AppUpgradeService> service = Robolectric.buildService(AppUpgradeService.class, start).create().startCommand(0, 1);
		waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		// The install intent is a VIEW with the APK MIME type, and the update.apk it points to is
		// in the external cache dir. Its URI must not be file:, which Android 7 and later refuse
		// to pass to other apps.
		Intent install = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(new java.io.File(app().getExternalCacheDir(), "update.apk").length() > 0);
		assertFalse(install.getData().toString().startsWith("file:"));
	}
}
