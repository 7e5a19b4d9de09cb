/*
 * Shop screen selling gadgets for crystals. Each purchase deducts Params.GADGET_PRICE[id] from the
 * stored crystal balance and adds one to the stored count gadgets_<id>. current_item is the
 * selected gadget and indexes every parallel table, while last_item is the gadget whose head image
 * is being drawn. renderBox keeps drawing last_item's head until current_item's can be fetched,
 * then moves last_item forward. Each head is loaded twice: once for current_item
 * (loadItem/unloadItem) and once for last_item (constructor and renderBox). destroy releases both.
 */
package com.veldatro.ben10alienrun.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.veldatro.ben10alienrun.R;
import com.veldatro.ben10alienrun.activities.MainActivity;
import com.veldatro.ben10alienrun.parameters.Params;
import com.veldatro.plugins.rga.RGAEvent;
import com.veldatro.plugins.rga.RGAManager;

public class GadgetView extends ShopView {
    /**
     * Each table is indexed by item id, and slot 4 is -1 in all five.
     */
    public static final int[] IMAGES = new int[] {R.drawable.storemenu_selectbutton_magnet,
                                                  R.drawable.storemenu_selectbutton_revive,
                                                  R.drawable.storemenu_selectbutton_prototruk,
                                                  R.drawable.storemenu_selectbutton_hoverboard,
                                                  -1,
                                                  R.drawable.storemenu_selectbutton_duplicator};

    public static final int[] HEADS = new int[] {R.drawable.storemenu_standalone_magnet,
                                                 R.drawable.storemenu_standalone_revive,
                                                 R.drawable.storemenu_standalone_prototruk,
                                                 R.drawable.storemenu_standalone_hoverboard,
                                                 -1,
                                                 R.drawable.storemenu_standalone_duplicator};

    public static final int[] ITEM_NAME = new int[] {R.string.magnet,
                                                     R.string.instant_revive,
                                                     R.string.proto_truk,
                                                     R.string.hoverboard,
                                                     -1,
                                                     R.string.duplicator};

    public static final int[] ITEM_DESC_1 = new int[] {R.string.magnet_desc_1,
                                                       R.string.instantrevive_desc_1,
                                                       R.string.prototruk_desc_1,
                                                       R.string.hoverboard_desc_1,
                                                       -1,
                                                       R.string.duplicator_desc_1};

    public static final int[] ITEM_DESC_2 = new int[] {R.string.magnet_desc_2,
                                                       R.string.instantrevive_desc_2,
                                                       R.string.prototruk_desc_2,
                                                       R.string.hoverboard_desc_2,
                                                       -1,
                                                       R.string.duplicator_desc_2};

    private static float[] BARPROG_5 = new float[] {0.0f, 0.23333333333f, 0.40952381f, 0.5904762f, 0.76666665f, 1.0f};
    private static float[] BARPROG_9 = new float[] {0.0f, 0.15476191f, 0.25357142f, 0.35238096f, 0.45119047f, 0.55f, 0.64761907f, 0.74642855f, 0.8464286f, 1.0f};

    private int current_item = -1;
    /**
     * Index of the head drawn on screen, which can lag behind current_item while a new head is
     * still loading.
     */
    private int last_item = 0;

    public GadgetView(MainActivity context, int[] over_data) {
        super(context, over_data);

        loadItem(0);

        activity.getAssetLoader().load(R.drawable.storemenu_crystalsicon, 1);
        // A second load of head 0, held for last_item; this also runs after loadItem(0), so both
        // references start on the same head.
        activity.getAssetLoader().load(HEADS[last_item], 1);
    }

    public void destroy() {
        super.destroy();

        activity.getAssetLoader().unload(R.drawable.storemenu_crystalsicon);
        // Releases last_item's reference; unloadItem then releases current_item's, balancing the
        // two loads.
        activity.getAssetLoader().unload(HEADS[last_item]);

        unloadItem();
    }

    protected String getScreenTitle() {
        return activity.getString(R.string.gadget_central_1) + " " + activity.getString(R.string.gadget_central_2);
    }
    protected int getItem(int id) {
        return IMAGES[id];
    }
    protected String getItemText(int id) {
        return null;
    }
    protected String getButtonText() {
        return activity.getString(R.string.buy);
    }
    protected void renderBox(Canvas c, Paint p, float height) {
        int id = current_item;
        boolean full_upgrade = false;
        String text_0, text_1, text_2, text_3;
        Bitmap crybmp = activity.getAssetLoader().get(R.drawable.storemenu_crystalsicon);
        Bitmap head = activity.getAssetLoader().get(HEADS[current_item]);

        // Header line: the item name plus the you-have string, with XXX replaced by the stored
        // gadgets_<id> count (0 if the item was never bought).
        text_0 = activity.getString(ITEM_NAME[id]) + " " + activity.getString(R.string.you_have_x).replace("XXX", activity.getSharedPref().getInt("gadgets_" + id, 0) + "");
        text_1 = activity.getString(ITEM_DESC_1[id]);

        // Only the descriptions for ids 2 and 3 get an XXX distance filled in here.
        if (id == 2) {
            text_1 = text_1.replace("XXX", String.valueOf(Params.PROTOTRUK_DISTANCE));
        }
        else if (id == 3) {
            text_1 = text_1.replace("XXX", String.valueOf(Params.HOVERBOARD_DISTANCE));
        }

        text_2 = activity.getString(ITEM_DESC_2[id]);
        text_3 = activity.formatWithCommas(Params.GADGET_PRICE[id]);

        // Keep showing the previous head until the new one has loaded
        if (head == null) {
            head = activity.getAssetLoader().get(HEADS[last_item]);
        }
        else {
            // The current head is ready, so last_item's reference moves to it. When last_item
            // already equals current_item, the unload and load cancel out on every frame.
            activity.getAssetLoader().unload(HEADS[last_item]);

            last_item = current_item;

            activity.getAssetLoader().load(HEADS[last_item], 1);
        }

        p.setTypeface(activity.getPiekos());
        p.setTextAlign(Paint.Align.RIGHT);

        if (head != null) {
            c.drawBitmap(head, -143*height/256, -101*height/192, p);
        }

        if (!full_upgrade) {
            if (crybmp != null) {
                // The price is right-aligned to end at 0.3 of the icon width, and the icon starts
                // at 0.4, so the price sits just left of it. Both are skipped until the icon
                // loads.
                c.drawBitmap(crybmp, crybmp.getWidth() * .4f, -319*height/1536, p);

                p.setTextSize(140*height/1536);
                p.setTextSize(p.getTextSize() * Math.min(p.measureText(text_3), 400*height/1536) / p.measureText(text_3));

                c.drawText(text_3, crybmp.getWidth() * .3f, -229*height/1536 + p.getTextSize() * .28f, p);
            }
        }

        p.setTypeface(activity.getEarthman());
        p.setTextAlign(Paint.Align.CENTER);

        c.save();
        c.translate(0, -223*height/512);

        p.setTextSize(160*height/1536);

        // Three successive shrinks give text_0, text_1 and text_2 one shared size that fits the
        // widest of them within 1200*height/1536.
        p.setTextSize(p.getTextSize() * Math.min(p.measureText(text_0), 1200*height/1536) / p.measureText(text_0));
        p.setTextSize(p.getTextSize() * Math.min(p.measureText(text_1), 1200*height/1536) / p.measureText(text_1));
        p.setTextSize(p.getTextSize() * Math.min(p.measureText(text_2), 1200*height/1536) / p.measureText(text_2));

        c.drawText(text_0, 0, p.getTextSize() * .28f, p);

        c.restore();

        c.save();
        c.translate(0, -167*height/512);

        c.drawText(text_1, 0, p.getTextSize() * .28f, p);

        c.restore();

        c.save();
        c.translate(0, -197*height/768);

        c.drawText(text_2, 0, p.getTextSize() * .28f, p);

        c.restore();
    }
    protected boolean isAvailable() {
        // Available only when the stored balance covers this gadget's price. A missing crystals
        // key counts as 0.
        return activity.getSharedPref().getInt("crystals", 0) >= Params.GADGET_PRICE[current_item];
    }
    protected boolean purchase() {
        int id = current_item;
        boolean ret_val;

        // A short balance opens dialog 38 and leaves preferences untouched.
        if (activity.getSharedPref().getInt("crystals", 0) < Params.GADGET_PRICE[id]) {
            activity.loadDialog(38, Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize * getWidth() / getHeight(), Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize, activity.getPaint());

            ret_val = false;
        }
        else {
            // The new crystal balance and gadget count are staged from values read beforehand and
            // saved by the one commit.
            activity.getPrefEditor().putInt("crystals", activity.getSharedPref().getInt("crystals", 0) - Params.GADGET_PRICE[id]);
            activity.getPrefEditor().putInt("gadgets_" + id, activity.getSharedPref().getInt("gadgets_" + id, 0) + 1);
            activity.getPrefEditor().commit();

            // The event label is the item name with spaces and hyphens turned into underscores,
            // e.g. "A b-c" becomes "A_b_c". The balance is read after the commit.
            RGAManager.sendEvent(new RGAEvent("Gadget_Central", (activity.getString(ITEM_NAME[id]) + "").replace(' ', '_').replace('-', '_'), "3", Params.GADGET_PRICE[id] + "", activity.getSharedPref().getInt("crystals", 0) + "", ""));

            ret_val = true;
        }

        return ret_val;
    }
    protected void setItem(int id) {
        // Releases the old selection's reference before loading the new one. last_item's reference
        // is left alone, so the old head stays drawable until the new one is ready.
        unloadItem();
        loadItem(id);
    }
    private void unloadItem() {
        activity.getAssetLoader().unload(HEADS[current_item]);
    }
    private void loadItem(int id) {
        current_item = id;

        activity.getAssetLoader().load(HEADS[id], 1);
    }
    protected int getFocus() {
        return current_item;
    }
}
