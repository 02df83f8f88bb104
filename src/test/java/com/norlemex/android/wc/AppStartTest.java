/*
 * Checks that the application is a MainApp with a message manager and a reader commander, then
 * starts LoginActivity through Robolectric and asserts that its sign-in controls exist and are
 * enabled. The screen's visible texts are printed and the decor view is drawn to
 * target/launcher.png. The second test fakes SDK_INT as GINGERBREAD while the message manager is
 * rebuilt. It then reads the https socket factory of that manager's HTTP client and asserts it is
 * not SSLSocketFactoryEx and does not use the allow-all host name verifier.
 */
package com.norlemex.android.wc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galterix.android.http.HttpManager;
import com.galterix.android.http.SSLSocketFactoryEx;
import com.pellator.android.swiper.R;

import java.io.FileOutputStream;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** Job 1: the app starts and the launcher shows the sign-in screen (the README's start command). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends ServerTest {
	@Test
	public void launcherShowsSignIn() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof MainApp);
		assertNotNull(HttpManager.getMessageManager());
		assertNotNull(((MainApp) RuntimeEnvironment.getApplication()).getCommander());

		// setup() takes the activity through create, start and resume, so onCreate has bound the
		// views and listeners checked below.
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(View.VISIBLE, ((EditText) a.findViewById(R.id.log_id)).getVisibility());
		assertNotNull((EditText) a.findViewById(R.id.log_password));
		assertTrue(((Button) a.findViewById(R.id.login)).isEnabled());
		assertTrue(((Button) a.findViewById(R.id.log_register)).isEnabled());

		View root = a.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		collect(root, texts);
		System.out.println("Sign-in screen shows:" + texts);
		// Measured and laid out by hand at 480 × 800, the same size as the bitmap, so draw has a
		// real size to render.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bm = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bm));
		// Throws FileNotFoundException when no target directory exists in the working directory.
		FileOutputStream out = new FileOutputStream("target/launcher.png");
		bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Saved target/launcher.png");
	}

	@Test
	public void httpsChecksTheServerOnOldVersionsToo() {
		int sdk = Build.VERSION.SDK_INT;
		// The faked SDK_INT is restored in finally, so later tests see the real value even if
		// rebuilding fails.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.GINGERBREAD);
		try {
			// The existing manager is destroyed first so that create builds a new one under the
			// faked version.
			HttpManager.destroyMessageManager();
			HttpManager.createMessageManager(RuntimeEnvironment.getApplication());
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		HttpClient client = ReflectionHelpers.callInstanceMethod(HttpManager.getMessageManager(), "getHttpClient");
		SSLSocketFactory https = (SSLSocketFactory) client.getConnectionManager().getSchemeRegistry()
				.getScheme("https").getSocketFactory();
		assertFalse("trusts every certificate", https instanceof SSLSocketFactoryEx);
		assertFalse("any host", https.getHostnameVerifier() == SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
	}

	private static void collect(View v, StringBuilder sb) {
		// A view that is not visible is skipped together with all of its children.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			sb.append("\n  [").append(v.getClass().getSimpleName()).append("] ")
					.append(t.getText().length() > 0 ? t.getText() : "(hint: " + t.getHint() + ")");
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb);
	}
}
