// Stand-in for the app-rating library's dialog, which no registry here serves: the title,
// description, stars at the default rating, the note for the chosen rating, the comment box, the
// colours and window animation given, and three buttons that call the activity's
// RatingDialogListener.
package com.stepstone.apprating;

import android.content.res.ColorStateList;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.stepstone.apprating.listener.RatingDialogListener;

import java.util.List;

public class AppRatingDialog {
    private final AlertDialog dialog;

    private AppRatingDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Shows a plain AlertDialog, while the library wraps its dialog in a DialogFragment shown
     * through the activity's fragment manager, so this dialog is not restored when the activity is
     * recreated.
     */
    public void show() {
        dialog.show();
    }

    public static class Builder {
        private String positive, negative, neutral, title, description, comment = "", hint;
        private List<String> notes;
        private int rating, starColor, noteColor, titleColor, descriptionColor, hintColor, commentColor, commentBackground, animation;
        private boolean commentEnabled, cancelable = true, canceledOnTouchOutside = true;

        public Builder setPositiveButtonText(String text) { positive = text; return this; }
        public Builder setNegativeButtonText(String text) { negative = text; return this; }
        public Builder setNeutralButtonText(String text) { neutral = text; return this; }
        public Builder setNoteDescriptions(List<String> notes) { this.notes = notes; return this; }
        public Builder setDefaultRating(int rating) { this.rating = rating; return this; }
        public Builder setTitle(String title) { this.title = title; return this; }
        public Builder setDescription(String description) { this.description = description; return this; }
        public Builder setCommentInputEnabled(boolean enabled) { commentEnabled = enabled; return this; }
        public Builder setDefaultComment(String comment) { this.comment = comment; return this; }
        public Builder setStarColor(int colorRes) { starColor = colorRes; return this; }
        public Builder setNoteDescriptionTextColor(int colorRes) { noteColor = colorRes; return this; }
        public Builder setTitleTextColor(int colorRes) { titleColor = colorRes; return this; }
        public Builder setDescriptionTextColor(int colorRes) { descriptionColor = colorRes; return this; }
        public Builder setHint(String hint) { this.hint = hint; return this; }
        public Builder setHintTextColor(int colorRes) { hintColor = colorRes; return this; }
        public Builder setCommentTextColor(int colorRes) { commentColor = colorRes; return this; }
        public Builder setCommentBackgroundColor(int colorRes) { commentBackground = colorRes; return this; }
        public Builder setWindowAnimation(int styleRes) { animation = styleRes; return this; }
        public Builder setCancelable(boolean cancelable) { this.cancelable = cancelable; return this; }
        public Builder setCanceledOnTouchOutside(boolean cancel) { canceledOnTouchOutside = cancel; return this; }

        public AppRatingDialog create(FragmentActivity activity) {
            RatingDialogListener listener = (RatingDialogListener) activity;
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            TextView titleView = text(activity, layout, title, titleColor);
            titleView.setTextSize(20);
            text(activity, layout, description, descriptionColor);
            RatingBar stars = new RatingBar(activity);
            stars.setNumStars(5);
            stars.setStepSize(1);
            stars.setRating(rating);
            stars.setProgressTintList(ColorStateList.valueOf(activity.getColor(starColor)));
            layout.addView(stars, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            TextView note = text(activity, layout, noteFor(rating), noteColor);
            stars.setOnRatingBarChangeListener((bar, value, fromUser) -> note.setText(noteFor((int) value)));
            EditText commentView = new EditText(activity);
            commentView.setText(comment);
            commentView.setHint(hint);
            commentView.setHintTextColor(activity.getColor(hintColor));
            commentView.setTextColor(activity.getColor(commentColor));
            commentView.setBackgroundColor(activity.getColor(commentBackground));
            if (commentEnabled) layout.addView(commentView);
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setView(layout)
                    .setPositiveButton(positive, (d, w) -> listener.onPositiveButtonClicked((int) stars.getRating(), commentView.getText().toString()))
                    .setNegativeButton(negative, (d, w) -> listener.onNegativeButtonClicked())
                    .setNeutralButton(neutral, (d, w) -> listener.onNeutralButtonClicked())
                    .setCancelable(cancelable)
                    .create();
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            dialog.getWindow().setWindowAnimations(animation);
            return new AppRatingDialog(dialog);
        }

        private String noteFor(int stars) {
            return stars > 0 && notes != null && stars <= notes.size() ? notes.get(stars - 1) : "";
        }

        private static TextView text(FragmentActivity activity, LinearLayout layout, String value, int colorRes) {
            TextView view = new TextView(activity);
            view.setText(value);
            view.setTextColor(activity.getColor(colorRes));
            layout.addView(view);
            return view;
        }
    }
}
