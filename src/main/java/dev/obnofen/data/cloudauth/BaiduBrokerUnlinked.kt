/*
 * Singleton value marking that the broker account link was removed.
 */
package dev.obnofen.data.cloudauth

data object BaiduBrokerUnlinked
