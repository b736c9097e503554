/*
 * Turns one log line into a LogMetricsEntry by matching the whole line against a pattern, then
 * converting its captured timestamp, data point list and priority code. The data point list is
 * split on commas and each piece is matched by a second pattern; a fixed package-name data point
 * is appended to every result. Any mismatch or conversion failure surfaces as
 * IllegalArgumentException. Each instance keeps one date formatter that parseTimestamp
 * reconfigures before every parse.
 */
package com.amazon.client.metrics.logmetrics;

import com.amazon.client.metrics.DataPoint;
import com.amazon.client.metrics.DataPointType;
import com.amazon.client.metrics.Priority;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a valid metric log entry line into a {@link LogMetricsEntry}.
 *
 */
public class LogMetricsParser {

    // The format of the metric entry is
    // timestamp L/tag: program:source:datapoints:priority
    // We extract:
    //     1. timestamp
    //     2. program
    //     3. source
    //     4. datapoints
    //        (name=value;type;samples)
    //        (... , ...)*
    //     5. priority
    private final Pattern mLogMetricsRegex = Pattern.compile(
            "([\\d\\-:. ]+) [DIWEC]/[^:]+: ([^:]+):([^:]+):([^:]+):(|NR|HI|LS|NA)\\s*");

    /**
     * Short priority codes accepted by the last group of the line pattern; an empty code is also
     * accepted and treated as normal.
     */
    private static final String PRIORITY_HIGH = "HI";

    private static final String PRIORITY_NORMAL = "NR";

    private static final String PRIORITY_LOCATION_SERVICE = "LS";

    private static final String PRIORITY_NON_ANONYMOUS_METRICS = "NA";

    /**
     * Names and values may not contain commas or equals signs, the type must be one of four codes,
     * and samples are decimal digits; for example count=3;CT;1 gives name count, value 3, type CT
     * and 1 sample.
     */
    private final Pattern mDataPointRegex = Pattern.
            compile("([^,=]+)=([^,=]+);(CT|TI|DV|CK);([\\d]+)");

    private static final String PACKAGE_NAME_KEY = "packageName";

    private static final String PACKAGE_NAME_VALUE = "logcatMetrics";

    /**
     * One static instance shared by every entry this class produces, appended after the parsed
     * data points.
     */
    private static final DataPoint packageNameDatapoint = new DataPoint(
            PACKAGE_NAME_KEY, PACKAGE_NAME_VALUE, 1, DataPointType.DV);

    private SimpleDateFormat mSimpleDateFormat =
             new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Parses a valid metric log entry line into a {@link LogMetricsEntry}.
     * @param logEntry The string to be parsed.
     * @return LogMetricsEntry object after parsing.
     * @throws IllegalArgumentException in case parsing fails.
     */
    public LogMetricsEntry parseLogMetricsEntry(final String logEntry)
            throws IllegalArgumentException {
        // matches() requires the whole line to fit, so trailing text other than whitespace makes
        // the line malformed.
        final Matcher matcher = mLogMetricsRegex.matcher(logEntry);

        if (!matcher.matches()) {
            throw new IllegalArgumentException("Malformed logEntry: " + logEntry);
        }

        long timestamp = parseTimestamp(matcher.group(1));
        String program = matcher.group(2);
        String source = matcher.group(3);
        List<DataPoint> dataPoints = parseDataPoints(matcher.group(4));
        Priority priority = parsePriority(matcher.group(5));

        return new LogMetricsEntry(timestamp, program, source, dataPoints, priority);
    }

    private long parseTimestamp(final String rawTimestamp)
            throws IllegalArgumentException {

        final Date date;
        try {
            // The time zone is reset to the current default before each parse, so a default
            // changed at runtime takes effect on the next line.
            mSimpleDateFormat.setTimeZone(TimeZone.getDefault());
            date = mSimpleDateFormat.parse(rawTimestamp);
        } catch (final ParseException e) {
            throw new IllegalArgumentException("Invalid timestamp: " + rawTimestamp);
        }

        // Milliseconds since the epoch, interpreted in the default time zone set above.
        return date.getTime();
    }

    private List<DataPoint> parseDataPoints(final String rawDataPoints)
            throws IllegalArgumentException {
        final List<DataPoint> dataPoints = new ArrayList<DataPoint>();
        // String.split drops trailing empty tokens, so a trailing comma is tolerated, but an empty
        // token elsewhere fails the data point pattern and rejects the whole line.
        final String[] dataPointTokens = rawDataPoints.split(",");

        for (int i = 0; i < dataPointTokens.length; i++) {
            dataPoints.add(parseDataPoint(dataPointTokens[i]));
        }

        // Added last, so the parsed data points keep their order from the log line ahead of it.
        dataPoints.add(packageNameDatapoint);
        return dataPoints;
    }

    private DataPoint parseDataPoint(final String dataPointToken)
            throws IllegalArgumentException {
        final Matcher matcher = mDataPointRegex.matcher(dataPointToken);

        if (!matcher.matches()) {
            throw new IllegalArgumentException("Malformed dataPointToken: " + dataPointToken);
        }

        final String dataPointName = matcher.group(1);
        final String dataPointValue = matcher.group(2);

        final String rawDataPointType = matcher.group(3);
        DataPointType dataPointType;
        // Compares the captured code with each type's string form in turn; the pattern has already
        // limited the code to CT, TI, DV or CK.
        if (rawDataPointType.equals(DataPointType.TI.toString())) {
            dataPointType = DataPointType.TI;
        } else if (rawDataPointType.equals(DataPointType.CT.toString())) {
            dataPointType = DataPointType.CT;
        } else if (rawDataPointType.equals(DataPointType.DV.toString())) {
            dataPointType = DataPointType.DV;
        } else if (rawDataPointType.equals(DataPointType.CK.toString())) {
            dataPointType = DataPointType.CK;
        } else {
            throw new IllegalArgumentException("Invalid dataPointType: " + rawDataPointType);
        }

        final String rawDataPointSamples = matcher.group(4);
        int dataPointSamples;
        try {
            // The pattern guarantees digits only, so this fails only when the number exceeds the
            // int range, for example 3000000000.
            dataPointSamples = Integer.parseInt(rawDataPointSamples);
        } catch (final NumberFormatException e) {
            throw new IllegalArgumentException("Invalid dataPointSamples: " + rawDataPointSamples);
        }

        return new DataPoint(dataPointName, dataPointValue, dataPointSamples, dataPointType);
    }

    private Priority parsePriority(final String rawPriority)
            throws IllegalArgumentException {
        Priority priority;
        // HI, LS and NA map to their own priorities, and NR maps to normal; any other code is
        // rejected.
        if (rawPriority.equals(PRIORITY_HIGH)) {
            priority = Priority.HIGH;
        } else if (rawPriority.equals(PRIORITY_LOCATION_SERVICE)) {
            priority = Priority.RESERVED_FOR_LOCATION_SERVICE;
        } else if (rawPriority.equals(PRIORITY_NON_ANONYMOUS_METRICS)) {
            priority = Priority.RESERVED_FOR_NON_ANONYMOUS_METRICS;
        } else if (rawPriority.equals(PRIORITY_NORMAL) || rawPriority.isEmpty()) {
            // An empty priority defaults to NORMAL
            priority = Priority.NORMAL;
        } else {
            throw new IllegalArgumentException("Invalid priority: " + rawPriority);
        }

        return priority;
    }
}
