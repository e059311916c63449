/*
 * Runs a dialog that gets an image and hands its URL, wrapped in [img] tags, to the UI curator.
 * The user either types a remote URL or picks a local image, which is uploaded to the app's API
 * endpoint. The constructor builds a ViewAnimator with three children in fixed order: source
 * selection (0), URL entry (1) and upload spinner (2), and later code addresses them by index.
 * Picking a local file goes out through startActivityForResult, and the caller must pass the
 * returned Uri to receiveImageURI, which uploads on a background thread and posts UI changes back.
 */
package uk.co.peldevik.widgets;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.privora.paradise.GPAppActivity;
import com.privora.paradise.R;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.Okio;

import uk.co.peldevik.cordova.plugins.utilities.ObservableInputStreamRequestBody;
import uk.co.peldevik.curators.UICurator;
import uk.co.peldevik.ext.EnhancedActivity;
import uk.co.peldevik.ext.RequestCodes;
import org.apache.commons.lang.StringEscapeUtils;

public class ImgurHelper {
    /**
     * "native" sends the result to the extended input; any other value sends it as JavaScript to
     * the right pane.
     */
    private String returnMode;
    private ViewAnimator viewAnimator;
    /**
     * Assigned inside a runOnUiThread runnable, so it stays null until that runnable has run.
     */
    public Dialog dialog;

    public ImgurHelper (final AppCompatActivity ctx, final UICurator ui, String mode) {
        returnMode = mode;

        // All views are built on the UI thread; if the constructor is called off that thread it
        // can return before dialog and viewAnimator exist.
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog = new Dialog(ctx, R.style.ThemeDialogCustom);
                // Cancelable at first; receiveImageURI turns this off while an upload runs.
                dialog.setCancelable(true);

                viewAnimator = new ViewAnimator(ctx);
                // Makes the first child fade in as well, not only later swaps.
                viewAnimator.setAnimateFirstView(true);

                AlphaAnimation fadeInAnim = new AlphaAnimation(0,1);
                fadeInAnim.setDuration(300);
                viewAnimator.setInAnimation(fadeInAnim);

                AlphaAnimation fadeOutAnim = new AlphaAnimation(1,0);
                fadeOutAnim.setDuration(300);
                viewAnimator.setOutAnimation(fadeOutAnim);

                dialog.setContentView(viewAnimator);

                // Every way of closing (cancel, insert, finished upload) triggers this and clears
                // ui.imgurHelper, so the curator drops this helper.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        ui.imgurHelper = null;
                    }
                });

                // ------ SOURCE SELECTION VIEW

                LinearLayout v_sourceSelect = (LinearLayout) ctx.getLayoutInflater().inflate(R.layout.imgur_source_select, viewAnimator, false);
                Button b_sourceSelectRemote = v_sourceSelect.findViewById(R.id.imgur_source_remote);
                Button b_sourceSelectLocal = v_sourceSelect.findViewById(R.id.imgur_source_local);
                Button b_sourceSelectCancel = v_sourceSelect.findViewById(R.id.imgur_source_cancel);

                b_sourceSelectCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                b_sourceSelectRemote.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Index 1 is the URL entry view added below.
                        viewAnimator.setDisplayedChild(1);
                    }
                });
                b_sourceSelectLocal.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        // The picked image comes back to ctx as an activity result with request
                        // code IMGUR_HELPER.
                        ctx.startActivityForResult(intent, RequestCodes.IMGUR_HELPER);
                    }
                });

                // Emptied first so the three views land at exactly indexes 0, 1 and 2.
                viewAnimator.removeAllViews();
                viewAnimator.addView(v_sourceSelect, 0);

                // ------ REMOTE VIEW

                LinearLayout v_remote = (LinearLayout) ctx.getLayoutInflater().inflate(R.layout.imgur_remote, viewAnimator, false);
                Button b_remoteCancel = v_remote.findViewById(R.id.imgur_remote_cancel);
                Button b_remoteInsert = v_remote.findViewById(R.id.imgur_remote_insert);
                final EditText t_remoteURL = v_remote.findViewById(R.id.imgur_remote_url);

                b_remoteCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Returns to the source selection view at index 0.
                        viewAnimator.setDisplayedChild(0);
                    }
                });
                b_remoteInsert.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The typed text is passed as is; an empty field gives "[img][/img]".
                        finish(ctx, ui, t_remoteURL.getText().toString());
                        dialog.dismiss();
                    }
                });

                viewAnimator.addView(v_remote, 1);

                // ------ LOADING SPINNER VIEW

                RelativeLayout v_spinner = (RelativeLayout) ctx.getLayoutInflater().inflate(R.layout.imgur_remote_spinner, viewAnimator, false);
                // Index 2 is the spinner that receiveImageURI looks up with getChildAt(2).
                viewAnimator.addView(v_spinner, 2);
            }
        });
    }

    /**
     * Posted to the UI thread after the constructor's runnable, so dialog is set by the time this
     * runs.
     */
    public void show(final AppCompatActivity ctx) {
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });
    }

    /**
     * Posted like show, so it also runs after the constructor's setup.
     */
    public void hide(final AppCompatActivity ctx) {
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        });
    }

    /**
     * Changes dialog and views directly before starting its thread, so it must be called on the UI
     * thread. A null uri skips the upload and just returns the dialog to the selection view, with
     * no alert.
     */
    public void receiveImageURI(final EnhancedActivity activity, final Uri uri, final UICurator ui) {
        // Show spinner screen
        dialog.setCancelable(false);
        // Shows the spinner and blocks cancelling so the dialog cannot be closed mid-upload.
        viewAnimator.setDisplayedChild(2);

        // Restores the selection view and cancelling; posted at the end of every path except a
        // successful upload, which returns before it.
        Runnable swapRunnable = new Runnable() {
            @Override
            public void run() {
                viewAnimator.setDisplayedChild(0);
                dialog.setCancelable(true);
            }
        };

        // Found once here on the UI thread; the background thread only touches them inside
        // runOnUiThread.
        final ProgressWheel spinner = viewAnimator.getChildAt(2).findViewById(R.id.imgur_remote_spinner);
        final TextView spinnerText = viewAnimator.getChildAt(2).findViewById(R.id.imgur_remote_text);

        // The network call blocks, so it runs on a separate thread, not the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts true and is cleared only for a null stream or a non-success HTTP status;
                // those paths reset quietly, while exceptions and a "<0>" body show the alert.
                boolean hasError = true;

                if (uri != null) {
                    try {
                        InputStream input = activity.getContentResolver().openInputStream(uri);
                        if (input != null) {

                            // The image is read whole, as available() need not be the stream's
                            // size. Progress is computed as bytes sent divided by this size.
                            final byte[] image = Okio.buffer(Okio.source(input)).readByteArray();
                            input.close();
                            final int size = image.length;

                            MultipartBody reqBody = new MultipartBody.Builder()
                                    .setType(MultipartBody.FORM)
                                    .addFormDataPart("userfile", "filename", new ObservableInputStreamRequestBody(new ByteArrayInputStream(image), MediaType.parse("application/octet-stream"), size, new ObservableInputStreamRequestBody.ProgressListener() {
                                        // Last fraction pushed to the UI, used to throttle
                                        // updates.
                                        private float runningPercentage = 0F;

                                            @Override
                                            public void transferred(long num) {
                                                // num = amount transferred
                                                // size = total size

                                                final float percentage = ((float)num) / ((float)size);

                                                // Posts on the first callback, on each rise of at
                                                // least one percentage point, and on completion.
                                                // Example with size 1,000,000: num 5,000 gives 0.005
                                                // and posts; 12,000 gives 0.012, only 0.007 more,
                                                // and is skipped; 20,000 gives 0.02 and posts.
                                                if (runningPercentage == 0 || percentage - runningPercentage >= 0.01 || percentage >= 1) {
                                                    runningPercentage = percentage;
                                                    activity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Shows a rounded whole percent, for example 0.456
                                                            // as "46%".
                                                            spinnerText.setText(Math.round(percentage * 100) +"%");

                                                            // Once every byte is sent the wheel spins instead of
                                                            // showing a fill level while the server responds.
                                                            if (percentage >= 1)
                                                                spinner.spin();
                                                            else
                                                                spinner.setProgress(percentage);
                                                        }
                                                    });
                                                }
                                            }
                                        })
                                    ).build();

                            // Adds the current time in milliseconds so each upload URL differs.
                            String url = "https://" + GPAppActivity.API_ENDPOINT +"/imgur_upload?_="+ System.currentTimeMillis();
                            Request request = new Request.Builder()
                                    .url(url)
                                    .post(reqBody)
                                    .addHeader("Cookie", CookieManager.getInstance().getCookie(url))
                                    .build();

                            // No automatic retry, so a failed upload is not re-sent; a write
                            // taking over 30 seconds ends in a SocketTimeoutException.
                            OkHttpClient client = new OkHttpClient.Builder()
                                    .retryOnConnectionFailure(false)
                                    .writeTimeout(30, TimeUnit.SECONDS)
                                    .build();

                            // Blocks this background thread until the response arrives.
                            Response response = client.newCall(request).execute();

                            if (response.isSuccessful()) {
                                String body = response.body().string();
                                // A "<0>" body means failure: it falls through with hasError still
                                // true and the alert shows.
                                if (!body.equals("<0>")) {
                                    // Runs on this background thread, whereas the remote URL path
                                    // calls finish on the UI thread.
                                    finish(activity, ui, body);
                                    Runnable dismissRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            dialog.dismiss();
                                        }
                                    };
                                    activity.runOnUiThread(dismissRunnable);
                                    // Returning here skips swapRunnable, since the dialog is
                                    // closed rather than reset.
                                    return;
                                }
                            } else {
                                // A non-success status resets the dialog with no alert.
                                hasError = false;
                                response.close();
                            }
                        } else {
                            hasError = false;
                        }
                    } catch (SSLException | SocketTimeoutException ignored) {

                    } catch (Exception e) {
                        // Other exceptions are reported; SSL errors and timeouts skip reporting,
                        // but in both cases hasError stays true and the alert shows.
                        GPAppActivity.reportException(e);
                    }

                    if (hasError) {
                        Runnable errorRunnable = new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(activity)
                                        .setMessage("A problem occurred while uploading your image, please try again")
                                        .setTitle("Error")
                                        .setNeutralButton("Close", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .create()
                                        .show();
                            }
                        };
                        activity.runOnUiThread(errorRunnable);
                    }
                }

                // Runs after any alert is posted and returns the dialog to the selection view,
                // cancelable again.
                activity.runOnUiThread(swapRunnable);
            }
        }).start();
    }

    /**
     * In native mode the tag goes to the extended input; otherwise the URL is escaped with
     * escapeJavaScript so quotes in it cannot break the single-quoted string passed to
     * CoOpPanel.receiveNativeEvent.
     */
    private void finish (AppCompatActivity ctx, UICurator ui, String URL) {
        if (returnMode.equals("native"))
            ui.appendToExtendedInput(ctx, "[img]" +URL +"[/img]");
        else
            ui.sendJavascript("javascript:CoOpPanel.receiveNativeEvent('image_return', '[img]"+ StringEscapeUtils.escapeJavaScript(URL) +"[/img]');", UICurator.PaneReference.RIGHT);
    }
}
