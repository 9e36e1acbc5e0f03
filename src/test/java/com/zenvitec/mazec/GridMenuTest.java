package com.zenvitec.mazec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.zenvitec.mazec.purchase.LbInAppPurchaseConstants;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.mazec.stroke.StrokeConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

/**
 * The input-mode switch and the grid menu of id.menu for the default client and the two editor
 * apps: filter, language, pen, line colour and width, settings and the system input-method
 * picker.
 */
@RunWith(RobolectricTestRunner.class)
public class GridMenuTest {

	private final ImeHarness ime = new ImeHarness();
	private SharedPreferences mPrefs;

	@Before
	public void start() throws Exception {
		ime.start();
		ime.watchSystem();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(ime.mIms);
	}

	@After
	public void stop() {
		ime.stop();
	}

	/** Taps id.menu and returns the grid menu it opens. */
	private View menu() {
		ime.press("id.menu");
		PopupWindow menu = ReflectionHelpers.getField(ime.mIms.getInputView(), "mMenuPopupWnd");
		assertTrue(menu.isShowing());
		return menu.getContentView();
	}

	/** Taps an item of the grid menu, which then closes. */
	private void tap(View menu, String id) {
		menu.findViewById(RHelper.getResource(id)).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		ime.idle();
		assertNull(ReflectionHelpers.getField(ime.mIms.getInputView(), "mMenuPopupWnd"));
	}

	private int shown(View menu, String id) {
		return menu.findViewById(RHelper.getResource(id)).getVisibility();
	}

	/** Holds id.menu until its input-mode popup opens, slides right by segments of it and lifts there. */
	private void longPressMenu(int segments) {
		View button = ime.find("id.menu");
		int[] loc = new int[2];
		button.getLocationOnScreen(loc);
		float x = loc[0] + button.getWidth() / 2f, y = loc[1] + button.getHeight() / 2f;
		ime.touch(button, MotionEvent.ACTION_DOWN, x, y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertNotNull(ReflectionHelpers.getField(ime.mIms.getInputView(), "mPopupMenu"));
		float segment = ime.mIms.getResources().getDimension(RHelper.getResource("dimen.menu_buttons_image_na_w2")) / 2;
		ime.touch(button, MotionEvent.ACTION_MOVE, x + segments * segment, y);
		ime.touch(button, MotionEvent.ACTION_UP, x + segments * segment, y);
		ime.idle();
	}

	@Test
	public void inputModeSwitchesByLongPressAndGridMenuAndIsKeptInThePreferences() {
		assertEquals(2, ime.mIms.getInputMode());
		// text mode offers the menu and the keyboard: slide onto the keyboard
		longPressMenu(1);
		assertEquals(3, ime.mIms.getInputMode());
		assertEquals(3, mPrefs.getInt("input_mode", 0));
		assertTrue(ime.find("id.keyboard").isShown());
		// lifted past the popup's end, nothing is chosen
		longPressMenu(3);
		assertEquals(3, ime.mIms.getInputMode());

		// the next editor starts in the mode kept
		ime.startInput(new EditorInfo());
		assertEquals(3, ime.mIms.getInputMode());
		// in keyboard mode the grid menu has no language and filter rows
		View menu = menu();
		assertEquals(View.GONE, shown(menu, "id.im_menu_select_language_arranger"));
		assertEquals(View.GONE, shown(menu, "id.menu_select_filter"));
		assertEquals(View.GONE, shown(menu, "id.input_mode_stroke"));
		tap(menu, "id.input_mode_text");
		assertEquals(2, ime.mIms.getInputMode());
		assertEquals(2, mPrefs.getInt("input_mode", 0));
		assertTrue(ime.find("id.handwriting_view").isShown());
	}

	@Test
	public void gridMenuFiltersRecognitionAndChangesLanguage() throws Exception {
		// French bought (by test code alone) and installed beside English
		LbInAppPurchaseUtils.purchasedProduct(ime.mIms, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_FR);
		Path en = new File(ime.mIms.getLangDicDir(), "en_US").toPath();
		Path fr = new File(ime.mIms.getLangDicDir(), "fr_FR").toPath();
		try (Stream<Path> files = Files.walk(en)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, fr.resolve(en.relativize(file).toString()));
			}
		}
		LangResouceManager.getInstance(ime.mIms).setNeedReload();

		View menu = menu();
		// the default client writes no strokes: no stroke mode, pens, colours or widths
		assertEquals(View.GONE, shown(menu, "id.input_mode_stroke"));
		assertEquals(View.GONE, shown(menu, "id.menu_select_line_color"));
		assertEquals(View.GONE, shown(menu, "id.menu_select_line_width"));
		// English filters: no kanji or kana
		assertEquals(View.GONE, shown(menu, "id.filter_opt_kanji"));
		assertEquals(View.VISIBLE, shown(menu, "id.filter_opt_uppercase"));
		tap(menu, "id.filter_opt_number");
		assertEquals("en_US:4", mPrefs.getString("selected_filters", null));
		ime.l(40);
		ime.o(75);
		ime.settle(() -> ime.mIms.getHwrResult() != null && "10".equals(ime.mIms.getHwrResult().getTopCandidateString()));

		// one button a language, with the image of its package
		menu = menu();
		for (String id : new String[] { "id.langButton0", "id.langButton1" }) {
			assertEquals(View.VISIBLE, shown(menu, id));
			assertTrue(((ImageView) menu.findViewById(RHelper.getResource(id))).getDrawable() instanceof BitmapDrawable);
		}
		tap(menu, "id.langButton1");
		assertEquals("fr_FR", ime.mIms.getLanguage());
		assertEquals("fr_FR", mPrefs.getString("input_language", null));
		// filters are kept by language
		assertEquals(0, ime.mIms.getPrefs().getFilter("fr_FR"));
		// what was written is read again in French, predicted and committed
		ime.settle(() -> ime.mIms.getCnvResult() != null && "lo".equals(ime.mIms.getCnvResult().getInput()));
		ime.tapFirstCandidate();
		assertEquals("lo ", ime.text());
	}

	@Test
	public void gridMenuOpensTheStoreTheSettingsAndTheInputMethodPicker() {
		tap(menu(), "id.im_menu_language_purchase_on_menu_select");
		Intent store = shadowOf(ime.mIms).getNextStartedActivity();
		assertEquals(AddonStoreActivity.class.getName(), store.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK,
				store.getFlags());

		tap(menu(), "id.menu_input_method");
		assertEquals(1, Collections.frequency(ime.mSystemCalls, "showInputMethodPickerFromClient"));

		tap(menu(), "id.menu_settings");
		assertEquals(MazecPreferenceActivity.class.getName(),
				shadowOf(ime.mIms).getNextStartedActivity().getComponent().getClassName());
		assertFalse(ime.mIms.isInputViewShown());
	}

	@Test
	public void mushroomReplacesTheWordOrLeavesItWhenCancelled() {
		MushProxyActivityTest.installMushroomApp(ime.mIms.getApplication());
		for (String answer : new String[] { "LOLO!", null }) {
			ime.writeLo(40);
			// the long press's menu entry opens the grid menu with the word
			longPressMenu(0);
			tap(ReflectionHelpers.<PopupWindow>getField(ime.mIms.getInputView(), "mMenuPopupWnd").getContentView(), "id.menu_mushroom");
			assertFalse(ime.mIms.isInputViewShown());
			MushProxyActivity proxy = Robolectric.buildActivity(MushProxyActivity.class,
					shadowOf(ime.mIms).getNextStartedActivity()).setup().get();
			ShadowActivity.IntentForResult forwarded = shadowOf(proxy).getNextStartedActivityForResult();
			assertEquals("lo", forwarded.intent.getStringExtra(MushProxyActivity.REPLACE_KEY));
			shadowOf(proxy).receiveResult(forwarded.intent, answer == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
					new Intent().putExtra(MushProxyActivity.REPLACE_KEY, answer));
			// back in the editor
			ime.startInput(new EditorInfo());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		}
		assertEquals("LOLO! lo", ime.text());
	}

	@Test
	public void gridMenuOfTheEditorAppsSetsLineColourWidthAndPen() {
		// 7notes: line colour and width
		EditorInfo info = new EditorInfo();
		info.privateImeOptions = "com.velrelor.mazec=0.8";
		ime.startInput(info);
		View menu = menu();
		assertEquals(View.VISIBLE, shown(menu, "id.input_mode_stroke"));
		tap(menu, "id.color_palette_red");
		assertEquals(StrokeConstants.LINECOLOR_RED, mPrefs.getInt("selected_color", 0));
		tap(menu(), "id.width_palette_bold");
		assertEquals(StrokeConstants.LINEWIDTHTYPE_BOLD, mPrefs.getInt("selected_lwt", 0));

		// NoteAnytime: its pens; the pen in use again asks the app to edit it
		List<String> commands = new ArrayList<>();
		List<Bundle> data = new ArrayList<>();
		ime.mEdit = new EditText(ime.mActivity) {
			@Override
			public boolean onPrivateIMECommand(String action, Bundle bundle) {
				commands.add(action);
				data.add(bundle);
				return true;
			}
		};
		ime.mActivity.setContentView(ime.mEdit);
		ime.mEdit.requestFocus();
		info = new EditorInfo();
		info.privateImeOptions = "com.zenvitec.mazec-api?ver=2";
		ime.startInput(info);
		menu = menu();
		assertEquals(View.VISIBLE, shown(menu, "id.menu_select_pen"));
		assertEquals(View.VISIBLE, shown(menu, "id.pen_palette_1"));
		tap(menu, "id.pen_palette_1");
		assertEquals(1, ime.mIms.getCurrentPenIndex());
		tap(menu(), "id.pen_palette_1");
		int i = commands.lastIndexOf("com.zenvitec.mazecapi.client_notify.properties_changed");
		assertEquals(1, data.get(i).getInt("cur_pen_index"));
		assertEquals("com.zenvitec.mazecapi.client_action.edit_pen_style", commands.get(commands.size() - 1));
		assertEquals(1, data.get(data.size() - 1).getInt("cur_pen_index"));
	}
}
