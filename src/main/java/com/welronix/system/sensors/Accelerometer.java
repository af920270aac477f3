/*
 * Shares one Android accelerometer listener among a tree of providers. The static root registers
 * with the SensorManager, converts each event to g units with the sign flipped plus a time step in
 * seconds, stores the values and pushes them to its open children. Each child runs its Filter and
 * passes the result on to its own children. Opening a child adds it to its parent's list and opens
 * the parent implicitly; closing removes it and lets the parent close once it has no children and
 * was not opened explicitly. The root keeps its sensor rate at the smallest maxUpdateFrequency
 * among its raw children and re-registers when that changes.
 */
package com.welronix.system.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.welronix.system.ConcreteApplication;

import java.util.List;
import java.util.Vector;

public class Accelerometer {
    /**
     * Set once opening takes over 300 ms and never cleared in this class; while set, the root
     * ignores close and only accepts a lower update value.
     */
    private static boolean keepRootOpen;
    private static boolean initialized;
    private static boolean supported;
    
    /**
     * Created lazily by the first getRawDataProvider call, seeded with that call's frequency.
     */
    private static RootDataProvider root;

    /**
     * Supported means the sensor service lists at least one accelerometer.
     */
    private static void initialize() {
        SensorManager sensorManager = (SensorManager) ConcreteApplication
                .getConcreteApplication().getApplicationContext()
                .getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensors = sensorManager
                .getSensorList(Sensor.TYPE_ACCELEROMETER);

        supported = sensors.size() > 0;
    }

    public static boolean isSupported() {
        if (!initialized)
            initialize();
        return supported;
    }

    private static class RootDataProvider extends DataProvider {
        public RootDataProvider(float updateFrequency) {
            super(updateFrequency);
        }

        /**
         * Recomputes the update value as the minimum maxUpdateFrequency of attached SlowDataFilter
         * children, or Float.MAX_VALUE with none; children at 0.5 and 0.05 give 0.05. The sensor
         * is closed and reopened because its rate is fixed when the listener registers.
         */
        private void resetFrequency() {
            float frequency = Float.MAX_VALUE;
            synchronized (filteredProviders) {
                int providerCount = filteredProviders.size();
                for (int i = 0; i < providerCount; i++) {
                    FilteredDataProvider provider = (FilteredDataProvider) filteredProviders
                            .elementAt(i);
                    if (provider.filter instanceof SlowDataFilter) {
                        SlowDataFilter filter = (SlowDataFilter) provider.filter;
                        frequency = Math.min(filter.maxUpdateFrequency,
                                frequency);
                    }
                }
            }

            // While keepRootOpen is set, only reopen when the new value is
            // lower than the current one
            if (frequency != updateFrequency
                    && (!keepRootOpen || frequency < updateFrequency)) {
                updateFrequency = frequency;
                if (isOpen()) {
                    close();
                    openImplicit();
                }
            }
        }

        @Override
        public void close() {
            // Skipping super.close keeps the listener registered and leaves explicitlyOpened as it
            // was.
            if (!keepRootOpen)
                super.close();
        }

        @Override
        public void closeImplicit() {
            super.closeImplicit();

            // Reached when a child closes: if the root stayed open the remaining children decide
            // the rate; otherwise the value resets so the next child's frequency wins, as min(0.1,
            // Float.MAX_VALUE) is 0.1.
            if (isOpen())
                resetFrequency();
            else
                updateFrequency = Float.MAX_VALUE;
        }

        @Override
        public AccelerometerDataProvider getFilteredDataProvider(Filter filter) {
            // The cast expects a SlowDataFilter, which getRawDataProvider supplies. Only a smaller
            // value is applied here; a larger one waits for resetFrequency when a child closes.
            SlowDataFilter pFilter = (SlowDataFilter) filter;
            float newFrequency = Math.min(pFilter.maxUpdateFrequency,
                    updateFrequency);

            if (newFrequency < updateFrequency) {
                updateFrequency = newFrequency;
                if (isOpen()) {
                    close();
                    openImplicit();
                }
            }

            return super.getFilteredDataProvider(filter);
        }

        @Override
        public void openImplicit() {
            long startTime = System.currentTimeMillis();
            super.openImplicit();
            long endTime = System.currentTimeMillis();

            // The measured time covers registration only when the sensor was closed; with it
            // already open the call returns at once.
            if (endTime - startTime > 300) {
                System.err
                        .println("Accelerometer: Openning the accelerometer took absurdly long ("
                                + (endTime - startTime)
                                + " ms). Activating hack to never close it!");

                // Opening is slow on this device, so keep the sensor open
                // from now on.
                keepRootOpen = true;
            }
        }

    }

    private static class DataProvider extends AbstractAccelerometerDataProvider
            implements SensorEventListener {
        /**
         * Read by getRate when registering: smaller values pick faster sensor delays.
         */
        protected float updateFrequency;
        // These values are stored so they can be used for children!
        float x, y, z;

        private Sensor sensor;
        /**
         * Event time in nanoseconds of the previous sample; 0 means no sample yet.
         */
        long lastTimestamp;

        /**
         * Set by open and cleared by close; while set, closeImplicit leaves the sensor registered
         * even with no children.
         */
        private boolean explicitlyOpened;

        protected static final float ACCELERATION_DUE_TO_GRAVITY = -SensorManager.STANDARD_GRAVITY;

        public DataProvider(float updateFrequency) {
            this.updateFrequency = updateFrequency;
        }

        /**
         * Thresholds: 1 and above gives NORMAL, 0.3 up to 1 gives UI, 0.03 up to 0.3 gives GAME,
         * below 0.03 FASTEST; Float.MAX_VALUE lands on NORMAL.
         */
        private int getRate() {
            // Larger update intervals use slower sensor delays
            int rate = SensorManager.SENSOR_DELAY_FASTEST;
            if (updateFrequency >= 1) {
                rate = SensorManager.SENSOR_DELAY_NORMAL;
            } else if (updateFrequency >= 0.3f) {
                rate = SensorManager.SENSOR_DELAY_UI;
            } else if (updateFrequency >= 0.03f) {
                rate = SensorManager.SENSOR_DELAY_GAME;
            }   

            return rate;
        }

        @Override
        public void close() {
            if (sensor != null) {
                System.out.println("close accelerometer");
                SensorManager sensorManager = (SensorManager) ConcreteApplication
                        .getConcreteApplication().getApplicationContext()
                        .getSystemService(Context.SENSOR_SERVICE);

                sensorManager.unregisterListener(this, sensor);
                // A null sensor is what isOpen reports as closed, and it lets the next
                // openImplicit register again.
                sensor = null;
                explicitlyOpened = false;
            }
        }

        @Override
        protected void closeImplicit() {
            if (!explicitlyOpened && filteredProviders.size() == 0)
                close();
        }

        @Override
        public float getX() {
            return x;
        }

        @Override
        public float getY() {
            return y;
        }

        @Override
        public float getZ() {
            return z;
        }

        @Override
        public boolean isOpen() {
            return sensor != null;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // we don't care
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // dt stays 0 for the first event and whenever timestamps do not increase; otherwise
            // nanoseconds become seconds, so a 20,000,000 ns gap gives dt 0.02.
            long timestamp = event.timestamp;
            float dt = 0;
            if ((lastTimestamp != 0) && (lastTimestamp < timestamp))
                dt = (timestamp - lastTimestamp) * (1e-9f);
            // Dividing by the negative standard gravity gives readings in g with the sign flipped,
            // so 9.80665 becomes -1.
            processRawData(event.values[0] / ACCELERATION_DUE_TO_GRAVITY,
                    event.values[1] / ACCELERATION_DUE_TO_GRAVITY,
                    event.values[2] / ACCELERATION_DUE_TO_GRAVITY, dt);
            lastTimestamp = timestamp;
        }

        @Override
        public void open() {
            // Registration runs first, so if it throws on a device without an accelerometer the
            // provider is not marked explicit.
            openImplicit();
            explicitlyOpened = true;
        }

        @Override
        protected void openImplicit() {
            if (sensor == null) {
                System.out.println("Open accelerometer");
                SensorManager sensorManager = (SensorManager) ConcreteApplication
                        .getConcreteApplication().getApplicationContext()
                        .getSystemService(Context.SENSOR_SERVICE);
                List<Sensor> sensors = sensorManager
                        .getSensorList(Sensor.TYPE_ACCELEROMETER);

                if (sensors.size() == 0)
                    throw new UnsupportedOperationException(
                            "This device does not have an accelerometer");

                // Takes the first accelerometer listed, at the rate getRate derives from the
                // current updateFrequency.
                sensor = sensors.get(0);
                sensorManager.registerListener(this, sensor, getRate());
            }
        }

        @Override
        protected void processRawData(float x, float y, float z, float dt) {
            this.x = x;
            this.y = y;
            this.z = z;
            processChildren(x, y, z, dt);
        }
    }

    /**
     * Each call returns a new, unopened child of the root carrying a pass-through SlowDataFilter;
     * calling open on it registers the sensor if needed.
     */
    public static AccelerometerDataProvider getRawDataProvider(
            float maxUpdateFrequency) throws UnsupportedOperationException {
        if (root == null)
            root = new RootDataProvider(maxUpdateFrequency);
        return root.getFilteredDataProvider(new SlowDataFilter(
                maxUpdateFrequency));
    }

    /**
     * Builds a two-level chain, a raw child of the root and below it a child carrying filter;
     * opening the returned provider opens each level up to the sensor.
     */
    public static AccelerometerDataProvider getFilteredDataProvider(
            float maxUpdateFrequency, Filter filter)
            throws UnsupportedOperationException {
        return getRawDataProvider(maxUpdateFrequency).getFilteredDataProvider(
                filter);
    }

    private abstract static class AbstractAccelerometerDataProvider implements
            AccelerometerDataProvider {
        @Override
        public void getData(float[] data) {
            data[0] = this.getX();
            data[1] = this.getY();
            data[2] = this.getZ();
        }

        @Override
        public float[] getData() {
            float[] data = new float[3];
            getData(data);
            return data;
        }

        @Override
        public AccelerometerDataProvider getFilteredDataProvider(Filter filter) {
            // The child is not attached until it opens, but the list is created here so the
            // child's later lock on parent.filteredProviders has an object to hold.
            FilteredDataProvider provider = new FilteredDataProvider(filter,
                    this);
            if (filteredProviders == null)
                filteredProviders = new Vector();
            return provider;
        }

        protected abstract void closeImplicit();

        protected abstract void openImplicit();

        /**
         * Runs on each sensor event while holding the list's lock, which open and close also take,
         * so children cannot join or leave mid-pass.
         */
        protected void processChildren(float x, float y, float z, float dt) {
            if (filteredProviders != null) {
                synchronized (filteredProviders) {
                    int providerCount = filteredProviders.size();
                    for (int i = 0; i < providerCount; i++) {
                        AbstractAccelerometerDataProvider provider = (AbstractAccelerometerDataProvider) filteredProviders
                                .elementAt(i);
                        provider.processRawData(x, y, z, dt);
                    }
                }
            }
        }

        protected abstract void processRawData(float x, float y, float z,
                float dt);

        protected Vector filteredProviders;
    }

    /**
     * Passes samples through unchanged; its maxUpdateFrequency is what the root reads to pick the
     * sensor rate.
     */
    private static class SlowDataFilter extends Filter.Adapter {
        private float maxUpdateFrequency;

        private float x, y, z;

        public SlowDataFilter(float maxUpdateFrequency) {
            this.maxUpdateFrequency = maxUpdateFrequency;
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
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    private static class FilteredDataProvider extends
            AbstractAccelerometerDataProvider {
        AbstractAccelerometerDataProvider parent;
        private boolean open;

        private Filter filter;

        private boolean explicitlyOpened;

        public FilteredDataProvider(Filter filter,
                AbstractAccelerometerDataProvider parent) {
            this.filter = filter;
            this.parent = parent;
        }

        @Override
        public void close() {
            // Detaches first so the parent's closeImplicit sees the reduced child count and can
            // close in turn, cascading toward the root.
            synchronized (parent.filteredProviders) {
                parent.filteredProviders.removeElement(this);
            }

            parent.closeImplicit();
            open = false;
        }

        @Override
        protected void closeImplicit() {
            // Only a child's close calls this, and that child came from getFilteredDataProvider,
            // which created this list.
            if (!explicitlyOpened && filteredProviders.size() == 0)
                close();
        }

        @Override
        public float getX() {
            return filter.getX();
        }

        @Override
        public float getY() {
            return filter.getY();
        }

        @Override
        public float getZ() {
            return filter.getZ();
        }

        @Override
        public boolean isOpen() {
            // True only if this node and, checked recursively, every ancestor up to the registered
            // sensor are open.
            return open && parent.isOpen();
        }

        @Override
        public void open() {
            explicitlyOpened = true;
            openImplicit();
        }

        @Override
        protected void openImplicit() {
            // The open flag keeps a second open from adding this provider to the parent's list
            // twice.
            if (!open) {
                synchronized (parent.filteredProviders) {
                    parent.filteredProviders.addElement(this);
                }
                if (!parent.isOpen())
                    parent.openImplicit();
                open = true;
            }
        }

        @Override
        protected void processRawData(float x, float y, float z, float dt) {
            filter.processData(x, y, z, dt);
            // Children receive the filtered values, so filters stack in tree order.
            processChildren(filter.getX(), filter.getY(), filter.getZ(), dt);
        }
    }
}
