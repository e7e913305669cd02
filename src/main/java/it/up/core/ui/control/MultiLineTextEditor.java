/*
 * An EditText kept in wrapping multi-line mode, with helpers that set the keyboard input type for
 * email, URL, password or long-message text. Each helper replaces the whole input type, so only
 * the last call's variation remains, and false resets to plain multi-line text. setEditable
 * switches focusability to allow or block typing.
 */
package it.up.core.ui.control;

import android.content.Context;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.widget.EditText;

public class MultiLineTextEditor extends EditText {
	public MultiLineTextEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Repeated in each constructor: no single-line mode and no horizontal scrolling make long
		// lines wrap.
		setSingleLine(false);
		setHorizontallyScrolling(false);
	}

	public MultiLineTextEditor(Context context) {
		super(context);
		setSingleLine(false);
		setHorizontallyScrolling(false);
	}
	
	public MultiLineTextEditor(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setSingleLine(false);
		setHorizontallyScrolling(false);
	}
	
	public void setIsEMail(boolean bIsEMail) {
		// TYPE_TEXT_FLAG_MULTI_LINE is kept in both branches; setInputType without it would switch
		// the field to single-line.
		if (bIsEMail)
			setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		else
			setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
	}

	public void setIsURL(boolean bIsUrl) {
		if (bIsUrl)
			setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		else
			setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
	}
	
	public void setIsPassword(boolean bIsPassword) {
		// The transformation method masks the shown characters; the else branch clears it with
		// null to show plain text again.
		if (bIsPassword) {
			setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			setTransformationMethod(PasswordTransformationMethod.getInstance());
		} else {
			setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			setTransformationMethod(null);
		}
	}
	
	public void setIsLongMessage(boolean bIsLongMessage) {
		if (bIsLongMessage)
			setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		else
			setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
	}
	
	
	/**
	 * A view that cannot take focus receives no keyboard input, so the text stays visible but
	 * read-only; touch mode has its own flag, so both are set.
	 */
	public void setEditable(boolean bEditable) {
		this.setFocusable(bEditable);
		this.setFocusableInTouchMode(bEditable);
	}
}
