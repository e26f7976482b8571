package com.gartatro.app.sip;

import java.time.OffsetDateTime;

import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

/** Policy for the line refresh: classifies a refresh response into an outcome,
 *  parses ISO timestamps, checks endpoint URLs and resolves a clamped retry delay. */
public final class LineRefreshPolicy {
    /** 5 minutes: the default and the floor of the retry delay. */
    public static final long MIN_RETRY_MS = 300000;

    /** 1 hour: the ceiling of the retry delay. */
    public static final long MAX_RETRY_MS = 3600000;
    public static final LineRefreshPolicy INSTANCE = new LineRefreshPolicy();

    private LineRefreshPolicy() {
    }

    /** Classify a refresh response by its HTTP status: 401/403/404 -> Invalid,
     *  426 -> UpdateRequired, anything else -> RetryLater with the delay from
     *  {@code retryAfter}. */
    public final LineRefreshOutcome classify(int status, String retryAfter) {
        // The status checks are nested, so 401, 403 and 404 all fall through to Invalid.
        if (status != 401) {
            if (status == 426) {
                return LineRefreshOutcome.UpdateRequired.INSTANCE;
            }
            if (status != 403 && status != 404) {
                // Every other status, including 2xx and 5xx, becomes RetryLater.
                return new LineRefreshOutcome.RetryLater(retryDelay(retryAfter));
            }
        }
        return LineRefreshOutcome.Invalid.INSTANCE;
    }

    /** Parse an ISO-8601 timestamp to epoch millis, or null when missing or bad. */
    public final Long isoMillis(String iso) {
        // The literal text "null" is treated as missing, the same as a blank string.
        if (iso != null && !StringsKt.isBlank(iso) && !kotlin.jvm.internal.Intrinsics.areEqual(iso, "null")) {
            try {
                return Long.valueOf(OffsetDateTime.parse(iso).toInstant().toEpochMilli());
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /** Delay before the next retry: the given value in seconds converted to ms,
     *  clamped to [MIN_RETRY_MS, MAX_RETRY_MS]. Absent or invalid -> MIN_RETRY_MS. */
    public final long retryDelay(String retryAfter) {
        Long parsed;
        // The value is trimmed and read as whole seconds. Fractions or text give no value. For
        // example, "120" becomes 120000 ms, which is then raised to the 300000 floor.
        Long millis = (retryAfter == null || (parsed = StringsKt.toLongOrNull(StringsKt.trim((CharSequence) retryAfter).toString())) == null) ? null : Long.valueOf(parsed.longValue() * 1000);
        // For example, "900" gives 900000 ms, which is kept, and "7200" gives 7200000 ms, which is
        // capped at 3600000.
        return millis != null ? RangesKt.coerceIn(millis.longValue(), MIN_RETRY_MS, MAX_RETRY_MS) : MIN_RETRY_MS;
    }

    /** Is `url` acceptable for a refresh request? https always is; http only when
     *  the caller allows it. */
    public final boolean urlAllowed(String url, boolean allowInsecureLan) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(url, "url");
        if (url.startsWith("https://")) {
            return true;
        }
        return allowInsecureLan && url.startsWith("http://");
    }
}
