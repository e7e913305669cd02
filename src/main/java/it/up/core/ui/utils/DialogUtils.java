package it.up.core.ui.utils;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;
import android.widget.DatePicker;

import it.up.core.i18n.I18n;
import it.up.core.ui.control.MultiLineTextEditor;
import it.up.core.utils.DateTimeUtils;
import it.up.core.utils.StringUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * Classe che mette a disposizione dei metodi statici per la visualizzazione dei vari tipi di
 * dialog prefabbricati di uso più comune.
 */
public class DialogUtils
{
	/**
	 * Tipi di pulsanti associabili ai diversi dialog.
	 */
	public static enum DialogButton
	{
		DialogButtonPositive,
		DialogButtonNegative,
		DialogButtonNeutral
	};

	/**
	 * Interface da implementare per ricevere le notifiche di pressione dei pulsanti con i dialog
	 * ottenuti attraverso una delle chiamate a {@link DialogUtils#show2ButtonMessageBox} o
	 * {@link DialogUtils#show3ButtonMessageBox}.
	 * 
	 */
	public interface OnDialogButtonClickListener
	{
		/**
		 * Metodo richiamato in risposta ad una pressione di pulsante da parte dell'utente.
		 * 
		 * @param dialog
		 *            Riferimento al dialog che ha generato l'evento.
		 * @param szDialogTag
		 *            Tag opzionale del dialog, utile per distinguere tra più dialog della stessa
		 *            classe.
		 * @param eButton
		 *            Tipo di pulsante del dialog che è stato cliccato.
		 */
		public void onDialogButtonClicked(DialogInterface dialog, String szDialogTag,
				DialogButton eButton);
	}

	/**
	 * Interface da implementare per ricevere le notifiche di pressione dei pulsanti con i dialog
	 * ottenuti attraverso una chiamata a {@link DialogUtils#showDatePicker}.
	 * 
	 */
	public interface OnDatePickerDialogButtonClickListener
	{
		/**
		 * Metodo richiamato in risposta ad una pressione di pulsante da parte dell'utente.
		 * 
		 * @param dialog
		 *            Riferimento al dialog che ha generato l'evento.
		 * @param szDialogTag
		 *            Tag opzionale del dialog, utile per distinguere tra più dialog della stessa
		 *            classe.
		 * @param eButton
		 *            Tipo di pulsante del dialog che è stato cliccato.
		 * @param dtDate
		 *            Data selezionata.
		 */
		public void onDatePickerDialogButtonClicked(DialogInterface dialog, String szDialogTag,
				DialogButton eButton, Date dtDate);
	}

	/**
	 * Interface da implementare per ricevere le notifiche di pressione dei pulsanti con i dialog
	 * ottenuti attraverso una delle chiamate a {@link #showTextEditor}.
	 * 
	 */
	public interface OnTextEditorDialogButtonClickListener
	{
		/**
		 * Metodo richiamato in risposta ad una pressione di pulsante da parte dell'utente.
		 * 
		 * @param dialog
		 *            Riferimento al dialog che ha generato l'evento.
		 * @param szDialogTag
		 *            Tag opzionale del dialog, utile per distinguere tra più dialog della stessa
		 *            classe.
		 * @param eButton
		 *            Tipo di pulsante del dialog che è stato cliccato.
		 * @param szTextEditorContent
		 *            Contenuto dell'editor di testo in fase di chiusura del dialog.
		 */
		public void onTextEditorDialogButtonClicked(DialogInterface dialog, String szDialogTag,
				DialogButton eButton, String szTextEditorContent);
	}

	/**
	 * Flag che indica che il dialog creato deve essere cancellabile con il pulsante BACK del
	 * terminale.
	 */
	public static final int	DIALOG_IS_CANCELABLE						= 1;

	/**
	 * Flag che indica che il dialog creato deve essere cancellabile anche attraverso input di tocco
	 * su aree dello schermo fuori dal dialog stesso.
	 */
	public static final int	DIALOG_IS_CANCELABLE_ON_CLICK_OUTSIDE	= 1 | 2;

	/**
	 * Flag che indica che in caso di cancellazione attraverso il tasto BACK o un tocco al di fuori
	 * del dialog, il medesimo deve invocare il listener indicando in questo caso la pressione del
	 * pulsante neutro.
	 */
	public static final int	DIALOG_TRIGGERS_NEUTRAL_BUTTON_ON_CANCEL	= 4;

	/**
	 * Shows a message box with at most two buttons. It is show3ButtonMessageBox with no neutral
	 * text, so no neutral button is ever added.
	 */
	public static AlertDialog show2ButtonMessageBox(Context context, String szDialogTag,
			String szMessage, String szTitle, String szPositiveText, String szNegativeText,
			OnDialogButtonClickListener oListener, int iFlags)
	{
		return show3ButtonMessageBox(context, szDialogTag, szMessage, szTitle, szPositiveText,
				szNegativeText, null, oListener, iFlags);
	}

	/**
	 * Builds, shows and returns an AlertDialog. The message, the title and each button are applied
	 * only when their string is neither null nor empty, so a dialog with all three button texts
	 * empty has no buttons. Every button dismisses the dialog before notifying oListener, and
	 * oListener may be null.
	 */
	public static AlertDialog show3ButtonMessageBox(Context context, String szDialogTag,
			String szMessage, String szTitle, String szPositiveText, String szNegativeText,
			String szNeutralText, final OnDialogButtonClickListener oListener, int iFlags)
	{
		// The anonymous listeners below can capture only final locals, hence this copy of the tag.
		final String szTag = szDialogTag;
		AlertDialog dialog;

		dialog = new AlertDialog.Builder(context).create();
		if (!StringUtils.isNullOrEmpty(szMessage))
			dialog.setMessage(szMessage);
		if (!StringUtils.isNullOrEmpty(szTitle))
			dialog.setTitle(szTitle);

		// Flags
		if ((iFlags & DIALOG_IS_CANCELABLE) != 0)
			dialog.setCancelable(true);
		// Flags can only switch cancel behaviour on. An unset bit leaves the dialog's own default
		// in place, and nothing here is ever set to false.
		if ((iFlags & DIALOG_IS_CANCELABLE_ON_CLICK_OUTSIDE) != 0)
			dialog.setCanceledOnTouchOutside(true);
		if ((iFlags & DIALOG_TRIGGERS_NEUTRAL_BUTTON_ON_CANCEL) != 0)
		{
			// A cancel by BACK or by a touch outside is reported as the neutral button, whether or
			// not a neutral button was added.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (oListener != null)
						oListener.onDialogButtonClicked(dialog, szTag, DialogButton.DialogButtonNeutral);
				}
			});
		}

		if (!StringUtils.isNullOrEmpty(szPositiveText))
			dialog.setButton(AlertDialog.BUTTON_POSITIVE, szPositiveText,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Dismissed first, so the listener runs after the dialog has been
							// asked to close.
							dialog.dismiss();
							if (oListener != null)
								oListener.onDialogButtonClicked(dialog, szTag, DialogButton.DialogButtonPositive);
						}
					});

		if (!StringUtils.isNullOrEmpty(szNegativeText))
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE, szNegativeText,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							if (oListener != null)
								oListener.onDialogButtonClicked(dialog, szTag, DialogButton.DialogButtonNegative);
						}
					});

		if (!StringUtils.isNullOrEmpty(szNeutralText))
			dialog.setButton(AlertDialog.BUTTON_NEUTRAL, szNeutralText,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							if (oListener != null)
								oListener.onDialogButtonClicked(dialog, szTag, DialogButton.DialogButtonNeutral);
						}
					});

		// The returned dialog is already on screen; callers keep it only to dismiss or inspect it
		// later.
		dialog.show();

		return dialog;
	}

	/**
	 * Same contract as show3ButtonMessageBox, with a Date for the listener. dtInitialDate must not
	 * be null, because Calendar.setTime dereferences it. Every button, not only the positive one,
	 * reports the date currently selected in the picker.
	 */
	public static AlertDialog showDatePicker(Context context, String szDialogTag,
			String szMessage, String szTitle, String szPositiveText, String szNegativeText,
			String szNeutralText, Date dtInitialDate, final OnDatePickerDialogButtonClickListener oListener, int iFlags)
	{
		final String szTag = szDialogTag;
		DatePickerDialog dialog;
		Calendar calendar;
		final Date dtDate;

		// Captured for the cancel listener, so a cancel reports the initial date and never the one
		// the user may have scrolled to.
		dtDate = dtInitialDate;

		calendar = Calendar.getInstance();
		calendar.setTime(dtInitialDate);

		// No OnDateSetListener is passed; each button handler reads the picker directly instead.
		// Calendar.MONTH is zero-based, so March is passed as 2.
		dialog = new DatePickerDialog(context, null, calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		if (!StringUtils.isNullOrEmpty(szMessage))
			dialog.setMessage(szMessage);
		if (!StringUtils.isNullOrEmpty(szTitle))
			dialog.setTitle(szTitle);

		// Flags
		if ((iFlags & DIALOG_IS_CANCELABLE) != 0)
			dialog.setCancelable(true);
		if ((iFlags & DIALOG_IS_CANCELABLE_ON_CLICK_OUTSIDE) != 0)
			dialog.setCanceledOnTouchOutside(true);
		if ((iFlags & DIALOG_TRIGGERS_NEUTRAL_BUTTON_ON_CANCEL) != 0)
		{
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (oListener != null)
						oListener.onDatePickerDialogButtonClicked(dialog, szTag, DialogButton.DialogButtonNeutral, dtDate);
				}
			});
		}

		if (!StringUtils.isNullOrEmpty(szPositiveText))
			dialog.setButton(AlertDialog.BUTTON_POSITIVE, szPositiveText,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							DatePicker dp;
							int iYear;
							int iMonth;
							int iDayOfMonth;

							// Read before dismiss(), so the callback gets the picker state at the
							// moment of the click.
							dp = ((DatePickerDialog) dialog).getDatePicker();
							iYear = dp.getYear();
							// DatePicker months are zero-based too; the value goes to
							// dateFromYearMonthDay unchanged.
							iMonth = dp.getMonth();
							iDayOfMonth = dp.getDayOfMonth();

							dialog.dismiss();
							if (oListener != null)
								oListener.onDatePickerDialogButtonClicked(dialog, szTag, DialogButton.DialogButtonPositive, DateTimeUtils.dateFromYearMonthDay(iYear, iMonth, iDayOfMonth));
						}
					});

		if (!StringUtils.isNullOrEmpty(szNegativeText))
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE, szNegativeText,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							DatePicker dp;
							int iYear;
							int iMonth;
							int iDayOfMonth;

							dp = ((DatePickerDialog) dialog).getDatePicker();
							iYear = dp.getYear();
							iMonth = dp.getMonth();
							iDayOfMonth = dp.getDayOfMonth();

							dialog.dismiss();
							if (oListener != null)
								oListener.onDatePickerDialogButtonClicked(dialog, szTag, DialogButton.DialogButtonNegative, DateTimeUtils.dateFromYearMonthDay(iYear, iMonth, iDayOfMonth));
						}
					});

		if (!StringUtils.isNullOrEmpty(szNeutralText))
			dialog.setButton(AlertDialog.BUTTON_NEUTRAL, szNeutralText,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							DatePicker dp;
							int iYear;
							int iMonth;
							int iDayOfMonth;

							dp = ((DatePickerDialog) dialog).getDatePicker();
							iYear = dp.getYear();
							iMonth = dp.getMonth();
							iDayOfMonth = dp.getDayOfMonth();

							dialog.dismiss();
							if (oListener != null)
								oListener.onDatePickerDialogButtonClicked(dialog, szTag, DialogButton.DialogButtonNeutral, DateTimeUtils.dateFromYearMonthDay(iYear, iMonth, iDayOfMonth));
						}
					});

		dialog.show();

		return dialog;
	}

	/**
	 * Shows a dialog whose body is a MultiLineTextEditor prefilled with szInitialText. Buttons
	 * report the editor's current text, while a cancel reports szInitialText, not the edited text.
	 */
	public static AlertDialog showTextEditor(Context context, String szDialogTag,
			String szMessage, String szTitle, String szPositiveText, String szNegativeText,
			String szNeutralText, String szInitialText, final OnTextEditorDialogButtonClickListener oListener,
			int iFlags)
	{
		final String szTag = szDialogTag;
		// Kept for the cancel path, which hands back the starting text as it was.
		final String szText = szInitialText;
		AlertDialog dialog;
		final MultiLineTextEditor input = new MultiLineTextEditor(context);

		dialog = new AlertDialog.Builder(context).create();
		input.setText(szInitialText);
		// The editor must be set as the view before show() so that it appears in the dialog body.
		dialog.setView(input);
		if (!StringUtils.isNullOrEmpty(szMessage))
			dialog.setMessage(szMessage);
		if (!StringUtils.isNullOrEmpty(szTitle))
			dialog.setTitle(szTitle);

		// Flags
		if ((iFlags & DIALOG_IS_CANCELABLE) != 0)
			dialog.setCancelable(true);
		if ((iFlags & DIALOG_IS_CANCELABLE_ON_CLICK_OUTSIDE) != 0)
			dialog.setCanceledOnTouchOutside(true);
		if ((iFlags & DIALOG_TRIGGERS_NEUTRAL_BUTTON_ON_CANCEL) != 0)
		{
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (oListener != null)
						oListener.onTextEditorDialogButtonClicked(dialog, szTag, DialogButton.DialogButtonNeutral, szText);
				}
			});
		}

		if (!StringUtils.isNullOrEmpty(szPositiveText))
			dialog.setButton(AlertDialog.BUTTON_POSITIVE, szPositiveText,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							String szLocalText;

							// Read before dismiss(), so the listener gets exactly what the editor
							// held at the click.
							szLocalText = input.getText().toString();
							dialog.dismiss();
							if (oListener != null)
								oListener.onTextEditorDialogButtonClicked(dialog, szTag, DialogButton.DialogButtonPositive, szLocalText);
						}
					});

		if (!StringUtils.isNullOrEmpty(szNegativeText))
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE, szNegativeText,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							String szLocalText;

							szLocalText = input.getText().toString();
							dialog.dismiss();
							if (oListener != null)
								oListener.onTextEditorDialogButtonClicked(dialog, szTag, DialogButton.DialogButtonNegative, szLocalText);
						}
					});

		if (!StringUtils.isNullOrEmpty(szNeutralText))
			dialog.setButton(AlertDialog.BUTTON_NEUTRAL, szNeutralText,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							String szLocalText;

							szLocalText = input.getText().toString();
							dialog.dismiss();
							if (oListener != null)
								oListener.onTextEditorDialogButtonClicked(dialog, szTag, DialogButton.DialogButtonNeutral, szLocalText);
						}
					});

		dialog.show();
		// Applied to the shown dialog's window so that the soft keyboard stays visible for text
		// entry.
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		return dialog;
	}

	/**
	 * Shows a cancelable alert with one translated OK button that only dismisses it. Unlike the
	 * message boxes above, the message is set even when it is null or empty.
	 */
	public static AlertDialog showSimpleAlert(Context oClientContext, String szText)
	{
		AlertDialog oWarningDialog;

		// Crea il dialog
		oWarningDialog = new AlertDialog.Builder(oClientContext).create();
		oWarningDialog.setMessage(szText);
		oWarningDialog.setCancelable(true);
		oWarningDialog.setButton(AlertDialog.BUTTON_POSITIVE, I18n.tr("OK"),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface oDialog, int which)
					{
						oDialog.dismiss();
					}
				});

		// Lo visualizza
		oWarningDialog.show();

		return oWarningDialog;
	}

	/**
	 * Same as the single-text overload, but the title is always set, even when it is empty.
	 */
	public static AlertDialog showSimpleAlert(Context oClientContext, String szText, String szTitle)
	{
		AlertDialog oWarningDialog;

		// Crea il dialog
		oWarningDialog = new AlertDialog.Builder(oClientContext).create();
		oWarningDialog.setTitle(szTitle);
		oWarningDialog.setMessage(szText);
		oWarningDialog.setCancelable(true);
		oWarningDialog.setButton(AlertDialog.BUTTON_POSITIVE, I18n.tr("OK"),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface oDialog, int which)
					{
						oDialog.dismiss();
					}
				});

		// Lo visualizza
		oWarningDialog.show();

		return oWarningDialog;
	}

	/**
	 * Shows an indeterminate spinner. BACK cannot close it, so the caller owns the returned dialog
	 * and must dismiss it when the work ends.
	 */
	public static ProgressDialog showProgressDialog(Context ctx, String szMessage, String szTitle)
	{
		ProgressDialog oProgressDialog;

		oProgressDialog = new ProgressDialog(ctx);
		oProgressDialog.setCancelable(false);
		if (!StringUtils.isNullOrEmpty(szTitle))
			oProgressDialog.setTitle(szTitle);
		if (!StringUtils.isNullOrEmpty(szMessage))
			oProgressDialog.setMessage(szMessage);
		oProgressDialog.setIndeterminate(true);
		oProgressDialog.show();

		return oProgressDialog;
	}
}
