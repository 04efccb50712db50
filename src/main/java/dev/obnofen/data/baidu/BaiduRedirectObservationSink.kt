/*
 * Functional callback that receives a BaiduRedirectObservation.
 */
package dev.obnofen.data.baidu

fun interface BaiduRedirectObservationSink {
    fun record(observation: BaiduRedirectObservation)
}
