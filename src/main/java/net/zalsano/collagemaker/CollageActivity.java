/*
 * Builds and edits a photo collage on one screen. A list of picture uris from the launching intent
 * is decoded off the UI thread, turned upright and laid into cells whose sizes and margins come
 * from Util.getCollagePattern for the current pattern number, frame size and cell padding. Each
 * cell is a RelativeLayout holding a MaskableFrameLayout holding a PhotoView, and these three view
 * lists plus uris_list, bmps and filteredBmps stay index-aligned, so currentImageViewIndex picks
 * the same picture in all of them. Tool bars fade in and out through showView and hideAll and act
 * on that index or on current_text, while stickers and texts sit above the cells inside inLayout.
 * dispatchTouchEvent maps raw touches into inLayout coordinates to decide between sticker focus,
 * cell selection and swapping, and saving or sharing renders the frame to a bitmap scaled from the
 * photo_size preference.
 */
package net.zalsano.collagemaker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

import yuku.ambilwarna.AmbilWarnaDialog;

public class CollageActivity extends AppCompatActivity implements View.OnTouchListener {
    /**
     * The bars are static so that the static hideAll, hideView and showView can reach them; they
     * are set in onCreate, so hideAll must not run before that.
     */
    static ViewGroup patternsBar;
    static ViewGroup layoutsSlidersBar;
    static ViewGroup ratioBar;
    static ViewGroup layoutBar;
    static ViewGroup swapBar;
    static ViewGroup filtersBar;
    static ViewGroup stickersBar;
    static ViewGroup filtersContainer;
    static ViewGroup backgroundsBar;
    static ViewGroup textBar;
    static ViewGroup fontsBar;
    /**
     * Six emoji grids, one per sticker category; each gets its adapter lazily the first time its
     * category button is tapped.
     */
    static GridView smiley_emojis_grid;
    static GridView objects_emojis_grid;
    static GridView places_emojis_grid;
    static GridView nature_emojis_grid;
    static GridView symbols_emojis_grid;
    static GridView special_emojis_grid;
    /**
     * Gate for cell touches in dispatchTouchEvent. While true, a touch on a cell only closes bars
     * and clears focus, then sets it false; the next touch on a cell selects it and sets it back
     * to true. Toolbar buttons set it true, and swapBtn sets it false so the very next cell touch
     * goes straight to the swap.
     */
    static boolean inTouch = true;
    /**
     * Holds only the attacher of the most recently built PhotoView; each rebuild of a cell
     * overwrites it.
     */
    PhotoViewAttacher mAttacher;
    ImageView flipVerBtn;
    ImageView flipHorBtn;
    ImageView layoutRemoveBtn;
    ImageView layoutFilterBtn;
    ImageView swapBtn;
    ImageView cropBtn;
    ImageView rotateBtn;
    /**
     * Background view of the collage, kept as a child of inLayout under the cells; it is re-added
     * after every full rebuild because inLayout.removeAllViews detaches it.
     */
    ImageView back_view;
    Context context;
    /**
     * One tone-curve filter reused for every filter thumbnail; each tap reloads its curve from a
     * different asset file before applying it.
     */
    GPUImageToneCurveFilter filter;
    GPUImage gpufilter;
    /**
     * Holds the source picture for filtering; layoutFilterBtn sets it to the unfiltered bitmap of
     * the selected cell each time the filter bar opens.
     */
    GPUImage gpuImage;
    /**
     * Size and margins for pattern thumbnails, a fifth of the screen width square; refreshAll
     * receives it as a parameter.
     */
    LinearLayout.LayoutParams views_params;
    /**
     * Display density truncated to an int, so a density of 1.5 gives 1 and the density * 5 margins
     * become 5 px there, while a density of 3 gives 15 px.
     */
    int density;
    String TAG = "collage_activity";
    private GPUImageFilter mFilter;
    /**
     * Picture sources in cell order. Its size picks the pattern family (patterns/<size> assets and
     * Constants.patternsList[size]) and is kept between 2 and 9 by the remove and add buttons.
     */
    private ArrayList<String> uris_list = new ArrayList<>();
    /**
     * Unfiltered working bitmaps, one per uri; flips and rotations change them and they are the
     * source for filters, so a new filter replaces an earlier one instead of stacking on it.
     */
    private ArrayList<Bitmap> bmps = new ArrayList<>();
    /**
     * Bitmaps actually shown in the cells; a filter writes only here, and refreshLayout reads from
     * here.
     */
    private ArrayList<Bitmap> filteredBmps = new ArrayList<>();
    /**
     * Per-cell views, index-aligned with uris_list: riv_list holds the mask layers, iv_list the
     * photo views and inriv_list the outer cells whose hit rects decide which cell was touched.
     */
    ArrayList<MaskableFrameLayout> riv_list = new ArrayList<>();
    ArrayList<PhotoView> iv_list = new ArrayList<>();
    ArrayList<RelativeLayout> inriv_list = new ArrayList<>();
    /**
     * One-based pattern number passed to Util.getCollagePattern; thumbnail i of the patterns board
     * sets it to i + 1, and refreshAll resets it to 1.
     */
    int currentPattern = 1;
    /**
     * Index of the selected cell, set from touches; flip, rotate, crop, filter, remove and swap
     * all act on this index in the parallel lists.
     */
    int currentImageViewIndex;
    int currentLayout, currentRound;
    /**
     * Set by swapBtn; the next touch on a cell exchanges that cell's picture with the selected one
     * and clears the flag.
     */
    boolean is_swap = false;
    /**
     * Asset listings start as empty arrays, so if a listing throws before it has ever succeeded,
     * the thumbnail loops that read them run zero times.
     */
    String[] filters_list = new String[0];
    String[] fonts_list = new String[0];
    String[] backgrounds_list = new String[0];
    /**
     * Filled in refreshAll from the asset folder named after the picture count, for example
     * patterns/4 for four pictures.
     */
    String[] patterns_list;
    /**
     * Lazy-load flags: each panel is built once, and its click handler sets the flag right after
     * starting the asynchronous build.
     */
    Boolean filters_loaded = false;
    Boolean backgrounds_loaded = false;
    Boolean smiley_emojis_loaded = false;
    Boolean places_emojis_loaded = false;
    Boolean objects_emojis_loaded = false;
    Boolean symbols_emojis_loaded = false;
    Boolean nature_emojis_loaded = false;
    Boolean special_emojis_loaded = false;
    Boolean fonts_loaded = false;
    LinearLayout.LayoutParams aparams;
    String[] smiley_emojis_list = new String[0];
    String[] symbols_emojis_list = new String[0];
    String[] places_emojis_list = new String[0];
    String[] objects_emojis_list = new String[0];
    String[] nature_emojis_list = new String[0];
    String[] special_emojis_list = new String[0];
    /**
     * Preference values read once in onCreate; save_on_share and photo_type are passed to
     * Util.sharePhoto, and image_size sets the output size in pixels.
     */
    boolean suggested_color;
    boolean save_on_share;
    int image_res;
    int image_size;
    String photo_type;
    LinearLayout patterns_board;
    LinearLayout fonts_board;
    LinearLayout backgroundsBoard;
    ImageView smiley_emoji_b;
    ImageView symbols_emoji_b;
    ImageView places_emoji_b;
    ImageView nature_emoji_b;
    ImageView objects_emoji_b;
    ImageView special_emoji_b;
    RelativeLayout ad_layout;
    ImageView textBtn;
    ImageView backgroundsBtn;
    ImageView addImageBtn;
    ImageView textFontBtn;
    ImageView textTypeBtn;
    ImageView textColorBtn;
    ImageView actionsBtn;
    ImageView collagePatternsBtn;
    ImageView textZoomInBtn;
    ImageView textZoomOutBtn;
    ImageView textRemoveBtn;
    ImageView stickers_b;
    ImageView ratioBtn;
    public RelativeLayout root_layout;
    public RelativeLayout inLayout;
    /**
     * currentInMargin is the frame inset from the inner-margin seek bar; currentLayoutsPadding is
     * the cell spacing passed to Util.getCollagePattern on later layouts.
     */
    int currentInMargin, currentLayoutsPadding;
    /**
     * Added to the starting text size, so with its value of 1 a new text begins at 33 sp.
     */
    float mRatio = 1;
    /**
     * Used to turn raw window y coordinates into inLayout coordinates in dispatchTouchEvent.
     */
    int mStatusBarHeight, mToolBarHeight;
    /**
     * rootWidth is the screen width and the side of the full square frame; currentRootWidth and
     * currentRootHeight are the frame after the ratio buttons or the margin seek bar change it.
     */
    private int rootWidth, rootHeight;
    private int currentRootWidth, currentRootHeight;
    /**
     * Last picked color, zero until the first pick. openDialog shows white as the starting color
     * while it is zero, and it is updated for background and text picks alike.
     */
    private int current_backgroud_color;
    Typeface current_font;
    TextView ratio11Btn;
    TextView ratio43Btn;
    TextView ratio169Btn;
    TextView ratio34Btn;
    TextView ratio916Btn;
    /**
     * Fractions of the square frame used to size saved and shared images; with 16:9 the height
     * rate is 0.5625, so a 512 px photo size gives 512 × 288.
     */
    float currentHeightRate = 1;
    float currentWidthRate = 1;

    /**
     * Request code for the gallery pick that appends a picture; the crop screen uses request code
     * 1.
     */
    private int REQUEST_ADD_NEW_IMAGE = 3;
    private int screen_width;
    private int screen_height;

    private InterstitialAd interstitial;
    AdRequest interadRequest;

    /**
     * showLoading replaces this with a new dialog, and hideLoading dismisses it and sets it back
     * to null.
     */
    private ProgressDialog pd = null; //For the spinning logo

    /**
     * Stickers currently on the collage; a sticker's delete listener removes it, and full rebuilds
     * re-add these views to inLayout.
     */
    List<StickerView> mStickers = new ArrayList<StickerView>();
    /**
     * Counts texts ever added; textRemoveBtn only hides a text, so a removed text still counts,
     * and textBtn does nothing once the count reaches total_texts (10).
     */
    int current_texts_in_array = 0;
    int total_texts = 10;
    ArrayList<TextView> text_array = new ArrayList<TextView>();
    /**
     * Text that the text tools act on; it is null until the first text is added, and most text
     * handlers catch the resulting NullPointerException.
     */
    static TextView current_text;
    /**
     * Last read text size in pixels, as returned by getTextSize.
     */
    Float text_size;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views looked up below all come from this layout, so it must be set before any
        // findViewById call.
        setContentView(R.layout.activity_collage);

        ((MyApplication) getApplication())
                .getTracker(MyApplication.TrackerName.APP_TRACKER);

        // The Up arrow shown here arrives in onOptionsItemSelected as android.R.id.home and is
        // routed to checkBack.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        mStatusBarHeight = getStatusBarHeight();
        // 50 dp converted to pixels, for example 150 px at density 3; it is the toolbar height
        // subtracted from touch y in dispatchTouchEvent.
        mToolBarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());

        //Context
        context = getApplicationContext();

        //density
        density = (int) getApplicationContext().getResources().getDisplayMetrics().density;

        //Layouts
        root_layout = (RelativeLayout) findViewById(R.id.root_layout);
        // inLayout holds the cells, back_view, texts and stickers; root_layout is its parent and
        // is resized to the frame in refreshAll.
        inLayout = (RelativeLayout) findViewById(R.id.inLayout);
        patterns_board = (LinearLayout) findViewById(R.id.patterns_layout);

        // Image buttons
        flipVerBtn = (ImageView) findViewById(R.id.flipVerBtn);
        flipHorBtn = (ImageView) findViewById(R.id.flipHorBtn);
        layoutRemoveBtn = (ImageView) findViewById(R.id.layoutRemoveBtn);
        layoutFilterBtn = (ImageView) findViewById(R.id.layoutFilterBtn);
        swapBtn = (ImageView) findViewById(R.id.swapBtn);
        rotateBtn = (ImageView) findViewById(R.id.rotateBtn);
        cropBtn = (ImageView) findViewById(R.id.cropBtn);
        actionsBtn = (ImageView) findViewById(R.id.actions_btn);
        collagePatternsBtn = (ImageView) findViewById(R.id.collagePatternsBtn);
        addImageBtn = (ImageView) findViewById(R.id.addImageBtn);
        textFontBtn = (ImageView) findViewById(R.id.text_font_btn);
        textRemoveBtn = (ImageView) findViewById(R.id.text_remove_btn);
        textZoomInBtn = (ImageView) findViewById(R.id.text_plus_btn);
        textZoomOutBtn = (ImageView) findViewById(R.id.text_minus_btn);
        textColorBtn = (ImageView) findViewById(R.id.text_color_btn);
        textTypeBtn = (ImageView) findViewById(R.id.text_type_btn);
        stickers_b = (ImageView) findViewById(R.id.stickers_btn);
        smiley_emoji_b = (ImageView) findViewById(R.id.smiley_emoji_btn);
        symbols_emoji_b = (ImageView) findViewById(R.id.symbols_emoji_btn);
        places_emoji_b = (ImageView) findViewById(R.id.places_emoji_btn);
        objects_emoji_b = (ImageView) findViewById(R.id.objects_emoji_btn);
        nature_emoji_b = (ImageView) findViewById(R.id.nature_emoji_btn);
        special_emoji_b = (ImageView) findViewById(R.id.special_emoji_btn);
        backgroundsBtn = (ImageView) findViewById(R.id.background_btn);
        textBtn = (ImageView) findViewById(R.id.text_btn);

        smiley_emojis_grid = (GridView) findViewById(R.id.smiley_emojis_grid);
        nature_emojis_grid = (GridView) findViewById(R.id.nature_emojis_grid);
        symbols_emojis_grid = (GridView) findViewById(R.id.symbols_emojis_grid);
        places_emojis_grid = (GridView) findViewById(R.id.places_emojis_grid);
        objects_emojis_grid = (GridView) findViewById(R.id.objects_emojis_grid);
        special_emojis_grid = (GridView) findViewById(R.id.special_emojis_grid);
        ratioBtn = (ImageView) findViewById(R.id.ratio_btn);

        //Ratio Buttons
        ratio11Btn = (TextView) findViewById(R.id.ratio11_btn);
        ratio43Btn = (TextView) findViewById(R.id.ratio43_btn);
        ratio169Btn = (TextView) findViewById(R.id.ratio169_btn);
        ratio34Btn = (TextView) findViewById(R.id.ratio34_btn);
        ratio916Btn = (TextView) findViewById(R.id.ratio916_btn);

        // Tool bars and boards that showView and hideAll fade in and out; patternsBar's y position
        // also marks where touches stop counting as cell touches.
        patternsBar = (ViewGroup) findViewById(R.id.patterns_nav);
        layoutsSlidersBar = (ViewGroup) findViewById(R.id.layoutsSlidersBar);
        ratioBar = (ViewGroup) findViewById(R.id.ratio_bar);
        layoutBar = (ViewGroup) findViewById(R.id.layoutBar);
        swapBar = (ViewGroup) findViewById(R.id.swapBar);
        filtersBar = (ViewGroup) findViewById(R.id.filtersBar);
        stickersBar = (ViewGroup) findViewById(R.id.stickersBar);
        filtersContainer = (ViewGroup) findViewById(R.id.filtersContainer);
        backgroundsBar = (ViewGroup) findViewById(R.id.background_nav);
        backgroundsBoard = (LinearLayout) findViewById(R.id.background_layout);
        textBar = (LinearLayout) findViewById(R.id.text_nav);
        fontsBar = (ViewGroup) findViewById(R.id.fonts_nav);
        fonts_board = (LinearLayout) findViewById(R.id.fonts_layout);
        smiley_emojis_grid = (GridView) findViewById(R.id.smiley_emojis_grid);
        nature_emojis_grid = (GridView) findViewById(R.id.nature_emojis_grid);
        symbols_emojis_grid = (GridView) findViewById(R.id.symbols_emojis_grid);
        places_emojis_grid = (GridView) findViewById(R.id.places_emojis_grid);
        objects_emojis_grid = (GridView) findViewById(R.id.objects_emojis_grid);
        special_emojis_grid = (GridView) findViewById(R.id.special_emojis_grid);

        back_view = (ImageView) findViewById(R.id.back_v);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Preferences are stored as strings, so parseInt throws NumberFormatException on a
        // non-numeric value; the defaults are png, quality 100 and size 512.
        photo_type = preferences.getString("photo_type", "png");
        image_quality = Integer.parseInt(preferences.getString("photo_quality", "100"));
        save_on_share = preferences.getBoolean("save_on_share", false);
        suggested_color = preferences.getBoolean("suggested_color", true);
        image_res = Integer.parseInt(preferences.getString("photo_res", "2"));
        image_size = Integer.parseInt(preferences.getString("photo_size", "512"));

        ad_layout = (RelativeLayout) findViewById(R.id.ad_layout);
        // The ad area wraps its content; refreshAll places root_layout BELOW it, so its height
        // shifts the frame and is subtracted from touch y.
        RelativeLayout.LayoutParams ad_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        ad_layout.setLayoutParams(ad_params);

        AdView adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adView.setAdSize(AdSize.SMART_BANNER);
        RelativeLayout.LayoutParams adViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        ad_layout.addView(adView, adViewParams);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        // A failed banner load is only logged; the collage works without it.
        try {
            adView.loadAd(adRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Prepare the Interstitial Ad Before Loading
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
        // Create Ad Request
        interadRequest = new AdRequest.Builder().build();
        // Begin Loading Your Interstitial
        interstitial.loadAd(interadRequest);
        // The listener requests a fresh interstitial after a load failure and after one is closed,
        // so displayInterstitial can find a loaded ad later.
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // In this case we can simply request a new interstitial
                interadRequest = new AdRequest.Builder().build();
                interstitial.loadAd(interadRequest);
            }

            @Override
            public void onAdClosed() {
                // Request a new ad for next time.
                interadRequest = new AdRequest.Builder().build();
                interstitial.loadAd(interadRequest);
            }
        });
        //init objects once instead of doing it in each method
        filter = new GPUImageToneCurveFilter();
        gpufilter = new GPUImage(this);
        gpuImage = new GPUImage(this);

        Point size = new Point();

        // getSize exists from HONEYCOMB_MR2 on; older versions fall back to the deprecated
        // getWidth and getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            this.getWindowManager().getDefaultDisplay().getSize(size);
            screen_width = size.x;
            screen_height = size.y;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            size.x = this.getWindowManager().getDefaultDisplay().getWidth();
            size.y = this.getWindowManager().getDefaultDisplay().getHeight();
            screen_width = size.x;
            screen_height = size.y;
        }
        // The frame starts as a square of screen width, for example 1080 × 1080 on a 1080 px wide
        // screen.
        currentRootWidth = rootWidth = currentRootHeight = screen_width;

        // A 1080 px screen gives 216 px thumbnails, with margins of density * 5 on every side.
        views_params = new LinearLayout.LayoutParams(screen_width / 5, screen_width / 5);
        views_params.setMargins(density * 5, density * 5, density * 5, density * 5);

        // Each toolbar handler first clears text borders, button highlights, open bars and cell
        // focus, then shows its own bar, so only one panel is open at a time.
        backgroundsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unselectTexts();
                removeButtonsColors();
                hideAll();
                resetLayoutFocus();
                inTouch = true;
                if (!backgrounds_loaded) {
                    showBackgrounds();
                    backgrounds_loaded = true;
                }
                showView(backgroundsBar);
            }
        });
        // Flips both the original and the filtered bitmap so a later filter, which reads bmps,
        // keeps the same orientation as what is shown; flipHorBtn does the same with Util.flip
        // mode 2.
        flipVerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    bmps.set(currentImageViewIndex, Util.flip(bmps.get(currentImageViewIndex), 1));
                    filteredBmps.set(currentImageViewIndex, Util.flip(filteredBmps.get(currentImageViewIndex), 1));
                    refreshLayout();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
        // Drops the selected picture and rebuilds all cells from the shortened uri list, resetting
        // the frame to a square because refreshAll lays out the new count from pattern 1.
        layoutRemoveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentRootWidth = rootWidth;
                currentRootHeight = rootWidth;
                currentWidthRate = 1;
                currentHeightRate = 1;
                inLayout.getLayoutParams().height = currentRootHeight;
                inLayout.getLayoutParams().width = currentRootWidth;
                // Stickers are detached and later re-added so they survive
                // inLayout.removeAllViews; the new cells arrive later from refreshAll's
                // onPostExecute, which brings the stickers back to the front.
                for (View sticker : mStickers) {
                    inLayout.removeView(sticker);
                }
                uris_list.remove(currentImageViewIndex);
                inriv_list.clear();
                riv_list.clear();
                iv_list.clear();
                bmps.clear();
                filteredBmps.clear();
                patterns_board.removeAllViews();
                inLayout.removeAllViews();
                refreshAll(views_params, true);
                // With two pictures left the remove button hides, so the count cannot drop below
                // two; for example 3 → remove → 2 hides it.
                if (uris_list.size() == 2) {
                    layoutRemoveBtn.setVisibility(View.INVISIBLE);
                }
                // After a removal the count is below nine, so adding is possible again.
                addImageBtn.setVisibility(View.VISIBLE);
                hideAll();

                for (View sticker : mStickers) {
                    inLayout.addView(sticker);
                }
                // back_view goes back in before the asynchronous rebuild adds the cells, so the
                // cells end up drawn above it.
                inLayout.addView(back_view);
            }
        });
        // Opening the sticker bar shows the special category by default and highlights both the
        // stickers button and that category button.
        stickers_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeButtonsColors();
                setButtonColor(stickers_b, getResources().getColor(R.color.main_color));
                setButtonColor(special_emoji_b, getResources().getColor(R.color.sub_color));
                hideAll();
                resetLayoutFocus();
                inTouch = true;
                //Go to special Emojis board by default
                try {
                    if (!special_emojis_loaded) {
                        showSpecialEmoji();
                        special_emojis_loaded = true;
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                showView(stickersBar);
                showView(special_emojis_grid);
            }
        });
        // Category buttons share one pattern: reset highlights, highlight stickers and the
        // category, show the bar and grid, and fill the grid on first use.
        smiley_emoji_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeButtonsColors();
                setButtonColor(stickers_b, getResources().getColor(R.color.main_color));
                setButtonColor(smiley_emoji_b, getResources().getColor(R.color.sub_color));
                hideAll();
                showView(stickersBar);
                showView(smiley_emojis_grid);
                if (!smiley_emojis_loaded) {
                    showSmileyEmoji();
                    smiley_emojis_loaded = true;
                }
            }
        });
        nature_emoji_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeButtonsColors();
                setButtonColor(stickers_b, getResources().getColor(R.color.main_color));
                setButtonColor(nature_emoji_b, getResources().getColor(R.color.sub_color));
                hideAll();
                showView(stickersBar);
                showView(nature_emojis_grid);
                if (!nature_emojis_loaded) {
                    showNatureEmoji();
                    nature_emojis_loaded = true;
                }
            }
        });
        special_emoji_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeButtonsColors();
                setButtonColor(stickers_b, getResources().getColor(R.color.main_color));
                setButtonColor(special_emoji_b, getResources().getColor(R.color.sub_color));
                hideAll();
                showView(stickersBar);
                showView(special_emojis_grid);
                if (!special_emojis_loaded) {
                    showSpecialEmoji();
                    special_emojis_loaded = true;
                }
            }
        });
        symbols_emoji_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeButtonsColors();
                setButtonColor(stickers_b, getResources().getColor(R.color.main_color));
                setButtonColor(symbols_emoji_b, getResources().getColor(R.color.sub_color));
                hideAll();
                showView(stickersBar);
                showView(symbols_emojis_grid);
                if (!symbols_emojis_loaded) {
                    showSymbolsEmoji();
                    symbols_emojis_loaded = true;
                }
            }
        });
        places_emoji_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeButtonsColors();
                setButtonColor(stickers_b, getResources().getColor(R.color.main_color));
                setButtonColor(places_emoji_b, getResources().getColor(R.color.sub_color));
                hideAll();
                showView(stickersBar);
                showView(places_emojis_grid);
                if (!places_emojis_loaded) {
                    showPlacesEmoji();
                    places_emojis_loaded = true;
                }
            }
        });
        objects_emoji_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeButtonsColors();
                setButtonColor(stickers_b, getResources().getColor(R.color.main_color));
                setButtonColor(objects_emoji_b, getResources().getColor(R.color.sub_color));
                hideAll();
                showView(stickersBar);
                showView(objects_emojis_grid);
                if (!objects_emojis_loaded) {
                    showObjectsEmoji();
                    objects_emojis_loaded = true;
                }
            }
        });
        // The picked image comes back in onActivityResult under REQUEST_ADD_NEW_IMAGE.
        addImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetLayoutFocus();
                hideAll();
                inTouch = true;
                loadImagefromGallery(REQUEST_ADD_NEW_IMAGE);
            }
        });
        flipHorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    bmps.set(currentImageViewIndex, Util.flip(bmps.get(currentImageViewIndex), 2));
                    filteredBmps.set(currentImageViewIndex, Util.flip(filteredBmps.get(currentImageViewIndex), 2));
                    refreshLayout();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
        // Each tap rotates the selected picture 90 degrees and swaps its dimensions, for example
        // 400 × 300 becomes 300 × 400; both bitmap lists rotate so filtered and unfiltered stay
        // aligned.
        rotateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    bmps.set(currentImageViewIndex, Bitmap.createBitmap(bmps.get(currentImageViewIndex), 0, 0, bmps.get(currentImageViewIndex).getWidth(), bmps.get(currentImageViewIndex).getHeight(), matrix, true));
                    filteredBmps.set(currentImageViewIndex, Bitmap.createBitmap(filteredBmps.get(currentImageViewIndex), 0, 0, filteredBmps.get(currentImageViewIndex).getWidth(), filteredBmps.get(currentImageViewIndex).getHeight(), matrix, true));
                    refreshLayout();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
        // Sends the selected picture's uri to CropActivity with request code 1; onActivityResult
        // replaces that cell's bitmaps with the cropped result.
        cropBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(CollageActivity.this, CropActivity.class);
                i.putExtra("image_uri", uris_list.get(currentImageViewIndex));
                startActivityForResult(i, 1);
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            }
        });
        actionsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideAll();
                resetLayoutFocus();
                inTouch = true;

                showView(layoutsSlidersBar);
            }
        });
        // Filter thumbnails are built on first use, and the selected cell's unfiltered bitmap
        // becomes the GPU source each time, so a filter tap applies to the original picture.
        layoutFilterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Color Filters
                try {
                    if (!filters_loaded) {
                        showFilters();
                        filters_loaded = true;
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                gpuImage.setImage(bmps.get(currentImageViewIndex));
                hideAll();
                showView(filtersBar);
            }
        });
        // Arms swap mode; inTouch false makes the next cell touch take the swap branch in
        // dispatchTouchEvent at once.
        swapBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideAll();
                showView(swapBar);
                is_swap = true;
                inTouch = false;
            }
        });

        //Scale Buttons
        ratio11Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentRootWidth = rootWidth;
                currentRootHeight = rootWidth;
                currentHeightRate = 1;
                currentWidthRate = 1;
                inLayout.getLayoutParams().height = currentRootHeight;
                inLayout.getLayoutParams().width = currentRootWidth;
                refreshLayout();
            }
        });
        // 4:3 landscape: with rootWidth 1080 the frame becomes 1080 × 810.
        ratio43Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentRootWidth = rootWidth;
                currentRootHeight = 3 * rootWidth / 4;
                currentHeightRate = (float) 3 / 4;
                currentWidthRate = 1;
                inLayout.getLayoutParams().width = currentRootWidth;
                inLayout.getLayoutParams().height = currentRootHeight;
                refreshLayout();
            }
        });
        // 3:4 portrait: the width shrinks instead, 810 × 1080 for a 1080 px screen.
        ratio34Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentRootHeight = rootWidth;
                currentRootWidth = 3 * rootWidth / 4;
                currentHeightRate = 1;
                currentWidthRate = (float) 3 / 4;
                inLayout.getLayoutParams().width = currentRootWidth;
                inLayout.getLayoutParams().height = currentRootHeight;
                refreshLayout();
            }
        });
        // 16:9: 1080 × 607 on a 1080 px screen, with a height rate of 0.5625.
        ratio169Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentRootWidth = rootWidth;
                currentRootHeight = 9 * rootWidth / 16;
                currentHeightRate = (float) 9 / 16;
                currentWidthRate = 1;
                inLayout.getLayoutParams().width = currentRootWidth;
                inLayout.getLayoutParams().height = currentRootHeight;
                refreshLayout();
            }
        });
        // 9:16: 607 × 1080 on a 1080 px screen, with a width rate of 0.5625.
        ratio916Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentRootHeight = rootWidth;
                currentRootWidth = 9 * rootWidth / 16;
                currentHeightRate = 1;
                currentWidthRate = (float) 9 / 16;
                inLayout.getLayoutParams().width = currentRootWidth;
                inLayout.getLayoutParams().height = currentRootHeight;
                refreshLayout();
            }
        });

        ratioBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideAll();
                inTouch = true;
                resetLayoutFocus();
                showView(ratioBar);
            }
        });
        collagePatternsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideAll();
                resetLayoutFocus();
                inTouch = true;
                showView(patternsBar);
            }
        });
        // Keeps the text button highlighted along with the font button, and builds the font
        // previews on first use.
        textFontBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeButtonsColors();
                setButtonColor(textBtn, getResources().getColor(R.color.sub_color));
                setButtonColor(textFontBtn, getResources().getColor(R.color.sub_color));
                if (!fonts_loaded) {
                    showFonts();
                    fonts_loaded = true;
                }
                showView(fontsBar);
            }
        });
        // Opens the color picker with alpha enabled and destination 3, which sets the color of
        // current_text.
        textColorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    hideView(fontsBar);
                    openDialog(true, 3);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
        // Shows an input dialog prefilled with the current text; confirming replaces that text.
        textTypeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String old_text;

                    hideView(fontsBar);
                    removeButtonsColors();
                    setButtonColor(textBar, getResources().getColor(R.color.sub_color));
                    old_text = current_text.getText().toString();
                    new MaterialDialog.Builder(CollageActivity.this)
                            .content(R.string.enter_your_text)
                            .positiveText(R.string.ok)
                            .negativeText(R.string.cancel)
                            .theme(Theme.LIGHT)
                            .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS)
                            .input("", old_text, new MaterialDialog.InputCallback() {
                                @Override
                                public void onInput(MaterialDialog dialog, CharSequence input) {

                                    current_text.setText(input.toString());
                                }
                            })
                            .callback(new MaterialDialog.ButtonCallback() {

                            })
                            .show();

                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
        // getTextSize returns pixels, so the new size is set in pixel units; each tap adds 3 px,
        // for example 99 → 102.
        textZoomInBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    text_size = current_text.getTextSize();
                    current_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size + 3);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
        // Each tap subtracts 3 px; this handler sets no lower bound.
        textZoomOutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    text_size = current_text.getTextSize();
                    current_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size - 3);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
        // The text is only hidden with GONE; it stays in text_array and keeps counting toward the
        // ten-text limit.
        textRemoveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    current_text.setVisibility(View.GONE);
                    hideAll();
                    removeButtonsColors();
                    setButtonColor(textBtn, getResources().getColor(R.color.sub_color));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });

        // Inner-margin seek bar: the frame size changes while dragging, and the cells are laid out
        // again once, when the thumb is released.
        SeekBar inMargin = (SeekBar) findViewById(R.id.inLayoutMarginSeek);
        inMargin.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
                refreshLayout();
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }

            // Sets inLayout's margin and padding to the same value, so the cells fill a square of
            // rootWidth less four times it.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                currentInMargin = progresValue;
                // New MATCH_PARENT params replace any width and height a ratio button had set on
                // inLayout.
                RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                l.setMargins(currentInMargin, currentInMargin, currentInMargin, currentInMargin);
                inLayout.setLayoutParams(l);
                currentRootWidth = rootWidth - 4 * currentInMargin;
                currentRootHeight = rootWidth - 4 * currentInMargin;
                inLayout.setPadding(progresValue, progresValue, progresValue, progresValue);
            }
        });

        // Cell padding applies at once to every RelativeLayout child of inLayout; the stored value
        // also feeds Util.getCollagePattern on later layouts.
        SeekBar layoutsPadding = (SeekBar) findViewById(R.id.layoutsMarginSeek);
        layoutsPadding.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                currentLayoutsPadding = progresValue;
                for (int i = 0; i < inLayout.getChildCount(); i++) {
                    View nextChild = inLayout.getChildAt(i);
                    if (nextChild instanceof RelativeLayout) {
                        RelativeLayout c = (RelativeLayout) nextChild;
                        c.setPadding(progresValue, progresValue, progresValue, progresValue);
                    }
                }
            }
        });

        // Corner radius goes two levels down to each cell's MaskableFrameLayout. It is not stored
        // in a field: refreshLayout keeps the existing mask layers and their radius, but
        // refreshAll creates new ones without it.
        SeekBar roundSeek = (SeekBar) findViewById(R.id.roundSeek);
        roundSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar arg0) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                for (int i = 0; i < inLayout.getChildCount(); i++) {
                    View nextChild = inLayout.getChildAt(i);
                    if (nextChild instanceof RelativeLayout) {
                        RelativeLayout c = (RelativeLayout) nextChild;
                        for (int j = 0; j < c.getChildCount(); j++) {
                            View riv = c.getChildAt(j);
                            if (riv instanceof MaskableFrameLayout) {
                                MaskableFrameLayout rl = (MaskableFrameLayout) riv;
                                rl.setCornerRadius(progresValue);
                                rl.invalidate();
                            }
                        }
                    }
                }
            }
        });

        // Adds a new text when fewer than total_texts have been added; the dialog callback creates
        // the view, selects it and opens the font and text bars.
        textBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //show Dialog for getting user input
                try {
                    if (current_texts_in_array < total_texts) {
                        new MaterialDialog.Builder(CollageActivity.this)
                                .content(R.string.enter_your_text)
                                .positiveText(R.string.ok)
                                .negativeText(R.string.cancel)
                                .theme(Theme.LIGHT)
                                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS)
                                .input(R.string.enter_text, R.string.empty, false, new MaterialDialog.InputCallback() {
                                    @Override
                                    public void onInput(MaterialDialog dialog, CharSequence input) {
                                        String added_text = input.toString();
                                        // matches("") is true only when the whole input is empty,
                                        // so text made only of spaces is accepted.
                                        if (added_text.matches("")) {
                                            Toast.makeText(CollageActivity.this, R.string.text_empty, Toast.LENGTH_SHORT).show();
                                        } else {
                                            removeButtonsColors();
                                            setButtonColor(textBtn, getResources().getColor(R.color.sub_color));
                                            unselectTexts();
                                            hideAll();
                                            showView(fontsBar);
                                            showView(textBar);

                                            if (!fonts_loaded) {
                                                showFonts();
                                                fonts_loaded = true;
                                            }
                                            // The text is single line and drops font padding so
                                            // its border hugs the glyphs.
                                            TextView t = new TextView(CollageActivity.this);
                                            t.setText(added_text);
                                            t.setSingleLine(true);
                                            t.setIncludeFontPadding(false);
                                            t.setTextSize(32 + mRatio);
                                            t.setTextColor(getResources().getColor(R.color.sub_color));

                                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                            // A -5 px top margin moves the new text up slightly
                                            // from the top edge of inLayout.
                                            layoutParams.topMargin = -5;
                                            t.setLayoutParams(layoutParams);
                                            // Touches on the text go to DashTextTouchListener
                                            // rather than to the cell beneath it.
                                            t.setOnTouchListener(new DashTextTouchListener());
                                            inLayout.addView(t);
                                            // The border marks the selected text; unselectTexts
                                            // clears it by setting the background resource to 0.
                                            t.setBackgroundResource(R.drawable.text_border);
                                            current_text = t;
                                            current_texts_in_array++;
                                            text_array.add(t);

                                            inTouch = true;
                                        }
                                    }
                                })
                                .callback(new MaterialDialog.ButtonCallback() {

                                })
                                .show();

                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });

        // Thumbnail size for background tiles, without the margins that views_params has.
        aparams = new LinearLayout.LayoutParams(screen_width / 5, screen_width / 5);
        // First build uses the uri list from the launching intent (newSet is false).
        refreshAll(views_params, false);

    }

    /**
     * Rebuilds every cell from uris_list: decoding runs in the background, and the views and
     * pattern thumbnails are created on the UI thread. newSet false reads the list from the intent
     * extra uris_list; true keeps the in-memory list after an add or remove. The method appends to
     * the view lists, inLayout and patterns_board, so callers must clear them first, as the add
     * and remove paths do.
     */
    private void refreshAll(final LinearLayout.LayoutParams views_params, final boolean newSet) {
        // Patterns belong to a picture count (the thumbnails come from
        // Constants.patternsList[count]), so the old number is not carried over to a new count.
        currentPattern = 1;
        //BackGroundTask
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                showLoading();
            }

            @Override
            protected Void doInBackground(Void... params) {
                // Only the bitmap lists are cleared here; the view lists are cleared by the
                // callers.
                filteredBmps.clear();
                bmps.clear();
                if (!newSet) {
                    uris_list = getIntent().getExtras().getStringArrayList("uris_list");
                }

                Log.i(TAG, "uris size:" + uris_list.size());
                //Get Patterns folder
                try {
                    // Lists the pattern assets for the current count, for example patterns/3 for
                    // three pictures.
                    patterns_list = getAssets().list("patterns/" + uris_list.size());
                } catch (IOException e) {
                    e.printStackTrace();
                }

                for (String path : uris_list) {
                    // loadImageSync blocks, which is acceptable here because this runs on the
                    // background thread.
                    Bitmap b = ImageLoader.getInstance().loadImageSync(path);
                    // A picture that can't be read or is gone keeps its cell, left empty.
                    if (b == null) {
                        b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                    }
                    String[] orientation_row = new String[]{MediaStore.Images.ImageColumns.ORIENTATION};
                    // Reads the MediaStore orientation column for this uri; a null or empty cursor
                    // leaves orientation at 0.
                    Cursor cur = managedQuery(Uri.parse(path), orientation_row, null, null, null);

                    int orientation = 0;
                    if (cur != null && cur.moveToFirst()) {
                        orientation = cur.getInt(cur.getColumnIndex(orientation_row[0]));
                    }

                    // Zero also covers an upright MediaStore entry, so
                    // Util.getCameraPhotoOrientation is asked in that case too.
                    if (orientation == 0) {
                        orientation = Util.getCameraPhotoOrientation(context, path);
                    }

                    Matrix rotate_matrix = new Matrix();
                    rotate_matrix.postRotate(orientation);
                    // Rotates the decoded picture by the orientation in degrees, for example 90
                    // turns a 4000 × 3000 photo into 3000 × 4000.
                    b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), rotate_matrix, true);
                    bmps.add(b);
                    // Both lists start with the same Bitmap; a filter later replaces only the
                    // filteredBmps entry.
                    filteredBmps.add(b);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // *--------* Apply current collage layout and current padding *---------* //

                //Set new Params for root_layout
                RelativeLayout.LayoutParams backparams = new RelativeLayout.LayoutParams(currentRootWidth, currentRootHeight);
                // The frame is centered horizontally and placed below the ad area, matching the
                // offsets dispatchTouchEvent applies.
                backparams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                backparams.addRule(RelativeLayout.BELOW, ad_layout.getId());
                root_layout.setLayoutParams(backparams);

                //Get collage pattern
                ArrayList<ArrayList<Object>> layouts = Util.getCollagePattern(currentRootWidth, currentRootHeight, uris_list.size(), 1, currentLayoutsPadding);
                //Set layouts
                for (int i = 0; i < layouts.size(); i++) {
                    Log.i(TAG, "n size: " + layouts.size());
                    int layout_width = (int) layouts.get(i).get(4);
                    int layout_height = (int) layouts.get(i).get(5);

                    RelativeLayout inrl = new RelativeLayout(CollageActivity.this);
                    RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(layout_width, layout_height);
                    rparams.setMargins((int) layouts.get(i).get(0), (int) layouts.get(i).get(1), (int) layouts.get(i).get(2), (int) layouts.get(i).get(3));
                    inrl.setLayoutParams(rparams);
                    // Fixed 5 px padding per cell; the cell padding seek bar overwrites it when
                    // moved.
                    inrl.setPadding(5, 5, 5, 5);

                    MaskableFrameLayout rl = new MaskableFrameLayout(CollageActivity.this);
                    RelativeLayout.LayoutParams rlparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    rlparams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    rl.setLayoutParams(rlparams);
                    rl.setClipChildren(false);

                    PhotoView iv = new PhotoView(CollageActivity.this);
                    // The attacher gives the photo pinch zoom and pan, and center crop fills the
                    // cell with the picture.
                    mAttacher = new PhotoViewAttacher(iv);
                    mAttacher.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    RelativeLayout.LayoutParams ivparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    ivparams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    iv.setLayoutParams(ivparams);
                    // If there are fewer bitmaps than layout entries, the extra cells stay empty
                    // instead of stopping the build.
                    try {
                        iv.setImageBitmap(filteredBmps.get(i));
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                    rl.addView(iv);
                    inrl.addView(rl);
                    // Nesting order is inLayout → outer cell → mask layer → photo; the round and
                    // padding seek bars rely on this depth.
                    inLayout.addView(inrl);

                    //Save objects
                    inriv_list.add(inrl);
                    riv_list.add(rl);
                    iv_list.add(iv);

                }
                //Show collage patterns
                for (int i = 0; i < Constants.patternsList[uris_list.size()].length; i++) {
                    final int final_i = i;

                    final ImageView b_button = new ImageView(CollageActivity.this);
                    b_button.setLayoutParams(views_params);
                    b_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            currentPattern = final_i + 1;
                            Log.i(TAG, "Root_Width:" + currentRootWidth);
                            ArrayList<ArrayList<Object>> layouts = Util.getCollagePattern(
                                    currentRootWidth, currentRootHeight,
                                    uris_list.size(), currentPattern, currentLayoutsPadding);
                            for (int i = 0; i < layouts.size(); i++) {
                                // The old photo view is detached and replaced by a new one, so
                                // zoom and pan reset while the bitmap stays the same.
                                riv_list.get(i).removeView(iv_list.get(i));
                                inriv_list.get(i).removeView(riv_list.get(i));
                                int layout_width = (int) layouts.get(i).get(4);
                                int layout_height = (int) layouts.get(i).get(5);

                                RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(layout_width, layout_height);
                                rparams.setMargins((int) layouts.get(i).get(0), (int) layouts.get(i).get(1), (int) layouts.get(i).get(2), (int) layouts.get(i).get(3));
                                inriv_list.get(i).setLayoutParams(rparams);

                                RelativeLayout.LayoutParams rlparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                rlparams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                                riv_list.get(i).setLayoutParams(rlparams);

                                int type = (int) layouts.get(i).get(6);

                                // Masks are cleared before a possible re-init, so switching from a
                                // masked pattern to a plain one removes the shape.
                                riv_list.get(i).mDrawableMask = null;
                                riv_list.get(i).mFinalMask = null;

                                // Type 4 cells get the mask shape Constants.masksList[index] from
                                // entry 7; other types stay unmasked.
                                if (type == 4) {
                                    int mIndex = (int) layouts.get(i).get(7);
                                    riv_list.get(i).init(Constants.masksList[mIndex]);
                                }
                                final PhotoView iv = new PhotoView(CollageActivity.this);
                                mAttacher = new PhotoViewAttacher(iv);
                                mAttacher.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                RelativeLayout.LayoutParams ivparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                ivparams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                                iv.setLayoutParams(ivparams);

                                iv.setImageBitmap(filteredBmps.get(i));
                                iv_list.set(i, iv);

                                riv_list.get(i).addView(iv);
                                inriv_list.get(i).addView(riv_list.get(i));
                                Util.getCacheBitMap(inLayout);
                            }

                        }
                    });
                    b_button.setBackgroundColor(Color.TRANSPARENT);
                    b_button.setImageResource(Constants.patternsList[uris_list.size()][i]);

                    patterns_board.addView(b_button);
                }

                // Hides the remove button at two pictures, so a collage keeps at least two.
                if (uris_list.size() == 2) {
                    layoutRemoveBtn.setVisibility(View.GONE);
                }
                // Cells were just added on top, so stickers are raised above them again.
                for (final StickerView view : mStickers) {
                    view.bringToFront();
                }
                hideLoading();
            }
        }.execute();
    }

    /**
     * The chosen request code comes back in onActivityResult and tells a gallery pick apart from a
     * crop result.
     */
    public void loadImagefromGallery(int type) {
        // Create intent to Open Image applications like Gallery, Google Photos
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Start the Intent
        startActivityForResult(galleryIntent, type);
    }

    /**
     * Clears the focusable flag that marks the selected cell.
     */
    private void resetLayoutFocus() {
        for (MaskableFrameLayout layout : riv_list) {
            layout.setFocusable(false);
        }
    }

    /**
     * Routes each ACTION_DOWN before the views see it: a sticker hit focuses that sticker,
     * otherwise a hit on a cell either only dismisses bars, selects the cell, or completes a swap,
     * depending on inTouch and is_swap. The event is then passed on unchanged so the stickers,
     * texts and photo views still get it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Converts window x to inLayout x; a narrower frame shifts it by half the difference,
            // for example rootWidth 1080 and width 810 give x − 135.
            int x = (int) ev.getX() + (-rootWidth + currentRootWidth) / 2;
            // Subtracts the status bar, toolbar and ad heights, plus half the height difference;
            // for example raw y 800, a 75 px status bar, a 150 px toolbar, no ad and a square
            // frame give 575.
            int y = (int) ev.getY() - mStatusBarHeight - mToolBarHeight + (-rootWidth + currentRootHeight) / 2 - ad_layout.getHeight();

            resetStickersFocus();
            boolean isControl = false;
            boolean isDelete = false;
            boolean isContains = false;
            boolean isSticker = false;
            for (StickerView stickerView : mStickers) {
                isControl = stickerView.isInController(x, y);
                isDelete = stickerView.isInDelete(x, y);
                isContains = stickerView.getContentRect().contains(x, y);
                // A hit on a sticker's body, delete area or control area takes focus only while
                // the sticker bar is closed; with it open, the touch falls through to the cell
                // checks.
                if(isContains || isDelete || isControl) {
                    if(stickersBar.getVisibility() != View.VISIBLE) {
                        resetStickersFocus();
                        unselectTexts();
                        hideAll();
                        stickerView.setFocusable(true);
                        resetLayoutFocus();
                        return super.dispatchTouchEvent(ev);
                    }
                }
            }

            if(!isSticker) {
                for (int j = 0; j < inriv_list.size(); j++) {
                    ViewGroup v = inriv_list.get(j);
                    Rect editTextRect = new Rect();
                    // Hit rects are in inLayout coordinates, which is why x and y were shifted
                    // first.
                    v.getHitRect(editTextRect);
                    if (editTextRect.contains(x, y)) {
                        // First touch after a toolbar action: close the bars and clear focus,
                        // without selecting the cell.
                        if (inTouch) {
                            int y2 = (int) (ev.getY() - mStatusBarHeight - mToolBarHeight);
                            Log.i(TAG, "layout y: "+ patternsBar.getY());
                            Log.i(TAG, "y: "+y2);
                            Log.i(TAG, "event y: "+ev.getY());
                            // y2 skips the centering offset and is compared with patternsBar's
                            // top, so touches on the bottom bars pass through without dismissing
                            // them.
                            if(y2 >= patternsBar.getY()) {
                                return super.dispatchTouchEvent(ev);
                            }
                            Log.i(TAG, "in touch");

                            resetLayoutFocus();
                            hideAll();
                            resetStickersFocus();
                            unselectTexts();
                            inTouch = false;
                            return super.dispatchTouchEvent(ev);
                        }
                        resetLayoutFocus();
                        // Selects the touched cell: marks its mask layer focusable, opens the cell
                        // bar and records its index.
                        if (!is_swap) {
                            MaskableFrameLayout roundedChild = (MaskableFrameLayout) v.getChildAt(0);
                            roundedChild.setFocusable(true);
                            hideAll();
                            showView(layoutBar);

                            for (int i = 0; i < inriv_list.size(); i++) {
                                ViewGroup view = inriv_list.get(i);
                                if (v.equals(view)) {
                                    currentImageViewIndex = i;
                                    inTouch = true;
                                    break;
                                }
                            }
                            unselectTexts();
                        } else {
                        /*
                        swap image each other
                         */
                            int toSwapIndex = 0;
                            for (int i = 0; i < inriv_list.size(); i++) {
                                ViewGroup view = inriv_list.get(i);
                                if (v.equals(view)) {
                                    toSwapIndex = i;
                                    break;
                                }
                            }

                            Bitmap b = bmps.get(toSwapIndex);
                            Bitmap currentBmp = bmps.get(currentImageViewIndex);
                            bmps.set(currentImageViewIndex, b);
                            bmps.set(toSwapIndex, currentBmp);

                            Bitmap fb = filteredBmps.get(toSwapIndex);
                            Bitmap currentFb = filteredBmps.get(currentImageViewIndex);
                            filteredBmps.set(currentImageViewIndex, fb);
                            filteredBmps.set(toSwapIndex, currentFb);

                            String u = uris_list.get(toSwapIndex);
                            String currentUri = uris_list.get(currentImageViewIndex);
                            uris_list.set(currentImageViewIndex, u);
                            uris_list.set(toSwapIndex, currentUri);

                            refreshLayout();
                            hideAll();
                            is_swap = false;
                            // inTouch false after a swap, so the next cell touch selects directly.
                            inTouch = false;
                        }
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }


    /**
     * Same select-or-swap logic as dispatchTouchEvent for a touched cell view, which must be a
     * ViewGroup whose first child is a MaskableFrameLayout; it returns true in both branches,
     * consuming the touch.
     */
    @Override
    public boolean onTouch(View view, MotionEvent e) {
        resetLayoutFocus();
        ViewGroup v = (ViewGroup) view;

        if (!is_swap) {
            MaskableFrameLayout roundedChild = (MaskableFrameLayout) v.getChildAt(0);
            roundedChild.setFocusable(true);

            hideAll();
            showView(layoutBar);
            for (int i = 0; i < inriv_list.size(); i++) {
                ViewGroup view1 = inriv_list.get(i);
                if (v.equals(view1)) {
                    currentImageViewIndex = i;
                    return true;
                }
            }
            return true;
        } else {
            /*
            swap image each other
             */
            int toSwapIndex = 0;
            for (int i = 0; i < inriv_list.size(); i++) {
                ViewGroup view1 = inriv_list.get(i);
                if (v.equals(view1)) {
                    toSwapIndex = i;
                    break;
                }
            }

            Bitmap b = bmps.get(toSwapIndex);
            Bitmap currentBmp = bmps.get(currentImageViewIndex);
            bmps.set(currentImageViewIndex, b);
            bmps.set(toSwapIndex, currentBmp);

            Bitmap fb = filteredBmps.get(toSwapIndex);
            Bitmap currentFb = filteredBmps.get(currentImageViewIndex);
            filteredBmps.set(currentImageViewIndex, fb);
            filteredBmps.set(toSwapIndex, currentFb);

            String u = uris_list.get(toSwapIndex);
            String currentUri = uris_list.get(currentImageViewIndex);
            uris_list.set(currentImageViewIndex, u);
            uris_list.set(toSwapIndex, currentUri);

            refreshLayout();
            hideAll();
            is_swap = false;
            return true;
        }
    }

    /**
     * Re-applies the current pattern to the existing cells without reloading pictures, putting a
     * fresh PhotoView with filteredBmps[i] in each cell. The three view lists and filteredBmps
     * must hold at least as many entries as the layout returns, and masks are left as they are.
     */
    private void refreshLayout() {
        Log.i(TAG, "uris size:" + uris_list.size());
        LayoutWrapContentUpdater.wrapContentAgain(root_layout, true);
        // Uses the current frame size, so ratio changes, the margin seek bar and swaps all take
        // effect through this call.
        ArrayList<ArrayList<Object>> layouts = Util.getCollagePattern(currentRootWidth, currentRootHeight, uris_list.size(), currentPattern, currentLayoutsPadding);

        //Set layouts
        for (int i = 0; i < layouts.size(); i++) {
            riv_list.get(i).removeView(iv_list.get(i));
            inriv_list.get(i).removeView(riv_list.get(i));
            int layout_width = (int) layouts.get(i).get(4);
            int layout_height = (int) layouts.get(i).get(5);

            RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(layout_width, layout_height);
            rparams.setMargins((int) layouts.get(i).get(0), (int) layouts.get(i).get(1), (int) layouts.get(i).get(2), (int) layouts.get(i).get(3));
            inriv_list.get(i).setLayoutParams(rparams);

            RelativeLayout.LayoutParams rlparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            rlparams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            riv_list.get(i).setLayoutParams(rlparams);

            final PhotoView iv = new PhotoView(CollageActivity.this);
            mAttacher = new PhotoViewAttacher(iv);
            mAttacher.setScaleType(ImageView.ScaleType.CENTER_CROP);
            RelativeLayout.LayoutParams ivparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            ivparams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            iv.setLayoutParams(ivparams);

            iv.setImageBitmap(filteredBmps.get(i));
            iv_list.set(i, iv);

            riv_list.get(i).addView(iv);
            inriv_list.get(i).addView(riv_list.get(i));
            // Invalidates all three levels so the new bitmap and sizes are redrawn at once.
            iv_list.get(i).invalidate();
            riv_list.get(i).invalidate();
            inriv_list.get(i).invalidate();
        }
    }

    /**
     * Builds one thumbnail per curve file under filters. Tapping a thumbnail loads that curve into
     * the shared filter, applies it to gpuImage (whose source layoutFilterBtn set), stores the
     * result at the selected index in filteredBmps and relays out the cells.
     */
    public void showFilters() {
        //BackGroundTask
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                showLoading();
            }

            @Override
            protected Void doInBackground(Void... params) {
                //Get filters folder
                try {
                    filters_list = getAssets().list("filters");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                for (int i = 0; i < filters_list.length; i++) {
                    ImageView b_button = new ImageView(CollageActivity.this);
                    // A local aparams with margins shadows the field of the same name, which has
                    // none.
                    LinearLayout.LayoutParams aparams = new LinearLayout.LayoutParams(screen_width / 5, screen_width / 5);
                    aparams.setMargins(density * 5, density * 5, density * 5, density * 5);
                    b_button.setLayoutParams(aparams);
                    b_button.setBackgroundColor(Color.TRANSPARENT);
                    b_button.setScaleType(ImageView.ScaleType.CENTER);
                    // Thumbnails come from Constants.filters_res by filter position. It must
                    // have at least as many entries as there are files under "filters".
                    b_button.setImageResource(Constants.filters_res[i]);

                    final int finalI = i;
                    b_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected void onPreExecute() {
                                    showLoading();
                                }

                                @Override
                                protected Void doInBackground(Void... params) {
                                    //Get Assets
                                    AssetManager assets = getAssets();
                                    try {
                                        // Reads filters/<name> using the file name at this
                                        // thumbnail's position in the listing.
                                        InputStream is = assets.open("filters/" + filters_list[finalI]);
                                        filter.setFromCurveFileInputStream(is);
                                        is.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                    // Set the filter to source image
                                    gpuImage.setFilter(filter);
                                    try {
                                        filteredBmps.set(currentImageViewIndex, gpuImage.getBitmapWithFilterApplied());
                                    } catch (OutOfMemoryError e) {
                                        e.printStackTrace();
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    refreshLayout();
                                    hideLoading();
                                }
                            }.execute();
                        }
                    });

                    filtersContainer.addView(b_button);
                }
                hideLoading();
            }
        }.execute();


    }

    /**
     * Request 1 is a crop result: the cropped file is decoded into both bitmap lists (dropping any
     * filter on that cell) and then deleted. Request 3 is a gallery pick that appends a picture
     * and rebuilds the collage.
     */
    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                try {
                    Uri file_uri = data.getParcelableExtra("result");
                    // Decodes the cropped file twice, sampled toward a screen-width square, for
                    // example 1080 × 1080, so the two lists hold separate bitmaps.
                    bmps.set(currentImageViewIndex, Util.decodeSampledBitmapFromResource(context, file_uri, screen_width, screen_width));
                    filteredBmps.set(currentImageViewIndex, Util.decodeSampledBitmapFromResource(context, file_uri, screen_width, screen_width));
                    refreshLayout();
                    File file = new File(file_uri.getPath());
                    // The temporary crop file is deleted once its contents are in memory.
                    file.delete();

                } catch (NullPointerException e) {
                    // A null intent or missing extra lands here; the toast goes through
                    // runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(CollageActivity.this, R.string.cant_get_image, Toast.LENGTH_LONG).show();
                        }
                    });
                    e.printStackTrace();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        } else if (requestCode == REQUEST_ADD_NEW_IMAGE) {
            // Request code REQUEST_ADD_NEW_IMAGE (3) comes from addImageBtn's gallery pick. The
            // collage goes back to a square and is rebuilt with the new uri appended.
            if (resultCode == RESULT_OK && null != data) {
                // The frame goes back to a square, matching the full rebuild below.
                currentRootWidth = rootWidth;
                currentRootHeight = rootWidth;
                inLayout.getLayoutParams().height = currentRootHeight;
                inLayout.getLayoutParams().width = currentRootWidth;
                // Get the Image from data
                Uri selectedImage = data.getData();
                uris_list.add(String.valueOf(selectedImage));
                inriv_list.clear();
                riv_list.clear();
                iv_list.clear();
                bmps.clear();
                filteredBmps.clear();
                patterns_board.removeAllViews();
                inLayout.removeAllViews();
                refreshAll(views_params, true);
                // Stickers and back_view are re-added right away, while refreshAll adds the cells
                // later in onPostExecute above back_view and then raises the stickers.
                for (View sticker : mStickers) {
                    inLayout.addView(sticker);
                }
                currentWidthRate = 1;
                currentHeightRate = 1;
                inLayout.addView(back_view);
                layoutRemoveBtn.setVisibility(View.VISIBLE);
                hideAll();
                // At nine pictures the add button disappears, so 8 → add → 9 hides it.
                if (uris_list.size() == 9) {
                    addImageBtn.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Lists stickers/emoji/symbols in the background, then gives the grid an adapter over those
     * names; tapping an item adds that image as a sticker and closes the panels.
     */
    private void showSymbolsEmoji() {
        //BackGroundTask
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                showLoading();
            }

            @Override
            protected Void doInBackground(Void... params) {
                //Get emoji folder
                try {
                    symbols_emojis_list = getAssets().list("stickers/emoji/symbols");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                StickerAdapter symbols_emojis_adapter = new StickerAdapter(CollageActivity.this, symbols_emojis_list, "emoji/symbols/");
                symbols_emojis_grid.setAdapter(symbols_emojis_adapter);
                symbols_emojis_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // loadImageSync runs on the UI thread here, blocking until the sticker
                        // image is decoded.
                        addStickerItem(ImageLoader.getInstance().loadImageSync("assets://stickers/emoji/symbols/" + symbols_emojis_list[position]));

                        unselectTexts();
                        hideAll();
                        removeButtonsColors();

                    }
                });
                hideLoading();
            }
        }.execute();
    }

    /**
     * Smiley category, built the same way from stickers/emoji/smiley.
     */
    private void showSmileyEmoji() {
        //BackGroundTask
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                showLoading();
            }

            @Override
            protected Void doInBackground(Void... params) {
                //Get emoji folder
                try {
                    smiley_emojis_list = getAssets().list("stickers/emoji/smiley");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                StickerAdapter smiley_emojis_adapter = new StickerAdapter(CollageActivity.this, smiley_emojis_list, "emoji/smiley/");
                smiley_emojis_grid.setAdapter(smiley_emojis_adapter);
                smiley_emojis_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        addStickerItem(ImageLoader.getInstance().loadImageSync("assets://stickers/emoji/smiley/" + smiley_emojis_list[position]));

                        unselectTexts();
                        hideAll();
                        removeButtonsColors();

                    }
                });
                hideLoading();
            }
        }.execute();
    }

    /**
     * Nature category, built from stickers/emoji/nature.
     */
    private void showNatureEmoji() {
        //BackGroundTask
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                showLoading();
            }

            @Override
            protected Void doInBackground(Void... params) {
                //Get emoji folder
                try {
                    nature_emojis_list = getAssets().list("stickers/emoji/nature");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                StickerAdapter nature_emojis_adapter = new StickerAdapter(CollageActivity.this, nature_emojis_list, "emoji/nature/");
                nature_emojis_grid.setAdapter(nature_emojis_adapter);
                nature_emojis_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        addStickerItem(ImageLoader.getInstance().loadImageSync("assets://stickers/emoji/nature/" + nature_emojis_list[position]));

                        unselectTexts();
                        hideAll();
                        removeButtonsColors();
                    }
                });
                hideLoading();
            }
        }.execute();
    }

    /**
     * Special category, the one the stickers button opens by default.
     */
    private void showSpecialEmoji() {
        //BackGroundTask
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                showLoading();
            }

            @Override
            protected Void doInBackground(Void... params) {
                //Get emoji folder
                try {
                    special_emojis_list = getAssets().list("stickers/emoji/special");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                StickerAdapter special_emojis_adapter = new StickerAdapter(CollageActivity.this, special_emojis_list, "emoji/special/");
                special_emojis_grid.setAdapter(special_emojis_adapter);
                special_emojis_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        addStickerItem(ImageLoader.getInstance().loadImageSync("assets://stickers/emoji/special/" + special_emojis_list[position]));
                        unselectTexts();
                        hideAll();
                        removeButtonsColors();
                    }
                });
                hideLoading();
            }
        }.execute();
    }

    /**
     * Objects category, built from stickers/emoji/objects.
     */
    private void showObjectsEmoji() {
        //BackGroundTask
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                showLoading();
            }

            @Override
            protected Void doInBackground(Void... params) {
                //Get emoji folder
                try {
                    objects_emojis_list = getAssets().list("stickers/emoji/objects");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                StickerAdapter objects_emojis_adapter = new StickerAdapter(CollageActivity.this, objects_emojis_list, "emoji/objects/");
                objects_emojis_grid.setAdapter(objects_emojis_adapter);
                objects_emojis_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        addStickerItem(ImageLoader.getInstance().loadImageSync("assets://stickers/emoji/objects/" + objects_emojis_list[position]));
                        unselectTexts();
                        hideAll();
                        removeButtonsColors();
                    }
                });
                hideLoading();
            }
        }.execute();
    }

    /**
     * Places category, built from stickers/emoji/places.
     */
    private void showPlacesEmoji() {
        //BackGroundTask
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                showLoading();
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    places_emojis_list = getAssets().list("stickers/emoji/places");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                StickerAdapter places_emojis_adapter = new StickerAdapter(CollageActivity.this, places_emojis_list, "emoji/places/");
                places_emojis_grid.setAdapter(places_emojis_adapter);
                places_emojis_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        addStickerItem(ImageLoader.getInstance().loadImageSync("assets://stickers/emoji/places/" + places_emojis_list[position]));
                        unselectTexts();
                        hideAll();
                        removeButtonsColors();

                    }
                });
                hideLoading();
            }
        }.execute();
    }

    /**
     * Builds the background board: a white tile, a color-picker tile, then one tile per file under
     * backgrounds. Choosing a file tiles that image across back_view.
     */
    private void showBackgrounds() {
        //BackGroundTask
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                showLoading();
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    backgrounds_list = getAssets().list("backgrounds");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                final ImageView back_button1 = new ImageView(CollageActivity.this);
                back_button1.setBackgroundColor(Color.TRANSPARENT);
                // The tiles share the field aparams, which has no margins; spacing comes from
                // padding instead.
                back_button1.setLayoutParams(aparams);
                back_button1.setPadding(density * 5, density * 5, density * 5, density * 5);
                back_button1.setImageBitmap(ImageLoader.getInstance().loadImageSync("drawable://" + R.drawable.background_white));
                back_button1.setOnClickListener(new View.OnClickListener() {
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                    @Override
                    public void onClick(View view) {
                        // Clears any image first so the plain white background color shows.
                        back_view.setImageBitmap(null);
                        // Clears the border from every tile, then marks the tapped one.
                        unselectButtons(backgroundsBoard);
                        view.setBackgroundResource(R.drawable.buttons_border);
                        back_view.setBackgroundColor(Color.WHITE);
                    }
                });
                backgroundsBoard.addView(back_button1);
                final ImageView back_button = new ImageView(CollageActivity.this);
                back_button.setBackgroundColor(Color.TRANSPARENT);
                back_button.setLayoutParams(aparams);
                back_button.setPadding(density * 5, density * 5, density * 5, density * 5);
                back_button.setImageBitmap(ImageLoader.getInstance().loadImageSync("drawable://" + R.drawable.background_color_picker));

                back_button.setOnClickListener(new View.OnClickListener() {
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                    @Override
                    public void onClick(View v) {
                        try {
                            unselectButtons(backgroundsBoard);
                            v.setBackgroundResource(R.drawable.buttons_border);
                            // Opens the picker without alpha and with destination 1, which
                            // animates back_view's background color.
                            openDialog(false, 1);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                });
                backgroundsBoard.addView(back_button);
                for (final String background_path : backgrounds_list) {
                    final ImageView b_button = new ImageView(CollageActivity.this);
                    b_button.setLayoutParams(aparams);
                    b_button.setPadding(density * 5, density * 5, density * 5, density * 5);
                    b_button.setBackgroundColor(Color.TRANSPARENT);
                    // Thumbnails are decoded synchronously on the UI thread, one per background
                    // file.
                    b_button.setImageBitmap(ImageLoader.getInstance().loadImageSync("assets://backgrounds/" + background_path));

                    b_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            unselectButtons(backgroundsBoard);
                            v.setBackgroundResource(R.drawable.buttons_border);
                            new AsyncTask<Void, Void, Bitmap>() {
                                @Override
                                protected void onPreExecute() {
                                    showLoading();
                                }

                                @Override
                                protected Bitmap doInBackground(Void... params) {
                                    Bitmap bitmap = null;
                                    try {
                                        // The full image is loaded again in the background for
                                        // tiling.
                                        bitmap = ImageLoader.getInstance().loadImageSync("assets://backgrounds/" + background_path);
                                    } catch (NullPointerException e) {
                                        e.printStackTrace();
                                    }
                                    return bitmap;
                                }

                                @Override
                                protected void onPostExecute(Bitmap result) {
                                    // From JELLY_BEAN on, the picture repeats in both directions
                                    // as a background; older versions show it once as the view's
                                    // image.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                        final BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), result);
                                        bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                                        back_view.setImageBitmap(null);
                                        back_view.setBackground(bitmapDrawable);
                                    } else {
                                        back_view.setImageBitmap(result);
                                    }
                                    hideLoading();
                                }
                            }.execute();
                        }
                    });
                    backgroundsBoard.addView(b_button);
                }
                hideLoading();
            }
        }.execute();
    }

    /**
     * Opens a color picker starting at the last picked color, or white while none has been picked.
     * The destination code selects the target: 1 fades back_view's background, 2 sets
     * current_text's background and 3 sets current_text's color.
     */
    void openDialog(boolean supportsAlpha, final int dest_color) {
        AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, current_backgroud_color == 0 ?
                Color.WHITE : current_backgroud_color, supportsAlpha, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onCancel(AmbilWarnaDialog dialog) {
            }

            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                if (dest_color == 1) {
                    // Fades over 600 ms from the old color to the new one; the first pick fades
                    // from 0, which is fully transparent.
                    ValueAnimator anim = new ValueAnimator();
                    anim.setIntValues(current_backgroud_color, color);
                    anim.setEvaluator(new ArgbEvaluator());
                    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            back_view.setImageBitmap(null);
                            back_view.setBackgroundColor((Integer) valueAnimator.getAnimatedValue());
                            current_backgroud_color = (Integer) valueAnimator.getAnimatedValue();
                        }
                    });
                    anim.setDuration(600);
                    anim.start();
                } else if (dest_color == 2) {
                    try {
                        current_text.setBackgroundColor(color);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                } else if (dest_color == 3) {
                    try {
                        current_text.setTextColor(color);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
                // Stored for every destination, so a text color pick also becomes the picker's
                // next starting color and the start of the next background fade.
                current_backgroud_color = color;
            }
        });
        dialog.show();
    }

    /**
     * Builds one "Az" preview per file under fonts, drawn in that font; tapping a preview loads
     * the typeface in the background and applies it to current_text.
     */
    private void showFonts() {
        //BackGroundTask
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                showLoading();
            }

            @Override
            protected Void doInBackground(Void... params) {
                //Get fonts folder
                try {
                    fonts_list = getAssets().list("fonts");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                for (final String font_name : fonts_list) {
                    TextView font_txt = new TextView(CollageActivity.this);
                    //Get Assets
                    AssetManager assets = getAssets();
                    try {
                        // Opens and closes the font file; an IOException is only logged and the
                        // preview is still added.
                        InputStream is = assets.open("fonts/" + font_name);
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    font_txt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {
                                    try {
                                        // The typeface is loaded off the UI thread and applied in
                                        // onPostExecute to whichever text is current by then.
                                        current_font = Typeface.createFromAsset(getAssets(), "fonts/" + font_name);
                                    } catch (NullPointerException e) {
                                        e.printStackTrace();
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    current_text.setTypeface(current_font);
                                }
                            }.execute();
                        }
                    });
                    try {
                        font_txt.setText("Az");
                        font_txt.setPadding(10, 0, 10, 0);
                        font_txt.setTextSize(24);
                        font_txt.setTextColor(Color.WHITE);
                        font_txt.setBackgroundColor(Color.TRANSPARENT);
                        // The preview loop also writes current_font, so after building it holds
                        // the last font in the listing.
                        current_font = Typeface.createFromAsset(getAssets(), "fonts/" + font_name);
                        font_txt.setTypeface(current_font);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    fonts_board.addView(font_txt);
                }
                hideLoading();
            }
        }.execute();
    }

    /**
     * Clears the background, and with it the selection border, from every text, hidden ones
     * included.
     */
    public void unselectTexts() {
        try {
            for(TextView view : text_array) {
                view.setBackgroundResource(0);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void resetStickersFocus() {
        for (StickerView view : mStickers) {
            view.setFocusable(false);
        }
    }

    /**
     * Adds a sticker view covering inLayout, aligned to root_layout's top and bottom, and gives it
     * the image; other stickers lose focus first.
     */
    private void addStickerItem(Bitmap bmp) {
        resetStickersFocus();
        final StickerView stickerView = new StickerView(this);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_BOTTOM, root_layout.getId());
        params.addRule(RelativeLayout.ALIGN_TOP, root_layout.getId());
        inLayout.addView(stickerView, params);
        stickerView.setWaterMark(bmp);
        mStickers.add(stickerView);
        stickerView.setOnStickerDeleteListener(new StickerView.OnStickerDeleteListener() {
            @Override
            public void onDelete(StickerView paramStickerView) {
                // Removing it from the list keeps dispatchTouchEvent and rebuilds from touching or
                // re-adding a deleted sticker.
                if (mStickers.contains(paramStickerView)) {
                    mStickers.remove(paramStickerView);
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Repeat count 0 makes a held Back key act once.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
            // Back first closes an open bar and returns false; with no bar open it asks for
            // confirmation, and Yes shows a loaded interstitial before finishing.
            if (patternsBar.getVisibility() == View.VISIBLE || layoutsSlidersBar.getVisibility() == View.VISIBLE ||
                    layoutBar.getVisibility() == View.VISIBLE || swapBar.getVisibility() == View.VISIBLE ||
                    filtersBar.getVisibility() == View.VISIBLE || stickersBar.getVisibility() == View.VISIBLE ||
                    backgroundsBar.getVisibility() == View.VISIBLE || textBar.getVisibility() == View.VISIBLE ||
                    ratioBar.getVisibility() == View.VISIBLE) {
                hideAll();
                removeButtonsColors();
                return false;
            }
            new AlertDialog.Builder(this)
                    .setMessage(R.string.confirm_close_body)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            displayInterstitial();
                            CollageActivity.this.finish();
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // Invoke displayInterstitial() when you are ready to display an interstitial.
    public void displayInterstitial() {
        // Shows an interstitial only when one has finished loading; otherwise nothing happens.
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    /**
     * Fades the view to transparent in 100 ms, then makes it INVISIBLE so it keeps its layout
     * space.
     */
    public static void hideView(final View v) {
        v.animate().alpha(0f).setDuration(100).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                v.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Static so other static helpers can call it; it uses the static bar fields, which onCreate
     * must have set.
     */
    public static void hideAll() {
        hideView(patternsBar);
        hideView(layoutsSlidersBar);
        hideView(ratioBar);
        hideView(layoutBar);
        hideView(swapBar);
        hideView(filtersBar);
        hideView(stickersBar);
        hideView(backgroundsBar);
        hideView(textBar);
        hideView(fontsBar);
        hideView(smiley_emojis_grid);
        hideView(objects_emojis_grid);
        hideView(places_emojis_grid);
        hideView(nature_emojis_grid);
        hideView(symbols_emojis_grid);
        hideView(special_emojis_grid);
    }

    /**
     * Like hideView but ends with GONE, so the view stops taking layout space.
     */
    public void goneView(final View v) {
        v.animate().alpha(0f).setDuration(100).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                v.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Fades to opaque in 100 ms and sets VISIBLE when the fade ends.
     */
    public static void showView(final View v) {
        v.animate().alpha(1f).setDuration(100).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                v.setVisibility(View.VISIBLE);
            }
        });
    }

    public void unselectButtons(ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            root.getChildAt(i).setBackgroundResource(0);
        }
    }

    /**
     * Resets the toolbar and category button backgrounds to their drawables; setButtonColor then
     * highlights the active ones.
     */
    public void removeButtonsColors() {
        actionsBtn.setBackgroundResource(R.drawable.button_change_color);
        stickers_b.setBackgroundResource(R.drawable.button_change_color);
        textBtn.setBackgroundResource(R.drawable.button_change_color);
        textFontBtn.setBackgroundResource(R.drawable.sub_button_change_color);
        smiley_emoji_b.setBackgroundResource(R.drawable.sub_button_change_color);
        symbols_emoji_b.setBackgroundResource(R.drawable.sub_button_change_color);
        places_emoji_b.setBackgroundResource(R.drawable.sub_button_change_color);
        nature_emoji_b.setBackgroundResource(R.drawable.sub_button_change_color);
        objects_emoji_b.setBackgroundResource(R.drawable.sub_button_change_color);
        special_emoji_b.setBackgroundResource(R.drawable.sub_button_change_color);
    }

    public void setButtonColor(View v, int color) {
        v.setBackgroundColor(color);
    }

    /**
     * Color.parseColor throws IllegalArgumentException on an unrecognized string, for example
     * anything other than a form like #FF0000.
     */
    public void setButtonColor(View v, String color) {
        v.setBackgroundColor(Color.parseColor(color));
    }

    /**
     * JPEG or PNG quality from the photo_quality preference, default 100, passed to
     * Util.sharePhoto and Util.savePicture.
     */
    int image_quality;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_collage, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Up goes to checkBack, and then the switch still runs, where the default case hands the
        // item to super.
        if (item.getItemId() == android.R.id.home) {
            checkBack();
        }


        switch (item.getItemId()) {
            case R.id.share_on_instagram_btn:
                shareOnInstagram();
                handled = true;
                break;
            case R.id.save_image_btn:
                savePhoto("Img");
                handled = true;
                break;
            case R.id.share_other_btn:
                shareOnOther();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Renders root_layout to a bitmap in the background and scales it to a square of photo_size
     * pixels, for example 512 × 512, whatever the ratio. It then shares through Util.shareIntent
     * with a fixed hashtag text and the flag true, where shareOnOther passes false.
     */
    public void shareOnInstagram() {
        new AsyncTask<RelativeLayout, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(RelativeLayout... params) {
                Bitmap bmp = null;
                try {
                    bmp = Util.getCacheBitMap(params[0]);
                    bmp = Bitmap.createScaledBitmap(bmp, image_size, image_size, true);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                return bmp;
            }

            @Override
            protected void onPreExecute() {
                // Removes text borders and clears sticker and cell focus before the render is
                // taken.
                showLoading();
                unselectTexts();
                resetStickersFocus();
                resetLayoutFocus();
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                try {
                    // A null path from Util.sharePhoto means the image was not written, so no
                    // share chooser opens.
                    String path = Util.sharePhoto(getApplicationContext(), result, image_quality, save_on_share, photo_type);
                    if (path == null) {
                        Toast.makeText(context, R.string.failed_to_save, Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = Util.shareIntent("image/*", path, "#luxcollagemaker", true);
                        startActivity(Intent.createChooser(intent, "Share to"));
                    }
                } catch (NullPointerException e) {
                    Toast.makeText(context, R.string.failed_to_save, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                hideLoading();
            }
        }.execute(root_layout);

    }

    /**
     * Renders inLayout and scales it by the current ratio rates, for example 512 × 288 at 16:9
     * with a 512 px size, then writes it through Util.savePicture under the given name and reports
     * the outcome in a toast.
     */
    public void savePhoto(final String name) {
        new AsyncTask<RelativeLayout, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(RelativeLayout... params) {
                Bitmap bmp = null;
                try {
                    bmp = Util.getCacheBitMap(params[0]);
                    float width = image_size * currentWidthRate;
                    float height = image_size * currentHeightRate;
                    Log.i(TAG, "width: "+width);
                    Log.i(TAG, "height: "+height);
                    Log.i(TAG, "current width rate: "+currentWidthRate);
                    Log.i(TAG, "current height rate: "+currentHeightRate);
                    bmp = Bitmap.createScaledBitmap(bmp, (int) width, (int) height, true);
                } catch (NullPointerException e) {
                    Log.e(TAG, e.getMessage());
                }
                return bmp;
            }

            @Override
            protected void onPreExecute() {
                showLoading();
                unselectTexts();
                resetStickersFocus();
                resetLayoutFocus();
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                try {
                    // The menu passes the name "Img"; the quality and type come from the
                    // preferences.
                    String filepath = Util.savePicture(getApplicationContext(), result, image_quality, photo_type, name);
                    if (filepath == null) {
                        Toast.makeText(context, R.string.failed_to_save, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, R.string.saved_success, Toast.LENGTH_SHORT).show();
                    }
                } catch (NullPointerException e) {
                    Toast.makeText(context, R.string.failed_to_save, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                hideLoading();
            }
        }.execute(inLayout);

    }

    /**
     * Same rendering and ratio-aware scaling as savePhoto, but it writes through Util.sharePhoto
     * and opens a share chooser.
     */
    public void shareOnOther() {
        new AsyncTask<RelativeLayout, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(RelativeLayout... params) {
                Bitmap bmp = null;
                try {
                    bmp = Util.getCacheBitMap(params[0]);
                    bmp = Bitmap.createScaledBitmap(bmp, (int) (image_size * currentWidthRate), (int) (image_size * currentHeightRate), true);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                return bmp;
            }

            @Override
            protected void onPreExecute() {
                showLoading();
                unselectTexts();
                resetStickersFocus();
                resetLayoutFocus();
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                try {
                    String path = Util.sharePhoto(getApplicationContext(), result, image_quality, save_on_share, photo_type);
                    if (path == null) {
                        Toast.makeText(context, R.string.failed_to_save, Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = Util.shareIntent("image/*", path, "#luxcollagemaker", false);
                        startActivity(Intent.createChooser(intent, "Share to"));
                    }
                } catch (NullPointerException e) {
                    Toast.makeText(context, R.string.failed_to_save, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                hideLoading();
            }
        }.execute(inLayout);
    }

    /**
     * Same decision as the Back key: it closes open bars and returns false, or it shows the exit
     * dialog and returns true. onOptionsItemSelected ignores the returned value.
     */
    public Boolean checkBack(){
        Boolean handled = false;
        if (patternsBar.getVisibility() == View.VISIBLE || layoutsSlidersBar.getVisibility() == View.VISIBLE ||
                layoutBar.getVisibility() == View.VISIBLE || swapBar.getVisibility() == View.VISIBLE ||
                filtersBar.getVisibility() == View.VISIBLE || stickersBar.getVisibility() == View.VISIBLE ||
                backgroundsBar.getVisibility() == View.VISIBLE || textBar.getVisibility() == View.VISIBLE ||
                ratioBar.getVisibility() == View.VISIBLE) {
            hideAll();
            removeButtonsColors();
        } else {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.confirm_close_body)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            displayInterstitial();
                            CollageActivity.this.finish();
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
            handled = true;
        }
        return handled;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports activity start and stop to Google Analytics, paired in onStart and onStop.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    public void showLoading() {
        // Each call creates a new dialog and overwrites pd; setContentView comes after show
        // because ProgressDialog sets up its own layout when first shown.
        pd = new ProgressDialog(this, R.style.progress_dialog);
        pd.show();
        pd.setContentView(R.layout.progress_dialog);
    }

    public void hideLoading() {
        // The null check lets extra hideLoading calls do nothing.
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }

    }

    private int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform status_bar_height dimension and returns 0 when it is absent, which
        // leaves touch y uncorrected for the status bar.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
}
