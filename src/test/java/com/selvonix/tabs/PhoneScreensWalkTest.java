package com.selvonix.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrovo.layout.AishuoWelcomeActivity;
import com.fenrovo.layout.IshuoMainActivity;
import com.fenrovo.wechat.ShareActivity;
import com.peltadex.android.horizoncalllibrary.layout.AppStart;
import com.peltadex.android.horizoncalllibrary.layout.MessagesActivity;
import com.peltadex.android.horizoncalllibrary.layout.MoreActivity;
import com.peltadex.android.horizoncalllibrary.layout.NewRegisterActivity;
import com.peltadex.android.horizoncalllibrary.layout.RegisterCountryPicker;
import com.selvonix.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The screens on a phone of 360 by 740 dp, with real text sizes (native graphics), walked by touch
 * from the start: the welcome pages, the first registration step, then as a registered user the four
 * tabs, a settings dialog, the more-settings screen and a chat. On each screen every control and text that
 * shows must have a size, lie on the screen once scrolled to, and get a touch at its centre.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class PhoneScreensWalkTest extends JobTest
{
	@Test
	public void EveryControlOnTheWayInIsSeenAndTakesATouch()
	{
		AppStart.Launch();
		AishuoWelcomeActivity welcome = AppStart.Follow(AishuoWelcomeActivity.class);
		for (int page = 1; page <= 2; page++)
			Touch(Root(welcome), welcome.getFragmentManager().findFragmentById(R.id.frameLayoutWelcome).getView());
		Check(Root(welcome));
		Touch(Root(welcome), welcome.findViewById(R.id.shareContent));
		Touch(Root(welcome), welcome.getFragmentManager().findFragmentById(R.id.frameLayoutWelcome).getView());
		assertEquals(ShareActivity.class.getName(), App.Next().getComponent().getClassName());

		AppStart.Launch();
		NewRegisterActivity register = AppStart.Follow(NewRegisterActivity.class);
		Check(Root(register));
		Touch(Root(register), register.findViewById(R.id.relativeLayoutLocation));
		assertEquals(RegisterCountryPicker.class.getName(), shadowOf(register).getNextStartedActivityForResult().intent.getComponent().getClassName());

		IshuoMainActivity main = App.Start();
		for (int tab : new int[] { R.id.buttonTabDialpad, R.id.buttonTabMessages, R.id.buttonTabContacts, R.id.buttonTabSettings })
		{
			Touch(Root(main), main.findViewById(tab));
			assertTrue(main.findViewById(tab).isSelected());
			Check(Root(main));
		}
		Touch(Root(main), main.findViewById(R.id.relativeLayoutFriendlyName));
		Dialog name = App.Dialog();
		Check(name.getWindow().getDecorView());
		Touch(name.getWindow().getDecorView(), name.findViewById(R.id.buttonCancel));
		assertFalse(name.isShowing());

		Touch(Root(main), main.findViewById(R.id.tableRowSettings));
		MoreActivity more = App.Follow(MoreActivity.class);
		Check(Root(more));

		ConversationsJobTest.Received("8613900000001", "hello", 1);
		Touch(Root(main), main.findViewById(R.id.buttonTabMessages));
		Touch(Root(main), ((ViewGroup) main.findViewById(android.R.id.list)).getChildAt(0));
		MessagesActivity chat = App.Follow(MessagesActivity.class);
		Check(Root(chat));
		assertTrue("the message's text is hidden", Shows(Root(chat), "hello"));
	}

	private static boolean Shows(View view, String text)
	{
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text))
			return true;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (Shows(((ViewGroup) view).getChildAt(i), text))
				return true;
		return false;
	}

	private static View Root(Activity activity)
	{
		return activity.getWindow().getDecorView();
	}

	/** Each shown view of the app's with an id that a user taps or reads (but for a 0 by 0 dp focus holder). */
	private static void Check(View view)
	{
		if (!view.isShown())
			return;
		ViewGroup.LayoutParams params = view.getLayoutParams();
		boolean placeholder = params != null && params.width == 0 && params.height == 0;
		if (view.getId() > 0 && !placeholder && view.getResources().getResourcePackageName(view.getId()).equals("com.selvonix")
				&& (view.isClickable() || view instanceof TextView && ((TextView) view).getText().length() > 0))
			Reach(view.getRootView(), view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				Check(((ViewGroup) view).getChildAt(i));
	}

	/** Scrolls the view into sight as a user would, then asserts that it shows whole and, if tappable, that a touch at its centre reaches it. */
	private static int[] Reach(View root, View view)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
		App.Idle();
		String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "the page";
		int[] at = new int[2];
		view.getLocationInWindow(at);
		assertTrue(name + " has no size", view.getWidth() > 0 && view.getHeight() > 0);
		assertTrue(name + " is off the screen", at[0] >= 0 && at[1] >= 0 && at[0] + view.getWidth() <= root.getWidth() && at[1] + view.getHeight() <= root.getHeight());
		int[] centre = { at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2 };
		if (view.isClickable())
		{
			View hit = Hit(root, centre[0], centre[1]);
			while (hit != null && hit != view)
				hit = hit.getParent() instanceof View ? (View) hit.getParent() : null;
			assertTrue("a touch on " + name + " reaches another view", hit == view);
		}
		return centre;
	}

	/** The view a touch at x, y goes to: the topmost shown tappable one there, as ViewGroup hands touches down. */
	private static View Hit(View view, int x, int y)
	{
		if (view instanceof ViewGroup)
			for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--)
			{
				View child = ((ViewGroup) view).getChildAt(i);
				int[] at = new int[2];
				child.getLocationInWindow(at);
				if (child.getVisibility() == View.VISIBLE && x >= at[0] && x < at[0] + child.getWidth() && y >= at[1] && y < at[1] + child.getHeight())
				{
					View hit = Hit(child, x, y);
					if (hit != null)
						return hit;
				}
			}
		return view.isClickable() ? view : null;
	}

	private static void Touch(View root, View view)
	{
		int[] centre = Reach(root, view);
		long now = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, centre[0], centre[1], 0));
		root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, centre[0], centre[1], 0));
		App.Idle();
	}
}
