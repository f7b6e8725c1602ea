/*
 * Declares only the empty class General in this package.
 */
package com.galneno.controls.statics;

public class General
{
}
