/*
 * Shop screen for crystals with six slots. Slots 0, 1, 4 and 5 buy crystals through
 * activity.buyCrystals, and slots 2 and 3 turn crystals held in shared preferences into coins.
 * loadItem only records current_item, and renderBox, getButtonText, isAvailable and purchase all
 * branch on that one field, so they stay in step with each other. Icon bitmaps are loaded in the
 * constructor and released in destroy. Drawing checks each icon for null, so a frame drawn before
 * an icon is ready just leaves it out. Dialog 40 appears when the balance is short; dialogs 41 and
 * 42 are opened from onPurchaseSuccess and onPurchaseCancelled.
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

public class CrystalView extends ShopView {
    /**
     * Button image per slot, indexed by the same id as Params.CRYSTAL_SCREEN_QUANTITIES and
     * Params.IAP_PRICES; slots 2 and 3 show the coin button because converting them adds coins.
     */
    public static final int[] IMAGES = new int[] {R.drawable.storemenu_selectbutton_crystals,
                                                  R.drawable.storemenu_selectbutton_crystals,
                                                  R.drawable.storemenu_selectbutton_coins,
                                                  R.drawable.storemenu_selectbutton_coins,
                                                  R.drawable.storemenu_selectbutton_crystals,
                                                  R.drawable.storemenu_selectbutton_crystals};

    /**
     * Holds -1 until the constructor calls loadItem(0). At -1 every switch below falls through, so
     * getButtonText returns null and renderBox draws nothing.
     */
    private int current_item = -1;

    public CrystalView(MainActivity context, int[] over_data) {
        super(context, over_data);

        loadItem(0);

        // Each of these three loads has a matching unload in destroy; renderBox fetches them with
        // get and tolerates null.
        activity.getAssetLoader().load(R.drawable.storemenu_coinicon, 1);
        activity.getAssetLoader().load(R.drawable.storemenu_crystalsicon, 1);
        activity.getAssetLoader().load(R.drawable.storemenu_small_arrow, 1);
    }

    public void destroy() {
        super.destroy();

        activity.getAssetLoader().unload(R.drawable.storemenu_coinicon);
        activity.getAssetLoader().unload(R.drawable.storemenu_crystalsicon);
        activity.getAssetLoader().unload(R.drawable.storemenu_small_arrow);
    }

    protected String getScreenTitle() {
        return activity.getString(R.string.crystals);
    }
    protected int getItem(int id) {
        return IMAGES[id];
    }
    /**
     * The label is the quantity the slot grants, comma-formatted; for slots 2 and 3 that is the
     * coin amount purchase adds.
     */
    protected String getItemText(int id) {
        return activity.formatWithCommas(Params.CRYSTAL_SCREEN_QUANTITIES[id]);
    }
    /**
     * Uses the same split as purchase: ids 0, 1, 4 and 5 read as buy, ids 2 and 3 as convert, and
     * any other id leaves null.
     */
    protected String getButtonText() {
        String ret_val = null;

        switch (current_item) {
            case 0:
            case 1:
            case 4:
            case 5:
                ret_val = activity.getString(R.string.buy);
                break;
            case 2:
            case 3:
                ret_val = activity.getString(R.string.convert);
                break;
        }

        return ret_val;
    }
    /**
     * Every position is a fraction of height, so the layout scales with the screen. Each block is
     * wrapped in save/translate/restore so its offsets don't pile onto the next block.
     */
    protected void renderBox(Canvas c, Paint p, float height) {
        int id = current_item;
        String text_1, text_2;
        Bitmap crybmp = activity.getAssetLoader().get(R.drawable.storemenu_crystalsicon);
        Bitmap coinbmp = activity.getAssetLoader().get(R.drawable.storemenu_coinicon);
        Bitmap arrow = activity.getAssetLoader().get(R.drawable.storemenu_small_arrow);

        switch (id) {
            case 0:
            case 1:
            case 4:
            case 5:
                p.setTypeface(activity.getPiekos());
                p.setTextAlign(Paint.Align.LEFT);

                c.save();
                c.translate(0, -240*height/640);

                text_1 = "x " + activity.formatWithCommas(Params.CRYSTAL_SCREEN_QUANTITIES[id]);

                p.setTextSize(120*height/1536);
                // Shrinks the size until the text fits 600*height/1536 but never enlarges it: with
                // height 1536 the size starts at 120, text measuring 800 becomes 120*600/800 = 90,
                // and text measuring 500 keeps 120.
                p.setTextSize(p.getTextSize() * Math.min(p.measureText(text_1), 600*height/1536) / p.measureText(text_1));

                // The baseline goes 0.28 of the text size below the translated origin, so the line
                // sits around that y instead of wholly above it.
                c.drawText(text_1, 0, p.getTextSize() * .28f, p);

                if (crybmp != null) {
                    // The icon ends left of the left-aligned text, its right edge 0.2 of its width
                    // before x = 0.
                    c.drawBitmap(crybmp, -crybmp.getWidth()*1.2f, -crybmp.getHeight()*.65f, p);
                }

                c.restore();

                p.setTypeface(activity.getEarthman());
                p.setTextAlign(Paint.Align.CENTER);

                c.save();
                c.translate(0, -101*height/384);

                // The resource's XXX placeholder is replaced with the formatted crystal quantity.
                text_1 = activity.getString(R.string.buy_x_crystals).replace("XXX", activity.formatWithCommas(Params.CRYSTAL_SCREEN_QUANTITIES[id]));

                p.setTextSize(180*height/1536);
                p.setTextSize(p.getTextSize() * Math.min(p.measureText(text_1), 1200*height/1536) / p.measureText(text_1));

                c.drawText(text_1, 0, p.getTextSize() * .28f, p);

                c.restore();

                c.save();
                c.translate(0, -39*height/256);

                // The price string comes from Params.IAP_PRICES using the same slot id.
                text_1 = Params.IAP_PRICES[id];

                p.setTextSize(180*height/1536);
                p.setTextSize(p.getTextSize() * Math.min(p.measureText(text_1), 1200*height/1536) / p.measureText(text_1));

                c.drawText(text_1, 0, p.getTextSize() * .28f, p);

                c.restore();
                break;
            case 2:
            case 3:
                p.setTypeface(activity.getPiekos());
                p.setTextAlign(Paint.Align.LEFT);

                if (arrow != null) {
                    // The arrow is centred on x = 0, between the coin block on the right and the
                    // crystal-price block on the left.
                    c.drawBitmap(arrow, -arrow.getWidth()/2, -689*height/1536, p);
                }

                c.save();
                c.translate(305*height/1536, -240*height/640);

                text_1 = "x " + activity.formatWithCommas(Params.CRYSTAL_SCREEN_QUANTITIES[id]);
                text_2 = "x " + activity.formatWithCommas(Params.CRYSTAL_SCREEN_PRICES[id]);

                p.setTextSize(120*height/1536);
                p.setTextSize(p.getTextSize() * Math.min(p.measureText(text_1), 260*height/1536) / p.measureText(text_1));
                // The second shrink starts from the first result, so text_1 and text_2 end up
                // sharing one size that fits both within 260*height/1536; text_2 is drawn further
                // down at that size.
                p.setTextSize(p.getTextSize() * Math.min(p.measureText(text_2), 260*height/1536) / p.measureText(text_2));

                c.drawText(text_1, 0, p.getTextSize() * .28f, p);

                if (coinbmp != null) {
                    c.drawBitmap(coinbmp, -coinbmp.getWidth()*1.1f, -coinbmp.getHeight()*.65f, p);
                }

                c.restore();

                c.save();
                // Left block: the crystal price beside the crystal icon, reusing the text size
                // fitted above.
                c.translate(-115*height/512, -240*height/640);

                c.drawText(text_2, 0, p.getTextSize() * .28f, p);

                if (crybmp != null) {
                    c.drawBitmap(crybmp, -crybmp.getWidth()*1.2f, -crybmp.getHeight()*.65f, p);
                }

                c.restore();

                p.setTypeface(activity.getEarthman());
                p.setTextAlign(Paint.Align.CENTER);

                c.save();
                c.translate(0, -101*height/384);

                // Here XXX is the crystal price, while the next line fills XXX with the coin
                // quantity.
                text_1 = activity.getString(R.string.convert_x_crystals).replace("XXX", activity.formatWithCommas(Params.CRYSTAL_SCREEN_PRICES[id]));

                p.setTextSize(180*height/1536);
                p.setTextSize(p.getTextSize() * Math.min(p.measureText(text_1), 1200*height/1536) / p.measureText(text_1));

                c.drawText(text_1, 0, p.getTextSize() * .28f, p);

                c.restore();

                c.save();
                c.translate(0, -39*height/256);

                text_2 = activity.getString(R.string.to_x_plumber_coins).replace("XXX", activity.formatWithCommas(Params.CRYSTAL_SCREEN_QUANTITIES[id]));

                p.setTextSize(180*height/1536);
                p.setTextSize(p.getTextSize() * Math.min(p.measureText(text_2), 1200*height/1536) / p.measureText(text_2));

                c.drawText(text_2, 0, p.getTextSize() * .28f, p);

                c.restore();
                break;
        }
    }
    /**
     * Returns true when a purchase was handed off or a conversion completed, and false when a
     * conversion was refused.
     */
    protected boolean purchase() {
        int id = current_item;
        boolean ret_val = false;

        switch (id) {
            case 0:
            case 1:
            case 4:
            case 5:
                // Hands the store purchase to the activity and reports true at once; the outcome
                // is not known at this point.
                activity.buyCrystals(id);
                ret_val = true;
            break;
            case 2:
            case 3:
                // Conversion needs the full crystal price. A short balance opens dialog 40 and
                // returns false without writing preferences.
                if (activity.getSharedPref().getInt("crystals", 0) < Params.CRYSTAL_SCREEN_PRICES[id]) {
                    // Dialog height is BASE_HEIGHT divided by the bitmap sample size. Width is
                    // that value times getWidth(), then divided by getHeight(), evaluated left to
                    // right.
                    activity.loadDialog(40, Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize * getWidth() / getHeight(), Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize, activity.getPaint());
                }
                else {
                    // Both balances are computed from values read before either write, and the
                    // single commit saves them together.
                    activity.getPrefEditor().putInt("coins", activity.getSharedPref().getInt("coins", 0) + Params.CRYSTAL_SCREEN_QUANTITIES[id]);
                    activity.getPrefEditor().putInt("crystals", activity.getSharedPref().getInt("crystals", 0) - Params.CRYSTAL_SCREEN_PRICES[id]);
                    activity.getPrefEditor().commit();

                    // The label numbers the offers from 1: id 2 sends Plumber_Coins_1 and id 3
                    // sends Plumber_Coins_2. The balance field is read after the commit.
                    RGAManager.sendEvent(new RGAEvent("Crystals", "Plumber_Coins_" + (id-1), "3", Params.CRYSTAL_SCREEN_PRICES[id] + "", activity.getSharedPref().getInt("crystals", 0) + "", ""));

                    ret_val = true;
                }
            break;
        }

        return ret_val;
    }
    public void onPurchaseCancelled() {
        activity.loadDialog(42, Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize * getWidth()/getHeight(), Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize, activity.getPaint());
    }
    public void onPurchaseSuccess() {
        activity.loadDialog(41, Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize * getWidth() / getHeight(), Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize, activity.getPaint());
    }
    protected void setItem(int id) {
        loadItem(id);
    }
    private void loadItem(int id) {
        current_item = id;
    }
    protected boolean isAvailable() {
        // && binds tighter than ||, so ids other than 2 and 3 are always available, while 2 or 3
        // need a balance that covers the price. Short-circuiting means the price table is read
        // only for those two ids.
        return current_item != 2 && current_item != 3 || activity.getSharedPref().getInt("crystals", 0) >= Params.CRYSTAL_SCREEN_PRICES[current_item];
    }
    protected int getFocus() {
        return current_item;
    }
}
