/*
 * Gives integer identifiers for five image resources, one for each of the resume, saves, space,
 * speed and verify cloud benefit groups in the gamecenter string table.
 */
package dev.obnofen.feature.gamecenter;

public abstract class R$drawable {
    public static final int winns_cloud_benefit_resume_v1 = 2131231097;
    public static final int winns_cloud_benefit_saves_v1 = 2131231098;
    public static final int winns_cloud_benefit_space_v1 = 2131231099;
    public static final int winns_cloud_benefit_speed_v1 = 2131231100;
    public static final int winns_cloud_benefit_verify_v1 = 2131231101;
}
