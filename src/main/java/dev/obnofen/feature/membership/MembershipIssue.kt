/*
 * Problems the membership screen can report, shown through MembershipIssueBanner.
 */
package dev.obnofen.feature.membership

enum class MembershipIssue {
  UNAVAILABLE,
  SIGN_IN_REQUIRED,
  ORDER_UNCERTAIN,
  ORDER_UNAVAILABLE,
  PRICE_CHANGED,
  TERMS_CHANGED,
  SALES_UNAVAILABLE,
  CHECKOUT_UNAVAILABLE,
}
