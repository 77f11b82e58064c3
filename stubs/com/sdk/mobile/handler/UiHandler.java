// Stand-in for the cucc/ctc aggregate one-key SDK (com.sdk, not served by any registry here):
// the handle of the auth page passed with its results (the code calls none of its members).
package com.sdk.mobile.handler;

public class UiHandler {
}
