package com.bralero.kpt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.ListView;


import com.bralero.db.KPDbMan;
import com.bralero.util.DataInfo;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import kptstub.KptServer;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app under Robolectric against the stand-in server in stubs/, started once per test JVM.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class KptTestCase {

	protected static KptServer server;
	private static int phones = 0;

	protected Context context = RuntimeEnvironment.getApplication();

	protected KptTestCase() {
		try {
			if (server == null) {
				server = new KptServer(new File("stubs"));
				System.setProperty("kpt.server", "http://127.0.0.1:" + server.start(0));
			}
			// Each test starts with a fresh KPDbMan, as the app does after a start.
			Field init = KPDbMan.class.getDeclaredField("mInit");
			init.setAccessible(true);
			init.set(null, null);
		} catch (ReflectiveOperationException | IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A phone number no test has used yet. */
	protected static String newPhone() {
		return String.format("139%08d", ++phones);
	}

	/** Logs a new user in through KPDbMan, as LoginActivity does, and returns the phone. */
	protected String logIn() {
		return logIn(newPhone());
	}

	protected String logIn(String phone) {
		KPDbMan.getInstance().httpCode(context, 0, phone);
		KPDbMan.getInstance().httpLogin(context, phone, server.codes.get(phone));
		DataInfo.saveValue(context, "pn", phone);
		return phone;
	}

	/** The cards that the list shows. */
	protected static int rows(ListView aList) {
		return aList.getAdapter().getCount() - aList.getHeaderViewsCount() - aList.getFooterViewsCount();
	}

	/** The newest dialog of the class that is showing, or null. */
	protected static <T extends Dialog> T shown(Class<T> aClass) {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (aClass.isInstance(dialogs.get(i)) && dialogs.get(i).isShowing())
				return aClass.cast(dialogs.get(i));
		}
		return null;
	}

	/** Runs the main looper, its delayed messages included, until the condition holds. */
	protected static void waitFor(BooleanSupplier aCondition) {
		long end = System.currentTimeMillis() + 10000;
		while (!aCondition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
