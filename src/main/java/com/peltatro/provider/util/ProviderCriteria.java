package com.peltatro.provider.util;

/**
 * Builds the sort order passed to a provider query, one column after another, e.g.
 * "country ASC, ip DESC".
 */
public class ProviderCriteria {

    private final StringBuilder mOrderClause = new StringBuilder();

    public void addSortOrder(ColumnMetadata column, boolean ascending) {
        if (mOrderClause.length() > 0) {
            mOrderClause.append(", ");
        }
        mOrderClause.append(column.getName()).append(ascending ? " ASC" : " DESC");
    }

    /** Null when no order was added, which leaves the order to the provider. */
    public String getOrderClause() {
        return mOrderClause.length() == 0 ? null : mOrderClause.toString();
    }
}
