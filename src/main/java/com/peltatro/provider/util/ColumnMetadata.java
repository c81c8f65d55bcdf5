package com.peltatro.provider.util;

/**
 * Describes one column by its index, name and type.
 */
public interface ColumnMetadata
{

    public abstract int getIndex();

    public abstract String getName();

    public abstract String getType();
}
