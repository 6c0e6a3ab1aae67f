/*
 * Starts the launcher activity under Robolectric and prints every visible text view on its screen.
 * It then waits for the next activity that screen starts and prints that screen as well.
 */
package com.talnevo.shiguche;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Not a test: starts the app as a phone would and prints the screen it reaches (mvn -q test -Dtest=StartApp). */
public class StartApp extends AppTest {
	@Test
	public void start() throws Exception {
		Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = null;
		// Two rounds: the launch screen, then the screen it opens. The wait runs only after the
		// first round.
		for (int i = 0; i < 2; i++) {
			screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			System.out.println("screen: " + screen.getClass().getSimpleName());
			print(screen.getWindow().getDecorView());
			if (i == 0) next = nextStarted(screen);
		}
	}

	private static void print(View view) {
		// isShown is false when the view or any of its ancestors is hidden, so hidden text is
		// skipped.
		if (view instanceof TextView && view.isShown()) {
			TextView text = (TextView) view;
			// Empty text views print their hint in brackets instead.
			System.out.println("  " + text.getClass().getSimpleName() + " " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}
}
