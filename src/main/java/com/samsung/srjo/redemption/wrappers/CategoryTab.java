package com.samsung.srjo.redemption.wrappers;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.utilities.ui.TintDrawable;

/**
 * One tab of the category picker: its view with an icon and a label, the tab's own title and
 * icon resource.
 */
public class CategoryTab {
    private final View view;
    private final ImageView imageView;
    private final TextView textView;
    private final String title;
    private final int drawableResId;

    public CategoryTab(View view, String title, int drawableResId) {
        this.view = view;
        this.title = title;
        this.drawableResId = drawableResId;
        imageView = (ImageView) view.findViewById(R.id.category_tab_icon);
        textView = (TextView) view.findViewById(R.id.category_tab_title);
    }

    public View getView() {
        return view;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public TextView getTextView() {
        return textView;
    }

    public String getTitle() {
        return title;
    }

    public int getDrawableResId() {
        return drawableResId;
    }

    /**
     * The icon tinted with the current store's accent colour, shown while the tab has a selection.
     */
    public Drawable getDrawable() {
        int accentColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0, Redemption.getInstance().getStoreType());
        return new TintDrawable.Builder(drawableResId, view.getContext()).color(accentColor).build();
    }
}
