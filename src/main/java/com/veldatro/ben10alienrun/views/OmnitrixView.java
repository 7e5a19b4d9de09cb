/*
 * Runs the Omnitrix store screen on top of ShopView for six characters, each with an upgrade level
 * kept in shared preferences under "upgrade_" plus its index. The screen shows the selected
 * character's head, price, upgrade bar and two description lines, and a purchase spends coins to
 * raise the level. current_item is the selection, and last_item is the head still on screen while
 * the new one loads. Assets are requested in the constructor and released in destroy. loadItem
 * must run before any render, because current_item starts at -1.
 */
package com.veldatro.ben10alienrun.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.veldatro.ben10alienrun.R;
import com.veldatro.ben10alienrun.activities.MainActivity;
import com.veldatro.ben10alienrun.parameters.Params;
import com.veldatro.plugins.rga.RGAEvent;
import com.veldatro.plugins.rga.RGAManager;

public class OmnitrixView extends ShopView{
	/**
	 * Every per-character array shares one index order, so a position from ShopView indexes all of
	 * them; getItem returns the button image from this one.
	 */
	public static final int[] IMAGES = {R.drawable.storemenu_charselectbutton_ben10, R.drawable.storemenu_charselectbutton_fourarms,
		R.drawable.storemenu_charselectbutton_crashhopper, R.drawable.storemenu_charselectbutton_stinkfly,
		R.drawable.storemenu_charselectbutton_heatblast, R.drawable.storemenu_charselectbutton_bloxx};
	
	public static final int[] HEADS = {R.drawable.storemenu_standalone_ben10, R.drawable.storemenu_standalone_fourarms,
		R.drawable.storemenu_standalone_crashhopper, R.drawable.storemenu_standalone_stinkfly,
		R.drawable.storemenu_standalone_heatblast, R.drawable.storemenu_standalone_bloxx};
	
	/**
	 * Read only when a character's level is 0, meaning it is still locked.
	 */
	public static final int[] UNLOCK = {R.string.unlock, R.string.unlock, 
		R.string.unlock_crashhopper, R.string.unlock_stinkfly,
		R.string.unlock_heatblast, R.string.unlock_bloxx};
	
	public static final int[] UPGRADE_1 = {R.string.upgrade, R.string.upgrade_fourarms_1, 
		R.string.upgrade_crashhopper_1, R.string.upgrade_stinkfly_1,
		R.string.upgrade_heatblast_1,R.string.upgrade_bloxx_1};
	
	public static final int[] UPGRADE_2 = {R.string.upgrade, R.string.upgrade_fourarms_2, 
		R.string.upgrade_crashhopper_2, R.string.upgrade_stinkfly_2,
		R.string.upgrade_heatblast_2 , R.string.upgrade_bloxx_2};
	
	/**
	 * Only character 0 uses this, indexed by level minus one for levels 1 to 9, so each group of
	 * three consecutive levels shares one string.
	 */
	public static final int[] BENTEN_UPGRADE_1 = {R.string.upgrade_benten_in_game_item_1, R.string.upgrade_benten_in_game_item_1, R.string.upgrade_benten_in_game_item_1,
		R.string.upgrade_benten_omnitrix_1, R.string.upgrade_benten_omnitrix_1, R.string.upgrade_benten_omnitrix_1,
		R.string.upgrade_benten_lives_1, R.string.upgrade_benten_lives_1, R.string.upgrade_benten_lives_1};
	
	public static final int[] BENTEN_UPGRADE_2 = {R.string.upgrade_benten_in_game_item_2, R.string.upgrade_benten_in_game_item_2, R.string.upgrade_benten_in_game_item_2,
		R.string.upgrade_benten_omnitrix_2, R.string.upgrade_benten_omnitrix_2, R.string.upgrade_benten_omnitrix_2,
		R.string.upgrade_benten_lives_2, R.string.upgrade_benten_lives_2, R.string.upgrade_benten_lives_2};
	
	// Fill fraction of the upgrade bar per level
	private static float[] BARPROG_5 = {0.0F, 0.23333333F, 0.40952381F, 0.5904762F, 0.76666665F, 1.0F};
	/**
	 * BARPROG_9 is indexed by level minus one, so level 10 reads the last entry, 1.0. BARPROG_5 is
	 * indexed by the level itself, 0 to 5.
	 */
	private static float[] BARPROG_9 = {0.0F, 0.15476191F, 0.25357142F, 0.35238096F, 0.45119047F, 0.55F, 0.64761907F,
		0.74642855F, 0.8464286F, 1.0F};
	
	/**
	 * Stays -1 until the constructor calls loadItem(0).
	 */
	private int current_item = -1;
	/**
	 * Index of the head bitmap being drawn; it lags current_item until the new head has finished
	 * loading.
	 */
	private int last_item = 0;
	
	public OmnitrixView(MainActivity activity, int[] over_data) {
		super(activity, over_data);
		
		loadItem(0);
		
		activity.getAssetLoader().load(R.drawable.storemenu_coinicon, 1);
		
		activity.getAssetLoader().load(R.drawable.storemenu_upgradebar_9slots_full, 1);
		activity.getAssetLoader().load(R.drawable.storemenu_upgradebar_9slots, 1);
		activity.getAssetLoader().load(R.drawable.storemenu_upgradebar_5slots_full, 1);
		activity.getAssetLoader().load(R.drawable.storemenu_upgradebar_5slots, 1);
		
		// last_item is 0 here, so this is a second request for the first head. destroy releases
		// one request through last_item and one through unloadItem.
		activity.getAssetLoader().load(HEADS[last_item], 1);
	}
	
	@Override
	public void destroy()
	{
		super.destroy();
		
		activity.getAssetLoader().unload(R.drawable.storemenu_coinicon);
		activity.getAssetLoader().unload(HEADS[last_item]);
		
		activity.getAssetLoader().unload(R.drawable.storemenu_upgradebar_9slots_full);
		activity.getAssetLoader().unload(R.drawable.storemenu_upgradebar_9slots);
		activity.getAssetLoader().unload(R.drawable.storemenu_upgradebar_5slots_full);
		activity.getAssetLoader().unload(R.drawable.storemenu_upgradebar_5slots);
		
		unloadItem();
	}
	
	@Override
	protected String getScreenTitle()
	{
		return (activity.getString(R.string.omnitrix_station_1)) + " " + (activity.getString(R.string.omnitrix_station_2));
	}
	
	@Override
	protected int getItem(int position) {
		return IMAGES[position];
	}

	@Override
	protected String getItemText(int position) {
		return null;
	}

	@Override
	protected String getButtonText() {
		// Characters 0 and 1 always show "upgrade"; the others show "unlock" until their stored
		// level is above 0.
		return (current_item < 2 || activity.getSharedPref().getInt("upgrade_" + current_item, 0) > 0) ? 
		(activity.getString(R.string.upgrade)) : (activity.getString(R.string.unlock));
	}

	@Override
	protected void renderBox(Canvas canvas, Paint paint, float height) {
		boolean upgrade_full = false;
		String price_text = null;
		String upgrade_text_1;
		String upgrade_text_2;

		int uplvl;
		Bitmap upbmp_empty, upbmp_full;
		if(current_item == 0)
		{
			upbmp_empty = activity.getAssetLoader().get(R.drawable.storemenu_upgradebar_9slots);
			upbmp_full = activity.getAssetLoader().get(R.drawable.storemenu_upgradebar_9slots_full);

			// Character 0 starts at level 1 and tops out at 10, matching the nine-slot bar.
			uplvl = activity.getSharedPref().getInt("upgrade_" + current_item, 1);

			if(uplvl == 10)
			{
				upgrade_text_1 = activity.getString(R.string.fully_upgraded);
				upgrade_text_2 = " ";
				upgrade_full = true;
			}
			else
			{
				// Example: at level 4 the text is BENTEN_UPGRADE_1[3], with XXX replaced by
				// UPGRADE_VALUE[0][4] and the price read from UPGRADE_PRICES[0][4]. purchase
				// charges the same index, so the price shown is the price paid.
				upgrade_text_1 = (activity.getString(BENTEN_UPGRADE_1[uplvl-1])).replace("XXX",
						activity.formatWithCommas(Params.UPGRADE_VALUE[current_item][uplvl]));

				upgrade_text_2 = (activity.getString(BENTEN_UPGRADE_2[uplvl-1])).replace("XXX",
						activity.formatWithCommas(Params.UPGRADE_VALUE[current_item][uplvl]));

				price_text = activity.formatWithCommas(Params.UPGRADE_PRICES[current_item][uplvl]);
			}
		}
		else
		{
			upbmp_empty = activity.getAssetLoader().get(R.drawable.storemenu_upgradebar_5slots);
			upbmp_full = activity.getAssetLoader().get(R.drawable.storemenu_upgradebar_5slots_full);

			// The other characters default to 0, which means locked, except character 1, which
			// defaults to 1 and so starts unlocked. The maximum level is 5.
			uplvl = activity.getSharedPref().getInt("upgrade_" + current_item, 0);
			if(current_item == 1)
				uplvl = activity.getSharedPref().getInt("upgrade_" + current_item, 1);

			if(uplvl == 5)
			{
				upgrade_text_1 = (activity.getString(R.string.fully_upgraded));
				upgrade_text_2 = " ";
				upgrade_full = true;
			}
			else if(uplvl == 0)
			{
				upgrade_text_1 = (activity.getString(UNLOCK[current_item]));
				upgrade_text_2 = " ";

				// At level 0 the price comes from index 0 of the price table, which is the unlock
				// price.
				price_text = activity.formatWithCommas(Params.UPGRADE_PRICES[current_item][uplvl]);
			}
			else
			{
				upgrade_text_1 = (activity.getString(UPGRADE_1[current_item])).replace("XXX", 
						activity.formatWithCommas(Params.UPGRADE_VALUE[current_item][uplvl]));

				upgrade_text_2 = (activity.getString(UPGRADE_2[current_item])).replace("XXX", 
						activity.formatWithCommas(Params.UPGRADE_VALUE[current_item][uplvl]));

				price_text = activity.formatWithCommas(Params.UPGRADE_PRICES[current_item][uplvl]);
			}
		}

		Bitmap coinbmp = activity.getAssetLoader().get(R.drawable.storemenu_coinicon);
		// get returns null while the newly selected head is still loading, so the lookup below
		// falls back to the previous one.
		Bitmap head = activity.getAssetLoader().get(HEADS[current_item]);
		// Keep showing the previous head until the new one is loaded
		if(head == null)
			head = activity.getAssetLoader().get(HEADS[last_item]);
		else
		{
			// Once the new head is available, the old head's request is dropped and a fresh one is
			// made under last_item. When both indices are equal, this drops and re-requests the
			// same head on every frame.
			activity.getAssetLoader().unload(HEADS[last_item]);
			last_item = current_item;
			activity.getAssetLoader().load(HEADS[last_item], 1);
		}
		
		paint.setTypeface(activity.getPiekos());
		paint.setTextAlign(Paint.Align.RIGHT);
		
		// Positions are fractions of height measured from the canvas origin set by the caller, so
		// negative offsets place the head up and to the left.
		if(head != null)
			canvas.drawBitmap(head, 
					-0.55859375f * height, -0.5260417f * height, paint);

		// Every branch that is not fully upgraded sets price_text, so it is never null inside this
		// block.
		if(!upgrade_full && coinbmp != null){
			canvas.drawBitmap(coinbmp, coinbmp.getWidth()*0.4f, -0.2076823f * height, paint);
			
			paint.setTextSize(140.0f*height/1536.0f);
			// Shrinks the text to fit a fixed width. Example: text measuring 500 against a 400
			// limit is scaled by 0.8, while text under the limit keeps its size.
			paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(price_text), 
					400.0f*height/1536.0f) / paint.measureText(price_text));
			
			canvas.drawText(price_text, coinbmp.getWidth()*0.3f, -0.14908855f * height + paint.getTextSize()*0.28f, paint);
		}

		if(upbmp_empty != null && upbmp_full != null){
			// A locked character (level 0) gets no bar. Character 0 is never below level 1.
			if(current_item == 0 || uplvl > 0)
			{
				canvas.save();
				canvas.translate(0, -0.4830729f * height);
				canvas.drawBitmap(upbmp_empty, -upbmp_empty.getWidth()/2, 0, paint);

				// The source rectangle crops the left part of the full bitmap and the destination
				// has the same width, so the fill is drawn unscaled. Example: level 3 on the
				// five-slot bar fills 0.5904762 of the width.
				if(current_item == 0)	
					canvas.drawBitmap(upbmp_full, new Rect(0, 0, 
							(int)(upbmp_full.getWidth()*BARPROG_9[uplvl-1]), 
							upbmp_full.getHeight()), 
							new RectF(-upbmp_full.getWidth()/2, 0, -upbmp_full.getWidth()/2 
									+upbmp_full.getWidth()*BARPROG_9[uplvl-1], 
									upbmp_full.getHeight()), paint);
				else
					canvas.drawBitmap(upbmp_full, new Rect(0, 0, (int)(upbmp_full.getWidth()*
							BARPROG_5[uplvl]), upbmp_full.getHeight()), 
							new RectF(-upbmp_full.getWidth()/2, 0, -upbmp_full.getWidth()/2 
									+upbmp_full.getWidth()*BARPROG_5[uplvl], 
									upbmp_full.getHeight()), paint);
				
				canvas.restore();
			}
		}
		
		paint.setTypeface(activity.getEarthman());
		paint.setTextAlign(Paint.Align.CENTER);

		canvas.save();
		
		canvas.translate(0, -0.328125f * height);
		paint.setTextSize(160.0f*height/1536.0f);
		
		paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(upgrade_text_1), 
				1200.0f*height/1536.0f) / paint.measureText(upgrade_text_1));
		// The second fit starts from the first fit's result, so both lines share one size that
		// fits within the width limit for each of them.
		paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(upgrade_text_2), 
				1200.0f*height/1536.0f) / paint.measureText(upgrade_text_2));
		
		// Moving the baseline down by 0.28 of the text size brings the glyphs onto the translated
		// line.
		canvas.drawText(upgrade_text_1, 0, paint.getTextSize()*0.28f, paint);
		canvas.restore();
		
		canvas.save();
		canvas.translate(0, -0.2565104f * height);
		canvas.drawText(upgrade_text_2, 0, paint.getTextSize()*0.28f, paint);
		canvas.restore();
	}

	@Override
	protected boolean isAvailable() {
		int uplvl;
		// Uses the same default levels as renderBox, so the availability check and the display
		// agree.
		if(current_item == 0 || current_item == 1)
			uplvl = activity.getSharedPref().getInt("upgrade_" + current_item, 1);
		else
			uplvl = activity.getSharedPref().getInt("upgrade_" + current_item, 0);
		
		// Available when the character is below its maximum level and the coins cover the price at
		// the current level's index.
		return (!((current_item == 0 && uplvl == 10) || (current_item != 0 && uplvl == 5))
				&& activity.getSharedPref().getInt("coins", 0) >= Params.UPGRADE_PRICES[current_item][uplvl]);
	}

	@Override
	protected boolean purchase() 
	{
		int uplvl;
		
		if(current_item == 0 || current_item == 1)
			uplvl = activity.getSharedPref().getInt("upgrade_" + current_item, 1);
		else
			uplvl = activity.getSharedPref().getInt("upgrade_" + current_item, 0);
		
        // Repeats the availability checks itself, so a purchase cannot go through even if the
        // button state is stale.
        if((current_item == 0 && uplvl == 10) || (current_item != 0 && uplvl == 5))
        {
        	return false;
        }
        else if(activity.getSharedPref().getInt("coins", 0) 
        		< Params.UPGRADE_PRICES[current_item][uplvl])
        {
			// Opens the not-enough-coins dialog, sized to the base height divided by the bitmap
			// sample size, with a width that keeps the view's aspect ratio.
			activity.loadDialog(37, Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize
					*getWidth()/getHeight(), 
					Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize, 
					activity.getPaint());
			
        	return false;
        }
        else 
        {
			// Coins and level are written to one editor and committed together, so both values
			// persist at the same time.
			activity.getPrefEditor().putInt("coins", activity.getSharedPref().getInt("coins", 0) 
					- Params.UPGRADE_PRICES[current_item][uplvl]);

			activity.getPrefEditor().putInt("upgrade_" + current_item, uplvl + 1);
			activity.getPrefEditor().commit();
			
			String upstr = "";
	        if(current_item == 0) upstr += "Ben"; 
        	else if(current_item == 1) upstr += "Fourarms";
        	else if(current_item == 5) upstr += "Bloxx";
        	else if(current_item == 2) upstr += "Crashhopper";
        	else if(current_item == 3) upstr += "Stinkfly";
        	else if(current_item == 4) upstr += "Heatblast";
        	
        	// Coins are read after the commit, so the event reports the new balance. Character 0
        	// reports its pre-purchase level, while the others report the new one.
        	if(current_item != 0)
        	RGAManager.sendEvent(new RGAEvent("Omnitrix_Station", upstr + ";" + (uplvl+1),
	    			"1", "" + Params.UPGRADE_PRICES[current_item][uplvl],
	    			"" + activity.getSharedPref().getInt("coins", 0), ""));
        	else
        		RGAManager.sendEvent(new RGAEvent("Omnitrix_Station", upstr + ";" + (uplvl),
    	    			"1", "" + Params.UPGRADE_PRICES[current_item][uplvl],
    	    			"" + activity.getSharedPref().getInt("coins", 0), ""));
			
			return true;
        }
	}

	@Override
	protected void setItem(int position) {
		// Only the current head's request is dropped here; the head under last_item stays loaded
		// until renderBox finds the new one ready.
		unloadItem();
		loadItem(position);
	}
	
	private void unloadItem()
	{
		activity.getAssetLoader().unload(HEADS[current_item]);
	}
	
	private void loadItem(int position)
	{
		current_item = position;
		activity.getAssetLoader().load(HEADS[current_item], 1);
	}

	@Override
	protected int getFocus() {
		return current_item;
	}
}
