/*
 * Moves DataPoint objects across a Binder call as Parcelables. writeToParcel writes name, value,
 * samples and type name in that order, CREATOR reads them back in the same order to rebuild the
 * point, and convertFromEnvelopes unwraps a received list.
 */
package com.amazon.client.metrics;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Parcelable wrapper that carries one {@link DataPoint} through {@link IMetricsService}.
 */
public class DataPointEnvelope implements Parcelable {

    public static final Parcelable.Creator<DataPointEnvelope> CREATOR = new Parcelable.Creator<DataPointEnvelope>() {
        @Override
        public DataPointEnvelope createFromParcel(Parcel in) {
            // The reads must match the write order exactly. The type travels as its enum name, so
            // valueOf throws IllegalArgumentException for a name this side's DataPointType lacks.
            return new DataPointEnvelope(new DataPoint(in.readString(), in.readString(), in.readInt(),
                    DataPointType.valueOf(in.readString())));
        }

        @Override
        public DataPointEnvelope[] newArray(int size) {
            return new DataPointEnvelope[size];
        }
    };

    private final DataPoint mDataPoint;

    public DataPointEnvelope(DataPoint dataPoint) {
        mDataPoint = dataPoint;
    }

    /**
     * Unwraps the data points; a null list gives an empty one.
     */
    public static List<DataPoint> convertFromEnvelopes(List<DataPointEnvelope> envelopes) {
        List<DataPoint> dataPoints = new ArrayList<DataPoint>();
        if (envelopes != null) {
            for (DataPointEnvelope envelope : envelopes) {
                // A null element in the list would throw NullPointerException here, since its
                // field is read directly.
                dataPoints.add(envelope.mDataPoint);
            }
        }
        return dataPoints;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDataPoint.getName());
        dest.writeString(mDataPoint.getValue());
        dest.writeInt(mDataPoint.getSamples());
        // Writing name() means a data point with a null type throws NullPointerException while
        // parcelling.
        dest.writeString(mDataPoint.getType().name());
    }
}
