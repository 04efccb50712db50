/*
 * Provides a comparator that sorts containers in ascending id order using compareValues.
 */
package com.caltania.winns.runtime

import com.caltania.container.Container

/** Orders containers by their id. */
private class ContainerIdComparator : Comparator<Container> {
    override fun compare(left: Container, right: Container): Int = compareValues(left.id, right.id)
}
