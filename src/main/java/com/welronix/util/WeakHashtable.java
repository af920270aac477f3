package com.welronix.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * This is a hashtable that uses weak references to its values. This means that if an object is put into this
 * container and then is not strongly referenced elsewhere, its value in this container will eventually become
 * null.
 * 
 * This is not thread safe. The Hashtable that backs this class is synchronized, so you'll be ok reading the
 * contents from several threads, but modifying it means you have to synchronize externally.
 * 
 */
public class WeakHashtable<K, V>
{
    /**
     * A component of the <code>WeakHashtable</code> that has a WeakReference to its value. Which means that it's
     * weak, and is keyed. We do this because the <code>ReferenceQueue</code> receives the entries when their
     * values are GC'd, so we need to know the key so we can remove the other reference.
     * 
     */
    private static class KeyedWeakReference<K, V> extends WeakReference<V>
    {
        /**
         * The key is kept so the cleaner can find and remove the entry once the value has been
         * collected.
         */
        K _key;

        public KeyedWeakReference(K key, V value)
        {
            super(value);
            this._key = key;
        }

        public KeyedWeakReference(K key, V value, ReferenceQueue<? super V> queue)
        {
            super(value, queue);
            this._key = key;
        }

        public K getKey()
        {
            return this._key;
        }
    }

    /**
     * Container that does all the work
     */
    private Hashtable<K, KeyedWeakReference<K, V>> container;

    /**
     * Every reference created by put is registered with this queue, and the shared cleaner thread
     * drains it.
     */
    private ReferenceQueue<V> refQueue = new ReferenceQueue<V>();

    /**
     * Registers with the single shared cleaner under the class lock. The cleaner keeps only a weak
     * reference, so registration does not keep this table alive, and the daemon thread does not
     * keep the JVM running.
     */
    public WeakHashtable()
    {
        this.container = new Hashtable<K, KeyedWeakReference<K, V>>();
        // the cleaner thread is started lazily and stops once all tables are gone
        synchronized (WeakHashtable.class)
        {
            if (cleaner == null)
            {
                cleaner = new HashtableCleaner();
                cleaner.addCleanable(this);
                Thread thread = new Thread(cleaner);
                thread.setDaemon(true);
                thread.start();
            }
            else
            {
                cleaner.addCleanable(this);
            }
        }
    }

    /**
     * Same cleaner registration as the default constructor.
     */
    public WeakHashtable(int initialCapacity)
    {
        this.container = new Hashtable<K, KeyedWeakReference<K, V>>(initialCapacity);
        synchronized (WeakHashtable.class)
        {
            if (cleaner == null)
            {
                cleaner = new HashtableCleaner();
                cleaner.addCleanable(this);
                Thread thread = new Thread(cleaner);
                thread.setDaemon(true);
                thread.start();
            }
            else
            {
                cleaner.addCleanable(this);
            }
        }
    }

    /**
     * Only values still reachable are compared, so a collected value never matches and
     * contains(null) is always false.
     */
    public boolean contains(V value)
    {
        Enumeration<V> el = this.elements();
        while(el.hasMoreElements())
            if(el.nextElement().equals(value))
                return true;
        return false;
    }

    public Enumeration<V> elements()
    {
        final Enumeration referenceEnumerator = this.container.elements();
        return new Enumeration<V>()
        {
            private V next;
            {
                // The first live value is fetched up front so that hasMoreElements is correct
                // before the first nextElement call.
                computeNext();
            }

            private void computeNext()
            {
                next = null;
                // Cleared references are skipped. A value stored as null looks the same as a
                // collected one and is skipped too.
                while (next == null && referenceEnumerator.hasMoreElements())
                    next = ((KeyedWeakReference<K, V>)referenceEnumerator.nextElement()).get();
            }

            public boolean hasMoreElements()
            {
                return next != null;
            }

            public V nextElement()
            {
                if (next == null)
                    throw new NoSuchElementException("No more elements in enumeration");

                V element = next;
                computeNext();

                return element;
            }
        };
    }

    public V get(Object key)
    {
        KeyedWeakReference<K, V> weakRef = this.container.get(key);
        V result = null;
        if (weakRef != null)
        {
            result = weakRef.get();
            if (result == null)
            {
                // A stale entry is dropped right away rather than left for the cleaner.
                this.container.remove(key);
            }
        }

        return result;
    }

    public V put(K key, V value)
    {
        KeyedWeakReference<K, V> old;
        // The old reference stays registered with the queue. When it is enqueued later, the
        // identity check in the cleaner keeps it from removing this new entry.
        old = this.container.put(key, new KeyedWeakReference<K, V>(key, value, this.refQueue));

        // Returns the previous value only if it has not yet been collected.
        return (old != null) ? old.get() : null;
    }

    public V remove(Object key)
    {
        KeyedWeakReference<K, V> old;
        old = this.container.remove(key);
        return (old != null) ? old.get() : null;
    }

    public int size()
    {
        // The count can include entries whose values are already collected but not yet removed by
        // the cleaner.
        return this.container.size();
    }

    private static HashtableCleaner cleaner;

    private static class HashtableCleaner implements Runnable
    {
        /**
         * Weak references, so a table no longer used elsewhere can be collected and then dropped
         * from this list.
         */
        Vector<WeakReference<WeakHashtable<?, ?>>> hashtables = new Vector<WeakReference<WeakHashtable<?, ?>>>();

        @SuppressWarnings("unchecked")
        public void addCleanable(WeakHashtable<?, ?> hashtable)
        {
            WeakReference<WeakHashtable<?, ?>> r = new WeakReference<WeakHashtable<?, ?>>(hashtable);
            synchronized (hashtables)
            {
                hashtables.add(r);
            }
        }

        @SuppressWarnings("unchecked")
        public void run()
        {
            Vector<Object> expiredObjects = new Vector<Object>();
            while (true)
            {
                // The list is read by index under a short lock, so addCleanable is not blocked
                // while a table's queue is being waited on.
                for (int i = 0;; i++)
                {
                    WeakReference r;
                    synchronized (hashtables)
                    {
                        if (i < hashtables.size())
                            r = (WeakReference)hashtables.elementAt(i);
                        else
                            break;
                    }
                    WeakHashtable t = (WeakHashtable)r.get();
                    if (t == null)
                        expiredObjects.add(r);
                    else
                    {
                        try
                        {
                            // Waits up to one second per live table for the first cleared
                            // reference, then drains the rest without blocking. One pass over n
                            // tables can take about n seconds.
                            Reference<?> ref = t.refQueue.remove(1000);
                            while (ref != null)
                            {
                                Object key = ((KeyedWeakReference)ref).getKey();
                                synchronized (t.container)
                                {
                                    // The key may have been put again since this reference was
                                    // cleared, so the entry is removed only if it still maps to
                                    // this exact reference.
                                    if (t.container.get(key) == ref)
                                        t.container.remove(key);
                                }
                                ref = t.refQueue.poll();
                            }
                        }catch (InterruptedException e)
                        {
                            // interrupted while waiting; go on with the next table
                        }
                    }

                }

                // Constructors register under this same class lock, so no table can register
                // between the emptiness check and clearing cleaner. The next constructor then
                // starts a fresh thread.
                synchronized (WeakHashtable.class)
                {
                    if (expiredObjects.size() > 0)
                    {
                        hashtables.removeAll(expiredObjects);
                        if (hashtables.size() == 0)
                        {
                            synchronized (hashtables)
                            {
                                if (hashtables.size() == 0)
                                {
                                    cleaner = null;
                                    return;
                                }
                            }
                        }
                    }
                }
                // Cleared so that each pass removes only the tables found expired in that pass.
                expiredObjects.removeAllElements();
            }
        }
    }

}
