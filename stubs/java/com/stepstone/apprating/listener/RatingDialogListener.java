// Stand-in for the app-rating library's listener, which no registry here serves: the host activity
// gets the button pressed in AppRatingDialog.
package com.stepstone.apprating.listener;

public interface RatingDialogListener {
    void onPositiveButtonClicked(int rate, String comment);

    void onNegativeButtonClicked();

    void onNeutralButtonClicked();
}
