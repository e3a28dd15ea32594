/*
 * Stand-in for the common library's FieldConverter, which cannot be had: gives the ORDER BY
 * expression for a formatted field name.
 */
package org.cyreto.common.query.converter;

public interface FieldConverter {

    String convert(String formattedFieldName);
}
