/*
 * Holds one integer identifier for a quantity-dependent text resource.
 */
package dev.obnofen.feature.controllers;

public abstract class R$plurals {
    public static final int controllers_axes_value = 2131755008;
}
