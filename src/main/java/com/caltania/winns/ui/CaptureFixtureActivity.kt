/*
 * Declares a bare ComponentActivity subclass with no members or overrides.
 */
package com.caltania.winns.ui

import androidx.activity.ComponentActivity

class CaptureFixtureActivity : ComponentActivity()
