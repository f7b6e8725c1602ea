/*
 * Extends the AndroidX FileProvider unchanged, so it inherits all of its file-sharing behaviour.
 */
package com.galneno.controls.providers;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider { }
