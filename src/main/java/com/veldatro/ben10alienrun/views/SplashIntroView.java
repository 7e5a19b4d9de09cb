/*
 * Plays a timed intro of bitmap scenes with captions, redrawn every frame, then hands control back
 * to MainActivity. Each onDraw measures the milliseconds elapsed since the first frame. When that
 * time passes the next entry of SCENE_TIMES, it loads one scene's bitmaps and recycles older ones.
 * It then draws every bitmap still loaded, with offsets, zooms and fades computed from that same
 * time. pause and resume shift start_time so paused time is not counted, and when the tutorial_1
 * preference is set, onBack jumps the timeline to its end and a touch release ends the intro.
 * destroy and onDraw share the indraw and isdestroy flags so bitmaps are not recycled in the
 * middle of a frame.
 */
package com.veldatro.ben10alienrun.views;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.veldatro.ben10alienrun.R;
import com.veldatro.ben10alienrun.activities.MainActivity;
import com.veldatro.ben10alienrun.parameters.Params;

public class SplashIntroView extends XView
{
  private MainActivity activity;
  
  private Paint paint;
  /**
   * Bitmap slots filled as the timeline reaches each scene, with null meaning not loaded yet. By
   * draw section: 0-1 are scenes 1-2, 2-8 scene 3, 9-10 scene 4, 11-12 scene 5, 13 and 14 scenes 6
   * and 7, 15-19 scene 8, 20-21 scene 9, 22-26 scene 10 and 27 scene 11.
   */
  private Bitmap[] elements;
  /**
   * Elapsed milliseconds at which each scene starts; entries 0-12 trigger the matching loader case
   * in onDraw, and the last entry, 43000, is both the end of the fade and the total length.
   */
  private static long[] SCENE_TIMES = new long[14];
  
  /**
   * start_time is the wall-clock moment treated as time zero; pause_time is when pause was called,
   * used by resume to push start_time forward.
   */
  private long start_time, pause_time;
  
  /**
   * drawn marks that the first frame has already set start_time.
   */
  private boolean drawn = false;
  private boolean exec = false;
  private boolean ispaused = false;
  /**
   * indraw is true while onDraw is painting; isdestroy asks onDraw to run destroy once the frame
   * is finished.
   */
  private boolean indraw = false;
  private boolean isdestroy = false;
  /**
   * Next scene whose assets onDraw will load; it only moves forward, one step per frame.
   */
  private int scene_index = 0;
  private long last_touch = 0;
  
  static
  {
    SCENE_TIMES[0] = 0;
    SCENE_TIMES[1] = 4000;
    SCENE_TIMES[2] = 8000;
    SCENE_TIMES[3] = 12000;
    SCENE_TIMES[4] = 16000;
    SCENE_TIMES[5] = 19000;
    SCENE_TIMES[6] = 20000;
    SCENE_TIMES[7] = 23000;
    SCENE_TIMES[8] = 27000;
    SCENE_TIMES[9] = 27500;
    SCENE_TIMES[10] = 30000;
    SCENE_TIMES[11] = 33000;
    SCENE_TIMES[12] = 37000;
    SCENE_TIMES[13] = 43000;
  }
  
  public SplashIntroView(MainActivity context)
  {
    super(context);
    
    activity = context;
    
    // Filtering smooths the scaled bitmaps; FILL makes the drawRect calls in onDraw solid black
    // panels.
    paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    paint.setStyle(Paint.Style.FILL);
    
    elements = new Bitmap[28];
    
    // Music starts at construction, while the visual timeline only starts on the first onDraw.
    activity.getSounds().playMusic(R.raw.introscreen);
  }
  
  /**
   * Recycles every loaded bitmap unless a frame is being drawn. In that case it only raises
   * isdestroy and waits 200 ms, and onDraw calls destroy again after clearing indraw, so recycling
   * happens between frames.
   */
  public void destroy()
  {
    if (indraw)
    {
      isdestroy = true;
      try
      {
        Thread.sleep(200);
      }
      catch (Exception e) {}
    }
    else
    {  
      // Null slots are scenes never reached; recycled ones were already freed by an earlier scene
      // change.
      for (Bitmap bitmap : elements)
      {
        if (bitmap != null)
        {
          if (!bitmap.isRecycled())
            bitmap.recycle();
        }
      }
    }
  }
  
  /**
   * Only the first call is recorded, so repeated pauses keep the earliest pause_time.
   */
  public void pause()
  {
    if (!ispaused)
    {
      pause_time = System.currentTimeMillis();
      ispaused = true;
    }
  }
  
  public void resume()
  {
    if (ispaused)
    {
      // Adding the paused span freezes the timeline: paused at 10000 ms elapsed for 3000 ms,
      // start_time grows by 3000 and the next frame continues at 10000 ms.
      start_time += (System.currentTimeMillis() - pause_time);
      ispaused = false;
    }
  }
  
  /**
   * When tutorial_1 is set, jumps the timeline to its end so the next frame shows the full fade
   * and completes the intro; returns false either way.
   */
  public boolean onBack()
  {
    if (activity.getSharedPref().getBoolean("tutorial_1", false))
    {
      invalidate();
      // Elapsed time becomes the last entry, 43000 ms.
      start_time = System.currentTimeMillis() - SCENE_TIMES[SCENE_TIMES.length - 1];
    }
    
    return false;
  }
  
  @Override
  public void onDraw(Canvas canvas)
  {
    // While paused nothing is drawn; the else branch only re-polls every 100 ms.
    if (!ispaused)
    {
      indraw = true;
      
      if (drawn && !exec)
      {
        exec = true;
      }
      
      // The timeline starts on the first frame, not when the view is created.
      if (!drawn)
      {
        drawn = true;
        start_time = System.currentTimeMillis();
      }
      
      // The paint keeps this color, so captions and the black panels below draw in black, and
      // later setAlpha calls change only opacity.
      paint.setColor(Color.BLACK);
      canvas.drawPaint(paint);
      
      // Outermost save, restored before the fade so the fade draws in unscaled pixels.
      canvas.save();
      
      // Scale from pixels into the layout units used below; it includes bfo.inSampleSize, the same
      // options every bitmap is decoded with.
      float background_scale = canvas.getHeight() * MainActivity.bfo.inSampleSize * 2 / Params.BASE_HEIGHT;
      // View size in layout units; offsets below are fractions of screen_height over 1536 or 768,
      // so the layout follows the screen height.
      float screen_width = getWidth() / background_scale;
      float screen_height = getHeight() / background_scale;
      long time = System.currentTimeMillis() - start_time;
      
      canvas.scale(background_scale, background_scale);
      
      // At most one scene loads per frame, so after a lag later scenes catch up over the following
      // frames. The cases must run in order, because each recycle call relies on the slots loaded
      // by earlier cases being non-null.
      if (time > SCENE_TIMES[scene_index])
      {
        // new scene to be drawn
        
        switch (scene_index)
        {
          case 0:
            elements[0] = BitmapFactory.decodeResource(activity.getResources(), R.drawable.intro_scene1, MainActivity.bfo);
          break;
          
          case 1:
            elements[1] = BitmapFactory.decodeResource(activity.getResources(), R.drawable.intro_scene2, MainActivity.bfo);
          break;
          
          case 2:
            // fix screen scene 3
            elements[0].recycle();
            // Scenes 1 and 2 are freed here; their draw blocks then skip them through the
            // isRecycled checks.
            elements[1].recycle();
            elements[2] = BitmapFactory.decodeResource(activity.getResources(), R.drawable.intro_scene3_layer1, MainActivity.bfo);
            elements[3] = BitmapFactory.decodeResource(activity.getResources(), R.drawable.intro_scene3_layer2, MainActivity.bfo);
            elements[4] = BitmapFactory.decodeResource(activity.getResources(), R.drawable.intro_scene3_layer3, MainActivity.bfo);
            elements[5] = BitmapFactory.decodeResource(activity.getResources(), R.drawable.intro_scene3_layer4, MainActivity.bfo);
            elements[6] = BitmapFactory.decodeResource(activity.getResources(), R.drawable.intro_scene3_layer5, MainActivity.bfo);
            elements[7] = BitmapFactory.decodeResource(activity.getResources(), R.drawable.intro_scene3_layer5_glow, MainActivity.bfo);
            elements[8] = BitmapFactory.decodeResource(activity.getResources(), R.drawable.intro_scene3_layer6, MainActivity.bfo);
          break;
          
          case 3:
            // fix screen scene 4
            elements[9] = BitmapFactory.decodeResource(activity.getResources(), R.drawable.intro_scene4_layer1, MainActivity.bfo);
            elements[10] = BitmapFactory.decodeResource(activity.getResources(), R.drawable.intro_scene4_layer2, MainActivity.bfo);
          break;
          
          case 4:
            // fix screen scene 5
            for (int i = 2; i < 11; i++)
              elements[i].recycle();
            
            // Slots 2-10, scenes 3 and 4, are freed just above before scene 5 loads.
            elements[11] = BitmapFactory.decodeResource(activity.getResources(), R.drawable.intro_scene5_layer1, MainActivity.bfo);
            elements[12] = BitmapFactory.decodeResource(activity.getResources(), R.drawable.intro_scene5_layer2, MainActivity.bfo);
          break;
          
          case 5:
            // load image for scene 6
            elements[13] = BitmapFactory.decodeResource(activity.getResources(), R.drawable.intro_scene6, MainActivity.bfo);
          break;
          
          case 6:
            // load image for scene 7
            elements[14] = BitmapFactory.decodeResource(activity.getResources(), R.drawable.intro_scene7, MainActivity.bfo);
          break;
          
          case 7:
            // fix screen scene 8
            for (int i = 11; i < 15; i++)
              elements[i].recycle();
            
            // Slots 11-14 are freed just above.
            elements[15] = BitmapFactory.decodeResource(activity.getResources(), R.drawable.intro_scene8_layer1, MainActivity.bfo);
            elements[16] = BitmapFactory.decodeResource(activity.getResources(), R.drawable.intro_scene8_layer2, MainActivity.bfo);
            elements[17] = BitmapFactory.decodeResource(activity.getResources(), R.drawable.intro_scene8_layer3, MainActivity.bfo);
            elements[18] = BitmapFactory.decodeResource(activity.getResources(), R.drawable.intro_scene8_layer4, MainActivity.bfo);
          break;
          
          case 8:
            // fix screen scene 9
            elements[19] = BitmapFactory.decodeResource(activity.getResources(), R.drawable.intro_scene9_layer1, MainActivity.bfo);
          break;
          
          case 9:
            // fix screen scene 9
            elements[20] = BitmapFactory.decodeResource(activity.getResources(), R.drawable.intro_scene9_layer2, MainActivity.bfo);
          break;
          
          case 10:
            // fix screen scene 9
            elements[21] = BitmapFactory.decodeResource(activity.getResources(), R.drawable.intro_scene9_layer3, MainActivity.bfo);
          break;
          
          case 11:
            // fix screen scene 10
            for (int i = 15; i < 22; i++)
              elements[i].recycle();
            
            // Slots 15-21 are freed just above.
            elements[22] = BitmapFactory.decodeResource(activity.getResources(), R.drawable.intro_scene10_layer1, MainActivity.bfo);
            elements[23] = BitmapFactory.decodeResource(activity.getResources(), R.drawable.intro_scene10_layer2, MainActivity.bfo);
            elements[24] = BitmapFactory.decodeResource(activity.getResources(), R.drawable.intro_scene10_layer3, MainActivity.bfo);
            elements[25] = BitmapFactory.decodeResource(activity.getResources(), R.drawable.intro_scene10_layer4, MainActivity.bfo);
            elements[26] = BitmapFactory.decodeResource(activity.getResources(), R.drawable.intro_scene10_layer5b, MainActivity.bfo);
          break;
          
          case 12:
            // fix screen scene 11
            elements[26].recycle();
            // Only slot 26 is replaced; slots 22-25 stay and are drawn under the scene 11 image.
            elements[27] = BitmapFactory.decodeResource(activity.getResources(), R.drawable.intro_scene11_layer2, MainActivity.bfo);
          break;
        }
        
        // Once scene_index is 13 no case matches and the index just advances; by then elapsed time
        // is past 43000 and this frame ends the intro.
        scene_index++;
      }
      
      String[] lines;
      
      paint.setTypeface(activity.getPiekos());
      
      // scene 1
      if (elements[0] != null && !elements[0].isRecycled())
      {
        // The slide term min(0, time - 400) * width / 200 is -2 widths at 0 ms, -1 width at 200 ms
        // and 0 from 400 ms on, so the image enters from the left. The first term centres a 16:9
        // area: at 1024 x 768 units it is (1.333 - 1.778) * 768 / 2, about -171.
        canvas.drawBitmap(elements[0], (screen_width / screen_height - 16.0f / 9.0f) * screen_height / 2.0f + (Math.min(0, (time - SCENE_TIMES[0]) - 400) * elements[0].getWidth()) / 200, 0, paint);
        
        // Caption boxes are sized against a 1536-unit height. Returned lines are drawn one text
        // size apart, with the first baseline 0.61 text sizes below the box top.
        lines = activity.fitTextToBox(activity.getString(R.string.intro_line_1), 672.0f * screen_height / 1536.0f, 264.0f * screen_height / 1536.0f, paint);
        
        for (int i = 0; i < lines.length; i++)
          canvas.drawText(lines[i], (screen_width / screen_height - 16.0f / 9.0f) * screen_height / 2.0f + (Math.min(0, (time - SCENE_TIMES[0]) - 400) * elements[0].getWidth()) / 200 + 656.0f * screen_height / 1536.0f, 304.0f * screen_height / 1536.0f + paint.getTextSize() * (i + 0.61f), paint);
      }
      
      // scene 2
      if (elements[1] != null && !elements[1].isRecycled())
      {
        // Mirror of scene 1: anchored to the right edge of the centred 16:9 area, and the offset
        // is subtracted, so it slides in from the right.
        canvas.drawBitmap(elements[1], (16.0f / 9.0f - screen_width / screen_height) * screen_height / 2.0f + screen_width - elements[1].getWidth() - (Math.min(0, (time - SCENE_TIMES[1]) - 400) * elements[1].getWidth()) / 200, 0, paint);
        
        lines = activity.fitTextToBox(activity.getString(R.string.intro_line_2), 672.0f * screen_height / 1536.0f, 264.0f * screen_height / 1536.0f, paint);
        
        for (int i = 0; i < lines.length; i++)
          canvas.drawText(lines[i], (16.0f / 9.0f - screen_width / screen_height) * screen_height / 2.0f + screen_width - elements[1].getWidth() - (Math.min(0, (time - SCENE_TIMES[1]) - 400) * elements[1].getWidth()) / 200 + 200.0f * screen_height / 1536.0f, 1196.0f * screen_height / 1536.0f + paint.getTextSize() * (i + 0.61f), paint);
      }
      
      // scene 3
      
      for (int i = 2; i < 6; i++)
      {
        // Scene 3 background layers are anchored to the bottom-right corner.
        if (elements[i] != null && !elements[i].isRecycled())
          canvas.drawBitmap(elements[i], screen_width - elements[i].getWidth(), screen_height - elements[i].getHeight(), paint);
      }
      
      canvas.save();
      // Layers drawn from this corner with negative offsets make the zoom below grow out of it.
      canvas.translate(screen_width, screen_height);
      
      // Zoom rises linearly from 1.00 to 1.05 between 8000 and 12000 ms and then holds; at 10000
      // ms it is 1.025.
      float scale_factor = 1.00f + 0.05f * Math.min(1.0f, (float)(time - SCENE_TIMES[2]) / (float)(SCENE_TIMES[3] - SCENE_TIMES[2]));
      canvas.scale(scale_factor, scale_factor);
      
      if (elements[6] != null && !elements[6].isRecycled())
        canvas.drawBitmap(elements[6], -elements[6].getWidth() - 0.23f * screen_width, -elements[6].getHeight(), paint);
      
      // time % 1020 halved gives 0-509, so alpha falls from 255 to 0 at 510 ms into each cycle and
      // climbs back to 254, pulsing the glow with a 1020 ms period.
      paint.setAlpha((int)(Math.abs(255 - ((time % 1020) / 2))));
      
      if (elements[7] != null && !elements[7].isRecycled())
        canvas.drawBitmap(elements[7], -elements[7].getWidth() - 0.23f * screen_width, -elements[7].getHeight(), paint);
      
      // Reset so later bitmaps and text draw opaque.
      paint.setAlpha(255);
      
      if (elements[8] != null && !elements[8].isRecycled())
      {
        canvas.drawBitmap(elements[8], -elements[8].getWidth(), -elements[8].getHeight(), paint);
        
        lines = activity.fitTextToBox(activity.getString(R.string.intro_line_3), 688.0f * screen_height / 1536.0f, 392.0f * screen_height / 1536.0f, paint);
        
        for (int i = 0; i < lines.length; i++)
          canvas.drawText(lines[i], -elements[8].getWidth() + 43 / 1536.0f * screen_height, -elements[8].getHeight() + 45 / 1536.0f * screen_height + paint.getTextSize() * (i + 0.61f), paint);
      }
      
      // Undoes the scene 3 corner translate and zoom.
      canvas.restore();
      
      // scene 4
      
      if (elements[9] != null && !elements[9].isRecycled())
      {
        // Slides in from the left like scene 1, with its bottom on the screen's bottom.
        canvas.drawBitmap(elements[9], ((Math.min(0, (time - SCENE_TIMES[3]) - 400) * elements[9].getWidth()) / 200), screen_height - elements[9].getHeight(), paint);
        
        lines = activity.fitTextToBox(activity.getString(R.string.intro_line_4), 369.0f * screen_height / 1536.0f, 264.0f * screen_height / 1536.0f, paint);
        
        for (int i = 0; i < lines.length; i++)
          canvas.drawText(lines[i], ((Math.min(0, (time - SCENE_TIMES[3]) - 400) * elements[9].getWidth()) / 200) + 70 / 768.0f * screen_height, 468 / 768.0f * screen_height + paint.getTextSize() * (i + 0.61f), paint);
      }
      
      // Three overlapping periods of 800, 1300 and 1500 ms make element 10 blink irregularly. It
      // shares element 9's slide offset, so it moves with it.
      if ((time % 800) < 125 || (time % 1300) < 250 || (time % 1500) < 175)
      {
        if (elements[10] != null && !elements[10].isRecycled())
          canvas.drawBitmap(elements[10], (261 / 768.0f * screen_height) + ((Math.min(0, (time - SCENE_TIMES[3]) - 400) * elements[9].getWidth()) / 200), 1331 / 1536.0f * screen_height, paint);
      }
      
      // scene 5
      
      if (elements[11] != null && !elements[11].isRecycled())
        canvas.drawBitmap(elements[11], 0, 0, paint);
      
      if (elements[12] != null && !elements[12].isRecycled())
      {
        // Here min applies after the multiply and there is a 600 ms delay: at 16000 ms the offset
        // is -3 widths, reaching 0 at 16600 ms.
        canvas.drawBitmap(elements[12], (46 / 768.0f * screen_height) + ((Math.min(0, (time - SCENE_TIMES[4] - 600) * elements[12].getWidth()) / 200)), screen_height - elements[12].getHeight(), paint);
        
        lines = activity.fitTextToBox(activity.getString(R.string.intro_line_5), 688.0f * screen_height / 1536.0f, 296.0f * screen_height / 1536.0f, paint);
        
        for (int i = 0; i < lines.length; i++)
          canvas.drawText(lines[i], (68 / 768.0f * screen_height) + ((Math.min(0, (time - SCENE_TIMES[4] - 600) * elements[12].getWidth()) / 200)), 484 / 768.0f * screen_height + paint.getTextSize() * (i + 0.61f), paint);
      }
      
      // scene 6
      if (time > SCENE_TIMES[5] - 300)  
        canvas.drawRect(screen_width - (Math.min(((time - SCENE_TIMES[5]) + 300) / 200.0f, 1.0f)) * 1170 / 1536.0f * screen_height, 0, screen_width, screen_height, paint);
      
      // The black panel above grows leftward from the right edge, starting 300 ms before 19000 ms:
      // at 18800 ms it is half of 1170/1536 of the height wide, and full from 18900 ms. Element 13
      // drops in from above, -2 heights at 19000 ms to 0 at 19400 ms.
      if (elements[13] != null && !elements[13].isRecycled())
      {
        canvas.drawBitmap(elements[13], screen_width - elements[13].getWidth(), (Math.min(0, (time - SCENE_TIMES[5]) - 400) * elements[13].getHeight()) / 200, paint);
        
        lines = activity.fitTextToBox(activity.getString(R.string.intro_line_6), 520.0f * screen_height / 1536.0f, 272.0f * screen_height / 1536.0f, paint);
        
        for (int i = 0; i < lines.length; i++)
          canvas.drawText(lines[i], (111 / 1536.0f * screen_height) + screen_width - elements[13].getWidth(), (Math.min(0, (time - SCENE_TIMES[5]) - 400) * elements[13].getHeight()) / 200 + (590 / 1536.0f * screen_height) + paint.getTextSize() * (i + 0.61f), paint);
      }
      
      // scene 7
      if (elements[14] != null && !elements[14].isRecycled())
        canvas.drawBitmap(elements[14], screen_width - elements[14].getWidth(), screen_height - elements[14].getHeight() - (Math.min(0, (time - SCENE_TIMES[6]) - 400) * elements[14].getHeight()) / 200, paint);
      
      // scene 8
      canvas.save();
      
      // From 27400 ms the whole scene 8 group slides left: the shift is 0 at 27400, half at 27500
      // and, from 27600 on, 1055/1536 of the height, which brings element 19 into view.
      if (time > SCENE_TIMES[8] + 400)
        canvas.translate(Math.max((SCENE_TIMES[8] - time + 400) / 200.0f, -1.0f) * 1055 / 1536.0f * screen_height, 0);
      
      // Scene 8 zooms about the top-left corner from 1.00 to 1.03 between 23000 and 27000 ms.
      scale_factor = 1.00f + 0.03f * Math.min(1.0f, (float)(time - SCENE_TIMES[7]) / (float)(SCENE_TIMES[8] - SCENE_TIMES[7]));
      canvas.save();
      canvas.scale(scale_factor, scale_factor);
      
      for (int i = 15; i < 18; i++)
        if (elements[i] != null && !elements[i].isRecycled())
          canvas.drawBitmap(elements[i], 0, screen_height - elements[i].getHeight(), paint);
      
      // Shifted left by the whole amount the screen is narrower than 16:9 of its height, then
      // drifting right until 27000 ms; at 23000 ms it sits 4000/50000, that is 0.08, of its width
      // further left.
      if (elements[18] != null && !elements[18].isRecycled())
        canvas.drawBitmap(elements[18], (screen_width / screen_height - 16.0f / 9.0f) * screen_height + (Math.min(0, time - SCENE_TIMES[8]) * elements[18].getWidth()) / 50000, screen_height - elements[18].getHeight(), paint);
      
      canvas.restore();
      
      // Black panel just past the right edge; the slide carries it into view together with element
      // 19, drawn over it.
      canvas.drawRect(screen_width, 0, 5 * screen_width / 3.0f, screen_height, paint);
      
      if (elements[19] != null && !elements[19].isRecycled())
        canvas.drawBitmap(elements[19], (50 / 1536.0f * screen_height) + screen_width, 0, paint);
      
      // Ends the scene 8 slide.
      canvas.restore();
      
      // scene 9
      
      if (elements[20] != null && !elements[20].isRecycled())
      {
        // Rises from below, 400 ms after 27500 ms; its caption carries the same vertical offset.
        canvas.drawBitmap(elements[20], screen_width - elements[20].getWidth(), screen_height - elements[20].getHeight() - (Math.min(0, (time - SCENE_TIMES[9] - 400) * elements[20].getHeight()) / 200), paint);
        
        lines = activity.fitTextToBox(activity.getString(R.string.intro_line_7), 552.0f * screen_height / 1536.0f, 212.0f * screen_height / 1536.0f, paint);
        
        for (int i = 0; i < lines.length; i++)
          canvas.drawText(lines[i], screen_width - elements[20].getWidth() + (148 / 768.0f * screen_height), 624 / 768.0f * screen_height - (Math.min(0, (time - SCENE_TIMES[9] - 400) * elements[20].getHeight()) / 200) + paint.getTextSize() * (i + 0.61f), paint);
      }
      
      if (elements[21] != null && !elements[21].isRecycled())
      {
        // Enters from the right: 2 widths off at 30000 ms and in place at 30400 ms.
        canvas.drawBitmap(elements[21], screen_width - elements[21].getWidth() - (Math.min(0, (time - SCENE_TIMES[10] - 400) * elements[21].getWidth()) / 200), 0, paint);
        
        lines = activity.fitTextToBox(activity.getString(R.string.intro_line_8), 782.0f * screen_height / 1536.0f, 200.0f * screen_height / 1536.0f, paint);
        
        for (int i = 0; i < lines.length; i++)
          canvas.drawText(lines[i], screen_width - elements[21].getWidth() - (Math.min(0, (time - SCENE_TIMES[10] - 400) * elements[21].getWidth()) / 200) + (16 / 768.0f * screen_height), 201 / 768.0f * screen_height + paint.getTextSize() * (i + 0.61f), paint);
      }
      
      // scene 10
      scale_factor = 1.00f + 0.04f * Math.min(1.0f, (float)(time - SCENE_TIMES[11]) / (float)(SCENE_TIMES[12] - SCENE_TIMES[11]));
      // Scene 10 zooms about the bottom-centre point, from 1.00 to 1.04 between 33000 and 37000
      // ms.
      canvas.save();
      canvas.translate(screen_width / 2.0f, screen_height);
      
      canvas.save();
      canvas.scale(scale_factor, scale_factor);
      
      for (int i = 22; i < 26; i++)
        if (elements[i] != null && !elements[i].isRecycled())
          canvas.drawBitmap(elements[i], -elements[i].getWidth() / 2, -elements[i].getHeight(), paint);
      
      // This second scale compounds the first, so element 26 grows by the square, about 1.0816 at
      // the end, faster than the layers behind it.
      canvas.scale(scale_factor, scale_factor);
      
      if (elements[26] != null && !elements[26].isRecycled())
      {
        canvas.drawBitmap(elements[26], -elements[26].getWidth() / 2, -elements[26].getHeight(), paint);
        
        lines = activity.fitTextToBox(activity.getString(R.string.intro_line_9), 688.0f * screen_height / 1536.0f, 80.0f * screen_height / 1536.0f, paint);
        
        for (int i = 0; i < lines.length; i++)
          canvas.drawText(lines[i], -elements[26].getWidth() / 2 + (48 / 1536.0f * screen_height), -elements[26].getHeight() + (844 / 1536.0f * screen_height) + paint.getTextSize() * (i + 0.61f), paint);
      }
      
      // Drops the zoom but keeps the bottom-centre origin for the bars and scene 11.
      canvas.restore();
      
      // From 37200 ms, a top bar and a bottom bar each grow to 360/1536 of the height over 200 ms,
      // spanning the width around the centred origin.
      if (time > SCENE_TIMES[12] + 200)
      {
        canvas.drawRect(-screen_width / 2.0f, -screen_height, screen_width / 2.0f, (Math.min(1.0f, ((time - SCENE_TIMES[12]) - 200) / 200.0f) * 360 / 1536.0f * screen_height) - screen_height, paint);
        canvas.drawRect(-screen_width / 2.0f,  -(Math.min(1.0f, ((time - SCENE_TIMES[12]) - 200) / 200.0f) * 360 / 1536.0f * screen_height), screen_width / 2.0f, 0, paint);
      }
      
      // scene 11
      
      if (elements[27] != null && !elements[27].isRecycled())
      {
        // Drawn after the bars, so it covers them where they overlap. x adds a slow drift of (time
        // - 37000) * width / 90000, a fifteenth of its width by 43000 ms, and a slide from 3
        // screen widths left at 37000 ms to 0 at 37600 ms.
        canvas.drawBitmap(elements[27], -elements[27].getWidth() / 2 + ((time - SCENE_TIMES[12]) * elements[27].getWidth()) / 90000 + (Math.min(0, (time - SCENE_TIMES[12] - 600)) * screen_width) / 200.0f, -elements[27].getHeight(), paint);
        
        lines = activity.fitTextToBox(activity.getString(R.string.intro_line_10), 600.0f * screen_height / 1536.0f, 120.0f * screen_height / 1536.0f, paint);
        
        for (int i = 0; i < lines.length; i++)
          canvas.drawText(lines[i], -elements[27].getWidth() / 2 + ((time - SCENE_TIMES[12]) * elements[27].getWidth()) / 90000 + (Math.min(0, (time - SCENE_TIMES[12] - 600)) * screen_width) / 200.0f + (1285 / 1536.0f * screen_height), -elements[27].getHeight() + (152 / 1536.0f * screen_height) + paint.getTextSize() * (i + 0.61f), paint);
      }
          
      // Ends the bottom-centre translate.
      canvas.restore();
      
      
      
      // Back to the unscaled canvas, so the fade below is sized in device pixels.
      canvas.restore();
      
      // scene 12 - fade to black
      
      if (time > SCENE_TIMES[13] - 1000)
      {
        // alpha is (time - 42000) / 2, for example 100 at 42200 ms and 250 at 42500 ms, then fully
        // opaque for the final 500 ms.
        if (time > SCENE_TIMES[13] - 500)
          paint.setAlpha(255);
        else
          paint.setAlpha((int)((time - SCENE_TIMES[13] + 1000) / 2));
        
        // Covers the whole canvas with a 2-pixel margin past the far edges.
        canvas.drawRect(0, 0, canvas.getWidth() + 2, canvas.getHeight() + 2, paint);
        // Restored so the next frame starts opaque.
        paint.setAlpha(255);
      }
      
      
      // Cleared before the deferred destroy so that destroy recycles instead of deferring again.
      indraw = false;
      
      if (isdestroy)
        destroy();
      
      // Past the last scene time, the return skips invalidate, so the redraw loop stops and
      // onIntroComplete takes over.
      if (System.currentTimeMillis() > start_time + SCENE_TIMES[SCENE_TIMES.length - 1])
      {
        activity.getSounds().playMusic(R.raw.opening_menus);
        activity.onIntroComplete();
        return;
      }
      
      // The animation is driven by requesting the next frame at once.
      invalidate();
    }
    else
      postInvalidateDelayed(100);
  }
  
  /**
   * Any touch redraws. Returning true for every action but ACTION_UP keeps the gesture's later
   * events coming to this view.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    boolean ret = true;
    
    int action = event.getAction();
    
    invalidate();
    
    switch (action)
    {
      case MotionEvent.ACTION_UP:
      {
        ret = false;
        
        if (activity.getSharedPref().getBoolean("tutorial_1", false))
        {
          // Skipping needs the tutorial_1 preference; start_time is set back to the current
          // scene's start before control is handed over.
          start_time = System.currentTimeMillis() - SCENE_TIMES[scene_index];
          
          activity.getSounds().playMusic(R.raw.opening_menus);
          activity.onIntroComplete();
        }
      } break;
    }
    
    return ret;
  }
}
