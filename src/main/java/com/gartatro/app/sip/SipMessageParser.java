package com.gartatro.app.sip;

import android.util.Base64;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * Parses the SIP message text and uris of a call into {@link CallDetails} and related values; it keeps no state of its own.
 */
public final class SipMessageParser {

    /**
     * Private so that INSTANCE is the only instance; the methods keep no state.
     */
    private SipMessageParser() {
    }

    public static final int NAME_MAX = 64;

    public static final int SUMMARY_MAX = 200;

    private static final int ID_MAX = 64;

    public static final SipMessageParser INSTANCE = new SipMessageParser();

    /** Drops control characters, trims, and caps the text at {@code max} code points with a trailing ellipsis; null when nothing is left. */
    public final String clean(String s, int max) throws IOException {
        Intrinsics.checkNotNullParameter(s, "s");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only ISO control characters are dropped, so CR, LF and tab never survive into a name
            // or summary.
            if (!Character.isISOControl(c)) {
                sb.append(c);
            }
        }
        String t = StringsKt.trim((CharSequence) sb.toString()).toString();
        if (t.isEmpty()) {
            return null;
        }
        // Counts code points rather than chars, so a surrogate pair counts as one and is never
        // split by the cut below.
        if (t.codePointCount(0, t.length()) <= max) {
            return t;
        }
        // The cut is at a code-point offset, for example max 3 on a five-emoji string keeps three
        // emoji (six chars).
        String sub = t.substring(0, t.offsetByCodePoints(0, max));
        // Trailing spaces left by the cut are removed before the ellipsis is added, so the result
        // can be max + 1 code points long.
        return StringsKt.trimEnd((CharSequence) sub).toString() + "…";
    }

    /** Unpadded or padded; url-safe or standard alphabet. */
    public final String decodeB64(String value, int max) {
        Intrinsics.checkNotNullParameter(value, "value");
        try {
            String s = StringsKt.trim((CharSequence) value).toString();
            // Normalize the url-safe alphabet to the standard one.
            s = StringsKt.replace(StringsKt.replace(s, '-', '+', false), '_', '/', false);
            // Pads to a multiple of 4: a length of 6 gets 2 pad characters, a length of 8 gets
            // none.
            byte[] bytes = Base64.decode(s + StringsKt.repeat("=", (4 - s.length() % 4) % 4), Base64.DEFAULT);
            // A fresh decoder reports malformed input instead of replacing it, so bad bytes end in
            // the catch and return null.
            String text = Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
            return clean(text, max);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The caller display name: the quoted name, or else the text before {@code <} unless the uri starts with {@code sip}.
     * Null when there is none or it equals the user part.
     */
    public final String displayNameOf(String uri) throws IOException {
        Intrinsics.checkNotNullParameter(uri, "uri");
        // Only a quoted name at the very start (after whitespace) counts; an empty pair of quotes
        // yields "" and is rejected later.
        Pattern pattern = Pattern.compile("^\\s*\"([^\"]*)\"");
        Matcher matcher = pattern.matcher(uri);
        String quoted = null;
        if (matcher.find(0)) {
            quoted = matcher.group(1);
        }
        if (quoted == null) {
            int lt = uri.indexOf('<', 0);
            String head = lt == -1 ? "" : uri.substring(0, lt);
            String h = StringsKt.trim((CharSequence) head).toString();
            // A bare uri such as "sip:a@b <...>" has text before "<" that is part of the uri, not
            // a name, so it is ignored.
            if (h.length() > 0 && !StringsKt.startsWith(StringsKt.trim((CharSequence) uri).toString(), "sip", false)) {
                quoted = h;
            }
        }
        if (quoted == null) {
            return null;
        }
        String t = StringsKt.trim((CharSequence) quoted).toString();
        if (t != null) {
            // A name equal to the user part adds nothing over the number, so it is treated as
            // absent.
            if (t.length() <= 0 || t.equals(INSTANCE.userOf(uri))) {
                t = null;
            }
            if (t != null) {
                return INSTANCE.clean(t, NAME_MAX);
            }
        }
        return null;
    }

    /**
     * Lower-case name → value, folding continuation lines. The first line is skipped and the first occurrence of a name wins.
     * Stops at the blank line that ends the headers.
     */
    public final Map<String, String> headers(String wholeMsg) {
        Intrinsics.checkNotNullParameter(wholeMsg, "wholeMsg");
        HashMap map = new HashMap();
        String currentName = null;
        int lineNo = 0;
        // Both CRLF and bare LF line endings are accepted.
        for (String line : StringsKt.split(wholeMsg, new String[]{"\r\n", "\n"}, false, 0)) {
            // The first line is the request or status line, which has no header syntax.
            if (lineNo != 0) {
                // The blank line ends the headers; the body is never read.
                if (line.length() == 0) {
                    return map;
                }
                // A line starting with a space or tab continues the last header; without a
                // preceding header it is parsed as a normal line.
                if ((line.startsWith(" ") || line.startsWith("\t")) && currentName != null) {
                    map.put(currentName, map.get(currentName) + " " + StringsKt.trim((CharSequence) line).toString());
                } else {
                    int colon = line.indexOf(':', 0);
                    // A line without a colon, or one starting with a colon, is skipped, but the
                    // last header stays current for folding.
                    if (colon > 0) {
                        String rawName = line.substring(0, colon);
                        String name = StringsKt.trim((CharSequence) rawName).toString().toLowerCase(Locale.ROOT);
                        // A repeated header keeps its first value, but later folded lines are
                        // still appended to that first value.
                        if (!map.containsKey(name)) {
                            String rawValue = line.substring(colon + 1);
                            map.put(name, StringsKt.trim((CharSequence) rawValue).toString());
                        }
                        currentName = name;
                    }
                }
            }
            lineNo++;
        }
        return map;
    }

    /** Builds the {@link CallDetails} of an incoming call from the remote uri and the {@code X-Gartatro-*} headers of the message. */
    public final CallDetails incoming(String callId, String remoteUri, String message) throws IOException {
        Intrinsics.checkNotNullParameter(callId, "callId");
        Intrinsics.checkNotNullParameter(remoteUri, "remoteUri");
        // A null message gives no headers, so only the remote uri supplies the caller data.
        Map map = message != null ? INSTANCE.headers(message) : MapsKt.emptyMap();
        String user = userOf(remoteUri);
        String rawCallId = (String) map.get("x-gartatro-call-id");
        String appCallId = rawCallId != null ? INSTANCE.clean(rawCallId, ID_MAX) : null;
        String rawCallerName = (String) map.get("x-gartatro-caller-name");
        // The caller name header is base64 encoded; if it fails to decode, the display name from
        // the uri is used instead.
        String callerName = rawCallerName != null ? INSTANCE.decodeB64(rawCallerName, NAME_MAX) : null;
        if (callerName == null) {
            callerName = displayNameOf(remoteUri);
        }
        String rawSummary = (String) map.get("x-gartatro-summary");
        String summary = rawSummary != null ? INSTANCE.decodeB64(rawSummary, SUMMARY_MAX) : null;
        String rawKind = (String) map.get("x-gartatro-kind");
        String kind = rawKind != null ? INSTANCE.clean(rawKind, 16) : null;
        String rawTenantId = (String) map.get("x-gartatro-tenant-id");
        String tenantId = rawTenantId != null ? INSTANCE.clean(rawTenantId, ID_MAX) : null;
        return new CallDetails(callId, user, CallDirection.INCOMING, appCallId, callerName, summary, kind, tenantId);
    }

    /** The lower-cased {@code x-gartatro-reason} header; null unless it is 1 to 40 characters of {@code [a-z0-9_]}. */
    public final String refusalReason(String response) {
        if (response != null && response.length() != 0) {
            String raw = headers(response).get("x-gartatro-reason");
            if (raw != null) {
                String trimmed = StringsKt.trim((CharSequence) raw).toString();
                if (trimmed != null) {
                    String reason = trimmed.toLowerCase(Locale.ROOT);
                    // The length check is done after trimming and lower-casing, so surrounding
                    // spaces do not count toward the limit of 40.
                    if (reason.length() <= 0 || reason.length() > 40) {
                        return null;
                    }
                    for (int i = 0; i < reason.length(); i++) {
                        char c = reason.charAt(i);
                        if ((c < 'a' || c > 'z') && (c < '0' || c > '9') && c != '_') {
                            return null;
                        }
                    }
                    return reason;
                }
                return null;
            }
            return null;
        }
        return null;
    }

    /**
     * The user part of a {@code sip:}/{@code sips:} uri or the number of a {@code tel:} uri, URL-decoded with {@code +} kept.
     * The trimmed uri when neither matches.
     */
    public final String userOf(String uri) {
        Matcher sipMatch;
        Matcher match;
        Intrinsics.checkNotNullParameter(uri, "uri");
        // The user part stops at "@", ";" or ">"; a sip uri without "@" falls through to the tel
        // pattern.
        Pattern pattern = Pattern.compile("sips?:([^@;>]+)@");
        Matcher matcher = pattern.matcher(uri);
        if (matcher.find(0)) {
            sipMatch = matcher;
        } else {
            sipMatch = null;
        }
        if (sipMatch == null) {
            Pattern pattern2 = Pattern.compile("tel:([^;>]+)");
            Matcher matcher2 = pattern2.matcher(uri);
            match = matcher2.find(0) ? matcher2 : null;
        } else {
            match = sipMatch;
        }
        if (match == null) {
            return StringsKt.trim((CharSequence) uri).toString();
        }
        String user = match.group(1);
        if (user == null) {
            return StringsKt.trim((CharSequence) uri).toString();
        }
        Object decoded;
        try {
            // "+" is escaped first because URLDecoder would turn it into a space, which would lose
            // the leading "+" of an E.164 number.
            decoded = URLDecoder.decode(StringsKt.replace(user, "+", "%2B", false), "UTF-8");
        } catch (Throwable th) {
            decoded = ResultKt.createFailure(th);
        }
        // A malformed escape such as a lone "%" makes the raw, undecoded user part the result.
        if (decoded instanceof Result.Failure) {
            decoded = user;
        }
        return (String) decoded;
    }
}
