/*
 * Subclasses the AndroidX FileProvider without changes, so it keeps all of FileProvider's
 * behavior.
 */
package ru.aldenix.radio.provider;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
