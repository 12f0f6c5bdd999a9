package com.obtatra.spdkeyc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obtatra.spdkeyc.pay.IndentListActivity;
import com.obtatra.spdkeyc.pay.PayActivity;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PayTest extends AppTestSupport {

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private PayActivity openFirstOrder() {
		signIn("13800000001");
		IndentListActivity orders = open(IndentListActivity.class, null);
		ListView list = orders.findViewById(R.id.listView);
		waitFor(() -> IndentListActivity.Indjsonarray.length() == 2);
		assertEquals(0, list.getFooterViewsCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("阳光小区1号楼301", text(row, R.id.location));
		assertEquals("2026年12月账单", text(row, R.id.order_time));
		assertEquals("2026-12-01 ", text(row, R.id.ind_time));
		assertEquals("356.50", text(row, R.id.ind_money));
		assertEquals("未缴费", text(row, R.id.ind_state));
		assertEquals("已缴费", text(list.getAdapter().getView(1, null, list), R.id.ind_state));
		row.performClick();
		Intent next = shadowOf(orders).getNextStartedActivity();
		assertEquals(PayActivity.class.getName(), next.getComponent().getClassName());
		return open(PayActivity.class, next);
	}

	@Test
	public void feeOrderShowsItsCostItems() {
		PayActivity pay = openFirstOrder();
		View root = pay.getWindow().getDecorView();
		waitFor(() -> pay.findViewById(R.id.water_layout).getVisibility() == View.VISIBLE);
		assertEquals("356.50", text(root, R.id.money_str));
		assertEquals("水费：36.50元", text(root, R.id.water_rate));
		assertEquals("120", text(root, R.id.current_water_reading));
		assertEquals("电费：120.00元", text(root, R.id.electric_charge));
		assertEquals("物业管理费：150.00元", text(root, R.id.managefee));
		assertEquals("停车费：50.00元", text(root, R.id.parking_fee));
		assertEquals(View.VISIBLE, pay.findViewById(R.id.alipay_pay).getVisibility());

		PayActivity paid = open(PayActivity.class, new Intent().putExtra("id", 1));
		assertEquals(View.GONE, paid.findViewById(R.id.alipay_pay).getVisibility());
		assertEquals(View.GONE, paid.findViewById(R.id.wechat_pay).getVisibility());
	}

	@Test
	public void alipayAndWeChatStayUnpaidWithTheStandIns() {
		PayActivity pay = openFirstOrder();
		click(pay, R.id.alipay_pay);
		assertFalse(pay.findViewById(R.id.alipay_pay).isEnabled());
		waitFor(() -> pay.findViewById(R.id.alipay_pay).isEnabled());
		// the pay stand-in answers at once from its own thread
		try { Thread.sleep(300); } catch (InterruptedException e) { throw new IllegalStateException(e); }
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(pay.isFinishing());

		click(pay, R.id.wechat_pay);
		waitFor(() -> pay.findViewById(R.id.wechat_pay).isEnabled());
		assertFalse(pay.isFinishing());

		app().sendBroadcast(new Intent("com.obtatra.spdkeyc.wxpay"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(pay.isFinishing());
		assertEquals(2, shadowOf(pay).getResultCode());
		// a closed pay screen no longer listens for WeChat's result
		int listening = shadowOf(app()).getReceiversForIntent(new Intent("com.obtatra.spdkeyc.wxpay")).size();
		Robolectric.buildActivity(PayActivity.class, new Intent().putExtra("id", 0)).setup().destroy();
		assertEquals(listening, shadowOf(app()).getReceiversForIntent(new Intent("com.obtatra.spdkeyc.wxpay")).size());
	}

	private static void addOrders(int n) {
		for (int i = 0; i < n; i++) {
			Map<String, Object> order = new LinkedHashMap<>(server.table("orders").get(1));
			order.put("out_trade_no", "T2025" + (100 + i));
			server.table("orders").add(order);
		}
	}

	@Test
	public void ordersComeTwentyAPageAndReloadAfterPaying() throws Exception {
		signIn("13800000001");
		addOrders(20);
		IndentListActivity orders = open(IndentListActivity.class, null);
		ListView list = orders.findViewById(R.id.listView);
		waitFor(() -> IndentListActivity.Indjsonarray.length() == 20);
		scrollFailsThenAgain(orders, list, "13800000001", () -> addOrders(20));
		waitFor(() -> IndentListActivity.Indjsonarray.length() == 22);
		assertEquals("T2025119", IndentListActivity.Indjsonarray.optJSONObject(21).optString("out_trade_no"));
		assertEquals(0, list.getFooterViewsCount());

		// back from paying, the first page loads again and further pages can follow
		list.getAdapter().getView(0, null, list).performClick();
		shadowOf(orders).receiveResult(shadowOf(orders).getNextStartedActivity(), 3, new Intent());
		waitFor(() -> IndentListActivity.Indjsonarray.length() == 20);
		assertEquals(1, list.getFooterViewsCount());
	}
}
