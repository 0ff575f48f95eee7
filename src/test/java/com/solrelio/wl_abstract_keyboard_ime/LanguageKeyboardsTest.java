/*
 * Runs once per language keyboard service and drives it as a head-unit keyboard would. An activity
 * holds one text field, and the service is attached to a context, created, bound and shown by
 * hand. Keys are then pressed by sending touches to the centres of keys on the shown layout. Each
 * run checks typing, one-shot shift, the symbols and signs layouts, delete, the Done action on
 * enter, and the language popup that calls the keyboard switcher. The Turkish locale makes sure
 * that shifted letters come from each keyboard's own alphabet.
 */
package com.solrelio.wl_abstract_keyboard_ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.inputmethodservice.Keyboard;
import android.os.Binder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.IWindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solrelio.keyboard.arabic.ArabicKeyboardService;
import com.solrelio.keyboard.english.EnglishKeyboardService;
import com.solrelio.keyboard.german.GermanKeyboardService;
import com.solrelio.keyboard.hebrew.HebrewKeyboardService;
import com.solrelio.keyboard.indonesian.IndonesianKeyboardService;
import com.solrelio.keyboard.portuguese.PortugueseKeyboardService;
import com.solrelio.keyboard.russian.RussianKeyboardService;
import com.solrelio.keyboard.spanish.SpanishKeyboardService;
import com.solrelio.keyboard.thai.ThaiKeyboardService;
import com.solrelio.keyboard.ukrainian.UkrainianKeyboardService;
import com.solrelio.weblinkmultilaser.service.WLServiceSessionTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Each language keyboard, created and started as the head-unit keyboard manager does it, typing
 * into a text field through its own layouts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
// The phone speaks Turkish, whose upper case of "i" is "İ"; the keyboards keep their own alphabet.
@Config(application = Application.class, qualifiers = "tr")
public class LanguageKeyboardsTest
{
	/**
	 * The service class names each run; a null shift key, as for Arabic and Hebrew, skips the
	 * shift check, and Thai expects the same character after shift.
	 */
	@Parameters(name = "{0}")
	public static List<Object[]> languages()
	{
		// service, a word on its letters layout, a key to press after shift (null: no case) and what it gives
		return Arrays.asList(new Object[][] {
			{ EnglishKeyboardService.class, "hello", "i", "I" },
			{ GermanKeyboardService.class, "grüße", "ä", "Ä" },
			{ SpanishKeyboardService.class, "año", "é", "É" },
			{ PortugueseKeyboardService.class, "ação", "ç", "Ç" },
			{ IndonesianKeyboardService.class, "apa", "i", "I" },
			{ RussianKeyboardService.class, "мир", "ж", "Ж" },
			{ UkrainianKeyboardService.class, "їжак", "ґ", "Ґ" },
			{ ArabicKeyboardService.class, "سلام", null, null },
			{ HebrewKeyboardService.class, "שלום", null, null },
			{ ThaiKeyboardService.class, "สวัสดี", "ฎ", "ฎ" },
		});
	}

	private final Class<? extends AbstractKeyboardService> m_type;
	private final String m_word;
	private final String m_shiftedKey;
	private final String m_shifted;

	/**
	 * Receives one row of languages() in its column order.
	 */
	public LanguageKeyboardsTest(Class<? extends AbstractKeyboardService> type, String word, String shiftedKey, String shifted)
	{
		m_type = type;
		m_word = word;
		m_shiftedKey = shiftedKey;
		m_shifted = shifted;
	}

	/**
	 * Holds the window manager service found before the test replaces it, so that the static field
	 * can be put back and later tests see the original.
	 */
	private IWindowManager m_windowManager;

	@After
	public void restoreWindowManager()
	{
		ReflectionHelpers.setStaticField(WindowManagerGlobal.class, "sWindowManagerService", m_windowManager);
	}

	@Test
	public void typesIntoTheFieldAndSwitchesLanguage() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
		Activity activity = controller.get();
		EditText field = new EditText(activity);
		field.setInputType(InputType.TYPE_CLASS_TEXT);
		field.setImeOptions(EditorInfo.IME_ACTION_DONE);
		final List<Integer> actions = new ArrayList<>();
		field.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				actions.add(actionId);
				return true;
			}
		});
		activity.setContentView(field);
		field.requestFocus();
		// onCreateInputConnection fills info with the field's input type and IME options; the same
		// info goes to startInput, so the keyboard sees the Done action.
		EditorInfo info = new EditorInfo();
		InputConnection connection = field.onCreateInputConnection(info);

		// The window manager answers the input window's request for a display area, as a device's does.
		m_windowManager = WindowManagerGlobal.getWindowManagerService();
		WLServiceSessionTest.useADisplayAreaForInputWindows();

		// As the keyboard manager starts it: an instance with a base context, created and bound by hand.
		AbstractKeyboardService service = m_type.getDeclaredConstructor().newInstance();
		// attachBaseContext is protected on ContextWrapper, so it is reached through reflection;
		// onCreate runs only after the service has a base context.
		Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
		attach.setAccessible(true);
		attach.invoke(service, app);
		service.onCreate();
		InputMethod inputMethod = service.onCreateInputMethodInterface();
		service.getWindow().getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
		SwitcherRecord switcher = new SwitcherRecord();
		service.setKeyboardSwithcer(switcher);
		// The token is attached before startInput and showWindow, the order in which a bound input
		// method receives them.
		inputMethod.attachToken(new Binder());
		inputMethod.startInput(connection, info);
		service.showWindow(true);
		// The field's window keeps the focus: the input window takes none.
		controller.windowFocusChanged(true);
		// Runs the work posted to the main looper, so that the input view exists and is shown
		// before it is inspected.
		idle();

		AbstractKeyboardView view = service.mInputView;
		assertNotNull(view);
		// A run always starts on the letters layout, so every letter of m_word must be on
		// mQwertyKeyboard.
		assertSame(service.mQwertyKeyboard, view.getKeyboard());

		String expected = "";
		press(view, m_word);
		expected += m_word;
		assertEquals(expected, field.getText().toString());

		// For English this adds "I" then "h", giving "helloIh"; a shift that stayed on would give
		// "H" instead.
		if (m_shiftedKey != null)
		{
			press(view, Keyboard.KEYCODE_SHIFT);
			press(view, m_shiftedKey);
			// Shift holds for one character.
			press(view, m_word.substring(0, 1));
			expected += m_shifted + m_word.substring(0, 1);
			assertEquals(expected, field.getText().toString());
		}

		// Mode change opens symbols and shift there opens signs; a second mode change returns to
		// letters, where 32 (space) is pressed, so "1€ " is appended.
		press(view, Keyboard.KEYCODE_MODE_CHANGE);
		assertSame(service.mSymbolsKeyboard, view.getKeyboard());
		press(view, "1");
		press(view, Keyboard.KEYCODE_SHIFT);
		assertSame(service.mSignsKeyboard, view.getKeyboard());
		press(view, "€");
		press(view, Keyboard.KEYCODE_MODE_CHANGE);
		assertSame(service.mQwertyKeyboard, view.getKeyboard());
		press(view, 32);
		expected += "1€ ";
		assertEquals(expected, field.getText().toString());

		// Delete removes only the trailing space, and idle lets any posted edit land before the
		// text is read.
		press(view, Keyboard.KEYCODE_DELETE);
		idle();
		expected = expected.substring(0, expected.length() - 1);
		assertEquals(expected, field.getText().toString());

		// Code 10 is enter: it must fire IME_ACTION_DONE once on the listener and insert nothing
		// into the field.
		press(view, 10);
		assertEquals(Collections.singletonList(EditorInfo.IME_ACTION_DONE), actions);
		assertEquals(expected, field.getText().toString());

		press(view, AbstractKeyboardView.KEYCODE_LANGUAGE_SWITCH);
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ViewGroup list = (ViewGroup) popup.getContentView();
		// Descends through first children until the level whose children are buttons, one per
		// keyboard from getAvailableKeyboards, so index 1 is "Deutsch".
		while (!(list.getChildAt(0) instanceof Button))
		{
			list = (ViewGroup) list.getChildAt(0);
		}
		assertEquals(2, list.getChildCount());
		list.getChildAt(1).performClick();
		assertEquals("deu", switcher.m_switchedTo);
		assertTrue(!popup.isShowing());
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Walks the text by code points, advancing by charCount, so a character outside the BMP is
	 * still pressed as one key code.
	 */
	private static void press(AbstractKeyboardView view, String labels)
	{
		for (int i = 0; i < labels.length(); )
		{
			int code = labels.codePointAt(i);
			press(view, code);
			i += Character.charCount(code);
		}
	}

	/** Touches the key with that code on the shown layout, as a finger on the remote display does. */
	private static void press(AbstractKeyboardView view, int code)
	{
		// Takes the first key whose primary code matches and fails with an AssertionError if the
		// shown layout has none.
		for (Keyboard.Key key : view.getKeyboard().getKeys())
		{
			if (key.codes[0] == code)
			{
				float x = key.x + key.width / 2f;
				float y = key.y + key.height / 2f;
				long now = SystemClock.uptimeMillis();
				// A down and an up at the key's centre, 10 ms apart, make a tap rather than a long
				// press.
				view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
				view.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
				return;
			}
		}
		throw new AssertionError("no key " + code + " on the shown layout");
	}

	/**
	 * Records the id passed to switchToKeyboard and offers two keyboards; the other calls do
	 * nothing or return null.
	 */
	private static class SwitcherRecord implements IKeyboardSwitcher
	{
		String m_switchedTo;

		@Override
		public void switchToNextKeyboard()
		{
		}

		@Override
		public Context getContext()
		{
			return null;
		}

		@Override
		public void switchToKeyboard(String id)
		{
			m_switchedTo = id;
		}

		@Override
		public List<KeyboardInfo> getAvailableKeyboards()
		{
			return Arrays.asList(new KeyboardInfo("English", "eng"), new KeyboardInfo("Deutsch", "deu"));
		}

		@Override
		public void hideKeyboard()
		{
		}

		@Override
		public String getDefaultKeyboardID()
		{
			return null;
		}
	}
}
