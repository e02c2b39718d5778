/*
 * Checks that JSON answers of three shapes are read into the model classes through the mapper that
 * JsonMapper hands out: a page with a group of mixed items, a bare list of categories, and a list
 * of subscription plans. It also checks that a read group survives a round trip through a Parcel.
 * Each input is built inline, so every expected value in the assertions can be read straight off
 * its string.
 */
package com.samsung.srjo.redemption.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import com.fasterxml.jackson.core.type.TypeReference;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.LayoutMode;
import com.samsung.srjo.redemption.enums.MediaType;
import com.samsung.srjo.redemption.enums.SubscriptionPeriodType;
import com.samsung.srjo.redemption.utilities.JsonMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Server answers of the main kinds read through the app's own Jackson mapper into the models. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ModelJsonReadTest {

    @Test
    public void readsAStreamPageWithItsGroups() throws Exception {
        // Titles come in two shapes here: an object keyed by language for the group and the song,
        // and a plain string for the ringtone. The read must accept both.
        String page = "{\"s\":\"SUCCESS\",\"r\":{\"t\":{\"en\":\"Home\"},\"it\":\"STREAM\",\"ic\":1,\"gl\":["
                + "{\"id\":\"g1\",\"t\":{\"en\":\"New\"},\"it\":\"GROUP\",\"mt\":\"AUDIO\",\"ic\":2,\"streamSize\":10,"
                + "\"layoutModeEnum\":\"GRID\",\"ut\":[\"STREAM\"],\"cn\":\"Artist\",\"i\":["
                + "{\"mt\":\"AUDIO\",\"id\":\"s1\",\"t\":{\"en\":\"Song\"},\"l\":\"03:12\",\"ut\":[\"STREAM\",\"CONDITIONAL_DOWNLOAD\"]},"
                + "{\"mt\":\"RINGTONE\",\"id\":\"r1\",\"t\":\"Ring\",\"sle\":30}]}]}}";
        // The anonymous TypeReference keeps the generic argument, so the result is read as a
        // GroupsCategory and not as plain maps.
        JSONResponseWrapper<GroupsCategory> wrapper = JsonMapper.getObjectMapper()
                .readValue(page, new TypeReference<JSONResponseWrapper<GroupsCategory>>() {
                });

        // The outer "s" value must land in status and the "r" object in result, as these asserts
        // require.
        assertEquals(APIResponseStatus.SUCCESS, wrapper.status);
        ItemsGroup group = wrapper.result.getGroupList().get(0);
        assertEquals("g1", group.getId());
        assertEquals(ItemType.GROUP, group.getItemTypeEnum());
        assertEquals(MediaType.AUDIO, group.getMediaType());
        assertEquals(LayoutMode.GRID, group.getLayoutModeEnum());
        assertEquals(2, group.getItemsCount());
        assertEquals(10, group.getStreamSize());
        assertEquals(2, group.getItems().size());
        // The two items differ in their "mt" values and must come back as two different item
        // subclasses.
        assertTrue(group.getItems().get(0) instanceof MusicItem);
        // The song lists both STREAM and CONDITIONAL_DOWNLOAD, and these asserts expect it to
        // count as both streamable and offline-able.
        assertTrue(UseType.isStreamAble(group.getItems().get(0)));
        assertTrue(UseType.isOfflineAble(group.getItems().get(0).getUseTypes()));
        assertTrue(group.getItems().get(1) instanceof RingtoneItem);
        // The ringtone's "sle" value of 30 must reach its sample length.
        assertEquals(30, ((RingtoneItem) group.getItems().get(1)).getSampleLength());

        // The group travels in a Bundle as a Parcelable.
        Parcel parcel = Parcel.obtain();
        group.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data. Without the rewind to 0, the read
        // would start past everything written.
        parcel.setDataPosition(0);
        ItemsGroup copy = ItemsGroup.CREATOR.createFromParcel(parcel);
        // The copy is fully read before the parcel goes back to its pool.
        parcel.recycle();
        assertEquals("g1", copy.getId());
        assertEquals(LayoutMode.GRID, copy.getLayoutModeEnum());
        assertEquals(2, copy.getItems().size());
        // Checking the second item's class shows that each item keeps its subclass through the
        // parcel, not just the group's own fields.
        assertTrue(copy.getItems().get(1) instanceof RingtoneItem);
    }

    @Test
    public void readsACategoryList() {
        // readData declares no checked exception, so this test needs no throws clause, unlike the
        // other two.
        ArrayList<Category> categories = JsonMapper.readData("[{\"id\":\"5\",\"t\":\"Rock\"},{\"id\":\"6\",\"t\":\"Jazz\"}]",
                new TypeReference<ArrayList<Category>>() {
                });

        assertEquals(2, categories.size());
        assertEquals("6", categories.get(1).getId());
        assertEquals("Jazz", categories.get(1).getName());
        // A category built from the same id and name equals the one that was read, while the two
        // different entries do not.
        assertTrue(categories.get(0).equals(new Category("5", "Rock")));
        assertFalse(categories.get(0).equals(categories.get(1)));
    }

    @Test
    public void readsSubscriptionPlans() throws Exception {
        String plans = "{\"s\":\"SUCCESS\",\"r\":[{\"id\":1,\"multiplier\":1,\"periodType\":\"MONTH\",\"price\":\"9.99\","
                + "\"currency\":\"USD\",\"description\":\"Monthly\"},{\"id\":2,\"multiplier\":12,\"periodType\":\"MONTH\","
                + "\"price\":\"99\",\"currency\":\"USD\"}]}";
        JSONResponseWrapper<List<SubscriptionPlan>> wrapper = JsonMapper.getObjectMapper()
                .readValue(plans, new TypeReference<JSONResponseWrapper<List<SubscriptionPlan>>>() {
                });

        assertEquals(2, wrapper.result.size());
        SubscriptionPlan plan = wrapper.result.get(1);
        assertEquals(2, plan.id);
        // The second plan is expressed as a multiplier of 12 on a MONTH period.
        assertEquals(12, plan.multiplier);
        assertEquals(SubscriptionPeriodType.MONTH, plan.periodType);
        // The price stays the string "99", so it is compared as text and not as a number.
        assertEquals("99", plan.price);
        assertEquals("USD", plan.currency);
        // Only the first plan carries a description, and its value must be kept.
        assertEquals("Monthly", wrapper.result.get(0).description);
    }
}
