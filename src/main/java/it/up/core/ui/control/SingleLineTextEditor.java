/*
 * An EditText kept to one horizontally scrolling line, with helpers that set the keyboard input
 * type for email, URL or password text. Each helper replaces the whole input type, so only the
 * last call's variation remains, and false resets to plain text.
 */
package it.up.core.ui.control;

import android.content.Context;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.widget.EditText;

public class SingleLineTextEditor extends EditText {
	public SingleLineTextEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Repeated in each constructor: single-line mode with horizontal scrolling keeps long text
		// on one line instead of wrapping.
		setSingleLine(true);
		setHorizontallyScrolling(true);
	}

	public SingleLineTextEditor(Context context) {
		super(context);
		setSingleLine(true);
		setHorizontallyScrolling(true);
	}
	
	public SingleLineTextEditor(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setSingleLine(true);
		setHorizontallyScrolling(true);
	}
	
	public void setIsEMail(boolean bIsEMail) {
		// No multi-line flag is added, so the field stays single-line.
		if (bIsEMail)
			setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		else
			setInputType(InputType.TYPE_CLASS_TEXT);
	}
	
	public void setIsURL(boolean bIsUrl) {
		if (bIsUrl)
			setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		else
			setInputType(InputType.TYPE_CLASS_TEXT);
	}
	
	public void setIsPassword(boolean bIsPassword) {
		// The transformation method masks the shown characters; the else branch clears it with
		// null to show plain text again.
		if (bIsPassword) {
			setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			setTransformationMethod(PasswordTransformationMethod.getInstance());
		} else {
			setInputType(InputType.TYPE_CLASS_TEXT);
			setTransformationMethod(null);
		}
	}
}
