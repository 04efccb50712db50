/*
 * Three int constants named for cancel and toggle on/off labels, held as static finals on an
 * abstract holder.
 */
package dev.obnofen.core.designsystem;

public abstract class R$string {
    public static final int handheld_cancel = 2131821043;
    public static final int handheld_toggle_off = 2131821045;
    public static final int handheld_toggle_on = 2131821046;
}
