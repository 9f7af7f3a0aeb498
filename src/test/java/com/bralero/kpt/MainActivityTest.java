/*
 * Tests the card list screen, with cards added directly through KPDbMan. It covers the first load
 * and pull to refresh, sharing, deleting, sending a card to a scanned shop code, the upgrade
 * notice, and ending the app by back or the home key. open builds MainActivity and waits for its
 * first load, while row, name and waitToast read the list and the toasts. Each test has a user
 * logged in while its fields are set.
 */
package com.bralero.kpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bralero.db.KPDbMan;
import com.bralero.util.AppUtils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.htc.dlg.EnterDlg;
import com.htc.dlg.ExitDlg;
import com.htc.dlg.UpgDlg;
import com.htc.dlg.WaitDlg;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kptstub.KptServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends KptTestCase {

	/**
	 * Runs after KptTestCase's constructor, so the login goes through the freshly reset KPDbMan.
	 */
	private String phone = logIn();
	private MainActivity main;
	private ListView list;

	private void addCard(String aName) {
		assertEquals(0, KPDbMan.getInstance().httpNoteNew(context, aName, "Buyer", "13700000000", "City Bank",
				"6222000011112222", "1 Main Street", "likes tea"));
	}

	private void open(int aCards) {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		list = ((PullToRefreshListView)main.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		// The first load has run once its wait dialog has come and gone.
		waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof WaitDlg) && shown(WaitDlg.class) == null);
		assertEquals(aCards, rows(list));
	}

	private View row(int aPos) {
		// Header rows come first in the adapter, so card positions are offset by their count.
		return list.getAdapter().getView(list.getHeaderViewsCount() + aPos, null, list);
	}

	private String name(int aPos) {
		return ((TextView)row(aPos).findViewById(R.id.textView1)).getText().toString();
	}

	private void waitToast(int aText) {
		waitFor(() -> main.getString(aText).equals(ShadowToast.getTextOfLatestToast()));
	}

	private KptServer.User user() {
		return server.users.get(phone);
	}

	/** The first load shows the user's cards; pull to refresh adds the newer ones on top. */
	@Test
	public void listLoadsAndRefreshes() {
		addCard("Ann");
		open(1);
		assertEquals("Ann", name(0));
		assertEquals("Buyer", ((TextView)row(0).findViewById(R.id.textView2)).getText().toString());

		addCard("Bob");
		View pull = main.findViewById(R.id.pull_refresh_list);
		long now = SystemClock.uptimeMillis();
		// A down at y 0, twenty moves of 50 pixels and an up at 1000 drag the list far enough to
		// start a refresh.
		for (int y = 0; y <= 1000; y += 50)
			pull.dispatchTouchEvent(MotionEvent.obtain(now, now, y == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 100, y, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 1000, 0));
		waitFor(() -> rows(list) == 2);
		// The newer card is added on top of those already shown.
		assertEquals("Bob", name(0));
		assertEquals("Ann", name(1));
	}

	/** Share checks what was typed, keeps the dialog open on a bad entry, then shares. */
	@Test
	public void shareChecksTheEntryAndShares() {
		addCard("Cid");
		open(1);
		row(0).findViewById(R.id.imageView2).performClick();
		waitFor(() -> shown(EnterDlg.class) != null);
		Dialog dlg = shown(EnterDlg.class);
		TextView entry = (TextView)dlg.findViewById(R.id.editText1);

		// Three digits fail the phone format, and the dialog stays open for another try.
		entry.setText("123");
		dlg.findViewById(R.id.button1).performClick();
		waitToast(R.string.login_msg_format);
		assertTrue(dlg.isShowing());

		dlg.findViewById(R.id.radioButton2).performClick();
		entry.setText("cid@");
		dlg.findViewById(R.id.button1).performClick();
		waitToast(R.string.login_msg_email);

		dlg.findViewById(R.id.radioButton3).performClick();
		// Seventeen characters, one short of the 18 the check needs.
		entry.setText("11010119900307001");
		dlg.findViewById(R.id.button1).performClick();
		waitToast(R.string.share_msg_duty);
		assertTrue(dlg.isShowing());

		// A number that no shop has fails on the server.
		entry.setText("110101199003070099");
		// This entry passes the format, so the request is made and the dialog closes even though
		// the request fails.
		dlg.findViewById(R.id.button1).performClick();
		waitToast(R.string.share_msg_err);
		assertFalse(dlg.isShowing());

		String friend = newPhone();
		row(0).findViewById(R.id.imageView2).performClick();
		waitFor(() -> shown(EnterDlg.class) != null);
		Dialog again = shown(EnterDlg.class);
		((TextView)again.findViewById(R.id.editText1)).setText(friend);
		again.findViewById(R.id.button1).performClick();
		waitToast(R.string.share_msg_ok);
		// The friend now owns a copy of the card, with the same name.
		assertTrue(server.cards.values().stream().anyMatch(c -> c.owner == server.users.get(friend).id
				&& "Cid".equals(c.fields.get("nm"))));
	}

	/** Delete asks first; on confirm the card leaves the server and the list. */
	@Test
	public void deleteAfterConfirming() {
		addCard("Dan");
		addCard("Eve");
		open(2);
		// In the first load's order the second row holds Eve, the card the assertions expect to be
		// gone.
		row(1).findViewById(R.id.imageView4).performClick();
		waitFor(() -> shown(ExitDlg.class) != null);
		Dialog dlg = shown(ExitDlg.class);
		// The delete confirmation reuses ExitDlg, with the delete message.
		assertEquals(main.getString(R.string.login_msg_delete), ((TextView)dlg.findViewById(R.id.textView2)).getText().toString());
		dlg.findViewById(R.id.button1).performClick();
		waitToast(R.string.delete_msg_ok);
		waitFor(() -> rows(list) == 1);
		assertEquals("Dan", name(0));
		assertFalse(server.cards.values().stream().anyMatch(c -> c.owner == user().id && "Eve".equals(c.fields.get("nm"))));
	}

	/** A scanned shop code comes back from CodeActivity and the chosen card is sent there. */
	@Test
	public void scannedShopCodeSendsTheCard() throws Exception {
		addCard("Fay");
		open(1);
		row(0).findViewById(R.id.imageView1).performClick();
		// The scan button starts CodeActivity for a result instead of reading a code itself.
		waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(CodeActivity.class.getName(), scan.getComponent().getClassName());

		CodeActivity code = scan(scan, "http://kpt.example/shop?cid=2");
		// receiveResult hands CodeActivity's result code and intent to main, as if the activity
		// had returned.
		shadowOf(main).receiveResult(scan, shadowOf(code).getResultCode(), shadowOf(code).getResultIntent());
		waitToast(R.string.main_msg_send_ok);
		List<KptServer.Card> received = server.shops.get(1).received;
		assertEquals("Fay", received.get(received.size() - 1).fields.get("nm"));

		// A code without a shop's number after "cid=" sends nothing.
		int sent = received.size();
		// Passes RESULT_OK with a url whose cid is empty, without scanning.
		shadowOf(main).receiveResult(scan, MainActivity.RESULT_OK, new Intent().putExtra("url", "http://kpt.example/shop?cid="));
		waitToast(R.string.main_msg_err_url);
		assertEquals(sent, received.size());
	}

	/** A server version other than the app's shows the notice; its button opens the path. */
	@Test
	public void upgradeNoticeOpensThePath() {
		// Fetched before open, so MainActivity sees a server version that differs from the app's.
		KPDbMan.getInstance().httpUpgrade(context);
		open(0);
		Dialog dlg = shown(UpgDlg.class);
		assertEquals("KPT 1.1: send a card to a shop by scanning its QR code.",
				((TextView)dlg.findViewById(R.id.textView2)).getText().toString());
		dlg.findViewById(R.id.button1).performClick();
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The view intent carries the server's path as its data.
		assertEquals(KPDbMan.getInstance().mSrvPath, view.getDataString());

		KPDbMan.getInstance().mSrvVer = AppUtils.getAppVersion(context);
		// Dismissed so that shown() can't find the old dialog when the next open is checked.
		dlg.dismiss();
		open(0);
		assertNull(shown(UpgDlg.class));
	}

	/** Shows CodeActivity a blank preview frame, then one that holds a QR code of the text. */
	private static CodeActivity scan(Intent aIntent, String aText) throws Exception {
		CodeActivity code = Robolectric.buildActivity(CodeActivity.class, aIntent).setup().get();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView)code.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
		// The test calls surfaceCreated on each registered callback itself. Iterating a copy keeps
		// the loop apart from changes to the holder's list.
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
			callback.surfaceCreated(holder);
		// Gives the frame the preview size, which CodeActivity also reads from the camera
		// parameters.
		Camera.Size size = Camera.open().getParameters().getPreviewSize();
		// NV21 holds a full luminance plane plus half as many chroma bytes, so a 640x480 preview
		// gives 307200 + 153600 = 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// An all-white frame holds no code, so the activity must not finish.
		Arrays.fill(frame, (byte)0xff);
		code.onPreviewFrame(frame, null);
		assertFalse(code.isFinishing());

		BitMatrix matrix = new QRCodeWriter().encode(aText, BarcodeFormat.QR_CODE, size.width, size.height);
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++)
				frame[y * size.width + x] = matrix.get(x, y) ? 0 : (byte)0xff;
		code.onPreviewFrame(frame, null);
		assertTrue(code.isFinishing());
		return code;
	}

	static class ExitTrapped extends SecurityException {
	}

	/** Back, once confirmed, and the home key both end the app. */
	@Test
	public void backAndHomeKeyEndTheApp() {
		open(0);
		// Allows every permission check but turns System.exit into ExitTrapped, so an exit can be
		// seen without ending the test JVM.
		SecurityManager trap = new SecurityManager() {
			@Override
			public void checkPermission(Permission aPerm) {
			}

			@Override
			public void checkExit(int aStatus) {
				throw new ExitTrapped();
			}
		};
		System.setSecurityManager(trap);
		try {
			main.onBackPressed();
			Dialog dlg = shown(ExitDlg.class);
			assertEquals(main.getString(R.string.info_exit_content), ((TextView)dlg.findViewById(R.id.textView2)).getText().toString());
			dlg.findViewById(R.id.button1).performClick();
			assertExits();

			main = Robolectric.buildActivity(MainActivity.class).setup().get();
			// A close-dialogs broadcast with another reason must not end the app.
			main.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(main.isFinishing());
			// The home-key reason ends it.
			main.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
			assertExits();
		} finally {
			// Restored so that later tests run without the trap.
			System.setSecurityManager(null);
		}
	}

	private static void assertExits() {
		try {
			// Idling the main looper runs what the click or broadcast queued. An ExitTrapped there
			// means System.exit was called, and a normal return fails the test.
			shadowOf(Looper.getMainLooper()).idle();
		} catch (ExitTrapped e) {
			return;
		}
		throw new AssertionError("the app did not exit");
	}
}
