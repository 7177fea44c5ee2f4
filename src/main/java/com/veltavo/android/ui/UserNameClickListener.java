package com.veltavo.android.ui;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

/**
 * A tappable user name in a text: drawn like the text around it, without the link underline.
 */
public abstract class UserNameClickListener extends ClickableSpan {

	@Override
	public void updateDrawState(TextPaint paint) {
		paint.setUnderlineText(false);
	}
}
