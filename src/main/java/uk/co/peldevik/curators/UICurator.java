/*
 * Drives a native header, footer, loading screen, input bar and sliding right pane that sit over
 * two Cordova web views. The constructor finds the views and wires their listeners inside a
 * UI-thread runnable, and most other methods dereference those views, so that runnable must have
 * run before they are called. Callers set public state fields such as title, jailed, loading, the
 * badge counts and headerButtonMode, then call renderNativeUI, which compares that state with what
 * the views already show and posts only the needed changes to the UI thread. User actions go back
 * as JavaScript strings through sendJavascript: header and tab buttons to the main pane, input and
 * settings events to the right pane.
 */
package uk.co.peldevik.curators;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.ViewPager;

import com.privora.paradise.GPAppActivity;
import com.privora.paradise.R;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebView;

import uk.co.peldevik.cordova.plugins.nativeui.NativeUIPlugin;
import org.apache.commons.lang.StringEscapeUtils;
import uk.co.peldevik.widgets.GPButton;
import uk.co.peldevik.widgets.GPTextView;
import uk.co.peldevik.widgets.ImgurHelper;
import uk.co.peldevik.widgets.RelativeLayoutState;
import uk.co.peldevik.widgets.ScreenFlashManager;
import uk.co.peldevik.widgets.ToolbarViewPagerAdapter;
import uk.co.peldevik.widgets.UserImageView;

/**
 * A UI curator contains the code for managing the UI overlay
 */
public class UICurator {
    // Members
    NativeUIPlugin _pluginListener;
    /**
     * Replaced by a new helper each time the image option or triggerImageInput is used;
     * hideNativeUI reads it to close a dialog that is still open.
     */
    public ImgurHelper imgurHelper; // Imgur helper for the call back input
    /**
     * Holds the most recent viewer built by showImageView, so hideNativeUI can dismiss its dialog
     * when the native UI is torn down.
     */
    public UserImageView userImageView;
    /**
     * Built over the glow layer in the constructor and reset by hideNativeUI.
     */
    public ScreenFlashManager screenFlashManager; // A manager for the screen overlay layer
    /**
     * Pager in the header whose pages come from tbAdapter; renderStatbar gives it a paged
     * background only when the page count is not exactly one.
     */
    public ViewPager toolbarViewPager;
    /**
     * Target of sendJavascript for PaneReference.MAIN; sendJavascript skips the call when this is
     * null.
     */
    public CordovaWebView mainPane;
    /**
     * Target of sendJavascript for PaneReference.RIGHT and of setRightPane and the blank-page load
     * in hideNativeUI.
     */
    public CordovaWebView rightPane;
    /**
     * Built with the four keys charName, credits, money and rankrep; renderStatbar rebuilds its
     * pages and renderNativeUI calls updateStrings on it at the end of each render.
     */
    public ToolbarViewPagerAdapter tbAdapter;

    // Enums
    public enum TabReference { HOME, TURF, ACTIONS, COOP }
    /**
     * Picks which web view sendJavascript writes to, and which side showPane reveals and
     * getVisiblePane reports.
     */
    public enum PaneReference { MAIN, RIGHT }
    /**
     * INDEX hides the exit and help menu items in onPrepareOptionsMenu; BLANK is the page
     * hideNativeUI loads into the right pane.
     */
    public enum PageReference { INDEX, GAME, COMMS, BLANK }
    /**
     * Chooses which header button doHeaderButtons shows; in COMMS mode the comms toggle is shown
     * with the co-op badge count.
     */
    public enum HeaderButtonType { NONE, BACK, HELP, CUSTOM, COMMS }

    // State properties
    public PageReference currentPage = PageReference.INDEX;
    /**
     * Desired header text; renderNativeUI only rewrites the title views when this differs from
     * what headerTitle currently shows.
     */
    public String title = "Home";
    /**
     * Read by renderNativeUI to decide whether the visible header buttons match; changing it has
     * no effect until the next render.
     */
    public HeaderButtonType headerButtonMode = HeaderButtonType.NONE;
    /**
     * Desired footer tab; renderNativeUI reselects the tabs when the matching button is not
     * already in the selected state.
     */
    public TabReference selectedTab = TabReference.HOME;
    /**
     * Name of the drawable last loaded for the custom button; comparing it with
     * customButtonDrawable lets renderNativeUI skip a resource lookup when the name is unchanged.
     */
    private String customButtonCurrentDrawable = "";
    /**
     * Cached drawable for customButtonCurrentDrawable, reused by renderNativeUI when the name has
     * not changed.
     */
    private Drawable customButtonCurrentDrawableReference = null;
    /**
     * Drawable resource name, not an id; renderNativeUI resolves it with getIdentifier in the
     * app's own package when CUSTOM mode needs a new icon.
     */
    public String customButtonDrawable = "";
    /**
     * When set, renderNativeUI slides the jail bars in and shows the jailed logo, and the brokenBy
     * title is not shown.
     */
    public boolean jailed = false;
    /**
     * When set, renderNativeUI shows the loading logo and runs its fade animation; clearing it
     * ends the animation and hides the logo.
     */
    public boolean loading = false;

    public String charName = "";
    public String credits = "";
    public String money = "";
    public String rank = "";
    /**
     * A non-empty value replaces the header title with this text and a key icon at the next render
     * while not jailed; the first later render that applies a changed title clears it back to
     * empty.
     */
    public String brokenBy = "";

    public Map<String, String> statbarData = new HashMap<String, String>();

    /**
     * Badge counts applied on every renderNativeUI; a value of zero or below hides the badge.
     * coopButtonBadge is also the number shown on the header comms counter.
     */
    public int homeButtonBadge = 0;
    public int actionsButtonBadge = 0;
    public int turfButtonBadge = 0;
    public int coopButtonBadge = 0;

    /**
     * The coop*ActiveState pair records the raid and OC states last applied to the co-op button,
     * while raidActive and ocActive hold the wanted states; renderNativeUI calls selectCoOpState
     * only when a pair differs.
     */
    public boolean coopRaidActiveState = false;
    public boolean coopOcActiveState = false;
    public boolean raidActive = false;
    public boolean ocActive = false;

    /**
     * True between showNativeUI and hideNativeUI; the keyboard layout listener only moves the
     * footer and padding while it is true, so a hidden native UI is left alone.
     */
    private boolean uiShouldShow = false;
    /**
     * Tracks whether the key icon is on the title views, so renderNativeUI sets or removes
     * compound drawables only on a real change.
     */
    private boolean hasKeyDrawable = false;

    // Internal components
    FrameLayout root;

    /**
     * The header is hidden and shown as one unit by hideNativeUI and showNativeUI; its width also
     * drives the comms-button threshold and the title centring.
     */
    RelativeLayout headerBar;
    /**
     * The right-hand button group; manageTitleLabelLayout uses its width as the space taken on the
     * right of the header.
     */
    LinearLayout headerBarButtons;
    LinearLayout footerBar;

    /**
     * The keyboard listener, showNativeUI and hideNativeUI set its padding so web content is not
     * covered by the header and footer bars.
     */
    LinearLayout appViewContainer;
    /**
     * Top and bottom padding in pixels read from dimension resources; the bottom one is dropped
     * while the soft keyboard is judged to be open.
     */
    int appViewPaddingTop;
    int appViewPaddingBottom;

    // Header bar components
    ImageView logoDefault;
    ImageView logoLoading;
    ImageView logoJailed;
    /**
     * Shown only in CUSTOM mode; its image is set from the drawable resolved by renderNativeUI.
     */
    ImageButton customButton;
    GPTextView headerTitle;
    /**
     * A copy of the title kept off screen; manageTitleLabelLayout measures it to learn the title's
     * natural width, which headerTitle cannot give once it is stretched between constraints.
     */
    GPTextView headerTitleHidden;
    GPButton helpButton;
    GPButton backButton;
    /**
     * Shows coopButtonBadge inside the comms toggle and is hidden when that count is zero or
     * below.
     */
    TextView commsCounter;
    FrameLayout commsToggleLayout;

    // Footer bar components
    RelativeLayoutState homeButton;
    RelativeLayoutState actionsButton;
    RelativeLayoutState turfButton;
    RelativeLayoutState coopButton;
    /**
     * Its image switches between the raid and comms drawables according to raidActive.
     */
    ImageView coopButtonImage;
    GPTextView homeBadge;
    GPTextView actionsBadge;
    GPTextView turfBadge;
    GPTextView coopBadge;

    /**
     * Switches between the loading screen and the game view; showLoadingScreen and showGameUI only
     * call showNext when the other child is current.
     */
    ViewSwitcher viewSwitcher;

    // Loading Screen components
    RelativeLayout loadingScreen;
    /**
     * The Spinner reports a selection once when its adapter is first attached; this flag lets the
     * listener ignore that first call so opening the popup does not send a colour change.
     */
    private boolean spinnerInitialised = false;
    AlphaAnimation faderAnimation;
    /**
     * ObjectAnimator that fades the loading logo; isJB is set to true in the constructor's
     * UI-thread block and is not changed anywhere in this class, so renderNativeUI uses this
     * animator.
     */
    ObjectAnimator faderAnimation_jb;
    boolean isJB;
    // Jail bar overlay
    LinearLayout jailbars;

    // Input components
    RelativeLayout inputLayout;
    /**
     * Disabled by setInputState("disable") after a send, so a second tap cannot submit the same
     * text again until the state is reset.
     */
    ImageButton inputLayoutSubmit;
    EditText inputLayoutInput;
    /**
     * Settings popup that holds inputSettingsView; requestInput sets which of its buttons are
     * visible for each pane type.
     */
    PopupWindow popup;
    View inputSettingsView;
    Button inputSettingsButtonLeave;
    Button inputSettingsButtonOnline;
    Button inputSettingsButtonHide;
    Button inputSettingsButtonBlock;
    Button inputSettingsButtonDelete;
    Button inputSettingsButtonProfile;
    Button inputSettingsButtonRename;
    Button inputSettingsButtonEInput;
    Button inputSettingsButtonImage;
    Button inputSettingsButtonHideAll;
    /**
     * Colour picker shown only for chat panes with a non-negative colour; its positions are
     * zero-based while the colours sent to JavaScript are one-based.
     */
    Spinner inputSettingsButtonColour;

    /**
     * Holds the right pane as its menu; touch opening is off until showNativeUI sets margin mode,
     * and hideNativeUI and disableRightPane turn it off again.
     */
    SlidingMenu paneSlider;

    // Private members
    private int softKeyHeight = 0;

    /**
     * Mirrors the enabled state of the submit button for paths that do not go through that button:
     * the keyboard send action and the extended-input button check it and do nothing while it is
     * false.
     */
    private boolean inputViewInputEnabled = true;

    private TabReference activeTab = TabReference.HOME;

    /**
     * Constructor
     *
     * @param ctx          The application activity
     * @param appView      The main web view
     * @param rightAppView The right pane web view
     */
    public UICurator(final GPAppActivity ctx, final CordovaWebView appView, final CordovaWebView rightAppView) {
        // Keep a reference to the app views
        mainPane = appView;
        // Both panes are stored before the UI-thread work so sendJavascript and setRightPane can
        // reach them even before the views are found.
        rightPane = rightAppView;

        // Get the views within the app views
        final SystemWebView appWebView = (SystemWebView) appView.getEngine().getView();
        // The engines are cast to SystemWebView so the pane open and close listeners can
        // invalidate and focus the underlying views.
        final SystemWebView rightWebView = (SystemWebView) rightAppView.getEngine().getView();

        // calculate the estimated softkey height
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        // Threshold in pixels for treating a shrunk window as an open keyboard: 120 dp scaled by
        // density, for example 360 px at density 3.0.
        softKeyHeight = (int) (120 * metrics.density);

        // Keep a reference to self
        final UICurator self = this;

        // Force layout calculations to happen on the UI thread
        ctx.runOnUiThread(new Runnable() {
            // Every view lookup and listener below runs here, on the UI thread; if the constructor
            // is called from another thread it can return before these fields are set.
            public void run() {
                // Get the root frame layout
                root = ctx.findViewById(R.id.rootLayout);

                // Get the header bar
                headerBar = root.findViewById(R.id.headerbar);

                // The header's right group is found by its id and measured later when the title is
                // laid out.
                headerBarButtons = headerBar.findViewById(R.id.right);

                // Get the footer bar
                footerBar = root.findViewById(R.id.footerbar);

                // Get the app view container
                appViewContainer = root.findViewById(R.id.gameContainingView);

                // Get the padding from the resources
                appViewPaddingTop = ctx.getResources().getDimensionPixelOffset(R.dimen.appview_padding_top);
                // getDimensionPixelOffset converts the dimensions to whole pixels, truncating any
                // fraction, so they can go straight into setPadding.
                appViewPaddingBottom = ctx.getResources().getDimensionPixelOffset(R.dimen.appview_padding_bottom);

                // Setup the screen flash manager
                screenFlashManager = new ScreenFlashManager(ctx.findViewById(R.id.glowLayer));

                // Get header bar components
                logoDefault = headerBar.findViewById(R.id.logo);
                logoLoading = headerBar.findViewById(R.id.logo_loading);
                logoJailed = headerBar.findViewById(R.id.logo_jailed);

                headerTitle = headerBar.findViewById(R.id.toolbar_title);
                headerTitleHidden = headerBar.findViewById(R.id.toolbar_title_hidden);
                customButton = headerBar.findViewById(R.id.customButton);
                helpButton = headerBar.findViewById(R.id.helpButton);
                backButton = headerBar.findViewById(R.id.backButton);

                // Get footer bar components
                homeButton = footerBar.findViewById(R.id.homeButton);
                actionsButton = footerBar.findViewById(R.id.actionsButton);
                turfButton = footerBar.findViewById(R.id.turfButton);
                coopButton = footerBar.findViewById(R.id.coopButton);
                coopButtonImage = footerBar.findViewById(R.id.coopButtonImage);

                homeBadge = footerBar.findViewById(R.id.homeBadge);
                actionsBadge = footerBar.findViewById(R.id.actionsBadge);
                turfBadge = footerBar.findViewById(R.id.turfBadge);
                coopBadge = footerBar.findViewById(R.id.coopBadge);

                toolbarViewPager = headerBar.findViewById(R.id.headerToolbarPager);
                // The header width passed here may be zero if the header has not been laid out
                // yet; renderStatbar later rebuilds the pages with the width measured at that
                // time.
                tbAdapter = new ToolbarViewPagerAdapter(ctx, self, new String[]{"charName", "credits", "money", "rankrep"}, headerBar.getWidth());
                toolbarViewPager.setAdapter(tbAdapter);
                toolbarViewPager.setCurrentItem(0);

                commsToggleLayout = headerBar.findViewById(R.id.commsToggleLayout);
                commsCounter = headerBar.findViewById(R.id.commsCounter);

                // Keyboard event listeners
                viewSwitcher = ctx.findViewById(R.id.viewSwitcher);
                // Fires after every layout pass of the view tree; the keypad height is the root
                // view height minus the visible window frame height, so when the keyboard covers
                // part of the window the difference grows.
                viewSwitcher.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();

                        viewSwitcher.getWindowVisibleDisplayFrame(r);

                        int screenHeight = viewSwitcher.getRootView().getHeight();
                        // Example: a root height of 2000 px and a visible frame from 0 to 1100
                        // gives 900 px, above a 360 px threshold, so the keyboard counts as open.
                        int keypadHeight = screenHeight - (r.bottom - r.top);

                        // Each branch also checks the footer's current visibility, so the layout
                        // change happens once per keyboard opening or closing rather than on every
                        // layout pass.
                        if (keypadHeight >= softKeyHeight && uiShouldShow && footerBar.getVisibility() == View.VISIBLE) {
                            // Keyboard is probably showing, move the UI about
                            Runnable r1 = new Runnable() {
                                @Override
                                public void run() {
                                    // The bottom padding is removed while the footer is invisible
                                    // so the web content can use the space above the keyboard.
                                    appViewContainer.setPadding(0, appViewPaddingTop, 0, 0);
                                    footerBar.setVisibility(View.INVISIBLE);
                                }
                            };

                            // onGlobalLayout already runs on the UI thread, so runOnUiThread runs
                            // r1 straight away rather than queuing it.
                            ctx.runOnUiThread(r1);
                        } else if (keypadHeight < softKeyHeight && uiShouldShow && footerBar.getVisibility() != View.VISIBLE) {
                            // Keyboard is probably hiding, re-sort the layout
                            Runnable r1 = new Runnable() {
                                @Override
                                public void run() {
                                    footerBar.setVisibility(View.VISIBLE);
                                    // The footer is shown before the bottom padding comes back so
                                    // the padding again reserves space for a visible footer.
                                    appViewContainer.setPadding(0, appViewPaddingTop, 0, appViewPaddingBottom);
                                }
                            };

                            ctx.runOnUiThread(r1);
                        }
                    }
                });

                // Loading screen components
                loadingScreen = ctx.findViewById(R.id.loadingScreen);

                // Loading logo fader animation
                isJB = true;
                // Fades the loading logo's alpha from 0 to 1 and back; with REVERSE repeats and a
                // 1000 ms duration, one full fade in and out takes two seconds and repeats until
                // renderNativeUI ends it.
                faderAnimation_jb = ObjectAnimator.ofFloat(logoLoading, "alpha", 0f, 1f);
                faderAnimation_jb.setRepeatMode(ObjectAnimator.REVERSE);
                faderAnimation_jb.setRepeatCount(ObjectAnimator.INFINITE);
                faderAnimation_jb.setDuration(1000);

                // Find the jailbars in the header layout
                jailbars = headerBar.findViewById(R.id.jailbar_layout);

                // Associate actions with the buttons
                customButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The typeof guard makes the call a no-op on pages that do not define
                        // GPUI, so pressing the button there raises no script error.
                        sendJavascript("if(typeof GPUI != 'undefined'){ GPUI.receiveButtonPress('custom'); }", PaneReference.MAIN);
                    }
                });

                helpButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        sendJavascript("if(typeof GPUI != 'undefined'){ GPUI.receiveButtonPress('help'); }", PaneReference.MAIN);
                    }
                });

                backButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        sendJavascript("if(typeof GPUI != 'undefined'){ GPUI.receiveButtonPress('back'); }", PaneReference.MAIN);
                    }
                });

                // Setup tab buttons
                TabButtonListener tab_listener = new TabButtonListener();

                // One listener serves all four tabs and tells them apart by view id.
                homeButton.setOnClickListener(tab_listener);
                actionsButton.setOnClickListener(tab_listener);
                turfButton.setOnClickListener(tab_listener);
                coopButton.setOnClickListener(tab_listener);

                // Setup the SlidingMenu
                paneSlider = root.findViewById(R.id.paneSlider);
                // The right pane slides in from the right edge, and TOUCHMODE_NONE keeps swipes
                // from opening it until showNativeUI enables margin touches.
                paneSlider.setMode(SlidingMenu.RIGHT);
                paneSlider.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
                paneSlider.setFadeDegree(0.35f);
                // The main pane keeps 50 dp visible beside the open right pane, for example 100 px
                // at density 2.0.
                paneSlider.setBehindOffset(((int) (50 * metrics.density)));

                // Setup input view handlers
                inputLayout = root.findViewById(R.id.inputview);
                inputLayoutInput = inputLayout.findViewById(R.id.quickinput);
                inputLayoutSubmit = inputLayout.findViewById(R.id.quickbuttonsend);

                inputLayoutSubmit.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // escapeJavaScript escapes quotes, backslashes and line breaks, so the
                        // typed text stays inside the single-quoted literal built on the next
                        // line.
                        String escapedInputValue = StringEscapeUtils.escapeJavaScript(inputLayoutInput.getText().toString());
                        sendJavascript("javascript:CoOpPanel.receiveNativeEvent('input_submit', '" + escapedInputValue + "');", PaneReference.RIGHT);
                        // Input stays disabled after a send until setInputState is called with
                        // "enable" or "clear".
                        setInputState(ctx, "disable");
                    }
                });

                inputLayoutInput.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Only the keyboard's send action submits; returning true for it marks the
                        // action as handled even when input is disabled and nothing is sent.
                        if (actionId == EditorInfo.IME_ACTION_SEND) {
                            if (!inputViewInputEnabled) {
                                return true;
                            }
                            String escapedInputValue = StringEscapeUtils.escapeJavaScript(inputLayoutInput.getText().toString());
                            sendJavascript("javascript:CoOpPanel.receiveNativeEvent('input_submit', '" + escapedInputValue + "');", PaneReference.RIGHT);
                            setInputState(ctx, "disable");
                            return true;
                        }
                        // Other editor actions are left for default handling.
                        return false;
                    }
                });

                // Closing the right pane gives focus back to the main web view so key input
                // reaches it.
                paneSlider.setOnClosedListener(new SlidingMenu.OnClosedListener() {
                    @Override
                    public void onClosed() {
                        // Nudge the web view to redraw at its current scroll position
                        appWebView.invalidate();
                        appWebView.requestFocus();
                    }
                });

                // Opening the right pane moves focus to the right web view while the main view is
                // redrawn behind it.
                paneSlider.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
                    @Override
                    public void onOpened() {
                        // Nudge the web view to redraw at its current scroll position
                        appWebView.invalidate();
                        rightWebView.requestFocus();
                    }
                });

                // Setup PopupWindow
                LayoutInflater pInflater = ctx.getLayoutInflater();
                inputSettingsView = pInflater.inflate(R.layout.settingspopup, null, false);

                // The last argument makes the popup focusable, so it takes touches and keys while
                // open.
                popup = new PopupWindow(inputSettingsView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                popup.setFocusable(true);
                // Giving the popup a background drawable lets it close on an outside touch or the
                // back key.
                popup.setBackgroundDrawable(new BitmapDrawable());

                // Setup action button
                ImageButton quickInputSettings = inputLayout.findViewById(R.id.quickbuttonsettings);
                quickInputSettings.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // getSystemService can return null, so the keyboard is only hidden when
                        // the service and a focused view both exist.
                        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            View token = ctx.getCurrentFocus();
                            if (token != null) {
                                // The keyboard is hidden first so the popup is placed against the
                                // frame that remains visible.
                                imm.hideSoftInputFromWindow(token.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            }
                        }

                        Rect cRect = new Rect();
                        ctx.getWindow().getDecorView().getWindowVisibleDisplayFrame(cRect);
                        int screenHeight = ctx.getWindow().getDecorView().getHeight();

                        // The y offset lifts the popup above anything covering the bottom of the
                        // window; for example a 2000 px decor view with a visible bottom of 1900
                        // places it 100 px up from the bottom.
                        popup.showAtLocation(inputLayout, Gravity.BOTTOM | Gravity.RIGHT, 0, screenHeight - cRect.bottom);
                    }
                });

                inputSettingsButtonImage = inputSettingsView.findViewById(R.id.settings_button_image);
                inputSettingsButtonLeave = inputSettingsView.findViewById(R.id.settings_button_leave);
                inputSettingsButtonOnline = inputSettingsView.findViewById(R.id.settings_button_online);
                inputSettingsButtonHide = inputSettingsView.findViewById(R.id.settings_button_hide);
                inputSettingsButtonBlock = inputSettingsView.findViewById(R.id.settings_button_block);
                inputSettingsButtonProfile = inputSettingsView.findViewById(R.id.settings_button_profile);
                inputSettingsButtonEInput = inputSettingsView.findViewById(R.id.settings_button_einput);
                inputSettingsButtonDelete = inputSettingsView.findViewById(R.id.settings_button_delete);
                inputSettingsButtonHideAll = inputSettingsView.findViewById(R.id.settings_button_hide_all);
                inputSettingsButtonRename = inputSettingsView.findViewById(R.id.settings_button_rename);

                // Each settings button sends one named event to the right pane and closes the
                // popup; requestInput decides which of them are visible.
                inputSettingsButtonLeave.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        sendJavascript("javascript:CoOpPanel.receiveNativeEvent('leave_room');", PaneReference.RIGHT);
                        popup.dismiss();
                    }
                });

                inputSettingsButtonOnline.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        sendJavascript("javascript:CoOpPanel.receiveNativeEvent('view_online');", PaneReference.RIGHT);
                        popup.dismiss();
                    }
                });

                inputSettingsButtonHide.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        sendJavascript("javascript:CoOpPanel.receiveNativeEvent('hide_conversation');", PaneReference.RIGHT);
                        popup.dismiss();
                    }
                });

                inputSettingsButtonHideAll.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        sendJavascript("javascript:CoOpPanel.receiveNativeEvent('hide_all');", PaneReference.RIGHT);
                        popup.dismiss();
                    }
                });

                inputSettingsButtonBlock.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        sendJavascript("javascript:CoOpPanel.receiveNativeEvent('block_conversation');", PaneReference.RIGHT);
                        popup.dismiss();
                    }
                });

                inputSettingsButtonDelete.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        sendJavascript("javascript:CoOpPanel.receiveNativeEvent('delete_conversation');", PaneReference.RIGHT);
                        popup.dismiss();
                    }
                });

                inputSettingsButtonProfile.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        sendJavascript("javascript:CoOpPanel.receiveNativeEvent('view_profile');", PaneReference.RIGHT);
                        popup.dismiss();
                    }
                });

                inputSettingsButtonRename.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        sendJavascript("javascript:CoOpPanel.receiveNativeEvent('rename_conversation');", PaneReference.RIGHT);
                        popup.dismiss();
                    }
                });

                // Inside this anonymous listener "this" is the listener, so init stores the
                // curator passed in and returns the listener for setOnClickListener.
                inputSettingsButtonImage.setOnClickListener(new View.OnClickListener() {
                    private UICurator ui;
                    private View.OnClickListener init(UICurator uiCurator) {
                        ui = uiCurator;
                        return this;
                    }

                    public void onClick(View v) {
                        // Open up the image upload helper
                        imgurHelper = new ImgurHelper(ctx, ui, "native");
                        imgurHelper.show(ctx);
                        popup.dismiss();
                    }
                }.init(self));

                inputSettingsButtonEInput.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // While input is disabled the click does nothing and the popup stays open.
                        if (!inputViewInputEnabled) {
                            return;
                        }
                        popup.dismiss();
                        Runnable r = new Runnable() {
                            public void run() {
                                // Attempt to show an extended input view using a dialog
                                AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.AppDialogTheme);

                                RelativeLayout promptsView = (RelativeLayout) ctx.getLayoutInflater().inflate(R.layout.androidprompt, null);
                                TextView textView = promptsView.findViewById(R.id.androidPromptLabel);
                                final EditText input = promptsView.findViewById(R.id.androidPromptInput);

                                textView.setText("Enter Message");
                                input.setSingleLine(false);
                                input.setText(inputLayoutInput.getText());
                                input.setSelection(input.getText().length());

                                // set dialog message
                                builder
                                        .setCancelable(true)
                                        .setView(promptsView).setPositiveButton("Send",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                String escapedInputValue = StringEscapeUtils.escapeJavaScript(input.getText().toString());
                                                sendJavascript("javascript:CoOpPanel.receiveNativeEvent('input_submit', '" + escapedInputValue + "');", PaneReference.RIGHT);

                                                // Only a send empties the quick input; Cancel leaves
                                                // its text as it was.
                                                inputLayoutInput.setText("");

                                                setInputState(ctx, "disable");
                                                dialog.dismiss();
                                            }
                                        });
                                builder.setNegativeButton("Cancel",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });

                                // create alert dialog
                                AlertDialog alertDialog = builder.create();

                                // show it
                                alertDialog.show();
                            }
                        };

                        // The dialog is built and shown through runOnUiThread because it touches
                        // views.
                        ctx.runOnUiThread(r);
                    }
                });

                // Setup the colour spinner
                inputSettingsButtonColour = inputSettingsView.findViewById(R.id.settings_button_colour);

                // The adapter pairs colour names with colour values from two string arrays and
                // draws a swatch for each entry.
                ColourPickerAdapter mColourAdapter = new ColourPickerAdapter(ctx, R.layout.simple_spinner_item);
                inputSettingsButtonColour.setAdapter(mColourAdapter);

                inputSettingsButtonColour.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                        if (spinnerInitialised) {
                            // Spinner positions start at 0 but colour numbers sent to JavaScript
                            // start at 1, so position 0 is sent as 1 and position 4 as 5.
                            sendJavascript("javascript:CoOpPanel.receiveNativeEvent('change_colour', " + (position + 1) + ");", PaneReference.RIGHT);
                            popup.dismiss();
                        } else {
                            // The first callback only sets the flag, so the selection made when
                            // the adapter is attached is not sent.
                            spinnerInitialised = true;
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                        // Do nothing
                    }
                });

                // Tapping the header comms toggle opens the right pane with animation if it is not
                // already open.
                commsToggleLayout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (!paneSlider.isMenuShowing()) {
                            paneSlider.showMenu(true);
                        }
                    }
                });


                // Seasonal artwork during December
                Time now = new Time();
                now.setToNow();
                // Time.month counts from 0 just as the Calendar month constants do, so the two can
                // be compared directly.
                if (now.month == Calendar.DECEMBER) {
                    ImageView logo = headerBar.findViewById(R.id.logo);
                    // Both lookups are null-checked, so a layout without these views skips the
                    // seasonal swap instead of failing.
                    if (logo != null) {
                        logo.setImageResource(R.drawable.logo_christmas);
                    }

                    LinearLayout loadingBackground = loadingScreen.findViewById(R.id.loadscreen_background);
                    if (loadingBackground != null) {
                        loadingBackground.setBackgroundResource(R.drawable.line_background_christmas);
                    }
                }
            }
        });
    }

    /**
     * Shows an image viewer
     *
     * @param ctx        The applications context
     * @param url        The url of the image to show in the viewer
     * @param original_url       The url of the original post
     * @param context    The context of the image
     * @param allow_report Allow reporting of the image
     * @param allow_save Allow saving the image
     * @param allow_copy Allow copying the image
     */
    public void showImageView(AppCompatActivity ctx, String url, String original_url, String context, boolean allow_report, boolean allow_save, boolean allow_copy) {
        // The viewer is kept in userImageView so hideNativeUI can dismiss its dialog.
        userImageView = new UserImageView(ctx, url, original_url, context, allow_report, allow_save, allow_copy, this);
        userImageView.show();
    }

    /**
     * Left pane navigation is not supported; does nothing
     *
     * @param URL The url to send the pane to
     */
    public void setLeftPane(String URL) {
        // Stub method
    }

    /**
     * Attempts to navigate the rightPane to the specified URL
     *
     * @param URL The url to send the pane to
     */
    public void setRightPane(final String URL) {
        // Posting to the right pane's view queues the work on the UI thread; stopLoading runs
        // first so a page still loading is dropped before the new URL starts.
        rightPane.getView().post(new Runnable() {
            public void run() {
                rightPane.stopLoading();
                rightPane.loadUrl(URL);
            }
        });
    }

    /**
     * Causes the native UI to render the supplied statbar template.
     *
     * @param ctx             The application context
     * @param statbarTemplate The statbar definition
     */
    public void renderStatbar(AppCompatActivity ctx, final String[] statbarTemplate) {
        // Update the view pager
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Pages are rebuilt with the header width measured now, since the width seen in
                // the constructor may have been zero.
                tbAdapter.renderPages(statbarTemplate, headerBar.getWidth());

                // Any count other than one, including zero, gets the paged background; a single
                // page gets none.
                if (tbAdapter.getCount() != 1) {
                    toolbarViewPager.setBackgroundResource(R.drawable.pagedbar);
                } else {
                    toolbarViewPager.setBackgroundResource(0);
                }
            }
        });
    }

    /**
     * Sets which settings buttons appear for paneType, clears and enables the input, then slides
     * the input bar up from one full height below its place over 500 ms. A pane type not matched
     * below leaves the button visibilities from the previous call.
     */
    public void requestInput(final AppCompatActivity ctx, final String paneType, final int currentColour) {
        // Show the input view
        ctx.runOnUiThread(new Runnable() {
            public void run() {
                // Configure buttons
                if (paneType.equals("chat")) {
                    inputSettingsButtonLeave.setText("Exit Room");
                    inputSettingsButtonLeave.setVisibility(View.VISIBLE);

                    inputSettingsButtonOnline.setText("Online Players");
                    inputSettingsButtonOnline.setVisibility(View.VISIBLE);

                    // A negative colour hides the picker; otherwise the one-based colour becomes a
                    // zero-based position, so colour 3 selects position 2.
                    if (currentColour < 0) {
                        inputSettingsButtonColour.setVisibility(View.GONE);
                    } else {
                        inputSettingsButtonColour.setSelection(currentColour - 1);
                        inputSettingsButtonColour.setVisibility(View.VISIBLE);
                    }

                    inputSettingsButtonBlock.setVisibility(View.GONE);
                    inputSettingsButtonHide.setVisibility(View.GONE);
                    inputSettingsButtonHideAll.setVisibility(View.GONE);
                    inputSettingsButtonDelete.setVisibility(View.GONE);
                    inputSettingsButtonProfile.setVisibility(View.GONE);
                    inputSettingsButtonImage.setVisibility(View.GONE);
                    inputSettingsButtonEInput.setVisibility(View.GONE);
                    inputSettingsButtonRename.setVisibility(View.GONE);
                } else if (paneType.equals("message")) {
                    inputSettingsButtonLeave.setVisibility(View.GONE);
                    inputSettingsButtonColour.setVisibility(View.GONE);

                    inputSettingsButtonOnline.setVisibility(View.GONE);
                    inputSettingsButtonBlock.setVisibility(View.VISIBLE);
                    inputSettingsButtonHide.setVisibility(View.VISIBLE);
                    inputSettingsButtonHideAll.setVisibility(View.GONE);
                    inputSettingsButtonDelete.setVisibility(View.VISIBLE);
                    inputSettingsButtonProfile.setVisibility(View.VISIBLE);
                    inputSettingsButtonImage.setVisibility(View.VISIBLE);
                    inputSettingsButtonEInput.setVisibility(View.VISIBLE);
                    inputSettingsButtonRename.setVisibility(View.GONE);
                } else if (paneType.equals("groupmessage")) {
                    inputSettingsButtonLeave.setText("Leave Conversation");
                    inputSettingsButtonLeave.setVisibility(View.VISIBLE);

                    inputSettingsButtonOnline.setText("Group Members");
                    inputSettingsButtonOnline.setVisibility(View.VISIBLE);

                    inputSettingsButtonColour.setVisibility(View.GONE);
                    inputSettingsButtonBlock.setVisibility(View.GONE);
                    inputSettingsButtonHide.setVisibility(View.VISIBLE);
                    inputSettingsButtonHideAll.setVisibility(View.GONE);
                    inputSettingsButtonDelete.setVisibility(View.GONE);
                    inputSettingsButtonProfile.setVisibility(View.GONE);
                    inputSettingsButtonImage.setVisibility(View.VISIBLE);
                    inputSettingsButtonEInput.setVisibility(View.VISIBLE);
                    inputSettingsButtonRename.setVisibility(View.VISIBLE);
                } else if (paneType.equals("groupgangmessage")) {
                    inputSettingsButtonLeave.setVisibility(View.GONE);
                    inputSettingsButtonColour.setVisibility(View.GONE);

                    inputSettingsButtonOnline.setText("Group Members");
                    inputSettingsButtonOnline.setVisibility(View.VISIBLE);

                    inputSettingsButtonBlock.setVisibility(View.GONE);
                    inputSettingsButtonHide.setVisibility(View.GONE);
                    inputSettingsButtonHideAll.setVisibility(View.GONE);
                    inputSettingsButtonDelete.setVisibility(View.GONE);
                    inputSettingsButtonProfile.setVisibility(View.GONE);
                    inputSettingsButtonImage.setVisibility(View.VISIBLE);
                    inputSettingsButtonEInput.setVisibility(View.VISIBLE);
                    inputSettingsButtonRename.setVisibility(View.GONE);
                } else if (paneType.equals("massmessage")) {
                    inputSettingsButtonLeave.setVisibility(View.GONE);
                    inputSettingsButtonColour.setVisibility(View.GONE);
                    inputSettingsButtonOnline.setVisibility(View.GONE);
                    inputSettingsButtonBlock.setVisibility(View.GONE);
                    inputSettingsButtonHide.setVisibility(View.VISIBLE);
                    inputSettingsButtonHideAll.setVisibility(View.VISIBLE);
                    inputSettingsButtonDelete.setVisibility(View.VISIBLE);
                    inputSettingsButtonProfile.setVisibility(View.VISIBLE);
                    inputSettingsButtonImage.setVisibility(View.VISIBLE);
                    inputSettingsButtonEInput.setVisibility(View.VISIBLE);
                    inputSettingsButtonRename.setVisibility(View.GONE);
                }

                // "clear" both enables the input and empties it, so each new request starts with a
                // blank, usable field.
                setInputState(ctx, "clear");

                Animation a = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);

                a.setDuration(500);
                // Any running animation is cleared first so the slide starts from its own starting
                // offset.
                inputLayout.clearAnimation();
                inputLayout.setVisibility(View.VISIBLE);
                inputLayout.startAnimation(a);
            }
        });
    }

    /**
     * Slides the input bar down by its own height over 500 ms and hides it; it does nothing if the
     * bar is not visible.
     */
    public void cancelRequestInput(AppCompatActivity ctx) {
        // Hide the input view
        ctx.runOnUiThread(new Runnable() {
            public void run() {
                if (inputLayout.getVisibility() == View.VISIBLE) {
                    // Animate the input closing
                    Animation b = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);

                    b.setDuration(500);
                    inputLayout.clearAnimation();
                    // setAnimation is paired with GONE so the slide-out plays while the bar is
                    // removed from layout.
                    inputLayout.setAnimation(b);
                    inputLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * "enable" and "clear" enable input, "clear" also empties the text, and "disable" disables it;
     * any other string changes nothing. The flags are worked out on the calling thread and a null
     * state throws NullPointerException from equals before anything is posted.
     */
    public void setInputState(AppCompatActivity ctx, final String state) {

        final boolean enable = state.equals("enable") || state.equals("clear");
        final boolean clear = state.equals("clear");
        final boolean disable = state.equals("disable");

        // Update the input view state
        ctx.runOnUiThread(new Runnable() {
            public void run() {
                if (enable) {
                    inputLayoutSubmit.setEnabled(true);
                    inputViewInputEnabled = true;
                } else if (disable) {
                    inputLayoutSubmit.setEnabled(false);
                    inputViewInputEnabled = false;
                }

                if (clear) {
                    inputLayoutInput.setText("");
                }
            }
        });
    }

    /**
     * Appends by rebuilding the whole text as old text plus appendTo, on the UI thread.
     */
    public void appendToExtendedInput(AppCompatActivity ctx, final String appendTo) {

        // Append to the input text
        ctx.runOnUiThread(new Runnable() {
            public void run() {
                inputLayoutInput.setText(inputLayoutInput.getText().toString() + appendTo);
            }
        });
    }

    public void onCreateOptionsMenu(AppCompatActivity ctx, Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        ctx.getMenuInflater().inflate(R.menu.options, menu);
    }

    /**
     * The exit and help items are hidden on the INDEX page and shown on every other page.
     */
    public void onPrepareOptionsMenu(Menu menu) {
        if (currentPage.equals(PageReference.INDEX)) {
            menu.findItem(R.id.exit_to_login).setVisible(false);
            menu.findItem(R.id.help_button).setVisible(false);
        } else {
            menu.findItem(R.id.exit_to_login).setVisible(true);
            menu.findItem(R.id.help_button).setVisible(true);
        }
    }

    public void setPluginListener(NativeUIPlugin listener) {
        _pluginListener = listener;
    }

    /**
     * Hiding uses GONE, so the button also stops taking space and the width of the right button
     * group shrinks.
     */
    private void hideHeaderButton(View component) {
        if (component.getVisibility() == View.VISIBLE) {
            component.setVisibility(View.GONE);
        }
    }

    private void showHeaderButton(View component) {
        if (component.getVisibility() != View.VISIBLE) {
            component.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hide the current gamet view content
     *
     * @param ctx      The application context
     * @param animated Whether or not the end result should animate into position
     */
    public void hideNativeUI(final AppCompatActivity ctx, final boolean animated) {
        // Hides the bars, removes padding, closes the right pane and blocks swipes to it; extra
        // cleanup runs only when animated is true.
        ctx.runOnUiThread(new Runnable() {
            public void run() {
                if (headerBar.getVisibility() == View.VISIBLE) {
                    if (animated) {
                        Animation a = AnimationUtils.makeOutAnimation(ctx, false);
                        headerBar.startAnimation(a);
                    }

                    headerBar.setVisibility(View.GONE);
                }

                if (footerBar.getVisibility() == View.VISIBLE) {
                    if (animated) {
                        Animation a = AnimationUtils.makeOutAnimation(ctx, false);
                        footerBar.startAnimation(a);
                    }

                    footerBar.setVisibility(View.GONE);
                }

                // Reset together with the bars so the screen overlay does not stay over the bare
                // web view.
                screenFlashManager.reset();

                // And remove padding from the appViewContainer
                appViewContainer.setPadding(0, 0, 0, 0);

                // Disable the sliding menu
                paneSlider.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
                if (paneSlider.isMenuShowing()) {
                    paneSlider.showContent();
                }

                if (animated) {
                    // The blank right-pane load, input bar hiding and popup dismissal run only
                    // when the native UI was showing, so a second hide does not repeat them.
                    if (uiShouldShow) {
                        // Render plain WebView content
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                // Navigate to the URL defined by the curator
                                String url = ((GPAppActivity) ctx).getJNICurator().getPageUrl(ctx, PageReference.BLANK);
                                rightPane.loadUrl(url);
                            }
                        }, 1500);

                        if (inputLayout.getVisibility() == View.VISIBLE) {
                            inputLayout.setVisibility(View.GONE);
                        }

                        if (popup.isShowing()) {
                            popup.dismiss();
                        }
                    }

                    // Close any dialogs popped up from native actions
                    if (userImageView != null) {
                        if (userImageView.dialog.isShowing()) {
                            userImageView.dialog.dismiss();
                        }
                    }

                    if (imgurHelper != null) {
                        if (imgurHelper.dialog.isShowing()) {
                            imgurHelper.dialog.dismiss();
                        }
                    }
                }

                // Cleared last so the keyboard listener stops moving the footer once the bars are
                // gone.
                uiShouldShow = false;
            }
        });
    }

    /**
     * Show the current gamet view native content and render the native UI
     *
     * @param ctx      The application context
     * @param animated Whether or not the end result should animate into position
     */
    public void showNativeUI(final AppCompatActivity ctx, final boolean animated) {
        ctx.runOnUiThread(new Runnable() {
            public void run() {
                // Set first so the keyboard listener acts on the footer once it is visible again.
                uiShouldShow = true;

                // renderNativeUI compares state on this thread and posts its view updates, so they
                // run after this runnable finishes.
                renderNativeUI(ctx);

                if (headerBar.getVisibility() != View.VISIBLE) {
                    if (animated) {
                        Animation a = AnimationUtils.makeInAnimation(ctx, false);
                        headerBar.startAnimation(a);
                    }

                    headerBar.setVisibility(View.VISIBLE);
                }

                if (footerBar.getVisibility() != View.VISIBLE) {
                    if (animated) {
                        Animation a = AnimationUtils.makeInAnimation(ctx, false);
                        footerBar.startAnimation(a);
                    }

                    footerBar.setVisibility(View.VISIBLE);
                }

                // And set padding on the appViewContainer
                appViewContainer.setPadding(0, appViewPaddingTop, 0, appViewPaddingBottom);

                // Margin mode lets a swipe from the screen edge open the right pane again.
                paneSlider.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
            }
        });
    }

    /**
     * Shows the specified pane if the SlidingMenu is being used
     *
     * @param ctx    The application context
     * @param r The PaneReference to show
     *
     */
    public void showPane(AppCompatActivity ctx, final PaneReference r) {
        ctx.runOnUiThread(new Runnable() {
            public void run() {
                // Each branch only moves the slider when it is not already on the requested side.
                if (r == PaneReference.MAIN) {
                    if (paneSlider.isMenuShowing()) {
                        paneSlider.showContent(true);
                    }
                } else if (r == PaneReference.RIGHT) {
                    if (!paneSlider.isMenuShowing()) {
                        paneSlider.showMenu(true);
                    }
                }
            }
        });
    }

    /**
     * Gets which pane is currently displayed
     *
     * @return The visible pane
     */
    public PaneReference getVisiblePane() {
        // Reads the slider directly on the calling thread; the right pane counts as visible
        // whenever the menu is showing.
        if (paneSlider.isMenuShowing()) {
            return PaneReference.RIGHT;
        } else {
            return PaneReference.MAIN;
        }
    }

    /**
     * Show the current loading screen on the viewSwitcher
     *
     * @param ctx The applications context
     */
    public void showLoadingScreen(AppCompatActivity ctx) {
        // The switcher holds two children, so a next view equal to the loading screen means the
        // game view is current and showNext brings the loading screen forward.
        if (viewSwitcher.getNextView() == loadingScreen) {
            ctx.runOnUiThread(new Runnable() {
                public void run() {
                    viewSwitcher.showNext();
                }
            });
        }
    }

    /**
     * Show the native input view
     *
     * @param ctx The applications context
     */
    public void showInputView(AppCompatActivity ctx) {
        // Show the input if it is hidden
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (inputLayout.getVisibility() == View.GONE) {
                    inputLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Hide the native input view
     *
     * @param ctx The applications context
     */
    public void hideInputView(AppCompatActivity ctx) {
        // Hide the input if it is visible
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (inputLayout.getVisibility() == View.VISIBLE) {
                    inputLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Show the current gamet view content
     *
     * @param ctx The applications context
     */
    public void showGameUI(AppCompatActivity ctx) {
        // The reverse of showLoadingScreen: showNext runs only while the loading screen is
        // current, and focus then goes to the main web view.
        if (viewSwitcher.getNextView() != loadingScreen) {
            ctx.runOnUiThread(new Runnable() {
                public void run() {
                    viewSwitcher.showNext();
                    mainPane.getView().requestFocus();
                }
            });
        }
    }

    /**
     * Render the native UI
     *
     * @param ctx The applications context
     */
    @SuppressWarnings("ConstantConditions")
    public void renderNativeUI(final AppCompatActivity ctx) {
        // The comparisons below run on the calling thread against the current views; only the
        // flags they produce and the state fields are used in the posted runnable.
        boolean changeTitle = !headerTitle.getText().toString().equals(title);
        // Checks the selected state of the button for selectedTab; if it is not selected,
        // setSelectedTab later fixes all four buttons.
        boolean changeTab = !getTabButton(selectedTab).isSelected();
        boolean broken = brokenBy.length() != 0;
        // True when either the raid or OC flag differs from the state last applied to the co-op
        // button.
        boolean raidStateChanged = coopRaidActiveState != raidActive || coopOcActiveState != ocActive;

        boolean showJailed = false;
        // showJailed means the jailed logo must be toggled: true when jailed but the logo is
        // hidden, or not jailed but the logo is visible.
        if (jailed && logoJailed.getVisibility() != View.VISIBLE) {
            showJailed = true;
        } else if (!jailed && logoJailed.getVisibility() == View.VISIBLE) {
            showJailed = true;
        }

        boolean showLoading = false;
        // Same toggle test for the loading logo against the loading flag.
        if (loading && logoLoading.getVisibility() != View.VISIBLE) {
            showLoading = true;
        } else if (!loading && logoLoading.getVisibility() == View.VISIBLE) {
            showLoading = true;
        }

        boolean changeHeaderButton = false;

        Drawable newDrawable = null;

        // Header button visibility
        if (headerButtonMode == HeaderButtonType.NONE) {
            // NONE needs a change if any of back, custom or help is still visible.
            if (backButton.getVisibility() == View.VISIBLE
                    || customButton.getVisibility() == View.VISIBLE
                    || helpButton.getVisibility() == View.VISIBLE) {
                changeHeaderButton = true;
            }
        } else if (headerButtonMode == HeaderButtonType.BACK) {
            if (backButton.getVisibility() != View.VISIBLE) {
                changeHeaderButton = true;
            }
        } else if (headerButtonMode == HeaderButtonType.HELP) {
            if (helpButton.getVisibility() != View.VISIBLE) {
                changeHeaderButton = true;
            }
        } else if (headerButtonMode == HeaderButtonType.CUSTOM) {
            // CUSTOM needs a change when the button is hidden or the wanted drawable name differs
            // from the one last loaded.
            if (customButton.getVisibility() != View.VISIBLE || !customButtonDrawable.equals(customButtonCurrentDrawable)) {
                changeHeaderButton = true;
            }

            // Prepare a new drawable object if required
            if (changeHeaderButton) {
                // The drawable is found by name at runtime; getIdentifier returns 0 when no
                // drawable has that name.
                int customButtonDrawableResourceId = ctx.getResources().getIdentifier(customButtonDrawable, "drawable", "com.privora.paradise");
                newDrawable = ResourcesCompat.getDrawable(ctx.getResources(), customButtonDrawableResourceId, null);
                customButtonCurrentDrawable = customButtonDrawable;
                customButtonCurrentDrawableReference = newDrawable;
            } else {
                // With no change, the cached drawable is passed through so doHeaderButtons never
                // gets a null image in CUSTOM mode.
                newDrawable = customButtonCurrentDrawableReference;
            }
        } else if (headerButtonMode == HeaderButtonType.COMMS) {
            if (commsToggleLayout.getVisibility() != View.VISIBLE || commsCounter.getText() != ("" + coopButtonBadge)) {
                changeHeaderButton = true;
            }
        }

        // Check if we need to update the comms button because of a header state change
        DisplayMetrics metrics = headerBar.getContext().getResources().getDisplayMetrics();
        float density = metrics.density;

        final float headerWidth = headerBar.getWidth();
        // The force threshold is 400 dp, compared with the header width in pixels. Example: at
        // density 2.0 the limit is 800 px, so any wider header always shows the comms button,
        // whatever headerButtonMode is.
        final float viewportWidth = 400;

        boolean forceShowCommsButton = headerWidth > viewportWidth * density;
        // When the header is wide enough to force the comms button, a hidden toggle or a changed
        // count also triggers an update even though the mode itself matches.
        if (!changeHeaderButton && forceShowCommsButton) {
            // Check to see if currently shown as need to update comms count
            if (commsToggleLayout.getVisibility() != View.VISIBLE || commsCounter.getText() != ("" + coopButtonBadge)) {
                changeHeaderButton = true;
            }
        }

        // Create references for use in our anonymous runnable
        boolean updateHeaderButton = changeHeaderButton;
        boolean updateJailed = showJailed;
        boolean updateLoadingLogo = showLoading;
        final Drawable _newDrawable = newDrawable;

        // Perform to the UI changes
        ctx.runOnUiThread(new Runnable() {
            public void run() {
                // isDirty records whether the title or header buttons changed, which is when the
                // title layout must be worked out again.
                boolean isDirty = false; // Clear the dirty flag

                // Check if any broken keys have bee set
                if (broken && !jailed) {
                    // Set the title
                    headerTitle.setText(brokenBy);
                    headerTitleHidden.setText(brokenBy);

                    // Set the icon if it has changed
                    if (!hasKeyDrawable) {
                        headerTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.key, 0, 0, 0);
                        headerTitleHidden.setCompoundDrawablesWithIntrinsicBounds(R.drawable.key, 0, 0, 0);
                        hasKeyDrawable = true;
                    }

                    isDirty = true;
                } else {
                    // Set the title and icon (if required)
                    if (changeTitle) {
                        headerTitle.setText(title);
                        headerTitleHidden.setText(title);

                        // Remove the icon if it is present
                        if (hasKeyDrawable) {
                            headerTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            headerTitleHidden.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            hasKeyDrawable = false;
                        }

                        // Clear broken status
                        brokenBy = "";

                        isDirty = true;
                    }
                }

                // Sort tab state (if required)
                if (changeTab) {
                    // setSelectedTab also writes selectedTab back, keeping the field and the
                    // buttons in step.
                    setSelectedTab(selectedTab);
                }

                // Update the header bar button (if required)
                if (updateHeaderButton) {
                    // Header buttons change visibility here, which alters the free space used by
                    // manageTitleLabelLayout below.
                    doHeaderButtons(headerButtonMode, forceShowCommsButton, _newDrawable);
                    isDirty = true; // Force a layout redraw
                }

                if (updateJailed) {
                    // Show the jailbar animation and change the jail icon
                    if (jailed) {
                        // Slide in
                        Animation in_animation = AnimationUtils.makeInAnimation(ctx, false);
                        jailbars.startAnimation(in_animation);
                        jailbars.setVisibility(View.VISIBLE);
                        logoJailed.setVisibility(View.VISIBLE);
                    } else {
                        // Slide out
                        Animation out_animation = AnimationUtils.makeOutAnimation(ctx, true);
                        jailbars.startAnimation(out_animation);
                        jailbars.setVisibility(View.GONE);
                        logoJailed.setVisibility(View.GONE);
                    }
                }

                if (updateLoadingLogo) {
                    if (loading) {
                        // Show the loading logo
                        logoLoading.setVisibility(View.VISIBLE);

                        // Kick off the animation
                        if (isJB) {
                            // start restarts the infinite fade; end stops it before the logo is
                            // hidden.
                            faderAnimation_jb.start();
                        } else {
                            logoLoading.startAnimation(faderAnimation);
                        }
                    } else {
                        if (isJB) {
                            faderAnimation_jb.end();
                        } else {
                            logoLoading.clearAnimation();
                        }

                        logoLoading.setVisibility(View.GONE);
                    }
                }

                // Update the tab buttons
                updateTabCount(TabReference.HOME, homeButtonBadge);
                updateTabCount(TabReference.ACTIONS, actionsButtonBadge);
                updateTabCount(TabReference.TURF, turfButtonBadge);
                updateTabCount(TabReference.COOP, coopButtonBadge);

                if (raidStateChanged) {
                    selectCoOpState(raidActive, ocActive);
                }

                // The statbar pages refresh their text on each render.
                tbAdapter.updateStrings();

                // Runs on the UI thread after the visibility changes above, so the measured widths
                // reflect the new header contents.
                if (isDirty) {
                    // Recalculate the title layout; runs on the UI thread so headerTitleHidden can be measured
                    manageTitleLabelLayout();
                }
            }
        });
    }

    /**
     * Shows the image upload helper, returning its result via the callback.
     *
     * @param ctx The applications context
     */
    public void triggerImageInput(AppCompatActivity ctx) {
        // Open up the image upload helper
        imgurHelper = new ImgurHelper(ctx, this, "callback");
        imgurHelper.show(ctx);
    }

    /**
     * Maps the clicked footer button to a tab and reports it to the main pane; it does not change
     * the selected tab itself, which happens through selectedTab and renderNativeUI.
     */
    private class TabButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // ref is set by each case for the four registered buttons; a view with any other id
            // would leave it null and fail at ordinal().
            TabReference ref = null;
            switch(v.getId()) {
                case R.id.homeButton:
                    ref = TabReference.HOME;
                    break;
                case R.id.actionsButton:
                    ref = TabReference.ACTIONS;
                    break;
                case R.id.turfButton:
                    ref = TabReference.TURF;
                    break;
                case R.id.coopButton:
                    ref = TabReference.COOP;
                    break;
            }

            // The tab is sent by enum position: HOME 0, TURF 1, ACTIONS 2, COOP 3, so reordering
            // TabReference changes the numbers the page receives.
            final String JS = "if(typeof GPUI != 'undefined'){ GPUI.receiveButtonPress('tab', " + ref.ordinal() + "); }";
            // AsyncTask.execute runs the send on a background thread rather than the click thread.
            AsyncTask.execute( () -> sendJavascript(JS, PaneReference.MAIN));
        }
    }

    /**
     * Updates both the applied and wanted raid flags together so the next renderNativeUI sees no
     * raid change, then swaps the co-op icon; it leaves the OC flags and the button's state
     * highlight untouched.
     */
    public void setRaidActive(boolean active, AppCompatActivity ctx) {
        if(coopRaidActiveState != active) {
            coopRaidActiveState = active;
            raidActive = active;

            // Update the view
            ctx.runOnUiThread(new Runnable() {
                public void run() {
                    if(raidActive) {
                        coopButtonImage.setImageResource(R.drawable.raid);
                    } else {
                        coopButtonImage.setImageResource(R.drawable.comms);
                    }
                }
            });
        }
    }

    /**
     * Records the raid and OC states as both wanted and applied, so raidStateChanged is false
     * until one of them changes again.
     */
    private void selectCoOpState(boolean isRaidActive, boolean isOcActive) {
        coopRaidActiveState = isRaidActive;
        raidActive = isRaidActive;

        coopOcActiveState = isOcActive;
        ocActive = isOcActive;

        // The button's state is on while either a raid or an OC is active; the icon shows raid
        // whenever a raid is active, and comms otherwise.
        coopButton.setState(isRaidActive || isOcActive);
        coopButtonImage.setImageResource(raidActive ? R.drawable.raid : R.drawable.comms);
    }

    /**
     * Each mode hides the other buttons and shows its own; the comms toggle is then configured
     * when forced by header width or when the mode is COMMS.
     */
    private void doHeaderButtons(HeaderButtonType mode, boolean forceShowComms, Drawable newDrawable) {
        // Make sure the right button is visible
        switch(mode) {
            case NONE:
                hideHeaderButton(customButton);
                hideHeaderButton(backButton);
                hideHeaderButton(commsToggleLayout);
                hideHeaderButton(helpButton);
                break;

            case BACK:
                hideHeaderButton(customButton);
                hideHeaderButton(helpButton);
                hideHeaderButton(commsToggleLayout);
                showHeaderButton(backButton);
                break;

            case HELP:
                hideHeaderButton(customButton);
                hideHeaderButton(backButton);
                hideHeaderButton(commsToggleLayout);
                showHeaderButton(helpButton);
                break;

            case CUSTOM:
                hideHeaderButton(backButton);
                hideHeaderButton(helpButton);
                hideHeaderButton(commsToggleLayout);
                // The image is set before the button is shown so it never appears with the
                // previous icon.
                customButton.setImageDrawable(newDrawable);
                showHeaderButton(customButton);
                break;

            case COMMS:
                hideHeaderButton(customButton);
                hideHeaderButton(backButton);
                hideHeaderButton(helpButton);
                hideHeaderButton(backButton);
                break;
        }

        // A count of zero or below hides the counter but still shows the toggle itself.
        if(forceShowComms || mode == HeaderButtonType.COMMS) {
            // Configure the button
            if (coopButtonBadge > 0) {
                commsCounter.setText(Integer.toString(coopButtonBadge));
                showHeaderButton(commsCounter);
            } else {
                hideHeaderButton(commsCounter);
            }

            showHeaderButton(commsToggleLayout);
        }
    }

    /**
     * Updates a single badge on the UI thread without changing the badge fields, so the next
     * renderNativeUI puts back the field values.
     */
    public void setTabBadge(final TabReference t, final int value, final AppCompatActivity ctx) {
        ctx.runOnUiThread(new Runnable() {
            public void run() {
                updateTabCount(t, value);
            }
        });
    }

    /**
     * The text is written even when the badge is then hidden, for example 0 gives the text "0"
     * with the badge GONE.
     */
    private void updateTabCount(TabReference t, int value) {
        String formattedString = "" + value;

        GPTextView target = null;
        switch (t) {
            case HOME:
                target = homeBadge;
                break;

            case ACTIONS:
                target = actionsBadge;
                break;

            case TURF:
                target = turfBadge;
                break;

            case COOP:
                target = coopBadge;
        }

        target.setText(formattedString);

        if (value > 0) {
            target.setVisibility(View.VISIBLE);
        } else {
            target.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the other three buttons before selecting the chosen one, so exactly one tab ends up
     * selected.
     */
    private void setSelectedTab(TabReference t) {
        switch (t) {
            case HOME:
                actionsButton.setSelected(false);
                turfButton.setSelected(false);
                coopButton.setSelected(false);
                homeButton.setSelected(true);
                break;

            case ACTIONS:
                homeButton.setSelected(false);
                turfButton.setSelected(false);
                coopButton.setSelected(false);
                actionsButton.setSelected(true);
                break;

            case TURF:
                homeButton.setSelected(false);
                actionsButton.setSelected(false);
                coopButton.setSelected(false);
                turfButton.setSelected(true);
                break;

            case COOP:
                homeButton.setSelected(false);
                actionsButton.setSelected(false);
                turfButton.setSelected(false);
                coopButton.setSelected(true);
        }

        selectedTab = t;
    }

    /**
     * Returns the footer button for a tab; renderNativeUI uses it to check the selected state.
     */
    private RelativeLayoutState getTabButton(TabReference t) {
        RelativeLayoutState s = null;

        switch (t) {
            case HOME:
                s = homeButton;
                break;

            case ACTIONS:
                s = actionsButton;
                break;

            case TURF:
                s = turfButton;
                break;

            case COOP:
                s = coopButton;
        }

        return s;
    }

    /**
     * A pane that is null is skipped without error, so events sent before the panes exist are
     * dropped.
     */
    public void sendJavascript(String javascript, PaneReference pane) {
        switch(pane) {
            case MAIN:
                if(mainPane != null) {
                    mainPane.sendJavascript(javascript);
                }
                break;

            case RIGHT:
                if(rightPane != null) {
                    rightPane.sendJavascript(javascript);
                }
                break;
        }
    }

    /**
     * Only turns off swipe opening; a right pane that is already open stays open.
     */
    public void disableRightPane() {
        paneSlider.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
    }

    public void enableRightPane() {
        paneSlider.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
    }

    /**
     * Centres the title across the whole header when half of its natural width fits on both sides
     * of the middle, and otherwise stretches it between the logo and the right button group.
     * Example: header 1080 px (middle 540), logo 200, buttons 300 and title 600 (half 300): 540
     * minus 300 is 240, which is below 300, so the title is fitted between the two groups.
     */
    private void manageTitleLabelLayout() {
        // Centre Gravity Handler
        int left_side = logoDefault.getWidth();
        int right_side = headerBarButtons.getWidth();
        float middle_of_bar = headerBar.getWidth() / 2f;

        // Measuring with a zero spec on both axes means unspecified, which gives the title's full
        // natural width however wide the views are now.
        headerTitleHidden.measure(0,0);
        float middle_of_title = headerTitleHidden.getMeasuredWidth() / 2f;

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) headerTitle.getLayoutParams();

        if(middle_of_bar - left_side < middle_of_title || middle_of_bar - right_side < middle_of_title) {
            params.leftToLeft = ConstraintLayout.LayoutParams.UNSET;
            params.rightToRight = ConstraintLayout.LayoutParams.UNSET;
            params.leftToRight = R.id.left;
            params.rightToLeft = R.id.right;
            // A width of 0 under constraints makes the title fill the space between its two
            // anchors.
            params.width = 0;
        } else {
            params.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            params.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
            params.leftToRight = ConstraintLayout.LayoutParams.UNSET;
            params.rightToLeft = ConstraintLayout.LayoutParams.UNSET;
            params.width = ConstraintLayout.LayoutParams.WRAP_CONTENT;
        }

        headerTitle.setLayoutParams(params);
    }

    /**
     * Labels come from available_colours and colour values from available_colours_mapped; both
     * arrays are read by position, so they must keep the same order and length.
     */
    private class ColourPickerAdapter extends ArrayAdapter<String> {
        // Members
        private String[] colourMapping;
        private AppCompatActivity ctx;

        // Constructor
        public ColourPickerAdapter(Context context, int textViewResourceId) {
            // The label array becomes the adapter's items, so the spinner has one entry per label.
            super(context, textViewResourceId, context.getResources().getStringArray(R.array.available_colours));

            // Set the context
            ctx = (AppCompatActivity) context;

            // Load the colour mapping
            Resources resources = context.getResources();
            int colourResourceId = R.array.available_colours_mapped;
            colourMapping = resources.getStringArray(colourResourceId);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent, true);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent, false);
        }

        public View getCustomView(int position, View convertView, ViewGroup parent, boolean addText) {
            // A fresh view is inflated on every call and convertView is not reused.
            LayoutInflater inflater = LayoutInflater.from(ctx);
            View mySpinner;
            if (addText) {
                mySpinner = inflater.inflate(R.layout.simple_spinner_item_popup, parent, false);
            } else {
                mySpinner = inflater.inflate(R.layout.simple_spinner_item, parent, false);
            }

            TextView main_text = mySpinner.findViewById(R.id.spinnerItemText);
            // Only the dropdown rows show the colour name; the closed spinner shows just the
            // swatch.
            if (addText) {
                main_text.setText(getItem(position));
            }

            Drawable[] drawables = main_text.getCompoundDrawables();
            // The swatch is the left compound drawable of the item text, tinted with the colour
            // parsed from the mapping at the same position; the layout must provide that drawable.
            drawables[0].setColorFilter(Color.parseColor(colourMapping[position]), PorterDuff.Mode.DARKEN);

            return mySpinner;
        }
    }

}
