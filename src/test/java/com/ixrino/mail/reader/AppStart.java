/*
 * Launches MainActivity under Robolectric, creates the ReaderService the activity asked the host
 * to start, and prints and dismisses any first dialog. It then reports a successful speech engine
 * start and waits for the middle panel to show. Finally it writes a screenshot and prints the
 * latest toast and the visible texts.
 */
package com.ixrino.mail.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixrino.mail.reader.activity.MainActivity;
import com.ixrino.mail.reader.service.ReaderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric: plays the device's part (starts the service the app
 * asks for, lets the speech engine report in), saves a screenshot to target/ and prints the texts
 * that show. Run with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// getNextStartedService returns the intent MainActivity passed to startService.
		// Robolectric does not start services on its own, so the test creates and starts the
		// service with that intent.
		Robolectric.buildService(ReaderService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
		if (welcome != null) {
			System.out.println("[dialog] " + shadowOf(welcome).getTitle() + ": " + shadowOf(welcome).getMessage());
			welcome.dismiss();
		}
		// The test calls the init listener the app gave the shadowed engine by hand, since the
		// shadow never reports in itself.
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		View middle = activity.findViewById(R.id.rellayoutMiddle);
		// Polls up to 50 times at 100 ms, about 5 seconds, running queued main-looper work each
		// round. The loop ends early once the panel shows.
		for (int i = 0; i < 50 && middle.getVisibility() != View.VISIBLE; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("[screen] saved target/main-screen.png");
		printTexts(root);
	}

	private static void printTexts(View view) {
		// A view that is not visible hides its whole subtree, so its children are not visited.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("[text] " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
