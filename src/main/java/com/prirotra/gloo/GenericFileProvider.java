/*
 * Inherits all of FileProvider's file-sharing behavior unchanged and adds no members.
 */
package com.prirotra.gloo;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
