package com.obtatra.spdkeyc;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.obtatra.spdkeyc.auxiliary.MineActivity;
import com.obtatra.spdkeyc.auxiliary.ShareKeyActivity;
import com.obtatra.spdkeyc.auxiliary.ShareKeyManageActivity;
import com.obtatra.spdkeyc.auxiliary.ShareKeysActivity;
import com.obtatra.spdkeyc.auxiliary.SubmitAdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** On a small screen every shown view of these screens has some width and lies inside the window. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h470dp-mdpi")
public class ScreensTest extends AppTestSupport {

	private static void assertInside(View v, int width) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		int[] at = new int[2];
		v.getLocationInWindow(at);
		String name = v.getId() == View.NO_ID ? v.toString() : v.getResources().getResourceEntryName(v.getId());
		assertTrue(name + " has no width", v.getWidth() > 0);
		assertTrue(name + " lies outside the window", at[0] >= 0 && at[0] + v.getWidth() <= width);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				assertInside(((ViewGroup) v).getChildAt(i), width);
			}
		}
	}

	private static void assertInside(Activity a) {
		assertInside(a.findViewById(android.R.id.content), a.getWindow().getDecorView().getWidth());
	}

	@Test
	public void titlesFieldsAndButtonsFitTheWindow() {
		signIn("13800000001");
		app().getConfig().saveData("ifupdate", "9");
		assertInside(open(MainActivity.class, null));
		assertInside(open(MineActivity.class, null));
		assertInside(open(SubmitAdActivity.class, null));
		ShareKeyActivity share = open(ShareKeyActivity.class, new Intent().putExtra("position", 0));
		int[] sections = {R.id.share_account, R.id.share_account_note, R.id.share_account_wx, R.id.share_account_qq};
		for (int id : sections) {
			click(share, id);
		}
		assertInside(share);
		open(ShareKeysActivity.class, new Intent().putExtra("position", 0));
		waitFor(() -> ShareKeysActivity.keys_list.length() == 1);
		ShareKeyManageActivity manage = open(ShareKeyManageActivity.class, new Intent().putExtra("ID", 0));
		click(manage, R.id.modification);
		assertInside(manage);
	}
}
