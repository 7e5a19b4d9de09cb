/*
 * Reads a texture-atlas property list and makes one Sprite per frame entry, keyed by lowercase
 * part name, then builds the named SkeletonAnimations. The SAX handler counts dict depth inside
 * the "frames" section to tell part names (keys at depth 1) from part properties (depth 2). The
 * frame rect string becomes a Sprite, and a later "size" string sets the source scale of every
 * sprite made so far. Animations are created only after parsing, so the part map is filled by the
 * time they are built. The bitmap itself is loaded and released separately through the activity's
 * asset loader.
 */
package com.veldatro.ben10alienrun.graphics;

import android.graphics.Bitmap;
import android.util.Log;

import com.veldatro.ben10alienrun.activities.MainActivity;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class SkeletonSheet {//skeletal spritesheet, handle multiple animations of the same texture
	private int global_x_offset;
	private int global_y_offset;
	private MainActivity activity;
	private HashMap<String, Sprite> part_hash;
	private HashMap<String, SkeletonAnimation> animation_hash;
	private int resource;
	private String handle;
	private SkeletonSheet mysheet = this;
	private boolean loaded = false;
	public SkeletonSheet(MainActivity context, String _handle, int png, int plist, String[] animations, String[] parts_order, int x_offset, int y_offset, float scale){
		activity = context;
		handle = _handle;
		global_x_offset = x_offset;
		global_y_offset = y_offset;
		part_hash = new HashMap<String, Sprite>();
		animation_hash = new HashMap<String, SkeletonAnimation>();
		resource = png;
		DefaultHandler plist_handler = new DefaultHandler(){//parse plist from raw resource
			List<Sprite> modlist = new LinkedList<Sprite>();
			private boolean inframes = false;
			private boolean insize = false;
			private String cstr;
			private int dcount = 0;
			private int[] frame;
			private int keycount;
			private String next_part;
			@Override
		    public void startElement(String uri, String localname, String qname, Attributes attributes){
		        cstr = "";
		        if(localname != "key"){
		        	// Depth is counted only once the "frames" key has been seen.
		        	if(localname == "dict" ){//subtypes will have values on depth 1, sprite types will have them on depth 2
		        		if(inframes)dcount++;
		        		// Each part's property dict restarts the key count.
		        		if(dcount == 2){keycount = 0;}
		        	}
			    }
		    }
		    public void endElement(String uri, String localname, String qname){
		    	if(localname == "key"){
		    		// keycount 1 means the next string is the first property's value, the frame
		    		// rect.
		    		if(dcount == 2)keycount++;//value follows the key
		    		else if(dcount == 1)next_part = cstr.substring(cstr.lastIndexOf("_")+1, cstr.indexOf("."));//spritepart name
		    		else if(cstr.equalsIgnoreCase("frames"))inframes = true;
		    		else if(cstr.equalsIgnoreCase("size"))insize = true;
		    	}
		    	else if(localname == "dict"){
		    		if(inframes)dcount--;
		    		// Closing back to depth 0 ends the frames section.
		    		if(dcount == 0)inframes = false;
		    	}
		    	else if(localname == "string"){
		    		if(inframes){
		    			switch(keycount){//case 1: frame
		    				case 1:
		    					// Example: "{{2,4},{30,40}}" is trimmed to "2,4},{30,40", split
		    					// into "2", "4}", "{30", "40", and then cleaned to 2, 4, 30, 40.
		    					String[] ssp = cstr.substring(2, cstr.length() - 2).split(",");
		    					ssp[1] = ssp[1].substring(0, ssp[1].length() - 1);
		    					ssp[2] = ssp[2].substring(1);
		    					frame = new int[4];//left, top, width, height
		    					for(int i = 0; i < 4; i ++){
		    						frame[i] = Integer.parseInt(ssp[i]);
		    					}
		    					Sprite sprite = new Sprite(activity.getAssetLoader(), frame, resource);
		    					if(next_part.equalsIgnoreCase("circle1")){
		    						Log.d("dtw8","works");
		    					}
		    					part_hash.put(next_part.toLowerCase(Locale.US), sprite);//locale independent key
		    					modlist.add(sprite);
		    					break;
		    			}
		    		}
		    		else if(insize){
		    			// 0.75 divided by the shared decode sample size, e.g. 2 gives 0.375, so
		    			// the rects match the downsampled bitmap.
		    			float wscale = .75f / MainActivity.bfo.inSampleSize;
		    			float hscale = .75f / MainActivity.bfo.inSampleSize;
		    			for(Sprite s : modlist){
		    				s.setSourceScale(wscale, hscale);
		    			}
						insize = false;
		    		}
		    	}
		    }
		    public void characters(char ch[], int start, int length){
		    	// SAX may deliver text in pieces, so the pieces are appended until the element
		    	// ends.
		    	cstr = cstr+String.valueOf(ch).substring(start, start+length);
		    }
		};
		// The stream is closed either way. On any failure the stack trace is logged, and
		// animations not yet added make getAnimation return null.
		try(InputStream in = context.getResources().openRawResource(plist)){
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);//the JDK's parser leaves localName empty otherwise
			SAXParser sax = factory.newSAXParser();
			sax.parse(in, plist_handler);
			for(String animation : animations){
				animation_hash.put(animation, new SkeletonAnimation(this, context, handle+"_"+animation, parts_order, scale));
			}
		}
		catch(Exception e){
			Log.d("dtw4","error parsing spritesheet");
			for(int i=0;i<e.getStackTrace().length;i++){
				Log.d("dtw4",e.getStackTrace()[i].toString());
			}
		}
		mysheet = null;
		handle = null;
	}
	public void load(){
		activity.getAssetLoader().load(resource, 1);
		loaded = true;
	}
	public void preload(){
		activity.getAssetLoader().preload(resource, 1);
	}
	public boolean isLoaded(){
		return loaded;
	}
	public void unload(){
		activity.getAssetLoader().unload(resource);
		loaded = false;
	}
	public int getGlobalOffsetX(){
		return global_x_offset;
	}
	public int getGlobalOffsetY(){
		return global_y_offset;
	}
	public Bitmap getBitmap(){
		return activity.getAssetLoader().get(resource);
	}
	public SkeletonAnimation getAnimation(String key){
		return animation_hash.get(key);    }
	public Sprite getSprite(String key){
		// Lowercasing with Locale.US matches how keys were stored during parsing.
		return part_hash.get(key.toLowerCase(Locale.US));
	}
}
