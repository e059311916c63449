/*
 * Builds and drives a sliding tutorial drawer attached to the activity's root layout, with header
 * and footer text, a checklist of starred entries and a continue button. Each public method except
 * setPluginReference and isVisible posts its view work to the UI thread. The view fields are set
 * only after the constructor's own runnable has run there. The checklist map, keyed by item id, is
 * the shared state: setChecklist adds or updates an entry, then checkProgress enables the button
 * only when every entry is checked. A button press sends a script to the web view through the
 * stored Cordova plugin, and opening or closing the drawer disables or re-enables the UI curator's
 * right pane.
 */
package uk.co.peldevik.curators;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.privora.paradise.R;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CordovaPlugin;

import uk.co.peldevik.ext.EnhancedActivity;
import uk.co.peldevik.util.Side;
import uk.co.peldevik.widgets.SlidingTray;

public class TutorialCurator {
	
	private TextView headerText,
		    		 footerText;
	
	private SlidingTray drawer;
	private LinearLayout progressContainer;
	private Button progressButton;
	private ImageView drawerHandle;
	private DisplayMetrics metrics;
	/**
	 * Maps each id to a vertical row whose child 0 is the CheckedTextView and whose child 1 is the
	 * description.
	 */
	private Map<Integer,LinearLayout> checkboxes = new HashMap<Integer,LinearLayout>();
	
	/**
	 * Null until setPluginReference is called, and button presses are ignored while it is null.
	 */
	private CordovaPlugin _pluginReference = null;
	
	public TutorialCurator(final EnhancedActivity enhancedActivity) {
		enhancedActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LayoutInflater mInflater = (LayoutInflater) enhancedActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    drawer = (SlidingTray) mInflater.inflate(R.layout.drawer, null);
			    drawer.setOrientation(LinearLayout.HORIZONTAL);
			    drawer.setHandlePosition(Side.CENTER);
			    // These metrics are captured once here, and dpToPx depends on them.
			    metrics = new DisplayMetrics();
			    enhancedActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
				((ViewGroup) enhancedActivity.findViewById(R.id.rootLayout)).addView(drawer);
				// Giving child 1 a click listener makes it clickable, so taps on the tray content
				// are consumed there.
				drawer.getChildAt(1).setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View v) { } });
				headerText = enhancedActivity.findViewById(R.id.drawertoptext);
				footerText = enhancedActivity.findViewById(R.id.drawerbottomtext);
				progressContainer = enhancedActivity.findViewById(R.id.drawerchecklist);
				progressButton = enhancedActivity.findViewById(R.id.drawerprogressbutton);
				// Child 0 is the handle image, which grabAttention highlights and opening the
				// drawer resets.
				drawerHandle = (ImageView) drawer.getChildAt(0);
				progressButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The button disables itself with "Loading" before sending, so repeat
						// presses are ignored until something sets the button state again.
						if(v.isEnabled() && TutorialCurator.this._pluginReference != null){
							setButtonState(enhancedActivity, false, true, "Loading");
							String ui_dnd_tutorial_js = "if(typeof ui.dnd_tutorial != 'undefined'){ui.dnd_tutorial.receiveButtonPress();}";
							TutorialCurator.this._pluginReference.webView.sendJavascript(ui_dnd_tutorial_js);
						}
					}
				});
				drawer.setOnDrawerOpenListener(new SlidingTray.OnDrawerOpenListener() {
					@Override
					public void onDrawerOpened() {
						enhancedActivity.getUICurator().disableRightPane();
						Runnable layout = new Runnable() {
							@Override
							public void run() {
								
								// Opening the drawer swaps the highlighted bar_on image back to
								// bar.
								drawerHandle.setImageResource(R.drawable.bar);
								
							}
						};
						enhancedActivity.runOnUiThread(layout);
					}
				});
				drawer.setOnDrawerCloseListener(new SlidingTray.OnDrawerCloseListener() {
					@Override
					public void onDrawerClosed() {
						enhancedActivity.getUICurator().enableRightPane();
					}
				});
			}
		});
	}
	
	public void setPluginReference(CordovaPlugin pluginReference){
		this._pluginReference = pluginReference;
	}
	
	public void hide(AppCompatActivity ctx){
		ctx.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// INVISIBLE keeps the drawer's layout space. The call does nothing if the drawer
				// is already hidden.
				if(drawer.getVisibility() == LinearLayout.VISIBLE){
					drawer.setVisibility(LinearLayout.INVISIBLE);
				}
			}
		});
	}
	
	public void show(AppCompatActivity ctx){
		ctx.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(drawer.getVisibility() != LinearLayout.VISIBLE){
					drawer.setVisibility(LinearLayout.VISIBLE);
				}
			}
		});
	}
	
	public void setHeader(AppCompatActivity ctx, final String text){
		ctx.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				headerText.setText(text);
			}
		});
	}
	
	public void setFooter(AppCompatActivity ctx, final String text){
		ctx.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				footerText.setText(text);
			}
		});
	}
	
	public void clearChecklist(AppCompatActivity ctx){
		ctx.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressContainer.removeAllViews();
				checkboxes.clear();
			}
		});
	}
	
	public void setButtonState(AppCompatActivity ctx, final Boolean enabled, final Boolean visible, final String text){
		ctx.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressButton.setEnabled(enabled);
				progressButton.setText(text);
				// GONE removes the button from the layout, so it takes no space.
				if(visible){
					progressButton.setVisibility(LinearLayout.VISIBLE);
				}else{
					progressButton.setVisibility(LinearLayout.GONE);
				}
			}
		});
	}
	
	public void grabAttention(AppCompatActivity ctx){
		ctx.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				drawerHandle.setImageResource(R.drawable.bar_on);
			}
		});
	}
	
	public void setChecklist(final AppCompatActivity ctx, final int id, final String title, final String description, final boolean complete){
		ctx.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The first call for an id builds its row. Later calls update only the title and
				// star, so the description stays as first given.
				if(!checkboxes.containsKey(id)){
					constructCheckbox(ctx, id, title, description, complete);
				}else{
					LinearLayout parent = checkboxes.get(id);
					CheckedTextView chk = (CheckedTextView)(parent.getChildAt(0));
					chk.setText(title);
					chk.setChecked(complete);
					if(complete){
						chk.setCheckMarkDrawable(android.R.drawable.btn_star_big_on);
					}else{
						chk.setCheckMarkDrawable(android.R.drawable.btn_star_big_off);
					}
				}
				// runOnUiThread runs at once when already on the UI thread, so a row built just
				// above is already in the map here.
				checkProgress(ctx);
			}
		});
	}
	
	public boolean isVisible(){
		return drawer.getVisibility() == LinearLayout.VISIBLE;
	}
	
	private boolean checkProgress(final AppCompatActivity ctx){
		// For example, with entry 1 checked and entry 2 not, the button is hidden and disabled.
		// With both checked it is visible and enabled, and with an empty map it is enabled too.
		for(Map.Entry<Integer, LinearLayout> q : checkboxes.entrySet()){
			if(!((CheckedTextView)(q.getValue().getChildAt(0))).isChecked()){
				setButtonState(ctx, false, false, "Continue");
				return false;
			}
		}
		setButtonState(ctx, true, true, "Continue");
		return true;
    }
	
	private void constructCheckbox(final AppCompatActivity ctx, final int id, final String title, final String description, final boolean complete){
		ctx.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LinearLayout parentll;
				LinearLayout.LayoutParams ll;
				CheckedTextView checkBox;
				TextView descriptionTextPlaceholder;
				
				parentll = new LinearLayout(ctx);
				parentll.setOrientation(LinearLayout.VERTICAL);
				
				checkBox = new CheckedTextView(ctx);
				checkBox.setId(id);
				checkBox.setText(title);
				checkBox.setChecked(complete);
				if(complete){
					checkBox.setCheckMarkDrawable(android.R.drawable.btn_star_big_on);
				}else{
					checkBox.setCheckMarkDrawable(android.R.drawable.btn_star_big_off);
				}
				ll = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT);
				// Margins are in dp. For example, 10 at density 2.0 gives 20 px.
				ll.setMargins(dpToPx(10), 0, dpToPx(25), 0);
				checkBox.setLayoutParams(ll);
				
				parentll.addView(checkBox);
				
				ll = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 
						LinearLayout.LayoutParams.WRAP_CONTENT);
				ll.setMargins(dpToPx(10), 0, dpToPx(25), dpToPx(10));
				descriptionTextPlaceholder = new TextView(ctx);
				descriptionTextPlaceholder.setText(description);
				descriptionTextPlaceholder.setLayoutParams(ll);
				
				parentll.addView(descriptionTextPlaceholder);
				
				progressContainer.addView(parentll);
				checkboxes.put(id, parentll);
			}
		});
	}
	
	/**
	 * The cast truncates, so 25 dp at density 1.5 gives 37.5 and becomes 37 px.
	 */
	private int dpToPx(int dp){
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
	}
	
}
