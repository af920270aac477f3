/*
 * A mutable point in three dimensions whose public x, y and z are given by the constructor or
 * replaced together by set.
 */
package com.welronix.util;

public class Point3D
{
    public float x;
    public float y;
    public float z;

    public Point3D()
    {
    }

    public Point3D(float x, float y, float z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void set(float x, float y, float z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
