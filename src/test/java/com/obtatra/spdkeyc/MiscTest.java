package com.obtatra.spdkeyc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.igexin.sdk.PushManager;
import com.obtatra.spdkeyc.auxiliary.AdvicesActivity;
import com.obtatra.spdkeyc.auxiliary.AdvicesListActivity;
import com.obtatra.spdkeyc.auxiliary.FeedbackActivity;
import com.obtatra.spdkeyc.auxiliary.UsinghelpActivity;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MiscTest extends AppTestSupport {

	private static final String NOTICES = "[{\"id\":1,\"name\":\"停水通知\",\"fan\":\"周二停水\",\"estates_name\":\"阳光小区\",\"time\":\"2026-12-01\"},"
			+ "{\"id\":2,\"name\":\"电梯检修\",\"fan\":\"周三检修\",\"estates_name\":\"阳光小区\",\"time\":\"2026-12-02\"}]";

	private static void push(String payload, int action, String clientid) {
		Intent push = new Intent(PushManager.ACTION).setPackage(app().getPackageName()).putExtra("action", action);
		if (payload != null) {
			push.putExtra("payload", payload.getBytes(StandardCharsets.UTF_8)).putExtra("taskid", "t1").putExtra("messageid", "m1");
		}
		push.putExtra("clientid", clientid);
		app().sendBroadcast(push);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void noticesNewestFirstAndFlagCleared() {
		app().getConfig().saveData("mInform", NOTICES);
		app().getConfig().saveData("if_new_message", "1");
		AdvicesListActivity notices = open(AdvicesListActivity.class, null);
		assertEquals("0", app().getConfig().getData("if_new_message"));
		ListView list = notices.findViewById(R.id.listView);
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("电梯检修", ((TextView) first.findViewById(R.id.advices_tile)).getText().toString());
		first.performClick();
		Intent open = shadowOf(notices).getNextStartedActivity();
		AdvicesActivity notice = open(AdvicesActivity.class, open);
		assertEquals("电梯检修", ((TextView) notice.findViewById(R.id.advices_tile)).getText().toString());
		assertEquals("周三检修", ((TextView) notice.findViewById(R.id.advices_details)).getText().toString());
		click(notices, R.id.return_bt);
		assertEquals(1, shadowOf(notices).getResultCode());
	}

	@Test
	public void feedbackIsSentAndEmptyTextRefused() {
		signIn("13800000002");
		FeedbackActivity feedback = open(FeedbackActivity.class, null);
		click(feedback, R.id.Submitbutton);
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		assertTrue(server.table("opinions").isEmpty());
		type(feedback, R.id.add_content, "门禁反应有点慢");
		click(feedback, R.id.Submitbutton);
		waitFor(() -> feedback.findViewById(R.id.Submit_win_interface).getVisibility() == View.VISIBLE);
		assertEquals("门禁反应有点慢", server.table("opinions").get(0).get("opinion"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(feedback.isFinishing());
	}

	@Test
	public void requestWithAWrongVerifyKeyIsRefused() {
		signIn("13800000002");
		app().getConfig().saveData("PassWord", "999999");
		FeedbackActivity feedback = open(FeedbackActivity.class, null);
		type(feedback, R.id.add_content, "x");
		click(feedback, R.id.Submitbutton);
		waitForToast(R.string.str_error_request);
		assertTrue(server.table("opinions").isEmpty());
	}

	@Test
	public void helpShowsAndCloses() {
		UsinghelpActivity help = open(UsinghelpActivity.class, null);
		assertEquals("使用帮助", ((TextView) help.findViewById(R.id.layout_name)).getText().toString());
		click(help, R.id.return_bt);
		assertTrue(help.isFinishing());
	}

	@Test
	public void pushNoticesAreStoredAndTypeFourOpensThem() {
		push("{\"data_typ\":5,\"id\":7,\"name\":\"物业通知\",\"fan\":\"明天停电\",\"estates_name\":\"阳光小区\",\"time\":\"2026-12-03\"}", 10001, null);
		assertTrue(app().getConfig().getData("mInform").contains("\"id\":7"));
		assertEquals("1", app().getConfig().getData("if_new_message"));
		assertNull(shadowOf(app()).getNextStartedActivity());
		push("{\"data_typ\":4,\"id\":8,\"name\":\"快递通知\",\"fan\":\"快递到了\",\"estates_name\":\"阳光小区\",\"time\":\"2026-12-04\"}", 10001, null);
		push("{\"data_typ\":4,\"id\":8,\"name\":\"快递通知\",\"fan\":\"快递到了\",\"estates_name\":\"阳光小区\",\"time\":\"2026-12-04\"}", 10001, null);
		assertEquals(2, app().getUserInfo().mInformJSONs.length());
		assertEquals(AdvicesActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pushKeyChangeLogsInAgainAndClientIdIsSent() {
		signIn("13800000002");
		app().KeyObjempty();
		push("{\"data_typ\":2}", 10001, null);
		waitFor(() -> app().getKeyObjs().size() == 2);
		assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> "update_key".equals(i.getAction())));

		push(null, 10002, "cid-42");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor(() -> "cid-42".equals(app().getConfig().getData("Pushid")));
		assertEquals("cid-42", server.table("pushids").get(0).get("push_id"));
		assertEquals("[1, 1+11, 2, 2+21]", app().getConfig().getData("list_tag_str"));
		assertFalse(server.table("pushids").get(0).containsKey("vkey"));
	}
}
