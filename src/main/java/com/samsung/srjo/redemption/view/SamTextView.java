/*
 * Resizes the text of an AppCompat text view so it fits the view's measured content area. The size
 * stays between a floor that starts at 12sp and the last requested size. Most setters here, plus
 * text and size changes, call adjustTextSize. That method measures the space and runs a binary
 * search whose probe is the SizeTester below, then hands the chosen size to the base class in
 * pixels. The probe measures with a private copy of the paint and records the line count, which is
 * then passed to the optional line-change callback.
 */
package com.samsung.srjo.redemption.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.samsung.srjo.redemption.interfaces.TextViewLineChangeCallBack;

public class SamTextView extends AppCompatTextView {
    /**
     * Probe used by binarySearch; it reads widthLimit, the spacing fields and maxLines from this
     * view at the time of each call.
     */
    private final SizeTester sizeTester;
    private final RectF availableSpaceRect;
    /**
     * Copy of the view's paint used only for trial measuring, so probe sizes never change the real
     * paint.
     */
    private TextPaint paint;
    /**
     * Ceiling of the search in pixels; only the two setTextSize overrides change it, so the
     * applied size never goes above it.
     */
    private float maxTextSize;
    private float minTextSize;
    /**
     * Content width in pixels, set by adjustTextSize and used by the probe as the wrap width.
     */
    private int widthLimit;
    private float spacingMultiple; // Line space multiplier
    private float spacingAdd; // Line space extra
    /**
     * Overridden setters and onTextChanged can run from the base-class constructor before
     * sizeTester is assigned; this flag makes adjustTextSize return early until then.
     */
    private boolean initialized;
    /**
     * -1 means no line limit, and 1 switches the probe to single-line measuring; getMaxLines is
     * overridden to return this field.
     */
    private int maxLines; // Max Lines we allow
    /**
     * Line count from the last multi-line probe that passed the line limit; this is what the
     * callback receives.
     */
    private int lineCount;
    private TextViewLineChangeCallBack textViewLineChangeCallBack;

    public SamTextView(Context context) {
        this(context, null, android.R.attr.textViewStyle);
    }

    public SamTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
     }

    public SamTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        availableSpaceRect = new RectF();
        spacingMultiple = 1.0f;
        spacingAdd = 0.0f;
        initialized = false;
        if (maxLines == 0) {
            // no value was assigned during construction
            maxLines = -1;
        }
        // Default floor is 12sp in pixels, for example 36px at a scaled density of 3.
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        // The size applied from XML or the style becomes the first ceiling.
        maxTextSize = getTextSize();
        paint = new TextPaint(getPaint());
        sizeTester = new SizeTester() {
            final RectF textRect = new RectF();
            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public int onTestSize(int suggestedSize, RectF availableSpace) {
                paint.setTextSize(suggestedSize);
                String text = null;
                // Measures the displayed text, for example the upper-cased form when all caps is
                // on, rather than the raw text.
                TransformationMethod transformationMethod = getTransformationMethod();
                if (transformationMethod != null) {
                    text = transformationMethod.getTransformation(getText(), SamTextView.this).toString();
                } else {
                    text = getText().toString();
                }
                // A single line is as tall as one line spacing and as wide as the whole unbroken
                // text, so long text fails on width alone.
                final boolean singleline = getMaxLines() == 1;
                if (singleline) {
                    textRect.bottom = paint.getFontSpacing();
                    textRect.right = paint.measureText(text);
                } else {
                    final StaticLayout layout = new StaticLayout(text, paint, widthLimit, Layout.Alignment.ALIGN_NORMAL, spacingMultiple, spacingAdd, true);
                    // Needing more lines than the limit is a miss, whatever the height.
                    if (getMaxLines() != -1 && layout.getLineCount() > getMaxLines()) {
                        return 1;
                    }
                    textRect.bottom = layout.getHeight();
                    int width = -1;
                    lineCount = layout.getLineCount();
                    for(int i = 0; i < lineCount; i++) {
                        int lineEndPos = layout.getLineEnd(i);
                        // A break where the character before it is neither a space nor a hyphen is
                        // a miss, so the size shrinks until lines wrap only after those
                        // characters. The last line is skipped, so charAt(lineEndPos) stays inside
                        // the text.
                        if (i < lineCount - 1 && lineEndPos > 0 && !isValidWordWrap(text.charAt(lineEndPos - 1), text.charAt(lineEndPos))) {
                            return 1;
                        }
                        // The widest line becomes the width of textRect.
                        if (width < layout.getLineRight(i) - layout.getLineLeft(i)) {
                            width = (int) layout.getLineRight(i) - (int) layout.getLineLeft(i);
                        }
                    }
                    textRect.right = width;
                }
                // Anchoring at the origin matches availableSpaceRect, whose left and top stay 0,
                // so contains compares sizes only.
                textRect.offsetTo(0, 0);
                // The text fits only if both its width and its height fit; -1 tells the search to
                // try larger sizes.
                if (availableSpace.contains(textRect)) {
                    return -1;
                }
                return 1;
            }
        };
        initialized = true;
    }

    @Override
    public void setAllCaps(boolean allCaps) {
        super.setAllCaps(allCaps);
        adjustTextSize();
    }

    @Override
    public void setTypeface(Typeface tf) {
        super.setTypeface(tf);
        adjustTextSize();
    }

    @Override
    public void setTextSize(float size) {
        // Only the ceiling changes and the search picks the applied size; the value is used as
        // pixels because the search compares pixel sizes.
        maxTextSize = size;
        adjustTextSize();
    }

    @Override
    public int getMaxLines() {
        return maxLines;
    }

    @Override
    public void setMaxLines(int maxLines) {
        // The base class keeps its own limit for drawing, while this field feeds the probe.
        super.setMaxLines(maxLines);
        this.maxLines = maxLines;
        adjustTextSize();
    }

    @Override
    public void setSingleLine() {
        super.setSingleLine();
        maxLines = 1;
        adjustTextSize();
    }

    @Override
    public void setSingleLine(boolean singleLine) {
        super.setSingleLine(singleLine);
        if (singleLine) {
            maxLines = 1;
        } else {
            maxLines = -1;
        }
        adjustTextSize();
    }

    @Override
    public void setLines(int lines) {
        super.setLines(lines);
        maxLines = lines;
        adjustTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        Context c = getContext();
        Resources r;
        if (c == null)
            r = Resources.getSystem();
        else
            r = c.getResources();
        // Converts to pixels before storing the ceiling; for example, 20sp at a scaled density of
        // 2 gives 40px.
        maxTextSize = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
        adjustTextSize();
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        super.setLineSpacing(add, mult);
        // Stored for the probe's StaticLayout; the values take effect at the next adjustTextSize
        // run.
        spacingMultiple = mult;
        spacingAdd = add;
    }

    public void setMinTextSize(float minTextSize) {
        this.minTextSize = minTextSize;
        adjustTextSize();
    }

    private interface SizeTester {
        /**
         * onTestSize.
         *
         * @param suggestedSize
         *            The size to test.
         * @param availableSpace
         *            The available space.
         * @return -1 if the text fits in the available space, 1 if it does not.
         */
        public int onTestSize(int suggestedSize, RectF availableSpace);
    }

    private void adjustTextSize() {
        if (!initialized) {
            return;
        }
        // The floor is truncated to whole pixels because the search steps by 1px.
        int startSize = (int) minTextSize;
        int height = getMeasuredHeight() - getCompoundPaddingBottom() - getCompoundPaddingTop();
        widthLimit = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        // Before the first measure the width is 0, so the run is skipped; onSizeChanged starts it
        // again once the view has a size.
        if (widthLimit <= 0) {
            return;
        }
        // A fresh copy picks up typeface and other paint changes made since the last run.
        paint = new TextPaint(getPaint());
        availableSpaceRect.right = widthLimit;
        availableSpaceRect.bottom = height;
        superSetTextSize(startSize);
        // Fires after every completed run, even when the count is unchanged.
        if (textViewLineChangeCallBack != null) {
            textViewLineChangeCallBack.onLineChanged(lineCount);
        }
    }

    private void superSetTextSize(int startSize) {
        // Calling the base method with pixel units applies the result without going through the
        // override, so maxTextSize keeps its value.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, binarySearch(startSize, (int) maxTextSize, sizeTester, availableSpaceRect));
    }

    /**
     * Binary search over the text sizes between start and end, using the size tester.
     */
    private int binarySearch(int start, int end, SizeTester sizeTester, RectF availableSpace) {
        int lastBest = start;
        int lo = start;
        // Sizes from start to end are tested, end included. With 12 and 40 the
        // first probe is (12 + 40) >>> 1 = 26.
        int hi = end;
        int mid = 0;
        // The probe here returns only -1 or 1, so the loop always runs until lo passes hi.
        while (lo <= hi) {
            mid = (lo + hi) >>> 1;
            int midValCmp = sizeTester.onTestSize(mid, availableSpace);
            if (midValCmp < 0) {
                // The size fits, so the search moves up; lastBest records lo as it was before the
                // move.
                lastBest = lo;
                lo = mid + 1;
            } else if (midValCmp > 0) {
                // The size misses, so the search moves down, and the new upper end becomes
                // lastBest.
                hi = mid - 1;
                lastBest = hi;
            } else {
                return mid;
            }
        }
        // Trace with 12 to 14: probe 13 fits, so lastBest is 12 and lo is 14. Probe 14 misses, so
        // hi and lastBest become 13, and 13 is returned.
        return lastBest;
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        super.onTextChanged(text, start, before, after);
        adjustTextSize();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Skips a run when neither dimension changed.
        if ((w != oldw) || (h != oldh)) {
            adjustTextSize();
        }
    }

    public void setTextViewLineChangeCallBack(final TextViewLineChangeCallBack textViewLineChangeCallBack) {
        this.textViewLineChangeCallBack = textViewLineChangeCallBack;
    }

    public boolean isValidWordWrap(final char c1, final char c2) {
        // Only the character before the break is checked; c2 is not used.
        return c1 == ' ' || c1 == '-';
    }
}
