/*
 * Declares a single untyped conversion from one object to another.
 */
package com.bravelix.service.helper;

public interface IModelConverter {
	Object convert(Object toConvert);
}
