// Stand-in for the Google Play licensing client's com.android.vending.licensing.Policy (the licensing
// library can't be had here): what decides access from the licence service's verified answers.
package com.android.vending.licensing;

public interface Policy {
    /** The answer says the user holds a licence. */
    int LICENSED = 0x0100;
    /** The answer says the user holds no licence. */
    int NOT_LICENSED = 0x0231;
    /** No usable answer: the check should be made again later. */
    int RETRY = 0x0123;

    /** Takes an answer of the service: data is the verified answer, or null when there is none. */
    void processServerResponse(int response, ResponseData data);

    /** True if the answers seen so far allow access. */
    boolean allowAccess();
}
