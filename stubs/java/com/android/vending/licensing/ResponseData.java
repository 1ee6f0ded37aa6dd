// Stand-in for the Google Play licensing client's com.android.vending.licensing.ResponseData (the
// licensing library can't be had here): the fields of a licence service answer's signed data,
// "responseCode|nonce|packageName|versionCode|userId|timestamp" then optionally ":extra".
package com.android.vending.licensing;

public class ResponseData {
    public int responseCode;
    public int nonce;
    public String packageName;
    public String versionCode;
    public String userId;
    public long timestamp;
    /** The answer's extras, as URL-encoded name=value pairs joined by '&' ("" when none). */
    public String extra;

    /** Parses signed data; returns null when it is not well formed. */
    public static ResponseData parse(String signedData) {
        int colon = signedData.indexOf(':');
        String[] fields = (colon < 0 ? signedData : signedData.substring(0, colon)).split("\\|");
        // Malformed data gives null here; the library's ResponseData throws instead.
        if (fields.length != 6)
            return null;
        ResponseData data = new ResponseData();
        try {
            data.responseCode = Integer.parseInt(fields[0]);
            data.nonce = Integer.parseInt(fields[1]);
            data.timestamp = Long.parseLong(fields[5]);
        } catch (NumberFormatException e) {
            return null;
        }
        data.packageName = fields[2];
        data.versionCode = fields[3];
        data.userId = fields[4];
        data.extra = colon < 0 ? "" : signedData.substring(colon + 1);
        return data;
    }

    @Override
    public String toString() {
        return responseCode + "|" + nonce + "|" + packageName + "|" + versionCode + "|" + userId + "|" + timestamp
                + (extra.isEmpty() ? "" : ":" + extra);
    }
}
