/*
 * A view layered over the scan screen that draws a crosshair, dims a frame around a scan window,
 * and, depending on stored scan preferences, draws an info banner, code icons, labels and the
 * activity title. setup runs once from either constructor and builds every paint from the hosting
 * activity's intent extras ("font", "bodyAccent", "bodyFontColor"). onDraw rereads shared
 * preferences and the "title" and "headerFontColor" extras on each draw, picks a branch from the
 * "symbologies" set, and calls drawInfo and setTitle as needed. Both setup and onDraw cast the
 * context to ScanActivity, so the view must live inside one.
 */
package digital.mivalia.barcodescan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;

import java.util.HashSet;
import java.util.Locale;

public class CrosshairView extends View {

    /**
     * Fill paint for the two crosshair bars, coloured from a resource.
     */
    private Paint mPaint;
    private Paint infoAccentPaint;
    private Paint infoBackgroundPaint;
    private Paint whitePaint;
    /**
     * Used to draw icon bitmaps and divider bars; its SRC_IN colour filter tints them in the body
     * font colour.
     */
    private Paint fontPaint;
    private Paint backgroundPaint;
    /**
     * Centre-aligned 14dp text paint for the labels and prompts below the scan window.
     */
    private TextPaint fontTextPaint;
    /**
     * Left-aligned 14dp paint for the text inside the info banner drawn by drawInfo.
     */
    private TextPaint fontTextDarkPaint;
    private Typeface typeface;
    private Typeface typefaceBold;
    private float logicalDensity;


    /**
     * Both constructors call setup, so all paints exist before the first onDraw.
     */
    public CrosshairView(Context context) {
        super(context);
        setup(context);
    }

    public CrosshairView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    /**
     * The context must be a ScanActivity, and the two colour extras must be strings
     * Color.parseColor accepts, such as "#RRGGBB", or setup throws.
     */
    private void setup (Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);

        Intent intent = ((ScanActivity) super.getContext()).getIntent();
        String font = intent.getStringExtra("font");
        String bodyAccentColor = intent.getStringExtra("bodyAccent");
        String bodyFontColor = intent.getStringExtra("bodyFontColor");

        Resources r = getResources();

        logicalDensity = displayMetrics.density;

        AssetManager am = context.getApplicationContext().getAssets();

        // A missing or unrecognised font extra keeps the platform default pair; "Roboto-Bold"
        // changes only the regular face and leaves the bold face at DEFAULT_BOLD.
        typeface = Typeface.DEFAULT;
        typefaceBold = Typeface.DEFAULT_BOLD;
        if ("NettoPro".equals(font)) {
            typeface = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "NettoPro.otf"));
            typefaceBold = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "NettoPro-Bold.otf"));
        } else if ("NettoPro-Bold".equals(font)) {
            typeface = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "NettoPro-Bold.otf"));
            typefaceBold = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "NettoPro-Bold.otf"));
        } else if ("Roboto-Bold".equals(font)) {
            typeface = Typeface.DEFAULT_BOLD;
        } else if ("Sans-serif".equals(font)) {
            typeface = Typeface.SANS_SERIF;
            typefaceBold = Typeface.SANS_SERIF;
        } else if ("Monospace".equals(font)) {
            typeface = Typeface.MONOSPACE;
            typefaceBold = Typeface.MONOSPACE;
        } else if ("Serif".equals(font)) {
            typeface = Typeface.SERIF;
            typefaceBold = Typeface.SERIF;
        }

        mPaint = new Paint();
        mPaint.setColor(r.getColor(FakeR.getId(super.getContext(), "color", "hp_barcodescan_crosshair")));
        mPaint.setAlpha(255);
        mPaint.setStyle(Paint.Style.FILL);

        infoAccentPaint = new Paint();
        infoAccentPaint.setColor(Color.parseColor(bodyAccentColor));
        infoAccentPaint.setAlpha(255);
        infoAccentPaint.setStyle(Paint.Style.FILL);

        infoBackgroundPaint = new Paint();
        infoBackgroundPaint.setColor(r.getColor(FakeR.getId(super.getContext(), "color", "hp_barcodescan_info_background")));
        infoBackgroundPaint.setAlpha(255);
        infoBackgroundPaint.setStyle(Paint.Style.FILL);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(r.getColor(FakeR.getId(super.getContext(), "color", "hp_barcodescan_background")));
        // Alpha 140 of 255 is roughly 55% opacity, so the dimmed frame still lets the area behind
        // it show through.
        backgroundPaint.setAlpha(140);
        backgroundPaint.setStyle(Paint.Style.FILL);

        fontPaint = new Paint();
        fontPaint.setColor(Color.parseColor(bodyFontColor));
        // SRC_IN keeps each bitmap pixel's alpha but replaces its colour, so icons drawn with this
        // paint come out in the body font colour.
        fontPaint.setColorFilter(new PorterDuffColorFilter(Color.parseColor(bodyFontColor), PorterDuff.Mode.SRC_IN));
        fontPaint.setAlpha(255);
        fontPaint.setStyle(Paint.Style.FILL);
        fontPaint.setTextAlign(Paint.Align.CENTER);

        whitePaint = new Paint();
        whitePaint.setColor(r.getColor(FakeR.getId(super.getContext(), "color", "hp_barcodescan_font")));
        whitePaint.setAlpha(255);
        whitePaint.setStyle(Paint.Style.FILL);
        whitePaint.setTextAlign(Paint.Align.CENTER);

        fontTextPaint = new TextPaint();
        fontTextPaint.setAntiAlias(true);
        fontTextPaint.setAlpha(255);
        // 14dp converted to pixels, e.g. 28px at density 2.0.
        fontTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, r.getDisplayMetrics()));
        fontTextPaint.setTextAlign(Paint.Align.CENTER);
        fontTextPaint.setColor(Color.parseColor(bodyFontColor));
        fontTextPaint.setTypeface(typeface);

        fontTextDarkPaint = new TextPaint();
        fontTextDarkPaint.setAntiAlias(true);
        fontTextDarkPaint.setAlpha(255);
        fontTextDarkPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, r.getDisplayMetrics()));
        fontTextDarkPaint.setTextAlign(Paint.Align.LEFT);
        fontTextDarkPaint.setColor(r.getColor(FakeR.getId(super.getContext(), "color", "hp_barcodescan_background")));
        fontTextDarkPaint.setTypeface(typeface);

        // setElegantTextHeight exists only from API 21, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            fontTextDarkPaint.setElegantTextHeight(true);
        }

    }

    /**
     * Lays out everything from fractions of the canvas size, with vertical positions measured
     * against a height reduced by 10%.
     */
    @Override
    public void onDraw(Canvas canvas) {
        int viewWidth = canvas.getWidth();

        int viewHeight = canvas.getHeight();
        // Drops the bottom 10% from the layout height, e.g. a 2000px canvas gives viewHeight 1800
        // and a crosshair centre at y 900.
        viewHeight = viewHeight - (int) (canvas.getHeight() * 0.10);

        int viewWidthHalf = viewWidth / 2;
        int viewHeightHalf = viewHeight / 2;

        int crosshairHalfLength = dpToPx(10);
        int crosshairHalfWidth = dpToPx(1);

        // Each bar extends 2 × 10dp from the centre and is 2 × 1dp thick on each side; at density
        // 2 the horizontal bar spans centre±40px by centre±4px.
        canvas.drawRect(viewWidthHalf - crosshairHalfLength * 2, viewHeightHalf - crosshairHalfWidth * 2,
                viewWidthHalf + crosshairHalfLength * 2, viewHeightHalf + crosshairHalfWidth * 2,
                mPaint);

        canvas.drawRect(viewWidthHalf - crosshairHalfWidth * 2, viewHeightHalf - crosshairHalfLength * 2,
                viewWidthHalf + crosshairHalfWidth * 2, viewHeightHalf + crosshairHalfLength * 2,
                mPaint);

        int viewHeightFourth = viewHeight/4;

        int viewWidthSixth = viewWidth/6;

        int viewHeightEighth = viewHeight/8;

        // full box
        canvas.drawRect(0, 0,
                viewWidth, viewHeightFourth,
                backgroundPaint);
        // The bottom band runs to the full canvas height, so it also covers the 10% excluded from
        // viewHeight.
        canvas.drawRect(0, viewHeightFourth*3,
                viewWidth, canvas.getHeight(),
                backgroundPaint);
        // The side bands are one twelfth of the width each; for 1080px the window spans x 90 to
        // 990, and for viewHeight 1800 it spans y 450 to 1350.
        canvas.drawRect(0, viewHeightFourth,
                viewWidthSixth/2, viewHeightFourth*3,
                backgroundPaint);
        canvas.drawRect(viewWidthSixth*5 + viewWidthSixth/2, viewHeightFourth,
                viewWidth, viewHeightFourth*3,
                backgroundPaint);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // When the "symbologies" key is missing, every branch below is skipped and only the
        // crosshair and frame are drawn.
        HashSet<String> symbologies = (HashSet<String>) sharedPreferences.getAll().get("symbologies");
        String scanType = (String) sharedPreferences.getAll().get("scanType");

        Intent intent = ((ScanActivity) super.getContext()).getIntent();
        String customTitle = intent.getStringExtra("title");
        String headerFontColor = intent.getStringExtra("headerFontColor");

        // This flag is set by either "ean13" or "code39"; "bmp" selects the 2D-code layout.
        boolean ean13 = symbologies != null && (symbologies.contains("ean13") || symbologies.contains("code39"));
        boolean dataMatrix = symbologies != null && symbologies.contains("bmp");
        boolean qrCode = symbologies != null && symbologies.contains("qrCode");
        // The pharmacy/eRecipe layout is chosen only when "qrCode" is the sole entry; qrCode
        // combined with other entries falls through to the next branch.
        if (symbologies != null && qrCode && symbologies.size() == 1) {
            boolean eRecipe = scanType != null && scanType.equals("eRecipe");
            setTitle(customTitle, eRecipe ? "hp_barcodescan_scanActivityName_eRecipe_scan" : "hp_barcodescan_scanActivityName_pharmacy_scan", headerFontColor);

            if (eRecipe) {
                String text = (String) getResources().getText(FakeR.getId(super.getContext(), "string", "hp_barcodescan_eRecipeLabel"));

                Bitmap code2dIcon = BitmapFactory.decodeResource(getResources(), FakeR.getId(super.getContext(), "drawable", "hp_barcodescan_datamatrix_icon"));
                // Centres the icon horizontally and places its top 20dp below the 6/8 line, i.e.
                // below the scan window whose bottom is at 3/4.
                float x = (viewWidth - code2dIcon.getWidth()) / 2;
                canvas.drawBitmap(code2dIcon, x, viewHeightEighth * 6 + dpToPx(20), fontPaint);
                // The label baseline sits 30dp below the icon's bottom edge, since the icon top is
                // at +20dp and the baseline at +height+50dp.
                canvas.drawText(text, viewWidthHalf, viewHeightEighth * 6 + code2dIcon.getHeight() + dpToPx(50), fontTextPaint);
            } else {
                drawInfo(canvas, (String) getResources().getText(FakeR.getId(super.getContext(), "string", "hp_barcodescan_info_pharmacy")));
                String text = (String) getResources().getText(FakeR.getId(super.getContext(), "string", "hp_barcodescan_scan_pharmacy_scan"));

                // Wraps the prompt to 80% of the view width, then translates the canvas so the
                // layout's origin sits at the horizontal centre, 30dp below the 6/8 line.
                StaticLayout textLayout = new StaticLayout(text, fontTextPaint, (int) (viewWidth*0.8), Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
                canvas.save();
                canvas.translate(viewWidthHalf, viewHeightEighth * 6 + dpToPx(30));
                textLayout.draw(canvas);
                canvas.restore();
            }
        } else if(symbologies != null && (ean13 || dataMatrix)) {
            drawInfo(canvas, (String) getResources().getText(FakeR.getId(super.getContext(), "string", "hp_barcodescan_info")));
            // An empty "pagesBMP" set means the first page; otherwise the second-page title and
            // the "next page" prompt are shown instead of icons.
            if (((HashSet<String>) sharedPreferences.getAll().get("pagesBMP")).isEmpty()) {
                Activity activity = (Activity) super.getContext();

                CharSequence title = getResources().getText(FakeR.getId(super.getContext(), "string", "hp_barcodescan_scanActivityName"));
                SpannableString ss1 = new SpannableString(customTitle != null ? customTitle : title);
                // Applies the body typeface and the header colour to the whole title; a non-null
                // custom title replaces the resource text.
                ss1.setSpan(new CustomTypefaceSpan("", typeface), 0, ss1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss1.setSpan(new ForegroundColorSpan(Color.parseColor(headerFontColor)), 0, ss1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                activity.setTitle(ss1);


                Bitmap ean13Icon = BitmapFactory.decodeResource(getResources(), FakeR.getId(super.getContext(), "drawable", "hp_barcodescan_pzn_icon"));
                Bitmap code2dIcon = BitmapFactory.decodeResource(getResources(), FakeR.getId(super.getContext(), "drawable", "hp_barcodescan_datamatrix_icon"));

                String medikamentLabel = (String) getResources().getText(FakeR.getId(super.getContext(), "string", "hp_barcodescan_medikamentLabel"));
                String medikationsplanLabel = (String) getResources().getText(FakeR.getId(super.getContext(), "string", "hp_barcodescan_medikationsplanLabel"));
                String otherLabel = (String) getResources().getText(FakeR.getId(super.getContext(), "string", "hp_barcodescan_otherLabel"));

                // A quarter of the 2D icon's height is the length of the divider bars between the
                // icons.
                int dividerLength = code2dIcon.getHeight() / 4;

                Resources r = getResources();

                // With both code types, the PZN icon's left edge is at one sixth of the width and
                // the 2D icon's right edge at five sixths.
                if (dataMatrix && ean13) {
                    canvas.drawBitmap(ean13Icon, viewWidthSixth, viewHeightEighth * 6 + dpToPx(20), fontPaint);
                    canvas.drawBitmap(code2dIcon, viewWidthSixth * 5 - code2dIcon.getWidth(), viewHeightEighth * 6 + dpToPx(20), fontPaint);

                    // Two 2dp-wide bars at the centre: one runs down from the icon tops and one
                    // runs up from the icon bottoms, leaving a gap for the middle label.
                    canvas.drawRect(viewWidthHalf - crosshairHalfWidth, viewHeightEighth * 6 + dpToPx(20),
                            viewWidthHalf + crosshairHalfWidth, viewHeightEighth * 6 + dividerLength + dpToPx(20),
                            fontPaint);
                    canvas.drawRect(viewWidthHalf - crosshairHalfWidth, viewHeightEighth * 6 + ean13Icon.getHeight()-dividerLength +dpToPx(20),
                            viewWidthHalf + crosshairHalfWidth, viewHeightEighth * 6 + ean13Icon.getHeight() + dpToPx(20),
                            fontPaint);


                    // Baseline is the icons' vertical middle plus half the 14dp text size, which
                    // roughly centres the label in the gap between the bars.
                    canvas.drawText(otherLabel, viewWidthHalf,
                            viewHeightEighth * 6 + dpToPx(20) + code2dIcon.getHeight()/2 + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, r.getDisplayMetrics()) / 2f, fontTextPaint);

                    // fontTextPaint is centre-aligned, so each label is centred under its icon's
                    // midpoint.
                    canvas.drawText(medikamentLabel, viewWidthSixth + ean13Icon.getWidth() / 2,
                            viewHeightEighth * 6 + ean13Icon.getHeight() + dpToPx(50), fontTextPaint);
                    canvas.drawText(medikationsplanLabel, viewWidthSixth*5 - code2dIcon.getWidth() / 2,
                            viewHeightEighth * 6 + ean13Icon.getHeight() + dpToPx(50), fontTextPaint);
                } else if(ean13 && !dataMatrix) {
                    float x = (viewWidth - ean13Icon.getWidth()) / 2;
                    canvas.drawBitmap(ean13Icon, x, viewHeightEighth * 6 + dpToPx(20), fontPaint);
                    canvas.drawText(medikamentLabel, viewWidthHalf,
                            viewHeightEighth * 6 + ean13Icon.getHeight() + dpToPx(50), fontTextPaint);
                }
            } else {
                Activity activity = (Activity) super.getContext();
                CharSequence title = getResources().getText(FakeR.getId(super.getContext(), "string", "hp_barcodescan_scanActivityName_secondPage"));
                SpannableString ss1 = new SpannableString(customTitle != null ? customTitle : title);
                ss1.setSpan(new CustomTypefaceSpan("", typeface), 0, ss1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss1.setSpan(new ForegroundColorSpan(Color.parseColor(headerFontColor)), 0, ss1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                activity.setTitle(ss1);

                String text = (String) getResources().getText(FakeR.getId(super.getContext(), "string", "hp_barcodescan_scan_next_page"));

                StaticLayout textLayout = new StaticLayout(text, fontTextPaint, (int) (viewWidth*0.8), Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
                canvas.save();
                canvas.translate(viewWidthHalf, viewHeightEighth * 6 + dpToPx(30));
                textLayout.draw(canvas);
                canvas.restore();
            }
        }
    }

    /**
     * Truncates toward zero, e.g. 45px at density 2.0 gives 22dp.
     */
    public int pxToDp(int px) {
        float density = super.getContext().getResources().getDisplayMetrics().density;

        return (int) (px / density);
    }

    /**
     * Truncates toward zero, e.g. 10dp at density 2.625 gives 26px.
     */
    public int dpToPx(int dp) {
        float density = super.getContext().getResources().getDisplayMetrics().density;

        return (int) (dp * density);
    }

    /**
     * Draws a banner at the top right, below the action bar: a 50dp accent strip with the info
     * icon, then the text area running to the right edge.
     */
    public void drawInfo(Canvas canvas, String text) {
        int viewWidth = canvas.getWidth();

        final TypedValue tv = new TypedValue();
        int actionBarHeight = 0;
        // Calculate ActionBar height
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && getContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            // Falls back to 0 when the theme does not resolve actionBarSize.
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }

        int fontSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
        // Measures with a plain 15dp paint in the default typeface, while the text itself is laid
        // out with the 14dp fontTextDarkPaint.
        int textWidth = calculateWidthFromFontSize(text, fontSize);

        StaticLayout textLayout = new StaticLayout(text, fontTextDarkPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);

        int lineHeight = (int) Math.ceil(fontTextDarkPaint.getFontMetrics().descent - fontTextDarkPaint.getFontMetrics().ascent);
        // The line count is estimated from the unclamped width against the space left after a 50dp
        // strip and a 10dp margin; e.g. 1500px of text against 960px available gives ceil(1.56) =
        // 2 lines.
        int lineCount = (int) Math.ceil((float) textWidth / (viewWidth - dpToPx(50) - dpToPx(10)));

        // Clamps the text area to the space available and rebuilds the layout at the narrower
        // width so it wraps inside the banner.
        if (textWidth > viewWidth - dpToPx(50) - dpToPx(10)) {
            textWidth = viewWidth - dpToPx(50) - dpToPx(10);
            textLayout = new StaticLayout(text, fontTextDarkPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        }

        int boardTopY = dpToPx(36) + actionBarHeight;
        // The banner height is 9dp plus the text lines, with 5dp added when there are fewer than 3
        // lines.
        int boardBottomY = dpToPx(45) + actionBarHeight + lineHeight * lineCount;
        if (lineCount < 3) {
            boardBottomY += dpToPx(5);
        }

        // Centres the text block vertically; at density 2 with a 38px line height and 2 lines, the
        // banner is 104px tall and the text starts 14px below its top.
        float textOffsetY = boardTopY + ((boardBottomY - boardTopY) - lineHeight * lineCount) / 2f;

        canvas.drawRect(viewWidth - (dpToPx(50) + textWidth), boardTopY,
                viewWidth - textWidth, boardBottomY,
                infoAccentPaint);

        canvas.drawRect(viewWidth - textWidth, boardTopY,
                viewWidth, boardBottomY,
                infoBackgroundPaint);

        Bitmap infoIcon = BitmapFactory.decodeResource(getResources(), FakeR.getId(super.getContext(), "drawable", "hp_barcodescan_info_icon"));

        // The icon's left edge sits 15dp into the 50dp accent strip, and the icon is centred
        // vertically on the banner.
        canvas.drawBitmap(infoIcon,
                viewWidth - (dpToPx(35) + textWidth),
                boardTopY + (boardBottomY - boardTopY)/2f - infoIcon.getHeight()/2f, whitePaint);

        canvas.save();
        // Text starts 5dp to the right of the accent strip's edge.
        canvas.translate(viewWidth - (textWidth - dpToPx(5)), textOffsetY);
        textLayout.draw(canvas);
        canvas.restore();
    }

    // not in use
    private int calculateHeightFromFontSize(String text, int fontSize) {
        // Returns the height of the text's ink bounds measured with a fresh paint that has only
        // the text size set.
        Rect r = new Rect();

        Paint p =new Paint();
        p.setTextSize(fontSize);

        p.getTextBounds(text, 0, text.length(), r);

        return r.height();
    }


    /**
     * Returns the width of the text's ink bounds measured in the default typeface at the given
     * pixel size; drawInfo uses it to size the banner.
     */
    private int calculateWidthFromFontSize(String text, int fontSize) {
        Rect r = new Rect();
        Paint p =new Paint();
        p.setTextSize(fontSize);

        p.getTextBounds(text, 0, text.length(), r);

        return r.width();
    }

    /**
     * Takes a string resource name, resolves it through FakeR.getId, and uses customTitle instead
     * whenever that is non-null; headerFontColor must be parseable by Color.parseColor.
     */
    private void setTitle(String customTitle, String title, String headerFontColor) {
        Activity activity = (Activity) super.getContext();

        CharSequence titleCharSequence = getResources().getText(FakeR.getId(super.getContext(), "string", title));
        SpannableString ss = new SpannableString(customTitle != null ? customTitle : titleCharSequence);

        ss.setSpan(new CustomTypefaceSpan("", typeface), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ss.setSpan(new ForegroundColorSpan(Color.parseColor(headerFontColor)), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        activity.setTitle(ss);
    }
}
