/*
 * Checks two card sizes on a 411 dp wide screen: the width UIUtils gives a generic grid item in a
 * two-column home row, and the bitmap CropTransform makes from a banner shorter than the height
 * asked.
 */
package com.samsung.srjo.redemption.utilities.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.LayoutMode;
import com.samsung.srjo.redemption.enums.StreamLayoutType;
import com.samsung.srjo.redemption.model.ItemsGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The sizes a store row gives its cards on a phone: a generic row's width and a playlist banner's crop. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Redemption.class, qualifiers = "w411dp-h891dp")
public class CardSizesTest {

    @Test
    public void aGenericRowSharesTheWidthAmongItsColumns() {
        ItemsGroup group = new ItemsGroup();
        group.setItemTypeEnum(ItemType.GENERIC);
        group.setLayoutModeEnum(LayoutMode.GRID);
        group.setVisibleColumns(2);
        int width = UIUtils.getItemWidthBasedOnLayoutMode(Redemption.getInstance(), group, StreamLayoutType.HOME);
        // Two visible columns must each get a positive width below half of the screen width.
        assertTrue(width > 0 && width < UIUtils.getScreenWidth(Redemption.getInstance()) / 2);
    }

    @Test
    public void aPlaylistBannerShorterThanAskedKeepsItsHeight() {
        Bitmap source = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888);
        // From a 400×100 source with 300 and 200 passed as the size, the result is 300×100: the
        // width is cropped to 300, while the source's 100 px height is kept rather than grown to
        // 200.
        Bitmap banner = new CropTransform(Redemption.getInstance(), 2, 300, 200, true).transform(source);
        assertEquals(300, banner.getWidth());
        assertEquals(100, banner.getHeight());
    }
}
