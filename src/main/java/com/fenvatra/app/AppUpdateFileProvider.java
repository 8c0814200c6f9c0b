/*
 * Subclasses the AndroidX FileProvider without adding or overriding any behavior.
 */
package com.fenvatra.app;

import androidx.core.content.FileProvider;

public final class AppUpdateFileProvider extends FileProvider {}
