/*
 * Drives a custom KeyboardView, taken from the given Activity's layout, that types into one
 * EditText. The constructor loads the plate keyboard layout and attaches the listener. Each key
 * press edits the EditText's text at its cursor: delete removes the character before the cursor,
 * and done hides the view. showKeyboard and hideKeyboard only switch the view's visibility.
 */
package com.meldaria.freight.driver.util;

import android.app.Activity;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.inputmethodservice.KeyboardView.OnKeyboardActionListener;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import com.meldaria.freight.driver.R;

/**
 * 输入车牌号用的数字字母键盘，键盘控件在页面布局中（R.id.keyboard_view）
 */
public class KeyboardUtil {

	private KeyboardView keyboardView;
	private Keyboard keyboard;
	private EditText ed;

	public KeyboardUtil(Activity act, Context ctx, EditText edit) {
		this.ed = edit;
		keyboard = new Keyboard(ctx, R.xml.plate_keyboard);
		// The Activity must already have set a layout that contains keyboard_view; otherwise
		// findViewById returns null and the next call throws.
		keyboardView = (KeyboardView) act.findViewById(R.id.keyboard_view);
		keyboardView.setKeyboard(keyboard);
		keyboardView.setEnabled(true);
		keyboardView.setPreviewEnabled(false);
		keyboardView.setOnKeyboardActionListener(listener);
	}

	private OnKeyboardActionListener listener = new OnKeyboardActionListener() {

		@Override
		public void onKey(int primaryCode, int[] keyCodes) {
			Editable editable = ed.getText();
			// The selection start is -1 when the field has no cursor. In that case delete does
			// nothing and a typed character is appended at the end.
			int start = ed.getSelectionStart();
			if (primaryCode == Keyboard.KEYCODE_DELETE) {
				if (editable != null && editable.length() > 0 && start > 0) {
					editable.delete(start - 1, start);
				}
			} else if (primaryCode == Keyboard.KEYCODE_DONE) {
				hideKeyboard();
			} else {
				if (start < 0) {
					start = editable.length();
				}
				// Each key code is used as the character itself, so the keyboard XML must use
				// character values as codes; for example, 65 inserts 'A'.
				editable.insert(start, Character.toString((char) primaryCode));
			}
		}

		@Override
		public void onPress(int primaryCode) {
		}

		@Override
		public void onRelease(int primaryCode) {
		}

		@Override
		public void onText(CharSequence text) {
		}

		@Override
		public void swipeLeft() {
		}

		@Override
		public void swipeRight() {
		}

		@Override
		public void swipeDown() {
		}

		@Override
		public void swipeUp() {
		}
	};

	public void showKeyboard() {
		int visibility = keyboardView.getVisibility();
		if (visibility == View.GONE || visibility == View.INVISIBLE) {
			keyboardView.setVisibility(View.VISIBLE);
		}
	}

	public void hideKeyboard() {
		int visibility = keyboardView.getVisibility();
		if (visibility == View.VISIBLE) {
			keyboardView.setVisibility(View.GONE);
		}
	}
}
