/*
 * Pages through a magazine item's sample images at full width, one page per sample link. Image
 * size is computed once from the screen width. Each page's image is requested from a cropping
 * image URL at that size and loaded through the app's Picasso client. A placeholder drawable of
 * the same size shows while loading or on failure. Each page view is its own key object for the
 * pager, and taps on an image go to the listener passed in.
 */
package com.samsung.srjo.redemption.adapters;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.enums.ImageQuality;
import com.samsung.srjo.redemption.model.MagazineItem;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.CropTransform;
import com.samsung.srjo.redemption.utilities.ui.DrawableManager;
import com.samsung.srjo.redemption.utilities.ui.TopRoundedCornerTransform;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;

public class FullViewPagerAdapter extends PagerAdapter
{
    private Context mContext;
    private MagazineItem mMagazineItem;
    private final View.OnClickListener onClickListener;

    private Drawable mPlaceHolderRect;

    private int imageWidth = 0;
    private int imageHeight = 0;

    public FullViewPagerAdapter(final Context context, final MagazineItem magazineItem, View.OnClickListener onClickListener)
    {
        super();
        this.mMagazineItem = magazineItem;
        this.mContext = context;
        this.onClickListener = onClickListener;

        // Order matters here: the placeholder is sized from imageWidth and imageHeight, which
        // calculateImageSpecs sets.
        calculateImageSpecs();
        createPlaceHolderRect();
    }

    public void calculateImageSpecs()
    {
        final int[] screenSize = UIUtils.getScreenSize(mContext);
        imageWidth = screenSize[0];
        imageHeight = screenSize[1];
        // The screen height is overwritten, so the height is always 1.28 times the screen width. A
        // screen 1080 px wide gives (int) 1382.4 = 1382.
        imageHeight = (int) (1.28f * imageWidth);
    }

    private void createPlaceHolderRect()
    {
        final int placeHolderColorID = Redemption.getInstance().getColorLoader().getColorID(ColorType.PLACEHOLDER);
        mPlaceHolderRect = new DrawableManager.Builder(0).fillColor(placeHolderColorID).build();
        // Bounds give the filled drawable the image's size before it is turned into a bitmap. The
        // bitmap is then passed through TopRoundedCornerTransform(0) and wrapped again as a
        // drawable.
        mPlaceHolderRect.setBounds(0, 0, imageWidth, imageHeight);
        mPlaceHolderRect = new BitmapDrawable(mContext.getResources(), new TopRoundedCornerTransform(0).transform(UIUtils.drawableToBitmap(mPlaceHolderRect)));
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        container.removeView((ViewGroup) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        final ViewGroup layout = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.full_image_item, container, false);

        final String slink = mMagazineItem.getSampleLink().get(position);
        // Width, height and the sample link fill the URL template in that order; then image
        // metadata for high quality is appended.
        final String sufixedImgUrl = String.format(SamConstants.ServicesConstants.IMAGE_CROPPER_URL, imageWidth, imageHeight, slink);
        final String appendedImageUrl = Utilities.appendImageMetaData(sufixedImgUrl, ImageQuality.HIGH);

        ImageView image = (ImageView) layout.findViewById(R.id.image);
        Redemption.getInstance().getPicassoClient().load(appendedImageUrl).error(mPlaceHolderRect).placeholder(mPlaceHolderRect).transform(new CropTransform(mContext, 2)).into(image);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickListener.onClick(v);
            }
        });

        // The inflated page itself is returned as the key. isViewFromObject matches it by
        // identity, and destroyItem removes it from the container.
        container.addView(layout);
        return layout;
    }

    @Override
    public int getCount()
    {
        return mMagazineItem.getSampleLink().size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == object;
    }
}
