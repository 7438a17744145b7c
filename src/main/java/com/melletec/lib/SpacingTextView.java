package com.melletec.lib;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ScaleXSpan;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that puts a narrow space between its letters; setLetterSpacing(0) shows the text
 * as it is.
 */
public class SpacingTextView extends TextView {
	private float mSpacing;
	private CharSequence mOriginalText;

	public SpacingTextView(Context context) {
		super(context);
	}

	public SpacingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SpacingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setLetterSpacing(int spacing) {
		mSpacing = spacing;
		setText(mOriginalText);
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		mOriginalText = text == null ? "" : text;
		if (mSpacing <= 0 || mOriginalText.length() < 2) {
			super.setText(mOriginalText, type);
			return;
		}
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < mOriginalText.length(); i++) {
			if (i > 0) {
				builder.append('\u00A0');
			}
			builder.append(mOriginalText.charAt(i));
		}
		SpannableString spaced = new SpannableString(builder);
		// Each gap is a no-break space scaled to (spacing + 1) / 10 of its width.
		for (int i = 1; i < builder.length(); i += 2) {
			spaced.setSpan(new ScaleXSpan((mSpacing + 1) / 10), i, i + 1,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		super.setText(spaced, BufferType.SPANNABLE);
	}
}
