package com.briberia.mobile;

import android.app.AlertDialog;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Helper class for displaying web-view based legal document dialogs.
 */
final class LegalDocDialog {
    private final BaseActivity activity;
    private final int titleRes;
    private final String docFileName;
    private final int errorMessageRes;
    private final String logContext;
    private AlertDialog dialog;
    /**
     * titleChecked ensures only the first non-empty title is examined. errorDialogOpened limits
     * the error dialog to one showing when several failure callbacks fire.
     */
    private boolean titleChecked = false;
    private boolean errorDialogOpened = false;

    /**
     * Constructor.
     *
     * @param activity        the activity this dialog is running on
     * @param titleRes        string resource id for the dialog title
     * @param docFileName     the name of the online document file
     * @param errorMessageRes the resource string id for error message for this document on failed load
     * @param logContext      string for log messages
     */
    LegalDocDialog(BaseActivity activity, int titleRes, String docFileName, int errorMessageRes, String logContext) {
        this.activity = activity;
        this.titleRes = titleRes;
        this.docFileName = docFileName;
        this.errorMessageRes = errorMessageRes;
        this.logContext = logContext;
    }

    /**
     * Shows the web-based document dialog.
     * If the document loading fails, the error dialog is shown instead.
     */
    void show() {
        activity.logWarn(logContext + " open");
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setTitle(titleRes);

        final WebView wv = new WebView(activity);

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links load in the same WebView, so navigation stays inside the dialog.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The title is checked from both onPageFinished and onReceivedTitle, because
                // either may deliver it first; checkTitle ignores repeats.
                checkTitle(view.getTitle());
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a failed document fails the dialog; a failed image or script is logged only.
                if (request.isForMainFrame()) {
                    onLoadingError();
                }
                activity.logWarn(logContext + " load error: code " + error.getErrorCode() + ", url: " + request.getUrl() + " description: " + error.getDescription());
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                activity.showSslErrorDialog(handler, error, logContext, null);
            }
        });

        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                checkTitle(title);
            }
        });

        dialogBuilder.setView(wv);
        dialogBuilder.setNegativeButton(R.string.close_button_text, (dlg, which) -> dlg.dismiss());

        // The timestamp parameter makes the request bypass cached copies of the page

        wv.loadUrl("https://www.cardstudio.example/mobile/tablic40/" + activity.getString(R.string.locale_folder) + "/" + docFileName + "?refresher=" + System.currentTimeMillis());
        // The shown dialog is kept so onLoadingError can dismiss it.
        dialog = dialogBuilder.show();
    }

    private void checkTitle(String title) {
        if (!titleChecked && title != null && !title.isEmpty()) {
            titleChecked = true;
            // A title containing "found" or "available", ignoring case, counts as a failed load.
            // Examples are a "Not Found" or "Service Unavailable" page.
            if (title.toLowerCase().contains("found") || title.toLowerCase().contains("available")) {
                onLoadingError();
                activity.logWarn(logContext + " load title check failed: " + title);
            }
        }
    }

    private void onLoadingError() {
        if (errorDialogOpened) {
            return;
        }
        errorDialogOpened = true;
        // The document dialog is closed before the error dialog is shown in its place.
        dialog.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(errorMessageRes);
        builder.setNegativeButton(R.string.close_button_text, (dlg, which) -> {
            dlg.dismiss();
        });
        builder.show();
    }
}
