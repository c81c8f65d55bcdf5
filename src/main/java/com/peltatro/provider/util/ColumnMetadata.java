/*
 * Describes one column by its index, name and type string.
 */
package com.peltatro.provider.util;

public interface ColumnMetadata
{

    public int getIndex();

    public String getName();

    public String getType();
}
