/*
 * Keeps one shared cache that maps serial-number strings to reference-counted bitmap holders. A
 * new holder starts with count 1 for the cache itself; getBitmapFromMem adds 1 per caller and
 * releaseBitmapFromMem subtracts 1, recycling the bitmap when the count reaches 0. Replacing an
 * entry releases only the cache's reference, so the old bitmap survives while callers still hold
 * it. imgCacheDestory releases every entry and drops the instance, so the next createCache builds
 * a new one.
 */
package com.pridero.ehome;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class ImageCache {

	static ImageCache ic = null;

	private Map<String,Object> mMemoryCache = new HashMap<String,Object>(); //存放 sn 和 图像引用对象

	String TAG = "引用计数";
	
	private ImageCache() {
		
	}
	
	public static ImageCache createCache() {
		if(ic == null) {
			ic = new ImageCache();
		}
		return ic;
	}
	
	// 加入一个图片到cache里面
    public BitmapRefenceObject addBitmapToCache(String sn, Bitmap bitmap) {
		return replaceBitmapFromMem(sn, bitmap);
    }

	
    // 从cache里面读取一个图片，相应的图片引用计数自增1
	public BitmapRefenceObject getBitmapFromMem(String sn){ 
		// Returns null for a missing key or a recycled bitmap. A non-null result has been counted,
		// so the caller must hand it back to releaseBitmapFromMem.
		BitmapRefenceObject temp_bitmap_obj = null;  
		if(mMemoryCache != null) {
			temp_bitmap_obj = (BitmapRefenceObject)mMemoryCache.get(sn);	

			// 查询到了
			if(temp_bitmap_obj != null && temp_bitmap_obj.bitmap != null && 
				temp_bitmap_obj.bitmap.isRecycled() == false) {
				temp_bitmap_obj.refence ++;
				return temp_bitmap_obj;
			} 
		} 
		
		return null;
	}

    /**
     * Compares by identity, letting a holder of an older object tell whether the cache has since
     * replaced it.
     */
    public boolean isSameBitmapObj(String sn, BitmapRefenceObject tobj) {
		BitmapRefenceObject temp_bitmap_obj = null;  
		if(mMemoryCache != null && sn != null && tobj != null) {
			temp_bitmap_obj = (BitmapRefenceObject)mMemoryCache.get(sn);	
			if(temp_bitmap_obj == tobj) {
				return true;
			}
		}
		return false;
    }

 	// 从Cache中获取相应的Bitmap对象，如果找到之后，便调用其releaseBitmapFromMem
 	// 方法
    public BitmapRefenceObject replaceBitmapFromMem(String sn, Bitmap bmp){
   	 BitmapRefenceObject temp_bitmap_obj = null;  
         	
   	 // 首先查看一下cache中有没有，有则移除并释放，再放入新的图片
    if(mMemoryCache == null) {
   	 mMemoryCache = new HashMap<String, Object>();
   	 if(mMemoryCache == null) {
   		return temp_bitmap_obj; 
   	 }	
    }

   	 temp_bitmap_obj = (BitmapRefenceObject)mMemoryCache.get(sn);	
   		
    	 // 查询到了才做处理
       if(temp_bitmap_obj != null) {
    	   mMemoryCache.remove(sn);
      	   releaseBitmapFromMem(temp_bitmap_obj);
   	 }
   	 
    	// The old entry has already been removed at this point, so passing a null or recycled
    	// bitmap clears the key and returns null.
    	if(sn == null || bmp == null || bmp.isRecycled() == true) {
   		 return null;
   	 }
   	 
   	 temp_bitmap_obj = new BitmapRefenceObject();
   	 temp_bitmap_obj.bitmap = bmp;
   	 temp_bitmap_obj.sn = sn;   	 
   	 mMemoryCache.put(sn, temp_bitmap_obj);
   	 
   	 return temp_bitmap_obj;
    }
     
    // 清除该图片的引用计数 如果图片引用数为0，则将不再使用它
    public void releaseBitmapFromMem(BitmapRefenceObject bitmapObj) {
   	 if(bitmapObj == null) {
   		 return;
   	 }
   	 
   	 bitmapObj.refence--;
   	 // Example: created at 1, then two gets bring it to 3, and three releases bring it to 0 and
   	 // recycle the bitmap. Resetting to 0 stops extra releases from driving the count further
   	 // negative.
   	 if(bitmapObj.refence <= 0) {
   		 if(bitmapObj.bitmap != null && bitmapObj.bitmap.isRecycled() == false) {
   			bitmapObj.bitmap.recycle(); 
   		 }
   		 bitmapObj.bitmap = null;
   		 bitmapObj.refence = 0;
   	 }
   	 
   	 return;
    }
     
         // 释放cache中所有图片的引用
    public void releaseAll() {
		new HashSet<String>();
		
		// Each entry's cache reference is released, then the map is emptied.
		for (String key : mMemoryCache.keySet()) {
			BitmapRefenceObject temp_bitmap = (BitmapRefenceObject)mMemoryCache.get(key);
			this.releaseBitmapFromMem(temp_bitmap);
		}
		mMemoryCache.clear();
		
		}	
        // 引用对象
	   public class BitmapRefenceObject {
		   public String sn;
		   public int refence;
		   public Bitmap bitmap;
		   BitmapRefenceObject(){
			   refence = 1;
			   bitmap = null;
		   }
	   }
	     
		


		/*
		 * 根据path返回相应的bitmap  直接调用decodeBitmap方法
		 */
		public void getBitmapFromPath(String path,String sn) {
			// A failed decode yields null, which replaceBitmapFromMem treats as a request to
			// remove the key.
			addBitmapToCache(sn,decodeBitmap(path,170,170)); //把获取下来的图片缓存到内存
		}
		
		/*
		 * 产生bitmap  
		 * 参数 filepath：filename
		 * 参数 width：width
		 * 参数 height：height
		 */
		  private synchronized Bitmap decodeBitmap(String filepath, int width, int height)
		  {
		      BitmapFactory.Options options = new BitmapFactory.Options();
		      String SDPath =Environment.getExternalStorageDirectory().getPath();
		      // With 2, each dimension is halved, so an 800x600 file decodes to 400x300. The path
		      // is resolved against the external storage root.
		      options.inSampleSize = 2; //抽样率，图片的大小是位图的n^2分之一
		      return BitmapFactory.decodeFile(SDPath+"/"+filepath,options);
		  }
		  
		  /*
		   * 内存销毁
		   */
		  public void imgCacheDestory() {
			  if(mMemoryCache != null) this.releaseAll();
			  mMemoryCache = null;
			  // Clearing the static reference makes the next createCache call build a new instance
			  // instead of returning this one, whose map is now null.
			  ic = null;
			  System.gc();  
		  }
}
