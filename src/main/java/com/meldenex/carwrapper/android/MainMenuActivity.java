/*
 * Shows the app's main menu as a set of buttons, each of which opens another screen and then
 * closes the menu. onCreate first works out whether the user is pro, then uses that flag with
 * per-item custom settings from Prefs to hide buttons, and sends every click through
 * handleButtonClick. For pro users, Settings is guarded by a PIN. One dialog checks the stored
 * PIN, one sets a new PIN, and one clears the PIN after the account password is entered. Each
 * dialog opens SettingsActivity on success and leaves the menu open.
 */
package com.meldenex.carwrapper.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.meldenex.carwrapper.R;
import com.meldenex.carwrapper.android.gcwa.AwardsCategoryListActivity;
import com.meldenex.carwrapper.android.gcwa.GCWAWebActivity;
import com.meldenex.carwrapper.android.utils.Prefs;
import com.meldenex.common.WebActivity;
import com.meldenex.common.model.AccountData;

public class MainMenuActivity extends AppCompatActivity
{
	public enum CWRMenuItem
	{
		MyCarWrapper, Cars, Materials, BecomePro, Settings, Map, GetListed,
		Calculator, CustomizeCars, CustomizeSelectors, News, SendFeedback,
		ChangePassword, GCWA, Calendar
	}

	/**
	 * Set once in onCreate before any visibility or click handling. isItemHidden and the Settings
	 * branch both read it, so it must be assigned before the setVisibility calls that follow it.
	 */
	private boolean isPro = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_menu);
		Button button_account = findViewById(R.id.button_account);
		Button button_cars = findViewById(R.id.button_cars);
		Button button_colors = findViewById(R.id.button_colors);
		Button button_shops = findViewById(R.id.button_shops);
		Button button_unlockPro = findViewById(R.id.button_unlockPro);
		Button button_getListed = findViewById(R.id.button_getListed);
		Button button_news = findViewById(R.id.button_news);
		Button button_settings = findViewById(R.id.button_settings);
		Button buttonJoinAwards = findViewById(R.id.button_joinAwards);
		Button buttonCalendar = findViewById(R.id.button_calendar);

		// Pro status counts only when account data exists. A stored pro flag with no account data
		// leaves isPro false.
		isPro = App.get(this).getPrefs().getAccountData() != null && App.get(this).getPrefs().getPro();
		// The account button uses GONE, which removes it from the layout. The other buttons use
		// INVISIBLE, which keeps their space so the rest of the grid does not shift.
		button_account.setVisibility(isItemHidden(CWRMenuItem.MyCarWrapper) ? View.GONE : View.VISIBLE);
		button_cars.setVisibility(isItemHidden(CWRMenuItem.Cars) ? View.INVISIBLE : View.VISIBLE);
		button_colors.setVisibility(isItemHidden(CWRMenuItem.Materials) ? View.INVISIBLE : View.VISIBLE);
		button_shops.setVisibility(isItemHidden(CWRMenuItem.Map) ? View.INVISIBLE : View.VISIBLE);
		button_getListed.setVisibility(isItemHidden(CWRMenuItem.GetListed) ? View.INVISIBLE : View.VISIBLE);
		button_news.setVisibility(isItemHidden(CWRMenuItem.News) ? View.INVISIBLE : View.VISIBLE);

		// && binds tighter than ||, so this reads isPro || (!custom && loggedIn). Example: a
		// non-pro user who is logged in and whose BecomePro setting is false gets a hidden button.
		// The same user with no account data still sees it.
		boolean isBecomeProHidden = isPro || !Prefs.get(this).getCustomSettingsItem(CWRMenuItem.BecomePro) && Prefs.get(this).getAccountData() != null;
		button_unlockPro.setVisibility(isBecomeProHidden ? View.INVISIBLE : View.VISIBLE);

		button_account.setOnClickListener(view -> handleButtonClick(CWRMenuItem.MyCarWrapper));
		button_cars.setOnClickListener(view -> handleButtonClick(CWRMenuItem.Cars));
		button_shops.setOnClickListener(view -> handleButtonClick(CWRMenuItem.Map));
		button_colors.setOnClickListener(view -> handleButtonClick(CWRMenuItem.Materials));
		button_unlockPro.setOnClickListener(view -> handleButtonClick(CWRMenuItem.BecomePro));
		button_getListed.setOnClickListener(view -> handleButtonClick(CWRMenuItem.GetListed));
		button_news.setOnClickListener(view -> handleButtonClick(CWRMenuItem.News));
		button_settings.setOnClickListener(view -> handleButtonClick(CWRMenuItem.Settings));
		buttonJoinAwards.setOnClickListener(view -> handleButtonClick(CWRMenuItem.GCWA));
		buttonCalendar.setOnClickListener(view -> handleButtonClick(CWRMenuItem.Calendar));
		// Taps on the spacer or on the root background close the menu.
		findViewById(R.id.view_spaceEnd).setOnClickListener(v -> finish());
		findViewById(R.id.constraintLayout_root).setOnClickListener(v -> finish());
	}

	/**
	 * Only pro users can hide items. For a non-pro user this always returns false, whatever the
	 * stored setting is.
	 */
	private boolean isItemHidden(CWRMenuItem cwrMenuItem)
	{
		return isPro && !Prefs.get(this).getCustomSettingsItem(cwrMenuItem);
	}

	/**
	 * Maps a menu item to its target screen and then finishes the menu, so going back does not
	 * return to it. The only exception is the pro Settings path, which returns early.
	 */
	private void handleButtonClick(CWRMenuItem cwrMenuItem)
	{
		switch(cwrMenuItem)
		{
			case MyCarWrapper:
				startActivity(new Intent(this, AccountActivity.class));
				break;
			case Cars:
				startActivity(new Intent(this, CarsActivity.class));
				break;
			case Materials:
				startActivity(new Intent(this, MaterialsActivity.class));
				break;
			case Settings:
				if(isPro)
				{
					String pinString = Prefs.get(this).getSettingsPin();
					if(pinString.equalsIgnoreCase("")) showAlertDialogForNewPin();
					else showAlertDialogForPin(pinString);
					// The menu stays open under its PIN dialog
					return;
				}
				else startActivity(new Intent(this, SettingsActivity.class));
				break;
			case BecomePro:
				startActivity(new Intent(this, BecomeProActivity.class));
				break;
			case Map:
				startActivity(new Intent(this, MapActivity.class));
				break;
			case News:
				startActivity(new Intent(this, NewsActivity.class));
				break;
			case SendFeedback:
				startActivity(new Intent(this, FeedbackActivity.class));
				break;
			case GetListed:
				startActivity(new Intent(this, GetListedActivity.class));
				break;
			case GCWA:
				showGCWACategoriesActivity();
				break;
			case Calendar:
				startActivity(new Intent(this, CalendarActivity.class));
				break;
			// These items open nothing and only fall through to finish().
			case CustomizeCars:
				break;
			case CustomizeSelectors:
				break;
			case ChangePassword:
				break;
		}
		// Runs after the new activity has been started, so the menu closes as the next screen
		// opens.
		finish();
	}

	/**
	 * Checks the entered text against currentPin before opening Settings. Cancel dismisses the
	 * dialog. The neutral button swaps this dialog for the password-based reset.
	 */
	private void showAlertDialogForPin(String currentPin)
	{
		View dialogView = LayoutInflater.from(this).inflate(R.layout.alert_dialog_pin, null);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setView(dialogView);

		EditText editText = dialogView.findViewById(R.id.pin_edit_text);

		dialogBuilder.setCancelable(true)
				.setPositiveButton("Ok", null)
				.setNeutralButton(R.string.forgotten_pin, (dialog, which) ->
				{
					dialog.dismiss();
					showAlertDialogForForgottenPin();
				})
				.setNegativeButton(R.string.alertCancel, (dialog, which) -> dialog.dismiss());

		final AlertDialog dialog = dialogBuilder.create();

		// getButton is read inside the show listener because the dialog's buttons are available
		// only once it is shown.
		dialog.setOnShowListener(dialogInterface -> {
			Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

			button.setOnClickListener(v ->
			{
				String newValue = editText.getText().toString();
				// Input shorter than 4 characters is rejected before it is compared. The
				// comparison ignores case.
				if(newValue.length() < 4) Toast.makeText(this, R.string.pinLong, Toast.LENGTH_SHORT).show();
				else if(!newValue.equalsIgnoreCase(currentPin)) Toast.makeText(this, R.string.pinNotValid, Toast.LENGTH_SHORT).show();
				else
				{
					// Settings is started before dismiss, and the menu activity is not finished on
					// this path.
					startActivity(new Intent(this, SettingsActivity.class));
					dialog.dismiss();
				}
			});
		});

		dialog.show();

	}

	/**
	 * Sets the first PIN. It must be exactly 4 characters and match the repeat field, and it is
	 * saved before Settings opens.
	 */
	private void showAlertDialogForNewPin()
	{
		View dialogView = LayoutInflater.from(this).inflate(R.layout.alert_dialog_new_pin, null);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setView(dialogView);

		EditText pinEditText = dialogView.findViewById(R.id.new_pin_edit_text);
		EditText repeatPinEditText = dialogView.findViewById(R.id.repeat_pin_edit_text);

		dialogBuilder.setCancelable(true)
				.setPositiveButton(R.string.saveDistributorsNavigationBarButton, null)
				.setNegativeButton(R.string.alertCancel, (dialog, which) -> dialog.dismiss());

		final AlertDialog dialog = dialogBuilder.create();

		dialog.setOnShowListener(dialogInterface -> {
			Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

			button.setOnClickListener(v ->
			{
				String pin = pinEditText.getText().toString();
				String pinRepeat = repeatPinEditText.getText().toString();
				// Example: "12345" fails this length check even though the PIN check dialog would
				// accept a string of that length.
				if(pin.length() != 4) Toast.makeText(this, R.string.pinLong, Toast.LENGTH_SHORT).show();
				else if(!pin.equalsIgnoreCase(pinRepeat)) Toast.makeText(this, R.string.pinNotMatch, Toast.LENGTH_SHORT).show();
				else
				{
					// The PIN is stored before Settings is launched, so the next pro Settings tap
					// goes to the PIN check.
					Prefs.get(this).setSettingsPin(pin);
					startActivity(new Intent(this, SettingsActivity.class));
					dialog.dismiss();
				}
			});
		});

		dialog.show();

	}

	/**
	 * Lets the user bypass the PIN by entering the account password. On a match the stored PIN is
	 * cleared through Prefs and Settings opens.
	 */
	private void showAlertDialogForForgottenPin()
	{
		View dialogView = LayoutInflater.from(this).inflate(R.layout.alert_dialog_forgotten_pin, null);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setView(dialogView);

		EditText passwordForgottenPinEditText = dialogView.findViewById(R.id.forgotten_pin_edit_text);

		dialogBuilder.setCancelable(true)
				.setPositiveButton(R.string.alertOkBtn, null)
				.setNegativeButton(R.string.alertCancel, (dialog, which) -> dialog.dismiss());

		final AlertDialog dialog = dialogBuilder.create();
		dialog.setOnShowListener(dialogInterface -> {
			Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

			button.setOnClickListener(v ->
			{
				String pass = passwordForgottenPinEditText.getText().toString();
				AccountData ac = App.get(this).getPrefs().getAccountData();
				// Empty input gets its own message before any password comparison is made.
				if(pass.length() > 0)
				{
					// The comparison is exact and case-sensitive, unlike the PIN checks above.
					if(pass.equals(ac.password))
					{
						App.get(this).getPrefs().removePin();
						dialog.dismiss();
						startActivity(new Intent(this, SettingsActivity.class));
					}
					else Toast.makeText(this, R.string.incorrect_password, Toast.LENGTH_SHORT).show();
				}
				else Toast.makeText(this, R.string.pls_insert_password, Toast.LENGTH_SHORT).show();
			});
		});

		dialog.show();

	}

	/**
	 * Without a GCWA access token in Prefs, opens the web sign-up page. Once a token exists, goes
	 * straight to the awards category list.
	 */
	private void showGCWACategoriesActivity()
	{
		if(App.get(this).getPrefs().getGCWAUserAccessToken() == null) startActivity(new Intent(this, GCWAWebActivity.class).putExtra(WebActivity.EXTRA_URL, "https://app-admin.example/app/company/"));
		else startActivity(new Intent(this, AwardsCategoryListActivity.class));
	}
}
