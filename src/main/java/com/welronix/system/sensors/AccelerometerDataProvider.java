package com.welronix.system.sensors;

/**
 * Providers form a tree: each one made by getFilteredDataProvider receives its parent's data after
 * its filter. In Accelerometer, such a provider gets no data until it is opened.
 */
public interface AccelerometerDataProvider {
    /**
     * Stops the collection of data. When all providers obtained from this provider are closed, 
     * this provider will be closed. Once closed, data can no longer be read so it's last values will
     * continue to be returned.
     */
    void close();
    
    /**
     * Stores the up to date values as [x, y, z] into {@code data}
     * @param data is the float array that will be used to store the x, y, z values. {@code data} must have at least three entries.
     */
    void getData(float[] data);
    
    /**
     * Returns a float[3] containing the up to date [x, y, z] accelerometer data.
     */
    float[] getData();
    
    /**
     * Returns a new provider based on this provider, whose data is passed through {@code filter}.
     * @param filter is the Filter that will be applied to this provider's data.
     * @return a provider returning the filtered data.
     */
    AccelerometerDataProvider getFilteredDataProvider(Filter filter);
    
    /**
     * Returns the last know x accelerometer value.
     * @return float representing the x-value of the accelerometer data
     */
    float getX();
    
    /**
     * Returns the last know y accelerometer value.
     * @return float representing the y-value of the accelerometer data
     */
    float getY();
    
    /**
     * Returns the last know z accelerometer value.
     * @return float representing the z-value of the accelerometer data
     */
    float getZ();
    
    /**
     * Determines whether this provider is currently open.
     * @return {@code true} if this provider is open, otherwise {@code false}.
     */
    boolean isOpen();

    /**
     * Marks this provider open, promising that the data provided will be up to date. 
     * The provider must be open to request data.
     */
    void open();
}
