/*
 * Handles three dialog actions sent from page JavaScript through execute: a text prompt, a captcha
 * image the user taps, and a modal with up to two input fields. Each action builds an AlertDialog
 * on the activity's UI thread and answers the Cordova callback when the user confirms, cancels or
 * dismisses it. Argument errors become error code 0. The prompt and captcha report cancellation
 * through success with a false flag, while the modal answers error 0 on Cancel and an object of
 * both field values otherwise.
 */
package uk.co.peldevik.cordova.plugins.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.privora.paradise.GPAppActivity;
import com.privora.paradise.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.net.URL;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.peldevik.util.GPUtil;

/**
 * DialogPlugin is a plugin that is responsible for showing
 * different dialogs throughout the gangster paradise apps.
 */
public class DialogPlugin extends CordovaPlugin {
    /**
     * Dispatches on the action name; any other name sends no callback answer and still returns
     * true. Any exception while reading arguments, such as a missing index, a wrong type or a
     * malformed captcha URL, becomes error code 0.
     */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        try {
            if(action.equals("Prompt")) {
                // Arguments in order: message, OK label, Cancel label, initial text, and whether
                // to mask the input as a password.
                this.prompt(args.getString(0), args.getString(1), args.getString(2), args.getString(3), args.getBoolean(4), callbackContext);
            } else if(action.equals("Captcha")) {
                // A malformed URL string throws here, before any thread starts, and is answered
                // with error 0.
                this.showCaptcha(new URL(args.getString(0)), callbackContext);
            } else if(action.equals("ModalInput")) {
                // The first argument is an array of two field configuration objects, one per text
                // field, read by ModalInput.show.
                JSONArray configuration = args.getJSONArray(0);
                ModalInput modal = new ModalInput(configuration, callbackContext);
                modal.show();
            }
        } catch (Exception e) {
            callbackContext.error(0);
        }
        return true;
    }

    /**
     * The lock is held only while the runnable is posted; the dialog is built and shown later on
     * the UI thread, so each call shows its own prompt.
     */
    public synchronized void prompt(final String message, final String okButton, final String cancelButton, final String initialText, final Boolean password, final CallbackContext callbackContext)  {
        final AppCompatActivity context = cordova.getActivity();
        context.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder dialog = new AlertDialog.Builder( context, R.style.AppDialogTheme );
        		RelativeLayout promptLayout = (RelativeLayout)context.getLayoutInflater().inflate(R.layout.androidprompt, null);
        		TextView promptMessage = promptLayout.findViewById(R.id.androidPromptLabel);
        		final EditText promptText = promptLayout.findViewById(R.id.androidPromptInput);
        		promptMessage.setText(message);

        		dialog.setCancelable(true);
        		promptText.setSingleLine(true);
        		promptText.setText(initialText);
                if(password) {
                    // Class text with the password variation and no suggestions turns off the
                    // keyboard's suggestion strip; the transformation method is what hides the
                    // typed characters.
                    promptText.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD
                            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    promptText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // The cursor goes to the end of the existing text so that typing appends to it
                // (after the password setup, which puts the cursor back at the start).
                // Empty initial text skips this.
                if(initialText.length() > 0) {
                    promptText.setSelection(initialText.length());
                }

                dialog.setView(promptLayout);
                // OK replies {reply: true, message: text}, and cancel, back or an outside touch
                // replies {reply: false}. All succeed rather than error, so callers must read
                // "reply".
                dialog.setPositiveButton(okButton,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Reads the field at the moment OK is pressed, so the reply carries
                            // whatever the user left there, including an empty string.
                            String message = promptText.getText().toString();
                            JSONObject response = new JSONObject();
                            try {
                                response.put( "reply", true );
                                response.put( "message", message );
                                callbackContext.success(response);
                            } catch (JSONException e) {
                                callbackContext.error(0);
                            }
                        dialog.dismiss();
                        }
                    }
                );
                // Kept in a variable so the cancel listener below can give back, outside touch and
                // the Cancel button the same reply.
                final DialogInterface.OnClickListener cancelListener =
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            JSONObject response = new JSONObject();
                            try {
                                response.put( "reply", false );
                                callbackContext.success(response);
                            } catch (JSONException e) {
                                callbackContext.error(0);
                            }
                        dialog.dismiss();
                        }
                    };
                dialog.setNegativeButton( cancelButton, cancelListener );
                // Back and an outside touch answer as Cancel does.
                dialog.setOnCancelListener(d -> cancelListener.onClick(d, DialogInterface.BUTTON_NEGATIVE));
                // Show the dialog as normal
                AlertDialog dlg = dialog.create();
                // Asks for the soft keyboard as soon as the dialog window takes focus, so the user
                // can type without first tapping the field.
                dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                dlg.show();
            }
        });
    }
    
    /**
     * 		CAPTCHA SHOWING PLUGIN
     */
    
    public synchronized void showCaptcha(final URL captchaURL, final CallbackContext callbackContext)
    {
        // Starts a thread whose only work is to post the dialog to the UI thread in renderCaptcha;
        // this method returns at once and the answer arrives later through the callback.
        new Thread(new Runnable()
        {
            public void run()
            {
                renderCaptcha(captchaURL, callbackContext);
            }
        }).start();
    }
    
    /**
     * Renders a captcha dialog model. This also owns the top ImageView which is loaded
     * using Picasso.
     * 
     * We're on a thread at this point so you should be mindful.
     */
    private synchronized void renderCaptcha(final URL captchaURL, final CallbackContext callbackContext)
    {
        final Activity context = this.cordova.getActivity();
        context.runOnUiThread(new Runnable()
        {
            // We'll be storing the return data from the user here, we'll pick it up
            // to finish off the dialog
            String return_data = "";
            
            // Fields of this anonymous runnable are shared by the touch and dismiss listeners
            // created inside run, which is how the tapped coordinates reach the dismiss handler.
            public void run()
            {
                // Draw up the dialog
                AlertDialog.Builder dialog = new AlertDialog.Builder( context, R.style.AppDialogTheme );
                dialog.setCancelable( true );
                
                // Set up the layout
                RelativeLayout view = (RelativeLayout)context.getLayoutInflater().inflate(R.layout.captcha, null);
                final ImageView captchaDisplay = view.findViewById(R.id.captchaDisplay);
                final ProgressBar captchaProgress = view.findViewById(R.id.captchaProgress);
                final TextView captchaStatus = view.findViewById(R.id.captchaStatus);
                captchaStatus.setText("Loading Captcha...");
                
                // Now we can load the captcha!
                Picasso.with( context ).load( captchaURL.toString() ).into(captchaDisplay, new Callback() {
                    // On a failed load the spinner hides and the status text turns into an error
                    // message; the dialog stays open.
                    public void onError()
                    {
                        captchaProgress.setVisibility(View.GONE);
                        captchaStatus.setText("Error loading Captcha.");
                    }
                    // On success both the spinner and the status text are hidden, so only the
                    // image shows.
                    public void onSuccess()
                    {
                        captchaProgress.setVisibility(View.GONE);
                        captchaStatus.setVisibility(View.GONE);
                    }
                });
                // Set up the view
                dialog.setView( view );
                
                // Cancel only dismisses; the dismiss listener then answers with an empty code.
                dialog.setNegativeButton( "Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }
                );
                // Show the dialog as normal
                final AlertDialog dlg = dialog.create();
                dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                dlg.show();
                
                // Ship off the coordinates of the touch back to the javascript plugin client.
                captchaDisplay.setOnTouchListener(new View.OnTouchListener()
                {
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        // Only the finger lifting counts as a tap; returning true for every event
                        // keeps this view receiving the whole gesture through to ACTION_UP.
                        if(event.getAction() == MotionEvent.ACTION_UP) {
                            // Present the co-ordinates to the client
                            int[] data = new int[2];
                            // For example, a view at screen position (10, 200) and a helper result
                            // of {5, 8, 300, 100} give "rawX,rawY,15,208,300,100", where the first
                            // two values are floats such as 120.5.
                            int[] bitmap = GPUtil.getBitmapPositionInsideImageView((ImageView) v);
                            v.getLocationOnScreen(data);
                            // Raw touch position, bitmap position on screen and bitmap size
                            String returnValue = event.getRawX() + "," + event.getRawY() + "," + (data[0] + bitmap[0]) + "," + (data[1] + bitmap[1]) + "," + bitmap[2] + "," + bitmap[3];
                            // Must be set before dismiss, because the dismiss listener reads it to
                            // build the reply.
                            return_data = returnValue;
                            // Close the dialog
                            dlg.dismiss();
                        }
                        return true;
                    }
                });
                
                // Set the dismiss listener to return the data. Note that if the dlg was cancelled the "return_data"
                // will be an empty string, we can use this as the response flag for the user.
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    public void onDismiss(DialogInterface dialog)
                    {
                        // Respond to the javascript client with the updated captcha status
                        JSONObject response = new JSONObject();
                        try {
                            // A tap gives {response: true, code: "120.5,340.0,15,208,300,100"};
                            // Cancel, back or an outside touch gives {response: false, code: ""}.
                            response.put( "response", return_data.length() > 0 );
                            response.put( "code", return_data );
                        } catch (JSONException e) {
                            GPAppActivity.reportException(e);
                        }
                        callbackContext.success(response);
                    }
                });
            }
        });
    }

    /**
     * Holds one modal request: the two field configurations, the callback to answer, and whether
     * closing the dialog should reply with values or with an error.
     */
    private class ModalInput {

        private JSONArray configuration;
        /**
         * Starts true, so any close other than Cancel, including Done, the keyboard's done action,
         * back or an outside touch, replies with the field values; only Cancel clears it.
         */
        private boolean doesRespond = true;
        private CallbackContext callbackContext;

        public ModalInput(final JSONArray configuration, final CallbackContext callbackContext) {
            this.configuration = configuration;
            this.callbackContext = callbackContext;
        }

        /**
         * Reads both configurations and prepares the fields on the calling thread, then creates
         * and shows the dialog inside a UI thread runnable; a JSON error returns before any dialog
         * is created.
         */
        public synchronized void show()
        {
            final Activity context = DialogPlugin.this.cordova.getActivity();
            AlertDialog.Builder dialog = new AlertDialog.Builder( context, R.style.AppDialogTheme );
            dialog.setTitle("");
            dialog.setCancelable(true);

            RelativeLayout layout = (RelativeLayout)context.getLayoutInflater().inflate(R.layout.modalinput, null);
            TextView label1 = layout.findViewById(R.id.textfield1Label);
            TextView label2 = layout.findViewById(R.id.textfield2Label);
            final EditText editText1 = layout.findViewById(R.id.textfield1);
            final EditText editText2 = layout.findViewById(R.id.textfield2);

            final int focusedField;

            try {
                // Both items must exist and each needs a title; an empty title hides its label
                // instead of leaving a blank row.
                JSONObject config1 = configuration.getJSONObject(0);
                JSONObject config2 = configuration.getJSONObject(1);

                String titleLabel1 = config1.getString("title");
                String titleLabel2 = config2.getString("title");

                if(titleLabel1.length() == 0) {
                    label1.setVisibility(View.GONE);
                } else {
                    label1.setText(titleLabel1);
                }

                if(titleLabel2.length() == 0) {
                    label2.setVisibility(View.GONE);
                } else {
                    label2.setText(titleLabel2);
                }

                prepareField(config1, editText1);
                prepareField(config2, editText2);

                // Only the first configuration's isSelected is read: true focuses field 1, false
                // focuses field 2, whatever the second item holds.
                focusedField = (config1.getBoolean("isSelected"))
                        ? 1
                        : 2;

            } catch(JSONException e) {
                // A missing item or key reports error 0 without showing a dialog.
                callbackContext.error(0);
                return;
            }

            dialog.setView(layout);
            dialog.setPositiveButton("Done",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }
            );
            dialog.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing the flag before dismiss makes the dismiss listener send
                            // error 0 instead of the values.
                            doesRespond = false;
                            dialog.dismiss();
                        }
                    }
            );

            context.runOnUiThread(() -> {
                AlertDialog dlg = dialog.create();
                dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                dlg.show();
                // The dismiss listener covers every way the dialog closes, so the callback is
                // answered once for each dialog.
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dlg) {
                        if(doesRespond) {
                            finish(editText1.getText().toString(), editText2.getText().toString());
                        } else {
                            callbackContext.error(0);
                        }
                    }
                });

                // The cursor moves to the end of the focused field's prefilled value, so typing
                // appends to it.
                switch(focusedField) {
                    case 1:
                        editText1.requestFocus();
                        editText1.setSelection(editText1.getText().length());
                        break;
                    case 2:
                        editText2.requestFocus();
                        editText2.setSelection(editText2.getText().length());
                        break;
                }

                // Both fields close the dialog on the keyboard's done action, which goes through
                // the same dismiss path as the Done button.
                editText1.setOnEditorActionListener(DoneListener(dlg));
                editText2.setOnEditorActionListener(DoneListener(dlg));
            });
        }

        /**
         * Throws on a missing key for a visible field: every visible field needs type and value,
         * and a textarea also needs minLines and maxLines. A hidden field reads no other key and
         * is only set to GONE, yet finish still returns its text.
         */
        private void prepareField(JSONObject config, EditText field) throws JSONException {
            if(config.getBoolean("visible")) {
                String type = config.getString("type");

                // For example, {visible: true, type: "textarea", minLines: 3, maxLines: 6} gives a
                // box 3 to 6 lines tall with text starting at the top; any other type, such as
                // "text", gives a single line, and only "password" is masked.
                if(type.equals("textarea")) {
                    field.setSingleLine(false);
                    field.setMinLines(config.getInt("minLines"));
                    field.setMaxLines(config.getInt("maxLines"));
                    field.setGravity(Gravity.TOP);
                } else {
                    field.setMinLines(1);
                    field.setMaxLines(1);
                    field.setSingleLine(true);
                    if(type.equals("password")) {
                        field.setInputType(InputType.TYPE_CLASS_TEXT
                                | InputType.TYPE_TEXT_VARIATION_PASSWORD
                                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                        field.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                }
                field.setText(config.getString("value"));
            } else {
                field.setVisibility(View.GONE);
            }
        }

        /**
         * Replies {f1, f2} with the raw text of both fields, in field order.
         */
        private void finish(String field1Value, String field2Value) {
            JSONObject data = new JSONObject();
            try {
                data.put("f1", field1Value);
                data.put("f2", field2Value);
            } catch (JSONException e) {}

            callbackContext.success(data);
        }

        // Dismisses the dialog when the "done" editor action is triggered
        private TextView.OnEditorActionListener DoneListener(final AlertDialog dlg) {
            return new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if(actionId == EditorInfo.IME_ACTION_DONE) {
                        dlg.dismiss();
                    }
                    // Returning false leaves the editor action unconsumed, so the keyboard's own
                    // handling of it still runs.
                    return false;
                }
            };
        }
    }
}
