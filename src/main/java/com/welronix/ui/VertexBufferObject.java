/*
 * Caches GL buffer objects by resource key, uploads their data on first use, and sends pointer and
 * draw calls either through a bound buffer (GL11) or straight from client memory (GL10).
 * createBuffer registers one Pair per key. The Pair weakly holds the live VertexBufferObject and
 * keeps its GL name, provider and target, so an object reclaimed by the garbage collector can be
 * rebuilt around the same GL buffer. Upload happens in realize, which bind or
 * realizeDeferredLoadVBOs calls. flushCache only sets a flag; realizeDeferredLoadVBOs acts on it
 * by deleting buffers whose objects were collected. setGL must run before any bind or pointer
 * call, because those calls use whichever of gl or gl10 it set.
 */
package com.welronix.ui;

import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class VertexBufferObject{
	/**
	 * Maps resource key to Pair; lookup, insert and flush all synchronize on the table itself.
	 */
	private static Hashtable cache = new Hashtable();
	private static boolean flushCacheRequested;
	/**
	 * Objects awaiting upload; realizeDeferredLoadVBOs realizes each whose bufferName is still 0,
	 * then empties the list.
	 */
	private static Vector deferredLoadVBOs = new Vector();
	/**
	 * At most one of gl and gl10 is non-null: gl when buffer objects are enabled and the context
	 * is a GL11, gl10 otherwise.
	 */
	private static GL11 gl;
	private static GL10 gl10;
	private static boolean vboEnabled = true;
	/**
	 * Scratch array for glGenBuffers, shared by every realize call.
	 */
	private static int[] newName = new int[1];
	/**
	 * Running byte total: grows at construction and in realize, shrinks in doFlushCache.
	 */
	private static int vboBytes;
	
	/**
	 * Cache entry that can outlive its VertexBufferObject. isPlaceholder stays true until the
	 * first object is attached, and waiting threads block on this Pair's monitor until then.
	 */
	private static class Pair
	{
		private WeakReference vbo;
		private int bufferName;
		private DataProvider provider;
		private int bindingTarget;
		private int sizeInBytes;
		private boolean isPlaceholder = true;
		
		public Pair()
		{
		}
		
		/**
		 * Synchronized so that two threads finding a cleared reference at once build only one
		 * replacement. The replacement is made from this Pair's stored fields, so it keeps the
		 * same GL buffer name.
		 */
		public synchronized VertexBufferObject getVertexBufferObject()
		{
			VertexBufferObject result = (VertexBufferObject)vbo.get();
			if(result == null)
			{
				result = new VertexBufferObject(this);
				setVertexBufferObject(result);
			}
			
			return result;
		}
		
		public boolean hasVertexBufferObject()
		{
			// Requires a non-placeholder Pair, since vbo is null until setVertexBufferObject runs;
			// doFlushCache checks isPlaceholder first for this reason.
			return vbo.get() != null;
		}
		
		public void setVertexBufferObject(VertexBufferObject vbo)
		{
			this.vbo = new WeakReference(vbo);
			bufferName = vbo.bufferName;
			vbo.pair = this;
			provider = vbo.provider;
			bindingTarget = vbo.bindingTarget;
			sizeInBytes = vbo.sizeInBytes;
			
			// Only the first attach clears the flag and wakes threads blocked in createBuffer or
			// getBufferForKey.
			if(isPlaceholder)
			{
				synchronized(this)
				{
					isPlaceholder = false;
					this.notifyAll();
				}
			}
		}
	}
		
	public static interface DataProvider
	{
		public Buffer getBuffer();
		public int getBufferSize();
		
		/**
		 * Get the number of bytes used by this DataProvider.
		 */
		public int getDataProviderSize();
		public int getUsageHint();
		public void load();
		public void unload();
	}
	
	/**
	 * Keeps its data in a direct, native-order buffer for its whole life, so load and unload have
	 * nothing to do.
	 */
	public static class BufferDataProvider implements DataProvider
	{
		private ByteBuffer myBuffer;
		private int usageHint;
		private int bufferSize;
		
		public BufferDataProvider(ByteBuffer myBuffer, int usageHint)
		{
			this.myBuffer = myBuffer;
			this.usageHint = usageHint;
			this.bufferSize = myBuffer.capacity();
		}
		
		public BufferDataProvider(byte[] data, int usageHint)
		{
			this(data,0,data.length,usageHint);
		}
		
		public BufferDataProvider(byte[] data, int offset, int length, int usageHint)
		{
			this.usageHint = usageHint;
			this.bufferSize = length;
			this.myBuffer = ByteBuffer.allocateDirect(bufferSize).order(ByteOrder.nativeOrder());
			// put advances the position, so rewind resets it to 0 before the buffer is read by
			// glBufferData.
			myBuffer.put(data,offset,length).rewind();
		}

		public BufferDataProvider(float[] data, int usageHint)
		{
			this(data,0,data.length,usageHint);
		}


		public BufferDataProvider(float[] data, int offset, int length, int usageHint)
		{
			this.usageHint = usageHint;
			// Size is in bytes, e.g. 6 floats give 24 bytes. Writing through the float view leaves
			// the byte buffer's own position at 0, so no rewind is needed.
			this.bufferSize = length * 4;
			this.myBuffer = ByteBuffer.allocateDirect(bufferSize).order(ByteOrder.nativeOrder());
			myBuffer.asFloatBuffer().put(data,offset,length);
		}

		public BufferDataProvider(short[] data, int usageHint)
		{
			this(data,0,data.length,usageHint);
		}
		
		public BufferDataProvider(short[] data, int offset, int length, int usageHint)
		{
			this.usageHint = usageHint;
			// Two bytes per short, e.g. 3 indices give 6 bytes; as with floats, the view put
			// leaves the position at 0.
			this.bufferSize = length * 2;
			this.myBuffer = ByteBuffer.allocateDirect(bufferSize).order(ByteOrder.nativeOrder());
			
			myBuffer.asShortBuffer().put(data,offset,length);
		}

		public Buffer getBuffer()
		{
			return myBuffer;
		}

		public int getBufferSize()
		{
			return bufferSize;
		}
		
		public int getDataProviderSize()
		{
			return getBufferSize();
		}
		
		public int getUsageHint()
		{
			return usageHint;
		}

		public void load()
		{
		}
		
		public void unload()
		{
		}
	}
	
	private DataProvider provider;
	private Pair pair;
	/**
	 * 0 means no GL buffer yet; bind and realizeDeferredLoadVBOs treat it as the signal to call
	 * realize.
	 */
	private int bufferName;
	private int bindingTarget;
	private int sizeInBytes;
	
	/**
	 * Rebuilds an object from a Pair's saved state after the weakly held original has been
	 * collected.
	 */
	public VertexBufferObject(Pair p)
	{
		this.bindingTarget = p.bindingTarget;
		this.bufferName = p.bufferName;
		this.sizeInBytes = p.sizeInBytes;
		this.provider = p.provider;
	}

	/**
	 * Loads the provider and counts its size but creates no GL buffer; bufferName stays 0 until
	 * realize runs.
	 */
	public VertexBufferObject(DataProvider provider, int bindingName, String resourceName)
	{
		this.provider = provider;
		this.bindingTarget = bindingName;
		
		this.provider.load();
		vboBytes += this.provider.getDataProviderSize();
	}
	
	public static VertexBufferObject createBuffer(DataProvider provider, int bindingName, String resourceName)
	{
		VertexBufferObject result;
		
		// The first caller for a key inserts a placeholder and creates the buffer; later callers wait for it
		boolean realizeVBO = false;
		Pair cacheValue;
		synchronized(cache)
		{
			cacheValue = (Pair)cache.get(resourceName);
			if(cacheValue == null)
			{
				cacheValue = new Pair();
				cache.put(resourceName,cacheValue);
				realizeVBO = true;
			}
		}
		
		// Another thread created this key's Pair and has not finished. Interrupts are swallowed,
		// so the wait ends only when setVertexBufferObject clears the flag.
		if(!realizeVBO && cacheValue.isPlaceholder)
		{
			synchronized(cacheValue)
			{
				while(cacheValue.isPlaceholder)
				{
					try {
						cacheValue.wait();
					} catch (InterruptedException e) {
					}
				}
			}
			result = cacheValue.getVertexBufferObject();
		}
		else if(realizeVBO)
		{
			result = new VertexBufferObject(provider,bindingName,resourceName);
			cacheValue.setVertexBufferObject(result);
		}
		else
		{
			// The entry is complete, so the provider passed in is ignored and the cached object,
			// possibly rebuilt, is returned.
			result = cacheValue.getVertexBufferObject();
		}
		return result;
	}
	
	/**
	 * Looks up without creating: returns null for an unknown key, and waits like createBuffer for
	 * a key still being created.
	 */
	public static VertexBufferObject getBufferForKey(String key)
	{
		VertexBufferObject result;
		
		Pair pair;
		synchronized(cache)
		{
			pair = (Pair)cache.get(key);
		}
		
		if(pair == null)
		{
			pair = null;
			result = null;
		}
		else
		{
			synchronized(pair)
			{
				while(pair.isPlaceholder)
				{
					try {
						pair.wait();
					} catch (InterruptedException e) {
					}
				}
			}
			result = pair.getVertexBufferObject();
		}
		
		return result;
	}
	
	/**
	 * Drops entries whose object has been garbage collected and deletes their GL buffers in one
	 * glDeleteBuffers call. Keys are collected first and removed afterwards, so the Hashtable is
	 * not changed while its enumeration is open. Does nothing without a GL11 context.
	 */
	private static void doFlushCache()
	{
		synchronized(VertexBufferObject.cache)
		{
			if(gl != null)
			{
				Enumeration e = VertexBufferObject.cache.keys();
				
				Vector keysToRemove = null;
				while(e.hasMoreElements())
				{
					String key = (String)e.nextElement();
					Pair pair = (Pair)VertexBufferObject.cache.get(key);
					if(!pair.isPlaceholder && !pair.hasVertexBufferObject())
					{
						if(keysToRemove == null)
							keysToRemove = new Vector();
						keysToRemove.addElement(key);
					}
				}
				if(keysToRemove != null)
				{
					int originalVBOBytes = vboBytes;
					int count = keysToRemove.size();
					int[] keysToDelete = new int[count];
					for(int i=0;i<count;i++)
					{
						Pair pair = (Pair)VertexBufferObject.cache.remove(keysToRemove.elementAt(i));
						keysToDelete[i] = pair.bufferName;
						vboBytes -= pair.sizeInBytes;
						vboBytes -= pair.provider.getDataProviderSize();
					}
					
					VertexBufferObject.gl.glDeleteBuffers(count, keysToDelete, 0);
					System.out.println("Deleted " + count + " unused vertex buffer objects. (" + originalVBOBytes + " -> " + vboBytes + " bytes in use; " + (originalVBOBytes - vboBytes) + " bytes deleted)");
				}
				else
					System.out.println("No unused vertex buffer objects found. (" + vboBytes + " bytes in use)");
			}
		}
	}
	
	/**
	 * Only records the request; deletion runs at the end of the next realizeDeferredLoadVBOs call.
	 */
	public static void flushCache()
	{
		flushCacheRequested = true;
	}
	
	public static boolean isVBOEnabled()
	{
		return VertexBufferObject.vboEnabled;
	}
	
	/**
	 * Needs gl to be set. Generates a name, uploads the provider's data into it and leaves the
	 * target unbound. The name is also written into the Pair, so a rebuilt object reuses it and
	 * doFlushCache can delete it.
	 */
	private void realize()
	{
		gl.glGenBuffers(1, newName,0);
		bufferName = newName[0];
		if(pair != null)
			pair.bufferName = bufferName;
		
		gl.glBindBuffer(bindingTarget, bufferName);
		provider.load();
		vboBytes += provider.getBufferSize();
		
		gl.glBufferData(bindingTarget, provider.getBufferSize(), provider.getBuffer(), provider.getUsageHint());
		provider.unload();
		gl.glBindBuffer(bindingTarget, 0);
	}
	
	static void realizeDeferredLoadVBOs()
	{
		synchronized(deferredLoadVBOs)
		{
			int count = deferredLoadVBOs.size();
			for(int i=0;i<count;i++)
			{
				VertexBufferObject v = (VertexBufferObject)deferredLoadVBOs.elementAt(i);
				if(v.bufferName == 0)
					v.realize();
			}
			deferredLoadVBOs.removeAllElements();
		}
		// The flush runs after this call's uploads, in the same thread.
		if(flushCacheRequested)
		{
			doFlushCache();
			flushCacheRequested = false;
		}
	}
	
	public static void setGL(GL10 gl10)
	{
		// A context that is not a GL11, or disabled buffer objects, sends every call down the
		// client-memory path.
		if(VertexBufferObject.vboEnabled && gl10 instanceof GL11)
		{
			VertexBufferObject.gl = (GL11)gl10;
			VertexBufferObject.gl10 = null;
		}
		else
		{
			VertexBufferObject.gl = null;
			VertexBufferObject.gl10 = gl10;
		}
	}
	
	public static void setVBOEnabled(boolean enabled)
	{
		// Moves the stored context between gl and gl10 so later calls follow the new setting;
		// enabling takes effect only if the stored context is a GL11.
		VertexBufferObject.vboEnabled = enabled;
		if(enabled)
		{
			if(VertexBufferObject.gl10 instanceof GL11)
			{
				VertexBufferObject.gl = (GL11)VertexBufferObject.gl10;
				VertexBufferObject.gl10 = null;
			}
		}
		else
		{
			if(VertexBufferObject.gl != null)
			{
				VertexBufferObject.gl10 = VertexBufferObject.gl;
				VertexBufferObject.gl = null;
			}
		}
	}
	
	public void bind()
	{
		if(gl != null)
		{
			if(bufferName == 0)
				realize();
			gl.glBindBuffer(bindingTarget, bufferName);
		}
	}
	
	public DataProvider getDataProvider()
	{
		return provider;
	}
	
	public int getSizeInBytes()
	{
		return sizeInBytes;
	}
	
	public boolean getVertexBufferObjectsSupported()
	{
		return (gl != null);
	}
	
	/**
	 * In buffer mode the offset applies to the buffer bound by bind(), which the caller must call
	 * first. In client mode the offset becomes the position of the provider's buffer. The other
	 * pointer methods follow the same rule.
	 */
	public void glColorPointer(int size, int type, int stride, int offset)
	{
		if(gl != null)
			gl.glColorPointer(size, type, stride, offset);
		else
			gl10.glColorPointer(size, type, stride, provider.getBuffer().position(offset));
	}
	
	/**
	 * Unlike the pointer calls, this binds and unbinds the buffer itself around the draw.
	 */
	public void glDrawElements(int mode, int count, int type, int offset)
	{
		if(gl != null)
		{
			bind();
			gl.glDrawElements(mode, count, type, offset);
			unbind();
		}
		else
			gl10.glDrawElements(mode, count, type, provider.getBuffer().position(offset));
	}
	
	public void glNormalPointer(int type, int stride, int offset)
	{
		if(gl != null)
			gl.glNormalPointer(type, stride, offset);
		else
			gl10.glNormalPointer(type, stride, provider.getBuffer().position(offset));
	}
	
	public void glTexCoordPointer(int size, int type, int stride, int offset)
	{
		if(gl != null)
			gl.glTexCoordPointer(size, type, stride, offset);
		else
			gl10.glTexCoordPointer(size, type,stride, provider.getBuffer().position(offset));
	}
	
	public void glVertexPointer(int size, int type, int stride, int offset)
	{
		if(gl != null)
			gl.glVertexPointer(size, type, stride, offset);
		else
			gl10.glVertexPointer(size, type, stride,provider.getBuffer().position(offset));
	}
	
	/**
	 * Binds 0 to this object's target; does nothing in client mode.
	 */
	public void unbind()
	{
		if(gl != null)
			gl.glBindBuffer(bindingTarget, 0);
	}
}
