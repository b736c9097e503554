package com.amazon.client.metrics;

parcelable DataPointEnvelope;
