/*
 * The final outcomes a save operation's terminal record can hold.
 */
package com.caltania.winns.backup.save

enum class OssSaveOperationTerminalOutcome { SUCCEEDED, CANCELLED, FAILED }
