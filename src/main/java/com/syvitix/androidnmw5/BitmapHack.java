/*
 * Shifts bitmap pixel memory in and out of the Dalvik VM's external-allocation accounting.
 * hackBitmap reports a bitmap's byte size as freed and records the bitmap in a shared static list.
 * unhackBitmap reports the same size as allocated again and drops it from the list, so the two
 * calls pair up per bitmap. The nested VMRuntimeHack looks up the VMRuntime methods by reflection
 * once, when the class loads. If any lookup fails, its calls do nothing and return false.
 */
package com.syvitix.androidnmw5;

import android.graphics.Bitmap;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class BitmapHack {

	private static final BitmapHack.VMRuntimeHack runtime = new VMRuntimeHack();
	/**
	 * Bitmaps currently reported as freed; the contains checks stop a bitmap from being counted
	 * twice in either direction, at the cost of a linear scan.
	 */
	private static ArrayList<Bitmap> hackedBitmaps = new ArrayList<>();

	public static void hackBitmap(Bitmap bmp)
	{
		if (!hackedBitmaps.contains(bmp))
		{
			// Size is row bytes times height, e.g. a 100-pixel-wide ARGB_8888 bitmap has 400 row
			// bytes, so 50 rows report 20000. The boolean result is ignored, so the bitmap is
			// listed even if nothing was tracked.
			runtime.trackFree(bmp.getRowBytes() * bmp.getHeight());
			hackedBitmaps.add(bmp);
		}
	}

	public static void unhackBitmap(Bitmap bmp)
	{
		if (hackedBitmaps.contains(bmp))
		{
			// The size is recomputed from the bitmap's current dimensions, so it matches the
			// earlier free only if the bitmap has not changed size.
			runtime.trackAlloc(bmp.getRowBytes() * bmp.getHeight());
			hackedBitmaps.remove(bmp);
		}
	}

	public static void unhackList(List<Bitmap> bmps)
	{
		for (Bitmap bmp:bmps)
			unhackBitmap(bmp);
	}
	
	static class VMRuntimeHack {
	    private Object runtime = null;
	    private Method trackAllocation = null;
	    private Method trackFree = null;

	    public VMRuntimeHack() {
	        boolean res = false;
	        try {
	            Class<?> cl = Class.forName("dalvik.system.VMRuntime");
	            Method getRt = cl.getMethod("getRuntime", new Class[0]);
	            this.runtime = getRt.invoke(null, new Object[0]);
	            this.trackAllocation = cl.getMethod("trackExternalAllocation", new Class[] { Long.TYPE });
	            this.trackFree = cl.getMethod("trackExternalFree", new Class[] { Long.TYPE });
	            res = true;
	        }
	        catch (ClassNotFoundException e) {
	        }
	        catch (SecurityException e) {
	        }
	        catch (NoSuchMethodException e) {
	        }
	        catch (IllegalArgumentException e) {
	        }
	        catch (IllegalAccessException e) {
	        }
	        catch (InvocationTargetException e) {
	        }

	        // On any lookup failure all three fields are reset, so trackAlloc and trackFree see a
	        // null runtime and return false.
	        if (!res) {
				Log.i("vk", "VMRuntime hack does not work!");
	            this.runtime = null;
	            this.trackAllocation = null;
	            this.trackFree = null;
	        }
	    }

	    public boolean trackAlloc(long size) {
	        if (this.runtime == null) {
	            return false;
	        }
	        boolean res = false;
	        try {
	            Object result = this.trackAllocation.invoke(this.runtime, new Object[] { Long.valueOf(size) });
	            // a non-boolean result counts as success
	            res = !(result instanceof Boolean) || (((Boolean)result).booleanValue());
	        }
	        catch (IllegalArgumentException e) {
	            res = false;
	        }
	        catch (IllegalAccessException e) {
	            res = false;
	        }
	        catch (InvocationTargetException e) {
	            res = false;
	        }
	        return res;
	    }

	    public boolean trackFree(long size) {
	        if (this.runtime == null) {
	            return false;
	        }
	        boolean res = false;
	        try {
	            Object result = this.trackFree.invoke(this.runtime, new Object[] { Long.valueOf(size) });
	            // a non-boolean result counts as success
	            res = !(result instanceof Boolean) || (((Boolean)result).booleanValue());
	        }
	        catch (IllegalArgumentException e) {
	            res = false;
	        }
	        catch (IllegalAccessException e) {
	            res = false;
	        }
	        catch (InvocationTargetException e) {
	            res = false;
	        }
	        return res;
	    }
	}
}
