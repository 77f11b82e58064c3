/*
 * Single callback through which the SDK delivers each request's result.
 */
package org.ox.base;

/**
 * SDK请求结果的回调接口
 */
public interface OxNotifier {
    void onActionResult(OxRequestResult result);
}
