package com.ixvodex.media.provider;

import androidx.core.content.FileProvider;

/**
 * Declares nothing; all behaviour is inherited from FileProvider.
 */
public class GenericFileProvider extends FileProvider {

}
