package uk.co.peldevik.widgets;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.privora.paradise.R;
import com.squareup.picasso.Picasso;

import org.apache.commons.lang.StringEscapeUtils;

import uk.co.peldevik.curators.UICurator;
import uk.co.peldevik.ext.RequestCodes;

/**
 * A dialog showing a user's image, with Report, Save and Copy buttons as allowed and a Close
 * button.
 */
public class UserImageView {
    private final AppCompatActivity ctx;
    private final String url;
    private ImageView imageView;
    public Dialog dialog;

    /**
     * The dialog and image view are built on the UI thread. Called from the UI thread they exist
     * when the constructor returns; from another thread they are assigned once the posted runnable
     * has run.
     *
     * @param ctx         the activity showing the dialog
     * @param url         the image to show
     * @param originalUrl sent with a report
     * @param context     where the image was seen, sent with a report
     * @param allowReport show the Report button
     * @param allowSave   show the Save button
     * @param allowCopy   show the Copy button
     * @param ui          the curator whose right pane receives reports
     */
    public UserImageView(final AppCompatActivity ctx, final String url, final String originalUrl, final String context,
                         final boolean allowReport, final boolean allowSave, final boolean allowCopy, final UICurator ui) {
        this.ctx = ctx;
        this.url = url;

        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog = new Dialog(ctx, R.style.ThemeDialogCustom);
                dialog.setCancelable(true);

                LinearLayout layout = new LinearLayout(ctx);
                layout.setOrientation(LinearLayout.VERTICAL);

                imageView = new ImageView(ctx);
                imageView.setAdjustViewBounds(true);
                layout.addView(imageView, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                Picasso.with(ctx).load(url).into(imageView);

                if (allowReport) {
                    addButton(layout, "Report", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each value sits inside a single-quoted JavaScript string, so all are
                            // escaped.
                            ui.sendJavascript("javascript:CoOpPanel.receiveNativeEvent('report_image', '"
                                    + StringEscapeUtils.escapeJavaScript(url) + "', '"
                                    + StringEscapeUtils.escapeJavaScript(originalUrl) + "', '"
                                    + StringEscapeUtils.escapeJavaScript(context) + "');", UICurator.PaneReference.RIGHT);
                            dialog.dismiss();
                        }
                    });
                }
                if (allowSave) {
                    addButton(layout, "Save", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Without the permission the request goes out and EnhancedActivity
                            // calls saveImage once it is granted.
                            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(ctx,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        RequestCodes.IMGUR_HELPER);
                            } else {
                                saveImage();
                            }
                        }
                    });
                }
                if (allowCopy) {
                    addButton(layout, "Copy", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                            clipboard.setPrimaryClip(ClipData.newPlainText("Image URL", url));
                        }
                    });
                }
                addButton(layout, "Close", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.setContentView(layout);
            }
        });
    }

    public void show() {
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });
    }

    /**
     * Stores the shown image in the device's pictures. Nothing is stored while the image has not
     * loaded.
     */
    public void saveImage() {
        Drawable drawable = imageView.getDrawable();
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            MediaStore.Images.Media.insertImage(ctx.getContentResolver(), bitmap, "Image", url);
        }
    }

    private void addButton(LinearLayout layout, String text, View.OnClickListener listener) {
        Button button = new Button(ctx);
        button.setText(text);
        button.setOnClickListener(listener);
        layout.addView(button, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }
}
