/*
 * Draws and runs an animated store screen: up to six item buttons on a circle, a buy button with a
 * panel, a back button, coin and crystal totals and a title. Subclasses supply item images,
 * labels, the current selection and purchase logic through the abstract hooks. The first onDraw
 * builds the elements through loadResources and loadMenu, which need the canvas size, and then
 * waits for the asset loader before starting the animation clock. onTouchEvent focuses an element
 * on press and acts on release by selecting an item, buying or closing. closeScreen animates
 * everything out, and onDraw calls openShop about 500 ms later; tutorial indices limit which
 * elements respond.
 */
package com.veldatro.ben10alienrun.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;

import com.veldatro.ben10alienrun.R;
import com.veldatro.ben10alienrun.activities.MainActivity;
import com.veldatro.ben10alienrun.animated.AnimatedElement;
import com.veldatro.ben10alienrun.parameters.Params;

import java.util.LinkedList;
import java.util.List;

/**
 * Subclasses must implement the hooks; getItem(i) returns a drawable id for slot i, or -1 to leave
 * that slot empty.
 */
public abstract class ShopView extends XView {
	
	/**
	 * Sizes the per-pointer arrays; a pointer whose action index is 2 or more is ignored.
	 */
	private static final int MAX_TOUCHES = 2;
	
	private boolean isdestroy = false;
	private long last_time = 0;

	protected MainActivity activity;
	private boolean loaded = false;
	private AnimatedElement buy;
	private AnimatedElement back;
	private boolean[] pause_tapped = new boolean[MAX_TOUCHES];
	private float[] mousex = new float[MAX_TOUCHES];
	private float[] mousey = new float[MAX_TOUCHES];
	/**
	 * Per-slot flags, cleared on each press and release.
	 */
	private boolean[] swipe_active = new boolean[MAX_TOUCHES];
	private long swipe_time = -10000;
	
	/**
	 * Maps each touch slot to the pointer id holding it; -1 marks a free slot, and release frees
	 * it again.
	 */
	private int[] touch_ptr = {-1, -1};
	private boolean back_tapped = false;
	private float scale;

	/**
	 * Keeps destroy from running its unloading twice.
	 */
	private boolean destroyed = false;
	
	/**
	 * Once true, touches are ignored and onDraw leads into openShop; close_time uses the same
	 * clock as time.
	 */
	private boolean close_page = false;
	private long close_time = 0;
	private boolean start_menu = false;
	private boolean initialized = false;
	/**
	 * Passed on unchanged to openShop and openCrystals.
	 */
	private int[] over_data;
	
	/**
	 * Element under the press, drawn with the dark filter; cleared on release, or on a move that
	 * leaves it.
	 */
	private AnimatedElement focus = null;
	
	/**
	 * Indexed by circle slot 0..5; null where getItem returned -1.
	 */
	private AnimatedElement[] items;
	/**
	 * Loaded in the constructor and unloaded in destroy, so the two stay paired.
	 */
	private static int[] resources = { R.drawable.storemenu_charselectbutton_base,
		R.drawable.storemenu_blackmenu, R.drawable.storemenu_coinicon, R.drawable.storemenu_crystalsicon };
	/**
	 * Reset when assets become current, so intro animations start at time zero after loading.
	 */
	private long start_time;
	/**
	 * Draw and hit-test order: the non-null items by slot, then back, then buy.
	 */
	private List<AnimatedElement> aelist;
	
	protected abstract String getScreenTitle();
	protected abstract void renderBox(Canvas canvas, Paint paint, float height);
	protected abstract int getItem(int i);
	protected abstract void setItem(int focus);
	protected abstract int getFocus();
	protected abstract String getItemText(int i);
	protected abstract String getButtonText();
	protected abstract boolean purchase();
	protected abstract boolean isAvailable();

	/**
	 * Queues the store drawables with the asset loader; the six-slot array matches the loop in
	 * loadMenu.
	 */
	public ShopView(MainActivity context_, int[] over_data_) {
		super(context_);
		
		this.activity = context_;
		this.over_data = over_data_;

		start_time = System.currentTimeMillis();
		
		aelist = new LinkedList<AnimatedElement>();
		
		for( int r : resources )
			activity.getAssetLoader().load(r, 1);
		
		items = new AnimatedElement[6];
	}

	/**
	 * Sets isdestroy first so a new onDraw returns at once, then sleeps 200 ms if a frame is
	 * mid-draw before unloading its bitmaps; elements are unloaded only when back exists, meaning
	 * loadMenu has run.
	 */
	@Override public void destroy() {
		if( !destroyed ) {
			this.isdestroy = true;
			destroyed = true;
			if( indraw ) {
				try {
					Thread.sleep(200);
				} catch( Exception e ) {}
			}
			if( back != null ) {
				for( AnimatedElement ae : aelist ) {
					ae.unload();
				}
			}
			
			for( int r : resources )
				activity.getAssetLoader().unload(r);
		}
	}

	/**
	 * Ignored while a tutorial step is active or a close is already running; start_menu makes
	 * onDraw call openShop after the exit animation.
	 */
	@Override public boolean onBack() {
		if( activity.getTutorialIndex() <= 0 && !close_page ) {
			closeScreen();
			start_menu = true;
		}
		return false;
	}
	
	public void loadResources( Canvas canvas, float scale ) {
		final float aspect = (float)canvas.getWidth() / canvas.getHeight();
		loadMenu(canvas, scale, 200);
	}
	
	/**
	 * scdown is 0 at a 16:9 aspect and 1 at 4:3, since (1.7778 - 1.3333) / 0.4444 = 1; items then
	 * shrink to 0.83 and the buy button to 0.77.
	 */
	public void loadMenu( Canvas canvas, float scale, long load_time ) {
		final float aspect = (float)canvas.getWidth() / canvas.getHeight();
		float scdown = (1.7777778f - aspect) / 0.44444442f;
		
	   	// Slot i sits at angle i*60 degrees on a circle of radius 346/1536 of the height around
	   	// (0.23, 0.5); slot 0 is straight above, slot 3 straight below. The horizontal offset is
	   	// divided by aspect to turn a height fraction into a width fraction. Start delays are
	   	// staggered: slot 0 at 75 ms, slot 5 at 450 ms.
	   	for( int i = 0; i < 6; i++ ) {
	   		if( getItem(i) != -1 ) {
	   			items[i] = new AnimatedElement(activity.getAssetLoader(), getItem(i), 
	   					0.230000f + -1.0f * 346.f * (float)Math.sin(Math.PI * i / 3.0) / 1536.0f * (1.0f - 0.17f * scdown) / aspect, 
	   					0.500000f + -1.0f * 346.f * (float)Math.cos(Math.PI * i / 3.0) / 1536.0f * (1.0f - 0.17f * scdown), 
	   					canvas.getWidth() / scale, canvas.getHeight() / scale, AnimatedElement.Animation.SCALE_UP, (i + 1) * 75);
	   			items[i].setScale(1.0f - 0.17f * scdown);
	   			aelist.add(items[i]);
	   		} else {
	   			items[i] = null;
	   		}
	   	}
	   	
		// Buy sits at 0.75 of the width, below centre by 0.2546 of the height shrunk by scdown,
		// appearing after 600 ms.
		buy = new AnimatedElement(activity.getAssetLoader(), R.drawable.storemenu_button_upgrade_notext, 
				0.750f, 0.500000f + 0.25455728f * (1.f - 0.23f * scdown), 
				canvas.getWidth() / scale, canvas.getHeight() / scale, AnimatedElement.Animation.SCALE_UP, 600);
		
		back = new AnimatedElement(activity.getAssetLoader(), R.drawable.opening_button_back, 
				0.107421875f / aspect, 0.91015625f, 
				canvas.getWidth() / scale, canvas.getHeight() / scale, AnimatedElement.Animation.SCALE_UP, 600);
		
		// Appended after the items, so their draw order and hit-test order follow the list.
		aelist.add(back);
		aelist.add(buy);
		
		isAvailable();
	}
	
	/**
	 * Stamps close_time with the draw clock; elements already animating out keep their timing
	 * rather than restarting.
	 */
	public void closeScreen() {
		this.close_time = this.time;
		this.close_page = true;

		if( back != null ) {
			for( AnimatedElement ae : aelist ) {
				if( !ae.isAnimatingOut() )
					ae.animateOut(time);
			}
		}
	}
	
	/**
	 * Milliseconds since start_time, set each frame; the touch handler uses the last value.
	 */
	private long time = 0;
	/**
	 * True while a frame is drawing; destroy waits on it before unloading.
	 */
	private boolean indraw = false;
	
	@Override public void onDraw(Canvas canvas) {

		indraw = true;
		if (isdestroy) {
			return;
		}
		
		// Portrait frames draw nothing and request another frame until width is at least height.
		if (getWidth() < getHeight()) {
			invalidate();
			return;
		}
		
		boolean animating = false;
		
		Paint paint = activity.getPaint();

		canvas.save();
   		// Maps design units to pixels: height is BASE_HEIGHT / inSampleSize, so scale * height
   		// equals the canvas height, and after canvas.scale everything is drawn in design units.
   		scale = (float)canvas.getHeight() * MainActivity.bfo.inSampleSize / Params.BASE_HEIGHT;
   		final float aspect = (float)canvas.getWidth() / canvas.getHeight();
   		final float width = Params.BASE_HEIGHT * aspect / MainActivity.bfo.inSampleSize;
   		final float height = Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize;
   		
   		float scdown = (1.7777778f - aspect) / 0.44444442f;
		
		// note that portrait orientation isn't supported!
		canvas.scale(scale, scale);
		
		// Elements need the canvas size, so they are built on the first frame rather than in the
		// constructor.
		if (!initialized) {
			loadResources(canvas, scale);
			initialized = true;
		}

		if (!loaded && this.activity.getAssetLoader().isCurrent()) {
			loaded = true;
			start_time = System.currentTimeMillis();
		}
		
		time = System.currentTimeMillis() - start_time;

		// Checked each frame in order: dialog 21 until tutorial_21 is set; otherwise 24 once 23 is
		// set but 24 is not; otherwise 28 likewise.
		if( !activity.getSharedPref().getBoolean("tutorial_21", false) ) {
			activity.loadDialog(21, Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize * canvas.getWidth() / canvas.getHeight(), 
					Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize, paint);
		} else if( activity.getSharedPref().getBoolean("tutorial_23", false) && 
				!activity.getSharedPref().getBoolean("tutorial_24", false) ) {
			activity.loadDialog(24, Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize * canvas.getWidth() / canvas.getHeight(), 
					Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize, paint);
		} else if( activity.getSharedPref().getBoolean("tutorial_27", false) && 
				!activity.getSharedPref().getBoolean("tutorial_28", false) ) {
			activity.loadDialog(28, Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize * canvas.getWidth() / canvas.getHeight(), 
					Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize, paint);
		}

		Bitmap bg = activity.getAssetLoader().get( R.drawable.opening_background );
		Bitmap topbmp = activity.getAssetLoader().get( R.drawable.opening_toppattern );
		Bitmap bottombmp = activity.getAssetLoader().get( R.drawable.opening_bubbles );

		// draw the background layers once they are available
		if( bg != null && topbmp != null && bottombmp != null ) {
			canvas.drawBitmap( bg, 0, 0, paint );
		   	canvas.drawBitmap(topbmp, width - topbmp.getWidth(), 0, paint);
		   	canvas.drawBitmap(bottombmp, width - bottombmp.getWidth(), height - bottombmp.getHeight(), paint);
		}
		
		// Until the assets are current only the background is drawn, polling every 50 ms.
		if( !loaded ) {

			postInvalidateDelayed(50);
			return;
		}
		
		Bitmap menu =activity.getAssetLoader().get(R.drawable.storemenu_blackmenu);
		Bitmap base = activity.getAssetLoader().get(R.drawable.storemenu_charselectbutton_base);
		
		paint.setColor(0xFFFFFFFF);
		
		// Bases unfold vertically over 200 ms: with 100 ms elapsed the y scale is 0.5. The dark
		// filter is cleared after the focused base so it does not tint later draws.
		for( int i = 0; i < items.length; i++ ) {
			if (items[i] != null) {
				if( items[i] == focus )
					paint.setColorFilter(Params.filter_dark);
				
				canvas.save();
				canvas.translate(items[i].getX(time), items[i].getY(time));
				canvas.scale(1.0f - 0.17f * scdown, 1.0f - 0.17f * scdown);
				canvas.scale(1f, Math.max(0f, Math.min(1f, items[i].getElapsed(time) / 200f)));
				
				canvas.drawBitmap(base, -base.getWidth() / 2, -base.getHeight() / 2, paint);
				canvas.restore();
				
				if( items[i] == focus ) 
					paint.setColorFilter(null);
			}
		}
		
		paint.setTypeface(activity.getPiekos());
		paint.setTextAlign(Paint.Align.CENTER);
		
		for( AnimatedElement ae : aelist ) {
			if( ae == focus )
				ae.setFilter(Params.filter_dark);
			
			// Buy slides in from the right before 400 ms, (400 - time) * height / 200 units away
			// (two heights at time 0); 200 ms after closing it slides out at the same rate.
			if( ae == buy ) {
				canvas.save();
				if( close_page && time > close_time + 200 ) {
					canvas.translate((time - close_time - 200) * height / 200f, 0);
				} else if( time < 400 ) {
					canvas.translate((400 - time) * height / 200f, 0);
				}
				
				canvas.save();
				canvas.translate(ae.getX(time), ae.getY(time));
				canvas.scale(1.0f - 0.23f * scdown, 1.0f - 0.23f * scdown);
				
				// The panel unfolds between 600 and 800 ms; while closing, its height follows the
				// elapsed value of back.
				if( time < 800 )
					canvas.scale(1f, Math.max(0f, Math.min(1f, (time - 600) / 200f)));
				else if( close_page )
					canvas.scale(1f, Math.max(0f, Math.min(1f, back.getElapsed(time) / 200f)));
				
				// Drawn with its bottom edge at the button centre, so the panel sits above the
				// button.
				canvas.drawBitmap(menu, -menu.getWidth() / 2, -menu.getHeight(), paint);
				
				renderBox(canvas, paint, height);

				// Typeface and alignment are set again after renderBox, which gets the same paint.
				paint.setTypeface(activity.getPiekos());
				paint.setTextAlign(Paint.Align.CENTER);
				canvas.restore();
				
				// render returning false means still animating, which keeps the fast redraw path
				// below.
				if( !ae.render(canvas, paint, time) )
					animating = true;
				
				canvas.translate(ae.getX(time), ae.getY(time));
				canvas.scale(1.0f - 0.23f * scdown, 
						(1f - 0.23f * scdown) * Math.max(0f, Math.min(1f, ae.getElapsed(time) / 200f)));
				
				String buy_text = getButtonText();
				// Starts at 180/1536 of the height and scales by min(width, cap) / width, so it
				// only shrinks: text 900 units wide against a 600 cap gets two thirds of the size.
				// A baseline offset of 0.28 of the size roughly centres it.
				paint.setTextSize(180 * height / 1536.f);
				paint.setTextSize(paint.getTextSize() * 
						Math.min(paint.measureText(buy_text), 600 * height / 1536.0f) / paint.measureText(buy_text));
				canvas.drawText(buy_text, 0, paint.getTextSize() * 0.28f, paint);
				
				canvas.restore();
			} else {
				if( !ae.render(canvas, paint, time) )
					animating = true;
			}

			if( ae == focus )
				ae.setFilter(null);
			
		}

		// Labels are drawn after all elements so they lie on top, unfolding with their item.
		for( int i = 0; i < items.length; i++ ) {
			if (items[i] != null && getItemText(i) != null) {
				paint.setTextSize(128 * height / 1536.f);
				paint.setTextSize(paint.getTextSize() * 
						Math.min(paint.measureText(getItemText(i)), 192 * height / 1536.0f) / paint.measureText(getItemText(i)));
				
				canvas.save();
				canvas.translate(items[i].getX(time), items[i].getY(time));
				canvas.scale(1f, Math.max(0f, Math.min(1f, items[i].getElapsed(time) / 200f)));
				canvas.drawText(getItemText(i), 0, items[i].getHeight() / 3, paint);
				canvas.restore();
			}
		}
		
		String crystal_text = activity.formatWithCommas(activity.getSharedPref().getInt("crystals", 0));
		String coin_tot_text = activity.formatWithCommas(activity.getSharedPref().getInt("coins", 0));

		paint.setTypeface(activity.getPiekos());
		paint.setTextAlign(Paint.Align.LEFT);
		
		paint.setTextSize( 128 * height / 1536.f );
		// One size is fitted to the crystal text and then shrunk again if the coin text is still
		// too wide, so both totals share a size that fits.
		paint.setTextSize( paint.getTextSize() * 
				Math.min(paint.measureText(crystal_text), 250 * height / 1536.0f) / paint.measureText(crystal_text) );
		paint.setTextSize( paint.getTextSize() * 
				Math.min(paint.measureText(coin_tot_text), 250 * height / 1536.0f) / paint.measureText(coin_tot_text) );
		
		canvas.save();
		// Totals slide in from the right over the first 200 ms and out after close_time + 200.
		if( close_page && time > close_time + 200 ) {
			canvas.translate((time - close_time - 200) * height / 200f, 0);
		} else if( time < 200 ) {
			canvas.translate((200 - time) * height / 200f, 0);
		}

		Bitmap crystal_icon = activity.getAssetLoader().get(R.drawable.storemenu_crystalsicon);
		Bitmap coin_icon = activity.getAssetLoader().get(R.drawable.storemenu_coinicon);
		
		final float crystal_x = .501302083f, coin_x = .208333333f;
		
		// aspect * height is the screen width in design units, so each icon's right edge lies a
		// fixed fraction of the height from the right edge; its text starts just right of that.
		canvas.drawBitmap(crystal_icon, (aspect - crystal_x) * height - crystal_icon.getWidth(), 1460 * height / 1536.0f - crystal_icon.getHeight() / 2, paint);
		canvas.drawBitmap(coin_icon, (aspect - coin_x) * height - coin_icon.getWidth(), 1460 * height / 1536.0f - coin_icon.getHeight() / 2, paint);
		
		canvas.drawText(crystal_text, (aspect - 0.488281250f) * height, 1460 * height / 1536.0f + 
				paint.getTextSize() * 0.28f, paint);
		canvas.drawText(coin_tot_text, (aspect - 0.195312500f) * height, 1460 * height / 1536.0f + 
				paint.getTextSize() * 0.28f, paint);

		canvas.restore();
		
		final String results_text = getScreenTitle();

		paint.setTypeface(activity.getPiekos());
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize( 256 * height / 1536.f );
		paint.setTextSize( paint.getTextSize() *
				Math.min(paint.measureText(results_text), 1200 * height / 1536.0f) / paint.measureText(results_text) );
		
		canvas.save();
		// The title drops from a quarter height above over 200 ms and rises back when closing.
		if( close_page && time > close_time + 200 ) {
			canvas.translate(0, -height/4f * (time - close_time - 200) / 200f);
		} else if( time < 200 ) {
			canvas.translate(0, -height/4f * (200 - time) / 200f);
		}
		
		final float text_x = 0.423177083f;
		
		canvas.drawText(results_text, (aspect - text_x) * height, 65 * height / 1536.f + paint.getTextSize() * 0.5f, paint);
		canvas.restore();
		
		// Tutorial overlay: the whole screen is dimmed with half-transparent black, then the
		// element the step wants touched is drawn again on top.
		if( activity.getTutorialIndex() > 0 ) {
			paint.setColor(0x80000000);
			canvas.drawPaint(paint);
			paint.setColor(0xFFFFFFFF);
			// Buy is highlighted only when the subclass selection matches the step's slot: 2 for
			// step 21, 0 for steps 25 and 28.
			if( (activity.getTutorialIndex() == 21 && getFocus() == 2) || 
					(activity.getTutorialIndex() == 25 && getFocus() == 0) || 
					(activity.getTutorialIndex() == 28 && getFocus() == 0) ) {
				
				if( focus == buy )
					paint.setColorFilter(Params.filter_dark);
				else
					paint.setAlpha((int)(255 * Math.abs(500 - (System.currentTimeMillis() % 1000)) / 500));
				
				buy.render(canvas, paint, time);
				
				canvas.save();

				paint.setTypeface(activity.getPiekos());
				paint.setTextAlign(Paint.Align.CENTER);
				canvas.translate(buy.getX(time), buy.getY(time));
				canvas.scale(1.0f - 0.23f * scdown, 
						(1f - 0.23f * scdown) * Math.max(0f, Math.min(1f, buy.getElapsed(time) / 200f)));
				
				String buy_text = getButtonText();
				paint.setTextSize(180 * height / 1536.f);
				paint.setTextSize(paint.getTextSize() * 
						Math.min(paint.measureText(buy_text), 600 * height / 1536.0f) / paint.measureText(buy_text));
				canvas.drawText(buy_text, 0, paint.getTextSize() * 0.28f, paint);
				
				canvas.restore();
				
				if( focus == buy )
					paint.setColorFilter(null);
								
				paint.setAlpha(255);
			} else if( activity.getTutorialIndex() == 22 || 
					activity.getTutorialIndex() == 26 ) {
				
				if( focus == back )
					paint.setColorFilter(Params.filter_dark);
				else
					paint.setAlpha((int)(255 * Math.abs(500 - (System.currentTimeMillis() % 1000)) / 500));
				
				back.render(canvas, paint, time);
				
				if( focus == back )
					paint.setColorFilter(null);
				
				paint.setAlpha(255);
			}

			// Redraws the step's item slot, 2 for step 21 and 0 otherwise, blinking in step 21
			// until the subclass selects it.
			if( activity.getTutorialIndex() == 21 || activity.getTutorialIndex() == 25 || activity.getTutorialIndex() == 28 ) {
				int items_num = 0;
				
				if( activity.getTutorialIndex() == 21 )
					items_num = 2;
				
				if( items[items_num] != null ) {
							
					if( activity.getTutorialIndex() == 21 && getFocus() != items_num )
						paint.setAlpha((int)(255 * Math.abs(500 - (System.currentTimeMillis() % 1000)) / 500));
					
					items[items_num].render(canvas, paint, time);

					if (getItemText(items_num) != null) {
						paint.setTextSize(128 * height / 1536.f);
						paint.setTextSize(paint.getTextSize() * 
								Math.min(paint.measureText(getItemText(items_num)), 192 * height / 1536.0f) / paint.measureText(getItemText(items_num)));
						
						canvas.save();
						canvas.translate(items[items_num].getX(time), items[items_num].getY(time));
						canvas.scale(1f, Math.max(0f, Math.min(1f, items[items_num].getElapsed(time) / 200f)));
						canvas.drawText(getItemText(items_num), 0, items[items_num].getHeight() / 3, paint);
						canvas.restore();
					}
					
					paint.setAlpha(255);
				}
			}
		}
		
		// Any dialog goes on top of everything, including the overlay.
		activity.drawDialog(canvas, paint);

		canvas.restore();
		
		last_time = time;
		indraw = false;
		
		// 500 ms after closing begins, drawing stops without scheduling another frame, and the
		// menu opens when requested.
		if( close_page && close_time + 500 < time ) {
			if( start_menu )
				activity.openShop(over_data);
			return;
		}
		
		if( isdestroy == true ) {
			destroy();
			return;
		}

		// Idle frames poll every 50 ms when getDelays() is zero; while animating or closing the
		// next frame is requested at once.
		if( !animating && !close_page ) {
			if( this.getDelays() == 0 )
				postInvalidateDelayed(50);
		} else
			callInvalidate();
	}

	/**
	 * Ignores input after destroy, before loading and setup, and while closing.
	 */
	@Override public boolean onTouchEvent(MotionEvent event) {
		
		if( isdestroy )
			return false;
		
		if( !loaded )
			return false;
		
		if( !initialized )
			return false;
		
		if( close_page )
			return false;
		
		int index = MotionEventCompat.getActionIndex(event);
		int ptr = event.getPointerId(index);
		
		if( index >= MAX_TOUCHES )
			return false;
		
		callInvalidate();
		
		final float x = MotionEventCompat.getX(event, index);
		final float y = MotionEventCompat.getY(event, index);
		
		// search for the stored index
		boolean found = false;

		// Reuses the slot already holding this pointer id, else claims the first free one; if none
		// is free, index keeps the action index, which the check above keeps below 2.
		for( int i = 0; i < touch_ptr.length; i++ ) {
			if( touch_ptr[i] == ptr ) {
				found = true;
				index = i;
				break;
			}
		}

		if( !found ) {			
			for( int i = 0; i < touch_ptr.length; i++ ) {
				if( touch_ptr[i] == -1 ) {
					index = i;
					touch_ptr[i] = ptr;
					break;
				}
			}
		}
		
		switch (MotionEventCompat.getActionMasked(event)) {
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_DOWN:
				swipe_active[index] = false;
				
				// These steps show a dialog, so presses only reach its buttons; coordinates are
				// divided by scale into design units.
				if( activity.getTutorialIndex() == 24 || activity.getTutorialIndex() == 29 ||
						activity.getTutorialIndex() == 37 || activity.getTutorialIndex() == 38 || 
						activity.getTutorialIndex() == 40 || activity.getTutorialIndex() == 41 ||
						activity.getTutorialIndex() == 42	) {
					if (activity.dialogInRange(x / scale, y / scale)) {
						activity.pressDialogButton();
					} else if (activity.cancelInRange(x / scale, y / scale)) {
						activity.pressDialogCancel();
					}

					break;
				}
				
				// Only one element is focused at a time; another finger pressing meanwhile is
				// ignored.
				if( focus != null || close_page )
					break;

				focus = AnimatedElement.findCollision(aelist, x / scale, y / scale);

				// during the shop tutorial only the highlighted item or the buy button may be touched
				if( focus != buy && ((activity.getTutorialIndex() == 21 && focus != items[2]) ||
						(activity.getTutorialIndex() == 25 && focus != items[0]) || 
						(activity.getTutorialIndex() == 28 && focus != items[0])) ) {
					focus = null;
				}
				
				// Buy is accepted only when the subclass selection matches the step's slot; steps
				// 22 and 26 accept only back.
				if( focus == buy && ((activity.getTutorialIndex() == 21 && getFocus() != 2) || 
						(activity.getTutorialIndex() == 25 && getFocus() != 0) || 
						(activity.getTutorialIndex() == 28 && getFocus() != 0)) ) {
					focus = null;
				} else if( (focus != back) && (activity.getTutorialIndex() == 22 || 
						activity.getTutorialIndex() == 26) ) {
					focus = null;
				}
				
				if( focus != null ) {
					if( !isAvailable() && focus == buy) {
						activity.getSounds().playEffect(R.raw.nomoney);
					} else {
						activity.getSounds().playEffect(R.raw.standard_click);
					}
				}

				break;

			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
				// Release acts on the focused element; a move off it has already cleared focus.
				if( activity.getTutorialIndex() == 24 ) {
					activity.releaseDialogButton();
				} else if( activity.getTutorialIndex() == 37 || activity.getTutorialIndex() == 38 || 
						activity.getTutorialIndex() == 40 || activity.getTutorialIndex() == 41 || 
						activity.getTutorialIndex() == 42 ) {
					// Confirming opens the crystal screen unless this view already is CrystalView;
					// otherwise any press on cancel is released.
					if( activity.releaseDialogButton() ) {
						if( getClass() != CrystalView.class  )
							activity.openCrystals(over_data);
					} else {
						activity.releaseDialogCancel();
					}
				} else if( activity.getTutorialIndex() == 29 ) {
					
					if( activity.releaseDialogButton() ) {
						activity.startLevel(0);
					}
				} else if( focus == back ) {
					
					if( activity.getTutorialIndex() == 22 || 
							activity.getTutorialIndex() == 26 ) {
						activity.unloadDialog();		
					}
					
					closeScreen();
					start_menu = true;
				} else if( focus == buy ) {
					// During these steps, buying also presses and releases the dialog button to
					// move the dialog on.
					if( activity.getTutorialIndex() == 21 ||  
							activity.getTutorialIndex() == 25 ||  
							activity.getTutorialIndex() == 28  ) {
						activity.pressDialogButton();
						activity.releaseDialogButton();
					}
					
					purchase();
					isAvailable();
					
					// Brings buy back in if it was animating out.
					if( buy.isAnimatingOut() )
						buy.animate(AnimatedElement.Animation.SCALE_UP, time);
				} else {
					// Selecting an item updates the subclass and refreshes availability for the
					// buy button.
					for( int i = 0; i < items.length; i++ ) {
						if( (items[i] != null) && (items[i] == focus) ) {
							setItem(i);
							isAvailable();

							if( buy.isAnimatingOut() )
								buy.animate(AnimatedElement.Animation.SCALE_UP, time);
						}
					}
				}
				
				focus = null;

				swipe_active[index] = false;
				touch_ptr[index] = -1;
				return false;
				
			// Moves in dialog steps clear button highlights; otherwise focus drops once the
			// primary pointer leaves the element.
			case MotionEvent.ACTION_MOVE:
				if( activity.getTutorialIndex() == 24 || activity.getTutorialIndex() == 29 || 
						activity.getTutorialIndex() == 37 || activity.getTutorialIndex() == 38 || 
						activity.getTutorialIndex() == 40 || activity.getTutorialIndex() == 41 ||
						activity.getTutorialIndex() == 42	) {
					
					if( !activity.dialogInRange(x / scale, y / scale) )
						activity.offDialogButton();
					if( !activity.cancelInRange(x / scale, y / scale) )
						activity.offDialogCancel();

					break;
				} else {
					if( focus != null && focus != AnimatedElement.findCollision(aelist, 
							 event.getX() / scale, event.getY() / scale ) ) {
						focus = null;
					}
				}

				break;

			default:
				break;
		}
		
		return true;
	}
}
