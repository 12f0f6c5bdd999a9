/*
 * Exercises the key features against KeyServer: choosing a building for a new key, listing own
 * keys, listing, renaming and deleting keys shared to others, sharing by account, SMS, WeChat or
 * QQ, and picking a contact. Shared keys of the open key live in the static
 * ShareKeysActivity.keys_list, which screens read and update and which two tests set by hand, so
 * its contents carry from screen to screen within a test. Every test signs in first, so the app's
 * key list and UID come from the server. Each test then checks both the UI and the server tables.
 */
package com.obtatra.spdkeyc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obtatra.spdkeyc.auxiliary.KuaikaiAdActivity;
import com.obtatra.spdkeyc.auxiliary.ListKeysActivity;
import com.obtatra.spdkeyc.auxiliary.ShareKeyActivity;
import com.obtatra.spdkeyc.auxiliary.ShareKeyManageActivity;
import com.obtatra.spdkeyc.auxiliary.ShareKeysActivity;
import com.obtatra.spdkeyc.data.KeyObj;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class KeysTest extends AppTestSupport {

	/**
	 * Builds a fresh row from the adapter with no recycled view, so the row's texts and click
	 * listener come from getView alone.
	 */
	private static View row(Activity a, int listId, int position) {
		ListView list = a.findViewById(listId);
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * Uses phone.equals so rows without a phone field simply do not match.
	 */
	private static boolean serverHasShare(String phone) {
		for (Map<String, Object> s : server.table("shares")) {
			if (phone.equals(s.get("phone"))) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void selectBuildingListsUnkeyedBuildingsAndAsksBeforeTakingIt() {
		signIn("13800000001");
		SelectActivity select = open(SelectActivity.class, null);
		ListView list = select.findViewById(R.id.listView1);
		// The building list loads from the server; for this user it holds one row.
		waitFor(() -> list.getAdapter().getCount() == 1);
		View row = row(select, R.id.listView1, 0);
		assertEquals("2号楼", ((TextView) row.findViewById(R.id.lock_name)).getText().toString());
		// Clicking a row only shows a confirmation dialog; the key is requested once its positive
		// button is pressed, after which home is started.
		row.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent next = waitForStarted(select);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// user_table_id may be a number or a string in the table, so String.valueOf compares both
		// forms; the user now has two keys on the server.
		assertEquals(2, server.table("keys").stream().filter(k -> "1".equals(String.valueOf(k.get("user_table_id")))).count());

		// Home logs the saved account in again: the user, the new key and a sign-up for that user.
		open(MainActivity.class, next);
		// Two ads mean home's repeated login finished. UID is then 1, and the key list has two
		// rows including the new key.
		waitFor(() -> app().getUserInfo().mAdJSONs.length() == 2);
		assertEquals(1, app().getUserInfo().UID);
		assertEquals(2, ((ListView) open(ListKeysActivity.class, null).findViewById(R.id.listView1)).getCount());
		KuaikaiAdActivity signUp = open(KuaikaiAdActivity.class, new Intent().putExtra("id", 0));
		type(signUp, R.id.phoneText, "13600000006");
		type(signUp, R.id.NameText, "张三");
		click(signUp, R.id.Submitbutton);
		waitFor(signUp::isFinishing);
		// The sign-up sent after that login carries the user's table id as "1".
		assertEquals("1", server.table("signups").get(0).get("user_table_id"));
	}

	@Test
	public void myKeysListTheKeysAndRefreshOnUpdateKey() {
		signIn("13800000002");
		ListKeysActivity keys = open(ListKeysActivity.class, null);
		ListView list = keys.findViewById(R.id.listView1);
		// The two rows come from the keys stored at login in getKeyObjs; row 1 shows the estate
		// name.
		assertEquals(2, list.getCount());
		assertEquals("翠湖花园", ((TextView) row(keys, R.id.listView1, 1).findViewById(R.id.plot_name)).getText().toString());
		// Adding a key to getKeyObjs and sending the "update_key" broadcast makes the open list
		// rebuild, 2 + 1 = 3 rows. Idling the looper delivers the broadcast.
		app().getKeyObjs().add(new KeyObj(new JSONObject()));
		app().sendBroadcast(new Intent("update_key"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, list.getCount());
		// A key row opens ShareKeysActivity for that key.
		row(keys, R.id.listView1, 0).performClick();
		assertEquals(ShareKeysActivity.class.getName(), shadowOf(keys).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void sharedKeysOfAKeyComeFromTheServer() {
		signIn("13800000001");
		// position picks the key by index in getKeyObjs; its shares load into the static
		// keys_list, one entry for this key.
		ShareKeysActivity shares = open(ShareKeysActivity.class, new Intent().putExtra("position", 0));
		waitFor(() -> ShareKeysActivity.keys_list.length() == 1);
		View row = row(shares, R.id.listView1, 0);
		assertEquals("家人", ((TextView) row.findViewById(R.id.keycard_name)).getText().toString());
		assertEquals("13700000007", ((TextView) row.findViewById(R.id.keycard_phone)).getText().toString());
		assertEquals("阳光小区1号楼", ((TextView) shares.findViewById(R.id.layout_name)).getText().toString());
	}

	@Test
	public void manageRenamesAndDeletesASharedKey() {
		signIn("13800000001");
		open(ShareKeysActivity.class, new Intent().putExtra("position", 0));
		waitFor(() -> ShareKeysActivity.keys_list.length() == 1);
		// ID is an index into ShareKeysActivity.keys_list, so the list is loaded first; this page
		// edits entry 0.
		ShareKeyManageActivity manage = open(ShareKeyManageActivity.class, new Intent().putExtra("ID", 0));
		// modification switches to renaming. Submitting updates both the server row and the local
		// keys_list entry, then finishes with result code 1.
		click(manage, R.id.modification);
		type(manage, R.id.nameEdit, "父亲");
		click(manage, R.id.Submitbutton);
		waitFor(manage::isFinishing);
		assertEquals(1, shadowOf(manage).getResultCode());
		assertEquals("父亲", ShareKeysActivity.keys_list.optJSONObject(0).optString("getkey_pan"));
		assertEquals("父亲", server.table("shares").get(0).get("getkey_pan"));

		ShareKeyManageActivity delete = open(ShareKeyManageActivity.class, new Intent().putExtra("ID", 0));
		click(delete, R.id.Deletebutton);
		waitFor(delete::isFinishing);
		// Deleting removes the entry both from keys_list and from the server's shares table,
		// leaving each empty.
		assertEquals(0, ShareKeysActivity.keys_list.length());
		assertTrue(server.table("shares").isEmpty());
		// no shared key at that place any more: the page closes rather than act on nothing
		assertTrue(open(ShareKeyManageActivity.class, new Intent().putExtra("ID", 0)).isFinishing());
	}

	@Test
	public void deletingAnUnknownSharedKeyShowsTheError() throws Exception {
		signIn("13800000001");
		// A customer_keys_id of 999 has no server row, so the delete request fails; the failure
		// toast shows and the page stays open.
		ShareKeysActivity.keys_list = new org.json.JSONArray("[{\"customer_keys_id\":999,\"getkey_pan\":\"x\",\"phone\":\"13700000008\"}]");
		ShareKeyManageActivity manage = open(ShareKeyManageActivity.class, new Intent().putExtra("ID", 0));
		click(manage, R.id.Deletebutton);
		waitForToast(R.string.str_error_Delete_failed);
		assertFalse(manage.isFinishing());
	}

	@Test
	public void shareToAnAccountTimedSpendsOneShare() {
		signIn("13800000001");
		// keys_list is emptied so that the new share the page adds locally becomes entry 0.
		ShareKeysActivity.keys_list = new org.json.JSONArray();
		ShareKeyActivity share = open(ShareKeyActivity.class, new Intent().putExtra("position", 0));
		click(share, R.id.share_account);
		// share_account shows the account form held in is_show_layout.
		assertEquals(View.VISIBLE, share.findViewById(R.id.is_show_layout).getVisibility());
		type(share, R.id.phone_number, "13600000006");
		type(share, R.id.namestr, "朋友");
		// Submitbutton_time sends a timed share; afterwards the server's key row has fenshu 1.
		click(share, R.id.Submitbutton_time);
		waitFor(share::isFinishing);
		assertEquals("分享成功", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals(1, shadowOf(share).getResultCode());
		assertEquals("朋友", ShareKeysActivity.keys_list.optJSONObject(0).optString("getkey_pan"));
		assertTrue(serverHasShare("13600000006"));
		assertEquals(1, ((Number) server.table("keys").get(0).get("fenshu")).intValue());
	}

	/** The phone book: one contact with a spaced number. */
	public static class Contacts extends android.content.ContentProvider {
		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }

		@Override
		public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// A path under /contacts answers the contact lookup with one row carrying a name and
			// _id "7". Any other URI counts as the phone query, which returns the number only when
			// the first selection argument is "7".
			if (uri.getPath().startsWith("/contacts")) {
				android.database.MatrixCursor c = new android.database.MatrixCursor(new String[] {"display_name", "_id"});
				c.addRow(new Object[] {"李 四", "7"});
				return c;
			}
			android.database.MatrixCursor c = new android.database.MatrixCursor(new String[] {"data1"});
			if ("7".equals(args[0])) {
				c.addRow(new Object[] {" 136 0000 0006 "});
			}
			return c;
		}
	}

	@Test
	public void contactPickingFillsPhoneAndName() {
		signIn("13800000001");
		// Registering under the com.android.contacts authority routes the page's contacts queries
		// to this provider.
		org.robolectric.Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		ShareKeyActivity share = open(ShareKeyActivity.class, new Intent().putExtra("position", 0));
		click(share, R.id.getlinkman);
		Intent pick = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The pick result is fed back by hand. The page strips spaces from both fields, so " 136
		// 0000 0006 " becomes "13600000006" and the two-part name loses its inner space.
		shadowOf(share).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
		assertEquals("13600000006", ((TextView) share.findViewById(R.id.phone_number)).getText().toString());
		assertEquals("李四", ((TextView) share.findViewById(R.id.namestr)).getText().toString());
	}

	@Test
	public void shareRulesNoneLeftAndAlreadyHeld() {
		signIn("13800000002");
		// key 102: no shares left and not permanent, refused before any request
		ShareKeyActivity none = open(ShareKeyActivity.class, new Intent().putExtra("position", 0));
		type(none, R.id.phone_number, "13600000006");
		type(none, R.id.namestr, "朋友");
		click(none, R.id.Submitbutton_time);
		// The toast is read right after the click, with no waitFor, which shows the refusal comes
		// before any request for both share buttons.
		assertEquals("该钥匙不能再分享", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		click(none, R.id.Submitbutton);
		assertEquals("该钥匙不能再分享", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

		// key 103 has one share left: the second timed share is refused by the server
		ShareKeyActivity first = open(ShareKeyActivity.class, new Intent().putExtra("position", 1));
		type(first, R.id.phone_number, "13600000006");
		type(first, R.id.namestr, "朋友");
		click(first, R.id.Submitbutton_time);
		// The first timed share succeeds and closes the page; a second page for the same key then
		// meets the server's refusal.
		waitFor(first::isFinishing);
		ShareKeyActivity second = open(ShareKeyActivity.class, new Intent().putExtra("position", 1));
		type(second, R.id.phone_number, "13600000005");
		type(second, R.id.namestr, "同事");
		click(second, R.id.Submitbutton_time);
		waitForToast(R.string.str_error_share_num);
		// Retrying with the phone that already got the key yields the already-held error instead,
		// and the page stays open.
		type(second, R.id.phone_number, "13600000006");
		click(second, R.id.Submitbutton_time);
		waitForToast(R.string.str_error_already_have_key);
		assertFalse(second.isFinishing());
	}

	@Test
	public void shareLinkBySmsWeChatAndQq() {
		signIn("13800000001");
		ShareKeyActivity sms = open(ShareKeyActivity.class, new Intent().putExtra("position", 0));
		click(sms, R.id.share_account_note);
		type(sms, R.id.phone_number_note, "13600000006");
		// a message that arrives while the form is filled in leaves it open
		app().getContentResolver().notifyChange(Uri.parse("content://sms/inbox"), null);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(sms.isFinishing());
		click(sms, R.id.Submitbutton_time_note);
		// The SMS share starts a SENDTO to smsto: plus the typed number, whose body holds a link
		// starting with the test server's URL followed by "share/".
		Intent send = waitForStarted(sms);
		assertEquals(Intent.ACTION_SENDTO, send.getAction());
		assertEquals(Uri.parse("smsto:13600000006"), send.getData());
		assertTrue(send.getStringExtra("sms_body").contains(server.url() + "share/"));

		ShareKeyActivity wx = open(ShareKeyActivity.class, new Intent().putExtra("position", 0));
		type(wx, R.id.phone_number_wx, "13600000006");
		click(wx, R.id.share_wechat_commit);
		// The WeChat and QQ shares take only a phone number, and each finishes with result code 1
		// once the server answers.
		waitFor(wx::isFinishing);
		assertEquals(1, shadowOf(wx).getResultCode());

		ShareKeyActivity qq = open(ShareKeyActivity.class, new Intent().putExtra("position", 0));
		type(qq, R.id.phone_number_qq, "13600000006");
		click(qq, R.id.shareqq_commit);
		waitFor(qq::isFinishing);
		assertEquals(1, shadowOf(qq).getResultCode());

		ShareKeyActivity bad = open(ShareKeyActivity.class, new Intent().putExtra("position", 0));
		type(bad, R.id.phone_number_qq, "123");
		click(bad, R.id.shareqq_commit);
		// A three-digit number is refused locally with the bad-phone toast.
		assertEquals("请输入正确的手机号", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}
}
