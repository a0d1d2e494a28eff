/*
 * Model type with no fields or methods of its own.
 */
package com.solderio.egg.response.model;

public class FeverParam {
}
