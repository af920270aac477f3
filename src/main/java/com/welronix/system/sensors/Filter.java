/*
 * Defines a three-axis filter: processData takes one sample with its time step and the getters
 * return the filtered result. Adapter builds both getData forms from getX, getY and getZ.
 */
package com.welronix.system.sensors;

public interface Filter {
    void getData(float[] data);

    float[] getData();

    float getX();

    float getY();

    float getZ();

    void processData(float x, float y, float z, float dt);

    public abstract class Adapter implements Filter {
        public void getData(float[] data) {
            data[0] = this.getX();
            data[1] = this.getY();
            data[2] = this.getZ();
        }

        public float[] getData() {
            float[] data = new float[3];
            getData(data);
            return data;
        }
    }
}
