/*
 * Draws and runs the options screen: a panel with a back button, a credits button, and on/off
 * sliders for sound and music that flip shared preferences. onDraw builds the elements on its
 * first landscape frame, waits until the asset loader reports current, then restarts its clock so
 * every open animation is timed from that moment. Touches pick a focused element on press and act
 * on it on release. closeScreen starts the exit animations, and about 500 ms later onDraw hands
 * control back to the main menu when start_menu is set.
 */
package com.veldatro.ben10alienrun.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;

import com.veldatro.ben10alienrun.R;
import com.veldatro.ben10alienrun.activities.MainActivity;
import com.veldatro.ben10alienrun.animated.AnimatedElement;
import com.veldatro.ben10alienrun.parameters.Params;

import java.util.LinkedList;
import java.util.List;

public class OptionsView extends XView {

	/**
	 * Set while onDraw runs so destroy can wait briefly for a frame in progress before unloading
	 * bitmaps.
	 */
	private boolean indraw = false;
	private boolean isdestroy = false;
	/**
	 * Milliseconds on the screen clock, counted from start_time; all animation thresholds below
	 * compare against it.
	 */
	private long time = 0;
	private long last_time = 0;
	private boolean loaded = false;
	private boolean initialized = false;
	private float scale;

	
	private AnimatedElement back;
	private AnimatedElement credits;
	private AnimatedElement sound;
	private AnimatedElement music;
	
	private boolean[] pause_tapped = new boolean[MAX_TOUCHES];
	private float[] mousex = new float[MAX_TOUCHES];
	private float[] mousey = new float[MAX_TOUCHES];
	private boolean[] swipe_active = new boolean[MAX_TOUCHES];
	private long swipe_time = -10000;
	
	private static final int MAX_TOUCHES = 2;
	/**
	 * Maps each touch slot to the pointer id holding it; -1 marks a free slot.
	 */
	private int[] touch_ptr = {-1, -1};
	/** The touch slot of the finger that pressed focus. */
	private int focus_index = -1;
	
	
	private boolean back_tapped = false;


	private boolean destroyed = false;
	
	/**
	 * Once set, touches are ignored and onDraw plays the exit animation, measured from close_time
	 * on the screen clock.
	 */
	private boolean close_page = false;
	private long close_time = 0;
	/**
	 * Chooses whether the main menu is opened once the exit animation ends.
	 */
	private boolean start_menu = false;
	
	private List<AnimatedElement> aelist;
	private MainActivity activity;
	private long start_time;
	
	private AnimatedElement focus = null;
	
	private static int[] resources = {
			R.drawable.continue_canvas,
			R.drawable.icon_music,
			R.drawable.icon_sound,
			R.drawable.soundmusic_slider
	};
	
	public OptionsView(MainActivity act) {
		super(act);
		activity = act;
		start_time = System.currentTimeMillis();
		aelist = new LinkedList<AnimatedElement>();
		for (int r: resources) {
			activity.getAssetLoader().load(r, 1);
		}
	}

	/**
	 * Marks the view destroyed first so later draws and touches stop, then sleeps 200 ms if a
	 * frame is mid-draw before unloading. Elements are unloaded only when back is non-null, that
	 * is after loadMenu has built them.
	 */
	@Override
	public void destroy() {
		if (!destroyed) {
			isdestroy = true;
			destroyed = true;
			if (indraw)
				try {
					Thread.sleep(200);
				} catch (Exception e) {
				}
			
			
			
			if (back != null) {
				for (AnimatedElement ae: new AnimatedElement[]{back, credits, sound, music}) {
					ae.unload();
				}
			}
			
			
			for (int r: resources) {
				activity.getAssetLoader().unload(r);
			}
			
		}
	}
	
	@Override
	public boolean onBack() {
		if (!close_page) {
			closeScreen();
			start_menu = true;	
		}
		return false;
	}
	
	
	public void loadResources(Canvas canvas, float scale) {
		
		float aspect = (float) canvas.getWidth() / canvas.getHeight();
		
		loadMenu(canvas, scale, 200);
		
	}
	
	/**
	 * Builds the four elements in base units (canvas size divided by scale) and adds them to
	 * aelist for drawing and hit tests. scdown is 0 at 16:9 and reaches 1 at 4:3 (16/9 - 4/3 =
	 * 0.444), so elements shrink to 0.88 of full size on a 4:3 screen.
	 */
	public void loadMenu(Canvas canvas, float scale, long load_time)
	{
		float aspect = (float) canvas.getWidth() / canvas.getHeight();
		float scdown = (16f/9f - aspect) / 0.44444442f;
		
		back = new AnimatedElement(activity.getAssetLoader(), R.drawable.buttons_414_back, 0.5f, 0.7519531f, canvas.getWidth()/scale, canvas.getHeight()/scale, AnimatedElement.Animation.SCALE_UP, load_time);
		// The horizontal offset is divided by aspect, so once multiplied by the width it is a
		// fixed share of the height (0.158 of height right of centre) whatever the screen shape.
		credits = new AnimatedElement(activity.getAssetLoader(), R.drawable.button_641_blank, 0.5f + 0.15820312f/aspect, 0.7519531f, canvas.getWidth()/scale, canvas.getHeight()/scale, AnimatedElement.Animation.SCALE_UP, load_time);
		sound = new AnimatedElement(activity.getAssetLoader(), R.drawable.soundmusic_sliderbase, 0.5f + 0.068359375f/aspect, 0.41861978f, canvas.getWidth()/scale, canvas.getHeight()/scale, AnimatedElement.Animation.NONE, load_time);
		music = new AnimatedElement(activity.getAssetLoader(), R.drawable.soundmusic_sliderbase, 0.5f + 0.068359375f/aspect, 0.55403644f, canvas.getWidth()/scale, canvas.getHeight()/scale, AnimatedElement.Animation.NONE, load_time);
	
		for (AnimatedElement ae: new AnimatedElement[]{back, credits, sound, music}) {
			ae.setScale(1-0.12f*scdown);
			aelist.add(ae);
		}
		// Started at -10000, far before time 0, so the credits button's out-animation is already
		// underway before the first frame.
		credits.animateOut(-10000);
	}
	
	public void unloadMenu()
	{
		for (AnimatedElement ae: new AnimatedElement[]{back, credits, sound, music}) {
			aelist.remove(ae);
			ae.unload();
		}
		
		back = null;
		credits = null;
		sound = null;
		music = null;
	}
	
	/**
	 * Elements already animating out, such as credits, are skipped so their animation is not
	 * restarted.
	 */
	public void closeScreen() {
		close_time = time;
		close_page = true;
		if (back != null) {
			for (AnimatedElement ae: aelist) {
				if (!ae.isAnimatingOut())
					ae.animateOut(time);
			}		
		}
		
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		indraw = true;
		if (!isdestroy) {
			
			// A portrait-shaped view is not drawn; it keeps invalidating until the width exceeds
			// the height.
			if (this.getWidth() < this.getHeight()) {
				invalidate();
			} else {
				
				boolean animating = false;
				Paint paint = activity.getPaint();			
				canvas.save();
				
				
				scale = canvas.getHeight() * MainActivity.bfo.inSampleSize / Params.BASE_HEIGHT;
				float aspect = (float) canvas.getWidth() / canvas.getHeight();
				float width = Params.BASE_HEIGHT * aspect / MainActivity.bfo.inSampleSize;
				float height = Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize;
				float scdown = (16f/9f - aspect) / 0.44444442f;

				canvas.scale(scale, scale);
	
				if (!initialized) {
					loadResources(canvas, scale);
					initialized = true;
				}
	
				// Until the asset loader is current, only the background draws and a redraw is
				// polled every 50 ms; resetting start_time here makes the open animations begin
				// when the bitmaps exist.
				if (!loaded && activity.getAssetLoader().isCurrent()) {
					loaded = true;
					start_time = System.currentTimeMillis();
				}
	
				time = System.currentTimeMillis() - start_time;
				
				canvas.drawBitmap(activity.getAssetLoader().get(R.drawable.opening_background), 0, 0, paint);
				Bitmap topbmp = activity.getAssetLoader().get(R.drawable.opening_toppattern);
				Bitmap bottombmp = activity.getAssetLoader().get(R.drawable.opening_bubbles);
				canvas.drawBitmap(topbmp, width - topbmp.getWidth(), 0, paint);
				canvas.drawBitmap(bottombmp, width - bottombmp.getWidth(), height - bottombmp.getHeight(), paint);
				
				if (loaded) {
					Bitmap menu = activity.getAssetLoader().get(R.drawable.continue_canvas);
					Bitmap icon_s = activity.getAssetLoader().get(R.drawable.icon_sound);
					Bitmap icon_m = activity.getAssetLoader().get(R.drawable.icon_music);
					Bitmap slider = activity.getAssetLoader().get(R.drawable.soundmusic_slider);
					
					canvas.save();
					canvas.translate(width/2, 0.544f*height);	
					
					
					// The panel grows vertically over the first 200 ms and collapses over 200 ms
					// starting 200 ms after closing. For close_time 1000 and time 1300 the factor
					// is (1400 - 1300) / 200 = 0.5.
					if (close_page && time > close_time+200) {
						canvas.scale(1, Math.max((close_time+400) - time, 0)/200f);
					} else if (time < 200) {
						canvas.scale(1, ((float)time)/200);
					}
					canvas.drawBitmap(menu, -menu.getWidth()/2, -menu.getHeight()/2, paint);
					canvas.drawBitmap(icon_s, -0.23632812f*height - icon_s.getWidth()/2, -0.12538025f*height - icon_s.getHeight()/2, paint);
					canvas.drawBitmap(icon_m, -0.23632812f*height - icon_m.getWidth()/2, -0.00038021803f*height - icon_m.getHeight()/2, paint);
					
					canvas.restore();
					
					paint.setColor(Color.WHITE);

					// The focused element draws with the dark filter, which is cleared afterwards
					// so other elements draw normally. render returning false means it is still
					// animating, which keeps frames coming.
					for (AnimatedElement ae: aelist) {
						if (ae == focus)
							ae.setFilter(Params.filter_dark);
						if (!ae.render(canvas, paint, time))
							animating = true;
						if (ae == credits && credits.getElapsed(time) > 0) {
							String btn_text = activity.getResources().getString(R.string.credits);
							paint.setTypeface(activity.getPiekos());
							paint.setTextAlign(Align.CENTER);
							paint.setTextSize(credits.getHeight()*0.8f);
							// Shrinks the label so its width fits within 70% of the button; the
							// min means it never grows past 0.8 of the button height.
							paint.setTextSize(paint.getTextSize()*Math.min(paint.measureText(btn_text), credits.getWidth()*0.7f)/paint.measureText(btn_text));
							canvas.save();
							canvas.translate(credits.getX(time), credits.getY(time));
							canvas.scale(1, Math.min(1, credits.getElapsed(time)/200f));
							canvas.drawText(btn_text, 0, paint.getTextSize()*0.28f, paint);
							canvas.restore();
						}

						if (ae == focus)
							ae.setFilter(null);
					}
					
					if (sound.getElapsed(time) > 0) {
					
					
						canvas.save();
						// When a setting is off, the slider knob is shifted right by its own
						// width, onto the Off side of its base.
						if (!activity.getSharedPref().getBoolean("sound_on", true))
							canvas.translate(slider.getWidth(), 0);
						canvas.drawBitmap(slider, sound.getX(time)-sound.getWidth()/2, sound.getY(time)-slider.getHeight()/2, paint);
						canvas.restore();
	
						canvas.save();
						if (!activity.getSharedPref().getBoolean("music_on", true))
							canvas.translate(slider.getWidth(), 0);
						canvas.drawBitmap(slider, music.getX(time)-music.getWidth()/2, music.getY(time)-slider.getHeight()/2, paint);
						canvas.restore();
					}
					
					
					
					String options_text = activity.getResources().getString(R.string.options);
					paint.setTypeface(activity.getPiekos());
					paint.setTextAlign(Align.CENTER);
					paint.setTextSize(256*height/1536);
					// Caps the title width at 1200/1536 of the height.
					paint.setTextSize(paint.getTextSize()*Math.min(paint.measureText(options_text), 1200*height/1536)/paint.measureText(options_text));
					canvas.save();
					if (close_page && time > close_time+200) {
						// On close the title slides up by a quarter of the height every 200 ms; on
						// opening it starts a quarter of the height above and drops into place
						// over 200 ms.
						canvas.translate(0, -height/4 * (time - close_time - 200) / 200f);
					} else if (time < 200) {
						canvas.translate(0, -height/4 * (200 - time) / 200f);
					}
					// Equals width - 0.423 * height, so the title sits a fixed height-relative
					// distance from the right edge.
					float textX = (aspect - 0.4231771f) * height;
					canvas.drawText(options_text, textX, 65*height/1536 + paint.getTextSize()*0.5f, paint);
					canvas.restore();
					
					
					// The On/Off labels appear only after 500 ms and vanish 200 ms into the close,
					// when the panel starts to collapse.
					if (time > 500 && (!close_page || time < close_time+200)) {
						String on_text = activity.getResources().getString(R.string.On);
						String off_text = activity.getResources().getString(R.string.Off);
						
						paint.setTypeface(activity.getEarthman());
						paint.setTextSize(180*height/1536);
						// The two fits are applied in turn, so both labels share the smaller size
						// that fits each within 140/1536 of the height.
						paint.setTextSize(paint.getTextSize()*Math.min(paint.measureText(on_text), 140*height/1536)/paint.measureText(on_text));
						paint.setTextSize(paint.getTextSize()*Math.min(paint.measureText(off_text), 140*height/1536)/paint.measureText(off_text));
						
						canvas.save();
						paint.setTextAlign(Align.RIGHT);
						canvas.drawText(on_text, sound.getX(time)-sound.getWidth()/2, sound.getY(time)+paint.getTextSize()*0.28f, paint);
						canvas.drawText(on_text, music.getX(time)-music.getWidth()/2, music.getY(time)+paint.getTextSize()*0.28f, paint);
						paint.setTextAlign(Align.LEFT);
						canvas.drawText(off_text, sound.getX(time)+sound.getWidth()/2, sound.getY(time)+paint.getTextSize()*0.28f, paint);
						canvas.drawText(off_text, music.getX(time)+music.getWidth()/2, music.getY(time)+paint.getTextSize()*0.28f, paint);
						canvas.restore();
					}
					
					
					canvas.restore();
				
					last_time = time;
					indraw = false;
					
					// Half a second after closing, the menu is opened if requested and no further
					// redraw is scheduled.
					if (close_page && close_time + 500 < time) {
						if (start_menu)
							activity.openMenu();
						return;
					}

					
					if (isdestroy) {
						destroy();
					} else if (animating || close_page) {
						callInvalidate();
					} else {
						if (getDelays() == 0)
							postInvalidateDelayed(50);
					}	
				} else {
					postInvalidateDelayed(50);
				}
			}
		}
	}	
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// Touches count only after the first draw has built the elements and the assets are
		// loaded.
		if (!isdestroy && loaded && initialized) {
			if (close_page) return false;
			boolean found = false;
			
			int action = MotionEventCompat.getActionMasked(event);
			int index = MotionEventCompat.getActionIndex(event);
			int ptr = event.getPointerId(index);
			// Only the first two pointer indices are handled; the index is then replaced by the
			// slot holding this pointer id, or by the first free slot.
			if (index < MAX_TOUCHES) {
				callInvalidate();
				float x = MotionEventCompat.getX(event, index);
				float y = MotionEventCompat.getY(event, index);
				// map the pointer id to one of the tracked touch slots
				for (int i=0; i<touch_ptr.length; i++) {
					if (touch_ptr[i] == ptr) {
						index = i;
						found = true;
						break;
					}
				}
				if (!found)
				for (int i=0; i<touch_ptr.length; i++) {
					if (touch_ptr[i] == -1) {
						index = i;
						touch_ptr[i] = ptr;
						break;
					}
				}
				switch(action) {
					
					case MotionEvent.ACTION_POINTER_DOWN:
					case MotionEvent.ACTION_DOWN:
						swipe_active[index] = false;
						
						// Only the first press that lands on an element takes focus, and its slot
						// is remembered. The sliders force their click sound, while other hits
						// play it normally.
						if (focus == null && !close_page) {
							focus = AnimatedElement.findCollision(aelist, x/scale, y/scale);
							focus_index = index;
							if (focus == sound || focus == music)
								activity.getSounds().forcePlayEffect(R.raw.standard_click);
							else if (focus != null) 
								activity.getSounds().playEffect(R.raw.standard_click);
						} 
						
					return true;
					case MotionEvent.ACTION_POINTER_UP:
					case MotionEvent.ACTION_UP:
						// Another finger's release leaves the pressed element held.
						if (focus != null && index != focus_index) {
							touch_ptr[index] = -1;
							return false;
						}
	
						// Acts on the focused element on release; for music, playback is started
						// or stopped to match the value just written.
						if (focus == back) {
							closeScreen();
							start_menu = true;	
						} else if (focus == sound) {
							activity.getPrefEditor().putBoolean("sound_on", !activity.getSharedPref().getBoolean("sound_on", true));
							activity.getPrefEditor().commit();
						} else if (focus == music) {
							activity.getPrefEditor().putBoolean("music_on", !activity.getSharedPref().getBoolean("music_on", true));
							activity.getPrefEditor().commit();
							if (activity.getSharedPref().getBoolean("music_on", true))
								activity.getSounds().startMusic();
							else
								activity.getSounds().stopMusic();
						}
						focus = null;
						swipe_active[index] = false;
						touch_ptr[index] = -1;
					return false;
	
					case MotionEvent.ACTION_MOVE:
						
						// Sliding the pressing finger off the element cancels it, so releasing
						// there does nothing.
						if (focus != null && focus != AnimatedElement.findCollision(aelist, event.getX(event.findPointerIndex(touch_ptr[focus_index]))/scale, event.getY(event.findPointerIndex(touch_ptr[focus_index]))/scale))
							focus = null;
						
	
					return true;

					case MotionEvent.ACTION_CANCEL:
						// A cancelled gesture presses nothing and frees both slots.
						focus = null;
						touch_ptr[0] = touch_ptr[1] = -1;
					return false;
	
					default:
					return true;
				}
				
				
			}
		}
		return false;
	}
	
}
