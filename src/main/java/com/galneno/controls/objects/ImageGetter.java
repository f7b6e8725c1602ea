package com.galneno.controls.objects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;

import com.galneno.controls.statics.Bitmaps;
import com.galneno.controls.statics.ErrorHandler;

import java.io.InputStream;
import java.net.URL;

/**
 * <pre>
 * Imagegetter for usage in Html.fromHtml
 * </pre>
 */
public class ImageGetter implements Html.ImageGetter{
 
	/**
	 * Blocking fetch on the calling thread. Any failure yields null.
	 */
	@Override
	public Drawable getDrawable(String source) {
        Bitmap bitmap = null;
        InputStream inputStream = null;
        
        try{

            // streams
            URL url = new URL(source);
            // openStream, not getContent: on a JVM, getContent answers an image with an ImageProducer
            inputStream = url.openStream();
            
            // create bitmap
            bitmap = BitmapFactory.decodeStream(inputStream, null, null);          
 
        } catch (Exception ex) {
            bitmap = null;
            // If PrintError itself throws, this returns without closing the stream.
            try {ErrorHandler.PrintError(ex);} catch (Exception e) {return null;}
        }
        
        // close stream
        if(inputStream != null){
        	try {inputStream.close();} catch (Exception e) {}
        }
        if(bitmap == null)
        	return null;

        // create drawable from bitmap
        try{
    		Drawable d = new BitmapDrawable(bitmap);
    		// Drawable bounds start empty, so without this the span would draw nothing.
    		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
    		return d;
        }catch(Exception ex){}

        // if error -> recycle bitmap
    	try{
	        // manipulate performance
	        if((Bitmaps.allow_recycle) && (bitmap != null) && (!bitmap.isRecycled())){
	        	bitmap.recycle();
	        }
        
    	}catch(Exception ex){}
        return null;
    }   
}
