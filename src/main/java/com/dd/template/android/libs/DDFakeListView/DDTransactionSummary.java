/*
 * Holds the counts that DDFakeListView fills in while applying one transaction.
 */
package com.dd.template.android.libs.DDFakeListView;

public class DDTransactionSummary {

    //Initialize counts for general information
    public int numPrepends = 0;
    public int numAppends = 0;
    public int numInserts = 0;
    public int numRemoves = 0;
    public int numUpdates = 0;

    //Initialize counts for regular information
    public int numItemsBefore = 0;
    public int numItemsAfter = 0;
    /**
     * Evaluated once at construction, when every count is still zero, so it stays 0 unless
     * assigned later.
     */
    public int numTotalOperations = this.numPrepends + this.numAppends + this.numInserts + this.numRemoves + this.numUpdates;

    public DDTransactionSummary() {

    }

}
