// Stand-in for Google Play services' Result (Google Play services can't be had here).
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
