/*
 * Declares an abstract class with no members or behavior.
 */
package dev.obnofen.feature.membership

abstract class MembershipScreenExternalSyntheticBackportWithForwarding0
