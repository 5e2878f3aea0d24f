/*
 * Shows the app's settings as a list of SettingItem rows rebuilt from Prefs and handles each tap
 * by the row's ItemType. The language, content language and units rows open a choice dialog whose
 * pick is saved to Prefs and followed by refreshLayout, which rebuilds the list so the new value
 * shows. The other rows open another screen, a web link, the image picker inherited from
 * ImagePickerActivity, or a PIN-change dialog. Pro users get three extra rows, so row positions
 * vary and the click handler goes by item type, never by position.
 */
package com.meldenex.carwrapper.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.meldenex.carwrapper.R;
import com.meldenex.carwrapper.android.utils.Prefs;
import com.meldenex.carwrapper.android.utils.Units;
import com.meldenex.common.utils.LocaleHelper;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends ImagePickerActivity {

    /**
     * Set in onCreate and used by refreshLayout and onImagePickerResult to redraw after
     * settingsItems is replaced.
     */
    private SettingsArrayAdapter settingsArrayAdapter;
    /**
     * Replaced as a whole on each initLanguageStrings call; the adapter and click listener both
     * read it by position at call time.
     */
    private List<SettingItem> settingsItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (getSupportActionBar() != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Must run before the adapter is attached, since getCount reads settingsItems, which is
        // null until this builds it.
        initLanguageStrings();

        ListView listView = findViewById(R.id.settings_list);
        listView.setAdapter(settingsArrayAdapter = new SettingsArrayAdapter());
        listView.setOnItemClickListener(new SettingsItemClickListener());
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onImagePickerResult(Bitmap bitmap) {
        // Rebuilds and redraws the list after the picker returns; the bitmap itself is not used
        // here and no row shows it.
        initLanguageStrings();
        settingsArrayAdapter.notifyDataSetChanged();
    }

    private void initLanguageStrings() {
        // Stays null if the package lookup fails, in which case the About row shows the version
        // label followed by an empty name.
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Add order is display order; values are read from Prefs now, so a later Prefs change
        // shows only after another rebuild.
        settingsItems = new ArrayList<>();
        settingsItems.add(new SettingItem(getString(R.string.settingsLanguage), Prefs.get(this).getAppLanguage(), ItemType.APP_LANGUAGE));
        settingsItems.add(new SettingItem(getString(R.string.contentLanguage), Prefs.get(this).getContentLanguage(), ItemType.CONTENT_LANGUAGE));
        // The unit code is used as an index into R.array.unitSystems, e.g. code 1 shows the
        // array's second entry; the UNITS click maps a picked index back through Units.fromCode.
        settingsItems.add(new SettingItem(getString(R.string.units), getResources().getStringArray(R.array.unitSystems)[Prefs.get(this).getUnits().getCode()], ItemType.UNITS));
        settingsItems.add(new SettingItem(getString(R.string.settingsAbout), getString(R.string.v) + " " + (packageInfo != null ? packageInfo.versionName : ""), ItemType.ABOUT));

        // Pro-only rows; without pro the list is three rows shorter and every later row moves up.
        if (App.get(this).getPrefs().getPro()) {
            settingsItems.add(new SettingItem(getString(R.string.customizeLogo), "", ItemType.CUSTOM_LOGO));
            settingsItems.add(new SettingItem(getString(R.string.customizeSettings), "", ItemType.CUSTOMIZE_SETTINGS));
            settingsItems.add(new SettingItem(getString(R.string.settingsChangePin), "", ItemType.CHANGE_PIN));
        }

        settingsItems.add(new SettingItem(getString(R.string.privacyPolicy), "", ItemType.PRIVACY_POLICY));
        settingsItems.add(new SettingItem(getString(R.string.termsOfService), "", ItemType.TERMS_OF_USE));
        settingsItems.add(new SettingItem(getString(R.string.pushMessages_messages), "", ItemType.PUSH_MESSAGES));

        Prefs prefs = Prefs.get(this);
        // The feedback row shows for non-pro users, and for pro users only when
        // getCustomSettingsItem returns true for SendFeedback.
        if (!prefs.getPro() || prefs.getCustomSettingsItem(MainMenuActivity.CWRMenuItem.SendFeedback)) {
            settingsItems.add(new SettingItem(getString(R.string.leftSceneSendFeedback), "", ItemType.SEND_FEEDBACK));
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The title is set on every rebuild, not just once in onCreate.
            actionBar.setTitle(getString(R.string.settingsNavigationBarTitleInSettingsScreen));
        }
    }

    private void refreshLayout() {
        initLanguageStrings();
        settingsArrayAdapter.notifyDataSetChanged();
    }

    /**
     * Asks for the old PIN and the new PIN twice and saves the new one to Prefs; pin is the
     * currently stored value to check against.
     */
    private void showAlertDialogForPinChange(final String pin) {
        View view = LayoutInflater.from(this).inflate(R.layout.alert_dialog_change_pin, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        final EditText oldPinEditText = view.findViewById(R.id.old_pin_edit_text);
        final EditText newPinEditText = view.findViewById(R.id.new_pin_edit_text);
        final EditText repeatedPinEditText = view.findViewById(R.id.repeat_pin_edit_text);

        // The positive listener is null here and replaced in onShow by a View click listener,
        // which takes over the button so a failed check leaves the dialog open.
        builder.setCancelable(true)
                .setPositiveButton(R.string.saveDistributorsNavigationBarButton, null)
                .setNegativeButton(R.string.alertCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // getButton only returns the button once the dialog is shown, which is why the
                // listener is attached in onShow.
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String oldPin = oldPinEditText.getText().toString();
                        String newPin = newPinEditText.getText().toString();
                        String newPinR = repeatedPinEditText.getText().toString();

                        // Checks run in order and only the first failure is reported: old and new
                        // must each have at least 4 characters, old must match pin, and the repeat
                        // must match new, all ignoring case. E.g. stored 1234, old 1234, new 5678,
                        // repeat 5678 saves 5678; old 123 fails the length check.
                        if (oldPin.length() < 4 || newPin.length() < 4)
                            Toast.makeText(SettingsActivity.this, R.string.pinLong, Toast.LENGTH_SHORT).show();
                        else if (!oldPin.equalsIgnoreCase(pin))
                            Toast.makeText(SettingsActivity.this, R.string.pinNotValid, Toast.LENGTH_SHORT).show();
                        else if (!newPin.equalsIgnoreCase(newPinR))
                            Toast.makeText(SettingsActivity.this, R.string.pinNotMatch, Toast.LENGTH_SHORT).show();
                        else {
                            Toast.makeText(SettingsActivity.this, R.string.pinWasChanged, Toast.LENGTH_SHORT).show();

                            Prefs.get(SettingsActivity.this).setSettingsPin(newPin);
                            // Only a successful save dismisses the dialog.
                            alertDialog.dismiss();
                        }
                    }
                });
            }
        });
        alertDialog.show();
    }

    /**
     * Row kinds the click listener switches on; each SettingItem carries one.
     */
    private enum ItemType {
        APP_LANGUAGE,
        CONTENT_LANGUAGE,
        UNITS,
        ABOUT,
        CUSTOM_LOGO,
        CUSTOMIZE_SETTINGS,
        CHANGE_PIN,
        PRIVACY_POLICY,
        TERMS_OF_USE,
        PUSH_MESSAGES,
        SEND_FEEDBACK,
    }

    /**
     * Immutable row holding a label, a displayed value that is empty for action rows, and its
     * type.
     */
    private static class SettingItem {
        private final String name;
        private final String value;
        private final ItemType itemType;

        private SettingItem(String name, String value, ItemType itemType) {
            this.name = name;
            this.value = value;
            this.itemType = itemType;
        }

        private ItemType getItemType() {
            return itemType;
        }

        private String getName() {
            return name;
        }

        private String getValue() {
            return value;
        }
    }

    private class SettingsArrayAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return settingsItems.size();
        }

        @Override
        public Object getItem(int position) {
            return settingsItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a fresh row and ignores convertView.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_list_item, parent, false);
            SettingItem settingItem = settingsItems.get(position);
            TextView textView = view.findViewById(R.id.name_text);
            textView.setText(settingItem.getName());
            textView = view.findViewById(R.id.value_text);
            textView.setText(settingItem.getValue());
            return view;
        }
    }

    private class SettingsItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // Read from the current list, so it matches what the adapter drew at this position.
            final SettingItem settingItem = settingsItems.get(position);
            // The dialog's choice index is used on this array, so R.array.countryCode must list
            // codes in the same order as R.array.language; e.g. choice 2 saves countryCode[2].
            final String[] languageCodes = getResources().getStringArray(R.array.countryCode);
            final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
            final Intent intent;
            switch (settingItem.getItemType()) {
                case APP_LANGUAGE:
                    builder.setItems(R.array.language, (dialog, which) -> {
                        Prefs.get(SettingsActivity.this).setAppLanguage(languageCodes[which]);
                        // The app language is also applied as the locale before the rebuild; the
                        // content language below is only saved.
                        LocaleHelper.setLocale(SettingsActivity.this, languageCodes[which]);
                        refreshLayout();
                    });
                    break;
                case CONTENT_LANGUAGE:
                    builder.setItems(R.array.language, (dialog, which) -> {
                        Prefs.get(SettingsActivity.this).setContentLanguage(languageCodes[which]);
                        refreshLayout();
                    });
                    break;
                case UNITS:
                    builder.setItems(R.array.unitSystems, (dialog, which) -> {
                        // The picked index is taken as the unit code, matching how the row value
                        // indexes unitSystems by code.
                        Prefs.get(SettingsActivity.this).setUnits(Units.fromCode(which));
                        refreshLayout();
                    });
                    break;
                // This and each later case leave for another screen, a link or a dialog and
                // return; only the three choice cases break out to show the builder.
                case ABOUT:
                    startActivity(new Intent(SettingsActivity.this, AboutActivity.class));
                    return;

                case CUSTOM_LOGO:
                    // Opens the inherited image picker for the custom logo file; its result comes
                    // back through onImagePickerResult.
                    showImagePicker(App.get(SettingsActivity.this).getFileManager().getFileForCustomLogo(), Type.Logo);
                    return;
                case CUSTOMIZE_SETTINGS:
                    startActivity(new Intent(SettingsActivity.this, CustomizeSettingsActivity.class));
                    return;
                case CHANGE_PIN:
                    // The stored PIN is read at tap time and passed in for the old-PIN check.
                    showAlertDialogForPinChange(Prefs.get(SettingsActivity.this).getSettingsPin());
                    return;

                case PRIVACY_POLICY:
                    // Opens the address in whichever app handles ACTION_VIEW for it.
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Consts.PRIVACY_POLICY_URL));
                    startActivity(intent);
                    return;
                case TERMS_OF_USE:
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Consts.TERMS_OF_SERVICE_URL));
                    startActivity(intent);
                    return;

                case PUSH_MESSAGES: {
                    startActivity(new Intent(SettingsActivity.this, PushMessagesSettingsActivity.class));
                    return;
                }

                case SEND_FEEDBACK: {
                    startActivity(new Intent(SettingsActivity.this, FeedbackActivity.class));
                    return;
                }
                default:
                    break;
            }
            // Reached only by the three choice rows, which have set the builder's items.
            builder.create().show();
        }
    }
}
