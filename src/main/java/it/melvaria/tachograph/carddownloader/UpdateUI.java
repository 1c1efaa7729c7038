/*
 * Applies view and log updates on the Activity's UI thread, so background code such as the card
 * reader's listener can drive the screen. Each method wraps one change in a Runnable passed to
 * runOnUiThread. The change runs immediately if the caller is already on the UI thread, and is
 * queued otherwise. Arguments are captured as finals, so later changes by the caller don't alter a
 * queued update.
 */
package it.melvaria.tachograph.carddownloader;

import android.app.Activity;
import android.view.View;

class UpdateUI {
    private Activity activity;

    UpdateUI(final Activity activity) {
        this.activity = activity;
    }

    void setEnabled(final View view, final boolean enabled) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(enabled);
            }
        });
    }

    void log(final LogViewer logViewer, final byte level, final String logText) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logViewer.logLevel(logText, level);
            }
        });
    }

    void log(final LogViewer logViewer, final byte level, final String logText, final Throwable throwable) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logViewer.logLevel(logText, level, throwable);
            }
        });
    }

    void logViewerClear(final LogViewer logViewer) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logViewer.clear();
            }
        });
    }

    void setVisibility(final View view, final int newVisibility) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(newVisibility);
            }
        });
    }

    /**
     * The value is compared first, so an unchanged maximum skips the setMax call.
     */
    public void setMax(final ArcProgress progressBar, final int max) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressBar.getMax() != max)
                    progressBar.setMax(max);
            }
        });
    }

    /**
     * The progress bar is touched only when the new value differs from the current one.
     */
    void setProgress(final ArcProgress progressBar, final int progress) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressBar.getProgress() != progress)
                    progressBar.setProgress(progress);
            }
        });
    }
}
