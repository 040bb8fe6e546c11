/*
 * Polled by DownloadRequest.isCancelled; a true answer stops a NativeHttpClient download at its
 * next check.
 */
package cn.zensaro.common.utils;

public interface CancelChecker {
    boolean isCancelled();
}
