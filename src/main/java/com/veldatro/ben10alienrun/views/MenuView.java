/*
 * Draws and drives a landscape main menu as a custom view. The constructor queues bitmaps with the
 * activity's asset loader, the first landscape onDraw builds the AnimatedElement buttons through
 * loadResources and loadMenu, and later frames draw the background, pictures, title and each
 * element in aelist against a clock counted from start_time. Touches set focus on press and act on
 * release; Play, Store, Missions and Options call closeScreen, and onDraw opens the chosen screen
 * 300 ms later. onBack, loadQuit and unloadQuit add or remove a quit dialog in the same list,
 * while two shared-preference flags limit input to one highlighted button during the tutorial.
 */
package com.veldatro.ben10alienrun.views;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;

import com.veldatro.ben10alienrun.R;
import com.veldatro.ben10alienrun.activities.MainActivity;
import com.veldatro.ben10alienrun.animated.AnimatedElement;
import com.veldatro.ben10alienrun.parameters.Params;
import com.veldatro.plugins.rga.RGAEvent;
import com.veldatro.plugins.rga.RGAManager;

import java.util.LinkedList;
import java.util.List;

public class MenuView extends XView {

    /**
     * Number of pointer slots tracked by touch_ptr and the per-touch arrays; a pointer whose
     * action index is 2 or more is ignored in onTouchEvent.
     */
    private static final int MAX_TOUCHES = 2;

    /**
     * Bitmaps loaded in the constructor and unloaded in destroy; onDraw fetches them by id each
     * frame and only polls until the three background ones are available.
     */
    private static int[] resources = new int[]{
        R.drawable.opening_alienrunsub,
        R.drawable.opening_toppattern,
        R.drawable.opening_background,
        R.drawable.opening_bubbles,
        R.drawable.opening_logo,
            
        R.drawable.opening_pic_ben10,
        R.drawable.opening_pic_bloxx,
        R.drawable.opening_pic_crashhopper,
        R.drawable.opening_pic_fourarms,
        R.drawable.opening_pic_heatblast,
        R.drawable.opening_pic_stinkfly,
    };
    
    public MenuView(MainActivity context, boolean _already_shown)
    {
        super(context);
        
        activity = context;
        // Provisional clock origin; onDraw resets it once the asset loader reports isCurrent, so
        // this value only matters before loading finishes.
        start_time = System.currentTimeMillis();
        if (_already_shown)
        {
            start_time -= 1600;
        }
        aelist = new LinkedList<AnimatedElement>();
        
        for (int r : resources)
        {
            activity.getAssetLoader().load(r, 1);
        }
        
        already_shown = _already_shown;
        
        // is_first holds until "tutorial_16" is stored, and is_second holds only after that until
        // "tutorial_28" is stored, so the two flags are never both true.
        is_first = !activity.getSharedPref().getBoolean("tutorial_16", false);
        is_second = !is_first && !activity.getSharedPref().getBoolean("tutorial_28", false);
    }
    
    /**
     * Runs its body once, guarded by destroyed. If a frame is being drawn it sleeps 200 ms before
     * unloading, so the bitmaps are not released in the middle of a frame.
     */
    public void destroy()
    {        
        if (!destroyed)
        {
            isdestroy = true;
            destroyed = true;
            if (indraw)
            {
                try
                {
                    Thread.sleep(200);
                }
                catch (Exception e)
                {
                }
            }
            // play is only non-null after the first landscape draw built the buttons, so this
            // skips the unload when none were made.
            if (play != null)
            {
                for (AnimatedElement ae : new AnimatedElement[] {play, shop, mission, options, facebook, twitter, youtube, info })
                {
                    ae.unload();
                }
            }
            if (is_quit)
            {
                unloadQuit();
            }
            for (int r : resources)
            {
                activity.getAssetLoader().unload(r);
            }
        }
    }
    
    /**
     * Returns true only after the quit dialog's yes button set perform_exit. Otherwise a back
     * press closes an open quit dialog, or closes a tutorial dialog when getTutorialIndex is above
     * zero, or opens the quit dialog, and returns false.
     */
    public boolean onBack()
    {
        if (perform_exit)
        {
            return true;
        }
        else
        {
            if (is_quit)
            {
                unloadQuit();
            }
            else if (activity.getTutorialIndex() > 0)
            {
                activity.unloadDialog();
            }
            else
            {
                loadQuit();
            }
            
            return false;
        }
    }

    /**
     * Builds the three social buttons, each flying in from the top at 1400 ms, then hands off to
     * loadMenu with a start time of 1600 ms. Horizontal fractions are divided by aspect so the
     * offsets are measured in screen heights rather than widths.
     */
    public void loadResources(Canvas canvas, float scale)
    {
        float aspect = ((float)canvas.getWidth()) / canvas.getHeight();
        
        // Social networks stuff
        facebook = new AnimatedElement(activity.getAssetLoader(), R.drawable.opening_button_fb,
                0.052083332f/aspect, 0.046875f,
                canvas.getWidth() / scale, canvas.getHeight() / scale,
                AnimatedElement.Animation.FLY_TOP, 1400L);

        twitter = new AnimatedElement(activity.getAssetLoader(), R.drawable.opening_button_twitter,
                0.15559895f/aspect, 0.046875f,
                canvas.getWidth() / scale, canvas.getHeight() / scale,
                AnimatedElement.Animation.FLY_TOP, 1400L);

        youtube = new AnimatedElement(activity.getAssetLoader(), R.drawable.opening_button_youtube,
                0.2721354f/aspect, 0.046875f,
                canvas.getWidth() / scale, canvas.getHeight() / scale,
                AnimatedElement.Animation.FLY_TOP, 1400L);
        
        for (AnimatedElement ae : new AnimatedElement[] {facebook, twitter, youtube})
        {
            aelist.add(ae);
        }
        
        long load_time = 1000 + 200*3;
        
        loadMenu(canvas, scale, load_time);
    }
    
    /**
     * Menu buttons created by loadMenu; unloadMenu sets them back to null.
     */
    private AnimatedElement play;
    private AnimatedElement options;
    private AnimatedElement shop;
    private AnimatedElement mission;
    private AnimatedElement info;
    
    private AnimatedElement facebook;
    private AnimatedElement twitter;
    private AnimatedElement youtube;
    
    /**
     * Quit dialog parts, created by loadQuit and appended to the end of aelist, so they render
     * after, and above, the menu buttons.
     */
    private AnimatedElement quitcanv;
    private AnimatedElement quityes;
    private AnimatedElement quitno;
    
    /**
     * Called outside onDraw, so it uses the view size and the scale stored by the last frame.
     * Starting the animations at last_time makes the dialog scale up from the current clock, with
     * both buttons following 200 ms after the panel.
     */
    public void loadQuit()
    {
        float aspect = ((float)getWidth()) / getHeight();
        quitcanv = new AnimatedElement(activity.getAssetLoader(), R.drawable.continue_canvas,
                0.50000f, 0.5442708f,
                getWidth() / scale, getHeight() / scale,
                AnimatedElement.Animation.SCALE_UP, last_time);
        // The yes and no buttons sit 0.1985677 screen heights left and right of the horizontal
        // centre, converted to a width fraction by dividing by aspect.
        quityes = new AnimatedElement(activity.getAssetLoader(), R.drawable.button_414_ok,
                0.50000f - 0.1985677f/aspect, 0.74609375f,
                getWidth() / scale, getHeight() / scale,
                AnimatedElement.Animation.SCALE_UP, last_time + 200);
        quitno = new AnimatedElement(activity.getAssetLoader(), R.drawable.button_414_continue_no,
                0.50000f + 0.1985677f/aspect, 0.74609375f,
                getWidth() / scale, getHeight() / scale,
                AnimatedElement.Animation.SCALE_UP, last_time + 200);
        
        for (AnimatedElement ae : new AnimatedElement[] {quitcanv, quityes, quitno})
        {
            aelist.add(ae);
        }
        is_quit = true;
    }
    
    /**
     * Unloads each quit element and removes it from aelist, which also hides the dim overlay that
     * onDraw ties to quitcanv.
     */
    public void unloadQuit()
    {
         for (AnimatedElement ae : new AnimatedElement[] {quitcanv, quityes, quitno})
        {
            ae.unload();
            aelist.remove(ae);
        }
        
        is_quit = false;
    }
    
    /**
     * scdown is 0 at aspect 1.7778 and 1 at aspect 1.3333, for example (1.7778 - 1.3333) / 0.4444
     * = 1. Each button's x and y fraction is multiplied by 1 - 0.12*scdown and y is shifted by
     * 0.06*scdown. At scdown 1 a y of 0.5 stays at 0.88*0.5 + 0.06 = 0.5, so the layout shrinks
     * toward the vertical middle. The start delays stagger the buttons: play at load_time, then
     * mission +150, shop +300, options +450 and info +600 ms.
     */
    public void loadMenu(Canvas canvas, float scale, long load_time)
    {
        float aspect = ((float)canvas.getWidth()) / canvas.getHeight();
        float scdown = (1.7777777777777777777777777777778f - aspect) / 0.44444442f;
            
        play     = new AnimatedElement(activity.getAssetLoader(), R.drawable.opening_button_play_notext,
                0.37955728f*(1.0f-0.12f*scdown)/aspect, 0.3763021f*(1.0f-0.12f*scdown)+0.12f*scdown/2,
                canvas.getWidth() / scale, canvas.getHeight() / scale,
                AnimatedElement.Animation.SCALE_UP, load_time + 0);
        shop     = new AnimatedElement(activity.getAssetLoader(), R.drawable.opening_button_store,
                0.37955728f*(1.0f-0.12f*scdown)/aspect, 0.73372394f*(1.0f-0.12f*scdown)+0.12f*scdown/2,
                canvas.getWidth() / scale, canvas.getHeight() / scale,
                AnimatedElement.Animation.SCALE_UP, load_time + 150*2);
        mission  = new AnimatedElement(activity.getAssetLoader(), R.drawable.opening_button_mission,
                0.16601562f*(1.0f-0.12f*scdown)/aspect, 0.63346356f*(1.0f-0.12f*scdown)+0.12f*scdown/2,
                canvas.getWidth() / scale, canvas.getHeight() / scale,
                AnimatedElement.Animation.SCALE_UP, load_time + 75*2);
        options  = new AnimatedElement(activity.getAssetLoader(), R.drawable.opening_button_options,
                0.59309894f*(1.0f-0.12f*scdown)/aspect, 0.63281250f*(1.0f-0.12f*scdown)+0.12f*scdown/2,
                canvas.getWidth() / scale, canvas.getHeight() / scale,
                AnimatedElement.Animation.SCALE_UP, load_time + 75*6);
        info     = new AnimatedElement(activity.getAssetLoader(), R.drawable.button_info_mainmenu,
                0.083333336f/aspect, 0.9296875f,
                canvas.getWidth() / scale, canvas.getHeight() / scale,
                AnimatedElement.Animation.SCALE_UP, load_time + 75*8);
        
        // The buttons are shrunk by the same 1 - 0.12*scdown factor as their positions.
        for (AnimatedElement ae : new AnimatedElement[] {play, shop, mission, options, info})
        {
            ae.setScale(1.0f-0.12f*scdown);
            aelist.add(ae);
        }
    }
    
    public void unloadMenu()
    {
        // Removes each menu button from aelist and unloads it, then nulls the fields, which also
        // makes destroy skip its element unload.
        for (AnimatedElement ae : new AnimatedElement[] {play, shop, mission, options, info})
        {
            aelist.remove(ae);
            ae.unload();
        }
        
        play     = null;
        shop     = null;
        mission  = null;
        options  = null;
        info     = null;
    }
    
    /**
     * close_time marks when the exit animation began: onDraw slides the pictures and title away
     * relative to it and opens the next screen once 300 ms have passed.
     */
    public void closeScreen()
    {
        close_time = time;
        close_page = true;
        if (play != null)
        {
            for (AnimatedElement ae : aelist)
            {
                ae.animateOut(time);
            }
        }
    }
    
    private boolean indraw = false;
    private boolean isdestroy = false;
    /**
     * Milliseconds since start_time for the current frame; every animation and delay in onDraw is
     * measured on this clock.
     */
    private long time = 0;
    /**
     * Time of the previous completed frame, used by loadQuit as the dialog's animation start.
     */
    private long last_time = 0;
    /**
     * Set once the asset loader reports isCurrent; until then onDraw shows only the background and
     * touches are rejected.
     */
    private boolean loaded = false;
    private boolean initialized = false;
    
    
    private boolean pause_tapped[] = new boolean[MAX_TOUCHES];
    private float mousex[] = new float[MAX_TOUCHES];
    private float mousey[] = new float[MAX_TOUCHES];
    private boolean swipe_active[] = new boolean[MAX_TOUCHES];
    private long swipe_time = -10000;
    /**
     * Maps each slot to an active pointer id; -1 marks a free slot that onTouchEvent can assign.
     */
    private int touch_ptr[] = {-1, -1};
    private boolean back_tapped = false;
    
    private boolean destroyed = false;
    
    private boolean close_page = false;
    private long close_time = 0;
    
    private boolean start_level = false;
    private boolean start_options = false;
    private boolean start_shop = false;
    private boolean start_mission = false;
    
    /**
     * Redraws requested through postInvalidateDelayed or callInvalidate minus invalidate calls,
     * never below zero; the idle path in onDraw polls again only while it is zero.
     */
    private int delays = 0;
    
    private long start_time;
    /**
     * Canvas scale from the last frame, reused to convert touch coordinates and by loadQuit.
     */
    private float scale;
    
    /**
     * Element currently pressed; it is drawn darkened and acted on when the finger lifts.
     */
    private AnimatedElement focus = null;
    
    private List<AnimatedElement> aelist;
    
    private MainActivity activity;
    
    private boolean is_quit = false;
    private boolean perform_exit = false;
    private boolean already_shown;
    
    private boolean is_first;
    private boolean is_second;
    
    /**
     * Draws nothing while destroying and keeps invalidating while the view is taller than wide.
     * Otherwise the canvas is scaled so one unit equals inSampleSize/BASE_HEIGHT of the screen
     * height, which makes the logical height BASE_HEIGHT / inSampleSize and the logical width that
     * height times the aspect ratio.
     */
    public void onDraw(Canvas canvas)
    {
        indraw = true;
        
        if (isdestroy)
        {
        }
        else if (getWidth() < getHeight())
        {
            invalidate();
        }
        else
        {
            boolean animating = false;
            Paint paint = activity.getPaint();
            canvas.save();
            scale = canvas.getHeight() * MainActivity.bfo.inSampleSize / Params.BASE_HEIGHT;
            float aspect = ((float)canvas.getWidth()) / canvas.getHeight();
            float width = Params.BASE_HEIGHT * aspect / MainActivity.bfo.inSampleSize;
            float height = Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize;
            float scdown = (1.7777777777777777777777777777778f - aspect) / 0.44444442f;
            canvas.scale(scale, scale);

            // The first landscape frame creates the buttons here, because their positions depend
            // on the canvas size and the scale.
            if (!initialized)
            {
                loadResources(canvas, scale);
                initialized = true;
            }
            
            // The clock restarts when loading finishes and is set 1400 ms ahead if the menu was
            // shown before, or 500 ms ahead otherwise, so a returning visit skips most of the
            // intro animation.
            if (!loaded)
            {
                if (activity.getAssetLoader().isCurrent())
                {
                    loaded = true;
                    start_time = System.currentTimeMillis();

                    if (already_shown)
                    {
                        start_time -= 1400;
                    }
                    else
                    {
                        start_time -= 500;
                    }
                }
            }
            time = System.currentTimeMillis() - start_time;
            
            
            // Render background stuff.
            Bitmap bg = activity.getAssetLoader().get(R.drawable.opening_background);
            
            Bitmap topbmp = activity.getAssetLoader().get(R.drawable.opening_toppattern);
            Bitmap bottombmp = activity.getAssetLoader().get(R.drawable.opening_bubbles);
            
            // Until the three background bitmaps exist, nothing is drawn and a redraw is polled
            // every 50 ms.
            if ((bg == null) || (topbmp == null) || (bottombmp == null))
            {
                indraw = false;
                postInvalidateDelayed(50);
                return;
            }
            
            canvas.drawBitmap(bg, 0, 0, paint);
            
            canvas.drawBitmap(topbmp, width - topbmp.getWidth(), 0, paint);
            canvas.drawBitmap(bottombmp, width - bottombmp.getWidth(), height - bottombmp.getHeight(), paint);
            
            // While loading, the background is drawn but the rest waits, polling every 50 ms.
            if (!loaded)
            {
                indraw = false;
                postInvalidateDelayed(50);
                return;
            }
            
            
            
            // Render pic
            canvas.save();
            
            Bitmap ben10 = activity.getAssetLoader().get(R.drawable.opening_pic_ben10);
            Bitmap bloxx = activity.getAssetLoader().get(R.drawable.opening_pic_bloxx);
            Bitmap crashhopper = activity.getAssetLoader().get(R.drawable.opening_pic_crashhopper);
            Bitmap fourarms = activity.getAssetLoader().get(R.drawable.opening_pic_fourarms);
            Bitmap stinkfly = activity.getAssetLoader().get(R.drawable.opening_pic_stinkfly);
            Bitmap heatblast = activity.getAssetLoader().get(R.drawable.opening_pic_heatblast);
            // Anchor x blends between height*1700/1536 at scdown 0 and height*1356/1536 at scdown
            // 1.
            canvas.translate(height * (scdown*1356 + (1-scdown)*1700) / 1536, height * 956 / 1536);
            if (close_page)
            {
                // On close, the group moves up one logical height every 200 ms.
                canvas.translate(0, -height * (time - close_time) / 200);
            }
            else if (time < 800)
            {
                // Intro drop: at time 0 the group sits 2 heights above its anchor, at 400 ms 1
                // height above, and it lands at 800 ms.
                canvas.translate(0, -height * (800 - time) / 400);
            }
            canvas.scale(1 - 0.23f * scdown, 1 - 0.23f * scdown);
            if (time > 800)
            {
                // sfac rises from 0 at 800 ms to 1 at 1200 ms, spreading the five side pictures
                // out from behind the centre one by fixed offsets scaled to the height.
                float sfac = Math.min((time - 800) / 400.0f, 1.0f);
                canvas.drawBitmap(stinkfly, -stinkfly.getWidth()/2 + sfac * height  * +564 / 1536, -stinkfly.getHeight()/2 - sfac * height  * +528 / 1536, paint);
                canvas.drawBitmap(fourarms, -fourarms.getWidth()/2 + sfac * height  * +387 / 1536, -fourarms.getHeight()/2 - sfac * height  * +218 / 1536, paint);
                canvas.drawBitmap(crashhopper, -crashhopper.getWidth()/2 - sfac * height  * +177 / 1536, -crashhopper.getHeight()/2 - sfac * height  * +462 / 1536, paint);
                canvas.drawBitmap(bloxx, -bloxx.getWidth()/2 - sfac * height  * +395 / 1536, -bloxx.getHeight()/2 - sfac * height  * +305 / 1536, paint);
                canvas.drawBitmap(heatblast, -heatblast.getWidth()/2 - sfac * height  * +271 / 1536, -heatblast.getHeight()/2 - sfac * height  * +14 / 1536, paint);
            }
            // The centre picture is drawn after the others so it stays on top.
            canvas.drawBitmap(ben10, -ben10.getWidth()/2, -ben10.getHeight()/2, paint);
            canvas.restore();
            
            

            // Render title
            Bitmap subtitle = activity.getAssetLoader().get(R.drawable.opening_alienrunsub);
            Bitmap title = activity.getAssetLoader().get(R.drawable.opening_logo);
            canvas.save();
            // The title is anchored at the bottom-right corner and scaled by the same 1 -
            // 0.23*scdown factor as the pictures.
            canvas.translate(width, height);
            canvas.scale(1 - 0.23f * scdown, 1 - 0.23f * scdown);
            if (close_page)
            {
                // On close, the title slides right by one subtitle width every 200 ms.
                canvas.translate(subtitle.getWidth() * (time - close_time) / 200, 0);
            }
            else if (time < 1600)
            {
                // Slide-in: one subtitle width off to the right at 1400 ms, in place by 1600 ms.
                canvas.translate(subtitle.getWidth() * (1600 - time) / 200, 0);
            }
            canvas.drawBitmap(subtitle, -subtitle.getWidth(), -subtitle.getHeight(), paint);
            canvas.drawBitmap(title, -subtitle.getWidth()/2 - title.getWidth()/2, -subtitle.getHeight() - title.getHeight(), paint);
            canvas.restore();
            
            
            
            // Render buttons
            paint.setColor(0xFFFFFFFF);
            for (AnimatedElement ae : aelist)
            {
                // The dim overlay is drawn just before the quit panel, so the menu stays under it
                // and the dialog over it.
                if (is_quit && ae == quitcanv)
                {
                    // Fade background
                    paint.setColor(0x80000000);
                    canvas.drawPaint(paint);
                    paint.setColor(0xFFFFFFFF);
                }
                
                // Pressed elements, and any element other than the one the tutorial step allows,
                // get the dark filter.
                if ((ae == focus) || (is_first && (ae != play)) || (is_second && (ae != shop)))
                {
                    ae.setFilter(Params.filter_dark);
                }
                else if ((is_first && (ae == play)) || (is_second && (ae == shop)))
                {
                    // The tutorial's target is first drawn darkened, then drawn again normally
                    // with a pulsing alpha. The alpha follows 255*|500 - ms%1000|/500, a triangle
                    // wave with period 1000 ms: 255 at 0, 0 at 500, 255 again at 1000.
                    if (ae != focus)
                    {
                        ae.setFilter(Params.filter_dark);
                        ae.render(canvas, paint, time);
                        ae.setFilter(null);
                    }
                    
                    paint.setAlpha((int) (255 * Math.abs(500 - (System.currentTimeMillis() % 1000)) / 500));

                }
                // render returning false marks this frame as still animating, which keeps redraws
                // immediate at the end of onDraw.
                if (!ae.render(canvas, paint, time))
                {
                    animating = true;
                }
                if (ae == play)
                {
                    if (play.getElapsed(time) > 0)
                    {
                        if (is_first && (ae != focus))
                        {
                            paint.setAlpha((int) (255 * Math.abs(500 - (System.currentTimeMillis() % 1000)) / 500));
                        }
                        else if (is_second)
                        {
                            paint.setColorFilter(Params.filter_dark);
                        }
                        String btn_text = activity.getResources().getString(R.string.play);
                        paint.setTypeface(activity.getPiekos());
                        paint.setTextAlign(Paint.Align.CENTER);
                        // The label starts at 0.8 of the button height, then shrinks so its width
                        // is at most 0.55 of the button width. For example, text measuring 200 on
                        // a 300-wide button is capped at 165, which scales the size by 0.825.
                        paint.setTextSize(play.getHeight() * 0.8f);
                        paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(btn_text), play.getWidth()*0.55f) / paint.measureText(btn_text));
                        
                        canvas.save();
                        canvas.translate(play.getX(time), play.getY(time));
                        // The label grows vertically over the first 200 ms after the button
                        // appears.
                        canvas.scale(1, Math.min(1f, play.getElapsed(time)/200f));
                        canvas.drawText(btn_text, 0, paint.getTextSize() * 0.28f, paint);
                        canvas.restore();
                        if (is_second)
                        {
                            paint.setColorFilter(null);
                        }
                    }
                }
                
                // The alpha reset undoes the tutorial pulse before the next element is drawn.
                paint.setAlpha(255);
                
                if (ae == focus)
                {
                    ae.setFilter(null);
                }
            }
            
            
            // The quit title and "are you sure" lines are sized from the play button's height and
            // capped at 0.7 of the panel width. They are placed 0.2 panel heights above and 0.1
            // below the panel's point, and drawn only once the panel's bitmap is loaded.
            if (is_quit && activity.getAssetLoader().isCurrent() && quitcanv.isLoaded())
            {
                paint.setColor(0xFFFFFFFF);
                String quit = activity.getResources().getString(R.string.quit_game);
                paint.setTypeface(activity.getPiekos());
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(play.getHeight() * 0.6f);
                paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(quit), quitcanv.getWidth()*0.7f) / paint.measureText(quit));

                canvas.save();
                canvas.translate(quitcanv.getX(time), quitcanv.getY(time));
                canvas.scale(1, Math.min(1f, quitcanv.getElapsed(time)/200f));
                canvas.drawText(quit, 0, paint.getTextSize() * 0.28f - quitcanv.getHeight()*0.2f, paint);
                
                String sub = activity.getResources().getString(R.string.are_you_sure);
                paint.setTypeface(activity.getPiekos());
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(play.getHeight() * 0.4f);
                paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(sub), quitcanv.getWidth()*0.7f) / paint.measureText(sub));
                
                canvas.drawText(sub, 0, paint.getTextSize() * 0.28f + quitcanv.getHeight()*0.1f, paint);
                canvas.restore();
            }
            
            // An open tutorial dialog is drawn last, over a dim overlay that covers everything
            // else.
            if (activity.getTutorialIndex() > 0)
            {
                // Fade background.
                paint.setColor(0x80000000);
                canvas.drawPaint(paint);
                paint.setColor(0xFFFFFFFF);
                activity.drawDialog(canvas, paint);
            }
            
            canvas.restore();

            
            last_time = time;
            
            indraw = false;


            // After a 300 ms exit animation, the first start_* flag set by a touch chooses which
            // screen the activity opens.
            if (close_page && close_time + 300 < time)
            {
                if (start_level)
                {
                    activity.openSelectScreen();
                }
                else if (start_options)
                {
                    activity.openOptions();
                }
                else if (start_shop)
                {
                    activity.openShop(null);
                }
                else if (start_mission)
                {
                    activity.openMissions();
                }
            }
            else if (isdestroy)
            {
                destroy();
            }
            else if (!animating && !close_page)
            {
                if (delays == 0)
                {
                    postInvalidateDelayed(50);
                }
            }
            else
            {
                // While animating or closing, the next frame is requested at once.
                callInvalidate();
            }
        }
    }
    
    /**
     * Overridden so each delayed redraw is counted in delays; invalidate subtracts it again.
     */
    public void postInvalidateDelayed(long delayMilliseconds)
    {
        delays ++;
        super.postInvalidateDelayed(delayMilliseconds);
    }
    
    public void callInvalidate()
    {
        delays ++;
        invalidate();
    }
    
    /**
     * Each redraw lowers delays by one, clamped at zero.
     */
    public void invalidate()
    {
        delays = Math.max(0, delays - 1);
        super.invalidate();
    }
    
    /**
     * Touches are ignored before loading and setup finish and while the menu is closing. The
     * action index is remapped to a slot in touch_ptr so the per-touch arrays follow a pointer
     * between events.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (isdestroy || !loaded || !initialized || close_page)
        {
            return false;
        }
        
        int index  = MotionEventCompat.getActionIndex(event);
        int ptr    = event.getPointerId(index);
        
        if (index >= MAX_TOUCHES)
        {
            return false;
        }
        
        callInvalidate();
        float x = MotionEventCompat.getX(event, index);
        float y = MotionEventCompat.getY(event, index);


        boolean found = false;
        // A known pointer reuses its slot; a new one takes the first free slot. When neither
        // exists, index keeps the action index, which the check above limits to below MAX_TOUCHES.
        for (int i = 0; i < touch_ptr.length; i++)
        {
            if (touch_ptr[i] == ptr)
            {
                found = true;
                index = i;
                break;
            }
        }
        if (!found)
        {
            for (int i = 0; i < touch_ptr.length; i++)
            {
                if (touch_ptr[i] == -1)
                {
                    index = i;
                    touch_ptr[i] = ptr;
                    break;
                }
            }
        }
        
        switch (MotionEventCompat.getActionMasked(event))
        {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_POINTER_DOWN:
            swipe_active[index] = false;
            // Press priority: the quit dialog captures touches first, then tutorial dialog 44,
            // then the menu elements.
            if (is_quit)
            {
                if (focus == null)
                {
                    if (quityes.inRange(x/scale, y/scale))
                    {
                        focus = quityes;
                    }
                    else if (quitno.inRange(x/scale, y/scale))
                    {
                        focus = quitno;
                    }
                }
            }
            else if (activity.getTutorialIndex() == 44)
            {
                if (activity.dialogInRange(x/scale, y/scale))
                {
                    activity.pressDialogButton();
                }
            }
            else if ((focus == null) && !close_page)
            {
                // In the first tutorial step only play is accepted, and in the second only shop;
                // any other hit falls through to the last branch and clears focus. Outside the
                // tutorial any hit element plays a click sound.
                focus = AnimatedElement.findCollision(aelist, x/scale, y/scale);
                if ((focus == play) && !is_second)
                {
                    activity.getSounds().playEffect(R.raw.startbutton);
                }
                else if ((focus == shop) && !is_first)
                {
                    activity.getSounds().playEffect(R.raw.standard_click);
                }
                else if ((focus != null) && !is_first && !is_second)
                {
                    activity.getSounds().playEffect(R.raw.standard_click);
                }
                else
                {
                    focus = null;
                }
            }
            
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
            // A release acts only on the element still focused, since a move off it clears focus.
            if (activity.getTutorialIndex() == 44)
            {
                activity.releaseDialogButton();
            }
            else if (focus != null)
            {
                if (focus == quityes)
                {
                    perform_exit = true;
                    activity.onBackPressed();
                }
                else if (focus == quitno)
                {
                    unloadQuit();
                }
                else if (focus == play)
                {
                    closeScreen();
                    start_level = true;
                    
                    // The analytics category depends on whether "tutorial_28" has been stored yet.
                    if (activity.getSharedPref().getBoolean("tutorial_28", false))
                    {
                        RGAManager.sendEvent(new RGAEvent("Main_Menu", "Play"));
                    }
                    else
                    {
                        RGAManager.sendEvent(new RGAEvent("FTUE", "Play"));
                    }
                }
                else if (focus == options)
                {
                    closeScreen();
                    start_options = true;
                    
                    RGAManager.sendEvent(new RGAEvent("Main_Menu", "Options"));
                }
                else if (focus == shop)
                {
                    closeScreen();
                    start_shop = true;
                    
                    RGAManager.sendEvent(new RGAEvent("Main_Menu", "Store"));
                }
                else if (focus == mission)
                {
                    closeScreen();
                    start_mission = true;
                    
                    RGAManager.sendEvent(new RGAEvent("Main_Menu", "Missions"));
                }
                else if (focus == info)
                {
                    // The info button opens tutorial dialog 44, sized to the logical width and
                    // height that onDraw uses.
                    activity.loadDialog(44, Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize * getWidth() / getHeight(), Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize, activity.getPaint());
                }
                else if (focus == facebook)
                {
                    // The social buttons open their pages through an ACTION_VIEW intent without
                    // closing the menu.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplestudio")));
                }
                else if (focus == twitter)
                {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/ExampleStudio")));
                }
                else if (focus == youtube)
                {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/user/ExampleStudio")));
                }
            }
            
            // Each release clears focus and frees this pointer's slot.
            focus = null;

            swipe_active[index] = false;
            touch_ptr[index] = -1;
            
            return false;
        case MotionEvent.ACTION_MOVE:
            // If we're on a button that being pressed right now, check if after moving the finger, we're still on the same button.
            if (focus != null)
            {
                if (activity.getTutorialIndex() == 44)
                {
                    if (!activity.dialogInRange(x/scale, y/scale))
                    {
                        activity.offDialogButton();
                    }
                }
                else if (is_quit)
                {
                    // Focus is dropped as soon as the pointer leaves the pressed element, so
                    // lifting the finger elsewhere triggers nothing.
                    if ((focus == quityes) && !quityes.inRange(event.getX()/scale, event.getY()/scale))
                    {
                        focus = null;
                    }
                    else if ((focus == quitno) && !quitno.inRange(event.getX()/scale, event.getY()/scale))
                    {
                        focus = null;
                    }
                }
                else if (focus != AnimatedElement.findCollision(aelist, event.getX()/scale, event.getY()/scale))
                {
                    focus = null;
                }
            }
            break;
        }

        return true;
    }
}
