// Stand-in for Samsung's fingerprint SDK (com.samsung.android.sdk.pass): the device service is not
// rebuilt here. It stands for a device without Samsung's sensor; the app only declares a field of
// this type and uses Android's fingerprint API.
package com.samsung.android.sdk.pass;

public class SpassFingerprint {
}
