/*
 * Covers LoginActivity against KeyServer: text and voice code requests with their 60-second
 * countdown, local checks on phone and code, server and network errors shown as toasts, what a
 * successful login stores and which screen follows, and the double back press. Codes are read back
 * with server.sentCode, so logins use the code the server actually issued.
 */
package com.obtatra.spdkeyc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import com.obtatra.spdkeyc.data.KeyObj;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestSupport {

	@Test
	public void textCodeStartsSixtySecondCountdown() {
		LoginActivity login = open(LoginActivity.class, null);
		type(login, R.id.PhoneeditText, "13800000001");
		click(login, R.id.VerCodebutton);
		Button button = login.findViewById(R.id.VerCodebutton);
		waitFor(() -> button.getText().toString().equals("60秒后重新获取"));
		assertTrue(server.sentCode("13800000001").matches("\\d{6}"));
		assertFalse(button.isEnabled());
		// idleFor moves the paused main-looper clock ahead 60 s and runs every pending countdown
		// tick at once. The button is then enabled again with its original label.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertTrue(button.isEnabled());
		assertEquals("获取验证码", button.getText().toString());
	}

	@Test
	public void voiceCodeCountsDownOnVoiceString() {
		LoginActivity login = open(LoginActivity.class, null);
		type(login, R.id.PhoneeditText, "13800000001");
		click(login, R.id.voice_VerCode);
		TextView voice = login.findViewById(R.id.voice_string);
		waitFor(() -> voice.getText().toString().equals("60秒后重新获取"));
		assertTrue(server.sentCode("13800000001") != null);
		// A voice request counts down on voice_string, yet it also disables the text code button.
		assertFalse(login.findViewById(R.id.VerCodebutton).isEnabled());
	}

	@Test
	public void logInSavesAccountAndOpensIntroduction() {
		Intent next = signIn("13800000002");
		assertEquals(PublicityActivity.class.getName(), next.getComponent().getClassName());
		// A successful login stores UID, Account, the code as PassWord, frequency and the keys
		// JSON in the config, and fills getKeyObjs from them; key 103 is the second of two.
		assertEquals("2", app().getConfig().getData("UID"));
		assertEquals("13800000002", app().getConfig().getData("Account"));
		assertEquals(server.sentCode("13800000002"), app().getConfig().getData("PassWord"));
		assertEquals("2", app().getConfig().getData("frequency"));
		assertTrue(app().getConfig().getData("Keys").contains("\"key_id\":103"));
		assertEquals(2, app().getKeyObjs().size());
		KeyObj key = app().getKeyObjs().get(1);
		assertEquals(103, key.ID);
		assertEquals(2, key.EID);
		assertEquals("翠湖花园", key.EstateName);
		assertEquals("A栋", key.BuildName);
		assertEquals(1, key.fenshu);
	}

	@Test
	public void estateWithMoreKeysThanReceivedOpensSelect() {
		// user 1 may hold 2 keys in estate 1 and holds one
		Intent next = signIn("13800000001");
		assertEquals(SelectActivity.class.getName(), next.getComponent().getClassName());
		// geteid is set to estate 1, the estate that still has a key to receive.
		assertEquals(1, app().getUserInfo().geteid);
	}

	@Test
	public void badPhoneAndShortCodeAreRefusedBeforeAnyRequest() {
		LoginActivity login = open(LoginActivity.class, null);
		// This phone is refused for both code buttons and a three-digit code is refused at login;
		// the null sentCode shows none of these reached the server.
		type(login, R.id.PhoneeditText, "2380000000");
		click(login, R.id.VerCodebutton);
		assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
		click(login, R.id.voice_VerCode);
		assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
		type(login, R.id.PhoneeditText, "13800000001");
		type(login, R.id.VerCodeeditText, "123");
		click(login, R.id.Submitbutton);
		assertEquals("请输入正确的验证码", ShadowToast.getTextOfLatestToast());
		assertNull(server.sentCode("13800000001"));
	}

	@Test
	public void serverErrorsGoToShowError() {
		LoginActivity login = open(LoginActivity.class, null);
		// Server errors in order: an unknown phone, a login with no code requested, a wrong code,
		// and a voice request right after a text request, each shown as its own string resource.
		type(login, R.id.PhoneeditText, "13800000009");
		click(login, R.id.VerCodebutton);
		waitForToast(R.string.str_error_User_not_exist);
		type(login, R.id.PhoneeditText, "13800000001");
		type(login, R.id.VerCodeeditText, "1234");
		click(login, R.id.Submitbutton);
		waitForToast(R.string.str_error_norequest);
		click(login, R.id.VerCodebutton);
		waitFor(() -> server.sentCode("13800000001") != null);
		// Picks a six-digit code sure to differ from the one sent: "111111" if the sent code is
		// "000000", otherwise "000000".
		type(login, R.id.VerCodeeditText, "000000".equals(server.sentCode("13800000001")) ? "111111" : "000000");
		click(login, R.id.Submitbutton);
		waitForToast(R.string.str_error_Verification_code);
		click(login, R.id.voice_VerCode);
		waitForToast(R.string.str_error_interval);
	}

	@Test
	public void networkFailureShowsToast() throws Exception {
		// With the server stopped the request cannot connect; the network toast shows and the code
		// button stays enabled. The finally block restarts the statically shared server for later
		// tests.
		server.stop();
		try {
			LoginActivity login = open(LoginActivity.class, null);
			type(login, R.id.PhoneeditText, "13800000001");
			click(login, R.id.VerCodebutton);
			waitForToast(R.string.str_error_network);
			assertTrue(login.findViewById(R.id.VerCodebutton).isEnabled());
		} finally {
			server.start();
		}
	}

	@Test
	public void backTwiceEndsTheApp() {
		LoginActivity login = open(LoginActivity.class, null);
		// The first back press only warns with a toast; the second finishes the activity.
		login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(login.isFinishing());
	}
}
