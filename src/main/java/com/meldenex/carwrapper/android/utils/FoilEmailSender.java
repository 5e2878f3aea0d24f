/*
 * Builds a mail subject and body from string resources and starts a chooser for a mailto intent.
 */
package com.meldenex.carwrapper.android.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.meldenex.carwrapper.R;
import com.meldenex.common.model.ColourCard;

import java.util.List;

/**
 * Opens an e-mail that lists the foils of a car: the car's name, then each foil's brand, name and
 * code, one a line. The user picks the mail app through a chooser.
 */
public class FoilEmailSender {

    private final Activity activity;

    public FoilEmailSender(final Activity activity) {
        this.activity = activity;
    }

    public void sendMail(final String carName, final List<ColourCard> foils) {
        // The body starts with the car line, so an empty foil list gives a mail with that one
        // line.
        final StringBuilder body = new StringBuilder(activity.getString(R.string.mailFoilsBodyCar, carName));
        for (final ColourCard foil : foils) {
            // Each foil goes on its own line, filling the format with brand name, name and code,
            // in that order.
            body.append('\n').append(activity.getString(R.string.mailFoilsBodyFoil, foil.brandName, foil.name, foil.code));
        }

        // ACTION_SENDTO with a bare mailto: address leaves the recipient empty and offers only
        // apps that handle mailto links.
        final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.mailFoilsSubject, carName))
                .putExtra(Intent.EXTRA_TEXT, body.toString());
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.mailFoilsChooser)));
    }
}
