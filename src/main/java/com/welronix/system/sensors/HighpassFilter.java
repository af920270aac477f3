/*
 * Removes slow changes from three-axis samples with a first-order high-pass step: multiplier
 * RC/(RC+dt), RC being the reciprocal of the constructor value, times previous output plus the
 * input's change. RC 0.1 with dt 0.1 gives 0.5.
 */
package com.welronix.system.sensors;

public class HighpassFilter extends Filter.Adapter {
    float x;
    float y;
    float z;
    
    float lastX;
    float lastY;
    float lastZ;
    
    float RC;
    
    public HighpassFilter(float updateFrequency) {
        RC = 1/updateFrequency;
    }
    public float getX() {
        return x;
    }
    public float getY() {
        return y;
    }
    public float getZ() {
        return z;
    }
    public void processData(float x, float y, float z, float dt) {
        float multiplier = RC/(RC+dt);
        
        this.x = multiplier * (this.x + x - lastX);
        this.y = multiplier * (this.y + y - lastY);
        this.z = multiplier * (this.z + z - lastZ);
         
        lastX = x;
        lastY = y;
        lastZ = z;
    }

}
