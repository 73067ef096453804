/*
 * Holds positioning settings set through a fluent Builder: whether to replay simulated positions
 * from a stream, the delay between them, and whether Wi-Fi, Bluetooth and the magnetometer are
 * used. build() passes the builder itself to the options object, whose getters read the builder's
 * fields on every call, so setters called on the builder after build() still change what the built
 * options report.
 */
package es.zaltaren.sdk.v1;

import java.io.InputStream;

public final class ZaltarenPositioningOptions {

    private Builder builder;

    private ZaltarenPositioningOptions(Builder builder) {
        this.builder = builder;
    }

    /**
     * Throws IllegalStateException rather than returning null when no stream was set; the stream
     * itself is handed back, so reading and closing it is left to the caller.
     */
    public final InputStream getSimulatedDataFile() {
        if (builder.simulatedDataFile == null) {
            throw new IllegalStateException("The file with the simulated positions is not valid");
        }
        return builder.simulatedDataFile;
    }

    public final long getDelayBetweenPositions()
    {
        return builder.delayBetweenPositions;
    }

    public final boolean getSimulatePositions()
    {
        return builder.simulatePositions;
    }
    
    public final boolean getUseWifi()
    {
        return builder.useWifi;
    }

    public final boolean getUseBle()
    {
        return builder.useBle;
    }

    public final boolean getUseMag()
    {
        return builder.useMag;
    }


    public static final class Builder {
        private boolean simulatePositions = false;
        private InputStream simulatedDataFile;
        /**
         * With no setter called, simulation is off, positions come 1000 ms apart, and every sensor
         * flag is true.
         */
        private long delayBetweenPositions = 1000L;
        private boolean useWifi = true;
        private boolean useBle = true;
        private boolean useMag = true;
        private boolean useCompass = true;

        public final Builder setSimulatePositions(boolean simulatePositions) {
            this.simulatePositions = simulatePositions;
            return this;
        }

        public final Builder setSimulatedDataFile(InputStream simulatedDataFile) {
            this.simulatedDataFile = simulatedDataFile;
            return this;
        }

        /**
         * The value is stored unchecked, so zero or negative delays pass through.
         */
        public final Builder setDelayBetweenPositions(long millisecons)
        {
            this.delayBetweenPositions = millisecons;
            return this;
        }

        public final Builder setUseBle(boolean useBle)
        {
            this.useBle = useBle;
            return this;
        }

        public final Builder setUseWifi(boolean useWifi)
        {
            this.useWifi = useWifi;
            return this;
        }

        public final Builder setUseMag(boolean useMag)
        {
            this.useMag = useMag;
            return this;
        }

        public final ZaltarenPositioningOptions build() {
            return new ZaltarenPositioningOptions(this);
        }
    }
}
