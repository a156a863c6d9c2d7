/*
 * Hosts a translucent GL scene drawn over an optional live camera preview, with an ad banner, and
 * links it to native code through nativeDoLiveBG and nativeButton. A Runnable posted after
 * onResume, re-posted every second and removed in onPause drives most of the work. It saves a
 * composite once both photo and glImage exist, reports the camera state to native code, and turns
 * a nonzero cbValue into one action. Those actions move the ad, start, stop or flip the camera, or
 * take a photo. takePhoto fills photo asynchronously, savePhoto merges it with glImage into a
 * JPEG, and onActivityResult stores a picked image as bgimage.png.
 */
package com.lorvitix.snowfree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.PreviewCallback;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Useless extends Activity {
	public DemoGLSurfaceView mGLView;
	  static { 
		  // The native library must load before any native method in this class runs, so it is
		  // loaded when the class initialises.
		  System.loadLibrary("useless"); 
	  }	  
	  private AdView adView;
	  static final String MY_AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	  public Bitmap photo;
	  /**
	   * Set from the result of compressing the picked background image in onActivityResult; true
	   * only when that PNG compress call succeeded.
	   */
	  Boolean imageSaved = false;
	  
	public CameraLayer mPreview = null;
	RelativeLayout layout;
	
	

	
	/**
	 * Builds the view stack in z order. The camera preview goes first, using the back camera. The
	 * GL view sits above it with a translucent surface and media-overlay Z order so the preview
	 * shows through. The ad banner is centred at the bottom.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layout = new RelativeLayout(this);
        mGLView = new DemoGLSurfaceView(this);
        mGLView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        mGLView.setZOrderMediaOverlay(true);
        adView = new AdView(this, AdSize.BANNER, MY_AD_UNIT_ID);
        adView.loadAd(new AdRequest());
        mPreview = new CameraLayer(this, false);
		layout.addView(mPreview, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(mGLView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
        RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layout.addView(adView, adParams);
        setContentView(layout); 
	}
private final int SHOW_ADS = 1;
private final int HIDE_ADS = 0;
/**
 * Ad visibility changes go through this handler so they run on the thread that created the
 * activity. HIDE_ADS (0) hides the banner with GONE, SHOW_ADS (1) shows it, and other codes are
 * ignored.
 */
protected Handler handler = new Handler() {
    public void handleMessage(Message msg) {
          switch(msg.what) {
          case HIDE_ADS:
             adView.setVisibility(View.GONE);
             break;
          case SHOW_ADS:
             adView.setVisibility(View.VISIBLE);
             break;
          }
       }
    };
    
public void showAd(boolean on)
{
	if (on) {
		handler.sendEmptyMessage(SHOW_ADS);
	}
	else
		handler.sendEmptyMessage(HIDE_ADS);
}
        
/**
 * Position 0 pins the banner to the bottom and any other value to the top, keeping it centred
 * horizontally. The new params replace the old ones, so the previous vertical rule does not
 * linger.
 */
public void rotateAd(int position)
{
	RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	if (position == 0)
		adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	else
		adParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
	layout.updateViewLayout(adView, adParams);
}        

/**
 * Rebuilds the whole layout rather than adding to it. An existing mPreview is reused, so front
 * only takes effect after stopCamera has cleared it. A new GL view and ad are created each time;
 * the ad is added without params, so rotateAd(0) then places it at the bottom. Native code is told
 * whether the live camera faces front.
 */
public void startCamera(Boolean front)
{
	layout.removeAllViews();
	if (mPreview == null)
		mPreview = new CameraLayer(this, front);
	layout.addView(mPreview, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
	mGLView = new DemoGLSurfaceView(this);
	mGLView.setZOrderMediaOverlay(true);
	layout.addView(mGLView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
	mGLView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
	adView = new AdView(this, AdSize.BANNER, MY_AD_UNIT_ID);
	adView.loadAd(new AdRequest());
	layout.addView(adView);
	rotateAd(0);
	this.cameraOn = true;
	nativeDoLiveBG(true, mPreview.frontCamera);
}

/**
 * Only the preview is removed; the GL view and ad stay. Clearing mPreview lets the next
 * startCamera build a preview for another camera and makes the loop report a stopped camera.
 */
public void stopCamera()
{
	layout.removeView(mPreview);
	mPreview = null;
	this.cameraOn = false;
	nativeDoLiveBG(false, false);
}

/**
 * Does nothing unless a preview, its camera and glImage all exist. The next preview frame arrives
 * as NV21 bytes and is compressed to a JPEG at quality 50. It is decoded into photo and, if wider
 * than tall, rotated 90 degrees, so a 640x480 frame becomes 480x640. The loop saves it once it
 * appears.
 */
public void takePhoto()
{
	if (mPreview != null)
	{
		if (mPreview.mCamera != null) {
			if (this.glImage != null)
			{
				Toast.makeText(getApplicationContext(), "Saving Image...", Toast.LENGTH_LONG).show();				
		    	mPreview.mCamera.setOneShotPreviewCallback(new PreviewCallback() {
		    	    public void onPreviewFrame(byte[] data, Camera camera) {
		    	    	int w = camera.getParameters().getPreviewSize().width;
		    	    	int h = camera.getParameters().getPreviewSize().height;
		    	    	Rect rect = new Rect(0, 0, w, h);
		    	    	ByteArrayOutputStream out = new ByteArrayOutputStream();
		    	    	YuvImage yuv = new YuvImage(data, ImageFormat.NV21, w, h, null);
		    	    	yuv.compressToJpeg(rect, 50, out);
		    	    	byte[] imageBytes = out.toByteArray();
		    	    	photo = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
		    	    	if (photo.getWidth() > photo.getHeight())
		    	    	{
		    	    		Matrix mtx = new Matrix();
		    	    		mtx.postRotate(90);
		    	    		// Rotating Bitmap
		    	    		photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), mtx, true);    	    		
		    	    	}
		    	    }
		    	});
			}	
		}
	}

}

/**
 * Draws photo at its own size and stretches glImage over it, so a 480x640 photo and a 720x1280
 * overlay give a 480x640 result. That result is written as a JPEG at quality 99, named with the
 * current time, under the public Pictures folder.
 */
public void savePhoto()
{
		File path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		File file = new File(path,"SnowStorm_"+timeStamp+".jpg");
		try {
			OutputStream fout = null;
			int photoWidth = photo.getWidth();
			int photoHeight = photo.getHeight();
			int glWidth = this.glImage.getWidth();
			int glHeight = this.glImage.getHeight();
			Bitmap finalImage = Bitmap.createBitmap(photoWidth, photoHeight, Bitmap.Config.ARGB_8888);
			Canvas imageCanvas = new Canvas(finalImage);
			imageCanvas.drawBitmap(photo, 0f, 0f, null);
			imageCanvas.drawBitmap(this.glImage, new Rect(0,0,glWidth,glHeight), new Rect(0,0,photoWidth,photoHeight), null);     
			// The folder must exist before the stream is opened, or the open fails with
			// FileNotFoundException.
			path.mkdirs();
			try {
				fout = new FileOutputStream(file);
				finalImage.compress(Bitmap.CompressFormat.JPEG, 99, fout);
				fout.flush();
				fout.close();
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}

			// Both bitmaps are recycled and cleared even if the file could not be opened, so the
			// loop's photo-and-glImage check does not save the same pair again.
			photo.recycle();
			photo = null;
			glImage.recycle();
			glImage = null;
			String[] paths = new String[] {file.toString()};
			// Tell the media scanner about the new file so that it is
			// immediately available to the user.
			MediaScannerConnection.scanFile(this, paths, null,
			new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String path, Uri uri) {
						Log.i("ExternalStorage", "Scanned " + path + ":");
						Log.i("ExternalStorage", "-> uri=" + uri);
					}
			});
	} catch (IOException e) {
	    Log.w("ExternalStorage", "Error writing " + file, e);
	}
	
}

   private static native void nativeDoLiveBG(boolean cameraOn, boolean frontCamera);
   
   /**
    * Command code checked by the loop once a second. After any nonzero value the loop resets it to
    * 0, including codes that match no case.
    */
   public int cbValue = 0;
   
   public Bitmap glImage = null;
   Bitmap bgImage;
   private static native void nativeButton(int w);

   /**
    * Sleeps four seconds in the background and returns true; the pre and post hooks do nothing.
    */
   public class ProgressTask extends AsyncTask<Context,Integer,Boolean>{
        @Override
        protected void onPreExecute() {
        }
  
        @Override
        protected void onPostExecute(Boolean result) {
        }
  
        @Override
        protected Boolean doInBackground(Context... contexts) {
             try {
                 Thread.sleep(4000);
            } catch (InterruptedException e) {
                 e.printStackTrace();
            }
             
             return true;
        }
  
        }
   
   Handler checkLoop = new Handler();
   /**
    * Re-posts itself before handling cbValue, so the one-second cadence holds while actions run. A
    * pending photo is saved first. Native code then gets the current state: cameraOn and the
    * preview's camera side, or false and false when there is no preview.
    */
   Runnable run = new Runnable() {
     public void run() {

       if (photo != null && glImage != null)
       {
          savePhoto();
       }   
	
	   if (mPreview != null)
	   {
		   nativeDoLiveBG(cameraOn, mPreview.frontCamera);
	   } else {
		   nativeDoLiveBG(false, false);		   
	   }
       
       checkLoop.postDelayed(this, 1000);  

       if (cbValue > 0){
    	   switch (cbValue) {
	       case 3:
	    	   rotateAd(0);
	    	  break;
	       case 4:
	    	   rotateAd(1);
	    	  break;
           case 6:
            	startCamera(false);
            	break;
           case 7:
        	    stopCamera();
           	break;
           case 8:
           	   takePhoto();
          	break;
           case 9:
        	   mGLView.switchToLowRes();
          	break;
           // Flips the camera. It takes the side from the live preview, or keeps the last stored
           // value when there is none, then stops, toggles and restarts. Because stopCamera clears
           // mPreview, startCamera builds a preview for the new side.
           case 11:
        	   if (mPreview != null)
        	   {
        		   frontCamera = mPreview.frontCamera;
        	   }
        	   stopCamera();
        	   frontCamera = frontCamera? false : true;
        	   startCamera(frontCamera);
       	  break;
    	   }
           cbValue = 0;
       } 
     }
   };
   
	
	public Boolean cameraOn = false;
	public Boolean frontCamera = false;
	
	/**
	 * Removing the callback stops the loop from touching views or native state while paused;
	 * onResume starts it again after 500 ms.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mGLView.onPause();
		checkLoop.removeCallbacks(run);

	}

	@Override
	protected void onResume() {
		super.onResume();
		mGLView.onResume();
	    checkLoop.postDelayed(run, 500);
	}
	
	/**
	 * Returns the orientation column for the image, or -1 when the query yields anything but
	 * exactly one row.
	 */
	public static int getOrientation(Context context, Uri photoUri) {
	    Cursor cursor = context.getContentResolver().query(photoUri,
	            new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);

	    if (cursor.getCount() != 1) {
	        cursor.close();
	        return -1;
	    }

	    cursor.moveToFirst();
	    int orientation = cursor.getInt(0);
	    cursor.close();
	    return orientation;
	}
	/**
	 * Reads only the bounds first, then settles the final sides from the orientation. If the
	 * rotated image exceeds 1200 pixels on a side, it is decoded with a sample size from the
	 * larger ratio, truncated. For example, 4000x3000 at 90 degrees gives 3000x4000, ratios 2.5
	 * and 3.33, so sample size 3. The result is rotated by the orientation; -1 leaves it as
	 * decoded.
	 */
	public static Bitmap getCorrectlyOrientedImage(Context context, Uri photoUri) throws IOException {
	    InputStream is = context.getContentResolver().openInputStream(photoUri);
	    BitmapFactory.Options dbo = new BitmapFactory.Options();
	    dbo.inJustDecodeBounds = true;
	    BitmapFactory.decodeStream(is, null, dbo);
	    is.close();

	    int rotatedWidth, rotatedHeight;
	    int orientation = getOrientation(context, photoUri);
	    Log.i("width", Integer.toString( dbo.outWidth));
	    Log.i("height", Integer.toString( dbo.outHeight));
	    Log.i("orient", Integer.toString( orientation));
	    // With orientation 0, a landscape image becomes 90 and its sides are swapped.
	    if (orientation == 0 && dbo.outWidth > dbo.outHeight)
	    	orientation = orientation + 90;
	    if (orientation == 90 || orientation == 270) {
	        rotatedWidth = dbo.outHeight;
	        rotatedHeight = dbo.outWidth;
	    } else {
	        rotatedWidth = dbo.outWidth;
	        rotatedHeight = dbo.outHeight;
	    }

	    Bitmap srcBitmap;
	    is = context.getContentResolver().openInputStream(photoUri);
	    if (rotatedWidth > 1200 || rotatedHeight > 1200) {
	        float widthRatio = ((float) rotatedWidth) / 1200;
	        float heightRatio = ((float) rotatedHeight) / 1200;
	        float maxRatio = Math.max(widthRatio, heightRatio);

	        // Decode a downsampled bitmap from the stream
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inSampleSize = (int) maxRatio;
	        srcBitmap = BitmapFactory.decodeStream(is, null, options);
	    } else {
	        srcBitmap = BitmapFactory.decodeStream(is);
	    }
	    is.close();

	    // Rotate when a positive orientation is left.
	    if (orientation > 0) {
	        Matrix matrix = new Matrix();
	        matrix.postRotate(orientation);

	        srcBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(),
	                srcBitmap.getHeight(), matrix, true);
	    }

	    return srcBitmap;
	}
/**
 * Request code 1 loads the picked image and scales it to 1024x1024 without keeping its aspect
 * ratio. It saves the result as bgimage.png in the app's files folder. A cancelled pick deletes
 * that file; other request codes with an OK result only log the path.
 */
@Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageData) {
        if (resultCode == RESULT_OK) {
        	// A picked image may have no file path; then its EXIF orientation is not logged.
        	String path = getRealPathFromURI(imageData.getData());
        	Log.i("photo", String.valueOf(path));
        	if (requestCode == 1) {
                Toast.makeText(getApplicationContext(), "Loading...", Toast.LENGTH_LONG).show();
                Bitmap b;
				try {
					b = getCorrectlyOrientedImage(this, imageData.getData());
					if (b == null)
					{
						Log.e("image", "no image data");
						return;
					}
					// EXIF orientation is only logged here; the rotation actually applied comes
					// from getCorrectlyOrientedImage.
					if (path != null) {
						ExifInterface exif = new ExifInterface(path);
						int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
						Log.i("orientation", Integer.toString(orientation));
					}

			        bgImage = Bitmap.createScaledBitmap(b, 1024, 1024, true);  
	        		FileOutputStream fos = new FileOutputStream(new File(this.getFilesDir(),"bgimage.png"));	        		
	        		this.imageSaved = bgImage.compress(Bitmap.CompressFormat.PNG, 90, fos);
	        		fos.flush();
	        		fos.close();   
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
                
        	}
        } else if (resultCode == RESULT_CANCELED)
        {
    		deleteFile("bgimage.png");
        }
        super.onActivityResult(requestCode, resultCode, imageData);
	}
     
	/**
	 * Asks the content resolver for the DATA column and reads it from the first row.
	 */
	public String getRealPathFromURI(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String path = cursor.getString(column_index);
        cursor.close();
        return path;
    }
/**
 * Only the menu key is handled: it calls nativeButton and consumes the event, while every other
 * key goes to the default handling. key starts as KEYCODE_SEARCH but is reset to 0 on the menu
 * path, so nativeButton only ever receives 0 here.
 */
@Override
   public boolean onKeyUp(int kcode, KeyEvent event)
   {
		int key = KeyEvent.KEYCODE_SEARCH;
		if (kcode == KeyEvent.KEYCODE_MENU)
			key = 0;
		boolean ret;
		switch (kcode)
		{
		case KeyEvent.KEYCODE_MENU:
			nativeButton(key);
			ret = true;
			break;
		default:
			ret = super.onKeyUp(kcode, event);
		}
		return ret;
	}

	
}
