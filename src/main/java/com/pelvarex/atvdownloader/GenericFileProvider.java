/*
 * Subclasses FileProvider with an empty body, giving the app its own provider class.
 */
package com.pelvarex.atvdownloader;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
