/*
 * Smooths three-axis samples by moving each output toward the input by alpha = dt/(RC+dt), RC
 * being the reciprocal of the constructor value; with dt 0, as on a first event, nothing changes.
 */
package com.welronix.system.sensors;

public class LowpassFilter extends Filter.Adapter {
    float x, y, z;
    
    float RC;    
    
    public LowpassFilter(float updateFrequency) {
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
        float alpha = dt/(RC + dt);
        
        this.x += alpha * (x - this.x); 
        this.y += alpha * (y - this.y); 
        this.z += alpha * (z - this.z); 
    }

}
