package com.ixvodex.media.provider;

import b.h.h.b_2;

/**
 * Declares nothing; all behaviour is inherited from b_2.
 */
public class GenericFileProvider extends b_2 {

}
