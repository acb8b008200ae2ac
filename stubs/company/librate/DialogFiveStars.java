/*
 * Stand-in for the outside rate dialog company.librate.DialogFiveStars, which no registry here
 * serves. It shows five stars: 4 or 5 open the app's store page, fewer an email to the feedback
 * address; a rating is remembered, so isRate() stays true. With finish on, the activity ends
 * when the dialog closes.
 */
package company.librate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.RatingBar;

public class DialogFiveStars {
    private static final String KEY_RATED = "rated";

    private final Context context;
    private final String feedbackEmail;
    private final SharedPreferences preferences;
    private boolean finish = true;

    public DialogFiveStars(Context context, String feedbackEmail) {
        this.context = context;
        this.feedbackEmail = feedbackEmail;
        preferences = context.getSharedPreferences("librate", Context.MODE_PRIVATE);
    }

    public boolean isRate() {
        return preferences.getBoolean(KEY_RATED, false);
    }

    public void setFinish(Boolean finish) {
        this.finish = finish;
    }

    public void show() {
        RatingBar ratingBar = new RatingBar(context);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1);
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("Rate this app")
                .setView(ratingBar)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (finish && context instanceof Activity) {
                            ((Activity) context).finish();
                        }
                    }
                })
                .create();
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
                preferences.edit().putBoolean(KEY_RATED, true).apply();
                Intent intent = rating >= 4
                        ? new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()))
                        : new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + feedbackEmail));
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // Nothing here handles the link; the rating still counts.
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
