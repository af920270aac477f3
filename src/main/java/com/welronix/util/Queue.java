/*
 * A first-in, first-out queue held in a circular array that starts with four slots and doubles
 * when full; put writes at tail, get reads at head, and both wrap to zero at the array's end, so
 * get and peek return null when empty.
 */
package com.welronix.util;

public class Queue {
    private Object data[];
    private int head, tail, size;
    
    public Queue() {
        data = new Object[4];
    }
    
    public Object get() {
        if (size == 0) {
            return null;
        }
        --size;
        Object result = data[head];
        data[head] = null;
        head++;
        if (head >= data.length) {
            head = 0;
        }
        return result;
    }
    
    public Object peek() {
        return size == 0 ? null : data[head];
    }
    
    public Object peek(int n) {
        if (size <= n || n < 0) {
            throw new ArrayIndexOutOfBoundsException(n);
        }
        return data[(head + n) % data.length];
    }
    
    public void put(Object thing) {
        if (size == data.length) {
            Object[] newData = new Object[data.length * 2];
            // When full, tail has wrapped round to equal head, so copying head to the end and then
            // the slots before tail rebuilds the items in order from index zero.
            System.arraycopy(data, head, newData, 0, data.length - head);
            System.arraycopy(data, 0, newData, data.length - head, tail);
            data = newData;
            head = 0;
            tail = size;
        }
        data[tail] = thing;
        size++;
        tail++;
        if (tail == data.length) {
            tail = 0;
        }
    }
    
    public int size() {
        return size;
    }
}
